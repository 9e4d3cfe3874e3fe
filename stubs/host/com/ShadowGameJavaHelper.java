/* Stand-in for the game's C++ side: a Robolectric shadow of the three native methods through which
 * com.GameJavaHelper calls back into the game. Each call is logged with tag "Game" and recorded in
 * ShadowGameJavaHelper.calls as text, e.g. "onGameCall(1,1)" or "onIAPProdectsCall(3,$0.99,2)".
 * robolectric.properties names it (shadows=com.ShadowGameJavaHelper). */
package com;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(GameJavaHelper.class)
public class ShadowGameJavaHelper {
    /** Every call the game received, oldest first. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void reset() {
        calls.clear();
    }

    @Implementation
    protected static void onIAPResoultCall(int priceOrBill, int isTrue, int pid) {
        record("onIAPResoultCall(" + priceOrBill + "," + isTrue + "," + pid + ")");
    }

    @Implementation
    protected static void onIAPProdectsCall(int op, String detail, int pid) {
        record("onIAPProdectsCall(" + op + "," + detail + "," + pid + ")");
    }

    @Implementation
    protected static void onGameCall(int call, int flag) {
        record("onGameCall(" + call + "," + flag + ")");
    }

    private static void record(String call) {
        calls.add(call);
        Log.i("Game", call);
    }
}
