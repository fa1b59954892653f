/*
 * Runs a subclass's run() on an AsyncTask background thread and passes its result to finish() on
 * the UI thread, but only while the activity it belongs to is still reachable through a
 * WeakReference. The task registers with the application under that activity's id before it
 * starts. It deregisters when it ends or is cancelled. At each of these steps it publishes
 * progress so the current activity refreshes its menu and progress display.
 */
package com.allefen.lib.util;

import android.database.SQLException;
import android.os.AsyncTask;

import com.allefen.lib.BaseApplication;
import com.allefen.lib.activity.BaseActivity;

import java.lang.ref.WeakReference;

public abstract class BaseTask<T,A extends BaseActivity> extends AsyncTask<Void,Void,T> {

    private final BaseApplication application;
    private final String id;
    private WeakReference<A> activity = null;

    public abstract T run();

    public abstract void finish(T result);


    /**
     * The activity must be non-null. Its id is read once and kept, so removal uses the same id as
     * registration even after the reference is replaced or cleared.
     */
    public BaseTask(BaseApplication application,A activity) {

        super();
        this.application = application;
        this.id = activity.getId();
        this.activity = new WeakReference<>(activity);
    }

    public void execute() {

        // doInBackground ignores its parameters, so null varargs are passed.
        this.execute((Void[])null);
    }

    public A getActivity() {

        return (activity != null ? activity.get() : null);
    }

    public void setActivity(A activity) {

        if (this.getActivity() != activity){
            this.publishProgress();
            this.activity = new WeakReference<>(activity);
            this.publishProgress();
        }
    }

    public BaseApplication getApp() {

        return application;
    }

    @Override
    protected T doInBackground(Void... params) {

        return run();
    }

    protected void logException(SQLException e) {

        com.allefen.lib.util.Log.logException(getClass(),e);
    }

    @Override
    protected void onCancelled() {

        getApp().removeTask(id,this);
        // publishProgress is ignored once the task is cancelled; this runs on the UI thread
        this.onProgressUpdate();
    }

    @Override
    protected void onPostExecute(T result) {

        super.onPostExecute(result);
        try{
            BaseActivity activity = this.getActivity();
            if (activity != null){
                // finish is skipped when the activity has been collected, and the finally still
                // deregisters and refreshes if finish throws.
                finish(result);
            }
        }finally{
            getApp().removeTask(id,this);
            this.publishProgress();
        }
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        getApp().addTask(id,BaseTask.this);
        this.publishProgress();
    }

    @Override
    protected void onProgressUpdate(Void... values) {

        super.onProgressUpdate(values);
        BaseActivity activity = this.getActivity();
        if (activity != null){
            activity.invalidateOptionsMenuAndUpdateProgress();
        }
    }
}
