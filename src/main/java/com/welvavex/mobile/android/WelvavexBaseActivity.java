package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.outdoors.backpacker.login.RegisterActivity;

/**
 * Base of all screens: toasts, the progress dialog, alert dialogs answered through
 * onActivityResult, the login prompt and the application accessors.
 */
public class WelvavexBaseActivity extends FragmentActivity {
    private ProgressDialog progressDialog;

    public WelvavexBaseApplication getBaseApplication() {
        return (WelvavexBaseApplication) getApplication();
    }

    public OutdoorsApplication getOutdoorsApplication() {
        return (OutdoorsApplication) getApplication();
    }

    public LoginManager getLoginManager() {
        return getBaseApplication().getLoginManager();
    }

    public void showToast(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog(int messageResId) {
        showProgressDialog(messageResId, null);
    }

    /** Shows a progress dialog; it can be cancelled only when a cancel listener is given. */
    public void showProgressDialog(int messageResId, DialogInterface.OnCancelListener cancelListener) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
        progressDialog.setMessage(getString(messageResId));
        progressDialog.setCancelable(cancelListener != null);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Asks a question in an AlertDialogActivity; the answer comes to onActivityResult(requestCode,
     * RESULT_CANCELED + 2) for positive, RESULT_CANCELED for negative.
     */
    public void showAlertDialog(int requestCode, int titleResId, int messageResId, int positiveResId, int negativeResId) {
        showAlertDialog(requestCode, titleResId, getString(messageResId), positiveResId, negativeResId);
    }

    public void showAlertDialog(int requestCode, int titleResId, String message, int positiveResId, int negativeResId) {
        startActivityForResult(alertIntent(titleResId, message, positiveResId, negativeResId), requestCode);
    }

    /** As showAlertDialog, but the answer comes to the fragment's onActivityResult. */
    public void showAlertDialog(Fragment target, int requestCode, int titleResId, String message, int positiveResId, int negativeResId) {
        target.startActivityForResult(alertIntent(titleResId, message, positiveResId, negativeResId), requestCode);
    }

    private Intent alertIntent(int titleResId, String message, int positiveResId, int negativeResId) {
        Intent intent = new Intent(this, AlertDialogActivity.class);
        intent.putExtra(AlertDialogActivity.EXTRA_TITLE, getString(titleResId));
        intent.putExtra(AlertDialogActivity.EXTRA_MESSAGE, message);
        intent.putExtra(AlertDialogActivity.EXTRA_POSITIVE, getString(positiveResId));
        intent.putExtra(AlertDialogActivity.EXTRA_NEGATIVE, getString(negativeResId));
        return intent;
    }

    /** Tells the user that this needs an account and offers to register one. */
    public void promptLoginRegister() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_required)
                .setMessage(R.string.login_register_prompt)
                .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(WelvavexBaseActivity.this, RegisterActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Sends layout "fragment" tags to the support library: its FragmentActivity overrides only the
     * three-argument onCreateView, so the framework would otherwise build them as framework fragments.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
