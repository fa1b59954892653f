/*
 * Table metadata with its digest and columns typed as ColumnInfo. The same columns go to the base
 * class as baseColumns and are also kept here in a LinkedHashMap keyed by id, so both maps share
 * order and objects.
 */
package com.allefen.portodb.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TableInfo extends BaseTableInfo {

	public final String digest;
	public final Map<Integer, ColumnInfo> columns;
	
	public TableInfo(int id, String name, String digest, Map<Integer, SortDirection> sort, int tablePage, int formPage, int options, int ver, ViewType view, Collection<ColumnInfo> columns) {
		super(id, name, sort, tablePage, formPage, options, ver, view, new ArrayList<BaseColumnInfo>(columns));
		this.digest = digest;
		
		this.columns = new LinkedHashMap<Integer, ColumnInfo>();
		for (ColumnInfo column: columns)
			this.columns.put(column.id, column);
	}
	
	/**
	 * A placeholder with no digest and no columns.
	 */
	public TableInfo(String name) {
		super(name);
		this.digest = null;
		this.columns = Collections.emptyMap();
	}
}
