/*
 * Keeps a registry of background tasks keyed by activity id and hands each task the activity
 * currently shown under that id; it also offers locale, theme and file-location helpers. addTask
 * and removeTask maintain each id's list. attachActivity and detachActivity set or clear the
 * activity reference on every task under an id, and getTaskCount lets an activity tell whether it
 * is busy. All four task methods synchronize on one lock that guards the map. onCreate records the
 * startup locale so changeLanguage can return to it when given DEFAULT_LANGUAGE.
 */
package com.allefen.lib;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;

import com.allefen.lib.activity.BaseActivity;
import com.allefen.lib.util.BaseTask;
import com.allefen.lib.util.FileProvider;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public abstract class BaseApplication
  extends Application
{
  /**
   * Sentinel for changeLanguage meaning restore the locale captured at startup rather than a named
   * language.
   */
  public static final String DEFAULT_LANGUAGE = "default";
  
  /**
   * getSystemTheme returns only LIGHT_THEME or DARK_THEME, never this value.
   */
  public static final int DEFAULT_THEME = 0;
  
  public static final int LIGHT_THEME = 1;
  
  public static final int DARK_THEME = 2;
  
  /**
   * Task lists per activity id in insertion order; an id stays present only while its list is
   * non-empty, because addTask adds as it creates and removeTask drops emptied lists.
   */
  private final Map<String, Collection<BaseTask<?, ? extends BaseActivity>>> tasks;
  
  /**
   * Every read and write of tasks happens inside a synchronized block on this object.
   */
  private final Object lock;
  
  /**
   * First configured locale from onCreate; null before then or when the locale list was empty.
   */
  private Locale initialLocale;
  
  protected BaseApplication()
  {
    initialLocale = null;
    lock = new Object();
    tasks = new LinkedHashMap();
  }
  
  /**
   * Creates the list on the first task for pId; adding the same task twice stores it twice, and
   * removeTask then removes one copy per call.
   */
  public void addTask(final String pId, final BaseTask<?, ? extends BaseActivity> pTask)
  {
    synchronized (lock)
    {
      Collection<BaseTask<?, ? extends BaseActivity>> curTasks = tasks.get(pId);
      if (curTasks == null)
      {
        curTasks = new LinkedList<BaseTask<?, ? extends BaseActivity>>();
        tasks.put(pId, curTasks);
      }
      curTasks.add(pTask);
    }
  }
  
  /**
   * Dark only from API 30 with night mode set in uiMode; below API 30 the result is always light,
   * even in night mode.
   */
  public static int getSystemTheme(final Resources pResources)
  {
    if ((Build.VERSION.SDK_INT >= 30) && ((pResources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)) {
      return DARK_THEME;
    }
    return LIGHT_THEME;
  }
  
  /**
   * Points every task under pId at pActivity; an id with no tasks is a no-op.
   */
  public <T extends BaseActivity> void attachActivity(final String pId, final T pActivity)
  {
    synchronized (lock)
    {
      Collection<BaseTask<?, ? extends BaseActivity>> curTasks = tasks.get(pId);
      if (curTasks != null) {
        for (final BaseTask<?, ? extends BaseActivity> curTask : curTasks) {
          ((BaseTask<?, T>)curTask).setActivity(pActivity);
        }
      }
    }
  }
  
  /**
   * DEFAULT_LANGUAGE maps to the startup locale, or the JVM default if none was captured; any
   * other value becomes new Locale(pLanguage). The configuration is rewritten only when that
   * locale differs from the current first locale, so asking for "fr" while plain fr is active
   * changes nothing.
   */
  public void changeLanguage(final Activity pActivity, final String pLanguage)
  {
    final Resources resources = pActivity.getResources();
    final Configuration configuration = resources.getConfiguration();
    final Locale newLocale;
    if (pLanguage.equals(DEFAULT_LANGUAGE)) {
      newLocale = initialLocale != null ? initialLocale : Locale.getDefault();
    } else {
      newLocale = new Locale(pLanguage);
    }
    Locale locale;
    if (Build.VERSION.SDK_INT >= 24)
    {
      final LocaleList localeList = configuration.getLocales();
      // An empty list gives null, which never equals newLocale, so the update below always runs.
      locale = !localeList.isEmpty() ? localeList.get(0) : null;
    }
    else
    {
      locale = configuration.locale;
    }
    if (!newLocale.equals(locale))
    {
      if (Build.VERSION.SDK_INT >= 24) {
        configuration.setLocale(newLocale);
      } else {
        configuration.locale = newLocale;
      }
      // Resources looked up after this call use the new locale.
      resources.updateConfiguration(configuration,resources.getDisplayMetrics());
    }
  }
  
  /**
   * Clears each task's activity reference but leaves the tasks registered, so they still count in
   * getTaskCount until removeTask.
   */
  public void detachActivity(final String pId)
  {
    synchronized (lock)
    {
      Collection<BaseTask<?, ? extends BaseActivity>> curTasks = tasks.get(pId);
      if (curTasks != null) {
        for (final BaseTask<?, ? extends BaseActivity> curTask : curTasks) {
          curTask.setActivity(null);
        }
      }
    }
  }
  
  public File getDownloadsDirectory()
  {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }
  
  public File getExternalStorageDirectory()
  {
    return Environment.getExternalStorageDirectory();
  }
  
  public Uri getFileUri(final File pFile)
  {
    if (Build.VERSION.SDK_INT >= 24) {
      return FileProvider.getUriForFile(this, getPackageName() + ".provider", pFile);
    }
    return Uri.fromFile(pFile);
  }
  
  /**
   * Permissions each activity checks on refresh; null or an empty array means nothing is
   * requested.
   */
  public abstract String[] getPermissions();
  
  /**
   * Zero for an unknown id; BaseActivity treats any positive count as busy.
   */
  public int getTaskCount(final String pId)
  {
    synchronized (lock)
    {
      final Collection<BaseTask<?, ? extends BaseActivity>> curTasks = tasks.get(pId);
      return curTasks != null ? curTasks.size() : 0;
    }
  }
  
  /**
   * Captures the launch locale before any changeLanguage call alters the configuration.
   */
  public void onCreate()
  {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= 24)
    {
      final LocaleList localeList = getResources().getConfiguration().getLocales();
      if (!localeList.isEmpty()) {
        initialLocale = localeList.get(0);
      } else {
        initialLocale = null;
      }
    }
    else
    {
      initialLocale = getResources().getConfiguration().locale;
    }
  }
  
  /**
   * Removes one occurrence of pTask and drops the id once its list is empty; an unknown id or task
   * is ignored.
   */
  public void removeTask(final String pId, final BaseTask<?, ? extends BaseActivity> pTask)
  {
    synchronized (lock)
    {
      final Collection<BaseTask<?, ? extends BaseActivity>> curTasks = tasks.get(pId);
      if (curTasks != null)
      {
        curTasks.remove(pTask);
        if (curTasks.isEmpty()) {
          tasks.remove(pId);
        }
      }
    }
  }
}
