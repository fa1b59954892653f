/*
 * Describes a view field: base column data plus owning view id and a formula string.
 */
package com.allefen.portodb.db;

public class FieldInfo extends BaseColumnInfo {

	public final int view;
	public final String formula;
	
	public FieldInfo(int view, int id, String name, DataType type, String formula, int pos, int count) {
		// The view id also fills the base class owner id.
		super(view, id, name, type, pos, count);
		this.view = view;
		this.formula = formula;
	}	
}
