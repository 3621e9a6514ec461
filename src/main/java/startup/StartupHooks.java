package startup;

import android.app.Application;

import com.pritanor.android.logger.SMTLogger;

/** What runs first in the application's start, before the SDKs; the app has no start-up work of its own yet. */
public final class StartupHooks {
    private StartupHooks() {
    }

    public static void onApplicationCreate(Application application) {
        SMTLogger.INSTANCE.i("StartupHooks", "Application created: " + application.getPackageName());
    }
}
