/*
 * Draws one line of text that scrolls horizontally, with an optional clock fixed to the left or
 * right edge. startMarquee stores the settings and, once layout has run, measures the text and
 * view widths. It then starts two main-thread loops: a Handler that refreshes the clock string
 * every second, and a ValueAnimator that moves the shared offset from one edge to the other and
 * reschedules itself after a pause. onDraw reads offset and currentTime and clips the text away
 * from the clock area; stopMarquee cancels both loops.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.dalbedex.android_tv.client.models.ClockFormat
import com.dalbedex.android_tv.client.models.ClockPosition
import com.dalbedex.android_tv.client.models.ScrollDirection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import timber.log.Timber

class MarqueeWithClockView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * These starting sizes are in dp; startMarquee later gives both paints the same sp-based size.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 48f * resources.displayMetrics.density
        color = Color.BLACK
    }

    private val clockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 42f * resources.displayMetrics.density
        color = Color.DKGRAY
    }
    private var isClockShown = true
    /**
     * TWELVE_FOUR_HOUR maps to the HH pattern in getCurrentTimeString, so hours run 0 to 23.
     */
    private var clockFormat: ClockFormat = ClockFormat.TWELVE_FOUR_HOUR
    private var clockPosition = ClockPosition.RIGHT
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * Seed value shown until the first clockRunnable tick; later values come from
     * getCurrentTimeString.
     */
    private var currentTime = timeFormat.format(Date())
    private val clockHandler = Handler(Looper.getMainLooper())
    private var showSeconds = true
    /**
     * Reposts itself every 1000 ms, so it keeps running until removed from clockHandler;
     * startClock removes it first so repeated starts never stack two loops.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            currentTime = getCurrentTimeString()
            invalidate()
            clockHandler.postDelayed(this, 1000)
        }
    }
    private var text = ""
    private var direction = ScrollDirection.RIGHT_TO_LEFT
    private var scrollSpeed = 100f
    private var pauseDurationMs = 1500L
    private var textWidth = 0f
    private var viewWidth = 0f
    private var offset = 0f
    private var animator: ValueAnimator? = null
    /**
     * Set by onAnimationCancel because Android also calls onAnimationEnd after a cancel, and that
     * call must not schedule another pass.
     */
    private var wasCancelled = false
    private val scrollRunnable = Runnable { startScroll() }

    /**
     * The pattern is rebuilt on each call from clockFormat and showSeconds: TWELVE_HOUR with
     * seconds gives "hh:mm:ss aa" (03:07:09 PM), TWELVE_FOUR_HOUR without seconds gives "HH:mm"
     * (15:07).
     */
    private fun getCurrentTimeString(): String {
        val format = buildString {
            append(
                when (clockFormat) {
                    ClockFormat.TWELVE_HOUR -> "hh"
                    ClockFormat.TWELVE_FOUR_HOUR -> "HH"
                }
            )
            append(":mm")
            if (showSeconds) append(":ss")
            if (clockFormat == ClockFormat.TWELVE_HOUR) append(" aa")
        }
        return SimpleDateFormat(format, Locale.getDefault()).format(Date())
    }

    fun startMarquee(
        text: String,
        textSize: Float = 46f,
        textColor: Int = Color.BLACK,
        backgroundColor: Int = Color.WHITE,
        scrollSpeed: Float = 100f,
        showSeconds: Boolean = true,
        direction: ScrollDirection = ScrollDirection.RIGHT_TO_LEFT,
        pauseDurationMs: Long = 1500,
        clockFormat: ClockFormat = ClockFormat.TWELVE_FOUR_HOUR,
        clockPosition: ClockPosition = ClockPosition.RIGHT,
        isClockShown: Boolean = true
    ) {
        // Save parameters
        this.text = text
        this.scrollSpeed = scrollSpeed
        this.pauseDurationMs = pauseDurationMs
        this.direction = direction
        this.showSeconds = showSeconds
        this.isClockShown = isClockShown
        this.clockPosition = clockPosition
        this.clockFormat = clockFormat

        // Convert font size to pixels
        val sizePx = spToPx(textSize)
        textPaint.textSize = sizePx
        clockPaint.textSize = sizePx

        // Set text color and background
        textPaint.color = textColor
        clockPaint.color = textColor
        setBackgroundColor(backgroundColor)

        requestLayout()
        // width is only known after layout, so measuring and starting the loops are posted behind
        // the pending layout pass; reading width here could give 0.
        post {
            // Measure text width and view width after layout
            textWidth = textPaint.measureText(text)
            viewWidth = width.toFloat()
            startClock()
            startScroll()
        }
    }

    fun stopMarquee() {
        animator?.cancel()
        animator = null
        clockHandler.removeCallbacks(clockRunnable)
        removeCallbacks(scrollRunnable)
    }

    private fun startClock() {
        clockHandler.removeCallbacks(clockRunnable)
        clockHandler.post(clockRunnable)
    }

    private fun startScroll() {
        animator?.cancel()
        animator = null
        wasCancelled = false

        // Determine scroll start and end positions based on direction
        val (start, end) = when (direction) {
            // Right to left starts with the text's left edge at the view's right edge and ends
            // once its right edge passes x = 0; left to right mirrors this.
            ScrollDirection.RIGHT_TO_LEFT -> viewWidth to -textWidth
            ScrollDirection.LEFT_TO_RIGHT -> -textWidth to viewWidth
        }

        offset = start

        // Calculate total scroll distance
        val distance = kotlin.math.abs(end - start)

        // Convert scroll speed from dp/sec to pixels/sec
        val durationMs = ((distance / dpToPx(scrollSpeed)) * 1000).toLong()
        Timber.tag("RSS").d("startScroll() called with offset=$offset, textWidth=$textWidth, viewWidth=$viewWidth")
        // Set up animation
        animator = ValueAnimator.ofFloat(start, end).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener {
                offset = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    wasCancelled = true
                }

                // After a natural finish the next pass starts pauseDurationMs later through
                // scrollRunnable, which resets offset to the start edge.
                override fun onAnimationEnd(animation: Animator) {
                    // If animation wasn't cancelled, start again after delay
                    if (!wasCancelled) postDelayed(scrollRunnable, pauseDurationMs)
                }
            })
        }
        animator?.start()
    }

    // Extension function to convert dp to px
    private fun Int.dp(): Float {
        return this * resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Margins are converted on each draw through Int.dp, so they scale with display density.
        val margin = 16.dp()     // edge margin for clock
        val spacing = 20.dp()    // space between text and clock
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs:
        // height 100, ascent -40, descent 10 gives baseline 65.
        val textY = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2
        val clockY = height / 2f - (clockPaint.descent() + clockPaint.ascent()) / 2

        if (isClockShown) {
            // Draw clock and marquee text if clock is enabled
            val clockText = currentTime
            val clockWidth = clockPaint.measureText(clockText)

            if (clockPosition == ClockPosition.RIGHT) {
                // Clock on the right, marquee scrolls on the left

                // Draw clock at the right edge with margin
                canvas.drawText(clockText, width - clockWidth - margin, clockY, clockPaint)

                // Define clipping region for the marquee text (excluding clock area)
                val clipRight = width - clockWidth - margin * 2 - spacing
                canvas.save()
                // Example: width 1920, clockWidth 200, margin 32 and spacing 40 px give clipRight
                // = 1920 - 200 - 64 - 40 = 1616.
                canvas.clipRect(0f, 0f, clipRight, height.toFloat())

                // Draw scrolling marquee text
                canvas.drawText(text, offset, textY, textPaint)
                canvas.restore()

            } else {
                // Clock on the left, marquee scrolls on the right

                // Draw clock at the left edge with margin
                canvas.drawText(clockText, margin, clockY, clockPaint)

                // Define clipping region for the marquee text (excluding clock area)
                val clipLeft = margin * 2 + clockWidth + spacing
                canvas.save()
                // The text is drawn at offset + clipLeft, so the whole scroll range is shifted
                // right by the clock area.
                canvas.clipRect(clipLeft, 0f, width.toFloat(), height.toFloat())

                // Draw scrolling marquee text
                canvas.drawText(text, offset + clipLeft, textY, textPaint)
                canvas.restore()
            }
        } else {
            // If clock is not shown, draw only the marquee text scrolling across the view
            canvas.drawText(text, offset, textY, textPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height wanted is the taller font line height (bottom minus top) plus vertical
        // padding; the width always takes the parent spec's size.
        val textHeight = textPaint.fontMetrics.run { bottom - top }
        val clockHeight = if (isClockShown) clockPaint.fontMetrics.run { bottom - top } else 0f
        val desiredHeight = (maxOf(textHeight, clockHeight) + paddingTop + paddingBottom).toInt()

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // The parent's size is used under EXACTLY, caps the wanted height under AT_MOST, and is
        // ignored otherwise.
        val height = when (heightMode) {
            MeasureSpec.EXACTLY -> heightSize // parent decides
            MeasureSpec.AT_MOST -> min(desiredHeight, heightSize)
            else -> desiredHeight
        }

        setMeasuredDimension(width, height)
    }

    /**
     * Cancelling here sets wasCancelled, so the end callback schedules no further pass.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
        clockHandler.removeCallbacks(clockRunnable)
    }

    // Convert sp (scaled pixels) to px (pixels)
    private fun spToPx(sp: Float): Float {
        // scaledDensity includes the user's font scale: 46 sp at density 2 with scale 1.15 gives
        // 105.8 px.
        return sp * context.resources.displayMetrics.scaledDensity
    }

    // Convert dp (density-independent pixels) to px (pixels)
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
        )
    }

    /**
     * Positions the view vertically based on a percentage value, clamped to 1–100.
     * 100 = Top, 1 = Bottom.
     */
    fun positionVerticallyByPercent(positionY: Int) {
        // Maps 100 to 0 (top) and 1 to 1 (bottom); 50 gives 50/99 ≈ 0.505. Values outside 1 to 100
        // are clamped first.
        val percent = (100 - positionY.coerceIn(1, 100)) / 99f

        // Posted so both heights are read after layout; if the parent is not a ViewGroup, the view
        // does not move.
        post {
            val parent = parent as? ViewGroup ?: return@post
            val parentHeight = parent.height
            val viewHeight = height

            val topY = 0f
            val bottomY = (parentHeight - viewHeight).toFloat()
            val targetY = topY + (bottomY - topY) * percent

            // Setting y adjusts translationY: parent 1080, view 120 and percent 0.5 put the top at
            // 480.
            y = targetY // y axe
        }
    }

}
