package com.pelnotra

import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation

/** The screens' press effect: the view springs from 92% back to its size about its centre. */
fun View.bounce() {
    clearAnimation()
    val bounceAnim = ScaleAnimation(
        0.92f, 1.0f, 0.92f, 1.0f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    )
    bounceAnim.duration = 200
    bounceAnim.interpolator = OvershootInterpolator()
    startAnimation(bounceAnim)
}

/** The same press effect, in the call form SettingsActivity uses. */
@JvmName("bounceView")
fun bounce(view: View) = view.bounce()
