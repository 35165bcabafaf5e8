// Stand-in for a Facebook Audience Network SDK view (com.facebook.ads.internal.view.component.e_2):
// the relative layout that holds an ad's media with the views laid over it.
package com.facebook.ads.internal.view.component;

import android.content.Context;
import android.widget.RelativeLayout;

public class e_2 extends RelativeLayout {

    public e_2(Context context) {
        super(context);
    }
}
