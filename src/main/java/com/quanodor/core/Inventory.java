/*
 * Holds one Purchase and one SkuDetails per SKU, in the order each SKU was first added. IabHelper
 * fills it on a query thread, and the listener reads it afterwards.
 */
package com.quanodor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases and products that the store answered, kept by SKU.
 */
public class Inventory {

	/**
	 * Adding the same SKU again replaces the value but keeps its first position, as LinkedHashMap
	 * does.
	 */
	private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();
	private Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();

	public List<Purchase> getAllPurchases() {
		// Returns a copy, so changing the list leaves the inventory as it is.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
	public List<SkuDetails> getAllProducts() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}
	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
	public void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}
	void addSkuDetails(SkuDetails skuDetails) {
		mSkuMap.put(skuDetails.getSku(), skuDetails);
	}
}
