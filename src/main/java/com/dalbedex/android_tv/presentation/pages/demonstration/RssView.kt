/*
 * Draws a single line of text scrolling across a coloured band on a SurfaceView, with an optional
 * clock pinned to one end, and rotates the whole drawing for landscape, flipped-landscape and
 * either portrait orientation. startMarquee stores the settings, resizes both paints, builds a
 * one-line StaticLayout and remeasures the view. If the surface already exists, it replaces the
 * render thread. surfaceCreated starts drawLoop on its own thread: the loop computes all geometry
 * once, then repeatedly advances a shared scroll offset by elapsed time, wraps it and paints a
 * frame at about 60 fps. The settings fields are written on the calling thread and read by the
 * render thread, and only isRunning is volatile, so changes reach drawing only through a thread
 * restart.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Process
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.models.ClockFormat
import com.dalbedex.android_tv.client.models.ClockPosition
import com.dalbedex.android_tv.client.models.ScrollDirection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class RssView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    /**
     * Chooses the measured axis in onMeasure, the axis moved by positionVerticallyByPercent, and
     * the canvas rotation in drawLoop.
     */
    private var rotationMode = ScreenRotationMode.Landscape

    private var text = ""
    private var isClockShown = false
    /**
     * Converted in drawLoop to pixels per millisecond through dpToPx, then divided by 1000.
     */
    private var scrollSpeed = 100f       // dp/sec
    private var pauseDurationMs = 1500L
    private var direction = ScrollDirection.RIGHT_TO_LEFT
    private var showSeconds = true
    private var clockFormat = ClockFormat.TWELVE_HOUR
    private var clockPosition = ClockPosition.RIGHT
    /**
     * Applied both as the view background and as the colour each frame is cleared to.
     */
    private var backgroundColor = Color.RED

    /**
     * This initial 48 dp size only lasts until startMarquee replaces it with an sp-based size.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 48f * resources.displayMetrics.density  // DP в px
        color = Color.BLACK
    }
    private val clockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 48f * resources.displayMetrics.density  // DP в px
        color = Color.DKGRAY
    }

    /**
     * Filled by startMarquee after each text size change; drawLoop uses clockFm to centre the
     * clock's baseline vertically.
     */
    private val textFm = Paint.FontMetrics()
    private val clockFm = Paint.FontMetrics()

    /**
     * Stays null until prepareLayout sees text with a positive width; while null, drawLoop paints
     * only the background, with neither text nor clock.
     */
    private var staticLayout: StaticLayout? = null
    /**
     * Width of the scrolled text; drawLoop adds the clock and spacing to it to decide when the
     * text has fully left the band.
     */
    private var textWidthPx = 0f

    /**
     * A single Date object reused for every clock tick instead of allocating a new one each
     * second.
     */
    private val date = Date()

    /**
     * Written by the UI thread in stopMarquee and the surface callbacks, and read by the render
     * thread on every loop iteration.
     */
    @Volatile
    private var isRunning = false
    private var drawThread: Thread? = null
    /**
     * Horizontal scroll position in pixels. It is not reset by startMarquee, so a restarted loop
     * continues from where the previous one stopped.
     */
    private var offset = 0f

    // --- clock ---
    private fun createFormatter(): SimpleDateFormat = when (clockFormat) {
        // For example, 15:07:09 becomes "03:07:09 PM" under TWELVE_HOUR. The TWELVE_FOUR_HOUR
        // branch uses the 24-hour HH pattern instead, giving "15:07:09".
        ClockFormat.TWELVE_HOUR -> SimpleDateFormat(if (showSeconds) "hh:mm:ss aa" else "hh:mm aa", Locale.getDefault())
        ClockFormat.TWELVE_FOUR_HOUR -> SimpleDateFormat(if (showSeconds) "HH:mm:ss" else "HH:mm", Locale.getDefault())
    }

    /**
     * Built from the default field values at construction time, and rebuilt by startMarquee once
     * clockFormat and showSeconds change.
     */
    private var timeFormatter = createFormatter()
    /**
     * Must stay declared after date and timeFormatter, because property initializers run top to
     * bottom and getCurrentTimeString reads both.
     */
    private var currentTime: String = getCurrentTimeString()

    private fun getCurrentTimeString(): String {
        date.time = System.currentTimeMillis()
        return timeFormatter.format(date)
    }

    /**
     * Newlines and carriage returns become spaces so the text renders as one line. When the
     * desired width is zero or less, as for empty text, the method returns and leaves staticLayout
     * and textWidthPx unchanged.
     */
    private fun prepareLayout() {
        val singleLine = text.replace('\n', ' ').replace('\r', ' ')
        val raw = Layout.getDesiredWidth(singleLine, textPaint).toInt()
        if (raw <= 0) return

        // Rounding up keeps the layout at least as wide as the text, so the END ellipsis does not
        // cut off the last glyph; for example, 312.4 px becomes 313. The minimum of 1 keeps the
        // width positive.
        val contentWidth = max(1, ceil(textPaint.measureText(singleLine).toDouble()).toInt())
        staticLayout = StaticLayout.Builder
            .obtain(singleLine, 0, singleLine.length, textPaint, contentWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setMaxLines(1)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .build()

        // Overrides the measureText value that startMarquee just set with the desired width of the
        // drawn single line, truncated to an integer.
        textWidthPx = raw.toFloat()
    }

    /**
     * textSize is in sp and scrollSpeed in dp per second. rotationMode has no default and must
     * match how the view is placed, because both measuring and drawing branch on it.
     */
    fun startMarquee(
        text: String,
        textSize: Float = 46f,
        textColor: Int = Color.BLACK,
        backgroundColor: Int = Color.WHITE,
        scrollSpeed: Float = 300f,
        showSeconds: Boolean = true,
        direction: ScrollDirection = ScrollDirection.RIGHT_TO_LEFT,
        pauseDurationMs: Long = 1500L,
        clockFormat: ClockFormat = ClockFormat.TWELVE_FOUR_HOUR,
        clockPosition: ClockPosition = ClockPosition.RIGHT,
        isClockShown: Boolean = true,
        rotationMode: ScreenRotationMode
    ) {
        this.text = text
        this.scrollSpeed = scrollSpeed
        this.pauseDurationMs = pauseDurationMs
        this.direction = direction
        this.showSeconds = showSeconds
        this.isClockShown = isClockShown
        this.clockFormat = clockFormat
        this.clockPosition = clockPosition
        this.backgroundColor = backgroundColor
        this.rotationMode = rotationMode

        // Must run after clockFormat and showSeconds are assigned, because createFormatter reads
        // both of them.
        timeFormatter = createFormatter()

        // For example, 46 sp at a scaledDensity of 2 gives 92 px. The clock uses the same size and
        // colour as the text.
        textPaint.textSize = spToPx(textSize)
        clockPaint.textSize = spToPx(textSize)
        textPaint.color = textColor
        clockPaint.color = textColor

        // Must run after the size change, because the cached metrics feed the clock baseline
        // computed in drawLoop.
        textPaint.getFontMetrics(textFm)
        clockPaint.getFontMetrics(clockFm)

        setBackgroundColor(backgroundColor)

        // A fallback width that prepareLayout overwrites unless it returns early.
        textWidthPx = textPaint.measureText(text)
        prepareLayout()

        // The band thickness in onMeasure depends on the font size, isClockShown and rotationMode,
        // all of which may have just changed.
        requestLayout()

        // The draw loop reads its settings once at start, so a running surface needs a new loop.
        if (holder.surface?.isValid == true) restartDrawThread()
    }

    /**
     * stopMarquee waits up to 500 ms for the old loop to end; calling surfaceCreated directly then
     * starts a fresh loop that re-reads every setting.
     */
    private fun restartDrawThread() {
        stopMarquee()
        surfaceCreated(holder)
    }

    /**
     * positionY is clamped to 1..100 and mapped to (100 − p) / 99, so 100 gives 0, 1 gives 1, and
     * 50 gives about 0.505. In Landscape, 100 places the band at the top of the parent; in the
     * flipped and portrait modes the direction or axis changes. The work is posted so it runs once
     * the parent and this view have sizes.
     */
    fun positionVerticallyByPercent(positionY: Int) {
        val percent = ((100 - positionY.coerceIn(1, 100)) / ( 100f - 1f))
        post {
            // Does nothing when the parent is not a ViewGroup.
            val parentView = parent as? ViewGroup ?: return@post
            when(rotationMode) {
                ScreenRotationMode.Landscape -> {
                    val totalHeight = parentView.height - this.height
                    this.y = totalHeight * percent
                }
                ScreenRotationMode.LandscapeFlipped -> {
                    val totalHeight = parentView.height - this.height
                    this.y = totalHeight * (1 - percent)
                }
                ScreenRotationMode.Portrait -> {
                    val totalWidth = parentView.width - this.width
                    this.x = totalWidth * (1 - percent)
                }
                ScreenRotationMode.PortraitFlipped -> {
                    val totalWidth = parentView.width - this.width
                    this.x = totalWidth * percent
                }
            }
        }
    }

    // --- draw loop ---
    private fun drawLoop() {
        // Starting at 0 makes the first iteration pass the one-second check.
        var lastClockUpdateTime = 0L

        val targetFps = 60.0
        // 1e9 / 60 gives 16,666,666 ns per frame.
        val targetFrameTimeNs = (1_000_000_000.0 / targetFps).toLong()

        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)

        val paddingPx = dp(16)
        val spacingPx = dp(40)

        // For example, 300 dp/s at a density of 2 is 600 px/s, which is 0.6 px/ms.
        val speedPxPerMs = dpToPx(scrollSpeed) / 1000f
        val textY = height / 2f - (textFm.ascent + textFm.descent) / 2f

        // Обновляем время перед первым кадром
        currentTime = getCurrentTimeString()

        // Measured once per loop start, so later time strings with a different width keep this
        // value.
        var clockWidth = 0f
        if (isClockShown) {
            clockWidth = clockPaint.measureText(currentTime)
        }

        var lastTime = System.nanoTime()

        val textDrawWidth = textWidthPx

        // Вычисляем ширину отступов для кадра
        val timeBlockOffset = (width - height) / 2f


        // The span that must scroll fully out of view before the offset wraps around.
        val totalDrawWidth = if (isClockShown) textDrawWidth + clockWidth + spacingPx else textDrawWidth
        // In landscape, the clock sits paddingPx from the chosen edge. In portrait, it is placed
        // inside the rotated strip, measured from timeBlockOffset.
        val clockX = when (rotationMode) {
            ScreenRotationMode.Landscape,  ScreenRotationMode.LandscapeFlipped -> {
                when (clockPosition) {
                    ClockPosition.LEFT -> paddingPx
                    ClockPosition.RIGHT -> width - clockWidth - paddingPx
                }
            }
            ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> {
                when (clockPosition) {
                    ClockPosition.LEFT -> timeBlockOffset + paddingPx
                    ClockPosition.RIGHT -> width - timeBlockOffset - clockWidth - paddingPx
                }
            }
        }

        // Both branches centre the baseline on height / 2; for example, an ascent of −40 and a
        // descent of 10 put it 15 px below centre. In portrait, the rotated strip is centred on
        // the same line.
        val clockY = when(rotationMode) {
            ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> height / 2f - (clockFm.ascent + clockFm.descent) / 2f
            ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> height / 2f - (clockFm.ascent + clockFm.descent) / 2f
        }

        // clockLeft through clockBottom form the clip rectangle for the scrolling text, leaving a
        // paddingPx gap beside the clock so text cannot be drawn over it.
        val clockLeft =  when(rotationMode) {
            ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> {
                when (clockPosition) {
                    ClockPosition.LEFT -> clockWidth + paddingPx + paddingPx
                    ClockPosition.RIGHT -> 0f
                }
            }
            ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> {
                when (clockPosition) {
                    ClockPosition.LEFT -> timeBlockOffset + clockWidth + paddingPx + paddingPx
                    ClockPosition.RIGHT -> timeBlockOffset
                }
            }
        }
        // In portrait, with the example above, this gives top 450 and bottom 550, matching the
        // rotated strip.
        val clockTop =  when(rotationMode) {
            ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> 0f
            ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> (timeBlockOffset * -1)
        }


        val clockRight =  when(rotationMode) {
            ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> {
                when (clockPosition) {
                    ClockPosition.LEFT -> width.toFloat()
                    ClockPosition.RIGHT -> width - clockWidth - paddingPx *2
                }
            }
            ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> {
                when (clockPosition) {
                    ClockPosition.LEFT -> height - timeBlockOffset
                    ClockPosition.RIGHT -> width - timeBlockOffset - clockWidth - paddingPx *2
                }
            }
        }

        val clockBottom = when(rotationMode) {
            ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> height.toFloat()
            ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped ->  height - (timeBlockOffset * -1)
        }

        // The canvas rotates about the view centre, so portrait draws the band along the view's
        // height.
        val degrees = when(rotationMode) {
            ScreenRotationMode.Landscape -> 0f
            ScreenRotationMode.LandscapeFlipped -> 180f
            ScreenRotationMode.Portrait -> 90f
            ScreenRotationMode.PortraitFlipped -> -90f
        }

        while (isRunning) {
            val now = System.nanoTime()
            // Elapsed time is truncated to whole milliseconds (16.9 ms counts as 16) and never
            // goes negative.
            val dt = ((now - lastTime) / 1_000_000L).coerceAtLeast(0L)
            lastTime = now

            // --- Обновляем время только если оно ИЗМЕНИЛОСЬ ---
            val currentMillis = System.currentTimeMillis()
            // lastClockUpdateTime only advances while the clock is shown, so while it is hidden
            // this check passes every frame and does nothing.
            if (currentMillis - lastClockUpdateTime >= 1000L) {
                if(isClockShown) {
                    val newTime = getCurrentTimeString()
                    lastClockUpdateTime = currentMillis
                    if (newTime != currentTime) {  // обновляем только при изменении
                        currentTime = newTime
                    }
                }
            }

            // --- движение ---
            when (direction) {
                ScrollDirection.RIGHT_TO_LEFT -> offset -= speedPxPerMs * dt
                ScrollDirection.LEFT_TO_RIGHT -> offset += speedPxPerMs * dt
            }

            // In portrait, the text starts at the left edge of the rotated strip rather than at x
            // = 0.
            val drawX = when(rotationMode) {
                ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> {
                    // The text is shifted past a left-hand clock only while the clock is shown.
                    if(isClockShown && clockPosition == ClockPosition.LEFT) {
                        offset + clockLeft
                    } else {
                        offset
                    }
                }
                ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> offset + timeBlockOffset
            }
            // In landscape, the layout is centred vertically in the band; in portrait, it is drawn
            // at the top of the rotated strip.
            val drawY = when(rotationMode) {
                ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> {
                    staticLayout?.let {
                        (height / 2f) - (it.height / 2f)
                    } ?: 0f
                }
                ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> 0f - timeBlockOffset
            }


            // --- зацикливание прокрутки ---
            when(rotationMode) {
                ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> {
                    // For example, with width 1920 and totalDrawWidth 800, right-to-left text
                    // passing −800 jumps back to 1920. Left-to-right text passing 1920 restarts at
                    // −800, fully off the left edge.
                    if (direction == ScrollDirection.LEFT_TO_RIGHT && offset > width) {
                        offset = -totalDrawWidth
                    } else if (direction == ScrollDirection.RIGHT_TO_LEFT && offset < -totalDrawWidth) {
                        offset = width.toFloat()
                    }
                }
                ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> {
                    // Portrait uses height as the strip length, because the band runs along the
                    // view's height after rotation.
                    if (direction == ScrollDirection.LEFT_TO_RIGHT && offset > height) {
                        offset = -totalDrawWidth
                    } else if (direction == ScrollDirection.RIGHT_TO_LEFT && offset < -totalDrawWidth) {
                        offset = height.toFloat()
                    }
                }
            }

            // --- отрисовка ---
            val canvas: Canvas? = holder.lockCanvas()
            if (canvas != null) {
                try {
                    // SRC mode replaces every pixel, alpha included, which matters on the
                    // translucent surface.
                    canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC)

                    val layout = staticLayout
                    if (layout != null) {
                        canvas.save()
                        // save here is paired with restore below, which undoes both the rotation
                        // and the clip before the next frame.
                        canvas.rotate(degrees, width/2f, height/2f)
                        // --- рисуем часы (если нужно) ---
                        if (isClockShown) {
                            // часы рисуем ПЕРЕД обрезкой
                            canvas.drawText(currentTime, clockX, clockY, clockPaint)
                            // The clip comes after the clock is drawn, so it limits only the
                            // scrolling text.
                            canvas.clipRect(clockLeft, clockTop, clockRight, clockBottom)
                        }

                        // --- сдвигаем и рисуем текст ---
                        canvas.translate(drawX, drawY)
                        layout.draw(canvas)

                        canvas.restore()
                    }
                } finally {
                    // Posting in finally ensures the canvas is released even if drawing throws.
                    holder.unlockCanvasAndPost(canvas)
                }

                // --- точный контроль FPS ---
                val frameEnd = System.nanoTime()
                // The elapsed time counts from the start of the iteration. For example, 5 ms of
                // work leaves 11,666,666 ns of sleep, passed as 11 ms plus 666,666 ns.
                val elapsed = frameEnd - now
                val sleepNs = targetFrameTimeNs - elapsed
                if (sleepNs > 0) {
                    val sleepMs = sleepNs / 1_000_000L
                    val sleepNanos = (sleepNs % 1_000_000L).toInt()
                    try {
                        Thread.sleep(sleepMs, sleepNanos)
                    } catch (e: InterruptedException) {
                        return  // поток прерван в stopMarquee()
                    }
                } else {
                    // When a frame overran its budget, the thread only yields before the next one.
                    Thread.yield()
                }
            } else {
                // Same frame pacing as above, used when no canvas could be locked.
                val elapsed = System.nanoTime() - now
                val sleepNs = targetFrameTimeNs - elapsed
                if (sleepNs > 0) {
                    try {
                        Thread.sleep(sleepNs / 1_000_000L, (sleepNs % 1_000_000L).toInt())
                    } catch (e: InterruptedException) {
                        return  // поток прерван в stopMarquee()
                    }
                }
            }
        }
    }

    // --- управление ---
    fun stopMarquee() {
        // The flag is cleared first so the loop exits at its next check; interrupting breaks its
        // sleep. A thread that does not finish within 500 ms is dropped anyway.
        isRunning = false
        drawThread?.let {
            try {
                it.interrupt()
                it.join(500) // дождаться завершения, но не дольше 500мс
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        drawThread = null
    }

    /**
     * Also called from restartDrawThread. It does not check for an existing thread, so callers
     * stop the old one first.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        isRunning = true
        drawThread = Thread { drawLoop() }.also { it.start() }
    }

    /**
     * The loop computes its geometry once from the old size, so a size change requires a new loop.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (isRunning) restartDrawThread()
    }
    /**
     * join has no timeout here, but the loop sees the cleared flag within about one frame.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isRunning = false
        drawThread?.join()
    }
    /**
     * Putting the surface on top of the window with a translucent format lets alpha in
     * backgroundColor show what is underneath.
     */
    init {
        holder.addCallback(this)
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSLUCENT)
    }

    /**
     * In landscape, the height is the taller of the text and clock line heights plus vertical
     * padding; for example, bottom 12 and top −44 give 56 px. In portrait, that thickness is
     * applied to the width and the height is taken from the spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth: Float
        val desiredHeight: Float

        when(rotationMode){
            ScreenRotationMode.Landscape -> {
                val textHeight = textPaint.fontMetrics.bottom - textPaint.fontMetrics.top
                val clockHeight = if (isClockShown) clockPaint.fontMetrics.bottom - clockPaint.fontMetrics.top else 0f
                desiredHeight = max(textHeight, clockHeight) + paddingTop + paddingBottom

                val widthSize = MeasureSpec.getSize(widthMeasureSpec)
                val height = desiredHeight.toInt()

                val heightMode = MeasureSpec.getMode(heightMeasureSpec)
                val heightSize = MeasureSpec.getSize(heightMeasureSpec)
                // EXACTLY uses the parent's size, AT_MOST caps the computed height at it, and
                // UNSPECIFIED takes the computed value.
                val finalHeight = when (heightMode) {
                    MeasureSpec.EXACTLY -> heightSize                   // точная высота = heightSize
                    MeasureSpec.AT_MOST -> min(height, heightSize)      // не больше heightSize
                    else -> height                                    // UNSPECIFIED → вычисленная
                }

                // The width is always taken from the spec, whatever its mode.
                setMeasuredDimension(widthSize, finalHeight)
            }
            // Identical to Landscape; only the drawing rotation differs.
            ScreenRotationMode.LandscapeFlipped -> {
                val textHeight = textPaint.fontMetrics.bottom - textPaint.fontMetrics.top
                val clockHeight = if (isClockShown) clockPaint.fontMetrics.bottom - clockPaint.fontMetrics.top else 0f
                desiredHeight = max(textHeight, clockHeight) + paddingTop + paddingBottom

                val widthSize = MeasureSpec.getSize(widthMeasureSpec)
                val height = desiredHeight.toInt()

                val heightMode = MeasureSpec.getMode(heightMeasureSpec)
                val heightSize = MeasureSpec.getSize(heightMeasureSpec)
                val finalHeight = when (heightMode) {
                    MeasureSpec.EXACTLY -> heightSize                   // точная высота = heightSize
                    MeasureSpec.AT_MOST -> min(height, heightSize)      // не больше heightSize
                    else -> height                                    // UNSPECIFIED → вычисленная
                }

                setMeasuredDimension(widthSize, finalHeight)
            }
            // The vertical padding values are added to the thickness here even though it is
            // applied as the width.
            ScreenRotationMode.Portrait -> {
                desiredWidth = textPaint.fontMetrics.bottom - textPaint.fontMetrics.top
                val clockWidth = if (isClockShown) clockPaint.fontMetrics.bottom - clockPaint.fontMetrics.top else 0f
                desiredHeight = max(desiredWidth, clockWidth) + paddingTop + paddingBottom

                val heightSize = MeasureSpec.getSize(heightMeasureSpec)
                val width = desiredHeight.toInt()

                val widthMode = MeasureSpec.getMode(widthMeasureSpec)
                val widthS = MeasureSpec.getSize(widthMeasureSpec)
                val finalWidth = when (widthMode) {
                    MeasureSpec.EXACTLY -> widthS                  // точная ширина = widthS
                    MeasureSpec.AT_MOST -> min(width, widthS)      // не больше widthS
                    else -> width                                    // UNSPECIFIED → вычисленная
                }



                // The height comes straight from the spec, giving the band its full length.
                setMeasuredDimension(finalWidth, heightSize)
            }
            // Identical to Portrait apart from the rotation direction.
            ScreenRotationMode.PortraitFlipped -> {
                desiredWidth = textPaint.fontMetrics.bottom - textPaint.fontMetrics.top
                val clockWidth = if (isClockShown) clockPaint.fontMetrics.bottom - clockPaint.fontMetrics.top else 0f
                desiredHeight = max(desiredWidth, clockWidth) + paddingTop + paddingBottom

                val heightSize = MeasureSpec.getSize(heightMeasureSpec)
                val width = desiredHeight.toInt()

                val widthMode = MeasureSpec.getMode(widthMeasureSpec)
                val widthS = MeasureSpec.getSize(widthMeasureSpec)
                val finalWidth = when (widthMode) {
                    MeasureSpec.EXACTLY -> widthS                  // точная ширина = widthS
                    MeasureSpec.AT_MOST -> min(width, widthS)      // не больше widthS
                    else -> width                                    // UNSPECIFIED → вычисленная
                }

                setMeasuredDimension(finalWidth, heightSize)
            }
        }
    }


    // --- units ---
    private fun spToPx(sp: Float): Float = sp * context.resources.displayMetrics.scaledDensity
    /**
     * Converts through the DIP unit, which multiplies by the screen density.
     */
    private fun dpToPx(dpValue: Float): Float {
        val metrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics)
    }

    /**
     * Integer dp shortcut used for the padding and spacing in drawLoop.
     */
    private fun dp(value: Int): Float =
        value * resources.displayMetrics.density
}
