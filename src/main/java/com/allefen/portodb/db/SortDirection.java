/*
 * Ascending or descending order, used as the values of the sort maps in table and view info.
 */
package com.allefen.portodb.db;

public enum SortDirection {

	ASC,
	DESC;
}
