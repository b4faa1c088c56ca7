package com.tallato

import android.app.Activity
import android.os.Bundle

/**
 * The launcher activity: the whole screen is the game's SurfaceView.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(GameView(this))
    }
}
