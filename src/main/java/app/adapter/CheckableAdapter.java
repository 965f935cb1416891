/*
 * Shows labelled items as rows with a radio button each. Only the row whose position matches one
 * stored index is checked, so at most one row appears selected.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import model.CheckableItem;

import work.mintalk.chat.R;

public class CheckableAdapter extends ArrayAdapter<CheckableItem> {

    private final LayoutInflater inflater;
    /**
     * -1 matches no position, because list positions start at 0, so no row is checked until
     * setSelectedPosition stores a real index.
     */
    private int selectedPosition = -1;

    public CheckableAdapter(Context context, int resource, List<CheckableItem> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelectedPosition(int position) {
        // Only the stored index changes here; rows already on screen show the new choice when
        // getView binds them again, such as after notifyDataSetChanged.
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against parent without attaching gives the row the parent's layout params;
            // a recycled view skips this and is only rebound below.
            convertView = inflater.inflate(R.layout.m_layout_checkable_list_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.text_view);
        RadioButton radioButton = convertView.findViewById(R.id.radio_button);

        CheckableItem item = getItem(position);
        textView.setText(item.label);
        radioButton.setChecked(position == selectedPosition);

        return convertView;
    }
}
