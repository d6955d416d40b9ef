package app.store

import uk.co.cyvovel.apps.catalog.StoreCatalog.Catalog
import verification.CatalogVerification

/** Catalogue verification passed; carries the verified [catalog]. */
data class Valid(
  val catalog: Catalog,
) : CatalogVerification()
