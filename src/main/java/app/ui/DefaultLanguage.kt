/*
 * Supplies the fixed language code "en" through one shared function instance that takes no
 * arguments.
 */
package app.ui

import kotlin.jvm.internal.Lambda

class DefaultLanguage(arity: Int) : Lambda<Any?>(arity), Function0<Any?> {
    companion object {
        @JvmField
        val INSTANCE: DefaultLanguage = DefaultLanguage(0)
    }

    override fun invoke(): Any? {
        return "en"
    }
}
