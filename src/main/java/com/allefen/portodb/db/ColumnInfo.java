/*
 * Adds table data to a column: the owning table id and, for relationship columns, the related
 * table, column id, type and digest.
 */
package com.allefen.portodb.db;

public class ColumnInfo extends BaseColumnInfo {

	public final int table;
	public final int relTable;
	public final int relId;
	public final DataType relType;
	public final String relDigest;
	
	/**
	 * A plain column: relationship fields are set to -1 or null.
	 */
	public ColumnInfo(int table, int id, String name, DataType type, int pos, int count) {
		super(table, id, name, type, pos, count);
		this.table = table;
		this.relTable = -1;
		this.relId = -1;
		this.relType = null;
		this.relDigest = null;
	}
	
	public ColumnInfo(int table, int id, String name, int pos, int count, int relTable, int relId, DataType relType, String relDigest) {
		// The type is always RELATIONSHIP for this constructor.
		super(table, id, name, DataType.RELATIONSHIP, pos, count);
		this.table = table;
		this.relTable = relTable;
		this.relId = relId;
		this.relType = relType;
		this.relDigest = relDigest;
	}
}
