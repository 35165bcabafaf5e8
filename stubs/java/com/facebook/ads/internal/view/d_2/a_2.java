// Stand-in for a Facebook Audience Network SDK type (com.facebook.ads.internal.view.d_2.a_2): the
// listener that hears touches on an ad's call-to-action.
package com.facebook.ads.internal.view.d_2;

import android.view.View;

public interface a_2 extends View.OnTouchListener {
}
