/* Stand-in for FineBoost's AdError (com.fineboost.ads.AdError): an error code and message (the codes
 * are listed in FineSdk). */
package com.fineboost.ads;

public class AdError {
    public int errCode;
    public String errMsg;

    public AdError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}
