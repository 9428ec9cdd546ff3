/*
 * Base screen for one sign-in challenge. Each subclass passes its challenge id, a layout and two
 * parallel arrays that pair answer field names with EditText view ids. When the view is built,
 * every field is filled from the "answer" argument. On submit, the trimmed texts are written back
 * into that same answer object and sent with POST to the "url" argument through the hosting
 * activity, which must implement AuthenticationOnChallengeSubmitListener or the cast fails.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.pelnenix.app6BrF6yuxLD.R;

/**
 * Shows the text fields of one challenge, prefilled from the "answer" argument, and posts the
 * entered values to the "url" argument through the activity's submit listener.
 */
abstract class AuthenticationChallengeFragment extends Fragment implements AuthenticationChallengeFragmentCallback {

    private final String challengeId;
    private final int layoutId;
    /**
     * fieldNames[i] goes with fieldViewIds[i]. The loops index fieldViewIds by the length of
     * fieldNames, so the arrays must be the same length.
     */
    private final String[] fieldNames;
    private final int[] fieldViewIds;

    AuthenticationChallengeFragment(String challengeId, int layoutId, String[] fieldNames, int[] fieldViewIds) {
        this.challengeId = challengeId;
        this.layoutId = layoutId;
        this.fieldNames = fieldNames;
        this.fieldViewIds = fieldViewIds;
    }

    @Override
    public String getChallengeId() {
        return challengeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        // Whoever creates the fragment must set both arguments; with no "answer", the loop below
        // fails as soon as it reads from it.
        final AuthChallengeAnswer answer = getArguments().getParcelable("answer");
        final String url = getArguments().getString("url");
        final EditText[] fields = new EditText[fieldNames.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = (EditText) view.findViewById(fieldViewIds[i]);
            fields[i].setText(answer.get(fieldNames[i]));
        }
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < fields.length; i++) {
                    answer.put(fieldNames[i], fields[i].getText().toString().trim());
                }
                ((AuthenticationOnChallengeSubmitListener) getActivity())
                        .onSubmitChallengeAnswer(Request.Method.POST, url, answer);
            }
        });
        return view;
    }
}
