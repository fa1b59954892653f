package com.allefen.portodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.allefen.lib.activity.BaseActivity;
import com.allefen.portodb.db.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives the app's screens as a user would: menus by their titles, dialogs by their buttons, and
 * the tasks run until the screen has their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * External storage reads as removed on this host until it is mounted. androidx's FileProvider
     * caches its roots for good, while each test here gets folders of its own.
     */
    @Before
    public void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected PortoDbApplication app() {
        return (PortoDbApplication) RuntimeEnvironment.getApplication();
    }

    /** Makes a database file as the app does, with no screen. */
    protected DataSource database(String name) {
        DataSource source = app().createDataSource(name);
        source.initialize();
        return source;
    }

    protected <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        A activity = controller.get();
        controllers.put(activity, controller);
        idle(activity);
        return activity;
    }

    /** Delivers a search to a singleTop screen, as the search bar does. */
    protected void search(Activity activity, String query) {
        controllers.get(activity).newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        idle(activity);
    }

    /** Runs the main looper until the activity has no task left. */
    protected void idle(Activity activity) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!(activity instanceof BaseActivity) || app().getTaskCount(((BaseActivity) activity).getId()) == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("tasks still running");
    }

    /** Hands the started screen's result back to the activity that asked for it. */
    protected <A extends Activity> A child(Activity parent, Class<A> type) {
        Intent intent = shadowOf(parent).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected void returnResult(Activity parent, Activity child) {
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(parent);
    }

    /** The picker is an outside app: the app asks for any openable file, and gets one back. */
    protected void pickFile(Activity activity, File picked) {
        pickFile(activity, Uri.fromFile(picked));
    }

    protected void pickFile(Activity activity, Uri picked) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent chooser = request.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle(activity);
    }

    /** The titled item of the options menu, as it stands after the menu is prepared again. */
    protected MenuItem item(Activity activity, int titleId) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity, shadowOf(activity).getOptionsMenu(), titleId);
    }

    protected void menu(Activity activity, int titleId) {
        MenuItem item = item(activity, titleId);
        assertTrue(item.getTitle() + " is hidden", item.isVisible());
        ((MenuBuilder) shadowOf(activity).getOptionsMenu()).performItemAction(item, 0);
        idle(activity);
    }

    /** Long-presses the view and picks the titled item of the context menu that it opens. */
    protected void contextMenu(Activity activity, View view, int titleId) {
        view.showContextMenu();
        pick(activity, titleId);
    }

    protected void listContextMenu(Activity activity, ListView list, String rowText, int titleId) {
        list.showContextMenuForChild(list.getChildAt(row(list, rowText)));
        pick(activity, titleId);
    }

    /** Taps the titled row of the menu dialog that is shown. */
    protected void pick(Activity activity, int titleId) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = dialog().getListView();
        click(activity, items, activity.getString(titleId));
    }

    private MenuItem find(Activity activity, Menu menu, int titleId) {
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Types into the dialog's text fields in order and presses OK. */
    protected void answer(Activity activity, String... texts) {
        AlertDialog dialog = dialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        ok(activity);
    }

    protected void ok(Activity activity) {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(activity);
    }

    /** The text of the latest dialog's message view, or of its title view when it has none. */
    protected String dialogText() {
        List<TextView> views = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), TextView.class, views);
        StringBuilder text = new StringBuilder();
        for (TextView view : views) {
            if (view.getVisibility() == View.VISIBLE) {
                text.append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }

    protected List<String> texts(ListView list) {
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<TextView> views = new ArrayList<>();
            collect(list.getChildAt(i), TextView.class, views);
            names.add(views.get(0).getText().toString());
        }
        return names;
    }

    protected int row(ListView list, String text) {
        int position = texts(list).indexOf(text);
        if (position < 0) {
            throw new AssertionError("no row " + text);
        }
        return position;
    }

    protected void click(Activity activity, ListView list, String text) {
        int position = row(list, text);
        list.performItemClick(list.getChildAt(position), position, position);
        idle(activity);
    }

    protected static <V extends View> void collect(View view, Class<V> type, List<V> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }

    protected byte[] readAll(Activity activity, Uri uri) throws Exception {
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
