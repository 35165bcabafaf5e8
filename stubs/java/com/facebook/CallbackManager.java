// Stand-in for the Facebook SDK (com.facebook.CallbackManager): carries sign-in results from an
// activity result back to the callbacks. Facebook sign-in never succeeds here, so it never has a
// result to carry.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
