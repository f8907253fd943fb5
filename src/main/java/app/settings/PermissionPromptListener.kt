package app.settings

/** Takes the text typed into a prompt dialog (DialogClickListener2 mode 5). */
typealias PermissionPromptListener = (String) -> Unit
