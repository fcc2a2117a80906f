/*
 * A custom View that shows one PDF page at a time through PdfRenderer, stretched to the view's
 * size, and slides vertically between pages, wrapping from the last page to the first. openPdf
 * installs the renderer under rendererLock, then a coroutine renders the two neighbouring pages on
 * the IO dispatcher into an LRU bitmap cache. onDraw takes bitmaps from that cache, rendering on
 * demand when one is missing. The renderer, descriptor and cache are shared between the main
 * thread and IO coroutines. release, called on detach, cancels the animator and coroutines and
 * closes the document; openPdf recreates the scope if it was cancelled.
 */
package com.dalbedex.android_tv.presentation.components.pdf

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.util.LruCache
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.graphics.createBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class PdfView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Reassignable because release cancels it and ensureCoroutineScope replaces it; SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var pdfRenderer: PdfRenderer? = null
    private var currentPdfFd: ParcelFileDescriptor? = null
    /**
     * Guards pdfRenderer, currentPdfFd and bitmapCache; rendering happens inside it, so only one
     * page is open on the renderer at a time.
     */
    private val rendererLock = Any()

    private var currentPageIndex = 0
    private var viewWidth = 0
    private var viewHeight = 0
    private var pageWidth = 0
    private var pageHeight = 0
    private var scaleFactor = 1f

    private var autoScrollJob: Job? = null
    private var preloadJob: Job? = null
    /**
     * Keyed by page index; entries count as one each, so the size limit is a number of pages.
     */
    private var bitmapCache: LruCache<Int, Bitmap> = LruCache(DEFAULT_CACHE_PAGE_COUNT)

    /**
     * Vertical offset of the current page during a swipe; it goes negative towards the next page
     * and positive towards the previous one.
     */
    private var swipeOffsetY = 0f
    private var swipeAnimator: ValueAnimator? = null
    private var isAnimating = false

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        val scaleGestureDetector =
            ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Separate from the outer scaleFactor: it accumulates the pinch product and
                // applies it as view scale, not to rendering, so pinches of 1.2 then 1.5 give 1.8.
                private var scaleFactor = 1f
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // A NaN or infinite step would permanently poison the running product.
                    if (detector.scaleFactor.isNaN() || detector.scaleFactor.isInfinite()) return false
                    scaleFactor *= detector.scaleFactor
                    this@PdfView.scaleX = scaleFactor
                    this@PdfView.scaleY = scaleFactor
                    return true
                }
            })
        // Every event is consumed; ACTION_UP also reports a click so click listeners and
        // accessibility still work.
        setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP) performClick()
            true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            // Cached bitmaps have the old view size, so they are dropped before the size changes.
            synchronized(rendererLock) { bitmapCache.evictAll() }
            viewWidth = w
            viewHeight = h
            calculatePageDimensions()
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val renderer = pdfRenderer ?: return
        val pageCount = renderer.pageCount
        if (pageCount == 0) return

        // pageWidth equals viewWidth after calculatePageDimensions, so this is 0 unless that
        // sizing changes.
        val offsetX = (viewWidth - pageWidth) / 2f

        getPageBitmap(currentPageIndex)?.let { canvas.drawBitmap(it, offsetX, swipeOffsetY, null) }

        if (isAnimating) {
            // A negative offset means the swipe moves up, so the incoming page is index+1 drawn
            // one height below; with 5 pages, index 0 and offset -100 draws page 1 at height-100,
            // while a positive offset draws page 4 above.
            val dir = if (swipeOffsetY < 0) 1 else -1
            val nextIdx = (currentPageIndex + dir + pageCount) % pageCount
            getPageBitmap(nextIdx)?.let {
                val startOffset = if (dir == 1) height.toFloat() else -height.toFloat()
                canvas.drawBitmap(it, offsetX, swipeOffsetY + startOffset, null)
            }
        }
    }

    fun openPdf(
        fileDescriptor: ParcelFileDescriptor,
        initialPageIndex: Int = 0,
        onLoad: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ) {
        // Tears down the previous document, its jobs and cached bitmaps before the new one is
        // installed.
        closeCurrentPdf()
        ensureCoroutineScope()
        try {
            synchronized(rendererLock) {
                // The view takes ownership of the descriptor: it is closed by closeCurrentPdf,
                // including when the constructor below throws.
                currentPdfFd = fileDescriptor
                pdfRenderer = PdfRenderer(fileDescriptor).also {
                    val count = it.pageCount
                    // An out-of-range start falls back to 0, e.g. 7 in a 5-page document; an empty
                    // document also gives 0.
                    currentPageIndex = if (initialPageIndex in 0 until count) initialPageIndex else 0
                }
            }
            calculatePageDimensions()
            // The scope runs on Main, so after the IO preload returns, invalidate and onLoad run
            // on the main thread; onLoad is skipped if this job is cancelled first.
            preloadJob = coroutineScope.launch {
                preloadAdjacentPages()
                invalidate()
                onLoad()
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "openPdf failed")
            closeCurrentPdf()
            onError(e)
        }
    }

    /**
     * Each tick calls showNextPage, which ignores ticks that arrive while a 300 ms swipe is still
     * running. openPdf cancels the loop, and after release the job is cancelled at once until
     * openPdf rebuilds the scope.
     */
    fun startAutoScroll(intervalMillis: Long) {
        autoScrollJob?.cancel()
        autoScrollJob = coroutineScope.launch {
            while (isActive) {
                delay(intervalMillis)
                withContext(Dispatchers.Main) { showNextPage() }
            }
        }
    }

    fun stopAutoScroll() {
        autoScrollJob?.cancel()
    }

    fun setBitmapCachePageLimit(maxPages: Int) {
        // LruCache rejects sizes of zero or less, so the limit is at least 1; an unchanged limit
        // keeps the existing bitmaps.
        val safeLimit = maxPages.coerceAtLeast(1)
        synchronized(rendererLock) {
            if (bitmapCache.maxSize() != safeLimit) {
                bitmapCache.evictAll()
                bitmapCache = LruCache(safeLimit)
            }
        }
    }

    fun release() {
        swipeAnimator?.cancel()
        swipeAnimator = null
        coroutineScope.cancel()
        closeCurrentPdf()
    }

    /**
     * Close failures are logged and swallowed, so the fields are always reset and the cache
     * emptied even on a failing close.
     */
    private fun closeCurrentPdf() {
        autoScrollJob?.cancel()
        autoScrollJob = null
        preloadJob?.cancel()
        preloadJob = null

        synchronized(rendererLock) {
            try {
                pdfRenderer?.close()
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "closeCurrentPdf: renderer close failed")
            }
            pdfRenderer = null

            try {
                currentPdfFd?.close()
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "closeCurrentPdf: descriptor close failed")
            }
            currentPdfFd = null

            bitmapCache.evictAll()
        }
    }

    private fun ensureCoroutineScope() {
        if (!coroutineScope.isActive) {
            coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        }
    }

    /**
     * Pages are drawn at exactly the view size; the pinch zoom uses its own counter, not this
     * field.
     */
    private fun calculatePageDimensions() {
        pageWidth = viewWidth
        pageHeight = viewHeight
        scaleFactor = 1f
    }

    /**
     * expectedRenderer lets a preload started for an old document refuse to render into the cache
     * of a newer one. Before layout, with a zero size, null is returned. A failed render returns
     * null without caching, so the next draw retries it.
     */
    private fun getPageBitmap(
        pageIndex: Int,
        expectedRenderer: PdfRenderer? = null
    ): Bitmap? = synchronized(rendererLock) {
        if (viewWidth == 0 || viewHeight == 0) return null

        bitmapCache[pageIndex]?.let { return it }

        val renderer = pdfRenderer ?: return null
        if (expectedRenderer != null && renderer !== expectedRenderer) return null
        if (pageIndex !in 0 until renderer.pageCount) return null

        var page: PdfRenderer.Page? = null
        return try {
            page = renderer.openPage(pageIndex)
            // Passing a null transform to render fits the whole page to this view-sized bitmap, so
            // the page's aspect ratio is not kept.
            val bitmap = createBitmap(viewWidth, viewHeight)
            bitmap.eraseColor(Color.TRANSPARENT)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmapCache.put(pageIndex, bitmap)
            bitmap
        } catch (_: Exception) {
            null
        } finally {
            try {
                page?.close()
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "getPageBitmap: error closing page")
            }
        }
    }

    fun showNextPage() {
        // Ignored with no document or while a swipe runs, which also keeps pageCount non-zero for
        // the modulo below.
        if ((pdfRenderer?.pageCount ?: 0) == 0 || isAnimating) return
        startAnimation(isNext = true)
    }

    fun showPreviousPage() {
        if ((pdfRenderer?.pageCount ?: 0) == 0 || isAnimating) return
        startAnimation(isNext = false)
    }

    private fun startAnimation(isNext: Boolean) {
        swipeAnimator?.cancel()
        isAnimating = true

        val pageCount = pdfRenderer?.pageCount ?: 0
        // Wraps both ways: with 5 pages, next from 4 is 0 and previous from 0 is 4.
        val next = if (isNext) (currentPageIndex + 1) % pageCount
        else (currentPageIndex - 1 + pageCount) % pageCount

        // The swipe moves exactly one view height in 300 ms, so the incoming page drawn by onDraw
        // lands at offset 0.
        val endY = if (isNext) -height.toFloat() else height.toFloat()

        swipeAnimator = ValueAnimator.ofFloat(0f, endY).apply {
            duration = 300
            interpolator = LinearInterpolator()
            addUpdateListener {
                swipeOffsetY = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // Animator also calls this after a cancel, so a cancelled swipe still commits the
                // page change and restarts preloading for the new neighbours.
                override fun onAnimationEnd(animation: Animator) {
                    currentPageIndex = next
                    swipeOffsetY = 0f
                    isAnimating = false
                    preloadJob?.cancel()
                    preloadJob = coroutineScope.launch {
                        preloadAdjacentPages()
                        invalidate()
                    }
                }
            })
        }
        swipeAnimator?.start()
    }

    private suspend fun preloadAdjacentPages() = withContext(Dispatchers.IO) {
        // The renderer is read and then re-checked under the lock, so the page count comes from
        // the same document that the renders below are tied to.
        val renderer = synchronized(rendererLock) { pdfRenderer } ?: return@withContext
        val count = synchronized(rendererLock) { if (pdfRenderer === renderer) renderer.pageCount else null }
            ?: return@withContext

        // With 5 pages at index 0 this gives [1, 4]; a one-page document gives [0, 0], and the
        // second entry is a cache hit.
        val indices = listOf(
            (currentPageIndex + 1) % count,
            (currentPageIndex - 1 + count) % count
        )
        indices.forEach { idx ->
            if (!isActive) return@withContext
            if (idx !in 0 until count) return@forEach
            getPageBitmap(idx, expectedRenderer = renderer)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detaching, the document is closed; openPdf must be called again before anything is
        // shown.
        release()
    }

    companion object {
        private const val DEFAULT_CACHE_PAGE_COUNT = 5
        private const val TAG = "PdfView"
    }
}
