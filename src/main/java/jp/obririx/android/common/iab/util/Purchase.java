package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its JSON, with the product and the token that consumes it.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSku;
	private final String mToken;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
}
