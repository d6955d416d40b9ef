package app.store

import verification.CatalogVerification

/** Catalogue verification failed for [reason]. */
data class Rejected(
  val reason: String,
) : CatalogVerification()
