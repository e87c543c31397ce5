/*
 * Last registration page. It lists the sections of the school chosen earlier, lets the user pick
 * one and fill in scholar details, then sends a request row to the server. Choices from earlier
 * pages (phone, state, city, school) arrive through InfoData, and the picked section goes back
 * into it. The views are held in static fields, so School can call setScholarTitle and loadList on
 * a fresh instance and still reach the live page. sendRequest checks the form on the main thread,
 * and SendRequest looks up the school, section and next ScholarID in the background before posting
 * the row.
 */
package com.zalbetia.register.view;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetia.almanac.SQLHandler;
import com.zalbetia.register.R;
import com.zalbetia.register.util.InfoData;
import com.zalbetia.register.util.SimpleListAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Scholar extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Static so that any Scholar instance, not only the one the pager created, works on the views
     * bound in onActivityCreated. They stay null until that method has run.
     */
    static RecyclerView 				recyclerView;
    static SimpleListAdapter                            simpleListAdapter;
    static List<String>                                 lst ;
    static TextView 					txtTitle;
    static TextView 					txtsubTitle;

    static ViewPager 					            	viewPager ;

    EditText etxtScholarName, etxtSRNo, etxtRollNo, etxtGuardianName;
    Spinner spGender, spRelationship;

    public static Scholar newInstance(int sectionNumber) {
        Scholar fragment = new Scholar();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void setScholarTitle()
    {
        // getStrPh and getStrSchool must be set before this runs, or trim throws.
        txtTitle.setText("Phone: "+ InfoData.getStrPh().trim());
        txtsubTitle.setText("School: "+InfoData.getStrSchool().trim());
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewPager = getActivity().findViewById(R.id.container);

        txtTitle = getView().findViewById(R.id.txtScholarHead);
        txtsubTitle = getView().findViewById(R.id.txtScholarSubHead);
        recyclerView = getView().findViewById(R.id.rvSection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity() ,
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // A one-row placeholder list. onItemClick ignores this row, and loadList falls back to
        // this list when the query finds nothing.
        lst = new ArrayList<>();
        lst.add("Sorry, No Content");
        simpleListAdapter = new SimpleListAdapter(lst, getContext(),this);
        recyclerView.setAdapter(simpleListAdapter);

        etxtScholarName = getView().findViewById(R.id.etxtScholarName);
        etxtSRNo = getView().findViewById(R.id.etxtSRNo);
        etxtRollNo = getView().findViewById(R.id.etxtRollNo);
        etxtGuardianName = getView().findViewById(R.id.etxtGuardianName);
        spGender = getView().findViewById(R.id.spGender);
        spRelationship = getView().findViewById(R.id.spRelationship);

        Button btnSend = getView().findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_scholar, container, false);
        return view;
    }

    /** Lists the sections of the chosen school; the section is picked anew for each school. */
    public  void loadList()
    {
        List<String> list;
        SQLHandler sqlHandler=new SQLHandler();
        // Clearing the section makes sendRequest refuse until a row of the new list is tapped.
        InfoData.setStrSection(null);

        try
        {
            // The school is matched by name, state and city with CompType "S", not by an ID. All
            // three InfoData values must therefore be set.
            list=sqlHandler.getDataList("Select y.SectionTitle from Almanac.dbo.Sections as y join Almanac.dbo.Comp as x on y.SchoolID=x.CompID " +
                            "where x.CompType=? and x.CompName=? and x.State=? and x.City=?",
                    "S", InfoData.getStrSchool(), InfoData.getStrSt(), InfoData.getStrCt());
            if(list.size()>0)
            {
                simpleListAdapter = new SimpleListAdapter(list, getContext(), this);
                recyclerView.setAdapter(simpleListAdapter);
            }
            else
            {
                // An empty result shows the placeholder again instead of the previous school's
                // sections.
                simpleListAdapter = new SimpleListAdapter(lst, getContext(), this);
                recyclerView.setAdapter(simpleListAdapter);
            }

        }
        catch (SQLException e)
        {
            // On a SQLException, the previous adapter stays in place.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item =simpleListAdapter.getItem(position);
        // Tapping the placeholder leaves any earlier section unchanged.
        if(!item.contains("Sorry, No Content"))
        {
            InfoData.setStrSection(item.trim());
        }
    }

    private void sendRequest()
    {
        String section = InfoData.getStrSection();
        String name = etxtScholarName.getText().toString().trim();
        String srNo = etxtSRNo.getText().toString().trim();
        String rollNo = etxtRollNo.getText().toString().trim();
        String guardian = etxtGuardianName.getText().toString().trim();

        // The checks run in order and only the first failure is shown. With name and SR No both
        // empty, the toast asks only for the name.
        if (section == null || section.trim().equals(""))
            messageBox("Please select Section");
        else if (name.equals(""))
            messageBox("Please enter Scholar Name");
        else if (srNo.equals(""))
            messageBox("Please enter SR No");
        else if (rollNo.equals(""))
            messageBox("Please enter Roll No");
        else if (guardian.equals(""))
            messageBox("Please enter Guardian Name");
        else {
            HashMap<String, String> map = new HashMap<>();
            map.put("ScholarName", name);
            map.put("SRNo", srNo);
            map.put("RollNo", rollNo);
            // The spinners need a selection, since getSelectedItem returns null when there is none
            // and toString would then throw.
            map.put("Gender", spGender.getSelectedItem().toString());
            map.put("Relationship", spRelationship.getSelectedItem().toString());
            // The guardian field is stored as FatherName whatever relationship the spinner holds.
            map.put("FatherName", guardian);
            map.put("Mob", InfoData.getStrPh().trim());
            // New scholars start as not allowed. MainActivity's sync later sets them to Y once the
            // server allows them.
            map.put("AllowViewData", "N");
            new SendRequest(map).execute();
        }
    }

    private void messageBox(String msg) {
        // An empty message shows nothing. That is the case when sendReqtoServer returns false
        // without throwing, because SendRequest then passes on "".
        if (msg.isEmpty() == false) {
            Toast.makeText(getContext() , msg.trim(), Toast.LENGTH_LONG).show();
        }
    }

    private void showDialog()
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_scholar);
        dialog.setTitle("Request sent");
        // Each button's listener gets this fragment and the dialog.
        dialog.findViewById(R.id.btnAnotherScholar).setOnClickListener(new ScholarPhoneClickListener(this, dialog));
        dialog.findViewById(R.id.btnExit).setOnClickListener(new ScholarExitClickListener(this, dialog));
        dialog.show();
    }

    public class SendRequest extends AsyncTask<String, String, String> {

        HashMap<String, String> map;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes the background write
         * visible on the main thread.
         */
        Boolean isSuccess = false;

        SendRequest(HashMap<String, String> map) {
            this.map = map;
        }

        @Override
        protected void onPostExecute(String r) {
            if (isSuccess)
                showDialog();
            else
                messageBox(r);
        }

        @Override
        protected String doInBackground(String... params) {
            String message = "";
            try {
                SQLHandler sqlHandler = new SQLHandler();
                // getIDs returns text. If the school lookup comes back empty, parseInt below
                // throws and the catch turns that into a toast.
                String schoolID = sqlHandler.getIDs("Select CompID from Almanac.dbo.Comp as x " +
                                "where x.CompType=? and x.CompName=? and x.State=? and x.City=?",
                        "S", InfoData.getStrSchool(), InfoData.getStrSt(), InfoData.getStrCt());
                String sectionID = sqlHandler.getIDs("Select SectionId from Almanac.dbo.Sections as y where y.SchoolID=? and y.SectionTitle=?",
                        Integer.parseInt(schoolID), InfoData.getStrSection());
                // ScholarID is the server's highest plus one, as sendReqtoServer makes AutoID.
                String maxID = sqlHandler.getIDs("Select MAX(ScholarID) from Almanac.dbo.Scholar");
                // With "57" from the server the new ID is 58, and an empty string starts at 1.
                int scholarID = maxID.equals("") ? 1 : Integer.parseInt(maxID) + 1;

                // The IDs go into the map that sendRequest built, so one map carries the form
                // fields, the IDs and AllowViewData to the server.
                map.put("SchoolID", schoolID);
                map.put("SectionID", sectionID);
                map.put("ScholarID", String.valueOf(scholarID));
                ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
                arrayList.add(map);
                isSuccess = sqlHandler.sendReqtoServer(arrayList);
            } catch (Exception ex) {
                // Catches more than SQLException, including the NumberFormatException from an
                // empty or non-numeric ID, and reports its message.
                isSuccess = false;
                message = "Request not sent: " + ex.getMessage();
            }
            return message;
        }
    }
}
