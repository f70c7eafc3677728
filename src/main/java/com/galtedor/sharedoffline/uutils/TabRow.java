/*
 * Inflates the tab_row layout, fills its label and value text views and returns the row.
 */
package com.galtedor.sharedoffline.uutils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtedor.sharedoffline.R;

/**
 * Makes label/value table rows for the given parent.
 */
public class TabRow {

    private final LayoutInflater inflater;
    private final ViewGroup parent;

    public TabRow(LayoutInflater inflater, ViewGroup parent) {
        this.inflater = inflater;
        this.parent = parent;
    }

    public View add(String label, String value) {
        // With attachToRoot false, the parent supplies only the layout params, so the row is not
        // yet inside the parent and the caller has to add it.
        View row = inflater.inflate(R.layout.tab_row, parent, false);
        ((TextView) row.findViewById(R.id.label)).setText(label);
        ((TextView) row.findViewById(R.id.value)).setText(value);
        return row;
    }
}
