/*
 * Builds the tutorial page with five images. A header message travels from newInstance into the
 * fragment arguments, and onCreateView sets it on the header view. onCreateView then assigns the
 * page's scroll view to a static field and asks Glide to load five drawables into the five image
 * views. newInstance must be used so the arguments exist when the view is created.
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

public class TutorialJourneyFragment extends Fragment {

    static final String TAG = "TutorialJourney";
    public static GestureProofScrollView scrollView;

    public TutorialJourneyFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try{
            View view = inflater.inflate(R.layout.frag_tutorial_journey,container,false);

            TextViewPlus header = view.findViewById(R.id.tv_header_text);
            Bundle bundle = this.getArguments();
            // getString returns null when "msg" is absent from the bundle. In that case the header
            // receives null rather than an exception being thrown here.
            header.setText(bundle.getString("msg"));

            // The lookup assumes the inflated layout contains a view with id sv. Every tutorial
            // page in this package stores its scroll view into its own static field the same way.
            scrollView = view.findViewById(R.id.sv);

            //Load images
            loadImages(getContext(), view);

            return view;

        } catch (Exception e) {
            Logger.e(TAG, "Could not inflate layout.", e);
            return null;
        }
    }

    public static TutorialJourneyFragment newInstance(String message){

        TutorialJourneyFragment tutorialJourneyFragment;
        tutorialJourneyFragment = new TutorialJourneyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("msg",message);
        // Setting the arguments before the fragment is attached is what lets onCreateView find
        // them later.
        tutorialJourneyFragment.setArguments(bundle);

        return tutorialJourneyFragment;
    }

    private void loadImages(Context context, View pView) {

        ImageView ivJourney1 = pView.findViewById(R.id.iv_journey_1), ivJourney2 = pView.findViewById(R.id.iv_journey_2),
                  ivJourney3 = pView.findViewById(R.id.iv_journey_3), ivJourney4 = pView.findViewById(R.id.iv_journey_4),
                  ivJourney5 = pView.findViewById(R.id.iv_journey_5);

        RequestOptions requestOptions = new RequestOptions().fitCenter();

        // Each load uses the shared fitCenter options, and each drawable goes to the image view
        // with the matching number.
        Glide.with(this).load(R.drawable.tutorial_journey_1).apply(requestOptions).into(ivJourney1);
        Glide.with(this).load(R.drawable.tutorial_journey_2).apply(requestOptions).into(ivJourney2);
        Glide.with(this).load(R.drawable.tutorial_journey_3).apply(requestOptions).into(ivJourney3);
        Glide.with(this).load(R.drawable.tutorial_journey_4).apply(requestOptions).into(ivJourney4);
        Glide.with(this).load(R.drawable.tutorial_journey_5).apply(requestOptions).into(ivJourney5);

    }
}
