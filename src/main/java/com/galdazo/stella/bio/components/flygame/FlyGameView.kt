/*
 * Runs a side-scrolling game on a SurfaceView with its own render thread. Each frame passes the
 * milliseconds since the last frame to the background scrollers, sprites and player, then draws
 * them and ticks a TickingTimer whose repeating tasks spawn a cloud every 3 s and a tree every 6
 * s. Stars come from addStar, and a scorable one that overlaps the player calls the onScore
 * listener with its tag. addStar and the per-frame work both lock the view itself, and the surface
 * callbacks start and join the thread.
 */
package com.galdazo.stella.bio.components.flygame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.components.TickingTimer
import java.util.LinkedList

class FlyGameView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {
    private var running = false
    private var animationThread: Thread? = null

    /**
     * Ticked only by the render thread inside the frame lock, so the spawn tasks run there and not
     * in the constructor.
     */
    private var timer = TickingTimer()

    private var sprites = ArrayList<Sprite>(1000)
    private var backgrounds = ArrayList<BackgroundScroller>()
    private val paint = Paint(0)
    private var bitmapCache = HashMap<Int, Bitmap>()

    private var birdBitmap: Bitmap
    private var cloudBitmaps: Array<Bitmap>
    private var treeBitmaps: Array<Bitmap>

    private var cloudIndex = 0
    private var treeIndex = 0

    private var scale = 0.5

    private var groundOffset = 150

    /**
     * Holds at most the last 20 clamped inputs to setPosition, which are averaged to steady the
     * player.
     */
    private val recentPositions = LinkedList<Float>()
    private val player: Sprite

    /**
     * Reset by resume and at thread start, so the first frame's step leaves out time when nothing
     * was drawn.
     */
    private var lastFrameTime = SystemClock.elapsedRealtime()

    private var onScore: ((Any?) -> Unit)? = null

    /**
     * Decodes each resource id once, so repeated addStar calls reuse the cached bitmap.
     */
    private fun loadBitmap(res: Int): Bitmap = bitmapCache.getOrPut(res) { BitmapFactory.decodeResource(context.resources, res) }

    /**
     * Sprite completion callbacks gathered during drawInternal and run after the sprite list is
     * rebuilt, so any change they make to sprites is not lost by the clear-and-refill.
     */
    private val pendingActions = ArrayList<() -> Unit>()

    private fun spawnCloud() {
        val bitmap = cloudBitmaps[cloudIndex]
        val width = (bitmap.width * scale).toInt()
        val height = (bitmap.height * scale).toInt()
        // Keeps clouds high: at least one scaled bitmap height down, plus a random extra of up to
        // a quarter of the view height.
        val y = bitmap.height * scale + Math.random() * this.height / 4
        sprites += Sprite(null,
                bitmap,
                width,
                height,
                this.width + bitmap.width,
                y.toInt(),
                8000L,
                3
        ).apply {
            this.x = -this.width
        }

        cloudIndex = (cloudIndex + 1) % cloudBitmaps.size
    }

    private fun spawnTree() {
        val bitmap = treeBitmaps[treeIndex]
        val width = (bitmap.width * scale).toInt()
        val height = (bitmap.height * scale).toInt()
        // Stands the tree on the ground line, with its scaled bottom groundOffset pixels above the
        // view bottom.
        val y = this.height - bitmap.height * scale - this.groundOffset
        sprites += Sprite(null,
                bitmap,
                width,
                height,
                this.width + bitmap.width,
                y.toInt(),
                15000L,
                2
        ).apply {
            this.x = -this.width
        }
        treeIndex = (treeIndex + 1) % treeBitmaps.size
    }

    private fun updateFrame(timer: Long) {
        for (i in backgrounds.indices) {
            backgrounds[i].onTimer(timer)
        }
        for (i in sprites.indices) {
            sprites[i].onTimer(timer)
        }
        player.onTimer(timer)
    }

    fun onPress() {}

    private fun addBackground(image: Bitmap, speed: Float) {
        backgrounds += BackgroundScroller(image, speed, this.scale)
    }

    private fun drawInternal(canvas: Canvas) {
        canvas.drawColor(paint.color, PorterDuff.Mode.CLEAR)
        for (i in backgrounds.indices) {
            backgrounds[i].draw(canvas)
        }

        pendingActions.clear()
        val filtered = ArrayList<Sprite>()
        for (sp in sprites) {
            // Scoring needs both overlap and the scorable flag. A scored sprite is dropped only
            // when autoremove is set; otherwise it stays and scores again on each later frame in
            // which it still overlaps.
            val overlaps = sp.overlap(player) && sp.scorable
            if (overlaps) onScore?.invoke(sp.tag)

            if (sp.finished) {
                sp.onFinished?.let { pendingActions += it }
            }
            if (sp.finished || overlaps) {
                if (sp.autoremove) continue
            }
            filtered += sp
        }
        sprites.clear()
        sprites.addAll(filtered)
        if (sprites.size > 1)
            // Higher layers are drawn first, so clouds (3) end up behind trees (2) and stars (1),
            // and the player is drawn after all of them.
            sprites.sortByDescending { it.layer }
        for (i in sprites.indices) {
            sprites[i].draw(canvas)
        }
        player.draw(canvas)

        for (i in pendingActions.indices) {
            pendingActions[i]()
        }
        pendingActions.clear()
    }

    fun resume() {
        lastFrameTime = SystemClock.elapsedRealtime()
    }

    fun pause() {
    }

