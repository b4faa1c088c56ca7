/*
 * These tests drive the game through MainActivity and GameView the way the app joins them. Each
 * test launches the activity, runs the surface callbacks so the game loop starts, sends taps as
 * MotionEvents and advances frames by calling update() on the test thread. Private GameView fields
 * are read and written by reflection through field, get and set, so tests place bricks, balls and
 * power-ups directly instead of depending on generated layouts. texts() captures the strings one
 * frame draws. launch() runs before each test and leave() after it, so every test gets a fresh
 * loop thread that is stopped when the test ends.
 */
package com.tallato

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.ViewGroup
import com.tallato.GameView.GameState
import com.tallato.models.Ball
import com.tallato.models.Brick
import com.tallato.models.BrickType
import com.tallato.models.GravityZone
import com.tallato.models.Laser
import com.tallato.models.Paddle
import com.tallato.models.Portal
import com.tallato.models.PowerUp
import com.tallato.models.PowerUpType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * The game as the app joins it: MainActivity, the surface created as Android creates it, taps as
 * touch events and frames as update(). Chance is set aside by arranging the game's private state.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h2200dp-port-mdpi")
class GameViewTest {
    private lateinit var activity: MainActivity
    private lateinit var view: GameView
    /**
     * This is a getter, so it reads the fake holder from the view's shadow on every use;
     * GameView's own callback is among its callbacks.
     */
    private val holder get() = shadowOf(view).fakeSurfaceHolder

    @Before
    fun launch() {
        // setup() takes the activity through create, start and resume, so the GameView is laid out
        // at the 1080 x 2200 px screen size before any test touches it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        // The game thread only exists after surfaceCreated; the first test asserts that it is
        // alive.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    /**
     * surfaceDestroyed ends the loop thread, so no thread outlives its test and keeps drawing into
     * the next one.
     */
    @After
    fun leave() = holder.callbacks.forEach { it.surfaceDestroyed(holder) }

    /**
     * Down and eventTime are both 0, and no ACTION_UP follows; the game acts on ACTION_DOWN or
     * ACTION_MOVE alone.
     */
    private fun touch(x: Float, y: Float, action: Int = MotionEvent.ACTION_DOWN) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /**
     * Only game logic runs here; nothing is drawn unless texts() is called.
     */
    private fun frames(n: Int) = repeat(n) { view.update() }

    /**
     * getDeclaredField sees only fields declared on GameView itself, and a misspelt name throws
     * NoSuchFieldException.
     */
    private fun field(name: String) = GameView::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * The cast is unchecked, so a wrong T fails only where the value is used, with a
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> get(name: String) = field(name).get(view) as T

    /**
     * The write skips all of GameView's own logic; setting state does not rebuild the level.
     */
    private fun set(name: String, value: Any) = field(name).set(view, value)

    /**
     * Each getter reads the field again on every access, so it follows lists that a level start
     * replaces. The lists returned are the game's own, so adding to them changes the game.
     */
    private val state get() = get<GameState>("state")
    private val score get() = get<Int>("score")
    private val lives get() = get<Int>("lives")
    private val level get() = get<Int>("level")
    private val paddle get() = get<Paddle>("paddle")
    private val balls get() = get<MutableList<Ball>>("balls")
    private val bricks get() = get<MutableList<Brick>>("bricks")

    /** The texts that one frame draws. */
    private fun texts(): List<String> {
        val drawn = mutableListOf<String>()
        // Only this drawText overload is captured; shapes still go to the throwaway bitmap.
        view.drawToCanvas(object : Canvas(Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                drawn += text
            }
        })
        return drawn
    }

    /** Taps level n's button on the level select screen (a 3 x 3 grid of 240 px at 280 px pitch). */
    private fun startLevel(n: Int) {
        set("state", GameState.LEVEL_SELECT)
        // For n = 5, (5 - 1) % 3 = 1 and (5 - 1) / 3 = 1, giving a tap at (540, 900). Level 7
        // gives (260, 1180).
        touch(260f + (n - 1) % 3 * 280, 620f + (n - 1) / 3 * 280)
    }

    /** Puts the first ball at x, y with the given speed (still by default). */
    private fun ball(x: Float, y: Float, speedX: Float = 0f, speedY: Float = 0f) = balls[0].apply {
        // offsetTo moves the top-left corner and keeps the ball's size.
        rect.offsetTo(x, y)
        this.speedX = speedX
        this.speedY = speedY
    }

    /** Drops a power-up onto the paddle and runs the frame that collects it. */
    private fun collect(type: PowerUpType) {
        // The power-up starts 20 px left of the paddle centre and 10 px above its top, so the
        // single frame below brings it onto the paddle.
        get<MutableList<PowerUp>>("powerups").add(PowerUp(paddle.rect.centerX() - 20, paddle.rect.top - 10, type, 2200f))
        frames(1)
    }

