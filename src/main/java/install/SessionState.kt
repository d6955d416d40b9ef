package install

/** Whether the installer still lists the session remembered for a package. */
enum class SessionState { ALIVE, GONE, UNKNOWN }
