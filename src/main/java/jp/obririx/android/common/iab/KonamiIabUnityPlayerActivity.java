/*
 * Wraps an IabHelper in a UnityPlayerActivity so that billing runs inside the Unity player's
 * activity. initializeIAB creates mHelper and starts setup; its callback sets mIsIabAvailable,
 * which callers can only learn through canMakePayment. Billing calls go straight to mHelper on the
 * caller's thread and forward each helper callback to the listener interfaces declared at the end,
 * reshaping the arguments on the way. onActivityResult passes purchase results to the helper, and
 * onDestroy disposes the helper and clears the field.
 */
package jp.obririx.android.common.iab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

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
public class KonamiIabUnityPlayerActivity extends UnityPlayerActivity {

	/** デバッグTAG */
	public static final String TAG = KonamiIabUnityPlayerActivity.class.getSimpleName();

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
	protected void initializeIAB(String base64EncodedPublicKey, boolean isDebug) {

		// Replaces mHelper, which the billing methods below dereference directly, so this must run
		// before any of them.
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
	 * @param listener
	 * @param developerPayload
	 */
	public void buyItem(String sku, final OnBuyFinishedListener listener, String developerPayload) {
		// The flow's result arrives through onActivityResult, which must keep passing results to
		// mHelper.
		mHelper.launchPurchaseFlow(this, sku, RC_IAB_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				listener.onBuyFinished(result, info);
			}
		}, developerPayload);

	}

	/**
	 * インベントリ（持ってるアイテム）の取得
	 * 
	 * @param listener
	 */
	public void getInventory(final OnGetInventoryFinishedListener listener) {
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// Only the purchase list from the inventory is passed on.
				listener.onGetInventoryFinished(result, inv.getAllPurchases());
			}
		});
	}

	/**
	 * アイテム情報の取得
	 * 
	 * @param skus
	 * @param listener
	 */
	public void getItemDetails(final String[] skus, final OnGetItemDetailsFinishedListener listener) {
		Log.d(TAG, "getItemDetails[Array]");

		List<String> skulist = Arrays.asList(skus);

		mHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				List<SkuDetails> skudetails = new ArrayList<SkuDetails>();

				if (result.isSuccess()) {
					// Walking the caller's array keeps its order and drops SKUs without details:
					// for {"a", "b", "c"} where "b" is unknown, the listener gets [a, c]. On
					// failure it gets an empty list.
					for (String sku : skus) {
						SkuDetails d = inv.getSkuDetails(sku);
						if (d != null) skudetails.add(d);
					}
				}

				listener.onGetItemDetailsFinished(result, skudetails);
			}
		});
	}

	/**
	 * アイテム情報の取得
	 * 
	 * @param sku
	 * @param listener
	 */
	public void getItemDetail(final String sku, final OnGetItemDetailsFinishedListener listener) {

		List<String> skus = new ArrayList<String>();
		skus.add(sku);

		mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				List<SkuDetails> details = new ArrayList<SkuDetails>();

				// The listener gets an empty list on failure or for an unknown SKU; otherwise the
				// list holds that one entry.
				if (result.isSuccess()) {
					SkuDetails d = inv.getSkuDetails(sku);
					if (d != null) details.add(d);
				}

				listener.onGetItemDetailsFinished(result, details);
			}
		});
	}

	/**
	 * アイテムの消費
	 * 
	 * @param purchase
	 * @param listener
	 */
	public void consumeItem(Purchase purchase, final OnConsumeFinishedListener listener) {
		mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				// The helper reports (purchase, result), and the order is swapped here to match
				// this class's listener.
				listener.onConsumeFinished(result, purchase);
			}
		});
	}

	/*
	 * ---------- public interfaces ----------
	 */

	/**
	 * アイテム購入のリスナー
	 * 
	 */
	public static interface OnBuyFinishedListener {
		public void onBuyFinished(IabResult result, Purchase purchase);
	}

	/**
	 * アイテム消費のリスナー
	 * 
	 */
	public static interface OnConsumeFinishedListener {
		public void onConsumeFinished(IabResult result, Purchase purchase);
	}

	/**
	 * インベントリ取得のリスナー
	 * 
	 */
	public static interface OnGetInventoryFinishedListener {
		public void onGetInventoryFinished(IabResult result, List<Purchase> purchaseList);
	}

	/**
	 * アイテム情報取得のリスナー
	 * 
	 */
	public static interface OnGetItemDetailsFinishedListener {
		public void onGetItemDetailsFinished(IabResult result, List<SkuDetails> itemList);
	}
}
