/*
 * Shows one row per day, each with day number, month and weekday text and a horizontal
 * RecyclerView of that day's events. Each VerticalModel carries its day strings and a list of
 * HorizontalModel items. Binding a row builds a new eventAdapter over that list, so the outer
 * adapter drives the nested one.
 */
package com.zalbetia.almanac.adapters;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbetia.almanac.R;
import com.zalbetia.almanac.model.HorizontalModel;
import com.zalbetia.almanac.model.VerticalModel;

import java.util.ArrayList;
import java.util.List;

public class timeTableAdapter extends RecyclerView.Adapter<timeTableAdapter.ViewHolder> {

    /**
     * The constructor replaces this initial list with the caller's, so setList appends into the
     * caller's own list.
     */
    private List<VerticalModel> list = new ArrayList<>();
    private Context context;

    public timeTableAdapter(List<VerticalModel> list , Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public timeTableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timetable, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Appends rather than replaces: calling it twice with the same three items leaves six rows.
     */
    public void setList(List<VerticalModel> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        VerticalModel current = list.get(position);
        String dd = current.getDd();
        String mm = current.getMm();
        String wn = current.getWn();
        List<HorizontalModel> modelList = current.getModelList();

        holder.tvdays.setText(dd.trim());
        holder.tvmon.setText(mm.trim());
        holder.tvweek.setText(wn.trim());

        // A fresh nested adapter and layout manager are set on every bind, so a recycled row shows
        // only the events of its new day.
        eventAdapter adapter = new eventAdapter(modelList , this.context);
        holder.rvevent.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        holder.rvevent.setHasFixedSize(true);
        holder.rvevent.setAdapter(adapter);
        holder.rvevent.setNestedScrollingEnabled(false);
        // Recycled holders keep their decorations, so the count check stops another divider being
        // stacked on each rebind.
        if (holder.rvevent.getItemDecorationCount() == 0)
            holder.rvevent.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL));

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        TextView tvdays, tvmon, tvweek;
        RecyclerView rvevent;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;

            this.tvdays = itemView.findViewById(R.id.tvDays);
            this.tvmon = itemView.findViewById(R.id.tvMon);
            this.tvweek = itemView.findViewById(R.id.tvWeek);
            this.rvevent = itemView.findViewById(R.id.rvEvent);

        }
    }
}
