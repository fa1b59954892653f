/*
 * Lets the user view, replace, rotate, clear and save the image stored in one cell of a database
 * table. The cell is identified by database, table, column and row IDs plus a password read from
 * the launching intent. DisplayTask loads and decodes the stored bytes, ChooseImageTask decodes a
 * picked or photographed image at a reduced sample size, RotateImageTask turns the current bitmap,
 * and SaveImageAndExitTask writes the bitmap, or a null, back before the activity closes. Each
 * task's finish method calls back into the activity, ending in setImage or in closing the screen.
 * The bitmap shown in imageView is the one copy that rotate, save and configuration retention read
 * back, and the state that setImage sets decides which menu items are visible.
 */
package com.allefen.portodb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.util.Task;

import java.io.InputStream;

/**
 * Image-related activity.
 */
public class ImageSelectionActivity extends BaseFullScreenActivity {

    /*###########
      ## Types ##
      ###########*/

    /** Display mode. */
    private enum State {

        /** Invalid state - disabled menu. */
        INVALID,

        /** No picture state. */
        NO_IMAGE,

        /** Picture added. */
        HAS_IMAGE
    }

    /** Class retained when activity has been turned. */
    private static class RetainedImage {

        /** The image. */
        public final Bitmap image;

        /**
         * Instantiates object.
         * @param image the image
         */
        public RetainedImage(final Bitmap image) {

            // May hold null, which display then shows as the no-image state.
            this.image = image;
        }
    }

    /** Activity class implementing display task that runs asynchronously. */
    private static class DisplayTask extends Task<Bitmap, ImageSelectionActivity> {

        /*############
          ## Fields ##
          ############*/

        /** Database name. */
        private final String databaseName;

        /** Password. */
        private final String pass;

        /** Column ID. */
        private final int columnId;

        /** Row ID. */
        private final int rowId;

        /*################
          ## Constructor ##
          ################*/

        /**
         * Instantiates object.
         * @param app application object.
         * @param activity parent activity
         * @param databaseName database name
         * @param pass password
         * @param columnId column ID
         * @param rowId row ID
         */
        public DisplayTask(final PortoDbApplication app, final ImageSelectionActivity activity, final String databaseName, final String pass, final int columnId, final int rowId) {

            super(app, activity);

            this.databaseName = databaseName;
            this.pass = pass;
            this.columnId = columnId;
            this.rowId = rowId;
        }

        /*######################
          ## Instance methods ##
          ######################*/

        /** {@inheritDoc} */
        @Override
        public void finish(final Bitmap result) {

            final ImageSelectionActivity activity = getActivity();

            // The bitmap from run, possibly null, becomes the shown image.
            activity.finishDisplay(result);
        }

        /** {@inheritDoc} */
        @Override
        public Bitmap run() {

            final DataSource source = getDataSource(databaseName);
            // Arguments go in row, column, password order here, unlike the constructor's
            // column-then-row order.
            final byte[] array = source.getImage(rowId, columnId, pass);
            // Null bytes skip decoding and give a null bitmap, which setImage shows as the
            // no-image state.
            if(array != null)
                return ImageUtil.createNonScaledImage(array);

            return null;
        }
    }

    /** Activity class implementing choose image task that runs asynchronously. */
    private static class ChooseImageTask extends Task<String, ImageSelectionActivity> {

        /*############
          ## Fields ##
          ############*/

        /** URI. */
        private final Uri uri;

        /** Image size. */
        private final int imageSize;

        /** Resulting image. */
        private Bitmap image = null;

        /*################
          ## Constructor ##
          ################*/

        /**
         * Instantiates object.
         * @param app application object.
         * @param activity parent activity
         * @param uri URI
         * @param imageSize image size
         */
        public ChooseImageTask(final PortoDbApplication app, final ImageSelectionActivity activity, final Uri uri, final int imageSize) {

            super(app, activity);

            this.uri = uri;
            this.imageSize = imageSize;
        }

        /*######################
          ## Instance methods ##
          ######################*/

        /** {@inheritDoc} */
        @Override
        public void finish(final String result) {

            final ImageSelectionActivity activity = getActivity();

            // The decoded bitmap travels in the image field set by run, while the returned string
            // is the error message; a null message means success.
            activity.finishChooseImage(image, result);
        }

