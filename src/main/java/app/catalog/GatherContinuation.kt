/*
 * Resumes StoreManager.startInstall: invokeSuspend stores the result, sets the sign bit of state
 * while keeping its lower bits, and calls startInstall with null context and name, passing itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.catalog

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class GatherContinuation(val owner: StoreManager, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    var targetName: String? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.state = this.state or Int.MIN_VALUE
        return owner.startInstall(null as Context?, null as String?, this)
    }
}
