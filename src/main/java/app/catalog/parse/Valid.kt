/*
 * A CatalogResult case that carries a parsed Catalog.
 */
package app.catalog.parse

import uk.co.cyvovel.apps.catalog.StoreCatalog.Catalog

data class Valid(val catalog: Catalog) : CatalogResult()
