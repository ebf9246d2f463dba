/*
 * Wraps an IabHelper in a NativeActivity, but the billing calls take no listeners. Each call is
 * posted to the UI thread with runOnUiThread, and its result goes back into native code through
 * the nativeOn methods, which are declared here and implemented through JNI. initializeIAB must
 * run first to create mHelper; its setup callback sets mIsIabAvailable, which canMakePayment
 * reads, and the optional listener receives the same flag. onActivityResult passes purchase
 * results to the helper, and onDestroy disposes the helper and clears the field.
 */
package jp.obririx.android.common.iab;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

/**
 * InAppBillingを見るアプリを簡単に作成するためのActivityです。
 */
public class KonamiIabBaseNativeActivity extends NativeActivity {

	/** デバッグTAG */
	public static final String TAG = KonamiIabBaseNativeActivity.class.getSimpleName();

	/** RequestCode (独自定義) */
	static final int RC_IAB_REQUEST = 10573;

	/** IabHelper */
	protected IabHelper mHelper;

	/** IAB Is Available */
	protected boolean mIsIabAvailable;

	/*
	 * 
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts false on every creation; only a successful setup callback sets it to true.
		mIsIabAvailable = false;
	}

	/*
	 * 
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions from dispose are swallowed so that the field is still cleared, which the
		// setup callback and onActivityResult rely on.
		try {
			if (mHelper != null) mHelper.dispose();
		} catch (Exception e) {
		}
		mHelper = null;
	}

	/*
	 * 
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper sees every result first, including the purchase flow started with
		// RC_IAB_REQUEST; unhandled results, or all results once mHelper is null, reach the
		// default handling.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 初期化処理<br />
	 * 
	 * @param base64EncodedPublicKey
	 * @param isDebug
	 */
	protected void initializeIAB(String base64EncodedPublicKey, boolean isDebug, final KonamiIabInitializationFinishedListener listener) {

		// Replaces mHelper, which every billing method below dereferences, so this must run before
		// any of them.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(isDebug);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// The listener also hears false on failure, so every setup outcome produces one
				// listener call.
				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
					return;
				}

				// チェック
				if (mHelper == null) {
					mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
					return;
				}

				mIsIabAvailable = true;
                listener.onInitializationFinished(mIsIabAvailable);
			}
		});
	}

    /**
     * 初期化処理<br />
     *
     * @param base64EncodedPublicKey
     * @param isDebug
     */
    protected void initializeIAB(String base64EncodedPublicKey, boolean isDebug) {

        // Runs the same setup without a listener, so the outcome can only be polled through
        // canMakePayment.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(isDebug);

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    mIsIabAvailable = false;
                    return;
                }

                // チェック
                if (mHelper == null) {
                    mIsIabAvailable = false;
                    return;
                }

                mIsIabAvailable = true;

            }
        });
    }


	/*
	 * ---------- public ----------
	 */

	/**
	 * 支払いの利用が出来るかをチェックします
	 * 
	 * @return boolean true : 可 / false : 不可
	 */
	public boolean canMakePayment() {
		return mIsIabAvailable;
	}

	/**
	 * Subscription（定期購読）をサポートしているかどうか
	 * 
	 * @return boolean
	 */
	public boolean isSubscriptionsSupported() {
		// Returns false before initializeIAB and after onDestroy instead of calling into a missing
		// helper.
		return mHelper == null ? false : mHelper.subscriptionsSupported();
	}

	/**
	 * アイテムの購入
	 * 
	 * @param sku
	 * @param developerPayload
	 */
	public void buyItem(final String sku, final String developerPayload) {
		// Native code may call this from its own thread; runOnUiThread runs the helper call on the
		// UI thread, and this method returns without waiting for the purchase.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.launchPurchaseFlow(KonamiIabBaseNativeActivity.this, sku, RC_IAB_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						// The purchase result comes in through onActivityResult and is then passed
						// to native code here.
						nativeOnBuyFinished(result, info);
					}
				}, developerPayload);
			}
		});
	}

	/**
	 * インベントリ（持ってるアイテム）の取得
	 */
	public void getInventory() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						// Only the purchase list from the inventory reaches native code.
						nativeOnGetInventoryFinished(result, inv.getAllPurchases());
					}
				});
			}
		});
	}

	/**
	 * アイテム情報の取得
	 * 
	 * @param skus
	 */
	public void getItemDetails(final String[] skus) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "getItemDetails[Array]");

				// The SKU list is built inside the Runnable, on the UI thread, from the captured
				// array.
				List<String> skulist = Arrays.asList(skus);

				mHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						List<SkuDetails> skudetails = new ArrayList<SkuDetails>();

						if (result.isSuccess()) {
							// Keeps the requested order and skips SKUs without details: for {"a",
							// "b", "c"} where "b" is unknown, native code gets [a, c]. On failure
							// it gets an empty list.
							for (String sku : skus) {
								SkuDetails d = inv.getSkuDetails(sku);
								if (d != null) skudetails.add(d);
							}
						}

						nativeOnGetItemDetailsFinished(result, skudetails);
					}
				});
			}
		});
	}

	/**
	 * アイテム情報の取得
	 * 
	 * @param sku
	 */
	public void getItemDetail(final String sku) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				List<String> skus = new ArrayList<String>();
				skus.add(sku);

				mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						List<SkuDetails> details = new ArrayList<SkuDetails>();

						// Native code gets an empty list on failure or for an unknown SKU;
						// otherwise it gets a list holding that one entry.
						if (result.isSuccess()) {
							SkuDetails d = inv.getSkuDetails(sku);
							if (d != null) details.add(d);
						}

						nativeOnGetItemDetailsFinished(result, details);
					}
				});
			}
		});
	}

	/**
	 * アイテムの消費
	 * 
	 * @param purchase
	 */
	public void consumeItem(final Purchase purchase) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						// The helper's (purchase, result) order is swapped to match
						// nativeOnConsumeFinished.
						nativeOnConsumeFinished(result, purchase);
					}
				});
			}
		});
	}

	/*
	 * ---------- native ----------
	 */

	public native void nativeOnBuyFinished(IabResult result, Purchase purchase);

	public native void nativeOnConsumeFinished(IabResult result, Purchase purchase);

	public native void nativeOnGetInventoryFinished(IabResult result, List<Purchase> purchaseList);

	/**
	 * itemList follows the order of the requested SKUs and is empty when the query failed.
	 */
	public native void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> itemList);
}
