package app.store

/** The outcome of downloading and verifying an update: [ReadyInstall] or [FailedInstall]. */
sealed class InstallResult
