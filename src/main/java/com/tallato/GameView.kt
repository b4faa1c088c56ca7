/*
 * Runs a brick-breaking game on a SurfaceView. A background thread calls update and then
 * drawToCanvas each frame while holding the surface holder's lock, and touch events take the same
 * lock before changing anything. handleTouch moves state from MENU or LEVEL_SELECT into PLAYING,
 * and startGame and nextLevel rebuild the paddle, ball, bricks and level features from
 * getLevelConfig, which depends on the current level. Each playing frame advances every object,
 * resolves collisions, then checks for lost balls and cleared bricks. A cleared level pauses for
 * 120 frames before nextLevel runs. Positions are derived from the view's width and height, so
 * nothing is built until the surface exists.
 */
package com.tallato

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.tallato.models.Ball
import com.tallato.models.Brick
import com.tallato.models.BrickType
import com.tallato.models.Button
import com.tallato.models.GravityZone
import com.tallato.models.Laser
import com.tallato.models.Paddle
import com.tallato.models.Particle
import com.tallato.models.Portal
import com.tallato.models.PowerUp
import com.tallato.models.PowerUpType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Registers itself as the callback of its own holder, so the surface lifecycle starts and stops
 * the game thread.
 */
class GameView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    /**
     * Assigned in surfaceCreated and read in surfaceDestroyed, so it relies on the surface having
     * been created first.
     */
    private lateinit var thread: GameThread
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Game state
    private var paddle: Paddle? = null
    /**
     * These lists are changed by the game thread and by handleTouch. Both do so inside
     * synchronized on the holder, and any new code that touches them needs that lock too.
     */
    private val balls = mutableListOf<Ball>()
    private val bricks = mutableListOf<Brick>()
    private val powerups = mutableListOf<PowerUp>()
    private val lasers = mutableListOf<Laser>()
    private val particles = mutableListOf<Particle>()
    private val portals = mutableListOf<Portal>()
    private val gravityZones = mutableListOf<GravityZone>()

    private var score = 0
    /**
     * checkGameState takes one life on each frame that ends with no active ball, and the game ends
     * when this reaches 0.
     */
    private var lives = 3
    private var level = 1
    private var gameOver = false
    private var gameWon = false
    /**
     * Frames of shake left. An explosion sets it to 10, and updateGame lowers it by one per frame.
     */
    private var screenShake = 0
    /**
     * Counts bricks broken by balls in a chain. Each break resets comboTimer to 60, and combo
     * returns to 0 once 60 frames pass with no break.
     */
    private var combo = 0
    private var comboTimer = 0

    private var state: GameState = GameState.MENU

    // Level selection
    private val levelButtons = mutableListOf<Button>()
    private lateinit var backButton: Button
    private lateinit var startButton: Button
    private lateinit var levelSelectButton: Button
    /**
     * While true, updateGame freezes play and only counts levelTransitionTimer down toward
     * nextLevel.
     */
    private var levelComplete = false
    private var levelTransitionTimer = 0

    /**
     * Only PLAYING advances game objects. The other two states just draw buttons and react to
     * taps.
     */
    enum class GameState {
        MENU, LEVEL_SELECT, PLAYING
    }

    init {
        holder.addCallback(this)
        // Lets the view take focus. Touches are handled in onTouchEvent.
        isFocusable = true
    }

    /**
     * The buttons are built here rather than in init because their positions depend on width,
     * which is still 0 at construction. A thread runs only once, so each new surface gets a new one.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        initMenuButtons()
        thread = GameThread(holder, this)
        thread.setRunning(true)
        thread.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Stops the loop, then blocks until run returns, so no frame is drawn onto a surface that is
     * going away. The join is retried if the waiting thread is interrupted.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var retry = true
        thread.setRunning(false)
        while (retry) {
            try {
                thread.join()
                retry = false
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Menu buttons are centred on width but use fixed y positions in pixels. The level buttons
     * form a 3-by-3 grid of 240 px squares with 40 px gaps.
     */
    private fun initMenuButtons() {
        startButton = Button(width / 2f - 400, 800f, 800f, 160f, "START GAME", Color.BLUE)
        levelSelectButton = Button(width / 2f - 400, 1000f, 800f, 160f, "LEVEL SELECT", Color.GREEN)

        // Initialize level buttons (7 levels in grid)
        val buttonSize = 240f
        val spacing = 40f
        // Centres the three-column grid. With width 1080: startX = 540 - (720 + 80) / 2 = 140, so
        // the columns start at 140, 420 and 700 and the rows at y 500, 780 and 1060.
        val startX = width / 2f - (buttonSize * 3 + spacing * 2) / 2f
        var levelNum = 0
        levelButtons.clear()

        for (row in 0..2) {
            for (col in 0..2) {
                // Only the first seven cells get buttons, so the last two cells of the bottom row
                // stay empty. Each button's list index plus one is the level that handleTouch
                // starts.
                if (levelNum < 7) {
                    val x = startX + col * (buttonSize + spacing)
                    val y = 500f + row * (buttonSize + spacing)
                    levelButtons.add(Button(x, y, buttonSize, buttonSize, "Level ${levelNum + 1}", Color.MAGENTA))
                    levelNum++
                }
            }
        }

        backButton = Button(width / 2f - 300, 1600f, 600f, 120f, "BACK TO MENU", Color.RED)
    }

    /**
     * Begins a fresh run at startLevel with score 0 and 3 lives. level is set before createBricks
     * and initLevelFeatures because both read getLevelConfig.
     */
    private fun startGame(startLevel: Int = 1) {
        state = GameState.PLAYING
        score = 0
        lives = 3
        level = startLevel
        gameOver = false
        gameWon = false
        levelComplete = false
        combo = 0

        // The paddle starts 160 px above the bottom edge, and the single ball starts at the screen
        // centre.
        paddle = Paddle(width / 2f - 120f, height - 160f, width.toFloat())
        balls.clear()
        balls.add(Ball(width / 2f - 10f, height / 2f, width.toFloat(), height.toFloat()))

        // Create bricks based on level
        createBricks()

        powerups.clear()
        lasers.clear()
        particles.clear()

        // Setup level features
        initLevelFeatures()
    }

    /**
     * Lays out a fixed 10-by-8 grid of 80 bricks, starting at (60, 240) and stepping by the brick
     * size plus Brick.PADDING. The mix of types depends on the current level.
     */
    private fun createBricks() {
        bricks.clear()
        val rows = 10
        val cols = 8
        val brickWidth = Brick.WIDTH
        val brickHeight = Brick.HEIGHT
        val startX = 60f
        val startY = 240f
        val spacing = Brick.PADDING

        val levelConfig = getLevelConfig()

        for (row in 0 until rows) {
            for (col in 0 until cols) {
                val x = startX + col * (brickWidth + spacing)
                val y = startY + row * (brickHeight + spacing)

                // Each check rolls its own random number
                val type = when {
                    // The checks run in order and the first one that passes wins, so later types
                    // get less than their listed chance. On level 4: explosive 0.05, moving 0.95 ×
                    // 0.18 ≈ 0.171, normal about 0.779. "normal" is never matched; it is simply
                    // the fallback.
                    levelConfig.brickTypes.contains("explosive") && Random.nextFloat() < 0.05f -> BrickType.EXPLOSIVE
                    levelConfig.brickTypes.contains("armored") && Random.nextFloat() < 0.12f -> BrickType.ARMORED
                    levelConfig.brickTypes.contains("moving") && Random.nextFloat() < 0.18f -> BrickType.MOVING
                    levelConfig.brickTypes.contains("regenerating") && Random.nextFloat() < 0.22f -> BrickType.REGENERATING
                    // Boss bricks can only appear in columns 0 to 5 of the 8.
                    levelConfig.brickTypes.contains("boss") && Random.nextFloat() < 0.25f && col < 6 -> BrickType.BOSS
                    else -> BrickType.NORMAL
                }

                bricks.add(Brick(x, y, type))
            }
        }
    }

    /**
     * The three booleans are hasPortals, hasGravity and hasChaos, in that order. createBricks
     * matches the brickTypes strings exactly, so a misspelt name just leaves that type out.
     */
    private fun getLevelConfig(): LevelConfig {
        return when (level) {
            1 -> LevelConfig("Warm Up", listOf("normal"), false, false, false)
            2 -> LevelConfig("Getting Spicy", listOf("normal", "explosive"), false, false, false)
            3 -> LevelConfig("Portal Party", listOf("normal", "armored"), true, false, false)
            4 -> LevelConfig("Moving Madness", listOf("normal", "moving", "explosive"), false, true, false)
            5 -> LevelConfig("Boss Battle", listOf("normal", "armored", "boss"), true, false, false)
            6 -> LevelConfig("Chaos Realm", listOf("normal", "explosive", "moving", "regenerating"), false, true, true)
            7 -> LevelConfig("ABSOLUTE MADNESS", listOf("normal", "explosive", "armored", "moving", "regenerating", "boss"), true, true, true)
            // Past the last level (after winning) keep the last level's config
            else -> LevelConfig("ABSOLUTE MADNESS", listOf("normal", "explosive", "armored", "moving", "regenerating", "boss"), true, true, true)
        }
    }

    /**
     * Clears the previous level's portals and zones first, so switching levels never stacks
     * features.
     */
    private fun initLevelFeatures() {
        portals.clear()
        gravityZones.clear()

        val config = getLevelConfig()

        if (config.hasPortals) {
            createPortals()
        }

        if (config.hasGravity) {
            createGravityZones()
        }
    }

    /**
     * Builds two pairs, each linked to its partner in both directions. The left portals sit 160 px
     * from the left edge and their partners sit 160 px from the right edge, 400 px higher up.
     */
    private fun createPortals() {
        // Create portal pairs
        val p1 = Portal(160f, 1100f, Color.CYAN)
        val p2 = Portal(width - 160f, 700f, Color.MAGENTA)
        p1.partner = p2
        p2.partner = p1
        portals.add(p1)
        portals.add(p2)

        val p3 = Portal(160f, 1500f, Color.rgb(128, 0, 128))
        val p4 = Portal(width - 160f, 1300f, Color.rgb(255, 192, 203))
        p3.partner = p4
        p4.partner = p3
        portals.add(p3)
        portals.add(p4)
    }

    /**
     * Two side zones face each other at y 1000, and one zone sits at the top centre.
     */
    private fun createGravityZones() {
        gravityZones.add(GravityZone(300f, 1000f, GravityZone.Direction.RIGHT))
        gravityZones.add(GravityZone(width - 300f, 1000f, GravityZone.Direction.LEFT))
        gravityZones.add(GravityZone(width / 2f, 600f, GravityZone.Direction.DOWN))
    }

    /**
     * Called by GameThread once per frame under the holder lock, before drawing.
     */
    fun update() {
        when (state) {
            GameState.PLAYING -> updateGame()
            else -> { }
        }
    }

    /**
     * Does nothing after a win or loss, so the final screen stays frozen until a tap returns to
     * the menu.
     */
    private fun updateGame() {
        if (gameOver || gameWon) return

        if (levelComplete) {
            levelTransitionTimer--
            if (levelTransitionTimer <= 0) {
                nextLevel()
            }
            return
        }

        // Update paddle
        paddle?.update()

        // Update balls
        balls.forEach { it.update() }

        // Update bricks
        bricks.forEach { it.update() }

        // Update powerups
        powerups.removeAll { powerup ->
            powerup.update()
            // update runs inside removeAll, so each item moves once per frame and is dropped in
            // the same pass once it reports itself inactive.
            !powerup.active
        }

        // Update lasers
        lasers.removeAll { laser ->
            laser.update()
            !laser.active
        }

        // Update particles
        particles.removeAll { particle ->
            particle.update()
            !particle.isAlive
        }

        // Update portals
        portals.forEach { it.update() }

        // Update gravity zones
        gravityZones.forEach { it.update() }

        // Collision detection
        checkCollisions()

        // Check win/lose conditions
        checkGameState()

        // Update effects
        if (screenShake > 0) screenShake--
        if (comboTimer > 0) {
            // Once the timer reaches zero, the chain is over and combo resets.
            comboTimer--
            if (comboTimer <= 0) combo = 0
        }
    }

    /**
     * Without a paddle, no collisions are checked at all, including ball-versus-brick hits.
     */
    private fun checkCollisions() {
        val currentPaddle = paddle ?: return

        // Ball vs Paddle
        balls.forEach { ball ->
            if (!ball.active) return@forEach

            if (RectF.intersects(ball.rect, currentPaddle.rect)) {
                // Only balls moving down are turned. A ball that still overlaps the paddle on the
                // next frame, already moving up, is not flipped back into it.
                if (ball.speedY > 0) {
                    if (currentPaddle.magnetActive) {
                        // The magnet snaps the ball's bottom onto the paddle's top and sends it up
                        // at its current vertical speed, with no angle change.
                        ball.rect.offset(0f, currentPaddle.rect.top - ball.rect.bottom)
                        ball.speedY = -abs(ball.speedY)
                    } else {
                        ball.bounceY()
                        // Adjust angle based on where ball hits paddle
                        val hitPos = (ball.rect.centerX() - currentPaddle.rect.left) / currentPaddle.rect.width()
                        ball.speedX = 30 * (hitPos - 0.5f)
                    }
                }
            }

            // Shield protection
            if (currentPaddle.hasShield && ball.rect.top > height - 200) {
                // While the shield lasts, any falling ball whose top is within 200 px of the
                // bottom is turned back up, whether or not it touched the paddle.
                if (ball.speedY > 0) ball.bounceY()
            }

            // Ball vs Bricks (only the first brick hit counts)
            for (brick in bricks) {
                if (!brick.alive) continue

                // The ball bounces off the first live brick it overlaps even when hit() returns
                // false. Points, combo and effects are granted only when hit() returns true.
                if (RectF.intersects(ball.rect, brick.rect)) {
                    if (brick.hit()) {
                        score += 10
                        combo++
                        comboTimer = 60

                        // Explosive bricks or explosive balls blast nearby bricks
                        if (brick.type == BrickType.EXPLOSIVE || ball.explosive) {
                            // The blast is centred on the struck brick, which is itself within the
                            // radius and gets another hit if it is still alive.
                            explodeBricks(brick.rect.centerX(), brick.rect.centerY())
                            screenShake = 10
                        }

                        // Spawn powerup
                        spawnPowerUp(brick.rect.centerX(), brick.rect.centerY())

                        // Particles
                        for (i in 0 until 10) {
                            particles.add(Particle(brick.rect.centerX(), brick.rect.centerY(), brick.color))
                        }
                    }

                    // Bounce
                    if (abs(ball.rect.centerY() - brick.rect.centerY()) < 20) {
                        ball.bounceX()
                    } else {
                        ball.bounceY()
                    }
                    break
                }
            }

            // Ball vs Portals
            for (portal in portals) {
                // The ball needs portalCooldown at 0, and it is set to 60 on teleport. This keeps
                // the ball from being sent back while it still sits on the partner.
                if (portal.checkCollision(ball) && portal.partner != null && ball.portalCooldown == 0) {
                    // Places the ball's top-left corner 10 px up and left of the partner's point.
                    ball.rect.offsetTo(portal.partner!!.x - 10, portal.partner!!.y - 10)
                    ball.portalCooldown = 60

                    // Add some randomness to direction (chaos!)
                    ball.speedX += (Random.nextFloat() * 2 - 1)
                    ball.speedY += (Random.nextFloat() - 0.5f)

                    // Particle effect
                    for (i in 0 until 20) {
                        particles.add(Particle(portal.x, portal.y, portal.color))
                    }
                    // A ball can use at most one portal per frame.
                    break
                }
            }

            // Gravity zones
            gravityZones.forEach { zone ->
                zone.applyForce(ball)
            }
        }

        // Laser vs Bricks
        lasers.forEach { laser ->
            for (brick in bricks) {
                if (!brick.alive) continue
                // Each laser stops at the first live brick it touches, even if hit() returns
                // false. Its active flag then makes updateGame remove it on the next frame.
                if (RectF.intersects(laser.rect, brick.rect)) {
                    if (brick.hit()) {
                        score += 5
                        spawnPowerUp(brick.rect.centerX(), brick.rect.centerY())
                        for (i in 0 until 5) {
                            particles.add(Particle(brick.rect.centerX(), brick.rect.centerY(), brick.color))
                        }
                    }
                    laser.active = false
                    break
                }
            }
        }

        // Paddle vs Powerups
        powerups.forEach { powerup ->
            if (RectF.intersects(powerup.rect, currentPaddle.rect)) {
                // Effects apply at the moment of the catch, and the powerup is removed by
                // updateGame's removeAll on the next frame.
                applyPowerUp(powerup.type)
                powerup.active = false

                for (i in 0 until 15) {
                    particles.add(Particle(powerup.rect.centerX(), powerup.rect.centerY(), powerup.type.color))
                }
            }
        }
    }

    /**
     * Measures from the blast point to each brick's centre. A brick 150 px right and 150 px below
     * is about 212 px away and is spared. A brick scores 5 only if this hit leaves it dead.
     */
    private fun explodeBricks(x: Float, y: Float) {
        val radius = 200f
        bricks.forEach { brick ->
            if (!brick.alive) return@forEach

            val dx = brick.rect.centerX() - x
            val dy = brick.rect.centerY() - y
            val dist = sqrt(dx * dx + dy * dy)

            if (dist < radius) {
                brick.hit()
                if (!brick.alive) {
                    score += 5
                    for (i in 0 until 8) {
                        particles.add(Particle(brick.rect.centerX(), brick.rect.centerY(), Color.rgb(255, 165, 0)))
                    }
                }
            }
        }
    }

    private fun spawnPowerUp(x: Float, y: Float) {
        // A 40% chance per broken brick. Every PowerUpType value is equally likely.
        if (Random.nextFloat() < 0.4f) {
            val types = PowerUpType.values()
            val type = types[Random.nextInt(types.size)]
            powerups.add(PowerUp(x - 20f, y, type, height.toFloat()))
        }
    }

    /**
     * Most effects stack with earlier pickups. Timed ones restart their timer rather than adding
     * to it.
     */
    private fun applyPowerUp(type: PowerUpType) {
        val currentPaddle = paddle ?: return

        when (type) {
            PowerUpType.MULTIBALL -> {
                // Both new balls copy the first active ball's position and vertical speed,
                // splitting 4 px per frame to either side. With no active ball, nothing is added.
                val firstBall = balls.firstOrNull { it.active }
                if (firstBall != null) {
                    balls.add(Ball(firstBall.rect.left, firstBall.rect.top, width.toFloat(), height.toFloat()).apply {
                        speedX = firstBall.speedX + 4
                        speedY = firstBall.speedY
                    })
                    balls.add(Ball(firstBall.rect.left, firstBall.rect.top, width.toFloat(), height.toFloat()).apply {
                        speedX = firstBall.speedX - 4
                        speedY = firstBall.speedY
                    })
                }
            }
            PowerUpType.BIG_PADDLE -> {
                // Width grows by 120 up to a cap of 500. For example, 450 becomes 500 rather than
                // 570.
                currentPaddle.width = min(500f, currentPaddle.width + 120)
            }
            PowerUpType.SMALL_PADDLE -> {
                // Width shrinks by 80 down to a floor of 120.
                currentPaddle.width = max(120f, currentPaddle.width - 80)
            }
            PowerUpType.LASER -> {
                currentPaddle.hasLaser = true
            }
            PowerUpType.EXPLOSIVE -> {
                balls.forEach {
                    if (it.active) {
                        it.explosive = true
                        it.explosiveTime = 300
                    }
                }
            }
            PowerUpType.SHIELD -> {
                currentPaddle.hasShield = true
                currentPaddle.shieldTime = 600
            }
            PowerUpType.MAGNET -> {
                currentPaddle.magnetActive = true
                currentPaddle.magnetTime = 400
            }
            PowerUpType.SPEED_UP -> {
                balls.forEach {
                    // Scales every ball, active or not, and repeats compound: two pickups give 1.3
                    // × 1.3 = 1.69 times the speed.
                    it.speedX *= 1.3f
                    it.speedY *= 1.3f
                }
            }
            else -> {}
        }
    }

    /**
     * Runs after collisions, so bricks broken this frame count toward completing the level.
     */
    private fun checkGameState() {
        val activeBalls = balls.filter { it.active }

        if (activeBalls.isEmpty()) {
            // With 1 life left, losing the last ball makes lives 0 and sets gameOver. Otherwise
            // the list is cleared and a single ball is placed at the centre.
            lives--
            if (lives <= 0) {
                gameOver = true
            } else {
                // Respawn ball
                balls.clear()
                balls.add(Ball(width / 2f - 10f, height / 2f, width.toFloat(), height.toFloat()))
            }
        }

        // Regenerating bricks are ignored, so a level is complete once every other kind is gone.
        // The levelComplete guard keeps the 120-frame timer from being restarted.
        val aliveBricks = bricks.filter { it.alive && it.type != BrickType.REGENERATING }
        if (aliveBricks.isEmpty() && !levelComplete) {
            levelComplete = true
            levelTransitionTimer = 120
        }
    }

    /**
     * Score and lives carry over. After level 7, level becomes 8 and gameWon is set, and
     * getLevelConfig's else branch still supplies a name for the HUD.
     */
    private fun nextLevel() {
        level++
        if (level > 7) {
            gameWon = true
        } else {
            balls.clear()
            balls.add(Ball(width / 2f - 10f, height / 2f, width.toFloat(), height.toFloat()))
            createBricks()
            powerups.clear()
            lasers.clear()
            // A new paddle is built, so paddle power-ups do not carry into the next level.
            paddle = Paddle(width / 2f - 120f, height - 160f, width.toFloat())
            initLevelFeatures()
            levelComplete = false
            levelTransitionTimer = 0
            combo = 0
        }
    }

    /**
     * Called right after update on the game thread, inside the same lock.
     */
    fun drawToCanvas(canvas: Canvas) {
        when (state) {
            GameState.MENU -> drawMenu(canvas)
            GameState.LEVEL_SELECT -> drawLevelSelect(canvas)
            GameState.PLAYING -> drawGame(canvas)
        }
    }

    /**
     * paint is shared with every object's draw call, so each block sets the colour, size and
     * alignment it needs before drawing text.
     */
    private fun drawMenu(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)

        paint.color = Color.rgb(255, 215, 0)
        paint.textSize = 144f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("ABSURD", width / 2f, 300f, paint)
        canvas.drawText("BREAKOUT", width / 2f, 460f, paint)

        paint.textSize = 48f
        paint.color = Color.CYAN
        canvas.drawText("Maximum Chaos Edition", width / 2f, 620f, paint)

        startButton.draw(canvas, paint)
        levelSelectButton.draw(canvas, paint)

        paint.textSize = 36f
        paint.color = Color.WHITE
        canvas.drawText("Tap and hold sides to move paddle", width / 2f, 1500f, paint)
    }

    private fun drawLevelSelect(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)

        paint.color = Color.rgb(255, 215, 0)
        paint.textSize = 72f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("SELECT LEVEL", width / 2f, 200f, paint)

        paint.textSize = 36f
        paint.color = Color.WHITE
        canvas.drawText("Choose your chaos level!", width / 2f, 300f, paint)

        levelButtons.forEach { it.draw(canvas, paint) }
        backButton.draw(canvas, paint)
    }

    /**
     * Draw order is back to front: zones and portals first, then game objects, with the HUD and
     * messages drawn last on top.
     */
    private fun drawGame(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)

        // Draw gravity zones
        gravityZones.forEach { it.draw(canvas, paint) }

        // Draw portals
        portals.forEach { it.draw(canvas, paint) }

        // Draw game objects
        paddle?.draw(canvas, paint)
        balls.forEach { it.draw(canvas, paint) }
        bricks.forEach { it.draw(canvas, paint) }
        powerups.forEach { it.draw(canvas, paint) }
        lasers.forEach { it.draw(canvas, paint) }
        particles.forEach { it.draw(canvas, paint) }

        // UI
        paint.textAlign = Paint.Align.LEFT
        // Alignment must be reset here, because the objects drawn above may have left paint in any
        // state.
        paint.textSize = 48f
        paint.color = Color.WHITE
        canvas.drawText("Score: $score", 20f, 60f, paint)
        canvas.drawText("Lives: $lives", 20f, 120f, paint)

        paint.textAlign = Paint.Align.CENTER
        val config = getLevelConfig()
        paint.color = Color.rgb(255, 215, 0)
        canvas.drawText("Level $level: ${config.name}", width / 2f, 60f, paint)

        // A single break is not shown; the banner appears from the second break in a chain.
        if (combo > 1) {
            paint.textSize = 72f
            canvas.drawText("COMBO x$combo!", width / 2f, 200f, paint)
        }

        // Level complete
        if (levelComplete) {
            // level is raised only in nextLevel, so level + 1 names the level about to start.
            paint.textSize = 72f
            paint.color = Color.GREEN
            canvas.drawText("LEVEL COMPLETE!", width / 2f, height / 2f, paint)
            paint.textSize = 48f
            paint.color = Color.WHITE
            canvas.drawText("Advancing to Level ${level + 1}...", width / 2f, height / 2f + 100, paint)
        }

        // Game over
        if (gameOver) {
            paint.textSize = 72f
            paint.color = Color.RED
            canvas.drawText("GAME OVER!", width / 2f, height / 2f, paint)
            paint.textSize = 48f
            paint.color = Color.WHITE
            canvas.drawText("Tap to return to menu", width / 2f, height / 2f + 100, paint)
            canvas.drawText("Final Score: $score", width / 2f, height / 2f + 180, paint)
        }

        // Game won
        if (gameWon) {
            paint.textSize = 72f
            paint.color = Color.rgb(255, 215, 0)
            canvas.drawText("YOU WIN!", width / 2f, height / 2f, paint)
            paint.textSize = 48f
            paint.color = Color.WHITE
            canvas.drawText("Tap to return to menu", width / 2f, height / 2f + 100, paint)
            canvas.drawText("Final Score: $score", width / 2f, height / 2f + 180, paint)
        }
    }

    /**
     * Only DOWN and MOVE are handled, and UP is ignored. Returning true keeps the view receiving
     * the rest of each gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            // The holder's lock keeps a tap from changing the lists while a frame runs over them.
            synchronized(holder) { handleTouch(event.x, event.y, event.action == MotionEvent.ACTION_DOWN) }
        }
        return true
    }

    /**
     * isClick is true only for the first touch of a gesture. Hover is updated on every DOWN and
     * MOVE.
     */
    private fun handleTouch(x: Float, y: Float, isClick: Boolean) {
        when (state) {
            GameState.MENU -> {
                startButton.checkHover(x, y)
                levelSelectButton.checkHover(x, y)

                if (isClick) {
                    when {
                        // The start button always begins at level 1.
                        startButton.isClicked(x, y) -> startGame(1)
                        levelSelectButton.isClicked(x, y) -> state = GameState.LEVEL_SELECT
                    }
                }
            }
            GameState.LEVEL_SELECT -> {
                levelButtons.forEach { it.checkHover(x, y) }
                backButton.checkHover(x, y)

                if (isClick) {
                    when {
                        backButton.isClicked(x, y) -> state = GameState.MENU
                        else -> {
                            levelButtons.forEachIndexed { index, button ->
                                if (button.isClicked(x, y)) {
                                    // Button index 0 to 6 maps to levels 1 to 7.
                                    startGame(index + 1)
                                }
                            }
                        }
                    }
                }
            }
            GameState.PLAYING -> {
                if (gameOver || gameWon) {
                    // Only the state changes here; startGame resets the game data when play begins
                    // again.
                    if (isClick) state = GameState.MENU
                } else {
                    paddle?.let {
                        // Centres the paddle on the finger and clamps it on screen. With width
                        // 1080 and a 240 px paddle, a touch at 50 gives -70, clamped to 0, and a
                        // touch at 1060 gives 940, clamped to 840.
                        it.rect.offsetTo((x - it.rect.width() / 2).coerceIn(0f, width - it.rect.width()), it.rect.top)

                        // Fires only on the first touch, not while dragging. shootLaser may return
                        // null, and then nothing is added.
                        if (isClick && it.hasLaser) {
                            val newLasers = it.shootLaser()
                            if (newLasers != null) {
                                lasers.addAll(newLasers)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Built fresh by getLevelConfig on each call, including once per drawn frame.
     */
    data class LevelConfig(
        val name: String,
        val brickTypes: List<String>,
        val hasPortals: Boolean,
        val hasGravity: Boolean,
        val hasChaos: Boolean
    )

    /**
     * Drives update and drawing on its own thread, so frame work never runs on the UI thread.
     */
    inner class GameThread(
        private val surfaceHolder: SurfaceHolder,
        private val gameView: GameView
    ) : Thread() {
        /**
         * Written by setRunning from the surface callbacks and checked once per loop. Clearing it
         * lets the current frame finish before run returns.
         */
        private var running = false
        private val targetFPS = 60
        /**
         * Integer division gives 1000 / 60 = 16 ms, so the frame budget is 16 ms rather than
         * 16.67.
         */
        private val targetTime = 1000L / targetFPS

        override fun run() {
            while (running) {
                val startTime = System.currentTimeMillis()

                var canvas: Canvas? = null
                try {
                    // lockCanvas can return null when the surface is not ready. That frame is
                    // skipped, but the loop keeps running.
                    canvas = surfaceHolder.lockCanvas()
                    if (canvas != null) {
                        // The same lock that onTouchEvent takes, so a touch cannot change game
                        // lists between update and draw.
                        synchronized(surfaceHolder) {
                            gameView.update()
                            gameView.drawToCanvas(canvas)
                        }
                    }
                } finally {
                    if (canvas != null) {
                        // Inside finally, so the canvas is posted and released even if update or
                        // drawing throws.
                        surfaceHolder.unlockCanvasAndPost(canvas)
                    }
                }

                val timeMillis = System.currentTimeMillis() - startTime
                // A frame that took 5 ms sleeps 11 ms. One that took 20 ms gets no sleep, and the
                // next frame starts at once.
                val waitTime = targetTime - timeMillis

                if (waitTime > 0) {
                    try {
                        sleep(waitTime)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * surfaceCreated calls this with true before start, and surfaceDestroyed calls it with
         * false before join.
         */
        fun setRunning(isRunning: Boolean) {
            this.running = isRunning
        }
    }
}
