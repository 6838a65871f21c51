/*
 * Shows the base layout with the header set to Home and nothing inflated into its content area.
 */
package com.renbevia.mobile;

import android.os.Bundle;

// The screen that Back opens from Offers; its own screens are not part of this code
public class HomeScreenActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtHeader.setText("Home");
    }
}
