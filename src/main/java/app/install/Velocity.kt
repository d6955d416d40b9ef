/*
 * Holds a velocity as two floats packed in one Long, x's bits in the upper 32 and y's in the
 * lower, read back with intBitsToFloat. plus, minus and copy unpack, work per axis and repack,
 * returning a bare Long rather than a Velocity.
 */
package app.install

import androidx.compose.ui.util.packFloats

@JvmInline
value class Velocity(val packedValue: Long) {
    override fun toString(): String = formatPerSecond(packedValue)

    companion object {
        val Zero: Long = packFloats(0.0f, 0.0f)

        // For x 1.5 and y -2.0 this gives "(1.5, -2.0) px/sec".
        fun formatPerSecond(value: Long): String {
            return "(${getX(value)}, ${getY(value)}) px/sec"
        }

        // Omitted coordinates default to the ones in packedValue, so copy(v, y = 0f) keeps v's x.
        fun copy(
            packedValue: Long,
            x: Float = getX(packedValue),
            y: Float = getY(packedValue)
        ): Long {
            return packFloats(x, y)
        }

        fun getX(value: Long): Float {
            val intBits: Int = (value shr 32).toInt()
            return java.lang.Float.intBitsToFloat(intBits)
        }

        fun getY(value: Long): Float {
            val intBits: Int = (value and 0xFFFFFFFFL).toInt()
            return java.lang.Float.intBitsToFloat(intBits)
        }
    }

    fun plus(other: Long): Long {
        return packFloats(
            getX(this.packedValue) + getX(other),
            getY(this.packedValue) + getY(other)
        )
    }

    fun minus(other: Long): Long {
        return packFloats(
            getX(this.packedValue) - getX(other),
            getY(this.packedValue) - getY(other)
        )
    }
}
