package com.welvavex.mobile.android;

import android.view.View;
import android.widget.Button;

/**
 * Util bar screen with a tool bar of four buttons, button1..button4, hidden until a subclass
 * shows them; clicks go to button1Clicked..button4Clicked.
 */
public abstract class UtilBarMultiButtonActivity extends UtilBarBaseActivity {
    protected Button button1;
    protected Button button2;
    protected Button button3;
    protected Button button4;

    @Override
    protected int baseLayout() {
        return R.layout.util_multi_base;
    }

    /** Binds the tool bar buttons as soon as the base layout is set, before updateViews runs. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        button1 = bindButton(R.id.button1, 1);
        button2 = bindButton(R.id.button2, 2);
        button3 = bindButton(R.id.button3, 3);
        button4 = bindButton(R.id.button4, 4);
    }

    private Button bindButton(int id, final int number) {
        Button button = (Button) findViewById(id);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    switch (number) {
                    case 1: button1Clicked(v); break;
                    case 2: button2Clicked(v); break;
                    case 3: button3Clicked(v); break;
                    default: button4Clicked(v); break;
                    }
                }
            });
        }
        return button;
    }

    public void button1Clicked(View sender) {
    }

    public void button2Clicked(View sender) {
    }

    public void button3Clicked(View sender) {
    }

    public void button4Clicked(View sender) {
    }
}
