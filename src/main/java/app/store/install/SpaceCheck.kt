/*
 * The result of downloadFile's pre-flight check, carrying the byte counts its error messages
 * report.
 */
package app.store.install

/** Whether a download of known length fits the size cap and the free space. */
sealed class SpaceCheck {
    object Ok : SpaceCheck()

    data class TooLarge(val size: Long) : SpaceCheck()

    data class Insufficient(val need: Long, val available: Long) : SpaceCheck()
}
