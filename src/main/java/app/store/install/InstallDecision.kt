/*
 * A sealed set of verdicts for one package, so a when over InstallDecision has to handle every
 * case. The data-class cases carry either the catalogue entry to install or update, or a
 * human-readable reason. The object cases are singletons that carry no data and are matched by
 * identity.
 */
package app.store.install

import uk.co.cyvovel.apps.catalog.StoreCatalog

/** What [InstallDecider] allows the store to do with one package. */
public sealed class InstallDecision {
    /** Store-offered, compatible, nothing installed. */
    public data class InstallAvailable(val entry: StoreCatalog.Entry) : InstallDecision()

    /** Installed, newer version available, signer pin matches. */
    public data class UpdateAvailable(val entry: StoreCatalog.Entry) : InstallDecision()

    public object AlreadyUpToDate : InstallDecision()

    /** Installed by Google Play, or signed by none of the accepted keys: left to its own installer. */
    public object Allowed : InstallDecision()

    /** Device can't run/use it (SDK/ABI/GMS). */
    public data class NotCompatible(val reason: String) : InstallDecision()

    /** Listed in an earlier catalogue and gone from this one. */
    public object UnknownEntry : InstallDecision()

    public object NoEntry : InstallDecision()

    /** Install or update refused; [reason] says why. */
    public data class Blocked(val reason: String) : InstallDecision()
}
