/*
 * Filters the fixed source list given at construction. performFiltering, which Filter runs off the
 * main thread, keeps the items whose lowercased text contains the lowercased query. publishResults
 * then swaps the adapter's filterList and redraws it.
 */
package com.zalbetia.register.util;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/** Narrows a SimpleListAdapter to the items that hold the typed text, ignoring case. */
public class ListFilter extends Filter {

    private final SimpleListAdapter adapter;
    private final List<String> filterList;

    public ListFilter(SimpleListAdapter adapter, List<String> filterList) {
        this.adapter = adapter;
        this.filterList = filterList;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // A null or empty query matches every item, since contains("") is true. A query of "EL"
        // keeps "Delhi".
        String text = constraint == null ? "" : constraint.toString().toLowerCase();
        List<String> filtered = new ArrayList<>();
        for (String item : filterList) {
            if (item.toLowerCase().contains(text)) {
                filtered.add(item);
            }
        }
        FilterResults results = new FilterResults();
        results.values = filtered;
        results.count = filtered.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.filterList = (List<String>) results.values;
        adapter.notifyDataSetChanged();
    }
}
