/* Stand-in for the FineBoost core plugin's BaseAgent (com.fineboost.core.plugin.BaseAgent):
 * holds the activity in front, set by the app's SDKAgent. */
package com.fineboost.core.plugin;

import android.app.Activity;

public class BaseAgent {
    public static Activity currentActivity;
}
