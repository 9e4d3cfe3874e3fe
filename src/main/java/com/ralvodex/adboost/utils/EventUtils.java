/*
 * Static helpers that forward ad events, push receipts and app exit to DataAgent. Ad events take
 * their fields from a SelfAdData, and push events send a one-entry map. Nothing is kept between
 * calls.
 */
package com.ralvodex.adboost.utils;

import android.content.Context;
import android.text.TextUtils;

import com.fineboost.analytics.DataAgent;
import com.fineboost.analytics.utils.YiException;
import com.fineboost.core.plugin.Constant;
import com.ralvodex.adboost.model.SelfAdData;

import java.util.concurrent.ConcurrentHashMap;

public class EventUtils {
    public static final String SHOW = "show";

    public static final String CLICK = "click";

    public static final String CLOSE = "close";

    public static final String INSTALL = "install";


    public static void event(String eid, String adType, String st, SelfAdData adData) {
        String pkgname = "";
        String res = "";
        String adpubid = "";
        if (adData != null) {
            pkgname = adData.pkgname;
            adpubid = adData.ad_pubid;
            res = adData.res;
        }
        // A null adData or an empty ad_pubid falls back to Constant.pubid, but pkgname and res may
        // still be sent as empty strings.
        if (TextUtils.isEmpty(adpubid)) adpubid = Constant.pubid;
        DataAgent.trackSelfEvent(eid, res, st, adType, pkgname, adpubid, "fineadboost");
    }

    /**
     * 推送接收日志
     */
    public static void eventPush(int etype) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>(1);
        map.put("etype", String.valueOf(etype));
        // A YiException from trackEvent is printed and swallowed, so the caller never learns that
        // the push log failed.
        try {
            DataAgent.trackEvent("app_msg_push", map);
        } catch (YiException e) {
            e.printStackTrace();
        }
    }

    /***
     * 退出
     */
    public static void exit(Context context) {
        DataAgent.onExit(context);
    }
}
