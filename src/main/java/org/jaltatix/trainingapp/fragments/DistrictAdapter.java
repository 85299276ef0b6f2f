/*
 * Shows a list of districts with one checkbox per row, and reads and writes each district's
 * checked flag in the selections map it is given, so the caller sees the user's choices in that
 * same map. Rows are recycled through a holder kept in the row view's tag. Each bind retags the
 * checkbox with its district and installs a listener that writes the new state back to the map
 * under that tag.
 */
package org.jaltatix.trainingapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Training;

public class DistrictAdapter extends BaseAdapter{
    List<District> districts;
    /**
     * Must hold a value for every district in districts, because getView unboxes the stored
     * Boolean straight into setChecked.
     */
    Map<District, Boolean> selections;
    Context context;
    Training training;

    /**
     * Caches the row's two child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class DistrictViewHolder {
        TextView districtName;
        CheckBox checkBox;
    }

    public DistrictAdapter(Training training, Context context, List<District> districts,
                           Map<District, Boolean> selections) {
        super();
        this.training = training;
        this.context = context;
        this.districts = districts;
        this.selections = selections;
    }

    public District getDistrict(int index) {
        return districts.get(index);
    }

    @Override
    public int getCount() {
        return districts.size();
    }

    @Override
    public Object getItem(int i) {
        return getDistrict(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so an id follows the slot rather than the district if the list
        // is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DistrictViewHolder viewHolder;
        LayoutInflater inflater;

        //inflate a new row only when there is no view to reuse
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.district_listview_row, parent, false);

            viewHolder = new DistrictViewHolder();
            viewHolder.districtName = (TextView) convertView.findViewById(R.id.districtName);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.districtCheckbox);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (DistrictViewHolder) convertView.getTag();
        }
        viewHolder.districtName.setText(getDistrict(position).district_name);
        // The tag has to be set before setChecked below. The listener reads its district from the
        // tag, so when a recycled row is re-checked the value is written to the district now
        // shown, not the one the row held before.
        viewHolder.checkBox.setTag(getDistrict(position));
        viewHolder.checkBox.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            selections.put((District) compoundButton.getTag(), true);
                        }
                        else {
                            selections.put((District) compoundButton.getTag(), false);
                        }
                    }
                }
        );
        // This runs after the listener is installed, so it fires that listener, which stores the
        // same value again for this district.
        viewHolder.checkBox.setChecked(selections.get(getDistrict(position)));
        return convertView;
    }
}
