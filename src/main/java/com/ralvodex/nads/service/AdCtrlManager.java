/*
 * Gate checks against the close lists parsed by AdConfigService. A type's list may hold network
 * names or ad ids, and any match means closed.
 */
package com.ralvodex.nads.service;

import java.util.HashMap;
import java.util.List;

/** Answers whether the config's close_init / close_load lets a network init or an ad load. */
public class AdCtrlManager {
    private static final AdCtrlManager instance = new AdCtrlManager();

    public static AdCtrlManager getInstance() {
        return instance;
    }

    public boolean checkInit(String type, String name) {
        return !names(AdConfigService.getInstance().closeInit, type, name, null);
    }

    public boolean checkLoad(String type, String name, String adId) {
        return !names(AdConfigService.getInstance().closeLoad, type, name, adId);
    }

    private static boolean names(HashMap<String, List<String>> closed, String type, String name, String adId) {
        List<String> list = closed.get(type);
        // E.g. close_load {video: [unityads]} makes checkLoad(video, unityads, any id) false.
        // checkInit passes no ad id, so only names can close init.
        return list != null && (list.contains(name) || (adId != null && list.contains(adId)));
    }
}
