package com.tallato

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test: MainActivity as Android starts it, on a 1080 x 2200 px portrait
 * screen. Taps come from -Dtaps="x,y x,y", each followed by -Dframes frames (30 by default), and the
 * screen is written to target/screen.png. Robolectric's SurfaceHolder gives no canvas, so each frame
 * is drawn here on a bitmap, as GameThread does on the surface.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h2200dp-port-mdpi")
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        try {
            view.drawToCanvas(canvas)
            for (tap in System.getProperty("taps", "").split(" ").filter { it.isNotEmpty() }) {
                val (x, y) = tap.split(",").map { it.toFloat() }
                val time = SystemClock.uptimeMillis()
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
                repeat(System.getProperty("frames", "30").toInt()) {
                    view.update()
                    view.drawToCanvas(canvas)
                }
            }
        } finally {
            holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.title}: screen written to ${File("target/screen.png").absolutePath}")
    }
}
