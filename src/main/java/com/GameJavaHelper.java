/*
 * Bridges a Cocos2d-x game and Android ad, billing and analytics SDKs. The constructor stores the
 * single instance in sHelper, and every static entry point called from native code reaches the
 * activity through it, so it must run first. Native code sends JSON commands or integer event
 * codes, which are decoded here and passed to SDKAgent, Iap or UMGameAgent/MobclickAgent, with ad
 * display posted to the UI thread. Billing results and rewards return through the native methods,
 * posted to the GL thread. Activity lifecycle calls are forwarded to the SDKs, and the static
 * pause time and ad flag decide whether a splash ad shows on resume.
 */
package com;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.telmeren.Iap;
import com.taprun.bubblefarm.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.ralvodex.ads.model.AdBase;
import com.ralvodex.sdk.AdListener;
import com.ralvodex.sdk.ExitListener;
import com.ralvodex.sdk.GDPRListener;
import com.ralvodex.sdk.InitCallback;
import com.ralvodex.sdk.SDKAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameJavaHelper {
	//static
    public static String TAG = "GameAdHelper";

    /**
     * Seconds since the epoch, recorded by onPause and compared against the current time in
     * onResume.
     */
    public static long mPauseTimer = 0;
	/**
	 * Starts true and is cleared once the game requests a banner, native, splash or interstitial
	 * ad; while it stays true, onResume shows no splash.
	 */
	public static boolean mhasRemoveAds = true;
	//static method
        
	public static int onCallFromGame(String cmd) {
		// The "call" field selects the action. Returns 0 once the fields parse, including for
		// unknown calls, and -1 when the JSON or a required field fails.
		Log.e(TAG, "onCallFromGame " + cmd);
		try {
			JSONObject jobj = new JSONObject(cmd);

			String call = jobj.getString("call");

			if (call.equals("showNative")) {
				mhasRemoveAds = false;
				int width = jobj.getInt("width");
				int height = jobj.getInt("height");
				int pointX = jobj.getInt("x");
				int pointY = jobj.getInt("y");
				float density = GetScreenDessity();

				int sw = GetScreenWidth();
				int sh = GetScreenHeight();

                // scale from the 480x800 design resolution to screen pixels
                int p_width = width * sw / 480;
                int p_height = height * sh / 800;
                // The y value is treated as the ad's centre, so half the scaled height is
                // subtracted to get its top; on a 1080x1920 screen, height 100 and y 400 give
                // p_height 240 and p_pointY 960-120=840.
                int p_pointY = pointY * sh / 800 - p_height / 2;

				// In the same UI-thread task the banner is hidden first, then the native ad is
				// shown at the scaled size and top offset.
				sHelper.mainAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SDKAgent.hideBanner(sHelper.mainAct);
						SDKAgent.showNative(sHelper.mainAct, p_width, p_height, -1, p_pointY, "main");
					}
				});
			}
			else if (call.equals("hideNative")) {
				sHelper.mainAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SDKAgent.hideNative(sHelper.mainAct);
					}
				});
			}
			else if(call.equals("showBanner"))
			{
				mhasRemoveAds = false;
				sHelper.mainAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SDKAgent.showBanner(sHelper.mainAct);
					}
				});
			}
			else if(call.equals("hideBanner"))
			{
				sHelper.mainAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SDKAgent.hideBanner(sHelper.mainAct);
					}
				});
			}
			else if(call.equals("removeAds"))
			{
			}
			return 0;
		} catch (Exception e) {
			Log.e(TAG, "onCallFromGame " + cmd + " exception:" + e.getMessage());
			return -1;
		}
	}

	/**
	 * Code 1 checks the "gift" interstitial and 2 checks the "main" video; any other code returns
	 * 0 without asking the SDK, though the log labels it video.
	 */
	public static int getAdState(int a) {
		int b = 0;
		String cmd = "main";
		if (a == 1) {
			cmd = "gift";
			if (SDKAgent.hasInterstitial(cmd))
				b = 1;
		} else if (a == 2) {
			if (SDKAgent.hasVideo(cmd))
				b = 1;
		}
		Log.d("GameAdHelper", " getAdState " + (a == 1 ? "interstial" : "video") + " return:" + (b == 1 ? " ok " : " fail"));
		return b;
	}

	public static int getSocialState() {
		int ret = 0;
		Log.d("GameAdHelper", " getSocialState " + " return:" + (ret == 1 ? " ok " : " not sigh"));
		return ret;
	}

	public static void onPlayEvent(int eid, String key, String val) {
		// Ids of 1000 and above are billing requests run on the calling thread, decoded as
		// eid-1000; for example, 1003 looks up the local price of product key. Lower ids go to
		// onSocialEvent on the UI thread, which only logs them.
		Log.d("GameAdHelper", "onPlayEvent eid= " + eid + " key = " + key + " val = " + val);
		if (eid >= 1000) { // 1002: call billing 1003: call price
			int id = eid - 1000;
			switch (id) {
			case 2: {
				Iap.inst.DoBilling(key, val);
                break;
            }
			case 3: {
				String price = Iap.inst.GetIAPLocalInfo(key);
				if (price == "") {
					price = "Network error!";
				}
				Log.d("GameAdHelper", " key = " + key + " price = " + price);
				// val must be numeric: parseInt throws NumberFormatException otherwise, and
				// nothing in this method catches it.
				onIAPProdectsCall(3, price, Integer.parseInt(val));
                break;
			}
			default:
				break;
			}
		} else {
			sHelper.mainAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sHelper.onSocialEvent(eid, key, val);
				}
			});
		}
	}

	/**
	 * event is final so the anonymous Runnable can capture it for onAdEvent1 on the UI thread.
	 */
	public static void onAdEvent(final int event) {
		sHelper.mainAct.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sHelper.onAdEvent1(event);
			}
		});
	}

	public static void onStatisticsEvent(String cmd) {
		// Dispatches on "name" to the analytics SDKs; any parse error or missing field is logged
		// and the event is dropped.
		Log.e(TAG, "callEvent " + cmd);
		try {
			HashMap<String, String> paramap = new HashMap<String, String>();

			JSONObject jobj = new JSONObject(cmd);
			String name = jobj.getString("name");
			if (name.equals("TRACK_START_LEVEL")) {
				UMGameAgent.startLevel(jobj.getString("values"));
			} else if (name.equals("TRACK_CLEAR_LEVEL")) {
				UMGameAgent.finishLevel(jobj.getString("values"));
			} else if (name.equals("TRACK_FAILD_LEVEL")) {
				UMGameAgent.failLevel(jobj.getString("values"));
			} else if (name.equals("TRACK_USE_PROP")) {
				UMGameAgent.use(jobj.getString("propname"), Integer.parseInt(jobj.getString("val1")), Integer.parseInt(jobj.getString("val2")));
			} else if (name.equals("TRACK_IAP_BUY")) {
				String propname = jobj.getString("propname");
				// val1 is read in hundredths, so "199" gives a price of 1.99.
				float price = Integer.parseInt(jobj.getString("val1"))/100.0f;
				int count = Integer.parseInt(jobj.getString("val2"));
				UMGameAgent.pay(price, count, 1);
				paramap.put("IAP Name", propname); 
				UMGameAgent.onEvent(sHelper.mainAct, name, paramap);
			} else if (name.equals("TRACK_BUY_PROP") || name.equals("TRACK_BUY_TILI")) {
				// Only the first element of "values" is used, and its val1 becomes the event's
				// numeric value.
				JSONArray arr = jobj.getJSONArray("values");
				JSONObject childJObj = arr.getJSONObject(0);
				paramap.put(childJObj.getString("key"), childJObj.getString("val"));
				int value = Integer.parseInt(childJObj.getString("val1"));
				MobclickAgent.onEventValue(sHelper.mainAct, name, paramap, value);
			} else { // custom event
				// Every element's key/val pair goes into the map; a repeated key keeps the last
				// value.
				JSONArray arr = jobj.getJSONArray("values");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject childJObj = arr.getJSONObject(i);
					paramap.put(childJObj.getString("key"), childJObj.getString("val"));
				}
				MobclickAgent.onEvent(sHelper.mainAct, name, paramap);
			}
		} catch (Exception e) {
			Log.d(TAG, "callEvent " + cmd + " exception:" + e.getMessage());
		}
	}

	public static void callFaceBook(String ID) {
		try {
			// The ID string is opened as a URI with ACTION_VIEW; a missing handler or a bad URI is
			// only logged.
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
			facebookIntent.setData(Uri.parse(ID));
			sHelper.mainAct.startActivity(facebookIntent);
		} catch (Exception e) {
			Log.e(TAG, "callFaceBook  exception:" + e.getMessage());
		}
	}

	public static void onSocial(String cmd) {
		Log.d("onSocial", cmd);
	}
	@SuppressWarnings("unused")
	public void onSocialRet(String cmd) {

		mainAct.runOnGLThread(new Runnable() {
			public void run() {
			}
		});

	}
	@SuppressWarnings("unused")
	public void onSocialCall(int i, String s, int j) {
		// i and s are ignored; j is reported to the game as the flag of function 0 on the GL
		// thread.
		onGameCallInGameThread(0, j);
	}

    /**
     * Set by the constructor; the static methods dereference it, so calling them earlier throws
     * NullPointerException.
     */
    public static GameJavaHelper sHelper = null;
    public Cocos2dxActivity mainAct = null;

	public SDKAgent AdPlugin;
	public static final String GOOGLE_MARKET_PREFIX = "market://details?id=";

	public GameJavaHelper(Cocos2dxActivity main) {
        sHelper = this;


		// mainAct has to be set before initAd, which passes it to the ad SDK.
		mainAct = main;
		initAd();
		ArrayList<String> id=new ArrayList<String>();
		id.add("iap_coin_01");
		id.add("iap_coin_02");
		id.add("iap_coin_03");
		id.add("iap_coin_04");
		id.add("iap_coin_05");
		id.add("iap_gift_01");
		id.add("iap_gift_02");
		id.add("iap_gift_03");

		Iap.inst.setPids(id);

		Iap.inst.setCallback(new Iap.Callback() {
		@Override
		public void onCall(final String op, final int rc, final String val) {
			// Results go to native code on the GL thread: 1 means init, carrying the product count
			// (0 on failure); 2 means buy, carrying the parsed pid. The middle argument is 1 when
			// rc is 0 and 0 otherwise.
			if(op=="buy" && val!=null)
			{
				final int pid=Integer.parseInt(val);
				mainAct.runOnGLThread(new Runnable() {
					public void run() {
						if(rc==0){						
							onIAPResoultCall(2,1,pid);
						}else {
							onIAPResoultCall(2,0,pid);
						}
					}
				});
			}else if(op=="init"){
				final int productnum=Integer.parseInt(val);
				mainAct.runOnGLThread(new Runnable() {
					public void run() {
						if(rc==0)
						{
							onIAPResoultCall(1,1,productnum);
						}else
						{
							onIAPResoultCall(1,0,0);
						}
					}
				});
			}
		}
		});

		// Billing init comes after the product list and callback are set, so its "init" result
		// reaches the callback above.
		Iap.inst.InitBillData(main, main.getString(R.string.base64EncodedPublicKey));
    	UMGameAgent.init(main);

    }

	public void initAd() {
		// Listeners are registered before onCreate, and ads start loading only when the SDK's init
		// callback reaches onEnd.
		SDKAgent.setDebug(false);
		SDKAgent.setGDPRListener(new GDPRListener() {
			@Override
			public void agree() {
			}
			
			@Override
			public void disagree() {
			}
		});
		SDKAgent.setAdListener(new AdListener()
      	{
      		@Override
    		public void onAdClicked(AdBase ad){
    		}
    		@Override
    		public void onAdClosed(AdBase ad){
    		}
    		 
    		@Override
    		public void onAdError(AdBase ad, final String msg, final Exception e){
    		}

    		@Override
    		public void onAdNoFound(AdBase ad){
    		}

    		@Override
    		public void onAdLoadSucceeded(AdBase ad){
    		}

    		@Override
    		public void onRewarded(AdBase ad){			
				super.onRewarded(ad);
				// A completed rewarded ad is reported as game function 1 with flag 1 on the GL
				// thread.
				onGameCallInGameThread(1,1);
    		}
      	});

		SDKAgent.setDelayLoadAdsTime(0);

    	SDKAgent.onCreate(mainAct, new InitCallback()
      	{
      		@Override
			public void onStart(){
			}
      		@Override
			public void onEnd(){
      			SDKAgent.onLoadAds(mainAct);
      	 	}
        });

	}

	public void onAdEvent1(int event) {
		// Codes 1 to 4 show a splash or interstitial and clear mhasRemoveAds. Code 5 shows the
		// exit dialog, 7 hides the native ad, and 11 opens the store page. Codes 14, 16 and 17
		// show the "main" video, 15 shows the "gift" interstitial, and any other code does
		// nothing.
		Log.e("GameAdHelper", " onAdEvent:" + event);
		switch (event) {
		case 1: {
			mhasRemoveAds = false;
			SDKAgent.showSplash("launch");
			break;
		}
		case 2: {
			mhasRemoveAds = false;
			SDKAgent.showInterstitial("pause");
			break;
		}
		case 3: {
			mhasRemoveAds = false;
			SDKAgent.showInterstitial("success");
				break;
			}
		case 4: {
			mhasRemoveAds = false;
			SDKAgent.showInterstitial("failed");
			break;
		}
		case 5: {
			SDKAgent.showExit(sHelper.mainAct, new ExitListener() {

				@Override
				public void onNo() {

				}

				@Override
				public void onExit() {
					SDKAgent.exit(sHelper.mainAct);

				}
			});
			break;
		}
		case 7: {
			SDKAgent.hideNative(sHelper.mainAct);
			break;
		}
		case 11: { // open this app in Google Play
			viewInMarket(this.mainAct, mainAct.getPackageName(), null);
			break;
		}
		case 14: {
			SDKAgent.showVideo("main");
			break;
		}
		case 15: {
			if (SDKAgent.hasInterstitial("gift")) {
				SDKAgent.showInterstitial("gift");
			} else {
				SDKAgent.showInterstitial("gift");
			}
			// The game is notified right after the show call, without waiting for the ad to close.
			onGameCallInGameThread(2, 1);
			break;
		}
		case 16: {
			SDKAgent.showVideo("main");
			break;
		}
		case 17: {
			SDKAgent.showVideo("main");
			break;
		}
		default:
			break;
		}
	}

	// game call
	public static native void onIAPResoultCall(int priceOrBill,int isTrue,int pid);
	public static native void onIAPProdectsCall(int op,String Detail,int pid);
	public static native void onGameCall(int call, int flag);

	public void onGameCallInGameThread(final int functionid, final int flag) {
		// Posts to the GL thread, so onGameCall runs on the game's thread rather than the
		// caller's.
		mainAct.runOnGLThread(new Runnable() {
			public void run() {
				onGameCall(functionid, flag);
			}
		});
	}

	// static method

	public static int GetScreenWidth() {
		// These display readers use sHelper's activity, so they need the constructor to have run.
		return sHelper.mainAct.getResources().getDisplayMetrics().widthPixels;
	}

	public static int GetScreenHeight() {
		return sHelper.mainAct.getResources().getDisplayMetrics().heightPixels;
	}

	public static float GetScreenDessity() {
		return sHelper.mainAct.getResources().getDisplayMetrics().density;
	}

	public static void viewInMarket(Context context, String packageName, String packageToOpenIn) {

		// packageToOpenIn, when not null, limits which app may handle the URI; if no app can,
		// ActivityNotFoundException is swallowed.
		String url = GOOGLE_MARKET_PREFIX + packageName;

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setData(Uri.parse(url));

        if (packageToOpenIn != null) {

            intent.setPackage(packageToOpenIn);

        }

        try {

            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
        }
    }



	// public method
	public void onSocialEvent(int eid, String key, String val) {
		Log.e("GamePlayHelper", "onSocialEvent eid:" + eid + " key:" + key + " val:" + val);
	}

	public void onResume() {
		UMGameAgent.onResume(sHelper.mainAct);
		SDKAgent.onResume(sHelper.mainAct);
		// Paused at t=1000 s and resumed at t=1021 s gives 21 > 20, so the "switchin" splash shows
		// if an ad was requested earlier. Before any onPause, mPauseTimer is 0, so the elapsed
		// value is the whole epoch time.
		if ((System.currentTimeMillis() / 1000 - mPauseTimer) > 20 && !mhasRemoveAds) {
			SDKAgent.showSplash("switchin");
		}
	}

	public void onPause() {
		UMGameAgent.onPause(sHelper.mainAct);
		SDKAgent.onPause(sHelper.mainAct);
		mPauseTimer = System.currentTimeMillis() / 1000;
	}

	public void onDestroy() {
		SDKAgent.onDestroy(sHelper.mainAct);
	}

	public void onBackPressed() {
		// Only onExit ends the app through SDKAgent.exit; onNo leaves the game running.
		SDKAgent.showExit(mainAct, new ExitListener() {

			@Override
			public void onNo() {

			}

			@Override
			public void onExit() {
				SDKAgent.exit(mainAct);

			}
		});
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded so the billing flow receives the purchase activity's result.
		Iap.inst.onActivityResult(requestCode, resultCode, data);
	}

	public void onStart() {
	}

	public void onStop() {
	}

}
