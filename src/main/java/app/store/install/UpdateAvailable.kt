package app.store.install

import uk.co.cyvovel.apps.catalog.StoreCatalog

/** Installed, newer version available, signer pin matches. */
public data class UpdateAvailable(val entry: StoreCatalog.Entry) : InstallState()
