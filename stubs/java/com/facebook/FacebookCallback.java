// Stand-in for the Facebook SDK (com.facebook.FacebookCallback): hears how a Facebook sign-in
// ended. Here it always ends in onError, since Facebook sign-in never succeeds.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
