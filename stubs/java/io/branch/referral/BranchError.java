// Stand-in for the Branch deep-link SDK's error (io.branch.referral.BranchError). Link creation and
// sessions never fail here, so none is ever made.
package io.branch.referral;

public class BranchError {

    private String message;

    public String getMessage() {
        return message;
    }
}
