/*
 * Sets the shared base layout in onCreate and gives subclasses its header and content views
 * through protected fields.
 */
package com.renbevia.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

// A screen with a header, and a content area under it that a subclass inflates its content into
public class BaseActivity extends Activity {
    protected TextView txtHeader;
    protected LinearLayout linearContentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base);
        // These lookups work only after setContentView, so a subclass must call super.onCreate
        // before it touches either field.
        txtHeader = findViewById(R.id.txtHeader);
        linearContentLayout = findViewById(R.id.linearContentLayout);
    }
}
