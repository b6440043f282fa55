/*
 * Inflates one tutorial page, shows the header text given to newInstance and has Glide load the
 * thirteen drawables listed in IMAGES into their ImageViews. The page's scroll view goes into a
 * public static field when the view is created, where other code can reach it without a reference
 * to the fragment. Each new view replaces the one stored before. If inflating or binding throws,
 * the error is logged and the fragment has no view.
 */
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
 * One tutorial page about the main features: raising an emergency, find near me and tracking a
 * journey. It shows a header text and the images of each, under their titles.
 */
public class TutorialMainFeaturesFragment extends Fragment {

    final static String TAG = "TutorialMainFeatures";

    /**
     * Images and the drawables they show, in the order of the layout.
     */
    private static final int[][] IMAGES = {
            {R.id.iv_main_features_sos_1, R.drawable.tutorial_sos_1},
            {R.id.iv_main_features_sos_2, R.drawable.tutorial_sos_2},
            {R.id.iv_main_features_sos_3, R.drawable.tutorial_sos_3},
            {R.id.iv_main_features_sos_4, R.drawable.tutorial_sos_4},
            {R.id.iv_main_features_fnm_1, R.drawable.tutorial_fnm_1},
            {R.id.iv_main_features_fnm_2, R.drawable.tutorial_fnm_2},
            {R.id.iv_main_features_fnm_3, R.drawable.tutorial_fnm_3},
            {R.id.iv_main_features_fnm_4, R.drawable.tutorial_fnm_4},
            {R.id.iv_main_features_journey_1, R.drawable.tutorial_journey_1},
            {R.id.iv_main_features_journey_2, R.drawable.tutorial_journey_2},
            {R.id.iv_main_features_journey_3, R.drawable.tutorial_journey_3},
            {R.id.iv_main_features_journey_4, R.drawable.tutorial_journey_4},
            {R.id.iv_main_features_journey_5, R.drawable.tutorial_journey_5},
    };

    /**
     * The message goes in the arguments bundle rather than a field, so it survives when the system
     * recreates the fragment through the empty constructor.
     */
    public static TutorialMainFeaturesFragment newInstance(String msg) {
        TutorialMainFeaturesFragment fragment = new TutorialMainFeaturesFragment();
        Bundle b = new Bundle();
        b.putString("msg", msg);
        fragment.setArguments(b);
        return fragment;
    }

    public TutorialMainFeaturesFragment() {
        // Required empty public constructor
    }

    /**
     * Static, so it is shared by every instance and holds the scroll view of the page created most
     * recently.
     */
    public static GestureProofScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.frag_tutorial_main_features, container, false);

            TextViewPlus tv = (TextViewPlus) view.findViewById(R.id.tv_header_text);
            // Needs the arguments set by newInstance; without them this throws, and the catch
            // below returns no view.
            tv.setText(getArguments().getString("msg"));

            scrollView = (GestureProofScrollView) view.findViewById(R.id.sv);
            loadImages(view);
        } catch (Exception e) {
            Logger.e(TAG, "Could not inflate layout.", e);
            // Returning null leaves the fragment without a view, so this page shows nothing.
            view = null;
        }

        return view;
    }

    private void loadImages(View view) {
        // fitCenter scales each image to fit inside its ImageView without cropping.
        RequestOptions options = new RequestOptions().fitCenter();
        // Each row of IMAGES is a pair: index 0 is the ImageView's id and index 1 is the drawable
        // loaded into it.
        for (int[] image : IMAGES) {
            // Glide.with(this) ties each load to this fragment's lifecycle, so pending loads are
            // cancelled when the fragment is destroyed.
            Glide.with(this).load(image[1]).apply(options).into((ImageView) view.findViewById(image[0]));
        }
    }

}
