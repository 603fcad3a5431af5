/* Xiaomi game SDK stand-in: the purchase of a product, kept for the stand-in's caller to read. */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
	public int count;
	public String cpOrderId;
	public String productCode;

	/**
	 * The amount is dropped here; the real class keeps it.
	 */
	public void setAmount(int amount) {
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setCpUserInfo(String cpUserInfo) {
	}
}
