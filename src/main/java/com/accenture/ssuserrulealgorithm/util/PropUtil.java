/*
 * Holds the property keys for the database connection URL, user name and password.
 */
package com.accenture.ssuserrulealgorithm.util;

public abstract class PropUtil {

	public static final String DB_URL = "url";
	public static final String DB_USERNAME = "user";
	public static final String DB_PASSWORD = "password";

	private PropUtil() {}
}
