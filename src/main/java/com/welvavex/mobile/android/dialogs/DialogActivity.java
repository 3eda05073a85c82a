package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;

/**
 * Dialog-style screen: a title, the content layout utilViewLayout(), a left (confirm) and a right
 * (cancel) button. The right button closes it with RESULT_CANCELED.
 */
public abstract class DialogActivity extends UtilBarBaseActivity {
    /** Dialog asking for a name and saving the current position as a user location. */
    protected static final int DIALOG_ADD_LOCATION = 15;

    @Override
    protected int baseLayout() {
        return R.layout.dialog_base;
    }

    @Override
    public void leftClicked(View view) {
    }

    @Override
    public void rightClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_ADD_LOCATION) {
            return super.onCreateDialog(id);
        }
        final EditText nameField = new EditText(this);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.add_location)
                .setView(nameField)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        addCurrentLocation(nameField.getText().toString().trim());
                        nameField.setText("");
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void addCurrentLocation(String name) {
        GpsFixData position = LocationManager.getActiveLocationManager().getFastFixPosition();
        if (position == null) {
            showToast(R.string.error_no_position);
            return;
        }
        getOutdoorsApplication().getUserLocationManager().addLocation(name, position.getLatitude(), position.getLongitude());
        // Only DialogUserLocation shows this dialog: its location list shows the new location.
        ((CursorAdapter) ((ListView) findViewById(R.id.location_list)).getAdapter()).getCursor().requery();
    }
}
