package app.store.install

/** Device can't run/use it (SDK/ABI/GMS). */
public data class NotCompatible(val reason: String) : InstallState()
