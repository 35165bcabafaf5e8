// Stand-in for a Facebook Audience Network SDK type (com.facebook.ads.internal.h.f_2): the data of
// one ad. Ads never fill, so it carries nothing.
package com.facebook.ads.internal.h;

public class f_2 {
}
