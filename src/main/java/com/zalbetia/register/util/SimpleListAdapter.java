/*
 * Shows a list of strings as clickable cards in a RecyclerView, highlights the last clicked row in
 * cyan and forwards each click to an AdapterView.OnItemClickListener. Binding, counting and
 * getItem all read filterList, which starts as the same list object passed in; getFilter hands
 * that list to a ListFilter built once.
 */
package com.zalbetia.register.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalbetia.register.R;

import java.util.List;

public class SimpleListAdapter extends RecyclerView.Adapter<SimpleListAdapter.ViewHolder> implements Filterable {

    private List<String> list;
    /**
     * Package-visible, unlike list; whatever list this field holds is what the RecyclerView shows.
     */
    List<String> filterList;
    private Context context;
    /**
     * No row is highlighted until the first click, since NO_POSITION matches no bound position.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    private AdapterView.OnItemClickListener onItemClickListener;
    private ListFilter filter;

    public SimpleListAdapter(List<String> list, Context context,AdapterView.OnItemClickListener onItemClickListener) {
        this.list = list;
        this.filterList=list;
        this.context = context;
        this.onItemClickListener=onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.simplelist, parent, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.txtlistItem.setText(filterList.get(position));
        holder.currentItem=filterList.get(position);
        // Both colours are set because views are reused; otherwise a recycled card could keep cyan
        // after moving to another row.
        holder.cardView.setCardBackgroundColor(selectedPos == position ? Color.CYAN : Color.WHITE);

    }

    public String getItem(int position)
    {
        return filterList.get(position);
    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {
            filter = new ListFilter(this, filterList);
        }
        return filter;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View view;
        TextView txtlistItem;
        CardView cardView;
        public String currentItem ;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            txtlistItem = itemView.findViewById(R.id.txtlistItem);
            cardView= itemView.findViewById(R.id.cardMain);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is NO_POSITION while the item is being removed or layout is
            // pending, so such clicks are dropped.
            if(getAdapterPosition()==RecyclerView.NO_POSITION) return;
            // The listener gets a null parent and the clicked view's id as its id; the position
            // indexes filterList, so callers look the text up with getItem.
            onItemClickListener.onItemClick(null,v,getAdapterPosition(),v.getId());
            // Updating old as well as new positions
            notifyItemChanged(selectedPos);
            selectedPos = getAdapterPosition();
            notifyItemChanged(selectedPos);
        }
    }
}
