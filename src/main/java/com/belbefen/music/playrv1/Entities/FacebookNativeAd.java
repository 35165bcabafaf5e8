/*
 * Plain holder for the text and icon of one Facebook native ad, filled through the constructor and
 * read back by getters; it does not extend SugarRecord, so it is never persisted.
 */
package com.belbefen.music.playrv1.Entities;

import com.facebook.ads.NativeAd;

public class FacebookNativeAd {
    public NativeAd.Image iconForAd;
    public String titleForAd;
    public String textForAdBody;
    public String titleForAdButton;
    public String socialContextForAd;

    /**
     * Argument order is title, icon, social context, button title, body, which differs from the
     * field order, so positional callers must follow this signature; every value passes through
     * its setter.
     */
    public FacebookNativeAd(String titleForAd, NativeAd.Image iconForAd, String socialContextForAd, String titleForAdButton, String textForAdBody) {
        setTitleForAd(titleForAd);
        setIconForAd(iconForAd);
        setSocialContextForAd(socialContextForAd);
        setTextForAdBody(textForAdBody);
        setTitleForAdButton(titleForAdButton);
    }

    public NativeAd.Image getIconForAd() {
        return iconForAd;
    }

    public String getSocialContextForAd() {
        return socialContextForAd;
    }

    public String getTextForAdBody() {
        return textForAdBody;
    }

    public String getTitleForAd() {
        return titleForAd;
    }

    public String getTitleForAdButton() {
        return titleForAdButton;
    }

    public void setIconForAd(NativeAd.Image iconForAd) {
        this.iconForAd = iconForAd;
    }

    public void setSocialContextForAd(String socialContextForAd) {
        this.socialContextForAd = socialContextForAd;
    }

    public void setTextForAdBody(String textForAdBody) {
        this.textForAdBody = textForAdBody;
    }

    public void setTitleForAd(String titleForAd) {
        this.titleForAd = titleForAd;
    }

    public void setTitleForAdButton(String titleForAdButton) {
        this.titleForAdButton = titleForAdButton;
    }
}
