/*
 * Activity that shows the remove widget layout and wires its close button to finish the activity,
 * so the popup closes on a tap.
 */
package com.meldelix.msc.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.meldelix.sdk.msc.R;

/**
 *     Popup showing the remove widget layout; its close button dismisses it.
 *
 */


public class RemovePopUp extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remove_widget_layout);

        Button b = (Button) findViewById(R.id.remove_close);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Ends this activity without setting any result for the caller.
                finish();
            }
        });
    }
}
