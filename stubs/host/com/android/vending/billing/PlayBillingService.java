/* Stand-in for Google Play's in-app billing service (the IInAppBillingService binder, API 3, that the
 * Play Store app serves for the intent com.android.vending.billing.InAppBillingService.BIND).
 * It answers as for a user who does not pay: billing is supported for inapp/subs; getSkuDetails
 * describes each asked in-app id found in the catalogue given to it (id -> US dollar price text such
 * as "$0.99"); a buy request answers RESPONSE_CODE 1 (user cancelled), so nothing is ever owned;
 * getPurchases lists nothing; consumePurchase answers 0; the rest answer 3 (billing unavailable).
 * Only a test may subclass it and override buy(...) to answer paid. Each answer is logged with tag
 * "PlayBilling". register(...) binds it under Robolectric for the BIND intent. */
package com.android.vending.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;

    private static final String TAG = "PlayBilling";
    private static final String INAPP = "inapp";

    private final Map<String, String> catalogue;

    /** @param catalogue in-app product id -> price text in US dollars, e.g. "$0.99" */
    public PlayBillingService(Map<String, String> catalogue) {
        this.catalogue = Collections.unmodifiableMap(new LinkedHashMap<String, String>(catalogue));
    }

    /** Makes bindService for the Play billing intent connect to a new service with this catalogue. */
    public static PlayBillingService register(Application app, Map<String, String> catalogue) {
        return register(app, new PlayBillingService(catalogue));
    }

    /** Makes bindService for the Play billing intent connect to the given service. */
    public static PlayBillingService register(Application app, PlayBillingService service) {
        Intent bind = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(PLAY_PACKAGE, PlayBillingService.class.getName()), service);
        return service;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        int code = apiVersion >= 3 && (INAPP.equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
        Log.i(TAG, "isBillingSupported " + type + " -> " + code);
        return code;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            Log.i(TAG, "getSkuDetails without ITEM_ID_LIST -> " + DEVELOPER_ERROR);
            return response(DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String id : ids) {
            String price = catalogue.get(id);
            if (INAPP.equals(type) && price != null) {
                details.add(skuJson(id, price));
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        Log.i(TAG, "getSkuDetails " + type + " " + ids + " -> " + OK + " " + details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle answer = INAPP.equals(type) && catalogue.containsKey(sku)
                ? buy(sku, type, developerPayload) : response(ITEM_UNAVAILABLE);
        Log.i(TAG, "getBuyIntent " + sku + " -> " + answer.getInt("RESPONSE_CODE"));
        return answer;
    }

    /** The answer to a buy request for a known product: the user does not pay (1, user cancelled). */
    protected Bundle buy(String sku, String type, String developerPayload) {
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        Log.i(TAG, "getPurchases " + type + " -> " + OK + " (none owned)");
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.i(TAG, "consumePurchase " + purchaseToken + " -> " + OK);
        return OK;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return unavailable("stub");
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        return response(unavailable("getBuyIntentToReplaceSkus"));
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(unavailable("getBuyIntentExtraParams"));
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                     String continuationToken, Bundle extraParams) {
        return response(unavailable("getPurchaseHistory"));
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
                                             Bundle extraParams) {
        return unavailable("isBillingSupportedExtraParams");
    }

    /** A bundle holding only RESPONSE_CODE. */
    protected static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    private static int unavailable(String method) {
        Log.i(TAG, method + " -> " + BILLING_UNAVAILABLE);
        return BILLING_UNAVAILABLE;
    }

    private static String skuJson(String id, String price) {
        try {
            JSONObject sku = new JSONObject();
            sku.put("productId", id);
            sku.put("type", INAPP);
            sku.put("price", price);
            sku.put("price_amount_micros",
                    new BigDecimal(price.replaceAll("[^0-9.]", "")).movePointRight(6).longValue());
            sku.put("price_currency_code", "USD");
            sku.put("title", id);
            sku.put("description", id);
            return sku.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
