/*
 * Shows the upgrade screen full screen, and a tap on either the upgrade button or its icon opens
 * the upgrade URL in a viewing app.
 */
package com.welvavex.outdoors.backpackerle.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class UpgradeInfoActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView because Android only accepts window features before content
        // is added.
        switchToFullScreen();

        setContentView(R.layout.upgrade);
        // One listener is shared by both image views so they always open the same address from the
        // upgrade_url string.
        View.OnClickListener upgradeClicked = new View.OnClickListener() {
            
            public void onClick(View view) {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, 
                                Uri.parse(getString(R.string.upgrade_url))));
            }
        };

        ImageView upgradeButton = (ImageView) findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(upgradeClicked);
        ImageView upgradeIcon = (ImageView) findViewById(R.id.upgrade_icon);
        upgradeIcon.setOnClickListener(upgradeClicked);
    }
    
    private void switchToFullScreen() {
        // requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
