/*
 * Shows class names in a plain list, one row per EventClass. update replaces the whole contents
 * and notifies the view, and getItem and getItemId use the same positions.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.EventClass;

public class ClassListAdapter extends BaseAdapter {
    /**
     * Owned list that update copies into, so later changes to the caller's list do not show here.
     */
    private List<EventClass> classList = new ArrayList<>();
    private Context context;

    public ClassListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return classList.size();
    }

    @Override
    public EventClass getItem(int position) {
        return classList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so no holder is
        // needed.
        View view = LayoutInflater.from(context).inflate(R.layout.item_timetable_class, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_class_name);
        textView.setText(classList.get(position).getClassName());
        return view;
    }

    /**
     * A null argument makes addAll throw after the list has already been cleared.
     */
    public void update(List<EventClass> classList) {
        this.classList.clear();
        this.classList.addAll(classList);
        notifyDataSetChanged();
    }
}