    fun addStar(res: Int, tag: Any?, threshold: Float) {
        synchronized(this) {
            // Example: height 1060 gives avail 1000, and threshold 0.25 with player height 90
            // gives y = 1000 - 250 - 45 = 705. Thresholds above 1 are treated as 1.
            val avail = (height - 60)
            val y = avail - Math.min(threshold, 1.0f) * avail - player.height / 2
            // The seventh argument grows with width in 55 px steps: width 1100 gives 100 * 20 =
            // 2000, and widths under 55 give 0.
            sprites += Sprite(tag,
                    loadBitmap(res),
                    40,
                    40,
                    width,
                    y.toInt(),
                    100 * (width / 55L),
                    1,
                    true,
                    true
            ).apply {
                this.x = -this.width
            }
        }
    }

    fun setOnScore(onScore: ((Any?) -> Unit)?) {
        this.onScore = onScore
    }

    fun getOnScore(): ((Any?) -> Unit)? {
        return onScore
    }

    fun setPosition(pos: Float) {
        var p = pos
        if (p < 0) p = 0f
        if (p > 1) p = 1f

        recentPositions.add(p)
        if (recentPositions.size > 20)
            recentPositions.removeFirst()

        // The list is never empty here because a value was just added. Example: with height 1000,
        // player height 90 and an average of 0.5, y = 1000 - 455 - 45 = 500.
        val actual = recentPositions.reduce { a, b -> a + b } / recentPositions.size
        // y is the player's centre: 1 puts its top at 0; 0 puts its bottom at the view bottom.
        player.y = height - ((height - player.height) * Math.min(actual, 1.0f)).toInt() - player.height / 2
        // ix places the player at once and also stops the move that y started, so only a new
        // width places it again.
        if (player.ix != width / 5) player.ix = width / 5
    }

    fun startAnimation() {
        // A second call while the loop is running only logs and returns.
        if (running) {
            Log.e("javaClass", "Already attached")
            return
        }
        running = true
        animationThread = Thread(Runnable {
            lastFrameTime = SystemClock.elapsedRealtime()
            while (running) {
                // Until the surface is valid and a canvas can be locked, the loop retries at once
                // without sleeping.
                if (!holder.surface.isValid) {
                    continue
                }
                val time = SystemClock.elapsedRealtime()
                val canvas = getHolder().lockCanvas()
                if (canvas == null) {
                    continue
                }
                // Here this is the FlyGameView, so the update, drawing and timer tick cannot
                // interleave with addStar running on another thread.
                synchronized(this) {
                    // The time spent waiting for the canvas belongs to this frame only.
                    val now = SystemClock.elapsedRealtime()
                    updateFrame(now - lastFrameTime)
                    lastFrameTime = now
                    drawInternal(canvas)
                    timer.tick()
                }
                try {
                    getHolder().unlockCanvasAndPost(canvas)
                    // Sleeps out the rest of a 16 ms slot (1000 / 60 in integer maths), measured
                    // from before the canvas was locked.
                    val timeToWait = (1000 / 60) - (SystemClock.elapsedRealtime() - time)
                    if (timeToWait > 0)
                        try {
                            Thread.sleep(timeToWait)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                } catch (e: Exception) {
                    // Any failure while posting the canvas ends the loop, and running is cleared
                    // below.
                    e.printStackTrace()
                    break
                }
            }
            running = false
        })
        animationThread!!.name = "GameDrawThread"
        animationThread!!.start()
    }

    init {
        paint.color = context.resources.getColor(R.color.fly_game_background)

        timer.repeat(3000) {
            spawnCloud()
        }

        timer.repeat(6000) {
            spawnTree()
        }

        birdBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.bird)
        cloudBitmaps = arrayOf(
                BitmapFactory.decodeResource(context.resources, R.drawable.cloud1),
                BitmapFactory.decodeResource(context.resources, R.drawable.cloud2),
                BitmapFactory.decodeResource(context.resources, R.drawable.cloud3),
                BitmapFactory.decodeResource(context.resources, R.drawable.cloud4),
                BitmapFactory.decodeResource(context.resources, R.drawable.cloud5)
        )

        treeBitmaps = arrayOf(
                BitmapFactory.decodeResource(context.resources, R.drawable.tree_1),
                BitmapFactory.decodeResource(context.resources, R.drawable.tree_2),
                BitmapFactory.decodeResource(context.resources, R.drawable.tree_3)
        )

        val bg = BitmapFactory.decodeResource(resources,
                R.drawable.game_background)

        // Scales the ground offset with the background height in integer maths: a 1104 px
        // background gives 1104 * 150 / 2208 = 75.
        groundOffset = bg.height * 150 / 2208
        addBackground(bg.copy(Bitmap.Config.ARGB_8888, false), 0.2f)

        // The view has no layout yet, so width and height read 0 here, and the player starts at 0
        // and -200 until setPosition places it.
        player = Sprite(
                null,
                birdBitmap,
                150,
                90,
                width / 5,
                height - 200,
                700L,
                0,
                false
        )

        holder.setFormat(PixelFormat.RGBA_8888)
        holder.setKeepScreenOn(true)

        // set an event handler on the surface holder
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // ignore implementation
            }

            // A thread left over from an earlier surface is stopped and joined before a new one
            // starts.
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (running) {
                    this.surfaceDestroyed(holder) // stop the previous drawing thread first
                }
                startAnimation()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Clearing running ends the loop, and join blocks the caller until the current
                // frame finishes, so no frame is drawn after this returns.
                running = false
                try {
                    animationThread?.join()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        })

    }
}
