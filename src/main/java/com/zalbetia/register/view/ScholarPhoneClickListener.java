/*
 * Handles a click that returns from Scholar's dialog to the phone page, refilling the phone field
 * from InfoData and reloading the State list.
 */
package com.zalbetia.register.view;

import android.app.Dialog;
import android.view.View;

import com.zalbetia.register.util.InfoData;

class ScholarPhoneClickListener implements  View.OnClickListener{
    private final Dialog dialog;
    private final   Scholar scholar;

    ScholarPhoneClickListener(Scholar scholar, Dialog dialog) {
        this.scholar = scholar;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        // setEtxtPhoneNo writes the static field bound by the last created phone view, not a view
        // of this new instance.
        PhoneVerfication.newInstance(1).setEtxtPhoneNo(InfoData.getStrPh().trim());
        Scholar.viewPager.setCurrentItem(1,true);
        State.newInstance(1).loadList();
        dialog.dismiss();
    }
}
