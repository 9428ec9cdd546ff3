package com.pelnenix.bearing.client.account;

import com.pelnenix.app6BrF6yuxLD.R;

/**
 * The "names" challenge: the attendee's first and last name.
 */
public class AuthenticationChallengeNamesFragment extends AuthenticationChallengeFragment {

    public AuthenticationChallengeNamesFragment() {
        super("names", R.layout.authentication_challenge_names, new String[]{"first_name", "last_name"},
                new int[]{R.id.first_name, R.id.last_name});
    }
}
