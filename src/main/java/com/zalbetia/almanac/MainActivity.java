/*
 * Decides at launch between registration and the almanac. An EXIT extra finishes at once, and an
 * empty local database hands over to RegisterActivity. Otherwise the month fragment is shown and
 * SyncAlmanac runs in the background. The sync first asks the server to approve scholars still
 * marked not allowed, then fetches, for each approved section, only the rows above its highest
 * stored AlmanacID, and finally has the fragment rebuild its month. Approvals run first so that a
 * section approved in this same run is already counted by the max query.
 */
package com.zalbetia.almanac;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalbetia.almanac.view.AlmanacActivity;
import com.zalbetia.register.util.InfoData;
import com.zalbetia.register.view.RegisterActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Start of the app: registration while no scholar is stored locally, else the almanac month view,
 * which a background sync with the school's server refreshes.
 */
public class MainActivity extends FragmentActivity {

    AlmanacActivity almanac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent with EXIT=true finishes before the database is opened or any layout is set.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        dbManager manager = new dbManager(this);
        manager.open();
        boolean present = manager.isDataPresent();
        manager.close();
        // finish() drops this activity so it is not left underneath the registration screen.
        if (!present) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        almanac = AlmanacActivity.newInstance(1);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, almanac).commit();
        new SyncAlmanac().execute();
    }

    public class SyncAlmanac extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            SQLHandler sqlHandler = new SQLHandler();
            dbManager manager = new dbManager(MainActivity.this);
            manager.open();
            try {
                // Asks the server about every scholar not yet allowed to view the almanac.
                for (HashMap<String, String> scholar : InfoData.getScholarList()) {
                    String scholarID = scholar.get("ScholarID");
                    // Only scholars not yet marked "Y" reach the server, and the short-circuit
                    // spares that call for the rest. The comparison needs AllowViewData present in
                    // every map.
                    if (!scholar.get("AllowViewData").equals("Y") && sqlHandler.allowViewData(scholarID)) {
                        manager.setAVD(scholarID);
                    }
                }
                // Brings the rows above the highest stored AlmanacID of each approved section.
                ArrayList<HashMap<String, Integer>> maxList = manager.getMaxAlmanacId("Select y.SectionID, IFNULL(MAX(x.AlmanacID), 0) from Scholar as y " +
                        "left join Almanac as x on x.SectionID=y.SectionID where y.AllowViewData='Y' group by y.SectionID");
                // IFNULL gives 0 to a section with no stored rows, so that section fetches all of
                // its rows. For example, section 10 holding IDs 1 and 2 asks the server for
                // AlmanacID>2.
                for (HashMap<String, Integer> max : maxList) {
                    manager.saveAlmanac(sqlHandler.getAlmanacList("Select AlmanacID, SchoolID, SchDate, Matter, LocalLang1, SectionID from Almanac.dbo.Almanac " +
                            "where SectionID=? and AlmanacID>? order by AlmanacID", max.get("SectionID"), max.get("MaxAlmanacID")));
                }
            } catch (SQLException e) {
                // A SQLException ends the loop, and sections saved before it keep their rows.
                e.printStackTrace();
            } finally {
                manager.close();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String r) {
            // Runs on the main thread after doInBackground returns, also after a failure, so the
            // month is rebuilt from whatever the sync saved.
            almanac.setMonYear(0);
        }
    }
}
