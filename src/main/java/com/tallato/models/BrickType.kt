package com.tallato.models

enum class BrickType {
    NORMAL,           // Rompe en 1 golpe
    /**
     * Breaks in one hit; Brick only gives it a red colour.
     */
    EXPLOSIVE,
    ARMORED,          // Requiere 3 golpes
    MOVING,           // Se mueve horizontalmente
    REGENERATING,     // Se regenera tras 180 actualizaciones
    BOSS              // Mega brick con mucha vida
}
