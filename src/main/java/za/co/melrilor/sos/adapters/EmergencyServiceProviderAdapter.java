package za.co.melrilor.sos.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Rows of emergency service providers: name, telephone and, for providers found near the user,
 * distance. Rows of type "information" and "webview" show their name only, as tapping them
 * places no call.
 */
public class EmergencyServiceProviderAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, Object>> serviceProviders;
    private LayoutInflater inflater;

    public EmergencyServiceProviderAdapter(Activity activity, ArrayList<HashMap<String, Object>> serviceProviders) {
        this.serviceProviders = serviceProviders;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The adapter then shows the given list, which may be the same instance with new rows.
     */
    public void refresh(ArrayList<HashMap<String, Object>> serviceProviders) {
        this.serviceProviders = serviceProviders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return serviceProviders.size();
    }

    /**
     * The row's map, which the activity reads telephone, type and webview_url from.
     */
    @Override
    public Object getItem(int position) {
        return serviceProviders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ServiceParser.castObjectToInteger(serviceProviders.get(position).get("id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> serviceProvider = serviceProviders.get(position);

        EmergencyServiceProviderAdapter.Cell cell;

        // A new row's views are looked up once and kept in the tag. A recycled row gets them back
        // from the tag instead.
        if (convertView == null) {
            cell = new EmergencyServiceProviderAdapter.Cell();
            convertView = inflater.inflate(R.layout.row_emergency_service_provider, parent, false);
            cell.name = (TextViewPlus) convertView.findViewById(R.id.tv_emergency_sp_name);
            cell.telephone = (TextViewPlus) convertView.findViewById(R.id.tv_emergency_sp_telephone);
            cell.distance = (TextViewPlus) convertView.findViewById(R.id.tv_emergency_sp_distance);

            convertView.setTag(cell);
        } else {
            cell = (EmergencyServiceProviderAdapter.Cell) convertView.getTag();
        }

        cell.name.setText(String.valueOf(serviceProvider.get("name")));

        // A missing type becomes the text "null", which matches neither value, so such a row
        // counts as one that places a call.
        String type = String.valueOf(serviceProvider.get("type"));
        boolean placesCall = !"information".equalsIgnoreCase(type) && !"webview".equalsIgnoreCase(type);
        // A missing telephone is shown as empty rather than as the text "null".
        String telephone = serviceProvider.get("telephone") == null ? "" : String.valueOf(serviceProvider.get("telephone"));
        cell.telephone.setText(telephone);
        // Visibility is set both ways on every bind, since a recycled row may still hold another
        // provider's state.
        cell.telephone.setVisibility(placesCall && !TextUtils.isEmpty(telephone) ? View.VISIBLE : View.GONE);

        // Only providers from the location based list carry a distance and its unit.
        if (placesCall && serviceProvider.get("distance") != null) {
            String unit = serviceProvider.get("unit") == null ? "" : String.valueOf(serviceProvider.get("unit"));
            // For example, distance 2.5 with unit "km" gives "2.5 km". With no unit, trim drops
            // the trailing space and leaves "2.5".
            cell.distance.setText((String.valueOf(serviceProvider.get("distance")) + " " + unit).trim());
            cell.distance.setVisibility(View.VISIBLE);
        } else {
            // Hidden again here because a recycled row may have shown a distance before.
            cell.distance.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the row's views so a recycled row can be rebound without another lookup.
     */
    static class Cell {
        public TextViewPlus name;
        public TextViewPlus telephone;
        public TextViewPlus distance;
    }
}
