/*
 * Plain data for one purchase, passed to GameCenter.purchase.
 */
package com.velmenex.mobile;

public class Payment {
	public String identifier;
	public float amount;
	public String description;
	public String userId;
	public String userName;
	public int zoneId;
}
