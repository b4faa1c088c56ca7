/*
 * Models a circular portal of radius 80 centered at (x, y), with three dots that orbit at 50
 * pixels and move on 4 degrees per update. checkCollision tests only the ball's center against the
 * radius. partner links this portal to another one and is set from outside.
 */
package com.tallato.models

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Portal(val x: Float, val y: Float, val color: Int) {

    val rect = RectF(x - RADIUS, y - RADIUS, x + RADIUS, y + RADIUS)
    private var rotation = 0f
    var partner: Portal? = null

    fun draw(canvas: Canvas, paint: Paint) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 8f
        paint.color = color
        canvas.drawCircle(x, y, RADIUS, paint)

        // Draw swirl
        paint.style = Paint.Style.FILL
        for (i in 0 until 3) {
            // Offsets of 120 degrees spread the three dots evenly around the circle.
            val angle = Math.toRadians((rotation + i * 120).toDouble())
            val cx = x + cos(angle).toFloat() * 50f
            val cy = y + sin(angle).toFloat() * 50f
            canvas.drawCircle(cx, cy, 10f, paint)
        }
    }

    fun checkCollision(ball: Ball): Boolean {
        val distance = sqrt(
            (ball.rect.centerX() - x) * (ball.rect.centerX() - x) +
            (ball.rect.centerY() - y) * (ball.rect.centerY() - y)
        )
        // Strict comparison: a ball center exactly 80 away does not count, and the ball's own size
        // is ignored.
        return distance < RADIUS
    }

    fun update() {
        rotation += 4f
        // Because 360 is a multiple of 4, rotation hits 360 exactly and wraps to 0.
        if (rotation >= 360f) rotation = 0f
    }

    companion object {
        const val RADIUS = 80f
    }
}
