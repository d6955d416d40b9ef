package app.store.install

import uk.co.cyvovel.apps.catalog.StoreCatalog

/** Store-offered, compatible, nothing installed. */
public data class InstallAvailable(val entry: StoreCatalog.Entry) : InstallState()
