/*
 * Holds stateless view helpers for showing or hiding a banner ad, drawing a themed custom toast,
 * converting dp to pixels, and running property animations on scale, rotation and colors. Each
 * animation call builds and starts fresh animators on the given view. Only spinView returns its
 * animator, so the other effects run to their end and cannot be stopped from here. Nothing is
 * stored between calls, so any instance behaves the same.
 */
package chemical.applications.units.conversor

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import kotlin.math.roundToInt

class GeneralFunctions {
    fun set_Ad(
        adView: AdView,
        context: Context,
        isPremium: Boolean
    ) {
        // Premium users get the view removed from layout, and the ads SDK is neither started nor
        // asked for a banner.
        if (isPremium) {
            adView.visibility = View.GONE
        } else {
            adView.visibility = View.VISIBLE
            // Runs on each non-premium call with an empty completion callback; the load below is
            // issued right after, without waiting for it.
            MobileAds.initialize(context) {}
            val adRequest: AdRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    fun setCustomToast(
        text: String,
        context: Context,
        duration: Int,
        position: Int,
        margins: Float,
        textSize: Float,
        drawable: Int
    ) {
        val toast = Toast(context)
        val scale = context.resources.displayMetrics
        // With the pixel unit, applyDimension returns margins as given, so the value is already in
        // pixels and toInt only truncates, e.g. 12.7f gives 12.
        val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, margins, scale).toInt()
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        val t = TextView(context)
        t.text = text
        t.setPadding(pixels, pixels, pixels, pixels)
        t.layoutParams = params
        t.setTextColor(Color.WHITE)
        // Size is taken in raw pixels, not scaled by the user's font setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        val contextThemeWrapper: Context = ContextThemeWrapper(context, Theme.getActiveTheme(context))
        // The vector background is resolved against the active app theme through the wrapper, so
        // theme attributes inside the drawable resolve against that theme.
        t.background = VectorDrawableCompat.create(context.resources, drawable, contextThemeWrapper.theme)
        t.context.setTheme(Theme.getActiveTheme(context))
        toast.duration = duration
        // The caller's gravity flags are added to a centered gravity, with no offset.
        toast.setGravity(Gravity.CENTER or position, 0, 0)
        toast.view = t
        toast.show()
    }

    fun DpToPX(dp: Int, context: Context): Int {
        // Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Turns once every 10 s and never stops by itself; the returned animator is the one to
     * cancel.
     */
    fun spinView(view: View): ObjectAnimator {
        val animation: ObjectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f)
        animation.duration = 10000
        animation.repeatCount = ObjectAnimator.INFINITE
        animation.start()
        return animation
    }

    /**
     * Starts the view shrunk to 80% and bounces it back to full size in 400 ms. The X and Y
     * animators share timing and interpolator, so they move in step. The B, D and E variants
     * differ only in start scale and duration.
     */
    fun bounceButtonC(button: View) {
        val bounceScaleY: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleY", 0.8f, 1.0f)
        bounceScaleY.setDuration(400)
        bounceScaleY.setInterpolator(BounceInterpolator())
        bounceScaleY.repeatCount = 0
        bounceScaleY.start()

        val bounceScaleX: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleX", 0.8f, 1.0f)
        bounceScaleX.setDuration(400)
        bounceScaleX.setInterpolator(BounceInterpolator())
        bounceScaleX.repeatCount = 0
        bounceScaleX.start()
    }

    /**
     * Starts at 110% and settles to full size in 400 ms.
     */
    fun bounceButtonB(button: View) {
        val bounceScaleY: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleY", 1.1f, 1.0f)
        bounceScaleY.setDuration(400)
        bounceScaleY.setInterpolator(BounceInterpolator())
        bounceScaleY.repeatCount = 0
        bounceScaleY.start()

        val bounceScaleX: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleX", 1.1f, 1.0f)
        bounceScaleX.setDuration(400)
        bounceScaleX.setInterpolator(BounceInterpolator())
        bounceScaleX.repeatCount = 0
        bounceScaleX.start()
    }

    /**
     * Starts at 125% and settles over 500 ms.
     */
    fun bounceButtonD(button: View) {
        val bounceScaleY: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleY", 1.25f, 1.0f)
        bounceScaleY.setDuration(500)
        bounceScaleY.setInterpolator(BounceInterpolator())
        bounceScaleY.repeatCount = 0
        bounceScaleY.start()

        val bounceScaleX: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleX", 1.25f, 1.0f)
        bounceScaleX.setDuration(500)
        bounceScaleX.setInterpolator(BounceInterpolator())
        bounceScaleX.repeatCount = 0
        bounceScaleX.start()
    }

    /**
     * Starts at 150% and settles over 500 ms, the largest bounce here.
     */
    fun bounceButtonE(button: View) {
        val bounceScaleY= ObjectAnimator.ofFloat(button, "scaleY", 1.5f, 1.0f)
        bounceScaleY.setDuration(500)
        bounceScaleY.setInterpolator(BounceInterpolator())
        bounceScaleY.repeatCount = 0
        bounceScaleY.start()

        val bounceScaleX = ObjectAnimator.ofFloat(button, "scaleX", 1.5f, 1.0f)
        bounceScaleX.setDuration(500)
        bounceScaleX.setInterpolator(BounceInterpolator())
        bounceScaleX.repeatCount = 0
        bounceScaleX.start()
    }

    fun spin180(view: View) {
        // The rotation always jumps to 45 degrees first and ends at 225, so repeat calls do not
        // add up.
        val animation: ObjectAnimator = ObjectAnimator.ofFloat(view, "rotation", 45f, 225f)
        animation.duration = 500
        animation.repeatCount = 0
        animation.start()
    }

    fun changeColor(button: ImageButton, currentColor: Int, targetColor: Int, duration: Long) {
        // ArgbEvaluator blends each channel, alpha included, from currentColor to targetColor.
        val colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), currentColor, targetColor)
        colorAnimator.duration = duration
        colorAnimator.addUpdateListener { animator ->
            val animatedColor = animator.animatedValue as Int
            // The tint is replaced on each frame, so the last frame leaves targetColor as the
            // tint.
            button.backgroundTintList = ColorStateList.valueOf(animatedColor)
        }
        colorAnimator.start()
    }

    fun changeFontColor(text: TextView, currentColor: Int, targetColor: Int, duration: Long) {
        val colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), currentColor, targetColor)
        colorAnimator.duration = duration
        colorAnimator.addUpdateListener { animator ->
            val animatedColor = animator.animatedValue as Int
            text.setTextColor(animatedColor)
        }
        colorAnimator.start()
    }

    /**
     * No interpolator is set, so the 150 ms press back from 90% uses the animator's default
     * easing.
     */
    fun pressButtonA(button: View) {
        val bounceScaleY: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleY", 0.9f, 1.0f)
        bounceScaleY.duration = 150
        bounceScaleY.repeatCount = 0
        bounceScaleY.start()

        val bounceScaleX: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleX", 0.9f, 1.0f)
        bounceScaleX.duration = 150
        bounceScaleX.repeatCount = 0
        bounceScaleX.start()
    }
}
