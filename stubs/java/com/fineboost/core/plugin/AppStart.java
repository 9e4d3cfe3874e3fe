/* Stand-in for the FineBoost core plugin's application class (com.fineboost.core.plugin.AppStart):
 * the manifest's application; it keeps itself in mApp for code that needs an application context. */
package com.fineboost.core.plugin;

import android.app.Application;

public class AppStart extends Application {
    public static Application mApp;

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
    }
}
