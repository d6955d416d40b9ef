/*
 * Resumes StoreManager.startPreparation: invokeSuspend stores the result it was given, flags state
 * and calls the method again with null context and name, passing itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.catalog

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class DispatchContinuation(val owner: StoreManager, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    var targetName: String? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit; the lower bits keep their value.
        this.state = this.state or Int.MIN_VALUE
        return owner.startPreparation(null as Context?, null as String?, this)
    }
}
