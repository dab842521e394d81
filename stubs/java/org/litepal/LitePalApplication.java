// Stand-in for LitePal's org.litepal.LitePalApplication: holds the Context the database is opened with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("Application class must extend LitePalApplication");
        }
        return sContext;
    }
}
