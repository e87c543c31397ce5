/*
 * Lists the distinct cities of the state stored in InfoData, passes typed text to the adapter's
 * filter, and on a pick stores the city and moves the pager to page 3. onActivityCreated binds the
 * views into static fields and installs a one-row placeholder list; loadList and setCityTitle work
 * through those statics, so a City view must have been bound first, but they can be called on any
 * City instance.
 */
package com.zalbetia.register.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbetia.almanac.SQLHandler;
import com.zalbetia.register.R;
import com.zalbetia.register.util.InfoData;
import com.zalbetia.register.util.SimpleListAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class City extends Fragment implements AdapterView.OnItemClickListener {

    static RecyclerView 				recyclerView;
    static EditText 					etxtSearch;
    static SimpleListAdapter                            simpleListAdapter;
    /**
     * One-item placeholder list, reused by loadList when the query returns no rows.
     */
    static List<String>                                 lst ;
    static TextView 					txtTitle;
    static TextView 					txtsubTitle;
  
    /**
     * Set in onCreate, so getInstance returns the last created City, or null before any.
     */
    private static  City fragment=null;
    static ViewPager 					            	viewPager ;

    public static City newInstance(int sectionNumber) {
        City fragment = new City();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCityTitle()
    {
        // Both stored values are trimmed here, so phone and state must already be set in InfoData.
        txtTitle.setText("Phone: "+ InfoData.getStrPh().trim());
        txtsubTitle.setText("State: "+InfoData.getStrSt().trim());
    }
    public static City getInstance()
    {
        return fragment;
    }

    public int getShownIndex() {
        return getArguments().getInt("section_number", 2);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewPager = getActivity().findViewById(R.id.container);

        txtTitle = getView().findViewById(R.id.txtCityHead);
        txtsubTitle = getView().findViewById(R.id.txtCitySubHead);
        recyclerView = getView().findViewById(R.id.rvCity);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity() ,
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);


        etxtSearch = getView().findViewById(R.id.etxtSearchCity);

        lst = new ArrayList<>();
        lst.add("Sorry, No Content");
        simpleListAdapter = new SimpleListAdapter(lst, getContext(),this);
        recyclerView.setAdapter(simpleListAdapter);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_city, container, false);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment=this;
    }

    public  void loadList()
    {
        List<String> list;
        SQLHandler sqlHandler=new SQLHandler();
        String state= InfoData.getStrSt();

        try
        {
            // The state is written into the SQL text after escapeLiteral doubles its single
            // quotes; only companies of type S count, and DISTINCT drops repeated city names.
            list=sqlHandler.getDataList("Select DISTINCT(City) from Almanac.dbo.Comp as x where x.CompType='S' and x.State='"+escapeLiteral(state)+"'");
            // An empty result shows the placeholder row instead of a blank list.
            if(list.size()>0)
            {
                simpleListAdapter = new SimpleListAdapter(list, getContext(), this);
                recyclerView.setAdapter(simpleListAdapter);
            }
            else
            {
                simpleListAdapter = new SimpleListAdapter(lst, getContext(), this);
                recyclerView.setAdapter(simpleListAdapter);
            }

        }
        catch (SQLException e)
        {
            // On a query failure the adapter stays as it was, and the search watcher below is
            // still added.
            e.printStackTrace();
        }

        // Each loadList call adds one more watcher; every watcher filters the static
        // simpleListAdapter current at the moment the text changes.
        etxtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (simpleListAdapter != null) {
                    simpleListAdapter.getFilter().filter(s);
                }
            }
        });

    }


    private static String escapeLiteral(String value) {
        // String.valueOf turns a null state into the text null; a state such as O'Neil becomes
        // O''Neil so the quote stays inside the SQL literal.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the adapter's filterList, so it matches the row as shown after
        // filtering.
        String item =simpleListAdapter.getItem(position);
        // The placeholder row is ignored, so tapping it neither stores a city nor moves pages.
        if(!item.contains("Sorry, No Content"))
        {
            InfoData.setStrCt(item.trim());
            // A fresh School instance sets the title and loads the list before the pager jumps
            // straight to page 3 without animation.
            School obj = new School();
            obj.setSchoolTitle();
            obj.loadList();
            viewPager.setCurrentItem(3,false);
        }
    }
}
