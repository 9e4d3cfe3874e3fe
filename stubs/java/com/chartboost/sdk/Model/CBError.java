/* Stand-in for the Chartboost SDK's error kinds (com.chartboost.sdk.Model.CBError): why an impression
 * (cache or show) or a click failed. */
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError { INTERNAL, NO_AD_FOUND, SESSION_NOT_STARTED, NO_HOST_ACTIVITY }

    public enum CBClickError { INTERNAL }
}
