// Stand-in for the Facebook login SDK (com.facebook.login.LoginResult): a successful sign-in.
// Facebook sign-in never succeeds here, so none is ever made.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    private LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
