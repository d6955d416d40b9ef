/*
 * A CatalogResult case that carries a rejection reason.
 */
package app.catalog.parse

data class Rejected(val reason: String) : CatalogResult()