        /** {@inheritDoc} */
        @Override
        public String run() {

            // The content resolver belongs to the activity, so without an activity nothing can be
            // opened and the task ends with no message and no image.
            final ImageSelectionActivity activity = getActivity();
            if(activity == null)
                return null;

            // The same options object carries the bounds measured by the first decode into the
            // sample-size calculation for the second.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Null until an open succeeds, so the finally block only closes a stream that was
            // actually opened.
            InputStream in = null;

            try {

                try {

                    in = activity.getContentResolver().openInputStream(uri);

                    if(in != null) {

                        // First pass only measures: with inJustDecodeBounds set, decoding fills
                        // the options' width and height without keeping pixel data.
                        options.inJustDecodeBounds = true;

                        final Bitmap b = BitmapFactory.decodeStream(in, null, options);

                        // In bounds-only mode no bitmap is normally returned; any that is gets
                        // recycled at once.
                        if(b != null)
                            b.recycle();
                    }
                }catch(final Exception ex) {

                    // An open or decode failure ends the task with the exception's message as the
                    // error.
                    return ex.getMessage();
                }
            }
            finally {

                // The stream is closed whether or not decoding failed; a close failure also
                // returns its message, and because this is a finally block that message replaces
                // any returned by the try block.
                if(in != null) {
                    try {

                        in.close();
                    }catch(final Exception ex) {

                        return ex.getMessage();
                    }
                }
            }

            in = null;

            // The bounds pass has consumed the first stream, so the URI is opened again for the
            // real decode.
            try {

                in = activity.getContentResolver().openInputStream(uri);

                // Width and height limits are both the imageSize setting, and the factor is worked
                // out from the measured bounds; an inSampleSize of 4, for instance, decodes a 4000
                // x 3000 source at 1000 x 750.
                options.inSampleSize = ImageUtil.calculateInSampleSize(options, imageSize, imageSize);
                options.inJustDecodeBounds = false;

                // The bitmap is kept in the field rather than returned, because the return value
                // carries the error message.
                image = BitmapFactory.decodeStream(in, null, options);
            }catch(final Exception ex) {

                return ex.getMessage();
            }
            finally {

                if(in != null) {
                    try {

                        in.close();
                    }catch(final Exception ex) {

                        return ex.getMessage();
                    }
                }
            }

            // Null means success, and finish then passes the decoded image on.
            return null;
        }
    }

    /** Activity class implementing rotate image task that runs asynchronously. */
    private static class RotateImageTask extends Task<Bitmap, ImageSelectionActivity> {

        /*############
          ## Fields ##
          ############*/

        /** Image to rotate. */
        private final Bitmap image;

        /*################
          ## Constructor ##
          ################*/

        /**
         * Instantiates object.
         * @param app application object.
         * @param activity parent activity
         * @param image input image
         */
        public RotateImageTask(final PortoDbApplication app, final ImageSelectionActivity activity, final Bitmap image) {

            super(app, activity);

            this.image = image;
        }

        /*######################
          ## Instance methods ##
          ######################*/

        /** {@inheritDoc} */
        @Override
        public void finish(final Bitmap result) {

            final ImageSelectionActivity activity = getActivity();

            activity.finishRotateImage(result);
        }

        /** {@inheritDoc} */
        @Override
        public Bitmap run() {

            // Works on the bitmap taken from the image view; the bitmap ImageUtil returns for an
            // angle of 90 replaces the shown image in finish.
            return ImageUtil.rotateImage(image, 90.0f);
        }
    }

    /** Activity class implementing save image and exit task that runs asynchronously. */
    private static class SaveImageAndExitTask extends Task<String, ImageSelectionActivity> {

        /*############
          ## Fields ##
          ############*/

        /** Database name. */
        private final String databaseName;

        /** Table name. */
        private final String tableName;

        /** Password. */
        private final String pass;

        /** Column ID. */
        private final int columnId;

        /** Row ID. */
        private final int rowId;

        /** Image to set. */
        private final Bitmap image;

        /*################
          ## Constructor ##
          ################*/

        /**
         * Instantiates object.
         * @param app application object.
         * @param activity parent activity
         * @param databaseName database name
         * @param tableName table name
         * @param pass password
         * @param columnId column ID
         * @param rowId row ID
         * @param image image to set
         */
        public SaveImageAndExitTask(final PortoDbApplication app, final ImageSelectionActivity activity, final String databaseName, final String tableName, final String pass, final int columnId, final int rowId, final Bitmap image) {

            super(app, activity);

            this.databaseName = databaseName;
            this.tableName = tableName;
            this.pass = pass;
            this.columnId = columnId;
            this.rowId = rowId;
            this.image = image;
        }

        /*######################
          ## Instance methods ##
          ######################*/

