package app.ui

import app.model.StoreItem

internal class CallbackInvoker(
    private val callback: (String) -> Unit,
    private val item: StoreItem
) {
    /**
     * The item's package name is the key passed to the callback.
     */
    fun invokeCallback() {
        callback(item.packageName)
    }
}
