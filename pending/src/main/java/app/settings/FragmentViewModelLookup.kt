// Branch of app/settings/FragmentViewModelLookup.kt (kind 1) kept as text: ComponentActivity's defaultViewModelCreationExtras
// needs lifecycle 2.5 / activity 1.5 (the build has 2.4 / 1.3.1); no caller builds kind 1 (the pages
// take their view model with activityViewModels()).
        1 -> fragment.requireActivity().defaultViewModelCreationExtras
