/*
 * Gathers helpers whose behaviour is picked by the integer mode fixed at construction: logging
 * ProfileInstaller result codes, creating JCA engines, reading package signatures, building a y_2
 * from a packed size grown by an offset, and choosing a scale factor. The companion adds stateless
 * helpers for piecewise-linear curve lookup, typeface creation and lifecycle dispatch on an
 * Activity. None of the methods writes mode, so an instance takes the same branch on every call.
 * Mode 14 silences both logging methods.
 */
package app.install

import app.install.b_2
import app.install.l_2
import a3.i_2
import android.app.Activity
import android.app.FragmentManager
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.util.Log
import androidx.lifecycle.e0_2
import androidx.lifecycle.f0_2
import androidx.lifecycle.r_2
import androidx.lifecycle.t_2
import app.core.CatalogResult
import e1.h_2
import g1.d1_2
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.Arrays
import javax.crypto.NoSuchPaddingException
import app.overscroll.j0_2
import s0.c0_2
import s0.g0_2
import s0.y_2
import t1.j_2
import u2.d_2

class CompatHelper(mode: Int) : d_2, i_2, h_2, d1_2, g0_2 {
    /**
     * The no-argument constructor sets 8, which no branch below singles out, so every method takes
     * its fallback path.
     */
    var mode: Int = mode

    constructor() : this(8)

    // Only the supported modes are kept; any other value falls back to 0.
    constructor(mode: Int, variant: Int) : this(
        when (mode) {
            1, 2, 9, 10, 11, 12, 13, 17, 18, 19, 27, 28, 29 -> mode
            else -> 0
        }
    )

