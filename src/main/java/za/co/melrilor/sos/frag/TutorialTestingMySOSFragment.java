/*
 * Displays the tutorial page with four images. newInstance stores the header message as a fragment
 * argument, and onCreateView applies it to the header view. It also stores the inflated scroll
 * view in a static field and loads four drawables through Glide.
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

public class TutorialTestingMySOSFragment extends Fragment {

    static final String TAG = "TutorialTestingMySOS";
    /**
     * Shared across instances, this holds only the scroll view from the latest successful
     * inflation. A failed inflation leaves the previous value in place.
     */
    public static GestureProofScrollView scrollView;

    public TutorialTestingMySOSFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Everything from inflation to starting the image loads is guarded here. Any exception is
        // logged under TAG, and no view is returned.
        try
        {
            View view = inflater.inflate(R.layout.frag_tutorial_testing_mysos,container,false);

            TextViewPlus header = view.findViewById(R.id.tv_header_text);
            Bundle bundle = this.getArguments();
            // The arguments are read here without a null check. Constructing the fragment without
            // newInstance therefore ends in the catch branch.
            header.setText(bundle.getString("msg"));

            scrollView = view.findViewById(R.id.sv);

            //Load images
            loadImages(getContext(), view);

            return view;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Could not inflate layout.", e);
            return null;
        }
    }

    public static TutorialTestingMySOSFragment newInstance(String message){

        TutorialTestingMySOSFragment aFragment;
        aFragment = new TutorialTestingMySOSFragment();
        Bundle bundle = new Bundle();
        // The key "msg" is the only argument this fragment stores or reads.
        bundle.putString("msg",message);
        aFragment.setArguments(bundle);

        return aFragment;
    }

    private void loadImages(Context context, View pView) {

        ImageView ivTestingSOS1 = pView.findViewById(R.id.iv_testing_mysos_1), ivTestingSOS2 = pView.findViewById(R.id.iv_testing_mysos_2),
                ivTestingSOS3 = pView.findViewById(R.id.iv_testing_mysos_3), ivTestingSOS4 = pView.findViewById(R.id.iv_testing_mysos_4);

        // fitCenter keeps each image's aspect ratio while fitting it inside its view, and one
        // options object serves all four loads.
        RequestOptions requestOptions = new RequestOptions().fitCenter();

        Glide.with(this).load(R.drawable.tutorial_testing_mysos_1).apply(requestOptions).into(ivTestingSOS1);
        Glide.with(this).load(R.drawable.tutorial_testing_mysos_2).apply(requestOptions).into(ivTestingSOS2);
        Glide.with(this).load(R.drawable.tutorial_testing_mysos_3).apply(requestOptions).into(ivTestingSOS3);
        Glide.with(this).load(R.drawable.tutorial_testing_mysos_4).apply(requestOptions).into(ivTestingSOS4);

    }
}
