package app.catalog

import runtime.CatalogResult

class WorkingState(val step: String) : CatalogResult() {
    /**
     * Equality and hash use only step, so two instances with the same step are interchangeable.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WorkingState) return false
        if (step != other.step) return false
        return true
    }

    override fun hashCode(): Int {
        return step.hashCode()
    }

    override fun toString(): String {
        return "Working(step=$step)"
    }
}
