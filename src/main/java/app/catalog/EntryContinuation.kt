/*
 * Resumes StoreManager.stageInstall: invokeSuspend stores its result, sets the sign bit of state
 * and calls stageInstall with null context and name, passing itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.catalog

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import uk.co.cyvovel.apps.catalog.StoreCatalog

class EntryContinuation(val owner: StoreManager, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    /**
     * invokeSuspend never touches these four fields.
     */
    var ownerRef: StoreManager? = null
    var context: Context? = null
    var name: String? = null
    var entry: StoreCatalog.Entry? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.state = this.state or Int.MIN_VALUE
        return owner.stageInstall(null as Context?, null as String?, this)
    }
}
