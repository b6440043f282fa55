/*
 * Shows a tutorial page with the header text passed to newInstance and three bundled
 * automatic-trigger images loaded through Glide. Any exception while building the view is logged
 * and null is returned, so the fragment then has no view.
 */
package za.co.melrilor.sos.frag;

import android.content.Context;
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

public class TutorialAutomaticTriggersFragment extends Fragment{

    final static String TAG = "TutorialAutomaticTrig";

    public static TutorialAutomaticTriggersFragment newInstance(String msg) {
        TutorialAutomaticTriggersFragment fragment = new TutorialAutomaticTriggersFragment();
        Bundle b = new Bundle();
        b.putString("msg",msg);
        fragment.setArguments(b);
        return fragment;
    }

    public TutorialAutomaticTriggersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * This field is static, so it holds the scroll view of whichever instance most recently
     * created its view, shared across all instances.
     */
    public static GestureProofScrollView scrollView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.frag_tutorial_automatic_triggers, container, false);

            TextViewPlus tv = (TextViewPlus) view.findViewById(R.id.tv_header_text);
            // Reads the "msg" argument that newInstance stores. If no arguments were set, the
            // exception lands in the catch below.
            tv.setText(getArguments().getString("msg"));

            scrollView = (GestureProofScrollView) view.findViewById(R.id.sv);
            Context context = TutorialAutomaticTriggersFragment.this.getContext();
            loadImages(context, view);
        } catch (Exception e) {
            Logger.e(TAG, "Could not inflate layout.", e);
            view = null;
        }

        return view;
    }

    /**
     * fitCenter scales each drawable to fit inside its ImageView while keeping its aspect ratio.
     * Glide.with(this) ties each load to this fragment's lifecycle.
     */
    private void loadImages(Context context, View view) {
        ImageView img_automatic_triggers_1 = (ImageView) view.findViewById(R.id.iv_automatic_triggers_1);
        ImageView img_automatic_triggers_2 = (ImageView) view.findViewById(R.id.iv_automatic_triggers_2);
        ImageView img_automatic_triggers_3 = (ImageView) view.findViewById(R.id.iv_automatic_triggers_3);
        RequestOptions options = new RequestOptions()
                .fitCenter();
        Glide.with(this).load(R.drawable.tutorial_auto_1).apply(options).into(img_automatic_triggers_1);
        Glide.with(this).load(R.drawable.tutorial_auto_2).apply(options).into(img_automatic_triggers_2);
        Glide.with(this).load(R.drawable.tutorial_auto_3).apply(options).into(img_automatic_triggers_3);
    }

}
