/*
 * Gathers several helpers in one class: typeface creation, lifecycle event dispatch, a
 * piecewise-linear curve lookup, installer result logging, outline bounds, scale factors and JCA
 * engine lookup. The companion's static helpers need no instance. The instance methods that vary
 * branch on type, which is a mutable field, so reassigning it changes how the same object behaves
 * from the next call on.
 */
package app.installer

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.util.Log

import androidx.compose.ui.layout.a_2
import androidx.lifecycle.e0_2
import androidx.lifecycle.f0_2
import androidx.lifecycle.l_2
import androidx.lifecycle.r_2
import androidx.lifecycle.t_2

import font.FontStyles
import font.TextStyle

import fontscale.ScaleTables

import geometry.Bounds
import geometry.PackedSize

import graphics.Outline
import graphics.OutlineShape
import graphics.RectangleOutline

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException

import layout.ScaleStrategy

import material.OutlineDefaults

import profile.ResultCallback

import runtime.SharedUtils

import security.EngineFactory

import text.SpanHandler

/**
 * Multi-purpose helper; [type] selects which behaviour each method uses.
 */
class ProfileInstallerHelper(
    @JvmField var type: Int,
) : EngineFactory, SpanHandler, ResultCallback, OutlineShape, ScaleStrategy {
    companion object {
        @JvmField
        var instance: ProfileInstallerHelper? = null

        /**
         * Returns Typeface.DEFAULT when fontStyle matches 0, textStyle is normal and the family
         * name is null or empty. Otherwise the style from SharedUtils.typefaceStyle is applied to
         * the named family, or to the default family when the name is null or empty.
         */
        @JvmStatic
        fun createFallbackTypeface(
            familyName: String?,
            textStyle: TextStyle,
            fontStyle: Int,
        ): Typeface {
            if (FontStyles.matches(fontStyle, 0) && textStyle == TextStyle.normal && (familyName == null || familyName.length == 0)) {
                return Typeface.DEFAULT
            }
            val typefaceStyle = SharedUtils.typefaceStyle(textStyle, fontStyle)
            if (familyName != null && familyName.length != 0) {
                return Typeface.create(familyName, typefaceStyle)
            } else {
                return Typeface.defaultFromStyle(typefaceStyle)
            }
        }

        /**
         * Forwards event only when activity is an r_2 whose a() result is a t_2, by calling e on
         * that result; any other combination is ignored without error.
         */
        @JvmStatic
        fun dispatchLifecycleEvent(
            activity: Activity,
            event: l_2,
        ) {
            if (activity is r_2) {
                val lifecycleRegistry = activity.a()
                if (lifecycleRegistry is t_2) {
                    lifecycleRegistry.e(event)
                }
            }
        }

        /**
         * Piecewise-linear lookup of |t| from xPoints to yPoints, keeping the sign of t.
         * Past the last point the last y/x ratio is applied linearly.
         */
        @JvmStatic
        fun interpolateCurve(
            t: Float,
            xPoints: FloatArray,
            yPoints: FloatArray,
        ): Float {
            // Touches the table holder so it is initialised.
            val tableCount = ScaleTables.tableCount
            // xPoints must be sorted ascending and non-empty, and yPoints must be at least as
            // long. The lookup uses |t| and then reapplies the sign, so f(-t) equals -f(t).
            val absValue = Math.abs(t)
            val signum = Math.signum(t)
            val binarySearch = Arrays.binarySearch(xPoints, absValue)
            // Exact hit: with xPoints [1, 2, 4] and yPoints [10, 20, 30], t = -2 finds index 1 and
            // returns -20.
            if (binarySearch >= 0) {
                return yPoints[binarySearch] * signum
            }
            // A miss returns -(insertion point + 1). For t = -3 in the arrays above, binarySearch
            // gives -3, so insertionIndex is 2 and lowerIndex is 1.
            val insertionIndex = -(binarySearch + 1)
            val lowerIndex = insertionIndex - 1
            // For t = 5, this returns 5 * (30 / 4) = 37.5, and the sign comes from t itself. A
            // last x of 0 returns 0 instead of dividing by zero.
            if (lowerIndex >= xPoints.size - 1) {
                val lastX = xPoints[xPoints.size - 1]
                val lastY = yPoints[xPoints.size - 1]
                if (lastX != 0.0f) {
                    return t * (lastY / lastX)
                }
                return 0.0f
            }
            // Below the first x, the segment starts at (0, 0): t = 0.5 interpolates between (0, 0)
            // and (1, 10) and gives 5.
            val lowerX = if (-1 == lowerIndex) 0.0f else xPoints[lowerIndex]
            val lowerY = if (-1 == lowerIndex) 0.0f else yPoints[lowerIndex]
            val upperX = xPoints[insertionIndex]
            val upperY = yPoints[insertionIndex]
            // The fraction is clamped to [0, 1], and a zero-width segment gives 0. Continuing t =
            // -3: (3 - 2) / (4 - 2) = 0.5, so the result is -1 * (10 * 0.5 + 20) = -25.
            val fraction = Math.max(0.0f, Math.min(1.0f, if (lowerX == upperX) 0.0f else (absValue - lowerX) / (upperX - lowerX)))
            return signum * ((upperY - lowerY) * fraction + lowerY)
        }

        /**
         * On API 29 and later, registers an e0_2 as the activity's lifecycle callbacks. At every
         * API level, ensures one f0_2(0) fragment is attached under the report tag.
         */
        @JvmStatic
        fun registerLifecycleDispatcher(activity: Activity) {
            if (Build.VERSION.SDK_INT >= 29) {
                activity.registerActivityLifecycleCallbacks(e0_2())
            }
            val fragmentManager = activity.fragmentManager
            // The tag lookup stops repeated calls on the same activity from adding a second
            // fragment. executePendingTransactions runs the commit at once, so an immediate second
            // call already finds it.
            if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
                fragmentManager.beginTransaction().add(f0_2(0), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit()
                fragmentManager.executePendingTransactions()
            }
        }

        /**
         * Uses the same default fast path as createFallbackTypeface. Here, though, weight and
         * italic go straight into the weight and italic overload of Typeface.create. A null family
         * starts from Typeface.DEFAULT; any non-null name, even an empty one, starts from
         * Typeface.create(familyName, 0).
         */
        @JvmStatic
        fun createTypeface(
            familyName: String?,
            textStyle: TextStyle,
            fontStyle: Int,
        ): Typeface {
            return if (FontStyles.matches(fontStyle, 0) && textStyle == TextStyle.normal && (familyName == null || familyName.length == 0)) {
                Typeface.DEFAULT
            } else if (familyName == null) {
                Typeface.create(Typeface.DEFAULT, textStyle.weight, FontStyles.matches(fontStyle, 1))
            } else {
                Typeface.create(Typeface.create(familyName, 0), textStyle.weight, FontStyles.matches(fontStyle, 1))
            }
        }
    }

    /**
     * Type 8 sends every type-switching method down its else branch.
     */
    constructor() : this(8)

    // Only the listed types are kept; any other requested type becomes 0.
    constructor(writeCompressedProfile: Int, marker: Int) :
            this(
                when (writeCompressedProfile) {
                    in 1..2, in 9..13, in 17..19, in 27..29 -> writeCompressedProfile
                    else -> 0
                },
            )

    /**
     * Type 14 stays silent; every other type logs the fixed diagnostic tag at debug level.
     */
    override fun onDiagnostic() {
        when (type) {
            14 -> {
            }

            else -> {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
            }
        }
    }

    /**
     * Type 14 ignores results. Other types log the constant name for codes 1 to 8, 10 and 11; any
     * other code, such as 9, logs an empty message.
     */
    override fun onResult(
        code: Int,
        data: Any?,
    ) {
        when (type) {
            14 -> {
            }

            else -> {
                val obj =
                    when (code) {
                        1 -> "RESULT_INSTALL_SUCCESS"
                        2 -> "RESULT_ALREADY_INSTALLED"
                        3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                        4 -> "RESULT_NOT_WRITABLE"
                        5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                        6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                        7 -> "RESULT_IO_EXCEPTION"
                        8 -> "RESULT_PARSE_EXCEPTION"
                        10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                        11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                        else -> ""
                    }
                // For codes 6, 7 and 8, data must be a Throwable or null, or the cast throws
                // ClassCastException.
                if (code == 6 || code == 7 || code == 8) {
                    Log.e("ProfileInstaller", obj, data as Throwable?)
                } else {
                    Log.d("ProfileInstaller", obj)
                }
            }
        }
    }

    /**
     * Pads the packed size by the density-converted extent on two opposite sides. A 100 x 40 size
     * with an 8 px extent gives (0, -8, 100, 48) for type 0 and (-8, 0, 108, 40) for every other
     * type.
     */
    override fun createOutline(size: Long, layoutDirection: LayoutDirection, density: Density): Outline {
        when (type) {
            0 -> {
                val extentPx = density.toPx(OutlineDefaults.extent)
                return RectangleOutline(
                    Bounds(
                        0.0f,
                        -extentPx,
                        PackedSize.width(size),
                        PackedSize.height(size) + extentPx
                    )
                )
            }

            else -> {
                val extentPx = density.toPx(OutlineDefaults.extent)
                return RectangleOutline(
                    Bounds(
                        -extentPx,
                        0.0f,
                        PackedSize.width(size) + extentPx,
                        PackedSize.height(size)
                    )
                )
            }
        }
    }

    // Type 4 always scales to fit; other types only shrink when the source is larger.
    fun computeScaleFactor(srcSize: Long, dstSize: Long): Long {
        when (type) {
            4 -> {
                // One factor fits the source on both axes. For src 50 x 50 and dst 100 x 200, the
                // factor is min(2, 4) = 2, so type 4 enlarges.
                val scale = Math.min(
                    PackedSize.width(dstSize) / PackedSize.width(srcSize),
                    PackedSize.height(dstSize) / PackedSize.height(srcSize)
                )
                return a_2.a(scale, scale)
            }

            else -> {
                // For src 200 x 100 and dst 100 x 100, this check fails and the factor is min(0.5,
                // 1) = 0.5.
                if (PackedSize.width(srcSize) <= PackedSize.width(dstSize) && PackedSize.height(srcSize) <= PackedSize.height(dstSize)) {
                    return a_2.a(1.0f, 1.0f)
                }
                val scale2 = Math.min(
                    PackedSize.width(dstSize) / PackedSize.width(srcSize),
                    PackedSize.height(dstSize) / PackedSize.height(srcSize)
                )
                return a_2.a(scale2, scale2)
            }
        }
    }

    /**
     * The result is typed Any, so callers must cast it to the engine class that matches the type
     * they set. getInstance throws NoSuchAlgorithmException when no provider, or the given
     * provider, offers the algorithm.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun createEngine(algorithm: String, provider: Provider?): Any {
        // Type picks the JCA engine class and algorithm names what it implements. Types 20 to 25
        // are listed and any other type gets a Signature. A null provider uses the normal provider
        // lookup.
        when (type) {
            20 -> {
                return if (provider == null) {
                    Cipher.getInstance(algorithm)
                } else {
                    Cipher.getInstance(algorithm, provider)
                }
            }

            21 -> {
                return if (provider == null) {
                    KeyAgreement.getInstance(algorithm)
                } else {
                    KeyAgreement.getInstance(algorithm, provider)
                }
            }

            22 -> {
                return if (provider == null) {
                    KeyFactory.getInstance(algorithm)
                } else {
                    KeyFactory.getInstance(algorithm, provider)
                }
            }

            23 -> {
                return if (provider == null) {
                    KeyPairGenerator.getInstance(algorithm)
                } else {
                    KeyPairGenerator.getInstance(algorithm, provider)
                }
            }

            24 -> {
                return if (provider == null) {
                    Mac.getInstance(algorithm)
                } else {
                    Mac.getInstance(algorithm, provider)
                }
            }

            25 -> {
                return if (provider == null) {
                    MessageDigest.getInstance(algorithm)
                } else {
                    MessageDigest.getInstance(algorithm, provider)
                }
            }

            else -> {
                return if (provider == null) {
                    Signature.getInstance(algorithm)
                } else {
                    Signature.getInstance(algorithm, provider)
                }
            }
        }
    }

    /**
     * Queries the package with flags 64 and returns the signatures array from that PackageInfo. If
     * the package is not installed, this throws NameNotFoundException.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSigningSignatures(packageManager: PackageManager, packageName: String): Array<out android.content.pm.Signature?>? {
        val packageInfo = packageManager.getPackageInfo(packageName, 64)
        return packageInfo.signatures
    }

    /**
     * Does nothing for any type.
     */
    fun onStart() {
    }

    /**
     * Returns false for every spannable and leaves it unchanged.
     */
    fun handleSpannable(spannable: Spannable): Boolean {
        return false
    }

    /**
     * Does nothing for any type.
     */
    fun onFinish() {
    }

}
