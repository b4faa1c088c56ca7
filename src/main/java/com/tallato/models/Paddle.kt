/*
 * Player paddle that slides horizontally in fixed steps, keeps its center when its width changes,
 * and counts down timers for shield, magnet and laser effects. Callers set width, flags and timers
 * directly. Each update call applies the width and ticks the timers, draw renders whichever
 * effects are on, and shootLaser turns the laser state into a pair of Laser shots.
 */
package com.tallato.models

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

class Paddle(
    x: Float,
    y: Float,
    private val screenWidth: Float
) : GameObject() {

    override val rect = RectF(x, y, x + BASE_WIDTH, y + HEIGHT)
    var baseWidth = BASE_WIDTH
    /**
     * The width the paddle should have; it only takes effect on the next update, through
     * updateSize.
     */
    var width = BASE_WIDTH
    var speed = SPEED

    var hasShield = false
    /**
     * Number of update calls left before hasShield is cleared; hasShield only turns off
     * automatically if this starts above zero.
     */
    var shieldTime = 0
    var magnetActive = false
    var magnetTime = 0
    var hasLaser = false
    /**
     * Update calls left before the next shot is allowed.
     */
    var laserCooldown = 0

    fun moveLeft() {
        if (rect.left > 0) rect.offset(-speed, 0f)
    }

    fun moveRight() {
        if (rect.right < screenWidth) rect.offset(speed, 0f)
    }

    override fun update() {
        updateSize()

        if (laserCooldown > 0) laserCooldown--
        if (shieldTime > 0) {
            shieldTime--
            if (shieldTime <= 0) hasShield = false
        }
        if (magnetTime > 0) {
            magnetTime--
            if (magnetTime <= 0) magnetActive = false
        }
    }

    private fun updateSize() {
        // Resizes about the current center. For example, with left 100 and right 340 (center 220)
        // and width 360, right becomes 460 and the center 280, so the offset of -60 gives 40 to
        // 400, centered on 220 again.
        val centerX = rect.centerX()
        rect.right = rect.left + width
        val newCenterX = rect.centerX()
        rect.offset(centerX - newCenterX, 0f)
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        // Draw shield
        if (hasShield) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 6f
            paint.color = Color.CYAN
            canvas.drawRoundRect(
                rect.left - 20f,
                rect.top - 20f,
                rect.right + 20f,
                rect.bottom + 20f,
                20f, 20f, paint
            )
            paint.style = Paint.Style.FILL
        }

        // Draw paddle
        paint.color = if (magnetActive) Color.MAGENTA else Color.BLUE
        canvas.drawRoundRect(rect, 10f, 10f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = Color.WHITE
        canvas.drawRoundRect(rect, 10f, 10f, paint)
        paint.style = Paint.Style.FILL

        // Draw laser cannons
        if (hasLaser) {
            paint.color = Color.RED
            canvas.drawRect(rect.left + 20f, rect.top - 10f, rect.left + 30f, rect.top, paint)
            canvas.drawRect(rect.right - 30f, rect.top - 10f, rect.right - 20f, rect.top, paint)
        }
    }

    fun shootLaser(): List<Laser>? {
        if (hasLaser && laserCooldown <= 0) {
            // Allows one pair of shots every 15 update calls; otherwise the method returns null.
            laserCooldown = 15
            return listOf(
                Laser(rect.centerX() - 25f, rect.top, screenWidth, 0f),
                Laser(rect.centerX() + 25f, rect.top, screenWidth, 0f)
            )
        }
        return null
    }

    companion object {
        const val BASE_WIDTH = 240f
        const val HEIGHT = 30f
        const val SPEED = 20f
    }
}
