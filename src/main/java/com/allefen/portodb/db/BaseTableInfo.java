/*
 * Describes a table or view: id, name, sort map, saved page per view type, option bits and columns
 * keyed by id. The full constructor derives page and locked; the name-only one makes a placeholder
 * with id -1 and no columns.
 */
package com.allefen.portodb.db;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseTableInfo {

	public static final int LOCKED = 1;
	
	public final int id;
	public final String name;
	public final Map<Integer, SortDirection> sort;
	public final int tablePage;
	public final int formPage;
	public final int page;
	public final int options;
	public final boolean locked;
	public int ver;
	public final ViewType view;
	public final Map<Integer, BaseColumnInfo> baseColumns;
	
	public BaseTableInfo(int id, String name, Map<Integer, SortDirection> sort, int tablePage, int formPage, int options, int ver, ViewType view, Collection<BaseColumnInfo> baseColumns) {
		this.id = id;
		this.name = name;
		this.sort = sort;
		this.tablePage = tablePage;
		this.formPage = formPage;
		// Any view other than TABLE or FORM, including null, gives 0; e.g. FORM with formPage 3
		// gives 3.
		this.page = view == ViewType.TABLE ? tablePage : (view == ViewType.FORM ? formPage : 0);
		this.options = options;
		// LOCKED is a bit index into options
		this.locked = (options & (1 << LOCKED)) != 0;
		this.ver = ver;
		this.view = view;
		
		// Keeps the given order; a repeated id keeps its first slot but holds the later column.
		this.baseColumns = new LinkedHashMap<Integer, BaseColumnInfo>();
		for (BaseColumnInfo baseColumn: baseColumns)
			this.baseColumns.put(baseColumn.id, baseColumn);
	}
	
	public BaseTableInfo(String name) {
		this.id = -1;
		this.name = name;
		this.sort = Collections.emptyMap();
		this.tablePage = 0;
		this.formPage = 0;
		this.page = 0;
		this.options = 0;
		this.locked = false;
		this.ver = -1;
		this.view = ViewType.TABLE;
		this.baseColumns = Collections.emptyMap();
	}
}
