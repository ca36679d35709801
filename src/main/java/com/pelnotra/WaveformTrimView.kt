package com.pelnotra

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.sin

/**
 * The Audio Cutter's track bar: a drawn waveform whose selected part, between the start and end
 * fractions, wears the active colour, with a play head while a preview runs.
 */
class WaveformTrimView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var start = 0f
    private var end = 1f
    /** -1 means no preview is playing. */
    private var play = -1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var activeColor = Color.WHITE

    fun setActiveColor(color: Int) {
        activeColor = color
        invalidate()
    }

    fun setStartProgress(fraction: Float) {
        start = clamp(fraction)
        invalidate()
    }

    fun setEndProgress(fraction: Float) {
        end = clamp(fraction)
        invalidate()
    }

    fun setPlayProgress(fraction: Float) {
        play = if (fraction < 0f) -1f else clamp(fraction)
        invalidate()
    }

    /** A track of no length gives 0/0: it draws as 0. */
    private fun clamp(fraction: Float) = if (fraction.isNaN()) 0f else fraction.coerceIn(0f, 1f)

    override fun onDraw(canvas: Canvas) {
        val bars = 60
        val barWidth = width.toFloat() / bars
        val middle = height / 2f
        for (i in 0 until bars) {
            val position = (i + 0.5f) / bars
            paint.color = if (position in start..end) activeColor else Color.GRAY
            val half = middle * (0.25f + 0.7f * abs(sin(i * 0.7f) * sin(i * 0.23f + 1f)))
            canvas.drawRect(i * barWidth + 1f, middle - half, (i + 1) * barWidth - 1f, middle + half, paint)
        }
        if (play >= 0f) {
            paint.color = ContextCompat.getColor(context, R.color.text_primary)
            canvas.drawRect(play * width - 2f, 0f, play * width + 2f, height.toFloat(), paint)
        }
    }
}
