package app.store.ui2

import app.catalog.CatalogRow

/** Invokes the callback with the holder's package name, whatever the variant. */
class ValueDispatchLambda(
    private val callback: (String) -> Unit,
    private val holder: CatalogRow,
    private val variant: Int,
) : () -> Unit {
    /**
     * Every branch passes the same package name, so any variant value, listed or not, behaves
     * identically.
     */
    override fun invoke() = when (variant) {
        0 -> callback(holder.packageName)
        1 -> callback(holder.packageName)
        2 -> callback(holder.packageName)
        else -> callback(holder.packageName)
    }
}
