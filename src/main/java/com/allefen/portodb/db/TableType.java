/*
 * Tells tables apart from views.
 */
package com.allefen.portodb.db;

public enum TableType {

	TABLE,
	VIEW;
}
