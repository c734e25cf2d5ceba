/*
 * Gathers schema and table names as constants, with one nested class per table, so each name is
 * read as, for example, TableUtil.Sku.TABLE_NAME.
 */
package com.accenture.ssuserrulealgorithm.util;

public abstract class TableUtil {
	
	public static final String DB_SCHEMA = "public";
	/**
	 * Spark registers global temporary views under this schema, so their qualified names take this
	 * prefix.
	 */
	public static final String SPARK_GLOBAL_SCHEMA = "global_temp";
	
	private TableUtil() {}
	
	public static class SsUserRule {
		public static final String TABLE_NAME = "ss_user_rule";
	}

	public static class SsParam {
		public static final String TABLE_NAME = "ss_param";
	}

	public static class SsUserRuleParam {
		public static final String TABLE_NAME = "ss_user_rule_param";
	}

	public static class Item {
		public static final String TABLE_NAME = "item";
	}

	public static class Loc {
		public static final String TABLE_NAME = "loc";
	}

	public static class Sku {
		public static final String TABLE_NAME = "sku";
	}
}
