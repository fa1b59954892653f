/*
 * Holds the shared description of a column or field: owner id, own id, name, data type, position
 * and count.
 */
package com.allefen.portodb.db;

public class BaseColumnInfo {

	public final int baseTable;
	public final int id;
	public String name;
	public final DataType type;
	public int pos;
	public final int count;
	
	public BaseColumnInfo(int baseTable, int id, String name, DataType type, int pos, int count) {
		this.baseTable = baseTable;
		this.id = id;
		this.name = name;
		this.type = type;
		this.pos = pos;
		this.count = count;
	}
}
