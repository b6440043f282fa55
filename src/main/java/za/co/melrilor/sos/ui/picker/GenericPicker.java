/*
 * Shows a searchable dialog list of options and reports the tapped option's name and ID to a
 * listener. Options come either from name and optional ID lists placed in the arguments by
 * newInstance, or from Generic objects copied into the instance by newInstanceFromGenerics.
 * onCreateView turns them into customGenericsList, then getAllGenerics sorts a master copy and
 * fills the filtered list that the adapter shows. Each edit of the search box rebuilds that
 * filtered list in place and notifies the adapter.
 */
package za.co.melrilor.sos.ui.picker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.Logger;

public class GenericPicker extends DialogFragment {
    private static final String TAG = GenericPicker.class.getName();
    private static final String BUNDLE_DIALOG_TITLE = "BUNDLE_DIALOG_TITLE";
    private static final String BUNDLE_NAMES_LIST = "BUNDLE_NAMES_LIST";
    private static final String BUNDLE_ID_LIST = "BUNDLE_ID_LIST";

    /**
     * Set by the caller after creation; clicks are ignored while it is null.
     */
    private GenericPickerListener listener;

    /**
     * Allows specific options to be provided by the caller.
     */
    private ArrayList<Generic> customGenericsList = new ArrayList<>();
    /**
     * Sorted master list, built once by getAllGenerics; search reads it but never changes it.
     */
    private List<Generic> allGenericsList;
    /**
     * Same object the adapter displays, so it has to be changed in place rather than reassigned,
     * or the adapter keeps showing the old list.
     */
    private List<Generic> selectedGenericsList;   // this will change according to search

    private EditText searchEditText;
    private ListView listView;
    private GenericListAdapter adapter;

    public GenericPicker() {

    }

    public void setListener(GenericPickerListener listener) {
        this.listener = listener;
    }

    /**
     * @return list of all the generics on first initialisation, otherwise null
     */
    private List<Generic> getAllGenerics() {
        // Builds both lists only on the first call; later calls leave them as they are, so options
        // added to customGenericsList afterwards do not appear.
        if (allGenericsList == null) {
            try {
                allGenericsList = new ArrayList<>();

                allGenericsList.addAll(customGenericsList);
                Collections.sort(allGenericsList, Generic::compare);

                selectedGenericsList = new ArrayList<>();
                selectedGenericsList.addAll(allGenericsList);

                return allGenericsList;
            } catch (Exception e) {
                Logger.e(TAG, "Error initialising list: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    public static GenericPicker newInstance(String dialogTitle, ArrayList<String> listOfNames) {
        return newInstance(dialogTitle, listOfNames, null);
    }

    /**
     * Names and IDs travel in the arguments Bundle and become Generic objects in onCreateView; a
     * null name list is replaced by an empty one, so the picker opens empty.
     */
    public static GenericPicker newInstance(String dialogTitle, ArrayList<String> listOfNames, ArrayList<String> listOfIDs) {
        if (listOfNames == null) {
            listOfNames = new ArrayList<>();
            Logger.e(TAG, "List of names cannot be null.");
        }

        GenericPicker picker = new GenericPicker();

        Bundle args = new Bundle();
        args.putString(BUNDLE_DIALOG_TITLE, dialogTitle);
        args.putStringArrayList(BUNDLE_NAMES_LIST, listOfNames);

        if (listOfIDs != null) {
            args.putStringArrayList(BUNDLE_ID_LIST, listOfIDs);

            // A mismatch is only logged; onCreateView reads one ID per name, so there must be at
            // least as many IDs as names, and extra IDs go unused.
            if (listOfNames.size() != listOfIDs.size()) {
                Logger.e(TAG, "There ought to be a 1:1 correspondence of names:IDs.");
            }
        }

        picker.setArguments(args);

        return picker;
    }

    public static GenericPicker newInstanceFromGenerics(String dialogTitle, ArrayList<Generic> listOfOptions) {
        if (listOfOptions == null) {
            listOfOptions = new ArrayList<>();
            Logger.e(TAG, "List of options cannot be null.");
        }

        GenericPicker picker = new GenericPicker();

        Bundle args = new Bundle();
        args.putString(BUNDLE_DIALOG_TITLE, dialogTitle);

        // Options go into this instance's field rather than the arguments; only the title is put
        // in the Bundle.
        picker.customGenericsList.addAll(listOfOptions);

        picker.setArguments(args);

        return picker;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_picker, null);

        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString(BUNDLE_DIALOG_TITLE);
            if (!TextUtils.isEmpty(title)) {
                getDialog().setTitle(title);
            }

            // Proper dialog window size

            int width = getResources().getDimensionPixelSize(R.dimen.picker_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.picker_dialog_height);
            getDialog().getWindow().setLayout(width, height);

            // Prepare data

            ArrayList<String> names = args.getStringArrayList(BUNDLE_NAMES_LIST);
            ArrayList<String> ids = args.getStringArrayList(BUNDLE_ID_LIST);

            if (names != null) {
                if (ids != null) {
                    // Pairs names and IDs by index, e.g. names [A, B] with ids [1, 2] give
                    // Generic(A, 1) and Generic(B, 2).
                    customGenericsList.addAll(Stream.range(0, names.size())
                            .map(idx -> new Generic(names.get(idx), ids.get(idx)))
                            .collect(Collectors.toList()));
                } else {
                    customGenericsList.addAll(Stream.of(names).map(Generic::new)
                            .collect(Collectors.toList()));
                }
            }
        }

        // Must run before the adapter is built, because it creates selectedGenericsList, which the
        // adapter receives.
        getAllGenerics();

        searchEditText = (EditText) view.findViewById(R.id.generic_picker_search);
        listView = (ListView) view.findViewById(R.id.generic_picker_listview);

        adapter = new GenericListAdapter(getActivity(), selectedGenericsList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            if (listener != null) {
                // position refers to the filtered list, so after a search it still picks the row
                // the user sees.
                Generic selectedObj = selectedGenericsList.get(position);
                listener.onSelected(selectedObj.getName(), selectedObj.getID());
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit, including deletions; an empty box matches every name and
                // restores the full list.
                search(s.toString());
            }
        });

        return view;
    }

    /**
     * Keeps, in sorted order, each master entry whose lowercased name contains the lowercased
     * text; for text TOWN, the name Cape Town becomes cape town, which contains town, so it stays.
     */
    private void search(String text) {
        selectedGenericsList.clear();

        for (Generic g : allGenericsList) {
            if (g.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase())) {
                selectedGenericsList.add(g);
            }
        }

        adapter.notifyDataSetChanged();
    }
}
