/*
 * Turns views into strings that tests can compare. TextViews give their text, and groups are
 * walked depth-first with their non-empty texts joined by single spaces. A list row is read by
 * creating and binding a fresh view holder, so a position can be read whether or not the
 * RecyclerView has laid it out.
 */
package com.valvaria.genie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Reads what a screen shows: the texts under a view, and a list row bound as the adapter binds it. */
final class Rows {
    private Rows() {}

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    // Blank children are skipped, so they add no double or leading spaces; a view
                    // that is neither text nor group yields an empty string.
                    texts.append(texts.length() == 0 ? "" : " ").append(child);
                }
            }
        }
        return texts.toString();
    }

    static String row(RecyclerView list, int position) {
        return texts(bound(list, position));
    }

    static View bound(RecyclerView list, int position) {
        // Unchecked cast so that createViewHolder and bindViewHolder accept a plain ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // The view type comes from the position, so each row is inflated with the layout its type
        // uses, e.g. a separator row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
