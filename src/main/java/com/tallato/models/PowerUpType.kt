/*
 * Lists each power-up kind with the fill color and letter that PowerUp draws on its capsule; code
 * should tell kinds apart by the constant itself.
 */
package com.tallato.models

import android.graphics.Color

enum class PowerUpType(val color: Int, val letter: String) {
    MULTIBALL(Color.CYAN, "M"),
    BIG_PADDLE(Color.GREEN, "B"),
    SMALL_PADDLE(Color.rgb(255, 165, 0), "S"),
    SLOWMO(Color.MAGENTA, "T"),
    LASER(Color.RED, "L"),
    EXPLOSIVE(Color.rgb(139, 0, 0), "E"),
    SHIELD(Color.CYAN, "H"),
    MAGNET(Color.MAGENTA, "M"),
    SPEED_UP(Color.YELLOW, "F")
}
