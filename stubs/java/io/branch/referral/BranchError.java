// Stand-in for the Branch deep-link SDK's error (io.branch.referral.BranchError), the same class as
// f.a.a.i_2. Link creation and sessions never fail here, so none is ever made.
package io.branch.referral;

import f.a.a.i_2;

public class BranchError extends i_2 {

    public String getMessage() {
        return a;
    }
}