        /** {@inheritDoc} */
        @Override
        public void finish(final String result) {

            final ImageSelectionActivity activity = getActivity();

            // A null result means the write succeeded.
            activity.finishSaveImageAndExit(result);
        }

        /** {@inheritDoc} */
        @Override
        public String run() {

            final DataSource source = getDataSource(databaseName);

            // A null image, from Clear image or from a view holding no bitmap, stores a null in
            // the cell instead of bytes.
            if(image == null)
                return source.setNull(tableName, rowId, columnId);

            // Otherwise the bitmap is turned into a byte array, which is written together with the
            // password.
            final byte[] data = ImageUtil.getBytes(image);

            // finishSaveImageAndExit treats a null string as success and any other string as the
            // error message to show.
            return source.setImage(tableName, rowId, columnId, data, pass);
        }
    }

    /*########################
      ## Instance variables ##
      ########################*/

    /** Database name. */
    private String databaseName = null;

    /** Table name. */
    private String tableName = null;

    /** Take photo menu item. */
    private MenuItem takePhotoMenuItem = null;

    /** Choose image menu item. */
    private MenuItem chooseImageMenuItem = null;

    /** Rotate image menu item. */
    private MenuItem rotateImageMenuItem = null;

    /** Save image and exit menu item. */
    private MenuItem saveImageAndExitMenuItem = null;

    /** Clear image menu item. */
    private MenuItem clearImageMenuItem = null;

    /** Settings menu item. */
    private MenuItem settingsMenuItem = null;

    /** Image view. */
    private ImageView imageView = null;

    /** No image text view. */
    private TextView noImageView = null;

    /** Resolution text view. */
    private TextView resolutionView = null;

    /** Password. */
    private String pass = null;

    /** Column ID. */
    private int columnId = -1;

    /** Row ID. */
    private int rowId = -1;

    /** View ID. */
    private int viewId = -1;

    /** Display state. */
    private State state = State.INVALID;

    /** Photo. */
    private Uri photo = null;

