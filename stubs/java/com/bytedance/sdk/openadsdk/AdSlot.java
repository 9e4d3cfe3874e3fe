/* Stand-in for TouTiao's AdSlot (com.bytedance.sdk.openadsdk): what to load - the code (slot) id. Deep-link
 * support and the accepted image size are taken and not used (the banner is a placeholder). */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    String codeId;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String id) { slot.codeId = id; return this; }

        public Builder setSupportDeepLink(boolean support) { return this; }

        public Builder setImageAcceptedSize(int width, int height) { return this; }

        public AdSlot build() { return slot; }
    }
}
