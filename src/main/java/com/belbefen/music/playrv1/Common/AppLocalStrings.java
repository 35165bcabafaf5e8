/*
 * Maps fixed English messages to localized string resources. Each public constant is both a
 * fallback text and a lookup key: getLocalizedString resolves a known constant through the
 * application context held by DataHolder and returns any other text unchanged.
 */
package com.belbefen.music.playrv1.Common;

import android.content.Context;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.R;

public class AppLocalStrings {

    /**
     * The constants are compile-time String constants, which the switch requires for its case
     * labels. Two constants with the same text would make the switch fail to compile.
     */
    public final static String accountNotFoundMessage = "We didn't find that account. Try again.";
    public final static String wrongCodeMessage = "Oops. That code was wrong. Try again.";
    public final static String samePasswordMessage = "That's the old password. Please choose a new one.";
    public final static String invalidEmailMessage = "Your email address is invalid\", \"Please enter a valid address";
    public final static String wrongCredentialsMessage = "Oops. Wrong username or password.";
    public final static String criticalUpgradeTitle = "PlaYo Critical Upgrade.";
    public final static String newVersionTitle = "New Version Out Now";
    public final static String upgradedAppMessage = "PlaYo has been upgraded and re-released.To continue listening to free music, install new PlaYo now for Free.";
    public final static String upgradeDescription = "Major improvements. Most bugs have been fixed. Please update now!";
    public final static String updateNowButton = "Update Now";
    public final static String upgradeButton = "Upgrade";
    public final static String alreadyRegisteredMessage = "You've already registered that email.";
    public final static String adsFreeTitle = "Ads Free PlaYo";
    public final static String adsFreeDescription = "Enjoy PlaYo PRO without the ads.";
    public final static String clickHereButton = "Click here";

    /**
     * A Java switch on a String compares with equals, so the key must match a constant exactly:
     * "Update Now" resolves, but "update now" is returned as is. A null key throws
     * NullPointerException.
     */
    public static String getLocalizedString(String keyString) {
        Context appContext;
        int resId;
        switch (keyString) {
            case accountNotFoundMessage:
                appContext = DataHolder.getAppContext();
                resId = R.string.ResetPasswordPage_AccountNotFound;
                break;
            case wrongCodeMessage:
                appContext = DataHolder.getAppContext();
                resId = R.string.Error_CodeWasWrong;
                break;
            case samePasswordMessage:
                appContext = DataHolder.getAppContext();
                resId = R.string.Error_SamePassword;
                break;
            case invalidEmailMessage:
                appContext = DataHolder.getAppContext();
                resId = R.string.UserLoginPage_InvalidEmailAddress;
                break;
            case wrongCredentialsMessage:
                appContext = DataHolder.getAppContext();
                resId = R.string.UserLoginPage_WrongUsernameOrPassword;
                break;
            case criticalUpgradeTitle:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_CriticalUpdate;
                break;
            case newVersionTitle:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_Update;
                break;
            case upgradedAppMessage:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_NewPlaYoApp;
                break;
            case upgradeDescription:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_UpdateDescription;
                break;
            case updateNowButton:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_Button_UpdateNow;
                break;
            case upgradeButton:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_Button_Upgrade;
                break;
            case alreadyRegisteredMessage:
                appContext = DataHolder.getAppContext();
                resId = R.string.Error_REgisteredEmail;
                break;
            case adsFreeTitle:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_Title4;
                break;
            case adsFreeDescription:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_Description4;
                break;
            case clickHereButton:
                appContext = DataHolder.getAppContext();
                resId = R.string.Notification_Button_ClickHere;
                break;
            // Any text that is not one of the constants above, such as a message already
            // localized, passes through unchanged.
            default:
                return keyString;

        }
        // This needs DataHolder to have an application context before any known key is looked up.
        return appContext.getString(resId);
    }


}
