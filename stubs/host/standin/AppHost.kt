// The host's part that Robolectric leaves out: a phone's system creates the app's services when
// they are first bound, and plays the app's sound clips. This creates each service once and lets
// bindService hand out its binder, and tells Robolectric's MediaPlayer that every clip can play.
package standin

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.events.EventDispatcherService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

object AppHost {
    /** Device first: the dispatcher binds it while it is created. */
    fun start(app: Application): Map<Class<out Service>, Service> {
        // Every clip reports 500 ms and prepares at once, whatever the file holds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        return listOf(DeviceService::class.java, DataService::class.java, EventDispatcherService::class.java).associateWith {
                val service = Robolectric.buildService(it).create().get()
                val intent = Intent(app, it)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, it), service.onBind(intent))
                service
            }
    }

    /** Hands each startService intent that the app sent to the service that serves it. */
    fun deliverStarts(app: Application, services: Map<Class<out Service>, Service>) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Every start gets startId 1; Android gives each start a new, rising id.
            services[Class.forName(intent.component!!.className)]?.onStartCommand(intent, 0, 1)
        }
    }
}
