/*
 * Handles a click on Scholar's exit control: it dismisses the given dialog, finishes Scholar's
 * activity and starts the main activity looked up by class name.
 */
package com.zalbetia.register.view;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class ScholarExitClickListener implements  View.OnClickListener {

    private final Dialog dialog;
    private final Scholar scholar;

    ScholarExitClickListener(Scholar scholar, Dialog dialog) {
        this.scholar = scholar;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        scholar.getActivity().finish();
        Intent intent = null;
        try
        {
            // The main activity is found by name, so this package needs no compile-time reference
            // to it; no EXIT extra is added.
            intent = new Intent(scholar.getActivity().getApplicationContext(), Class.forName("com.zalbetia.almanac.MainActivity"));
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        scholar.startActivity(intent);
        scholar.getActivity().finish();
    }
}
