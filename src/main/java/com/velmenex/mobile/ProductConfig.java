/*
 * One product element as parsed by BaseGameCenter, with defaults for missing attributes.
 */
package com.velmenex.mobile;

public class ProductConfig {
	public String id;
	public String payCode;
	public String description;
	public float price;
	public int amount;
	public int quantity;
	public String currency;
	public int priority;
	public String ext1;
	public String ext2;
}
