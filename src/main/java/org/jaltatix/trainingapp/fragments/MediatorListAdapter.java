/*
 * Lists mediators in a plain ListView, each row showing the same user icon and the mediator's
 * name. The list is held by reference and read at the position asked for.
 */
package org.jaltatix.trainingapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;

public class MediatorListAdapter extends BaseAdapter {
    private List<Mediator> mediatorList;
    private Context context;

    public MediatorListAdapter(Context c, List<Mediator> mediatorList){
        this.mediatorList = mediatorList;
        this.context = c;
    }

    public Mediator getMediator(int index) {
        return mediatorList.get(index);
    }
    @Override
    public int getCount() {
        return mediatorList.size();
    }

    @Override
    public Object getItem(int i) {
        return getMediator(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is the row position, not the mediator's database id.
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call, and the recycled view is not used. With a null
        // root, the row's own root layout attributes have no parent to take effect against.
        View row = inflater.inflate(R.layout.mediator_list_layout, null);
        ImageView image = (ImageView) row.findViewById(R.id.mediatorImage);
        image.setImageResource(R.drawable.ic_user_icon);
        TextView name = (TextView) row.findViewById(R.id.mediatorName);
        name.setText(mediatorList.get(pos).name);

        return row;
    }
}
