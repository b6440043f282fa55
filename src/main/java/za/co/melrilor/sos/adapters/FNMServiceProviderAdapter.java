/*
 * Binds a list of provider maps to recycled rows, reading name, address, distance_to_poi and
 * telephone from each map; a row whose id is -1 shows its name and a spinner only. Tapping a row's
 * phone view runs callServiceProvider, which writes the provider into the two static fields, opens
 * a timed Flurry event and starts an ACTION_CALL intent for result through the held activity. The
 * static fields are shared by every instance, and each call overwrites them, so they hold the last
 * call placed. The list is held by reference, and refresh replaces it.
 */
package za.co.melrilor.sos.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.FnmServiceProvidersActivity;
import za.co.melrilor.sos.frag.FindNearMeFragment;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Rows of find-near-me service providers: name, address, distance and a call button. The
 * "Loading..." row (id -1) that FnmServiceProvidersActivity adds at the end of a page shows a
 * spinner instead.
 */
public class FNMServiceProviderAdapter extends BaseAdapter {
    private static final String TAG = "FNMServiceProviderAdapt";

    /**
     * Set when a call is placed; FnmServiceProvidersActivity reads them when the call returns to
     * end the CLICK_FNM_PHONE timed event.
     */
    public static int serviceProviderTypeId;
    public static int serviceProviderIdToPhone;

    /**
     * Kept so the call can be started for result, which makes the result come back to this
     * activity under the request code used below.
     */
    private Activity activity;
    private ArrayList<HashMap<String, Object>> serviceProviders;
    private LayoutInflater inflater;

    public FNMServiceProviderAdapter(Activity activity, ArrayList<HashMap<String, Object>> serviceProviders) {
        this.activity = activity;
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

    @Override
    public Object getItem(int position) {
        return serviceProviders.get(position);
    }

    /**
     * The provider's "id", which the activity uses to find the tapped provider.
     */
    @Override
    public long getItemId(int position) {
        // getView relies on this id too: -1 marks the loading row, and any other value is the
        // provider id passed to callServiceProvider.
        return ServiceParser.castObjectToInteger(serviceProviders.get(position).get("id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> serviceProvider = serviceProviders.get(position);

        FNMServiceProviderAdapter.Cell cell;

        if (convertView == null) {
            cell = new FNMServiceProviderAdapter.Cell();
            convertView = inflater.inflate(R.layout.row_fnm_service_provider, parent, false);
            cell.loading = (ProgressBar) convertView.findViewById(R.id.pb_fnm_sp_loading);
            cell.name = (TextViewPlus) convertView.findViewById(R.id.tv_fnm_sp_name);
            cell.address = (TextViewPlus) convertView.findViewById(R.id.tv_fnm_sp_address);
            cell.distance = (TextViewPlus) convertView.findViewById(R.id.tv_fnm_sp_distance);
            cell.phone = (TextViewPlus) convertView.findViewById(R.id.tv_fnm_sp_phone);

            convertView.setTag(cell);
        } else {
            cell = (FNMServiceProviderAdapter.Cell) convertView.getTag();
        }

        // Set before the loading check, so the loading row shows its name next to the spinner.
        cell.name.setText(String.valueOf(serviceProvider.get("name")));

        // The early return leaves address, distance and phone hidden, so a recycled loading row
        // reaches the branches below with all of them GONE; each branch must therefore set its
        // view's visibility again.
        if (getItemId(position) == -1) {
            cell.loading.setVisibility(View.VISIBLE);
            cell.address.setVisibility(View.GONE);
            cell.distance.setVisibility(View.GONE);
            cell.phone.setVisibility(View.GONE);
            return convertView;
        }
        // A recycled row that last showed the loading state may still have its spinner visible.
        cell.loading.setVisibility(View.GONE);

        // A missing address becomes "", which hides the view instead of showing it empty.
        String address = serviceProvider.get("address") == null ? "" : String.valueOf(serviceProvider.get("address"));
        cell.address.setText(address);
        cell.address.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);

        if (serviceProvider.get("distance_to_poi") != null) {
            // The distance is rounded to a whole number, so 2.4 gives "2" and 2.5 gives "3",
            // followed by the unit from AppConstants.distance_measurement.
            long distance = Math.round(ServiceParser.castObjectToDouble(serviceProvider.get("distance_to_poi")));
            cell.distance.setText(distance + " " + AppConstants.distance_measurement);
            cell.distance.setVisibility(View.VISIBLE);
        } else {
            cell.distance.setVisibility(View.GONE);
        }

        final String telephone = serviceProvider.get("telephone") == null ? "" : String.valueOf(serviceProvider.get("telephone"));
        if (TextUtils.isEmpty(telephone)) {
            cell.phone.setVisibility(View.GONE);
            // Clearing the listener stops a recycled row from calling the number of the provider
            // it showed before.
            cell.phone.setOnClickListener(null);
        } else {
            // The id and the number are captured for the lambda, so the listener calls the
            // provider bound at this moment.
            final int serviceProviderId = (int) getItemId(position);
            cell.phone.setVisibility(View.VISIBLE);
            cell.phone.setOnClickListener(v -> callServiceProvider(serviceProviderId, telephone));
        }

        return convertView;
    }

    private void callServiceProvider(int serviceProviderId, String telephone) {
        serviceProviderTypeId = FindNearMeFragment.FNM_SERVICE_TYPE_ID;
        serviceProviderIdToPhone = serviceProviderId;

        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("type_id", String.valueOf(serviceProviderTypeId));
        flurryParams.put("service_provider_id", String.valueOf(serviceProviderIdToPhone));
        // The last argument, true, makes this a timed Flurry event that stays open until it is
        // ended under the same name.
        FlurryAgent.logEvent("CLICK_FNM_PHONE", flurryParams, true);

        // ACTION_CALL places the call at once rather than opening the dialler, and needs the
        // CALL_PHONE permission.
        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephone));
        // If starting the call throws, for example because the permission is missing or no app
        // handles the intent, the error is only logged.
        try {
            activity.startActivityForResult(phoneIntent, FnmServiceProvidersActivity.REQUEST_CODE_CALL_FNM_SERVICE_PROVIDER);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to make FNM phone call: " + e.getMessage());
        }
    }

    /**
     * Holds the row's views so a recycled row can be rebound without another lookup.
     */
    static class Cell {
        public ProgressBar loading;
        public TextViewPlus name;
        public TextViewPlus address;
        public TextViewPlus distance;
        public TextViewPlus phone;
    }
}