    @Test
    fun launchShowsMenuFullScreenAndStartsGameLoop() {
        assertEquals(activity.getString(R.string.app_name), activity.title)
        assertEquals(1080 to 2200, view.width to view.height)
        assertTrue(get<Thread>("thread").isAlive)
        assertTrue(texts().containsAll(listOf("ABSURD", "BREAKOUT", "START GAME", "LEVEL SELECT", "Tap and hold sides to move paddle")))
    }

    @Test
    fun startGameTapStartsLevelOne() {
        // (540, 880) lies on the START GAME button.
        touch(540f, 880f)
        assertEquals(GameState.PLAYING, state)
        assertEquals(listOf(1, 0, 3, 80, 1), listOf(level, score, lives, bricks.size, balls.size))
        // 420 centres the 240 px paddle: (1080 - 240) / 2.
        assertEquals(420f, paddle.rect.left)
        assertTrue(texts().containsAll(listOf("Level 1: Warm Up", "Score: 0", "Lives: 3")))
    }

    @Test
    fun tapDuringFrameWaitsUntilTheFrameIsDone() {
        val frameHeld = CountDownLatch(1)
        val frameDone = CountDownLatch(1)
        // This thread takes the same lock as the drawing loop and holds it until frameDone is
        // released.
        thread { synchronized(holder) { frameHeld.countDown(); frameDone.await() } }
        frameHeld.await()
        val tap = thread { touch(540f, 880f) }
        // The join waits half a second; the state is still MENU afterwards, which shows the touch
        // handler is blocked on the holder lock.
        tap.join(500)
        assertEquals(GameState.MENU, state)
        frameDone.countDown()
        tap.join()
        assertEquals(GameState.PLAYING, state)
    }

    @Test
    fun levelSelectStartsEachLevelWithItsConfig() {
        // (540, 1080) lies on the LEVEL SELECT button, and (50, 50) further down hits no button.
        touch(540f, 1080f)
        assertTrue(texts().containsAll((1..7).map { "Level $it" } + "BACK TO MENU"))
        touch(50f, 50f)
        assertEquals(GameState.LEVEL_SELECT, state)
        touch(540f, 1660f)
        assertEquals(GameState.MENU, state)

        val names = listOf("Warm Up", "Getting Spicy", "Portal Party", "Moving Madness", "Boss Battle", "Chaos Realm", "ABSOLUTE MADNESS")
        // The first letters of the brick kinds each level may hold.
        val kinds = listOf("N", "NE", "NA", "NME", "NAB", "NEMR", "NEAMRB")
        for (n in 1..7) {
            startLevel(n)
            assertEquals(n, level)
            assertTrue(texts().contains("Level $n: ${names[n - 1]}"))
            assertTrue(bricks.all { it.type.name[0] in kinds[n - 1] })
            assertEquals(if (n in listOf(3, 5, 7)) 4 else 0, get<List<Portal>>("portals").size)
            assertEquals(if (n in listOf(4, 6, 7)) 3 else 0, get<List<GravityZone>>("gravityZones").size)
        }
    }

    @Test
    fun touchCentresPaddleOnFingerKeptOnScreen() {
        touch(540f, 880f)
        // A touch at x = 100 would put the left edge at -20, so the paddle is clamped to 0..240.
        touch(100f, 1500f)
        frames(1)
        assertEquals(0f to 240f, paddle.rect.left to paddle.rect.right)
        touch(500f, 1500f, MotionEvent.ACTION_MOVE)
        frames(1)
        assertEquals(380f to 620f, paddle.rect.left to paddle.rect.right)
        touch(1070f, 1500f, MotionEvent.ACTION_MOVE)
        // No frame runs before this check, so ACTION_MOVE moves the paddle as soon as the event
        // arrives. 1070 would give 950..1190, which is clamped to the right edge.
        assertEquals(840f to 1080f, paddle.rect.left to paddle.rect.right)
    }

    @Test
    fun ballBreaksBricksForScoreAndCombo() {
        touch(540f, 880f)
        // The level already has 80 bricks, so these two added bricks are bricks[80] and
        // bricks[81].
        bricks.add(Brick(200f, 1200f, BrickType.NORMAL))
        bricks.add(Brick(600f, 1200f, BrickType.NORMAL))
        ball(250f, 1245f, speedY = -12f)
        frames(1)
        assertFalse(bricks[80].alive)
        assertEquals(12f, balls[0].speedY)
        ball(650f, 1210f)
        frames(1)
        // Each normal brick is worth 10 points, so two hits in a row give 20 points and a combo of
        // 2.
        assertEquals(20 to 2, score to get<Int>("combo"))
        assertTrue(texts().contains("COMBO x2!"))
        // After 60 frames with no hit, the combo has dropped back to 0.
        frames(60)
        assertEquals(0, get<Int>("combo"))
    }

