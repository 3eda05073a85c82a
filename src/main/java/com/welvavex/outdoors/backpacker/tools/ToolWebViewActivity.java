/*
 * Hosts a web page inside the app with back and forward toolbar buttons. onCreate takes the
 * address from the "url" intent extra, falls back to getUrltoShow, and closes the screen when
 * neither supplies one. The page client opens mailto links as an email send intent and loads other
 * links in the same view. After each navigation and page finish, the toolbar buttons are refreshed
 * from the view's history. Helpers build a support email carrying device details and query
 * arguments for online requests, adding the device position when a fast fix is available.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;

public abstract class ToolWebViewActivity extends UtilBarBaseActivity {
    protected WebView  webView;

    @Override
    protected String getViewTitle() {
        return "Online";
    }

    @Override
    protected int baseLayout() {
        return R.layout.util_web_base;
    }

    @Override
    protected int utilViewLayout() {
        return R.layout.web_activity;
    }

    @Override
    public void leftClicked(View v) {
        webView.goBack();
        updateButtonStates();
    }

    @Override
    public void rightClicked(View v) {
        webView.goForward();
        updateButtonStates();
    }

    public void contactClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String mailURL = getString(R.string.supportmailto);

        mailURL += "";
        if ( getOutdoorsApplication().getLoginManager().isUserLoggedIn() ) {
            // %0A is a percent-encoded line feed, so each appended detail lands on its own line of
            // the mail body.
            mailURL += "%0AUser Name: " + ConfigurationManager.userEmail.get();
        }

        mailURL += "%0AVersion: " + Application.getInstance().getVersion();
        mailURL += "%0AManufacturer: " + Application.getPlatformProvider().getManufacturerName();
        mailURL += "%0AModel: " + Application.getPlatformProvider().getDeviceName();
        mailURL += "%0AFirmware: " + Application.getPlatformProvider().getProperty("firmware");
        intent.setData(Uri.parse(mailURL));
        startActivity(intent);

    }

    private void updateButtonStates() {
        // Each button is enabled only when the view's history has a page in that direction.
        leftButton.setEnabled(webView.canGoBack());
        rightButton.setEnabled(webView.canGoForward());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
        }
        // An address passed in the intent takes priority over the subclass's getUrltoShow.
        if ( url == null ) {
            url = getUrltoShow();
        }
        if ( url != null) {
            webView = (WebView) findViewById(R.id.web_view);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean haveHandledUrl = false;
                    // A mailto link is parsed into address, subject, body and cc and handed to a
                    // mail app. Returning true tells the view not to load it itself.
                    if ( url.startsWith("mailto:") ) {
                        MailTo mt = MailTo.parse(url);
                        startActivity(newEmailIntent(ToolWebViewActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
                        view.reload();
                        haveHandledUrl = true;
                    } else {
                        view.loadUrl(url);
                        updateButtonStates();
                    }
                    return haveHandledUrl;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    updateButtonStates();
                }
            });
            webView.loadUrl(url);
            updateButtonStates();
        } else {
            finish();
        }
    }

    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[] {cc});
        // The message/rfc822 type limits the send intent to apps that handle email messages.
        intent.setType("message/rfc822");
        return intent;
    }

    protected String onlineArgs() {
        String deviceId = Application.getPlatformProvider().getDeviceId();
        // A null device id becomes empty so that String.format does not insert the text "null".
        if (deviceId == null) deviceId = "";
        String ret = String.format(getString(R.string.url_args), Application.getPlatformProvider().getManufacturerName(), Application.getPlatformProvider().getDeviceName(), deviceId);
        // The cast throws ClassCastException if the active location manager is of another type.
        GeodeticCoordinate fastFix = ((AndroidLocationManager)LocationManager.getActiveLocationManager()).getFastFixPosition();
        String arg = "";
        if ( fastFix != null) {
            // Position arguments are appended only when a fast fix exists. Otherwise only the
            // device arguments are returned.
            arg = String.format(getString(R.string.url_position), fastFix.getLatitude(), fastFix.getLongitude());
        }

        return ret + arg;
    }

    /**
     * Returns null by default, which makes onCreate finish the screen unless a "url" extra was
     * supplied.
     */
    protected String getUrltoShow() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