    /*######################
      ## Activity methods ##
      ######################*/

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Results are matched on resultCode first, then on the request ID the activity was started
        // with.
        if(resultCode == RESULT_OK) {
            if(requestCode == R.id.photo_request) {
                // The camera writes to the URI prepared in takePhoto, so photo, not the returned
                // intent, locates the new picture; it is cleared once decoding has started.
                if(photo != null) {

                    chooseImage(photo);
                    photo = null;
                }
            }else if(requestCode == R.id.image_request) {
                // A result with no intent is ignored, while an intent whose getData is null clears
                // the shown image through chooseImage.
                if(data != null)
                    chooseImage(data.getData());
            }else if(requestCode == R.id.settings_request) {
                // Settings are reread, and the screen refreshed, only when readSettings returns
                // true.
                if(settings.readSettings())
                    refresh();
            }
        }else if(resultCode == RESULT_CANCELED){

            // A cancelled request drops any pending camera URI, and settings are reread on any
            // cancelled result, including one from the settings screen.
            photo = null;

            if(settings.readSettings())
                refresh();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // The items are added in code, and their references are kept so onOptionsItemSelected can
        // match them and onPrepareOptionsMenu can toggle them.
        super.onCreateOptionsMenu(menu);

        takePhotoMenuItem = menu.add(R.string.take_photo);
        takePhotoMenuItem.setIcon(R.drawable.ic_photo_camera_white_24dp);
        takePhotoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        chooseImageMenuItem = menu.add(R.string.choose_image);
        chooseImageMenuItem.setIcon(R.drawable.ic_photo_library_white_24dp);
        chooseImageMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        rotateImageMenuItem = menu.add(R.string.rotate_image);
        rotateImageMenuItem.setIcon(R.drawable.ic_rotate_right_white_24dp);
        rotateImageMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        saveImageAndExitMenuItem = menu.add(R.string.save_image_and_exit);
        saveImageAndExitMenuItem.setIcon(R.drawable.ic_file_upload_white_24dp);
        saveImageAndExitMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // Clear image and Settings get no icon or action flag, so they go to the overflow menu.
        clearImageMenuItem = menu.add(R.string.clear_image);

        settingsMenuItem = menu.add(R.string.settings);

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Each item is matched with equals against the stored references; Clear image goes
        // straight to setImage(null).
        super.onOptionsItemSelected(item);

        if(item.equals(takePhotoMenuItem))
            takePhoto();
        else if(item.equals(chooseImageMenuItem))
            chooseImage();
        else if(item.equals(rotateImageMenuItem))
            rotateImage();
        else if(item.equals(saveImageAndExitMenuItem))
            saveImageAndExit();
        else if(item.equals(clearImageMenuItem))
            setImage(null);
        else if(item.equals(settingsMenuItem))
            handleSettings();

        // False is returned whatever item was selected.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // When the base class returns false the menu is not shown, and none of the state logic
        // below runs.
        if(!super.onPrepareOptionsMenu(menu))
            return false;

        // Visibility by state: INVALID hides every item set here, NO_IMAGE shows take photo,
        // choose image and save, and HAS_IMAGE also shows rotate and clear; Settings is not
        // touched.
        final boolean hasImage = state.equals(State.HAS_IMAGE);
        final boolean isValid = !state.equals(State.INVALID);

        takePhotoMenuItem.setVisible(isValid);
        chooseImageMenuItem.setVisible(isValid);
        rotateImageMenuItem.setVisible(hasImage);
        clearImageMenuItem.setVisible(hasImage);
        // Save stays available with no image, and SaveImageAndExitTask then writes a null.
        saveImageAndExitMenuItem.setVisible(isValid);

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Object onRetainNonConfigurationInstance() {

        // The shown bitmap is handed to the next instance, so it survives a configuration change
        // without being read or decoded again.
        final Drawable d = imageView.getDrawable();

        if(d instanceof BitmapDrawable)
            return new RetainedImage(((BitmapDrawable)d).getBitmap());

        // A wrapper is returned even without a bitmap, so after recreation display finds non-null
        // data and shows the no-image state instead of reloading from the database.
        return new RetainedImage(null);
    }

    /*####################################
      ## BaseFullScreenActivity methods ##
      ####################################*/

    @Override
    protected void display(final boolean refresh) {

        // Retained data comes from a previous instance ended by a configuration change; when there
        // is none, the image is read from the database.
        final RetainedImage data = (RetainedImage)getLastNonConfigurationInstance();
        if(data == null)
            new DisplayTask(getApp(), this, databaseName, pass, columnId, rowId).execute();
        else
            setImage(data.image);
    }

    /**
     * Five identifiers, numbers as decimal text with "-1" for a missing extra: database, table,
     * column ID, row ID, view ID.
     */
    @Override
    protected String[] getIds() {

        final String[] ret = new String[5];

        final Intent it = getIntent();

        ret[0] = it.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
        ret[1] = it.getStringExtra(ActivityAttribute.TABLE_NAME.value());
        ret[2] = Integer.toString(it.getIntExtra(ActivityAttribute.COLUMN_ID.value(), -1));
        ret[3] = Integer.toString(it.getIntExtra(ActivityAttribute.ROW_ID.value(), -1));
        ret[4] = Integer.toString(it.getIntExtra(ActivityAttribute.VIEW_ID.value(), -1));

        return ret;
    }

    @Override
    protected String getTitleText() {

        // This screen shows no title text.
        return "";
    }

    @Override
    protected void initialize() {

        super.initialize();

        // The layout is set before the three findViewById lookups that need its views.
        setContentView(R.layout.image, R.id.image_root);

        imageView = findViewById(R.id.image_image);
        noImageView = findViewById(R.id.image_no_image);
        resolutionView = findViewById(R.id.image_resolution);

        final Intent it = getIntent();

        databaseName = it.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
        tableName = it.getStringExtra(ActivityAttribute.TABLE_NAME.value());
        // The password is passed unchanged to both the load and the save task.
        pass = it.getStringExtra(ActivityAttribute.PASS.value());
        columnId = it.getIntExtra(ActivityAttribute.COLUMN_ID.value(), -1);
        rowId = it.getIntExtra(ActivityAttribute.ROW_ID.value(), -1);
        // viewId plays no part in loading; it is only echoed back in the result intent after a
        // successful save.
        viewId = it.getIntExtra(ActivityAttribute.VIEW_ID.value(), -1);
    }

    /** {@inheritDoc} */
    @Override
    protected void restoreInstanceState(final Bundle savedInstanceState) {

        super.restoreInstanceState(savedInstanceState);

        // saveInstanceState writes this key only while a photo is pending, so a missing or empty
        // string both mean no camera capture is pending.
        final String s = savedInstanceState.getString(ActivityAttribute.PHOTO.value());

        if(s == null || s.length() == 0)
            photo = null;
        else
            photo = Uri.parse(s);
    }

    /** {@inheritDoc} */
    @Override
    protected void saveInstanceState(final Bundle outState) {

        super.saveInstanceState(outState);

        // Keeps the camera target URI across activity recreation while the camera app is in front,
        // so onActivityResult can still find the photo.
        if(photo != null)
            outState.putString(ActivityAttribute.PHOTO.value(), photo.toString());
    }

    /*##########################
      ## Implementation logic ##
      ##########################*/

    /**
     * Chooses image.
     */
    private void chooseImage() {

        final Intent it = new Intent();
        it.setAction(Intent.ACTION_GET_CONTENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("image/*");

        // The chooser lets the user pick the app that supplies the image, and its result comes
        // back under the image request ID.
        final Intent chooser = Intent.createChooser(it, getString(R.string.choose_image));

        startActivityForResult(chooser, R.id.image_request);
    }

    /**
     * Chooses image.
     * @param value image URI
     */
    private void chooseImage(final Uri value) {

        // A null URI clears the image; otherwise decoding runs as a task, limited by the image
        // size setting.
        if(value == null)
            setImage(null);
        else
            new ChooseImageTask(getApp(), this, value, settings.imageSize).execute();
    }

    /**
     * Finishes choose image task.
     * @param image image
     * @param message error message
     */
    private void finishChooseImage(final Bitmap image, final String message) {

        // A null message means success; otherwise the message is shown and the current image is
        // left as it was.
        if(message == null)
            setImage(image);
        else
            message(message);
    }

    /**
     * Finishes display of image.
     * @param image image to display
     */
    private void finishDisplay(final Bitmap image) {

        setImage(image);
    }

    /**
     * Finishes rotate image task.
     * @param image image
     */
    private void finishRotateImage(final Bitmap image) {

        setImage(image);
    }

    /**
     * Finishes image saving activity.
     * @param message error message
     */
    private void finishSaveImageAndExit(final String message) {

        // On success the identifiers of the saved cell, plus the view ID, are sent back to the
        // caller with RESULT_OK.
        if(message == null) {

            final Intent result = new Intent();

            result.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
            result.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
            result.putExtra(ActivityAttribute.COLUMN_ID.value(), columnId);
            result.putExtra(ActivityAttribute.ROW_ID.value(), rowId);
            result.putExtra(ActivityAttribute.VIEW_ID.value(), viewId);

            setResult(RESULT_OK, result);

            finish();
        }else {

            // On failure no result is set, so the caller receives the default cancelled result;
            // the error is shown before the screen closes.
            message(message, R.string.database_error);
            finish();
        }
    }

    /** Rotates image. */
    private void rotateImage() {

        final Drawable d = imageView.getDrawable();

        // Does nothing when the view holds no bitmap, which matches rotate being hidden outside
        // HAS_IMAGE.
        if(d instanceof BitmapDrawable)
            new RotateImageTask(getApp(), this, ((BitmapDrawable)d).getBitmap()).execute();
    }

    /** Saves image and exits. */
    private void saveImageAndExit() {

        Bitmap image = null;

        final Drawable d = imageView.getDrawable();

        // With no bitmap in the view, image stays null and the save clears the cell.
        if(d instanceof BitmapDrawable)
            image = ((BitmapDrawable)d).getBitmap();

        new SaveImageAndExitTask(getApp(), this, databaseName, tableName, pass, columnId, rowId, image).execute();
    }

    /**
     * Sets image.
     * @param image image
     */
    private void setImage(final Bitmap image) {

        // The true branch reads the image's width and height, shown for example as "1920 x 1080";
        // false switches to the no-image text and clears the resolution.
        if(setImage(imageView, image)) {

            // Any setImage call leaves INVALID, the initial state, and it is never set again.
            state = State.HAS_IMAGE;
            noImageView.setVisibility(View.GONE);
            resolutionView.setText(image.getWidth() + " x " + image.getHeight());
        }else {

            state = State.NO_IMAGE;
            noImageView.setVisibility(View.VISIBLE);
            resolutionView.setText("");
        }

        // The menu is invalidated so onPrepareOptionsMenu runs again with the new state.
        invalidateOptionsMenuAndUpdateProgress();
    }

    /**
     * Takes photo.
     */
    private void takePhoto() {

        // The URI is stored before the camera starts because the capture result is read through
        // this field; a null URI means nothing is launched.
        photo = getApp().getPhotoFileUri();
        if(photo == null)
            return;

        final Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full picture to this URI.
        it.putExtra(MediaStore.EXTRA_OUTPUT, photo);

        startActivityForResult(it, R.id.photo_request);
    }
}
