package jp.obririx.android.common.iab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the purchases the user owns and the details of the products asked for.
 */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuDetails.put(details.getSku(), details);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	/** null when the store has no such product. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
