/*
 * Shows a not-licensed dialog with three exits, all of which dismiss the dialog and finish the
 * owning activity. Buy opens the app's store page. Email support opens a send intent to the
 * support address, with account and device details in the body. Exit just closes. The back and
 * search keys also close and finish, and search requests are refused.
 */
package com.welvavex.mobile.vending.licensing.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.licensing.R;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * Displays an Application Not Licensed dialog when we are not licensed by LVL
 */
public class LVLDialog extends Dialog {
  private Activity activity;

  /**
   * The context is cast to Activity, so passing any other kind of Context throws
   * ClassCastException. titleId must be a string resource id.
   */
  public LVLDialog(Context context, int titleId) {
    super(context, R.style.DefaultDialogTheme);
    final Activity activity = (Activity)context;
    this.activity = activity;

    setContentView(R.layout.lvl_dialog);
    // The title view is looked up with the platform id android.R.id.title, so the lvl_dialog
    // layout must define a view with that id.
    TextView title = (TextView)findViewById(android.R.id.title);
    title.setGravity(Gravity.CENTER_HORIZONTAL);

    title.setText(context.getResources().getString(titleId));
    Button buyButton = (Button)findViewById(R.id.buy_button);
    buyButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View paramView) {
        dismiss();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName() + "&feature=search_result")); //$NON-NLS-1$ //$NON-NLS-2$
        activity.startActivity(intent);
        activity.finish();
      }
    });

    Button emailSupportButton = (Button)findViewById(R.id.email_support_button);
    emailSupportButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View paramView) {
        dismiss();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain"); //$NON-NLS-1$
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.support_email_address) });
        // The body holds one line each for the configured user email, the app version, and the
        // device's manufacturer, model and firmware property.
        String emailMsg = "\nUser Name: "+ConfigurationManager.userEmail.get(); //$NON-NLS-1$
        emailMsg += "\nVersion: "+Application.getInstance().getVersion(); //$NON-NLS-1$
        emailMsg += "\nManufacturer: "+Application.getPlatformProvider().getManufacturerName(); //$NON-NLS-1$
        emailMsg += "\nModel: "+Application.getPlatformProvider().getDeviceName(); //$NON-NLS-1$
        emailMsg += "\nFirmware: "+Application.getPlatformProvider().getProperty("firmware"); //$NON-NLS-1$
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailMsg);
        activity.startActivity(sendIntent);
        activity.finish();
      }
    });

    Button exitButton = (Button)findViewById(R.id.exit_button);
    exitButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View paramView) {
        dismiss();
        activity.finish();
      }
    });
  }

  /**
   * Returning false stops the search key from starting a search while the dialog is shown.
   */
  @Override
  public boolean onSearchRequested() {
    return false;
  }

  /**
   * && binds before ||, so back closes only on its first press (repeat count 0), while search
   * closes on any press. Other keys return false without calling the parent handler.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    /* Dismiss the dialog and exit on back or search */
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 || keyCode == KeyEvent.KEYCODE_SEARCH) {
       //Exit app dialog
       dismiss();
       activity.finish();
       return true;
    }

    return false;
  }
}
