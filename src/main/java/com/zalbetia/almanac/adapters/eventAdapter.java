/*
 * Binds a list of HorizontalModel items to cards inflated from the eventlist layout, one card per
 * item, for use inside a RecyclerView. onCreateViewHolder inflates a card, and its holder looks up
 * the text views once. onBindViewHolder then copies the trimmed fields of the item at that
 * position into those views.
 */
package com.zalbetia.almanac.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbetia.almanac.R;
import com.zalbetia.almanac.model.HorizontalModel;

import java.util.List;

/**
 * The adapter keeps a reference to the caller's list rather than a copy, so getItemCount follows
 * whatever that list holds.
 */
public class eventAdapter extends RecyclerView.Adapter<eventAdapter.HorizontalViewHolder> {
    private List<HorizontalModel> modelList;
    private Context context;

    public eventAdapter(List<HorizontalModel> modelList, Context context) {
        this.modelList = modelList;
        this.context = context;
    }

    @Override
    public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.eventlist, parent, false);
        return new HorizontalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HorizontalViewHolder holder, int position) {


        // Each getter must return a non-null string because trim is called on every field; a null
        // field throws here.
        HorizontalModel current = modelList.get(position);
        holder.tvSchName.setText(current.getScholarName().trim());
        holder.tvSection.setText(current.getSection().trim());
        holder.tvSchoolName.setText(current.getSchoolName().trim());
        holder.tvEvDesc.setText(current.getEventDesc().trim());

        // Holders are recycled, so both branches set visibility. Without the VISIBLE reset, a card
        // that once held a blank local-language text would stay hidden for later items.
        if(current.getEventLocalLang().trim().equals(""))
        {
            holder.tvEvLocalLang.setVisibility(View.GONE);
        }
        else {
            holder.tvEvLocalLang.setVisibility(View.VISIBLE);
            holder.tvEvLocalLang.setText(current.getEventLocalLang().trim());
        }


    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    class HorizontalViewHolder extends RecyclerView.ViewHolder {
        public View view;

        TextView tvSchName ,tvSection,tvSchoolName,tvEvLocalLang,tvEvDesc;
        CardView cvEvent;
        public HorizontalViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;

            this.tvSchName=itemView.findViewById(R.id.tvSchName);
            this.tvSection=itemView.findViewById(R.id.tvSection);
            this.tvSchoolName=itemView.findViewById(R.id.tvSchoolName);
            this.tvEvLocalLang=itemView.findViewById(R.id.tvEvLocalLang);
            this.tvEvDesc=itemView.findViewById(R.id.tvEvDesc);
            this.cvEvent=itemView.findViewById(R.id.cvEvent);


        }
    }
}
