// The phone's compositor for SurfaceViews, which Robolectric leaves out: its SurfaceHolder gives no
// Surface and no Canvas. This one gives each SurfaceView a valid surface whose canvas draws into a
// bitmap of the view's size, calls surfaceCreated and surfaceChanged once the view is laid out and
// surfaceDestroyed when it leaves the window, so the app's draw threads run as on a phone.
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Implements(SurfaceView::class)
class SurfaceViewShadow : ShadowSurfaceView() {

    private val callbacks = CopyOnWriteArraySet<SurfaceHolder.Callback>()
    private val lock = ReentrantLock()
    @Volatile private var frame: Bitmap? = null
    private var watching = false

    private val drawnSurface = object : Surface() {
        override fun isValid() = frame != null
    }

    private val holder = object : SurfaceHolder {
        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks += callback }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks -= callback }
        override fun isCreating() = false
        override fun setType(type: Int) {}
        // Size and format requests are ignored, and the bitmap always follows the view's laid-out
        // size in ARGB_8888, unlike Android, where setFixedSize sets the buffer size.
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        override fun lockCanvas(): Canvas? = lockCanvas(null)
        // The dirty rectangle is ignored: the canvas covers the whole bitmap, which still holds
        // the pixels of the last frame.
        override fun lockCanvas(dirty: Rect?): Canvas? {
            lock.lock()
            return frame?.let { Canvas(it) } ?: null.also { lock.unlock() }
        }
        override fun unlockCanvasAndPost(canvas: Canvas) = lock.unlock()
        override fun getSurfaceFrame() = Rect(0, 0, frame?.width ?: 0, frame?.height ?: 0)
        override fun getSurface(): Surface = drawnSurface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        if (watching) return
        watching = true
        realView.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ -> resize(right - left, bottom - top) }
        realView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}
            override fun onViewDetachedFromWindow(view: View) = destroy()
        })
    }

    private fun resize(width: Int, height: Int) {
        val old = frame
        if (width <= 0 || height <= 0 || (old != null && old.width == width && old.height == height)) return
        lock.withLock { frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
        if (old == null) callbacks.forEach { it.surfaceCreated(holder) }
        callbacks.forEach { it.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height) }
    }

    private fun destroy() {
        if (frame == null) return
        callbacks.forEach { it.surfaceDestroyed(holder) }
        lock.withLock { frame = null }
    }

    companion object {
        /** A copy of what the view's threads last drew, or null while it has no surface. */
        fun frameOf(view: SurfaceView): Bitmap? = Shadow.extract<SurfaceViewShadow>(view).run {
            lock.withLock { frame?.copy(Bitmap.Config.ARGB_8888, false) }
        }
    }
}
