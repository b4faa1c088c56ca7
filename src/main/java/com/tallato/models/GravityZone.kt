/*
 * A circular zone at a fixed centre that pushes a ball in one of four directions. update advances
 * a pulse phase that only changes the drawn radius. draw renders a pulsing blue ring with a
 * direction arrow. applyForce adds one unit to the ball's speed on every call while the ball's
 * centre is inside RADIUS, so repeated calls keep speeding it up.
 */
package com.tallato.models

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

class GravityZone(
    val x: Float,
    val y: Float,
    private val direction: Direction
) {
    enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }
    
    private var pulse = 0f
    
    fun update() {
        pulse += 0.1f
        // The phase wraps at 2π, which takes about 63 steps of 0.1.
        if (pulse >= 2 * PI) pulse = 0f
    }
    
    fun draw(canvas: Canvas, paint: Paint) {
        // The drawn radius swings between 110 and 130, but applyForce always tests against the
        // fixed 120.
        val r = RADIUS + sin(pulse).toFloat() * 10f
        
        // Dibujar círculo de zona
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = Color.BLUE
        canvas.drawCircle(x, y, r, paint)
        paint.style = Paint.Style.FILL
        
        // Dibujar flechas indicando dirección
        val path = Path()
        // Each branch draws a 40 px shaft through the centre and a triangle head whose tip sits 30
        // px out. Only UP sets the colour again; the others reuse the blue set for the ring.
        when (direction) {
            Direction.UP -> {
                paint.color = Color.BLUE
                canvas.drawLine(x, y + 20, x, y - 20, paint)
                path.moveTo(x, y - 30)
                path.lineTo(x - 10, y - 20)
                path.lineTo(x + 10, y - 20)
                path.close()
            }
            Direction.DOWN -> {
                canvas.drawLine(x, y - 20, x, y + 20, paint)
                path.moveTo(x, y + 30)
                path.lineTo(x - 10, y + 20)
                path.lineTo(x + 10, y + 20)
                path.close()
            }
            Direction.LEFT -> {
                canvas.drawLine(x + 20, y, x - 20, y, paint)
                path.moveTo(x - 30, y)
                path.lineTo(x - 20, y - 10)
                path.lineTo(x - 20, y + 10)
                path.close()
            }
            Direction.RIGHT -> {
                canvas.drawLine(x - 20, y, x + 20, y, paint)
                path.moveTo(x + 30, y)
                path.lineTo(x + 20, y - 10)
                path.lineTo(x + 20, y + 10)
                path.close()
            }
        }
        // The head is filled because the style was set back to FILL after the ring. The shaft
        // keeps the 4 px stroke width.
        canvas.drawPath(path, paint)
    }
    
    fun applyForce(ball: Ball) {
        val dx = x - ball.rect.centerX()
        val dy = y - ball.rect.centerY()
        // This is the distance between the zone centre and the ball centre. For example, dx 90 and
        // dy 90 give about 127.3, which is outside the zone, so no push.
        val distance = sqrt(dx * dx + dy * dy)
        
        if (distance < RADIUS) {
            // One unit is added to a single speed component per call, and the other component is
            // left unchanged.
            when (direction) {
                Direction.UP -> ball.speedY -= 1f
                Direction.DOWN -> ball.speedY += 1f
                Direction.LEFT -> ball.speedX -= 1f
                Direction.RIGHT -> ball.speedX += 1f
            }
        }
    }
    
    companion object {
        const val RADIUS = 120f
    }
}
