package com.dalbedex.android_tv.presentation.pages.demonstration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * A TextView that draws a white ring around its text and sets its own padding so the text sits
 * inside the ring.
 */
class CircularTimerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = STROKE_WIDTH_DP * context.resources.displayMetrics.density
        color = Color.WHITE
    }

    init {
        // Garantir que o texto fique centralizado dentro do círculo calculado.
        gravity = Gravity.CENTER
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Calcular centro com base no espaço interno (descontando o padding atual)
        val innerWidth = w - paddingLeft - paddingRight
        val innerHeight = h - paddingTop - paddingBottom
        centerX = paddingLeft + innerWidth / 2f
        centerY = paddingTop + innerHeight / 2f

        // Example: w = h = 400 at density 2. The stroke is 8, the base radius 200 and the circle
        // padding 32, so the radius is 200 - 32 - 4 = 164. The square side is 232 and the padding
        // on each side is 84.
        val minDimension = min(w, h)
        val baseRadius = minDimension / 2f
        val circlePadding = baseRadius * CIRCLE_PADDING_RATIO
        // Deixar espaço para o traçado
        radius = (baseRadius - circlePadding - (paint.strokeWidth / 2f)).coerceAtLeast(0f)

        // Configurar padding interno para que o texto caiba em um quadrado dentro do círculo
        // Lado do quadrado inscrito em círculo: raio * sqrt(2)
        val squareSide = (radius * SQRT_2).roundToInt()
        // If the view is narrower than the square, the padding becomes 0 rather than negative.
        val totalHorizPadding = (w - squareSide).coerceAtLeast(0)
        val totalVertPadding = (h - squareSide).coerceAtLeast(0)
        val horizPadding = totalHorizPadding / 2
        val vertPadding = totalVertPadding / 2

        // Evitar reaplicar padding desnecessário
        if (
            paddingLeft != horizPadding ||
            paddingTop != vertPadding
        ) {
            // Padding is the same on opposite sides, so the text stays centred on the circle.
            setPadding(horizPadding, vertPadding, horizPadding, vertPadding)
        }
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        // Desenhar círculo usando centro e raio calculados (independente do padding do TextView)
        canvas.drawCircle(centerX, centerY, radius, paint)
        // The circle is drawn first so the text is painted over it.
        super.onDraw(canvas)
    }

    companion object {
        // Proporção do padding em relação ao raio externo (0.0 a 1.0)
        private const val CIRCLE_PADDING_RATIO = 0.16f

        // Largura do traço em dp
        private const val STROKE_WIDTH_DP = 4

        private val SQRT_2 = sqrt(2.0).toFloat()
    }
}
