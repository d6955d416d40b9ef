package app.store

import uk.co.cyvovel.apps.catalog.StoreCatalog

/** A successful catalog result holding the [catalog]. */
data class OkResult(val catalog: StoreCatalog.Catalog) : CatalogResult()
