/* Stand-in for the FineBoost core plugin's Constant (com.fineboost.core.plugin.Constant):
 * the user's GDPR answers (set by the app's SDKAgent) and the publisher id used in analytics events. */
package com.fineboost.core.plugin;

public class Constant {
    public static boolean agreePolicy;
    public static boolean confirm_gdpr;
    public static String pubid = "pubid-placeholder";
}
