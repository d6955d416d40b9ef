/*
 * Holds two floats packed into one Long, with x in the high 32 bits and y in the low 32. The
 * static helpers read, combine, copy and format the raw packed value, and the class adds bitwise
 * equality.
 */
package app.installer

import androidx.compose.ui.util.packFloats

public class Velocity(@JvmField public val packedValue: Long) {
    /**
     * Compares raw bits, so 0.0 and -0.0 are unequal, while NaNs with the same bits are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Velocity) {
            return false
        }
        return this.packedValue == other.packedValue
    }

    override fun hashCode(): Int {
        return packedValue.hashCode()
    }

    override fun toString(): String {
        return toVelocityString(packedValue)
    }

    public companion object {
        @JvmField
        public val ZERO: Long = packFloats(0.0f, 0.0f)

        @JvmStatic
        public fun getY(value: Long): Float {
            return Float.fromBits((value and 0xffffffffL).toInt())
        }

        @JvmStatic
        public fun getX(value: Long): Float {
            return Float.fromBits((value shr 32).toInt())
        }

        @JvmStatic
        public fun minus(a: Long, b: Long): Long {
            return packFloats(
                getX(a) - getX(b),
                getY(a) - getY(b)
            )
        }

        @JvmStatic
        public fun plus(a: Long, b: Long): Long {
            return packFloats(
                getX(b) + getX(a),
                getY(b) + getY(a)
            )
        }

        // Bit 1 of mask keeps the original x, bit 2 keeps the original y.
        @JvmStatic
        public fun copy(value: Long, x: Float, y: Float, mask: Int): Long {
            return packFloats(
                if ((mask and 1) != 0) getX(value) else x,
                if ((mask and 2) != 0) getY(value) else y
            )
        }

        @JvmStatic
        public fun toVelocityString(value: Long): String {
            // For x 1.5 and y -2, this gives "(1.5, -2.0) px/sec".
            return "(" + getX(value) + ", " + getY(value) + ") px/sec"
        }
    }
}