    @Test
    fun ballBouncesOffWallsAndPaddleByWhereItHits() {
        touch(540f, 880f)
        ball(5f, 1500f, speedX = -12f)
        frames(1)
        assertEquals(12f, balls[0].speedX)
        ball(500f, 5f, speedY = -12f)
        frames(1)
        assertEquals(12f, balls[0].speedY)
        // Centre at 600 on the 420..660 paddle: three quarters along, so speedX is 30 * 0.25.
        ball(590f, 2025f, speedY = 12f)
        frames(2)
        assertEquals(7.5f to -12f, balls[0].speedX to balls[0].speedY)
    }

    @Test
    fun lostBallCostsLifeThenGameOverAndTapReturnsToMenu() {
        touch(540f, 880f)
        // While a second ball remains, losing one ball costs no life.
        balls.add(Ball(100f, 1500f, 1080f, 2200f))
        ball(100f, 2195f, speedY = 12f)
        frames(1)
        assertEquals(3, lives)
        balls.removeAt(1)
        frames(1)
        assertEquals(2, lives)
        // The lost ball is replaced by exactly one new ball at (530, 1100).
        assertEquals(listOf(530f to 1100f), balls.map { it.rect.left to it.rect.top })

        set("lives", 1)
        ball(100f, 2195f, speedY = 12f)
        frames(3)
        assertEquals(0, lives)
        assertTrue(texts().containsAll(listOf("GAME OVER!", "Final Score: 0")))
        touch(540f, 1500f)
        assertEquals(GameState.MENU, state)
    }

    @Test
    fun brickKindsTakeTheirHits() {
        touch(540f, 880f)
        val armored = Brick(200f, 1200f, BrickType.ARMORED).also { bricks.add(it) }
        ball(250f, 1210f)
        // The still ball stays inside the armored brick and takes one hit per frame. Health falls
        // to 1 after two frames, and the third hit breaks it.
        frames(2)
        assertEquals(true to 1, armored.alive to armored.health)
        frames(1)
        assertFalse(armored.alive)

        val boss = Brick(200f, 1400f, BrickType.BOSS).also { bricks.add(it) }
        assertEquals(360f, boss.rect.width())
        ball(500f, 1410f)
        // The boss brick takes nine hits and is still alive; the tenth breaks it.
        frames(9)
        assertTrue(boss.alive)
        frames(1)
        assertFalse(boss.alive)

        val moving = Brick(300f, 1600f, BrickType.MOVING).also { bricks.add(it) }
        frames(10)
        // After ten frames the moving brick has shifted 20 px. abs() accepts either direction.
        assertEquals(20f, Math.abs(moving.rect.left - 300f))

        val regenerating = Brick(200f, 1800f, BrickType.REGENERATING).also { bricks.add(it) }
        ball(250f, 1810f)
        frames(1)
        ball(100f, 1500f)
        // The regenerating brick broke on the first frame, and the ball is then moved away. It
        // returns on the 180th frame after breaking.
        frames(179)
        assertFalse(regenerating.alive)
        frames(1)
        assertTrue(regenerating.alive)
    }

    @Test
    fun explosiveBrickBlastsBricksWithin200Px() {
        touch(540f, 880f)
        // The three near bricks lie within 200 px of the explosive brick at (400, 1200). The far
        // brick is 256 px away along x.
        val near = listOf(Brick(528f, 1200f, BrickType.NORMAL), Brick(528f, 1248f, BrickType.NORMAL), Brick(400f, 1392f, BrickType.NORMAL))
        val armored = Brick(272f, 1200f, BrickType.ARMORED)
        val far = Brick(656f, 1200f, BrickType.NORMAL)
        bricks.addAll(near + armored + far + Brick(400f, 1200f, BrickType.EXPLOSIVE))
        ball(450f, 1210f)
        frames(1)
        assertTrue(near.none { it.alive })
        assertEquals(true to 2, armored.alive to armored.health)
        assertTrue(far.alive)
        // The explosive brick scores 10 and each blasted normal brick scores 5. The armored brick
        // only loses one point of health and adds nothing to the score.
        assertEquals(10 + 3 * 5, score)
    }

    @Test
    fun fallingPowerUpIsCollectedByPaddle() {
        touch(540f, 880f)
        val powerUps = get<MutableList<PowerUp>>("powerups")
        powerUps.add(PowerUp(520f, 1900f, PowerUpType.BIG_PADDLE, 2200f))
        frames(30)
        assertEquals(360f, paddle.rect.width())
        assertTrue(powerUps.isEmpty())
    }

