/* Stand-in for FineBoost analytics' checked exception (com.fineboost.analytics.utils.YiException). */
package com.fineboost.analytics.utils;

public class YiException extends Exception {
    private static final long serialVersionUID = 1L;

    public YiException(String message) {
        super(message);
    }
}
