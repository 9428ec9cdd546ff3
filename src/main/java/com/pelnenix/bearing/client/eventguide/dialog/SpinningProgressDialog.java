package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/** A dialog with an indeterminate spinner and an optional title. */
public class SpinningProgressDialog extends DialogFragment {

    private String title;

    /** Shows a new dialog in the given manager and returns it. */
    public static SpinningProgressDialog showDialog(FragmentManager fm) {
        SpinningProgressDialog dialog = new SpinningProgressDialog();
        dialog.show(fm, "spinning_progress");
        return dialog;
    }

    /** Applied at once if the dialog exists, else when it is created. */
    public void setTitle(String title) {
        this.title = title;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && title == null) {
            title = savedInstanceState.getString("title");
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
    }
}
