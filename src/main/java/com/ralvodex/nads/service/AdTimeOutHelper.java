package com.ralvodex.nads.service;

/** A loaded ad expires once it is older than its network's lifetime from the config. */
public class AdTimeOutHelper {
    private static final AdTimeOutHelper instance = new AdTimeOutHelper();

    public static AdTimeOutHelper getInstance() {
        return instance;
    }

    public boolean isAdLoadedTimeOut(String name, long adLoadedTime) {
        Long lifetime = AdConfigService.getInstance().loadedLifetime.get(name);
        return lifetime != null && adLoadedTime > 0 && System.currentTimeMillis() - adLoadedTime > lifetime;
    }
}
