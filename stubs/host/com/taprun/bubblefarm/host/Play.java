/* Stand-in for the hosts of the game's Java side: Android (here Robolectric, with the stand-ins of
 * stubs/) and the game's C++ code. It registers the Google Play billing stand-in, starts the game's
 * activity, then makes the game's calls read from a text file, one a line, and prints what each led
 * to: the log lines of the code and the stand-ins, every call the game received, the value returned,
 * dialogs, toasts and started activities. Lines ('#' starts a comment):
 *   <GameJavaHelper method> <args>  e.g. "getAdState 2", "onPlayEvent 1003 iap_coin_01 2",
 *                                   "onCallFromGame {"call":"showBanner"}" (the last argument takes the rest of the line)
 *   back | pause | resume | wait <seconds> | dialog <button text>
 * Usage: mvn -q test-compile exec:java -Dexec.args=examples/calls.txt */
package com.taprun.bubblefarm.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.GameJavaHelper;
import com.ShadowGameJavaHelper;
import com.android.vending.billing.PlayBillingService;
import com.taprun.bubblefarm.AppActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Play {
    // the test runs in Robolectric's class loader: the file reaches it as a system property
    static final String CALLS_FILE = "play.calls";
    // the framework's own log lines, left out of the report
    static final List<String> FRAMEWORK_TAGS = Arrays.asList("LifecycleMonitor", "OverlayConfig", "WindowOnBackDispatcher");

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Play <calls file>");
            System.exit(2);
        }
        System.setProperty(CALLS_FILE, args[0]);
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves its threads running: end here
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Play Console's catalogue of the game's products. */
    static Map<String, String> catalogue() {
        Map<String, String> catalogue = new LinkedHashMap<>();
        String[] prices = {"$0.99", "$1.99", "$4.99", "$9.99", "$19.99", "$2.99", "$5.99", "$12.99"};
        for (int i = 0; i < prices.length; i++) {
            catalogue.put(i < 5 ? "iap_coin_0" + (i + 1) : "iap_gift_0" + (i - 4), prices[i]);
        }
        return catalogue;
    }

    /** Runs the main looper, giving the background threads (billing, bids) time to post back. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

/** Clicks the button of that text on the dialog on screen. */
public static void clickDialogButton(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && text.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        throw new IllegalStateException("no dialog button " + text);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private ActivityController<AppActivity> controller;
        private int logsSeen;
        private int callsSeen;
        private AlertDialog dialogSeen;
        private CharSequence toastSeen;
        private boolean finishing;

        @Test
        public void play() throws Exception {
            ShadowGameJavaHelper.reset();
            PlayBillingService.register(RuntimeEnvironment.getApplication(), catalogue());
            controller = Robolectric.buildActivity(AppActivity.class);
            System.out.println("> start");
            controller.setup();
            report(null);
            for (String line : Files.readAllLines(Paths.get(System.getProperty(CALLS_FILE)))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                report(call(line));
            }
        }

        private Object call(String line) throws Exception {
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "back":
                    controller.get().onBackPressed();
                    return null;
                case "pause":
                    controller.pause();
                    return null;
                case "resume":
                    controller.resume();
                    return null;
                case "wait":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                    return null;
                case "dialog":
                    clickDialogButton(rest);
                    return null;
                default:
                    return callGame(words[0], rest);
            }
        }

        /** Calls the GameJavaHelper method of that name as the game's C++ code would. */
        private Object callGame(String name, String rest) throws Exception {
            for (Method method : GameJavaHelper.class.getMethods()) {
                if (!method.getName().equals(name)) continue;
                Class<?>[] types = method.getParameterTypes();
                String[] parts = types.length == 0 ? new String[0] : rest.split(" ", types.length);
                if (parts.length != types.length) throw new IllegalArgumentException(name + " takes " + types.length + " arguments");
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(parts[i]) : parts[i];
                }
                Object target = Modifier.isStatic(method.getModifiers()) ? null : GameJavaHelper.sHelper;
                return method.invoke(target, args);
            }
            throw new IllegalArgumentException("no GameJavaHelper method " + name);
        }

        /** Runs the loopers, then prints what happened. */
        private void report(Object returned) {
            settle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsSeen < logs.size(); logsSeen++) {
                ShadowLog.LogItem item = logs.get(logsSeen);
                if (!item.tag.equals("Game") && !FRAMEWORK_TAGS.contains(item.tag)) System.out.println("    log " + item.tag + ": " + item.msg);
            }
            for (; callsSeen < ShadowGameJavaHelper.calls.size(); callsSeen++) {
                System.out.println("  game received " + ShadowGameJavaHelper.calls.get(callsSeen));
            }
            if (returned != null) System.out.println("  returned " + returned);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
                dialogSeen = dialog;
                System.out.println("  dialog shown: " + shadowOf(dialog).getMessage());
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast != toastSeen) {
                toastSeen = toast;
                System.out.println("  toast: " + toast);
            }
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("  started activity: " + intent.getAction() + " " + intent.getDataString());
            }
            if (controller.get().isFinishing() && !finishing) {
                finishing = true;
                System.out.println("  the activity is finishing");
            }
        }
    }
}
