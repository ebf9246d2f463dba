/*
 * Parses one product entry of the store's details JSON: productId is required and a missing one
 * throws JSONException, while price and title fall back to empty strings.
 */
package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mTitle;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}
}
