/*
 * Activity that ties the Iap singleton to its own lifecycle. onCreate registers the product ids
 * and a callback, then starts billing setup. buyPid and getPrice delegate to Iap, onDestroy
 * releases it, and activity results go to Iap first.
 */
package com.telmeren;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class Example
        extends android.app.Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initIap();
    }

    void initIap() {
        // Only these ids get their details loaded, so getPrice returns an empty string for any
        // other id.
        ArrayList<String> list = new ArrayList<String>();
        list.add("iap_coin_1");
        list.add("iap_coin_2");
        list.add("iap_coin_3");
        list.add("iap_coin_4");
        list.add("iap_coin_5");
        list.add("iap_gems_1");
        list.add("iap_gems_2");
        list.add("iap_gems_3");
        list.add("iap_gems_4");
        list.add("iap_gems_5");
        list.add("iap_gift_half_1");
        list.add("iap_gift_1");
        list.add("iap_gift_half_2");
        list.add("iap_gift_2");
        Iap.inst.setPids(list);

        // No-op callback
        Iap.inst.setCallback(new Iap.Callback() {
            @Override
            public void onCall(String action, int succ, String id) {
            }
        });


        // The ids and the callback are set before this call because the setup thread reads the id
        // list once billing initializes.
        Iap.inst.InitBillData(this, "this.getString(R.string.base64EncodedPublicKey)");
    }

    void buyPid(String pid) {
        // An empty tag is stored, so the buy callbacks report an empty id.
        Iap.inst.DoBilling(pid, "");
    }

    String getPrice(String pid) {
        return Iap.inst.GetIAPLocalInfo(pid);
    }

    @Override
    protected void onDestroy() {
        Iap.inst.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Iap.inst.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
