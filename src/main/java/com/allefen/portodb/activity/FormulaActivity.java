/*
 * Shows one field of a database view. initialize copies the database, view and field identifiers
 * from the launching intent, and display starts a DisplayTask that captures them. The task's run
 * looks the view up by name and picks the field by its ID, and the value it returns reaches
 * finish. finish passes it to finishDisplay, which either reports a database error or appends a
 * label with the field's name and type to the formula layout.
 */
package com.allefen.portodb.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.FieldInfo;
import com.allefen.portodb.db.ViewInfo;
import com.allefen.portodb.util.Task;

/**
 * Formula-related activity.
 */
public class FormulaActivity extends BaseFullScreenActivity {

    /*###########
      ## Types ##
      ###########*/

    /** Activity class implementing display task that runs asynchronously. */
    private static class DisplayTask extends Task<FieldInfo, FormulaActivity> {

        /*############
          ## Fields ##
          ############*/

        /** Database name. */
        private final String databaseName;

        /** View name. */
        private final String viewName;

        /** Field ID. */
        private final int fieldId;

        /*################
          ## Constructor ##
          ################*/

        /**
         * Instantiates object.
         * @param app application object.
         * @param activity parent activity
         * @param databaseName database name
         * @param viewName view name
         * @param fieldId field ID
         */
        public DisplayTask(final PortoDbApplication app, final FormulaActivity activity, final String databaseName, final String viewName, final int fieldId) {

            super(app, activity);

            this.databaseName = databaseName;
            this.viewName = viewName;
            this.fieldId = fieldId;
        }

        /*######################
          ## Instance methods ##
          ######################*/

        /** {@inheritDoc} */
        @Override
        public void finish(final FieldInfo result) {

            final FormulaActivity activity = getActivity();

            // The value returned by run arrives here and is passed to the activity's UI update.
            activity.finishDisplay(result);
        }

        /** {@inheritDoc} */
        @Override
        public FieldInfo run() {

            // A view name the data source does not know gives null here, and a null return is what
            // finishDisplay reports as a database error.
            final ViewInfo view = getDataSource(databaseName).getView(viewName);

            if(view == null)
                return null;


            // fieldId comes from the FIELD_ID extra and is -1 when that extra is missing; whatever
            // view.fields.get returns for it, null included, goes to finishDisplay.
            return view.fields.get(fieldId);
        }
    }

    /*########################
      ## Instance variables ##
      ########################*/

    /** Database name. */
    private String databaseName = null;

    /** View name. */
    private String viewName = null;

    /** Field name. */
    private String fieldName = null;

    /** Field ID. */
    private int fieldId = -1;

    /** Layout for formula components. */
    private LinearLayout formulaLayout = null;

    /*####################################
      ## BaseFullScreenActivity methods ##
      ####################################*/

    /** {@inheritDoc} */
    @Override
    protected void display(final boolean isResumed) {

        // A new task is built on every call from the identifiers read in initialize; the isResumed
        // flag is not used.
        new DisplayTask(getApp(), this, databaseName, viewName, fieldId).execute();
    }

    /** {@inheritDoc} */
    @Override
    protected String[] getIds() {

        // Four identifiers in a fixed order: database name, view name, field name, and the field
        // ID as text.
        final String[] ret = new String[4];

        final Intent it = getIntent();

        ret[0] = it.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
        ret[1] = it.getStringExtra(ActivityAttribute.VIEW_NAME.value());
        ret[2] = it.getStringExtra(ActivityAttribute.FIELD_NAME.value());
        // The int extra is turned into text so every id is a string; a missing extra gives "-1".
        ret[3] = Integer.toString(it.getIntExtra(ActivityAttribute.FIELD_ID.value(), -1));

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected String getTitleText() {

        // The field name from the intent is the title, and it is null if that extra was not
        // supplied.
        return fieldName;
    }

    /** {@inheritDoc} */
    @Override
    protected void initialize() {

        super.initialize();

        // The layout must be set before the findViewById call at the end, which looks up the
        // formula layout inside it.
        setContentView(R.layout.formula, R.id.formula_root);

        final Intent it = getIntent();

        databaseName = it.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
        viewName = it.getStringExtra(ActivityAttribute.VIEW_NAME.value());
        fieldName = it.getStringExtra(ActivityAttribute.FIELD_NAME.value());
        // -1 stands for a missing field ID.
        fieldId = it.getIntExtra(ActivityAttribute.FIELD_ID.value(), -1);

        formulaLayout = findViewById(R.id.formula_formula);
    }

    /*##########################
      ## Implementation logic ##
      ##########################*/

    /**
     * Finishes display action.
     * @param field field information
     */
    private void finishDisplay(final FieldInfo field) {

        // A null field means the view or field was not found, and the user gets a database error
        // message together with the field name.
        if(field == null)
            message(fieldName, R.string.database_error);
        else {

            //Create label
            final TextView text = new TextView(this);

            // Text size and style come from the settings object; the color is a fixed light gray
            // resource.
            text.setTextSize(settings.textSize);
            text.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
            text.setTextColor(getColorValue(R.color.light_gray));

            // Padding is 7 on every side, with the display metrics passed to the helper along with
            // the values.
            setPadding(getResources().getDisplayMetrics(), text, 7, 7, 7, 7);

            // For example, a field named Total whose type constant is NUMBER shows as "Total
            // NUMBER".
            text.setText(field.name + " " + field.type.name());

            // Each finished display appends one more label, because the layout is not cleared
            // before adding.
            formulaLayout.addView(text);
        }
    }
}
