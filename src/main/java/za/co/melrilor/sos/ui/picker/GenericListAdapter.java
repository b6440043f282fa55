/*
 * Shows a list of Generic items in a ListView, one row per item with its name, and reuses inflated
 * rows by keeping each row's TextView in a tag.
 */
package za.co.melrilor.sos.ui.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import za.co.melrilor.sos.R;

public class GenericListAdapter extends BaseAdapter {
    /**
     * Held by reference, so in-place changes to this list show up after notifyDataSetChanged.
     */
    List<Generic> generics;
    LayoutInflater inflater;
    private Context context;

    public GenericListAdapter(Context context, List<Generic> generics) {
        this.context = context;
        this.generics = generics;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return generics.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Generic generic = generics.get(position);

        GenericListAdapter.Cell cell;

        // A row is inflated only when the ListView has none to recycle; a recycled row already
        // carries its Cell in the tag.
        if (convertView == null) {
            cell = new GenericListAdapter.Cell();
            convertView = inflater.inflate(R.layout.generic_row, null);
            cell.textView = (TextView) convertView.findViewById(R.id.row_title);

            convertView.setTag(cell);
        } else {
            cell = (GenericListAdapter.Cell) convertView.getTag();
        }

        cell.textView.setText(generic.getName());

        return convertView;
    }


    /**
     * Holder kept in a row's tag so findViewById runs once per inflated row.
     */
    static class Cell {
        public TextView textView;
    }
}
