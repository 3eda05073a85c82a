package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

/**
 * Screen with a util bar (title, left and right button) above its own content: the content
 * layout utilViewLayout() is inflated into the base layout baseLayout().
 */
public abstract class UtilBarBaseActivity extends WelvavexBaseActivity {
    protected Button leftButton;
    protected Button rightButton;

    /** Title shown in the util bar. */
    protected abstract String getViewTitle();

    /** Content layout, inflated into the base layout's content area. */
    protected abstract int utilViewLayout();

    /** Base layout holding the util bar and the content area. */
    protected int baseLayout() {
        return R.layout.util_base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(baseLayout());
        getLayoutInflater().inflate(utilViewLayout(), (ViewGroup) findViewById(R.id.util_content), true);
        TextView title = (TextView) findViewById(R.id.util_title);
        if (title != null) {
            title.setText(getViewTitle());
        }
        leftButton = (Button) findViewById(R.id.left_button);
        rightButton = (Button) findViewById(R.id.right_button);
        if (leftButton != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    leftClicked(v);
                }
            });
        }
        if (rightButton != null) {
            rightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rightClicked(v);
                }
            });
        }
        updateViews();
    }

    /** Click on the util bar's left button. */
    public void leftClicked(View sender) {
    }

    /** Click on the util bar's right button. */
    public void rightClicked(View sender) {
    }

    /** Refreshes the views from the screen's state. */
    protected void updateViews() {
    }

    /** Makes the position the navigation target; type is the waypoint kind (0 for a plain point). */
    public void setCurrentWaypointLocation(String name, int type, double latitude, double longitude) {
        PointOfInterest waypoint = new PointOfInterest();
        waypoint.setName(name);
        waypoint.setLatitude(latitude);
        waypoint.setLongitude(longitude);
        setCurrentWaypointLocation(waypoint);
    }

    /** Makes the point the navigation target. */
    public void setCurrentWaypointLocation(PointOfInterest waypoint) {
        getOutdoorsApplication().gotoWaypoint = waypoint;
    }
}
