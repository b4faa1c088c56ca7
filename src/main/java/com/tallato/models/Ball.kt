/*
 * Moves a small square ball by its velocity on each update. It bounces off the side and top edges
 * and goes inactive once it falls past the bottom. Each update also stores the ball's centre in a
 * short trail, which draw renders as fading dots, and counts down the explosive and portal
 * cooldown timers. Callers reverse direction with bounceX or bounceY and restart the ball with
 * reset.
 */
package com.tallato.models

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

class Ball(x: Float, y: Float, private val screenWidth: Float, private val screenHeight: Float) : GameObject() {
    override val rect = RectF(x, y, x + SIZE, y + SIZE)
    
    var speedX = INITIAL_SPEED_X
    var speedY = INITIAL_SPEED_Y
    var active = true
    var explosive = false
    var explosiveTime = 0
    var portalCooldown = 0
    
    private val trail = mutableListOf<Pair<Float, Float>>()
    
    companion object {
        const val SIZE = 20f
        const val INITIAL_SPEED_X = 12f
        const val INITIAL_SPEED_Y = -12f
        const val MAX_TRAIL_LENGTH = 10
    }
    
    override fun update() {
        if (!active) return
        
        rect.offset(speedX, speedY)
        
        // Trail keeps the most recent centre positions
        trail.add(Pair(rect.centerX(), rect.centerY()))
        if (trail.size > MAX_TRAIL_LENGTH) {
            trail.removeAt(0)
        }
        
        // Side walls
        if (rect.left <= 0f || rect.right >= screenWidth) {
            speedX = -speedX
            // Moving again with the flipped speed pushes the ball back inside, so it does not sit
            // on the wall and flip again next update; e.g. left at -5 with speedX -12 becomes
            // speedX 12 and left 7.
            rect.offset(speedX, 0f)
        }
        
        // Top wall
        if (rect.top <= 0f) {
            speedY = -speedY
            rect.offset(0f, speedY)
        }
        
        // Only the top edge is compared, so the ball is deactivated once it lies entirely below
        // the screen.
        if (rect.top >= screenHeight) {
            active = false
        }
        
        // In this update the explosive flag is cleared when the countdown reaches zero.
        if (explosiveTime > 0) {
            explosiveTime--
            if (explosiveTime <= 0) explosive = false
        }
        if (portalCooldown > 0) portalCooldown--
    }
    override fun draw(canvas: Canvas, paint: Paint) {
        trail.forEachIndexed { index, pos ->
            val fraction = index.toFloat() / MAX_TRAIL_LENGTH
            val alpha = (255 * fraction).toInt()
            paint.color = if (explosive) Color.argb(alpha, 255, 165, 0) else Color.argb(alpha, 0, 255, 255)
            canvas.drawCircle(pos.first, pos.second, fraction * 10f, paint)
        }
        
        paint.color = if (explosive) Color.rgb(255, 165, 0) else Color.WHITE
        canvas.drawCircle(rect.centerX(), rect.centerY(), SIZE / 2, paint)
        
        if (explosive) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            paint.color = Color.RED
            canvas.drawCircle(rect.centerX(), rect.centerY(), SIZE / 2, paint)
            paint.style = Paint.Style.FILL
        }
    }
    
    fun reset(x: Float, y: Float) {
        rect.set(x, y, x + SIZE, y + SIZE)
        speedX = INITIAL_SPEED_X
        speedY = INITIAL_SPEED_Y
        active = true
        trail.clear()
        portalCooldown = 0
    }
    
    fun bounceX() {
        speedX = -speedX
    }
    
    fun bounceY() {
        speedY = -speedY
    }
}