    @Test
    fun eachPowerUpTakesEffect() {
        touch(540f, 880f)
        ball(100f, 1500f, speedX = 10f, speedY = -20f)
        collect(PowerUpType.MULTIBALL)
        // Multiball adds two balls whose speedX is the original 10 plus or minus 4.
        assertEquals(listOf(10f, 14f, 6f), balls.map { it.speedX })
        // Removing the copies leaves balls[0] as the only ball for the checks that follow.
        balls.subList(1, 3).clear()

        repeat(4) { collect(PowerUpType.BIG_PADDLE) }
        assertEquals(500f, paddle.width)
        repeat(6) { collect(PowerUpType.SMALL_PADDLE) }
        assertEquals(120f, paddle.width)

        collect(PowerUpType.EXPLOSIVE)
        assertTrue(balls[0].explosive)

        collect(PowerUpType.SPEED_UP)
        // Speed up scales both components by 1.3: 10 becomes 13 and -20 becomes -26.
        assertEquals(13f to -26f, balls[0].speedX to balls[0].speedY)

        collect(PowerUpType.SHIELD)
        ball(100f, 2010f, speedY = 5f)
        frames(1)
        assertEquals(-5f, balls[0].speedY)

        // The magnet lifts a ball that sinks into the paddle onto its top, keeping its size.
        collect(PowerUpType.MAGNET)
        ball(paddle.rect.left, 2030f, speedY = 4f)
        frames(1)
        assertEquals(paddle.rect.top - 20f to paddle.rect.top, balls[0].rect.top to balls[0].rect.bottom)
        assertEquals(-4f, balls[0].speedY)
    }

    @Test
    fun laserFiresOneVolleyPer15FramesAndBreaksBricks() {
        touch(540f, 880f)
        ball(100f, 1500f)
        val brick = Brick(460f, 1800f, BrickType.NORMAL).also { bricks.add(it) }
        collect(PowerUpType.LASER)
        val lasers = get<MutableList<Laser>>("lasers")
        touch(540f, 1500f)
        // The second tap comes within the 15-frame cooldown, so the list still holds only the
        // first volley of two lasers.
        touch(540f, 1500f)
        assertEquals(2, lasers.size)
        frames(15)
        assertFalse(brick.alive)
        assertEquals(5, score)
        // The total of 3 is the one laser still flying from the first volley plus a new volley of
        // two.
        touch(540f, 1500f)
        assertEquals(3, lasers.size)
    }

    @Test
    fun portalsSendBallToPartnerAndGravityZonesPushIt() {
        startLevel(3)
        // The ball is placed on level 3's first portal. Within two frames its centre lies within
        // 10 px of portals[1].
        ball(150f, 1090f)
        frames(2)
        val partner = get<List<Portal>>("portals")[1]
        assertTrue(Math.hypot(balls[0].rect.centerX() - partner.x.toDouble(), balls[0].rect.centerY() - partner.y.toDouble()) < 10)
        // A cooldown of 59 shows that it counts down once per frame after the jump.
        assertEquals(59, balls[0].portalCooldown)

        startLevel(4)
        // This spot lies in one of level 4's gravity zones, which pushes speedX from 0 to 10 in
        // ten frames.
        ball(290f, 990f)
        frames(10)
        assertEquals(10f, balls[0].speedX)
    }

    @Test
    fun clearedLevelShowsLevelCompleteThenNextLevelKeepsScoreAndLives() {
        touch(540f, 880f)
        set("score", 50)
        set("lives", 2)
        bricks.clear()
        bricks.add(Brick(200f, 1200f, BrickType.REGENERATING))
        // Only a regenerating brick is left, yet the level is shown as complete. The banner stays
        // up for 120 frames, and the next frame loads level 2.
        frames(120)
        assertTrue(texts().contains("LEVEL COMPLETE!"))
        assertEquals(1, level)
        frames(1)
        assertEquals(listOf(2, 50, 2, 80), listOf(level, score, lives, bricks.size))
    }

    @Test
    fun winAfterLevelSevenShowsYouWinAndTapReturnsToMenu() {
        startLevel(7)
        bricks.clear()
        // After level 7 the 121st frame shows YOU WIN instead of loading a further level.
        frames(121)
        assertTrue(texts().containsAll(listOf("YOU WIN!", "Final Score: 0")))
        touch(540f, 1500f)
        assertEquals(GameState.MENU, state)
    }

    @Test
    fun surfaceCreatedAgainStartsNewLoopAndKeepsSevenLevelButtons() {
        val first = get<Thread>("thread")
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertFalse(first.isAlive)
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // A second surfaceCreated makes a new thread rather than restarting the old one.
        assertNotSame(first, get<Thread>("thread"))
        assertTrue(get<Thread>("thread").isAlive)
        startLevel(2)
        assertEquals(2, level)
    }
}
