/*
 * Checks that statistics events, which the game sends as loose JSON strings, arrive in Umeng's
 * queue of unsent events with their fields mapped, that malformed input is logged and not thrown,
 * and that EventUtils calls reach DataAgent as formatted strings. The first test reaches the queue
 * by reflection and empties it. It then sends events one at a time, and each send polls the queue
 * until its expected fragments appear.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fineboost.analytics.DataAgent;
import com.fineboost.core.plugin.Constant;
import com.ralvodex.adboost.model.SelfAdData;
import com.ralvodex.adboost.utils.EventUtils;
import com.taprun.bubblefarm.GameTestBase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

public class AnalyticsTest extends GameTestBase {
    /**
     * Looks up a declared field of any visibility on exactly this class, not its superclasses, and
     * opens it for reflective get and set; a missing name throws NoSuchFieldException.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Set by the test before send runs; send reads the queue field from this object.
     */
    private Object sender;
    private Field queue;

    /** Sends the game's event, then waits until Umeng's queue of unsent events holds each expected part. */
    private void send(String event, String... expected) throws Exception {
        GameJavaHelper.onStatisticsEvent(event);
        String umeng = "";
        // Polls at most 100 times, 20 ms apart, so a missing part fails after about 2 seconds; the
        // check comes before the read, so the loop leaves as soon as the previous read held every
        // part.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20); // also gives a level time: Umeng drops a level that ends in the ms it began
            if (Arrays.stream(expected).allMatch(umeng::contains)) break;
            try {
                // String.valueOf renders the JSON array as text, so matching is a plain substring
                // search on serialized JSON, key order and quoting included.
                umeng = String.valueOf(queue.get(sender));
            } catch (RuntimeException whileUmengWrites) {
                // read again
            }
        }
        // Runs whether the loop matched or timed out, so a timeout reports the last text read.
        for (String part : expected) assertTrue(part + " in " + umeng, umeng.contains(part));
    }

    /** Umeng 6.1.4 holds the events it cannot send (no network here) in a JSON queue, pro.aq.c.a.l. */
    @Test
    public void eachStatisticsEventReachesUmengWithItsValues() throws Exception {
        start(null);
        Class<?> dispatcher = Class.forName("com.umeng.analytics.pro.aq");
        // Field c is static, hence get(null); the class and field names are fixed strings, so if
        // they change, forName or getDeclaredField throws before any event is sent.
        sender = field(dispatcher, "a").get(field(dispatcher, "c").get(null));
        queue = field(sender.getClass(), "l");
        queue.set(sender, new JSONArray()); // this test's 10 events only; past 10 Umeng moves them to its database
        // Each level start is followed by its clear or fail, giving status 0 for start, 1 for
        // clear and -1 for fail.
        send("{name:TRACK_START_LEVEL,values:3}", "\"level\":\"3\",\"status\":0");
        send("{name:TRACK_CLEAR_LEVEL,values:3}", "\"level\":\"3\",\"status\":1");
        send("{name:TRACK_START_LEVEL,values:4}", "\"level\":\"4\",\"status\":0");
        send("{name:TRACK_FAILD_LEVEL,values:4}", "\"level\":\"4\",\"status\":-1");
        send("{name:TRACK_USE_PROP,propname:bomb,val1:2,val2:50}", "\"item\":\"bomb\",\"amount\":2", "\"coin\":10000");
        send("{name:TRACK_IAP_BUY,propname:iap_coin_01,val1:99,val2:1}",
                "\"source\":1,\"cash\":99,\"coin\":100", "\"IAP Name\":\"iap_coin_01\"");
        // Events with a values array are checked for the event name plus each key/val pair; here
        // val1 shows up as __ct__, so val1:30 becomes "__ct__":30.
        send("{name:TRACK_BUY_PROP,values:[{key:bomb,val:3,val1:30}]}", "\"TRACK_BUY_PROP\",", "\"bomb\":\"3\",\"__ct__\":30");
        send("{name:TRACK_BUY_TILI,values:[{key:tili,val:5,val1:20}]}", "\"TRACK_BUY_TILI\",", "\"tili\":\"5\",\"__ct__\":20");
        send("{name:share,values:[{key:where,val:fb},{key:n,val:2}]}", "\"share\",", "\"where\":\"fb\"", "\"n\":\"2\"");

        // Malformed JSON: the call must return normally and leave a log under the GameAdHelper tag
        // that mentions an exception.
        GameJavaHelper.onStatisticsEvent("{bad");
        assertTrue(ShadowLog.getLogsForTag("GameAdHelper").stream().anyMatch(log -> log.msg.contains("exception")));
    }

    @Test
    public void eventUtilsReachTheAnalyticsAgent() {
        SelfAdData ad = new SelfAdData();
        ad.pkgname = "com.other.game";
        ad.ad_pubid = "pub-7";
        ad.res = "banner.png";
        // With a null ad, res and pkgname come out empty and pubid falls back to Constant.pubid,
        // as the second expected line shows.
        EventUtils.event(EventUtils.SHOW, "interstitial", "main", ad);
        EventUtils.event(EventUtils.CLICK, "video", "gift", null);
        EventUtils.eventPush(3);
        EventUtils.exit(RuntimeEnvironment.getApplication());
        // DataAgent.events is cleared before each test, so the list holds exactly these four
        // calls, in call order.
        assertEquals(Arrays.asList(
                "selfEvent eid=show res=banner.png st=main adType=interstitial pkgname=com.other.game pubid=pub-7 source=fineadboost",
                "selfEvent eid=click res= st=gift adType=video pkgname= pubid=" + Constant.pubid + " source=fineadboost",
                "event app_msg_push {etype=3}", "exit"), DataAgent.events);
    }
}
