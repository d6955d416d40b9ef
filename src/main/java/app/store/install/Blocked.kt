package app.store.install

/** Install or update refused; [reason] says why. */
public data class Blocked(val reason: String) : InstallState()
