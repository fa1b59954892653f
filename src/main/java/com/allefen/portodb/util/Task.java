/*
 * Base class for the app's background tasks: it narrows BaseTask's application to
 * PortoDbApplication and adds a shortcut that looks up a DataSource by database name.
 */
package com.allefen.portodb.util;

import com.allefen.lib.activity.BaseActivity;
import com.allefen.lib.util.BaseTask;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.db.DataSource;

public abstract class Task<T, A extends BaseActivity> extends BaseTask<T, A> {


	public Task(PortoDbApplication app, A act) {
		super(app, act);
	}
	
	@Override
	public PortoDbApplication getApp() {
		return (PortoDbApplication)super.getApp();
	}
	
	public DataSource getDataSource(String databaseName) {
		return getApp().getDataSource(databaseName);
	}

}
