// Stand-in for the Branch deep-link SDK's error, called by its obfuscated name f.a.a.i_2 (the
// same class as io.branch.referral.BranchError); a holds the message. Link creation and sessions
// never fail here, so none is ever made.
package f.a.a;

public class i_2 {

    public String a;
}
