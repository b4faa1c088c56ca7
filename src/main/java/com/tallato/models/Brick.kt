/*
 * A breakable rectangle whose health, colour, width and behaviour are fixed once in init from its
 * type. update moves live MOVING bricks back and forth between x 50 and 550, and counts down dead
 * REGENERATING bricks until they come back. draw paints the fill, a white outline and a health
 * bar. hit lowers health and reports when the brick dies.
 */
package com.tallato.models

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.random.Random

class Brick(
    x: Float,
    y: Float,
    val type: BrickType
) : GameObject() {

    /**
     * Declared before the init block, so it already exists when BOSS widens its right edge there.
     */
    override val rect = RectF(x, y, x + WIDTH, y + HEIGHT)
    var alive = true
    var health = 1
    var maxHealth = 1
    var color: Int = Color.WHITE
    var regenerateTimer = 0
    var vx = 0f // Velocidad horizontal para MOVING

    companion object {
        const val WIDTH = 120f
        const val HEIGHT = 40f
        const val PADDING = 8f
        val COLORS = listOf(
            Color.RED, Color.rgb(255, 165, 0), Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.rgb(255, 192, 203)
        )
    }

    init {
        when (type) {
            BrickType.ARMORED -> {
                health = 3
                maxHealth = 3
                color = Color.DKGRAY
            }
            BrickType.EXPLOSIVE -> {
                color = Color.RED
            }
            BrickType.MOVING -> {
                color = Color.MAGENTA
                // The starting direction is random, 2 px per update either way.
                vx = if (Random.nextBoolean()) 2f else -2f
            }
            BrickType.REGENERATING -> {
                color = Color.GREEN
                regenerateTimer = 180
            }
            BrickType.BOSS -> {
                health = 10
                maxHealth = 10
                color = Color.rgb(139, 0, 0)
                // A BOSS brick is 360 by 40 instead of 120 by 40.
                rect.right = rect.left + WIDTH * 3
            }
            else -> color = COLORS.random()
        }
    }

    override fun update() {
        if (type == BrickType.MOVING && alive) {
            rect.offset(vx, 0f)
            // The check runs after the move, so the brick can pass a bound by up to 2 px before it
            // turns back.
            if (rect.left <= 50f || rect.right >= 550f) {
                vx = -vx
            }
        }
        if (type == BrickType.REGENERATING && !alive) {
            // The timer stays at 180 while the brick is alive, so each death starts a full
            // 180-update countdown. The brick then revives with one health.
            regenerateTimer--
            if (regenerateTimer <= 0) {
                alive = true
                health = 1
                regenerateTimer = 180
            }
        }
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        if (!alive) {
            // While a dead REGENERATING brick counts down, it is drawn as a faint ghost at alpha
            // 50 of 255. Alpha is reset afterwards so later draws are not see-through.
            if (type == BrickType.REGENERATING && regenerateTimer > 0) {
                paint.color = color
                paint.alpha = 50
                canvas.drawRoundRect(rect, 5f, 5f, paint)
                paint.alpha = 255
            }
            return
        }

        var finalColor = color
        if (type == BrickType.ARMORED) {
            // For example, ARMORED at 2 of 3 health gives grey 170 and colour rgb(85, 85, 170),
            // which darkens as it takes damage.
            val healthRatio = health.toFloat() / maxHealth
            val grey = (255 * healthRatio).toInt()
            finalColor = Color.rgb(grey / 2, grey / 2, grey)
        } else if (type == BrickType.BOSS) {
            val healthRatio = health.toFloat() / maxHealth
            // For example, BOSS at 5 of 10 health gives a red of 69.
            val red = (139 * healthRatio).toInt()
            finalColor = Color.rgb(red, 0, 0)
        }

        paint.color = finalColor
        canvas.drawRoundRect(rect, 5f, 5f, paint)

        // The outline is drawn on top of the fill, then the style goes back to FILL for the
        // drawing that follows.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = Color.WHITE
        canvas.drawRoundRect(rect, 5f, 5f, paint)
        paint.style = Paint.Style.FILL

        // Only shown for bricks with more than one health left. For a full-health BOSS the bar is
        // (360 - 8) * 10/10 = 352 px wide.
        if (health > 1) {
            val barWidth = (rect.width() - 8) * (health.toFloat() / maxHealth)
            paint.color = Color.GREEN
            canvas.drawRect(
                rect.left + 4,
                rect.top + 4,
                rect.left + 4 + barWidth,
                rect.top + 10,
                paint
            )
        }
    }

    fun hit(): Boolean {
        // Returns true only on the hit that takes health to zero or below. Clearing alive there is
        // what starts a REGENERATING brick's countdown.
        health--
        if (health <= 0) {
            alive = false
            return true
        }
        return false
    }
}
