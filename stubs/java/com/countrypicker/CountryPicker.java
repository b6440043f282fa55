/*
 * Stand-in for the country picker library's dialog (com.countrypicker), which is not served here.
 * A DialogFragment listing countries: names from java.util.Locale, dialling codes from
 * libphonenumber, limited to the given region codes when a non-empty list is given. Each row shows
 * a solid colour rectangle as a flag placeholder. Tapping a row calls the listener's onSelectCountry;
 * dismissing is left to the caller, as the callers do it.
 */
package com.countrypicker;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_LIMIT_TO = "limit_to";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        return newInstance(title, null);
    }

    public static CountryPicker newInstance(String title, ArrayList<String> limitTo) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArrayList(ARG_LIMIT_TO, limitTo);
        CountryPicker picker = new CountryPicker();
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(requireArguments().getString(ARG_TITLE));
        final List<Country> countries = countries(requireArguments().getStringArrayList(ARG_LIMIT_TO));

        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<Country>(requireContext(), android.R.layout.simple_list_item_1, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(flagPlaceholder(getItem(position).code), null, null, null);
                row.setCompoundDrawablePadding(row.getLineHeight() / 2);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            Country country = countries.get(position);
            if (listener != null) {
                listener.onSelectCountry(country.name, country.code, country.dialCode, 0);
            }
        });
        return list;
    }

    /** Every region libphonenumber knows, or only the listed ones, sorted by name. */
    private static List<Country> countries(List<String> limitTo) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<>();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            if (limitTo == null || limitTo.isEmpty() || limitTo.contains(region) || limitTo.contains(region.toLowerCase(Locale.ENGLISH))) {
                countries.add(new Country(new Locale("", region).getDisplayCountry(), region,
                        "+" + phoneNumberUtil.getCountryCodeForRegion(region)));
            }
        }
        final Collator collator = Collator.getInstance();
        countries.sort((a, b) -> collator.compare(a.name, b.name));
        return countries;
    }

    /** A solid rectangle whose colour is worked out from the region code. */
    private static GradientDrawable flagPlaceholder(String code) {
        GradientDrawable flag = new GradientDrawable();
        flag.setColor(Color.HSVToColor(new float[]{(code.hashCode() & 0xffff) % 360, 0.6f, 0.85f}));
        flag.setSize(48, 32);
        return flag;
    }

    private static final class Country {
        final String name;
        final String code;
        final String dialCode;

        Country(String name, String code, String dialCode) {
            this.name = name;
            this.code = code;
            this.dialCode = dialCode;
        }

        @Override
        public String toString() {
            return name + " (" + dialCode + ")";
        }
    }
}
