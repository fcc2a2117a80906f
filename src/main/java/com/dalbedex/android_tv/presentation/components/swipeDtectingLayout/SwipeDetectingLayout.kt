package com.dalbedex.android_tv.presentation.components.swipeDtectingLayout

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout

import kotlin.math.abs

/**
 * A FrameLayout that watches every touch that passes to its children and reports flings as
 * swipes. A vertical swipe goes first to onVerticalSwipeListener with the start point in this
 * layout's coordinates; when that listener returns false it goes to onSwipeListener.
 */
class SwipeDetectingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnSwipeListener {
        fun onSwipeLeft()
        fun onSwipeRight()
        fun onSwipeUp()
        fun onSwipeDown()
    }

    interface OnVerticalSwipeListener {
        /** Returns true when the swipe was handled. */
        fun onSwipeUp(startX: Float, startY: Float): Boolean
        fun onSwipeDown(startX: Float, startY: Float): Boolean
    }

    var onSwipeListener: OnSwipeListener? = null
    var onVerticalSwipeListener: OnVerticalSwipeListener? = null

    private val minSwipeDistancePx = SWIPE_MIN_DISTANCE_DP * resources.displayMetrics.density

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val start = e1 ?: return false
            val deltaX = e2.x - start.x
            val deltaY = e2.y - start.y
            if (abs(deltaX) >= abs(deltaY)) {
                if (abs(deltaX) < minSwipeDistancePx) return false
                if (deltaX < 0) onSwipeListener?.onSwipeLeft() else onSwipeListener?.onSwipeRight()
            } else {
                if (abs(deltaY) < minSwipeDistancePx) return false
                if (deltaY < 0) {
                    if (onVerticalSwipeListener?.onSwipeUp(start.x, start.y) != true) onSwipeListener?.onSwipeUp()
                } else {
                    if (onVerticalSwipeListener?.onSwipeDown(start.x, start.y) != true) onSwipeListener?.onSwipeDown()
                }
            }
            return true
        }
    })

    /**
     * Children still get every event; the layout claims the stream so that the moves and the
     * release of a gesture on a non-touchable child reach the detector too.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(ev)
        super.dispatchTouchEvent(ev)
        return true
    }

    private companion object {
        const val SWIPE_MIN_DISTANCE_DP = 60
    }
}
