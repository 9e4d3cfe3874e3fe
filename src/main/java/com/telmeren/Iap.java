/*
 * Singleton around Android in-app billing through BillingProcessor. InitBillData binds the Play
 * billing service and starts the processor; its initialized handler loads SkuDetails for the ids
 * from setPids on a background thread. DoBilling either starts a purchase or reports failure at
 * once. Purchase outcomes set mIAPStatus and reach the Callback with the tag from the last
 * DoBilling. setPids and setCallback must be called before InitBillData, and the host activity
 * must forward onActivityResult and onDestroy.
 */
package com.telmeren;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Iap {
    public static Iap inst = new Iap();
    public interface Callback {
        public void onCall(String action,int succ,String id);
    }



    public String mIapStr;
    public String mTag;
    /**
     * 0 while a purchase is pending, 1 after success, 2 after an error or an unavailable service.
     */
    public int mIAPStatus = 0;
    private BillingProcessor mBillingP = null;
    private boolean mIAPIsInit = false;
    private ArrayList<String> productIdList;
    private Callback callback;
    public void setPids(ArrayList<String> pids) {
        this.productIdList = pids;

    }

    public void setCallback(Callback callback) {
        this.callback = callback;

    }


    private Iap() {

    }

    private Activity mInstance;
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<String, SkuDetails>();
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;

    /**
     * Returns the localized price text, or an empty string when the id has no loaded details, for
     * example before setup finishes.
     */
    public String GetIAPLocalInfo(String strId) {
        String local_info = "";
        SkuDetails skuData = mSkuDetailsMap.get(strId);
        if (skuData != null) {
            local_info = skuData.priceText;
        }

        return local_info;
    }

    public void InitBillData(Activity ins, String base64PublicKey) {
        // A null activity or key returns without binding the service or creating a processor.
        if (ins == null || base64PublicKey == null) {
            return;
        }

        mInstance = ins;
        // The connection only keeps mService current; onDestroy unbinds only when it is non-null.
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mInstance.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Reset so that purchases fail fast until the new processor reports it is initialized.
        mIAPIsInit = false;
        mBillingP = BillingProcessor.newBillingProcessor(mInstance, base64PublicKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // The product is consumed right away, so the same id can be bought again.
                if (mBillingP.isPurchased(productId)) {
                    mBillingP.consumePurchase(productId);
                }

                mIAPStatus = 1;

                String strSign = details.purchaseInfo.signature;
                String strReceipt = details.purchaseInfo.responseData;
                SkuDetails skuData = mSkuDetailsMap.get(productId);



                // succ 0 means success, and the id passed is mTag from the last DoBilling, not
                // productId.
                if(callback != null) callback.onCall("buy",0, mTag);


            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                mIAPStatus = 2;
                if(callback != null) callback.onCall("buy",1, mTag);

            }

            @Override
            public void onBillingInitialized() {
                // Load product details in the background
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception here, including a null list when setPids was skipped,
                            // reports init failure with succ 1.
                            for (int i = 0; i < productIdList.size(); ++i) {
                                String IAPId = productIdList.get(i);
                                if (mBillingP != null) {
                                    SkuDetails skuData = mBillingP.getPurchaseListingDetails(IAPId);
                                    if (skuData != null) {
                                        mSkuDetailsMap.put(IAPId, skuData);
                                    }
                                }
                            }
                           // Reports how many ids were requested, for example "14" for Example's
                           // list, not how many details were found.
                           if(callback != null) callback.onCall("init", 0, ""+productIdList.size());

                        } catch (Exception e) {
                            e.printStackTrace();
                            if(callback != null)  callback.onCall("init", 1, null);
                        }
                    }
                });
                thread.start();

                // Set right after the thread starts, so purchases may begin before prices are
                // loaded.
                mIAPIsInit = true;
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }
        });
        mBillingP.initialize();
    }

    public void DoBilling(String id, String tag) {
        mIAPStatus = 0;
        mIapStr = id;
        mTag = tag;
        if (mIAPIsInit) {
            mBillingP.purchase(mInstance, id);
        } else {
            // The toast appears only when the service is missing, but the buy fails with succ 1 in
            // either case.
            if (!BillingProcessor.isIabServiceAvailable(mInstance)) {
                mInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mInstance, "In-app billing service is unavailable, please upgrade Android Market/Play to " +
                                "new version.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            mIAPStatus = 2;
            if(callback != null) callback.onCall("buy", 1,mTag);
        }
    }

    public void onDestroy() {
        if (mBillingP != null)
            mBillingP.release();

        if (mService != null) {
            mInstance.unbindService(mServiceConn);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Inverts handleActivityResult, so true means billing did not handle the result.
        return !mBillingP.handleActivityResult(requestCode, resultCode, data);
    }
}
