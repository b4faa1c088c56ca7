/*
 * A power-up pickup of a given PowerUpType that falls straight down 6 units per update and stops
 * being active once its top passes screenHeight. draw shows it as a filled circle in the type's
 * color with a white outline and the type's letter in the center.
 */
package com.tallato.models

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

class PowerUp(
    x: Float,
    y: Float,
    val type: PowerUpType,
    private val screenHeight: Float
) : GameObject() {

    override val rect = RectF(x, y, x + SIZE, y + SIZE)
    private val speed = 6f
    var active = true

    override fun update() {
        rect.offset(0f, speed)
        // Only the flag changes; the object is not removed here.
        if (rect.top > screenHeight) active = false
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.color = type.color
        // A radius of 20 is half of SIZE, so the circle fills the square rect.
        canvas.drawCircle(rect.centerX(), rect.centerY(), 20f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = Color.WHITE
        canvas.drawCircle(rect.centerX(), rect.centerY(), 20f, paint)
        paint.style = Paint.Style.FILL

        paint.color = Color.BLACK
        paint.textSize = 24f
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative and descent positive, so subtracting their average moves the baseline
        // until the glyphs sit centered on centerY.
        val y = rect.centerY() - ((paint.descent() + paint.ascent()) / 2)
        canvas.drawText(type.letter, rect.centerX(), y, paint)
    }

    companion object {
        const val SIZE = 40f
    }
}
