/*
 * Wraps Google Play's In-app Billing version 3 service behind callbacks. startSetup binds the
 * service, and the connection callback sets mService, which every later store call goes through;
 * before setup, after a disconnect or after dispose it is null, and the calls report
 * BILLING_RESPONSE_RESULT_ERROR. A purchase runs in two halves: launchPurchaseFlow stores the
 * request code and listener, and handleActivityResult, fed the activity's result, matches them,
 * checks the store's signature and tells the listener once. Inventory and consume calls block on a
 * new thread and post their result back through mMainHandler.
 */
package jp.obririx.android.common.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play の In-app Billing (API version 3) とのやりとり: setup, the purchase flow, owned
 * purchases, product details and consumption. A purchase is accepted only when the store's
 * signature verifies against the app's public key. Async calls talk to the service off the main
 * thread and give their listener the result on the main thread.
 */
public class IabHelper {

	/**
	 * Codes as the billing service returns them; responseCode maps an absent code to OK, and
	 * IabResult.isSuccess compares against BILLING_RESPONSE_RESULT_OK.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/** IabHelper's own code: the store's signature does not verify against the public key. */
	public static final int IABHELPER_VERIFICATION_FAILED = -1;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final Context mContext;
	private final String mBase64PublicKey;
	/**
	 * Bound to the main looper, so the async listeners run on the main thread whichever thread
	 * built the helper.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * volatile because the connection callback sets it on the main thread while the worker threads
	 * of queryInventoryAsync and consumeAsync read it.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mSubscriptionsSupported;
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult; only one flow is tracked, so a
	 * second launch before the first returns replaces the listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mBase64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds to Google Play's billing service and checks that in-app billing is supported. The
	 * listener hears once, on the main thread.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Asking first whether any service answers the bind intent lets setup fail synchronously,
		// before startSetup returns, on a device without the store.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				String packageName = mContext.getPackageName();
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// The && short-circuits, so subscriptions are asked about only when in-app
					// items are supported; otherwise mSubscriptionsSupported stays false.
					mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
							&& mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					// The result carries the in-app code, so setup reports success even when only
					// subscriptions are unsupported.
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "In-app billing is not supported.");
				} catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing service failed: " + e);
				}
				logDebug("Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				// The listener is not told; calls made after this fail in their catch blocks.
				mService = null;
			}
		};
		// false means no connection callback will follow, so the listener hears here; on true it
		// hears later from onServiceConnected.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service could not be bound."));
		}
	}

	/** Unbinds from the billing service; the helper is not used after this. */
	public void dispose() {
		// Nulling the fields afterwards makes a second dispose do nothing.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * Starts the store's purchase screen for result with requestCode; the activity hands that
	 * result to handleActivityResult, which tells the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// With mService still null this throws NullPointerException, which the catch below
			// turns into an error result.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = responseCode(buyIntentBundle);
			// A refused buy intent, such as for an unknown product, goes straight to the listener
			// with the store's code and no purchase; no flow is started.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts, because handleActivityResult can match the result
			// only against these.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// not set up, the service gone, or the flow could not be sent
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase flow failed: " + e), null);
		}
	}

	/**
	 * @return true when the result is the purchase flow's and was handed to its listener
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or with no flow pending, are left for the caller to
		// handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before calling out, so the listener hears at most once even if the same result
		// arrives again.
		mPurchaseListener = null;

		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : responseCode(data.getExtras());
		// Example: the user backs out, so resultCode is RESULT_CANCELED while the extras carry no
		// code; the OK from responseCode becomes USER_CANCELED (1). A non-OK store code is kept as
		// is.
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		IabResult result;
		Purchase purchase = null;
		if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Purchase did not complete.");
		} else {
			// A missing extra makes verifiedPurchase return null, so the result is
			// IABHELPER_VERIFICATION_FAILED, not a purchase.
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
					data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase == null
					? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
					: new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
		}
		logDebug("Purchase: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * The purchases the user owns and, with querySkuDetails, the details of moreSkus. The listener
	 * gets an Inventory even on failure.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// Created before the calls so the listener always gets it, partly filled when a
				// later step fails.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// Product details are asked for only after the purchases succeed; a failure
					// there replaces the result but keeps the purchases already added.
					if (result.isSuccess() && querySkuDetails) result = querySkuDetails(moreSkus, inv);
				} catch (Exception e) {
					// Catches RemoteException and also a null mService or null moreSkus, which
					// throw NullPointerException.
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Inventory query failed: " + e);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}, TAG).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token identifies what is consumed; a null purchase throws here and is
					// reported as an error with a null purchase.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Consumed " : "Unable to consume ") + purchase.getSku() + ".");
				} catch (Exception e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Consume failed: " + e);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, TAG).start();
	}

	/**
	 * Each reply may carry INAPP_CONTINUATION_TOKEN, which is passed back to fetch the next page;
	 * the loop ends when a reply has none.
	 */
	private IabResult queryPurchases(Inventory inv) throws RemoteException {
		String continuationToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
					continuationToken);
			int response = responseCode(owned);
			// A failing page returns at once, keeping purchases from earlier pages in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Unable to query purchases.");
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data i goes with signature i; a purchase that fails to verify is left out without
			// failing the query.
			for (int i = 0; i < purchaseData.size(); i++) {
				Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
				if (purchase != null) inv.addPurchase(purchase);
				else Log.w(TAG, "Owned purchase left out: its signature does not verify.");
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
	}

	private IabResult querySkuDetails(List<String> skus, Inventory inv) throws Exception {
		Bundle query = new Bundle();
		// Copied into an ArrayList because the bundle needs one.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = responseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Unable to query product details.");
		// Unknown products are simply absent from DETAILS_LIST, so Inventory.getSkuDetails returns
		// null for them.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details refreshed.");
	}

	/** The purchase, or null when the signature does not verify against the public key. */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		try {
			// Verifies SHA1withRSA over the purchase JSON's bytes; the base64 X.509 key is decoded
			// again on every call.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(purchaseData) : null;
		} catch (Exception e) {
			// a missing or malformed key, purchase or signature
			return null;
		}
	}

	/** The store gives the code as an int or a long; none means OK. */
	private static int responseCode(Bundle b) {
		// A null bundle also maps to OK, which handleActivityResult offsets by checking
		// resultCode.
		Object code = b == null ? null : b.get(RESPONSE_CODE);
		// Number covers both Integer and Long; any other type throws ClassCastException.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
