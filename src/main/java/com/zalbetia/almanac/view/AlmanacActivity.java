/*
 * Fragment that shows one month as a list of days, each listing the events stored for that date.
 * setMonYear shifts a month offset and builds a row for every day of the resulting month. It
 * queries the Almanac and Scholar tables through dbManager once per day, then installs a new
 * timeTableAdapter over the result. View creation calls it with 0, and the previous and next
 * buttons call it with 1 and 2. The title, the month label and the last built day list are static,
 * so every instance shares them.
 */
package com.zalbetia.almanac.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalbetia.almanac.R;
import com.zalbetia.almanac.adapters.timeTableAdapter;
import com.zalbetia.almanac.dbManager;
import com.zalbetia.almanac.model.HorizontalModel;
import com.zalbetia.almanac.model.VerticalModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AlmanacActivity extends Fragment {
    static AlmanacActivity fragment;
    static TextView textView;
    static TextView tvMonYr;
    private static ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    /**
     * Static and read only when the view is created, so it must be assigned before onCreateView
     * runs for it to appear in the section label.
     */
    public static String title = "";
    RecyclerView recyclerView;
    timeTableAdapter adapter;
    ArrayList<VerticalModel> mArrayList = new ArrayList<>();
    ImageButton imgBtnNext, imgBtnPrev;

    Context mContext;
    /**
     * month is an offset kept across calls and may leave the 0..11 range; yr is reset to the
     * current year on each call.
     */
    private int month, yr;

    private ProgressDialog progressDialog;

    private dbManager manager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        textView = rootView.findViewById(R.id.section_label);
        textView.setText(title);

        tvMonYr = rootView.findViewById(R.id.tvMonYear);

        imgBtnNext = rootView.findViewById(R.id.imgBtnNxt);
        imgBtnPrev = rootView.findViewById(R.id.imgBtnPrev);

        recyclerView = rootView.findViewById(R.id.rvMain);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new timeTableAdapter(mArrayList, getContext());
        recyclerView.setAdapter(adapter);

        setMonYear(0);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Returns false in every case, so the RecyclerView still handles the gesture; the
                // only effect is asking the parent not to intercept once a pointer goes up while
                // others stay down.
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_POINTER_UP:

                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        imgBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMonYear(2);
            }
        });
        imgBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMonYear(1);
            }
        });
        return rootView;
    }

    /**
     * @param c 0:current month;1:previous month;2:next month
     */

    public void setMonYear(int c) {

        try {
            Calendar c_cal = Calendar.getInstance(Locale.US);


            // Any other value of c leaves month unchanged and simply reloads that month.
            switch (c) {
                case 0:
                    month = c_cal.get(Calendar.MONTH);
                    break;
                case 1:
                    month = month - 1;
                    break;
                case 2:
                    month = month + 1;
                    break;
            }
            // The lenient Calendar normalises an out-of-range month against the current year.
            // Month -1 becomes December of the year before and month 12 becomes January of the
            // year after, so repeated presses cross year ends; the day loop below resolves the
            // same way.
            yr = c_cal.get(Calendar.YEAR);
            c_cal.set(yr, month, 1);
            // Moving to the last date gives the month's length, which the dd format below reads
            // back: a 30-day month yields "30" and 30 loop passes.
            c_cal.set(Calendar.DATE, c_cal.getActualMaximum(Calendar.DATE));

            Date dt = c_cal.getTime();

            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM, yyyy");
            tvMonYr.setText(dateFormat.format(dt.getTime()));

            dateFormat = new SimpleDateFormat("dd");
            String maxDay = dateFormat.format(dt.getTime());

            dateFormat = new SimpleDateFormat("MMM");
            String mon = dateFormat.format(dt.getTime());

            Calendar cal = Calendar.getInstance();


            // Rebuilt from empty on each call. Each map holds the day number, abbreviated month,
            // full weekday name and a yyyy-MM-dd date that serves as the query key.
            arrayList = new ArrayList<>();
            for (int i = 1; i <= Integer.parseInt(maxDay); i++) {
                HashMap<String, String> map = new HashMap<>();
                cal.set(yr, month, i);
                String dd = String.valueOf(i);

                dateFormat = new SimpleDateFormat("EEEE");
                String wd = dateFormat.format(cal.getTime());

                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String sdt = dateFormat.format(cal.getTime());
                map.put("day", dd);
                map.put("mon", mon);
                map.put("week", wd);
                map.put("date", sdt);
                arrayList.add(map);
            }


            if (arrayList.size() > 0) {


                mArrayList = new ArrayList<>();
                for (int i = 0; i < arrayList.size(); i++) {
                    VerticalModel verticalModel = new VerticalModel();
                    verticalModel.setDd(arrayList.get(i).get("day").trim());
                    verticalModel.setMm(arrayList.get(i).get("mon").trim());
                    verticalModel.setWn(arrayList.get(i).get("week").trim());

                    List<HorizontalModel> list = new ArrayList<>();

                    // A dbManager is opened and closed for each day, so a 31-day month runs 31
                    // separate queries.
                    manager = new dbManager(getContext());
                    manager.open();
                    String dat = arrayList.get(i).get("date").trim();
                    // Joins each Almanac row to Scholar on SectionID and keeps rows whose SchDate
                    // equals this day's yyyy-MM-dd text. Ordering by AlmanacID keeps events in
                    // their stored order within a day.
                    String qry = "Select y.ScholarName as ScholarName, y.SectionName as SectionName, y.SchoolName as SchoolName, x.* from Almanac as x join Scholar as y on x.SectionID=y.SectionID where x.SchDate='" + dat.trim() + "' order by x.AlmanacID";
                    List<HashMap<String, String>> mapArrayList = manager.getAlmanacList(qry);
                    manager.close();

                    for (int j = 0; j < mapArrayList.size(); j++) {

                        HorizontalModel horizontalModel = new HorizontalModel();

                        // Each of these columns must be non-null because trim is called on every
                        // value; Matter fills the description and LocalLang1 the local-language
                        // text.
                        horizontalModel.setScholarName(mapArrayList.get(j).get("ScholarName").trim());
                        horizontalModel.setSection(mapArrayList.get(j).get("SectionName").trim());
                        horizontalModel.setSchoolName(mapArrayList.get(j).get("SchoolName").trim());
                        horizontalModel.setEventDesc(mapArrayList.get(j).get("Matter").trim());
                        horizontalModel.setEventLocalLang(mapArrayList.get(j).get("LocalLang1").trim());

                        list.add(horizontalModel);

                    }
                    verticalModel.setModelList(list);
                    mArrayList.add(verticalModel);
                }

                // A new adapter replaces the one from onCreateView, because mArrayList now refers
                // to a new list that the old adapter does not hold.
                adapter = new timeTableAdapter(mArrayList, getContext());
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }

        } catch (Exception ex) {
            // Any exception is printed and swallowed. The adapter is only replaced at the end, so
            // the earlier rows stay shown even if the month label was already updated.
            ex.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the new instance in the static fragment field, so the last one created replaces any
     * earlier one, and puts the section number in its arguments.
     */
    public static AlmanacActivity newInstance(int sectionNumber) {

        fragment = new AlmanacActivity();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext follows attachment: it is set here and cleared in onDetach.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
