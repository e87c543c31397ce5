/*
 * Checks a phone number against a remote SQL Server database and either imports the matching
 * scholar records or moves the registration pager on. The Next button fills the connection
 * settings, shows the loader and after a 2000 ms delay runs CheckPhoneNo. Its doInBackground
 * queries the scholars linked to the number and records the outcome in flags; onPostExecute reads
 * those flags in a fixed order to pick a toast, a restart of the main activity or the State page.
 * The close button also restarts the main activity, passing an EXIT extra.
 */
package com.zalbetia.register.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbetia.almanac.dbManager;
import com.zalbetia.register.R;
import com.zalbetia.register.util.InfoData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class PhoneVerfication extends Fragment {

    /**
     * Set in onAttach and cleared to null in onDetach.
     */
    Context	mContext;
    Connection con;
    /**
     * Filled on every Next click and read by doInBackground when it opens the connection.
     */
    String un,pass,db,ip;
    /**
     * Replaced on every Next click; onDestroy removes whatever is still pending on the latest one.
     */
    Handler handler;

    /**
     * Static so that setEtxtPhoneNo works on any instance, including one just built by
     * newInstance, by writing into the field bound by the last onCreateView.
     */
    static EditText etxtPhoneNo;
    /**
     * Reassigned by every newInstance call.
     */
    static PhoneVerfication fragment;
    ViewPager viewPager ;
    private static final int REQUEST_PERMISSION = 1;
    private static String[] PERMISSIONS_ACCESS = {Manifest.permission.INTERNET};
    Loader loader;

    public static PhoneVerfication newInstance(int sectionNumber) {
        fragment = new PhoneVerfication();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public  void setEtxtPhoneNo(String phoneNo)
    {
        // Needs onCreateView to have run at least once, since etxtPhoneNo is only set there.
        etxtPhoneNo.setText(phoneNo.trim());
    }

    public int getShownIndex() {
        // Falls back to 0 when no section number was stored.
        return getArguments().getInt("section_number", 0);
    }

    @Override
        public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext=null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Button btnClose = getView().findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                Intent intent = null;
                try {
                    // The main activity is resolved by class name, so this module compiles without
                    // a reference to it.
                    intent = new Intent(getActivity().getApplicationContext(), Class.forName("com.zalbetia.almanac.MainActivity"));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // The EXIT extra is set only on this close path; the success path starts the same
                // activity without it.
                intent.putExtra("EXIT", true);
                startActivity(intent);
                getActivity().finish();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        etxtPhoneNo = view.findViewById(R.id.etxtPhoneNo);
        Button btnNext = view.findViewById(R.id.btnNext);
        viewPager = getActivity().findViewById(R.id.container);
        loader= view.findViewById(R.id.Loader);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // requestPermissions returns at once, so the steps below run whether or not the
                // permission is granted.
                verifyPermissions(getActivity());


                // The server comes from the almanac.server system property, with a fixed host and
                // port as fallback.
                ip = System.getProperty("almanac.server", "203.0.113.10:1433");
				db = "Almanac";
                un = "DB_USER";
                pass = "DB_PASSWORD";

                loader.setVisibility(View.VISIBLE);
                handler=new Handler();
                // The check starts 2000 ms after the click while the loader stays visible; each
                // click posts its own check, so two quick clicks run two checks.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CheckPhoneNo checkPhoneNo = new CheckPhoneNo();
                        checkPhoneNo.execute(etxtPhoneNo.getText().toString());
                    }


                }, 2000);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a check still waiting on the latest handler, so it does not start after the
        // fragment is destroyed.
        if (handler != null) handler.removeCallbacksAndMessages(null);

    }


    private void messageBox(String msg) {
        // Empty messages are skipped; others are trimmed and shown for Toast.LENGTH_LONG.
        if (msg.isEmpty() == false) {
            Toast.makeText(getContext() , msg.trim(), Toast.LENGTH_LONG).show();
        }
    }

    public Connection openConnection(String user, String password, String database, String server) {
        // StrictMode permitAll lets the network connection proceed on whichever thread calls this,
        // the main thread included.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Connection connection = null;
        try {
            // Loading the jTDS driver class by name registers it with DriverManager before the URL
            // is used.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            String ConnectionURL = "jdbc:jtds:sqlserver://" + server + ";"
                    + "databaseName=" + database + ";user=" + user + ";password="
                    + password + ";";
            connection = DriverManager.getConnection(ConnectionURL);
        } catch (SQLException se) {

            se.printStackTrace();
        } catch (ClassNotFoundException e) {

            e.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Every failure is printed and leaves null, which doInBackground reports as no internet
        // access.
        return connection;
    }

    public static void verifyPermissions(Activity activity) {

        int permissionsAccess = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.INTERNET);


        if (permissionsAccess != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_ACCESS,
                    REQUEST_PERMISSION);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {


            case REQUEST_PERMISSION:
                if (grantResults.length > 0) {
                    int res = grantResults[0];
                }

        }
    }


    public class CheckPhoneNo extends AsyncTask<String, String, String> {

        /**
         * Returned by doInBackground and passed to onPostExecute as r for the toast.
         */
        String message = "";
        /**
         * Outcome flags set by doInBackground and checked in onPostExecute in the order blank,
         * null connection, records found, error, then none found.
         */
        Boolean isBlank = false;
        Boolean isSuccess = false;
        Boolean isPresent = false;
        Boolean isNull =false;
        Boolean isError =false;
        ArrayList<HashMap<String, String>>   arrayList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String r) {

            loader.setVisibility(View.INVISIBLE);

            State obj = new State();
            // InfoData gets the trimmed phone before setStateTitle runs on the new State, whatever
            // the outcome.
            InfoData.setStrPh(etxtPhoneNo.getText().toString().trim());
            obj.setStateTitle();
            // Order matters: isPresent is tested before isError, so if the local import throws
            // after rows were found, the user sees the retry message rather than the exception
            // text.
            if (isBlank)
            {
                messageBox(r);
            }
            else if(isNull)
                messageBox(r);
            else if(isPresent) {

                if (isSuccess) {
                    // Success path: the records are now in the local database, so the main
                    // activity opens without the EXIT extra.
                    getActivity().finish();
                    Intent intent = null;
                    try {
                        intent = new Intent(getActivity().getApplicationContext(), Class.forName("com.zalbetia.almanac.MainActivity"));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    getActivity().finish();
                } else {

                    messageBox("Please try again to verify your phone");
                }
            }
            else if(isError)
                messageBox(r);
            else {
                   // No rows matched: the State list is loaded on a new instance numbered one past
                   // the current page, then the pager moves one page on without animation.
                   State.newInstance(viewPager.getCurrentItem()+1).loadList();
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
            }
        }

        @Override
        protected String doInBackground(String... params) {

             arrayList = new ArrayList<>();
            String phoneNo = etxtPhoneNo.getText().toString();

            // Whitespace alone counts as blank, and no connection is attempted.
            if (phoneNo.trim().equals(""))
            {
                isBlank = true;
                message = "Please enter Phone Number";
            }
            else {
                try {
                    isBlank = false;
                    con = openConnection(un, pass, db, ip);        // Connect to database

                    if (con == null) {
                        isNull= true;
                        message = "Check Your Internet Access!";
                    } else {

                        isNull =false;
                        // The number is bound as a parameter in the WHERE clause rather than
                        // written into the SQL text.
                        String p = "where Mob=?";


                        // Joins each scholar to its contact rows by ScholarID and SchoolID, to its
                        // section and to its school's company record, giving one row per scholar
                        // linked to the number.
                        String query = ("Select x.ScholarID as ScholarID, x.SRNo as SRNo, x.ScholarName as ScholarName, x.SectionId as SectionID, x.SchoolID as SchoolID," +
                                "y.Mob as Mob, y.Relationship as Relationship, y.AllowViewData as AllowViewData," +
                                "z.SectionTitle as SectionName, a.CompName as SchoolName from Almanac.dbo.Scholar as x "+
                                "join Almanac.dbo.ScholarsInfo as y on x.ScholarID=y.ScholarID and x.SchoolID=y.SchoolID "+
                                "join Almanac.dbo.Sections as z on x.SectionId=z.SectionId "+
                                "join Almanac.dbo.Comp as a on x.SchoolID=a.CompID "+
                                p);

                         PreparedStatement stmt = con.prepareStatement(query);
                        stmt.setString(1, phoneNo.trim());
                        ResultSet rs = stmt.executeQuery();

                        //go through each row that your queries return

                        while (rs.next()) {

                            // Each row becomes a map keyed by the ten column aliases, the shape
                            // importFromServer receives.
                            HashMap<String, String> map = new HashMap<>();

                            map.put("ScholarID", rs.getString("ScholarID"));
                            map.put("SRNo", rs.getString("SRNo"));
                            map.put("ScholarName",rs.getString("ScholarName"));
                            map.put("SectionID", rs.getString("SectionID"));
                            map.put("SectionName", rs.getString("SectionName"));
                            map.put("SchoolID", rs.getString("SchoolID"));
                            map.put("SchoolName", rs.getString("SchoolName"));
                            map.put("Mob", rs.getString("Mob"));
                            map.put("Relationship", rs.getString("Relationship"));
                            map.put("AllowViewData", rs.getString("AllowViewData"));
                            arrayList.add(map);
                        }
                        rs.close();
                        stmt.close();
                        con.close();

                        // At least one row means the number is registered; isSuccess then mirrors
                        // whether the local import returned true.
                        if (arrayList.size() > 0) {
                            isPresent = true;
                            dbManager dbManager = new dbManager(getContext());
                            dbManager.open();
                            boolean res = dbManager.importFromServer(arrayList);
                            dbManager.close();

                            if (res) {

                                isSuccess = true;

                            } else {
                                isSuccess = false;
                            }
                        } else {
                            isPresent = false;
                            message = "You are not registered in server. please send your request";
                        }
                    }
                } catch (Exception ex) {
                    // Any exception, including one from the local import, ends here with its
                    // message as the toast text.
                    isError = true;
                    message = ex.getMessage();
                }
            }
            return message;
        }
    }
}
