/*
 * Models a short-lived debris dot with random size, velocity and lifetime that is pulled down a
 * little more each update. It is drawn as a circle that shrinks and fades as its lifetime runs
 * out, and isAlive tells the owner when to drop it.
 */
package com.tallato.models

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.random.Random

class Particle(x: Float, y: Float, val color: Int) : GameObject() {

    override val rect: RectF
    /**
     * Size ranges from 4 to just under 12; each velocity part ranges over [-8, 8).
     */
    private val size = 4 + Random.nextFloat() * 8
    private var vx = (Random.nextFloat() * 16 - 8)
    private var vy = (Random.nextFloat() * 16 - 8)
    /**
     * nextInt(20, 50) gives 20 to 49 ticks; maxLifetime keeps the start value for the fade ratio.
     */
    private var lifetime = Random.nextInt(20, 50)
    private val maxLifetime = lifetime

    init {
        rect = RectF(x, y, x + size, y + size)
    }

    override fun update() {
        rect.offset(vx, vy)
        vy += 0.4f
        lifetime--
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        if (lifetime > 0) {
            val currentSize = size * (lifetime.toFloat() / maxLifetime)
            // Keeps the RGB of color and sets alpha to 255 times the fraction left; for example,
            // 10 of 40 gives alpha 63 and a quarter radius.
            paint.color = (color and 0x00FFFFFF) or ((255 * (lifetime.toFloat() / maxLifetime)).toInt() shl 24)
            canvas.drawCircle(rect.centerX(), rect.centerY(), currentSize, paint)
        }
    }

    val isAlive: Boolean
        get() = lifetime > 0
}
