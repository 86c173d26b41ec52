package com.company.product;

public class PlatformConstants {
	/** A product that refreshed system.product.alive within this many seconds still uses the database. */
	public static final int DB_ALIVE_IN_SECONDS = 60;
}
