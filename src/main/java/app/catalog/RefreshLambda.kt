/*
 * Runs a suspending three-argument function that takes a context and a tag and hands both to
 * stageInstall on CatalogRefreshWorker's companion. invoke builds a fresh instance bound to the
 * given continuation and starts it. invokeSuspend is a two-state machine: state 0 makes the call,
 * and state 1 handles the resumption after stageInstall suspended.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.catalog

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function3
import uk.co.cyvovel.apps.work.CatalogRefreshWorker

class RefreshLambda(arity: Int, completion: Continuation<Any?>?) : SuspendLambda(arity, completion), Function3<Any?, Any?, Any?, Any?> {
    var state: Int = 0
    var context: Context? = null
    var tag: String? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val secondary: Any = COROUTINE_SUSPENDED
        return when (this.state) {
            0 -> {
                result.getOrThrow()
                val context: Context? = this.context
                val tag: String? = this.tag
                val manager: StoreManager = CatalogRefreshWorker.Companion
                // Cleared so the lambda stops referencing the context while stageInstall runs; the
                // local copy is what gets passed.
                this.context = null
                // Set before the call so a later resume enters branch 1 instead of calling
                // stageInstall again.
                this.state = 1
                if (manager.stageInstall(context, tag, this) == secondary) {
                    return secondary
                }
                Unit
            }

            1 -> {
                result.getOrThrow()
                Unit
            }

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val context: Context? = p1 as Context?
        val tag: String? = p2 as String?
        val completion: Continuation<Any?>? = p3 as Continuation<Any?>?
        val lambda = RefreshLambda(3, completion)
        lambda.context = context
        lambda.tag = tag
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
