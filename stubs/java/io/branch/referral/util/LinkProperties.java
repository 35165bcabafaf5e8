// Stand-in for the Branch deep-link SDK's link properties (io.branch.referral.util.LinkProperties),
// with the short field names the app sets: g is the channel, b the feature.
package io.branch.referral.util;

public class LinkProperties {

    public String g;
    public String b;
}