    /**
     * Mode 14 does nothing; every other mode logs the compressed-profile diagnostic at debug level
     * under the ProfileInstaller tag.
     */
    public override fun a() {
        when (this.mode) {
            14 -> {
            }

            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    /**
     * Mode 14 drops every code. Otherwise the code is named and logged under ProfileInstaller: 6,
     * 7 and 8 at error level with data cast to Throwable, so data must then be a Throwable or
     * null, and all others at debug. An unlisted code such as 9 logs an empty message.
     */
    public override fun b(resultCode: Int, data: Any?) {
        when (this.mode) {
            14 -> return
            else -> {
                var msg: String
                when (resultCode) {
                    1 -> msg = "RESULT_INSTALL_SUCCESS"
                    2 -> msg = "RESULT_ALREADY_INSTALLED"
                    3 -> msg = "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> msg = "RESULT_NOT_WRITABLE"
                    5 -> msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> msg = "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> msg = "RESULT_IO_EXCEPTION"
                    8 -> msg = "RESULT_PARSE_EXCEPTION"
                    10 -> msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> msg = "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> msg = ""
                }
                if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
                    Log.e("ProfileInstaller", msg, data as Throwable?)
                    return
                }
                Log.d("ProfileInstaller", msg)
                return
            }
        }
    }

    /**
     * Errors from getInstance pass straight out: NoSuchAlgorithmException when the given provider,
     * or every installed one, lacks the algorithm, and NoSuchPaddingException only from the Cipher
     * branch.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun createEngine(algorithm: String, provider: Provider?): Any {
        // Modes 20 to 25 pick the engine class, and any other mode gives a Signature, each for the
        // given algorithm. A null provider uses the getInstance overload that searches the
        // installed providers in order.
        return when (this.mode) {
            20 -> if (provider == null) javax.crypto.Cipher.getInstance(algorithm)
            else javax.crypto.Cipher.getInstance(algorithm, provider)

            21 -> if (provider == null) javax.crypto.KeyAgreement.getInstance(algorithm)
            else javax.crypto.KeyAgreement.getInstance(algorithm, provider)

            22 -> if (provider == null) java.security.KeyFactory.getInstance(algorithm)
            else java.security.KeyFactory.getInstance(algorithm, provider)

            23 -> if (provider == null) java.security.KeyPairGenerator.getInstance(algorithm)
            else java.security.KeyPairGenerator.getInstance(algorithm, provider)

            24 -> if (provider == null) javax.crypto.Mac.getInstance(algorithm)
            else javax.crypto.Mac.getInstance(algorithm, provider)

            25 -> if (provider == null) java.security.MessageDigest.getInstance(algorithm)
            else java.security.MessageDigest.getInstance(algorithm, provider)

            else -> if (provider == null) java.security.Signature.getInstance(algorithm)
            else java.security.Signature.getInstance(algorithm, provider)
        }
    }

    /**
     * Throws NameNotFoundException when no package named pkg is found.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(pm: PackageManager, pkg: String): Array<android.content.pm.Signature>? {
        // 64 == PackageManager.GET_SIGNATURES
        return pm.getPackageInfo(pkg, 64).signatures
    }

    fun begin() {
    }

    fun handleSpannable(spannable: Spannable): Boolean {
        return false
    }

    fun end() {
    }

    /**
     * Takes offset from density.g(j0_2.a). Mode 0 sets the second value to -offset and adds offset
     * to the fourth; other modes do this to the first and third. For offset 4, d(sz) 100 and b(sz)
     * 50, mode 0 gives (0, -4, 100, 54) and mode 3 gives (-4, 0, 104, 50).
     */
    public override fun c(sz: Long, context: l_2, density: b_2): c0_2 {
        when (this.mode) {
            0 -> {
                val offset: Float = density.g(j0_2.a)
                return y_2(
                    r0.d_2(
                        0.0f,
                        -offset,
                        r0.f_2.d(sz),
                        r0.f_2.b(sz) + offset
                    )
                )
            }

            else -> {
                val offset: Float = density.g(j0_2.a)
                return y_2(
                    r0.d_2(
                        -offset,
                        0.0f,
                        r0.f_2.d(sz) + offset,
                        r0.f_2.b(sz)
                    )
                )
            }
        }
    }

    /**
     * Both branches use the smaller of the d and b ratios, destination over source, for both
     * arguments of a_2.a. Mode 4 always applies it, so it can enlarge; other modes return 1 when
     * the source fits on both, so they only shrink. Source (50, 50) into (100, 200) gives 2 in
     * mode 4 and 1 otherwise; (200, 100) into (100, 100) gives 0.5 in both.
     */
    fun scaleToFit(sourceSize: Long, destinationSize: Long): Long {
        when (this.mode) {
            4 -> {
                val scale: Float = Math.min(
                    r0.f_2.d(destinationSize) / r0.f_2.d(sourceSize),
                    r0.f_2.b(destinationSize) / r0.f_2.b(sourceSize)
                )
                return androidx.compose.ui.layout.a_2.a(scale, scale)
            }

            else -> {
                return if (r0.f_2.d(sourceSize) <= r0.f_2.d(destinationSize) && r0.f_2.b(sourceSize) <= r0.f_2.b(
                        destinationSize
                    )
                ) {
                    androidx.compose.ui.layout.a_2.a(1.0f, 1.0f)
                } else {
                    val scale: Float = Math.min(
                        r0.f_2.d(destinationSize) / r0.f_2.d(sourceSize),
                        r0.f_2.b(destinationSize) / r0.f_2.b(sourceSize)
                    )
                    androidx.compose.ui.layout.a_2.a(scale, scale)
                }
            }
        }
    }

    companion object {
        var sharedInstance: CompatHelper? = null

        // Piecewise-linear lookup of |progress| in xPoints, keeping the sign of progress.
        fun interpolateCurve(progress: Float, xPoints: FloatArray, yPoints: FloatArray): Float {
            val absInput: Float = Math.abs(progress)
            val sign: Float = Math.signum(progress)
            val pos: Int = Arrays.binarySearch(xPoints, absInput)
            if (pos >= 0) {
                return sign * yPoints[pos]
            } else {
                val i2: Int = -(pos + 1)
                // True only when |progress| lies beyond the last x. The value then continues the
                // line from the origin through the last point, so 3 gives 30 / 2 × 3 = 45, with
                // the sign carried by progress itself.
                if (i2 - 1 >= xPoints.size - 1) {
                    val lastX: Float = xPoints[xPoints.size - 1]
                    val lastY: Float = yPoints[xPoints.size - 1]
                    if (lastX == 0.0f) {
                        return 0.0f
                    }
                    return lastY / lastX * progress
                } else {
                    var prevX: Float = 0.0f
                    var prevY: Float = 0.0f
                    if (i2 - 1 == -1) {
                        prevX = 0.0f
                        prevY = 0.0f
                    } else {
                        prevX = xPoints[i2 - 1]
                        prevY = yPoints[i2 - 1]
                    }
                    val targetX: Float = xPoints[i2]
                    val targetY: Float = yPoints[i2]
                    val gap: Float = targetX - prevX
                    val pct: Float = if (gap == 0.0f) {
                        0.0f
                    } else {
                        (absInput - prevX) / gap
                    }
                    val clamped: Float = Math.max(0.0f, Math.min(1.0f, pct))
                    return sign * (prevY + (targetY - prevY) * clamped)
                }
            }
        }

        /**
         * Returns Typeface.DEFAULT when j_2.a(fontStyle, 0) holds, the weight is t1.l_2.i and no
         * family name is given. Otherwise the named family, or the default when the name is null,
         * is the base for weight fontWeight.c with italic set from j_2.a(fontStyle, 1).
         */
        fun createWeightedTypeface(familyName: String?, fontWeight: t1.l_2, fontStyle: Int): Typeface {
            if (j_2.a(fontStyle, 0) && fontWeight == t1.l_2.i && familyName.isNullOrEmpty()) {
                return Typeface.DEFAULT
            }
            return Typeface.create(
                if (familyName == null) Typeface.DEFAULT else Typeface.create(familyName, 0),
                fontWeight.c,
                j_2.a(fontStyle, 1)
            )
        }

        /**
         * Same shortcut as createWeightedTypeface. Otherwise one style from
         * CatalogResult.typefaceStyle is applied to the named family, or to the default typeface
         * when the name is null or empty.
         */
        fun createStyledTypeface(familyName: String?, fontWeight: t1.l_2, fontStyle: Int): Typeface {
            if (j_2.a(fontStyle, 0) && fontWeight == t1.l_2.i && familyName.isNullOrEmpty()) {
                return Typeface.DEFAULT
            }
            val style: Int = CatalogResult.typefaceStyle(fontWeight, fontStyle)
            return if (!familyName.isNullOrEmpty()) Typeface.create(familyName, style) else Typeface.defaultFromStyle(style)
        }

        /**
         * Does nothing unless the activity is an r_2 whose a() returns a t_2; only then is the
         * event passed to e.
         */
        fun dispatchLifecycleEvent(activity: Activity, event: androidx.lifecycle.l_2) {
            if (activity is r_2) {
                val lifecycle = activity.a()
                if (lifecycle is t_2) {
                    lifecycle.e(event)
                }
            }
        }

        fun attachReportFragment(activity: Activity) {
            if (Build.VERSION.SDK_INT >= 29) {
                activity.registerActivityLifecycleCallbacks(e0_2())
            }
            val fragmentManager: FragmentManager = activity.fragmentManager
            if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
                fragmentManager.beginTransaction()
                    .add(f0_2(0), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit()
                // Runs the commit now, so an immediate second call finds the fragment by tag
                // instead of adding another.
                fragmentManager.executePendingTransactions()
            }
        }
    }
}
