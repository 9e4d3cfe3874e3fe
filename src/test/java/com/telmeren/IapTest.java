/*
 * Tests the in-app purchase path, from the game's calls through the Play billing service to the
 * callbacks the game receives. It covers price queries, buys that fail before billing is ready or
 * without payment, and a paid buy whose purchase data the test signs with its own RSA key. A
 * fourth test drives the Example activity, checks its price queries and checks that billing
 * unbinds on destroy.
 */
package com.telmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.GameJavaHelper;
import com.android.vending.billing.PlayBillingService;
import com.taprun.bubblefarm.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IapTest extends GameTestBase {
    static final Map<String, String> COIN = Collections.singletonMap("iap_coin_01", "$0.99");

    @Test
    public void pricesAndAnUnpaidBuyReachTheGame() {
        start(null);
        // Event 1003 asks for a price and 1002 buys; the third argument comes back as the last
        // field of the game's callback.
        GameJavaHelper.onPlayEvent(1003, "iap_coin_01", "2");
        GameJavaHelper.onPlayEvent(1003, "iap_unknown", "5");
        GameJavaHelper.onPlayEvent(1002, "iap_coin_01", "4");
        settle();
        assertTrue(gameReceived("onIAPProdectsCall(3,$0.99,2)"));
        // An unknown SKU is answered with the Network error! text in place of a price.
        assertTrue(gameReceived("onIAPProdectsCall(3,Network error!,5)"));
        // The buy through the default service reports 2,0 with id 4.
        assertTrue(gameReceived("onIAPResoultCall(2,0,4)"));
    }

    /** Play holds back its first answer, so billing is not ready when the game buys. */
    @Test
    public void buyingBeforeBillingIsReadyFailsWithAToast() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        start(new PlayBillingService(COIN) {
            @Override
            public Bundle getPurchases(int v, String pkg, String type, String token) {
                try {
                    // Blocks the billing thread for up to 5 s, so setup is still waiting when the
                    // game buys; the latch is released right after the buy.
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.getPurchases(v, pkg, type, token);
            }
        }, null);
        GameJavaHelper.onPlayEvent(1002, "iap_coin_01", "3");
        answer.countDown();
        settle();
        assertTrue(gameReceived("onIAPResoultCall(2,0,3)"));
        // The buy fails with the same 2,0 callback and also shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("In-app billing service is unavailable"));
    }

    /** Play answers paid: the purchase is signed with the test's key, verified, consumed and reported. */
    @Test
    public void aPaidBuyIsVerifiedConsumedAndReported() throws Exception {
        List<String> consumed = new ArrayList<>();
        String[] payload = new String[1];
        start(new PlayBillingService(COIN) {
            @Override
            protected Bundle buy(String sku, String type, String developerPayload) {
                // Captured so that the signed purchase data can carry the same payload back.
                payload[0] = developerPayload;
                Bundle answer = response(OK);
                // An empty intent is enough, because the test delivers the result itself below.
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                        RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }

            @Override
            public int consumePurchase(int v, String pkg, String token) {
                consumed.add(token);
                return super.consumePurchase(v, pkg, token);
            }
        }, null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Billing is initialized again with the test's public key, X.509-encoded and then Base64
        // text, so the signature made below verifies.
        Iap.inst.InitBillData(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        settle();

        GameJavaHelper.onPlayEvent(1002, "iap_coin_01", "7");
        settle();
        // purchaseState 0 with this SKU, token and payload; the signature covers these exact UTF-8
        // bytes, so any change to data after signing fails verification.
        String data = "{\"productId\":\"iap_coin_01\",\"purchaseToken\":\"token-7\",\"purchaseState\":0,"
                + "\"developerPayload\":\"" + payload[0] + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        // Delivered straight to the helper, the same way AppActivity forwards activity results.
        GameJavaHelper.sHelper.onActivityResult(32459, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signer.sign())));
        settle();
        assertTrue(gameReceived("onIAPResoultCall(2,1,7)"));
        // The purchase token was consumed exactly once, after the game got 2,1 for id 7.
        assertEquals(Collections.singletonList("token-7"), consumed);
    }

    @Test
    public void theExampleAsksItsFourteenIdsAndReleasesBillingOnDestroy() {
        // Registered directly and not through start, because Example is built on its own.
        PlayBillingService.register(RuntimeEnvironment.getApplication(),
                Collections.singletonMap("iap_gems_3", "$4.99"));
        ActivityController<Example> example = Robolectric.buildActivity(Example.class).setup();
        settle();
        assertEquals("$4.99", example.get().getPrice("iap_gems_3"));
        // Counts the getSkuDetails calls logged under the PlayBilling tag.
        assertEquals(14, ShadowLog.getLogsForTag("PlayBilling").stream()
                .filter(log -> log.msg.startsWith("getSkuDetails")).count());

        example.pause().stop().destroy();
        // After destroy, no service connection stays bound and two were unbound.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
