/*
 * Second registration page. It lists each state that has at least one CompType "S" row and filters
 * the list by a search box. On a tap it stores the state and prepares the City page before moving
 * to it. As on the other pages, the views are static so another instance can update them. loadList
 * and setStateTitle need onActivityCreated to have run first.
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

public class State extends Fragment implements AdapterView.OnItemClickListener {

    static RecyclerView 				recyclerView;
    static EditText 					etxtSearch;
    static SimpleListAdapter                            simpleListAdapter;
    static List<String>                                 lst ;
    static TextView 					txtTitle;

    static ViewPager 					            	viewPager ;

    public static State newInstance(int sectionNumber) {
        State fragment = new State();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void setStateTitle()
    {
        // Needs getStrPh set in InfoData, since trim throws otherwise.
        txtTitle.setText("Phone: "+ InfoData.getStrPh().trim());
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewPager = getActivity().findViewById(R.id.container);

        txtTitle = getView().findViewById(R.id.txtStateHead);
        recyclerView = getView().findViewById(R.id.rvState);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity() ,
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        etxtSearch = getView().findViewById(R.id.etxtSearchState);

        // The placeholder is shown until loadList finds states, and onItemClick ignores it.
        lst = new ArrayList<>();
        lst.add("Sorry, No Content");
        simpleListAdapter = new SimpleListAdapter(lst, getContext(),this);
        recyclerView.setAdapter(simpleListAdapter);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_state, container, false);
        return view;
    }

    public  void loadList()
    {
        List<String> list;
        SQLHandler sqlHandler=new SQLHandler();

        try
        {
            // DISTINCT lists each state once however many matching rows it has. CompType "S" keeps
            // other Comp rows out, the same filter School and Scholar use.
            list=sqlHandler.getDataList("Select DISTINCT(State) from Almanac.dbo.Comp as x where x.CompType=?", "S");
            // An empty result keeps the current adapter, which on a first load is the placeholder.
            if(list.size()>0)
            {
                simpleListAdapter = new SimpleListAdapter(list, getContext(), this);
                recyclerView.setAdapter(simpleListAdapter);
            }

        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // The watcher reads the static adapter on every change, so it filters whichever list is
        // current when the text changes.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item =simpleListAdapter.getItem(position);
        if(!item.contains("Sorry, No Content"))
        {
            // The trimmed state is the value later matched on the server, since School and Scholar
            // pass getStrSt into their queries.
            InfoData.setStrSt(item.trim());
            // A fresh City drives the live City page. Its title and list are prepared before the
            // pager moves to page 2.
            City obj = new City();
            obj.setCityTitle();
            obj.loadList();
            viewPager.setCurrentItem(2,false);
        }
    }
}
