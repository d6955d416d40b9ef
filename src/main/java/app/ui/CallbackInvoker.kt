/*
 * Passes the row's package name to the stored callback when invoked.
 */
package app.ui

import app.catalog.CatalogRow

internal class CallbackInvoker(
    private val callback: (String) -> Unit,
    private val item: CatalogRow
) {
    fun invokeCallback() {
        callback(item.packageName)
    }
}
