/*
 * View metadata: the id of its table and its fields typed as FieldInfo, stored here and in
 * baseColumns in the same order. The name-only constructor gives tableId -1 and no fields.
 */
package com.allefen.portodb.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ViewInfo extends BaseTableInfo {

	public final int tableId;
	public final Map<Integer, FieldInfo> fields;
	
	public ViewInfo(int id, int tableId, String name, Map<Integer, SortDirection> sort, int tablePage, int formPage, int options, int ver, ViewType view, Collection<FieldInfo> fields) {
		super(id, name, sort, tablePage, formPage, options, ver, view, new ArrayList<BaseColumnInfo>(fields));
		this.tableId = tableId;
		
		this.fields = new LinkedHashMap<Integer, FieldInfo>();
		for (FieldInfo field: fields)
			this.fields.put(field.id, field);
	}
	
	public ViewInfo(String name) {
		super(name);
		this.tableId = -1;
		this.fields = Collections.emptyMap();
	}
}
