/*
 * Creates a tutorial page with three images. newInstance puts the header text into the arguments
 * under "msg", and onCreateView reads it back when inflating the layout. onCreateView also stores
 * the page's scroll view in a static field shared by all instances, then loads three drawables
 * into their image views through Glide.
 */
package za.co.melrilor.sos.frag;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.ui.GestureProofScrollView;
import za.co.melrilor.sos.ui.TextViewPlus;

public class TutorialFeaturesUnderSettingsFragment extends Fragment {

    static final String TAG = "TutorialFeatures";
    public static GestureProofScrollView scrollView;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment. The header
     * message survives recreation because it lives in the arguments bundle rather than in a field.
     */
    public TutorialFeaturesUnderSettingsFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation, view lookups, setting the header and starting the image loads all run inside
        // this try. A failure in any of them yields a logged error and a null view instead of a
        // crash.
        try {
            View view = inflater.inflate(R.layout.frag_tutorial_features_under_settings,container,false);

            TextViewPlus header = view.findViewById(R.id.tv_header_text);
            Bundle bundle = this.getArguments();
            header.setText(bundle.getString("msg"));

            scrollView = view.findViewById(R.id.sv);

            //Load the images

            loadImages(getContext(), view);

            return view;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Could not inflate layout.", e);
            return null;
        }
    }

    public static TutorialFeaturesUnderSettingsFragment newInstance(String message){

        TutorialFeaturesUnderSettingsFragment tutorialFeaturesUnderSettingsFragment;
        tutorialFeaturesUnderSettingsFragment = new TutorialFeaturesUnderSettingsFragment();
        Bundle bundle = new Bundle();
        // This key must match the one onCreateView reads, or the header gets no text.
        bundle.putString("msg",message);
        tutorialFeaturesUnderSettingsFragment.setArguments(bundle);

        return tutorialFeaturesUnderSettingsFragment;
    }

    private void loadImages(Context context, View pView) {

        ImageView ivToggleList = pView.findViewById(R.id.iv_other_features_1), ivTriggerAdd = pView.findViewById(R.id.iv_other_features_triggers_2), ivTriggerList = pView.findViewById(R.id.iv_other_features_triggers_3);

        // A single options object is applied to all three loads. fitCenter scales each image to
        // fit within its view while keeping the aspect ratio.
        RequestOptions requestOptions = new RequestOptions().fitCenter();

        Glide.with(this).load(R.drawable.tutorial_other_features_1).apply(requestOptions).into(ivToggleList);
        Glide.with(this).load(R.drawable.tutorial_other_features_2).apply(requestOptions).into(ivTriggerAdd);
        Glide.with(this).load(R.drawable.tutorial_other_features_3).apply(requestOptions).into(ivTriggerList);

    }
}
