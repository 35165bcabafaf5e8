/*
 * Shows the radio subgenres layout on the NewDrawerActivity base and adds no behavior of its own.
 */
package com.belbefen.music.playrv1;

import android.os.Bundle;

public class RadioSubgenersActivity extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_subgeners);
    }

}
