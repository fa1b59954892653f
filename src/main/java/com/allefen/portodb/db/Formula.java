/*
 * Holds SQL operator, function, aggregate and constant templates as plain text, where # marks an
 * operand slot and ", ..." a repeatable argument list.
 */
package com.allefen.portodb.db;

public class Formula {

	public static final String[] BINARY = new String[] {"# = #", "# <> #", "# like #", "# in (#, #, ...)", "# and #", "# or #",
															"# < #", "# <= #", "# > #", "# >= #",
															"# + #", "# - #", "# * #", "# / #", "# || #"};
	public static final String[] UNARY = new String[] {"not #", "- #", "# is null", "# is not null"};
	public static final String[] FUNCTION = new String[] {"abs(#)", "coalesce(#, #, ...)", "length(#)", "lower(#)",
													"max(#, #, ...)", "min(#, #, ...)", "random()", "replace(#, #, #)", "round(#)", "round(#, #)",
													"substr(#, #)", "substr(#, #, #)", "trim(#)", "trim(#, #)", "upper(#)"};
	/**
	 * count(*) has no operand slot, unlike count(#).
	 */
	public static final String[] AGGREGATE = new String[] {"avg(#)", "count(#)", "count(*)", "group_concat(#)", "group_concat(#, #)", "max(#)", "min(#)", "sum(#)", "total(#)"};
	public static final String[] CONSTANTS = new String[] {"null", "current_time", "current_date", "current_timestamp",};
}
