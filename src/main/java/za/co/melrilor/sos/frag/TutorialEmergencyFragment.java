/*
 * Builds one tutorial page. newInstance stores a header message in the fragment's arguments, and
 * onCreateView later reads it back as the header text. onCreateView also exposes the page's scroll
 * view through a static field, then has Glide load four tutorial drawables into the page's image
 * views.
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

public class TutorialEmergencyFragment extends Fragment {

    static final String TAG = "TutorialEmergency";
    /**
     * Every instance shares this static field. Each onCreateView overwrites it with the scroll
     * view just inflated, so it always holds the most recently created page's scroll view.
     */
    public static GestureProofScrollView scrollView;

    public TutorialEmergencyFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try
        {
            View view = inflater.inflate(R.layout.frag_tutorial_emergency,container,false);

            TextViewPlus header = view.findViewById(R.id.tv_header_text);
            // If the fragment was built with the bare constructor instead of newInstance, bundle
            // is null and the next line throws. The catch below then logs the error and returns a
            // null view.
            Bundle bundle = this.getArguments();
            header.setText(bundle.getString("msg"));

            scrollView = view.findViewById(R.id.sv);

            //Load Images

            loadImages(getContext(), view);

            return view;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Could not inflate layout.", e);
            return null;
        }
    }

    public static TutorialEmergencyFragment newInstance(String message){

        TutorialEmergencyFragment aFragment;
        aFragment = new TutorialEmergencyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("msg",message);
        aFragment.setArguments(bundle);

        return aFragment;
    }

    private void loadImages(Context context, View pView) {

        ImageView ivEmergency1 = pView.findViewById(R.id.iv_emergency_1), ivEmergency2 = pView.findViewById(R.id.iv_emergency_2), ivEmergency3 = pView.findViewById(R.id.iv_emergency_3),
                ivEmergency4 = pView.findViewById(R.id.iv_emergency_4);

        RequestOptions requestOptions = new RequestOptions().fitCenter();

        // Passing the fragment to Glide ties the request to the fragment's lifecycle, so the load
        // is paused or cleared as the fragment stops or is destroyed.
        Glide.with(this).load(R.drawable.tutorial_sos_1).apply(requestOptions).into(ivEmergency1);
        Glide.with(this).load(R.drawable.tutorial_sos_2).apply(requestOptions).into(ivEmergency2);
        Glide.with(this).load(R.drawable.tutorial_sos_3).apply(requestOptions).into(ivEmergency3);
        Glide.with(this).load(R.drawable.tutorial_sos_4).apply(requestOptions).into(ivEmergency4);
    }

}
