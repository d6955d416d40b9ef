/*
 * Resumes StoreManager.fetchCatalog: invokeSuspend stores the result, sets the sign bit of state
 * and calls fetchCatalog with a null context and false, passing itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.catalog

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class InstallContinuation(val owner: StoreManager, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    /**
     * invokeSuspend leaves ownerRef and context untouched.
     */
    var ownerRef: StoreManager? = null
    var context: Context? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.state = this.state or Int.MIN_VALUE
        return owner.fetchCatalog(null as Context?, false, this)
    }
}
