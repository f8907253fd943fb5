// Branch of app/settings/OwnerStoreLambda.kt (kind 1) kept as text: ComponentActivity's
// defaultViewModelCreationExtras needs lifecycle 2.5 / activity 1.5; the build has 2.4 / 1.3.1, and
// no caller builds kind 1 (activityViewModels() stands for these owner lambdas).
        1 -> owner.requireActivity().defaultViewModelCreationExtras
