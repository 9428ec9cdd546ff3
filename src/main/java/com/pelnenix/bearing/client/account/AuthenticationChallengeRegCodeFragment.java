/*
 * Sets up the base challenge fragment for the "regcode" challenge, with one field stored under
 * "regcode" and shown in the regcode view.
 */
package com.pelnenix.bearing.client.account;

import com.pelnenix.app6BrF6yuxLD.R;

/**
 * The "regcode" challenge: the event's registration code.
 */
public class AuthenticationChallengeRegCodeFragment extends AuthenticationChallengeFragment {

    public AuthenticationChallengeRegCodeFragment() {
        super("regcode", R.layout.authentication_challenge_regcode, new String[]{"regcode"}, new int[]{R.id.regcode});
    }
}
