/*
 * Gathers device facts for identification and monitoring. These are the Android ID, a monitor name
 * and generated screen id, CPU load, free RAM, GPU strings and free storage. Most methods read
 * system services through MawiOriginApp.appContext, so that context must be ready first. CPU usage
 * is the only stateful call: it keeps the previous /proc/stat counters so that each call measures
 * the interval since the last one.
 */
package com.dalbedex.android_tv.utils.deviceHelper

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.view.Display
import com.dalbedex.android_tv.presentation.MawiOriginApp
import java.io.File
import java.util.UUID

object DeviceHelper {

    /**
     * Returns Settings.Secure.ANDROID_ID, which Android scopes per app signing key, user and
     * device.
     */
    fun getDeviceId(): String {
        return  Settings.Secure.getString(MawiOriginApp.appContext.contentResolver,
            Settings.Secure.ANDROID_ID)
    }

    /**
     * The result has the form "MONITOR\TV\<random UUID>\0001", because 1 padded to four digits
     * gives "0001". A new UUID is generated on every call, so callers must store the id to reuse
     * it.
     */
    fun getScreenUniqueId(): String {
        var name: String? = getTvMonitorTitle()
        // An empty title falls back to "Default_Monitor".
        if (name!!.isEmpty())
            name = null
        if ( name == null)
            name = "Default_Monitor"
        return ("MONITOR\\$name\\" + UUID.randomUUID().toString() + "\\" + 1.toString().padStart(4,'0'));
    }

    /**
     * Returns the name of the first display flagged FLAG_PRESENTATION, or "TV" when no such
     * display exists.
     */
    fun getTvMonitorTitle(): String {
        var tvMonitorName:String = "TV"
        var mDisplayManager = MawiOriginApp.appContext
            .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

        mDisplayManager.displays.forEach{ display ->
            if (display.flags and Display.FLAG_PRESENTATION != 0){
                return display.name
            }
        }

        return tvMonitorName
    }

    /** One line describing the device, for the start-up log. */
    fun collectDeviceInfo(): String =
        "manufacturer=${Build.MANUFACTURER}, model=${Build.MODEL}, android=${Build.VERSION.RELEASE}, " +
            "sdk=${Build.VERSION.SDK_INT}, hardware=${Build.HARDWARE}, monitor=${getTvMonitorTitle()}"

    /**
     * Cumulative CPU jiffy counters from the previous read, shared between calls and written only
     * inside the synchronized getCpuUsagePercentage.
     */
    private var lastCpuTotal = 0L
    private var lastCpuIdle = 0L

    /**
     * Busy share of all CPUs in percent since the previous call (since boot on the first call),
     * from the "cpu" line of /proc/stat.
     */
    @Synchronized
    fun getCpuUsagePercentage(): Float {
        val times = File("/proc/stat").useLines { lines -> lines.first { it.startsWith("cpu ") } }
            .split(Regex("\\s+")).drop(1).filter { it.isNotEmpty() }.map { it.toLong() }
        val total = times.sum()
        // Idle time is field 3 plus iowait at field 4, if that field is present.
        val idle = times[3] + times.getOrElse(4) { 0L }
        val totalDelta = total - lastCpuTotal
        val idleDelta = idle - lastCpuIdle
        lastCpuTotal = total
        lastCpuIdle = idle
        // For example, going from total 1000 / idle 800 to total 1200 / idle 950 gives (200 - 150)
        // * 100 / 200 = 25%. A zero interval returns 0 instead of dividing by zero.
        return if (totalDelta > 0) (totalDelta - idleDelta) * 100f / totalDelta else 0f
    }

    fun getAvailableRAMInMb(context: Context): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        // Integer division truncates, so 3,670,016 free bytes reports 3 MB.
        return memoryInfo.availMem / BYTES_IN_MB
    }

    /** Vendor, renderer and version of the GPU, read through a 1x1 offscreen OpenGL ES context. */
    val gpuDetails: String by lazy {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(display, IntArray(1), 0, IntArray(1), 0)
        val configs = arrayOfNulls<EGLConfig>(1)
        EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE), 0, configs, 0, 1, IntArray(1), 0)
        val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        val surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        try {
            // glGetString only answers while a context is current on this thread. A null answer
            // becomes an empty part of the joined string.
            EGL14.eglMakeCurrent(display, surface, surface, context)
            listOf(GLES20.GL_VENDOR, GLES20.GL_RENDERER, GLES20.GL_VERSION).joinToString(" ") { GLES20.glGetString(it).orEmpty() }
        } finally {
            // Detaching the context before destroying it and terminating the display releases all
            // the EGL objects created for this one query.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        }
    }

    /** Free space of the internal data partition and of the app's external storage, in MB. */
    fun getDrivesAvailableFreeSpace(): String {
        val drives = listOfNotNull(
            "Internal" to Environment.getDataDirectory(),
            MawiOriginApp.appContext.getExternalFilesDir(null)?.let { "External" to it },
        )
        // The external entry is dropped when getExternalFilesDir returns null, so the output is
        // either "Internal: 2048 MB" alone or "Internal: 2048 MB; External: 512 MB".
        return drives.joinToString("; ") { (name, path) -> "$name: ${StatFs(path.path).availableBytes / BYTES_IN_MB} MB" }
    }

    /**
     * 1,048,576 bytes, shared by the RAM and storage conversions.
     */
    private const val BYTES_IN_MB = 1024L * 1024L
}
