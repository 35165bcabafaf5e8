// Stand-in for the Facebook SDK (com.facebook.AccessToken): the token of a Facebook sign-in.
// Facebook sign-in never succeeds here, so none is ever made.
package com.facebook;

public final class AccessToken {

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
