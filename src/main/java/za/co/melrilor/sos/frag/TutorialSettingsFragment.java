package za.co.melrilor.sos.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.ui.GestureProofScrollView;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * One tutorial page about the settings: the other features under settings and testing mySOS. It
 * shows a header text and the images of each, under their titles.
 */
public class TutorialSettingsFragment extends Fragment {

    final static String TAG = "TutorialSettings";

    /**
     * Images and the drawables they show, in the order of the layout.
     */
    private static final int[][] IMAGES = {
            {R.id.iv_settings_other_features_1, R.drawable.tutorial_other_features_1},
            {R.id.iv_settings_other_features_2, R.drawable.tutorial_other_features_2},
            {R.id.iv_settings_other_features_3, R.drawable.tutorial_other_features_3},
            {R.id.iv_settings_testing_mysos_1, R.drawable.tutorial_testing_mysos_1},
            {R.id.iv_settings_testing_mysos_2, R.drawable.tutorial_testing_mysos_2},
            {R.id.iv_settings_testing_mysos_3, R.drawable.tutorial_testing_mysos_3},
            {R.id.iv_settings_testing_mysos_4, R.drawable.tutorial_testing_mysos_4},
    };

    /**
     * The header text is passed in the "msg" argument that onCreateView reads.
     */
    public static TutorialSettingsFragment newInstance(String msg) {
        TutorialSettingsFragment fragment = new TutorialSettingsFragment();
        Bundle b = new Bundle();
        b.putString("msg", msg);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The system recreates fragments through this constructor, so the header text is kept in the
     * arguments bundle instead of a field.
     */
    public TutorialSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Static, so it holds the scroll view from the most recent inflation, shared across instances.
     */
    public static GestureProofScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // Any failure while inflating or binding is logged, and null is returned, which leaves the
        // fragment with no view.
        try {
            view = inflater.inflate(R.layout.frag_tutorial_settings, container, false);

            TextViewPlus tv = (TextViewPlus) view.findViewById(R.id.tv_header_text);
            // Without arguments (no newInstance) this throws. The catch below then leaves the page
            // without a view.
            tv.setText(getArguments().getString("msg"));

            scrollView = (GestureProofScrollView) view.findViewById(R.id.sv);
            loadImages(view);
        } catch (Exception e) {
            Logger.e(TAG, "Could not inflate layout.", e);
            view = null;
        }

        return view;
    }

    private void loadImages(View view) {
        // fitCenter scales each image to fit inside its ImageView without cropping.
        RequestOptions options = new RequestOptions().fitCenter();
        for (int[] image : IMAGES) {
            // Every id in IMAGES must be in frag_tutorial_settings. A null view here makes Glide
            // throw, which discards the page's view. The requests follow this fragment's
            // lifecycle.
            Glide.with(this).load(image[1]).apply(options).into((ImageView) view.findViewById(image[0]));
        }
    }

}
