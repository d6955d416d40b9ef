/*
 * Keeps every value in a single shared-preferences file, under keys made of a fixed prefix plus
 * the package name, such as session.<pkg> or failures.<pkg>, so entries for different packages
 * never collide. Writes use apply, which updates the in-memory preferences at once and saves to
 * disk in the background. Readers in the same process therefore see a new value straight away.
 */
package app.store.session

import android.content.Context
import android.content.SharedPreferences

/**
 * The store's persisted state in the prefs file "pharoah_apps_store": the accepted catalogue's
 * version and check time, and per package the installer session, its pending confirmation and
 * the failures against the current target version.
 */
object SessionStore {

    /** Guards the catalogue bytes, signature, floor and seen packages; the object itself. */
    val lock: Any get() = this

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)

    /** The version of the last accepted catalogue; an older one is refused. */
    fun catalogFloor(context: Context): Int = prefs(context).getInt("catalog_version", 0)

    /**
     * Milliseconds of the last catalogue fetch, or 0 when none has been recorded.
     */
    fun lastCheckedMs(context: Context): Long = prefs(context).getLong("last_catalog_fetch_ms", 0L)

    /** The installer session remembered for [pkg], or -1. */
    fun sessionIdFor(context: Context, pkg: String): Int = prefs(context).getInt("session.$pkg", -1)

    /** When Android asked the user to confirm the install of [pkg], or 0. */
    fun sessionStartedMs(context: Context, pkg: String): Long = prefs(context).getLong("pending_since.$pkg", 0L)

    /**
     * Overwrites any session already remembered for pkg and leaves the pending-confirmation time
     * untouched.
     */
    fun recordSession(context: Context, pkg: String, sessionId: Int) {
        prefs(context).edit().putInt("session.$pkg", sessionId).apply()
    }

    /**
     * Unlike clearSession, this keeps pending_since.<pkg>, so the confirmation time outlives the
     * session id.
     */
    fun forgetSessionId(context: Context, pkg: String) {
        prefs(context).edit().remove("session.$pkg").apply()
    }

    /** Forgets the session of [pkg] and its pending confirmation. */
    fun clearSession(context: Context, pkg: String) {
        prefs(context).edit().remove("session.$pkg").remove("pending_since.$pkg").apply()
    }

    /** Counts a failure against [versionCode] (a new target starts again at one) and clears the session. */
    fun recordFailure(context: Context, pkg: String, versionCode: Int, reason: String, nowMs: Long) {
        val prefs = prefs(context)
        // For example, with target_vc 5 and failures 2, a failure at versionCode 5 stores 3, while
        // a failure at 6 stores 1 and makes 6 the new target. A package with no target yet (-1)
        // starts at 1.
        val failures = if (prefs.getInt("target_vc.$pkg", -1) == versionCode) prefs.getInt("failures.$pkg", 0) + 1 else 1
        prefs.edit()
            .putInt("target_vc.$pkg", versionCode)
            .putInt("failures.$pkg", failures)
            .putString("last_reason.$pkg", reason)
            .putLong("last_attempt_ms.$pkg", nowMs)
            .remove("session.$pkg")
            .remove("pending_since.$pkg")
            .apply()
    }
}
