/*
 * Presents the tutorial page with four images. The header message is passed in through the
 * fragment arguments by newInstance. When the view is created, the message becomes the header
 * text, the scroll view is published through a static field, and Glide fills four image views from
 * drawables.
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

public class TutorialFindNearMeFragment extends Fragment {

    static final String TAG = "TutorialFindNearMe";
    /**
     * This static field is reassigned on every view creation. Code reading it sees whichever
     * instance inflated last, not necessarily the page currently shown.
     */
    public static GestureProofScrollView scrollView;

    public TutorialFindNearMeFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.frag_tutorial_fnm,container,false);

            TextViewPlus header = view.findViewById(R.id.tv_header_text);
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
            // Returning null from onCreateView leaves the fragment with no UI. The failure
            // therefore shows up only in the log written on the line above.
            return null;
        }
    }

    public static TutorialFindNearMeFragment newInstance(String message){

        TutorialFindNearMeFragment aFragment;
        aFragment = new TutorialFindNearMeFragment();
        Bundle bundle = new Bundle();
        // The arguments bundle is retained by the fragment framework, so the message is still
        // available if the fragment is recreated.
        bundle.putString("msg",message);
        aFragment.setArguments(bundle);

        return aFragment;
    }

    private void loadImages(Context context, View pView) {

        ImageView ivFNM1 = pView.findViewById(R.id.iv_fnm_1), ivFNM2 = pView.findViewById(R.id.iv_fnm_2), ivFNM3 = pView.findViewById(R.id.iv_fnm_3),
                                                         ivFNM4 = pView.findViewById(R.id.iv_fnm_4);

        RequestOptions requestOptions = new RequestOptions().fitCenter();

        // Glide decodes and sets the image asynchronously. This call only starts the load, so the
        // view may still be empty when onCreateView returns.
        Glide.with(this).load(R.drawable.tutorial_fnm_1).apply(requestOptions).into(ivFNM1);
        Glide.with(this).load(R.drawable.tutorial_fnm_2).apply(requestOptions).into(ivFNM2);
        Glide.with(this).load(R.drawable.tutorial_fnm_3).apply(requestOptions).into(ivFNM3);
        Glide.with(this).load(R.drawable.tutorial_fnm_4).apply(requestOptions).into(ivFNM4);
    }
}
