package appevents

import android.app.Application
import com.facebook.appevents.AppEventsLogger

/** App-event tracking: activation is handed on to the Facebook SDK, which logs app activations from then on. */
class AppEventsTracker {
    companion object {
        fun activate(application: Application) {
            AppEventsLogger.activateApp(application)
        }
    }
}
