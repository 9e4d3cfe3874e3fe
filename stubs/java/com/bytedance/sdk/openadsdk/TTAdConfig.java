/* Stand-in for TouTiao's TTAdConfig (com.bytedance.sdk.openadsdk): the app id given to TTAdSdk.init. */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    public String appId;

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String id) { config.appId = id; return this; }

        public TTAdConfig build() { return config; }
    }
}
