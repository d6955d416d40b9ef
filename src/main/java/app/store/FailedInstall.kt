/*
 * An InstallResult case for a failed install, holding its reason text.
 */
package app.store

data class FailedInstall(val reason: String) : InstallResult()
