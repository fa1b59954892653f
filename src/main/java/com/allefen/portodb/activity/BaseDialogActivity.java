/*
 * Base for dialog-themed activities. initialize refreshes the application's date-time helper,
 * reads settings, and applies the dark or light dialog theme and the configured language.
 * onRestart refreshes the helper again.
 */
package com.allefen.portodb.activity;

import com.allefen.lib.activity.BaseActivity;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.util.DateTimeHelper;
import com.allefen.portodb.util.Settings;

public abstract class BaseDialogActivity extends BaseActivity {
    protected final Settings settings = new Settings(this);

    @Override
    public PortoDbApplication getApp() {
        return (PortoDbApplication)super.getApp();
    }

    protected DateTimeHelper getDateTimeHelper() {
        return getApp().getDateTimeHelper();
    }

    @Override
    protected void initialize() {
        getApp().refreshDateTimeHelper();
        settings.readSettings(true);
        setTheme(settings.isDark() ? R.style.Dialog_Dark : R.style.Dialog_Light);
        changeLanguage(settings.language);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getApp().refreshDateTimeHelper();
    }
}
