/*
 * Builds the Find Near Me screen: a two-column grid of service-type badges from the stored
 * "fnm_list" preferences object, plus optional dynamic buttons read from a second preferences key.
 * Up to three dynamic buttons sit stacked with offsets in a collapsed container. When there is
 * more than one, each cycles through every button's image with fade animations, and tapping one
 * reveals a full-screen overlay that lists them all. Tapping the overlay contracts it again.
 * Choosing a badge or dynamic button records the selection in static fields and analytics, then
 * opens the service provider activity. While the fragment is resumed, a local broadcast rebuilds
 * the dynamic buttons. The static view fields that the static contractingAnimation relies on are
 * cleared in onDestroyView.
 */
package za.co.melrilor.sos.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.FnmServiceProvidersActivity;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.ImageHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.GestureProofScrollView;

/******************************************************************************
 * 			Initializes the Find Near Me screen, includes Badges and Dynamic Buttons
 ******************************************************************************/
public class FindNearMeFragment extends Fragment implements View.OnClickListener {

	final private	String 	TAG = "FindNearMeFragment";

    /**
     * Request code sent with startActivityForResult when the provider list is opened.
     */
    private static final int REQUEST_CODE_GET_FNM_SERVICE_PROVIDERS = 0;

    View view;
    private Context contextFragment;
    private ImageView[] badges;
    /**
     * Static so the static contractingAnimation can reach it. The animation listener in animate()
     * reassigns it with a rotated order, and onDestroyView sets it back to null.
     */
    private static ImageView[] dynamicButtonsExpanded;
    private ImageView[] dynamicButtonsContracted;
    private RelativeLayout containerDynamicButtonsExpanded;
    /**
     * Static for the same reason as dynamicButtonsExpanded. It must be assigned before
     * configureDynamicButtons runs, because that method changes its visibility and children.
     */
    private static RelativeLayout containerDynamicButtonsContracted;
    private ArrayList<HashMap<String, Object>> listOfDynamicButtons;
    /**
     * Null until addExpandedOverlay runs. onClick treats GONE as collapsed and VISIBLE as
     * expanded.
     */
    public static GestureProofScrollView scrollView;
    /**
     * Number of collapsed buttons, which is min(3, number of dynamic buttons). expandingAnimation
     * compares the list size with it.
     */
    private int limit;
    /**
     * Selection state written on every handled click before the provider activity starts: whether
     * a dynamic button was chosen, its id, and the service type id.
     */
    public static boolean fnm_dynamic_event = false;
    public static int fnm_dynamic_button_id = 0;
    public static int FNM_SERVICE_TYPE_ID = 0;
    /**
     * Not added to any layout here. Only its tag is used: it holds the first dynamic button's map,
     * and animate() compares tags with it to decide which collapsed view drives the rotation.
     */
    private ImageView frontImageView;

    /**
     * Creates the fragment and stores strArg in its arguments under the key "string".
     */
    public static FindNearMeFragment newInstance(String strArg) {
        FindNearMeFragment fragment = new FindNearMeFragment();
        Bundle args = new Bundle();
        args.putString("string", strArg);
        fragment.setArguments(args);
        return fragment;
    }

    /***********************
     *     LIFE CYCLE
     ***********************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateView later overwrites this with getContext().
        contextFragment = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.frag_find_near_me, container, false);
        contextFragment = getContext();
        // Must exist before configureDynamicButtons, which sets its tag while building the first
        // expanded button.
        frontImageView = new ImageView(contextFragment);

        // Looked up before configureDynamicButtons because that method uses this container
        // immediately.
        containerDynamicButtonsContracted = view.findViewById(R.id.rl_badges_dynamic_collapsed);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // This one LayoutParams object is used only by the expanded container below.
        lp.topMargin = (int) getActivity().getResources().getDimension(R.dimen.margin_badges);

        // Container for Dynamic Buttons, enable padding
        containerDynamicButtonsExpanded = new RelativeLayout(contextFragment);
        // The minimum height equals the display height, so the overlay covers the screen even when
        // it has few buttons.
        containerDynamicButtonsExpanded.setMinimumHeight(getScreenHeight());
        containerDynamicButtonsExpanded.setPadding(0, (int) getContext().getResources().getDimension(R.dimen.margin_badges),0,0);
        containerDynamicButtonsExpanded.setLayoutParams(lp);
        containerDynamicButtonsExpanded.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Taps on empty space inside the expanded area collapse the overlay. The expanded buttons
        // have their own listener, so taps on them go to onClick instead.
        containerDynamicButtonsExpanded.setOnClickListener(onDynamicButtonsExpandedClicked);

        // Runs before the overlay check at the end, because it fills listOfDynamicButtons.
        configureDynamicButtons();

        ArrayList<HashMap<String, Object>> listOfFNMServices = null;

        // Null when nothing is stored under key "fnm_list" in domain "FNM".
        listOfFNMServices = SharedPrefsManager.getSharedPrefsObject(contextFragment, "fnm_list", "FNM");

        // When this is null, badges stays null, the badge branch of onClick is skipped, and the
        // view is still returned after MainActivity starts.
        if (listOfFNMServices == null) {
            // No badges to show, reset app
            startActivity(new Intent(contextFragment, MainActivity.class));
        } else {

            // Setup main Badges
            badges = new ImageView[listOfFNMServices.size()];
            LinearLayout oddLayout = view.findViewById(R.id.lin_container_odd_badges);
            LinearLayout evenLayout = view.findViewById(R.id.lin_container_even_badges);
            int width = (int) getActivity().getResources().getDimension(R.dimen.width_badge);
            int height = (int) getActivity().getResources().getDimension(R.dimen.height_badge);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, height);
            lParams.bottomMargin = (int) getActivity().getResources().getDimension(R.dimen.margin_badges);
            // The counter is incremented before the parity test, so it is the 1-based position.
            // Index 0 gives i=1 (odd column), index 1 gives i=2 (even column), and index 2 returns
            // to the odd column. X restores the 0-based index.
            for (int i = 0; i < listOfFNMServices.size(); ) {
                // The id becomes the badge's tag. onClick reads it back as an int
                // FNM_SERVICE_TYPE_ID.
                int sosServiceTypeId = ServiceParser.castObjectToInteger(listOfFNMServices.get(i).get("id"));
                i++;
                if (isOdd(i)) {
                    final int X = i - 1;
                    badges[X] = new ImageView(contextFragment);
                    // Every badge shares the same lParams instance, so they all get the same size
                    // and bottom margin.
                    badges[X].setLayoutParams(lParams);
                    badges[X].setAdjustViewBounds(true);
                    badges[X].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // If the placeholder raises OutOfMemoryError, it is only logged and the badge
                    // is still added, without an image.
                    try {
                        badges[X].setImageResource(R.drawable.img_badge_loading); // Image placeholder
                    } catch (OutOfMemoryError e) {
                        Logger.e(TAG, "OutOfMemoryError caught.", e);
                    }
                    badges[X].setTag(sosServiceTypeId);
                    oddLayout.addView(badges[X]);
                } else {
                    final int X = i - 1;
                    badges[X] = new ImageView(contextFragment);
                    badges[X].setLayoutParams(lParams);
                    badges[X].setAdjustViewBounds(true);
                    badges[X].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    try {
                        badges[X].setImageResource(R.drawable.img_badge_loading); // Image placeholder
                    } catch (OutOfMemoryError e) {
                        Logger.e(TAG, "OutOfMemoryError caught.", e);
                    }
                    badges[X].setTag(sosServiceTypeId);
                    evenLayout.addView(badges[X]);
                }
            }

            // Badges image url / listener
            int index = 0;
            // A second pass over the same list, so index lines up with the badges array.
            // String.valueOf turns a missing "image_url_active" into the text "null".
            for (HashMap<String, Object> badge : listOfFNMServices) {
                String url = String.valueOf(badge.get("image_url_active"));
                ImageHelper.load(url, badges[index]);
                // Every badge shares this fragment as its listener, and onClick tells them apart
                // by tag.
                badges[index].setOnClickListener(this);
                index++;
            }
        }

        // The overlay is built only when dynamic buttons exist; otherwise no overlay is added.
        if (listOfDynamicButtons != null && listOfDynamicButtons.size() > 0) {
            addExpandedOverlay();
        }

        return view;
    }

    /**
     * Adds the hidden overlay that holds the expanded dynamic buttons.
     */
    private void addExpandedOverlay() {
        // The overlay is added as the last child of the root RelativeLayout, so it draws above the
        // badges.
        RelativeLayout relativeLayout = view.findViewById(R.id.rl_frag_main);
        scrollView = new GestureProofScrollView(contextFragment, null);
        scrollView.setMinimumHeight(getScreenHeight());
        scrollView.setBackgroundColor(getContext().getResources().getColor(R.color.grey_overlay));
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.setMargins(0, 0, 0, 0);
        scrollView.setLayoutParams(rl);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setFillViewport(true);
        scrollView.setOnClickListener(onDynamicButtonsExpandedClicked);
        // The expanded container is placed inside the overlay here, which gives it a parent. The
        // broadcast receiver checks that parent to avoid adding it twice.
        scrollView.addView(containerDynamicButtonsExpanded);
        relativeLayout.addView(scrollView);
        // Stays hidden until expandingAnimation shows it.
        scrollView.setVisibility(View.GONE);
    }

    /**
     * Shows images[imageIndex] and plays one fade cycle. When the cycle ends, the method calls
     * itself with the next index, so it loops without end. The loop stops only when the listener
     * is removed, as the broadcast receiver does.
     */
    private void animate(final ImageView imageView, final String[] images, final int imageIndex) {

        //imageView <-- The View which displays the images
        //images[] <-- Holds the urls of the images to display
        //imageIndex <-- index of the first image to show in images[]

        imageView.setVisibility(View.VISIBLE);
        ImageHelper.loadWithoutPlaceholder(images[imageIndex], imageView);

        // Timeline: fade in from 0 to 500 ms, fully visible until 2500 ms, then fade out until
        // 3250 ms.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(2500);
        fadeOut.setDuration(750);

        // Create Animation
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(fadeOut);
        animationSet.setRepeatCount(1);

        imageView.setAnimation(animationSet);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Wraps to the start. With 3 images and imageIndex 2, 2 > 2 is false, so imageID
                // becomes 0.
                int imageID = 0;
                if (images.length - 1 > imageIndex) {
                    imageID = imageIndex + 1;
                }

                // Repeat!
                animate(imageView, images, imageID);

                // Only the collapsed view whose tag equals frontImageView's (the first button's
                // map, compared by HashMap.equals) rotates the array. The expanded order therefore
                // shifts once per cycle, not once per collapsed view. Skipped once onDestroyView
                // has nulled the array.
                if (dynamicButtonsExpanded != null && imageView.getTag().equals(frontImageView.getTag())) {
                    // Rotate the expanded buttons by one
                    ImageView[] dynamicButtonsRearranged = new ImageView[dynamicButtonsExpanded.length];
                    // Moves the first element to the end and shifts the rest down one: [A,B,C]
                    // becomes [B,C,A]. expandingAnimation adds views in this rotated order.
                    dynamicButtonsRearranged[dynamicButtonsExpanded.length - 1] = dynamicButtonsExpanded[0];
                    System.arraycopy(dynamicButtonsExpanded, 1, dynamicButtonsRearranged, 0, dynamicButtonsExpanded.length - 1);
                    dynamicButtonsExpanded = dynamicButtonsRearranged;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Returns only the height of the default display.
     */
    private int getScreenHeight() {
        WindowManager wm = (WindowManager) contextFragment.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    /**
     * Reads the stored dynamic buttons, then builds the collapsed views (up to three, stacked) and
     * the full expanded array, loads their images and attaches listeners. Called from onCreateView
     * and again from the broadcast receiver.
     */
    private void configureDynamicButtons() {

        // Dynamic Buttons
        // Get stored Dynamic Buttons, null if none stored
        listOfDynamicButtons = SharedPrefsManager.getSharedPrefsObject(contextFragment, "key_dynamic_buttons_fnm", "domain_dynamic_buttons_fnm");
        if (listOfDynamicButtons != null && listOfDynamicButtons.size() > 0) {
            containerDynamicButtonsContracted.setVisibility(View.VISIBLE);

            // Create dynamic buttons for expanded view
            dynamicButtonsExpanded = new ImageView[listOfDynamicButtons.size()];

            // Create buttons
            int width = (int) getActivity().getResources().getDimension(R.dimen.width_badge_dynamic);
            int height = (int) getActivity().getResources().getDimension(R.dimen.height_badge);

            // Grab 3 dynamic buttons (max) for collapsed view
            limit = 3;
            if (listOfDynamicButtons.size() < limit) {
                limit = listOfDynamicButtons.size();
            }
            dynamicButtonsContracted = new ImageView[limit];

            // Reverse sequence for first three buttons
            int X = 0;
            // i counts down while X counts up. The last collapsed button is added first with
            // offset 0, and button 0 is added last with the largest offset. Later children of a
            // RelativeLayout draw on top, so button 0 ends up in front. With limit 3: i=2 gets
            // offset 0, i=1 gets 1×offset, i=0 gets 2×offset.
            for (int i = limit - 1; i >= 0; i--) {
                final HashMap<String, Object> button = listOfDynamicButtons.get(i);
                int buttonID = ServiceParser.castObjectToInteger(button.get("id"));

                // Dynamic Buttons - Collapsed
                dynamicButtonsContracted[i] = new ImageView(contextFragment);

                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width, height);
                lParams.bottomMargin = (int) getActivity().getResources().getDimension(R.dimen.margin_badges);

                // Offsett All Dynamic Buttons, so they set over each other in collapsed view
                int offsett = (int) getActivity().getResources().getDimension(R.dimen.margin_dynamic_button_offset) * X;
                // Applying the offset to both the left and top margins makes a diagonal stack.
                lParams.setMargins(offsett, offsett, 0, 0);

                dynamicButtonsContracted[i].setLayoutParams(lParams);
                dynamicButtonsContracted[i].setAdjustViewBounds(true);
                dynamicButtonsContracted[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                try {
                    dynamicButtonsContracted[i].setImageResource(R.drawable.img_badge_dynamic_loading); // Image placeholder
                } catch (OutOfMemoryError e) {
                    Logger.e(TAG, "OutOfMemoryError caught.", e);
                }
                // The button's map is the tag. The collapsed and expanded views for the same
                // button share this same map instance, and onClick matches tags by reference.
                dynamicButtonsContracted[i].setTag(button);
                containerDynamicButtonsContracted.addView(dynamicButtonsContracted[i]);
                X++;
            }

            for (int i = 0; i < listOfDynamicButtons.size(); i++) {
                final HashMap<String, Object> button = listOfDynamicButtons.get(i);
                int buttonID = ServiceParser.castObjectToInteger(button.get("id"));

                // Dynamic Buttons - Expanded
                LinearLayout.LayoutParams lIParams = new LinearLayout.LayoutParams(width, height);
                lIParams.bottomMargin = (int) getActivity().getResources().getDimension(R.dimen.margin_badges);
                // setMargins zeroes all four margins, including the bottom margin set on the line
                // above. The space between expanded buttons comes from the translationY animation
                // instead.
                lIParams.setMargins(0, 0, 0, 0);

                dynamicButtonsExpanded[i] = new ImageView(contextFragment);
                dynamicButtonsExpanded[i].setLayoutParams(lIParams);
                dynamicButtonsExpanded[i].setAdjustViewBounds(true);
                dynamicButtonsExpanded[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                try {
                    dynamicButtonsExpanded[i].setImageResource(R.drawable.img_badge_dynamic_loading); // Image placeholder
                } catch (OutOfMemoryError e) {
                    Logger.e(TAG, "OutOfMemoryError caught.", e);
                }
                dynamicButtonsExpanded[i].setTag(button);

                if (i == 0) {
                    frontImageView.setTag(button);
                }
            }

            // Cycling images only runs when there are at least two collapsed buttons. A single
            // button shows one fixed image.
            if (dynamicButtonsContracted.length > 1) {
                // Animate between images
                for (int i = 0; i < limit; i++) {
                    // Image urls for the animation
                    String[] imageArray = new String[listOfDynamicButtons.size()];

                    // This builds slot i's array as the list rotated to start at button i. With 3
                    // buttons, slot 0 gets [b0,b1,b2], slot 1 gets [b1,b2,b0] and slot 2 gets
                    // [b2,b0,b1]. The j loop fills from the end while start walks backwards,
                    // wrapping from -1 to the last index.
                    int start = i - 1;
                    for (int j = listOfDynamicButtons.size() - 1; j >= 0; j--) {
                        if (start == -1) {
                            start = listOfDynamicButtons.size() - 1;
                        }
                        HashMap<String, Object> button = listOfDynamicButtons.get(start);
                        // Uses "image_url_fnm" when present, and otherwise falls back to
                        // "image_url_active".
                        imageArray[j] = button.containsKey("image_url_fnm") ? String.valueOf(button.get("image_url_fnm")) : String.valueOf(button.get("image_url_active"));
                        start--;
                    }

                    // Animate load
                    animate(dynamicButtonsContracted[i], imageArray, 0);
                    dynamicButtonsContracted[i].setOnClickListener(this);
                }

                // Dynamic Buttons Expanded
                for (int i = 0; i < listOfDynamicButtons.size(); i++) {
                    HashMap<String, Object> button = listOfDynamicButtons.get(i);
                    String url = button.containsKey("image_url_fnm") ? String.valueOf(button.get("image_url_fnm")) : String.valueOf(button.get("image_url_active"));
                    ImageHelper.load(url, dynamicButtonsExpanded[i]);
                    dynamicButtonsExpanded[i].setOnClickListener(this);
                }

            } else {
                // Exactly one button exists here (limit is 1), so both views show the same URL
                // with no animation.
                HashMap<String, Object> button = listOfDynamicButtons.get(0);
                String url = button.containsKey("image_url_fnm") ? String.valueOf(button.get("image_url_fnm")) : String.valueOf(button.get("image_url_active"));

                // Dynamic Buttons
                ImageHelper.load(url, dynamicButtonsContracted[0]);
                dynamicButtonsContracted[0].setOnClickListener(this);

                // Dynamic Buttons Expanded
                ImageHelper.load(url, dynamicButtonsExpanded[0]);
                dynamicButtonsExpanded[0].setOnClickListener(this);
            }
        } else {
            // With no stored buttons the collapsed container is hidden. The button arrays from any
            // earlier call are left as they were.
            containerDynamicButtonsContracted.setVisibility(View.GONE);
        }
    }

    /**
     * Attached to the overlay and to the expanded container, so any tap outside a button collapses
     * the list.
     */
    View.OnClickListener onDynamicButtonsExpandedClicked = view -> {
        contractingAnimation();
    };

    /***********************
     *     USER ACTION
     ***********************/
    @Override
    public void onClick(View view) {
        // Three checks run in order: expanded buttons, then collapsed buttons, then badges. Once
        // dynamicEvent is set, the later checks are skipped.
        boolean dynamicEvent = false;

        // Any click cancels a running automatic timer first.
        if (MainActivity.AUTOMATIC_TIMER_RUNNING) {
            MainActivity.clearAutomaticTimer("onClick > SosFragment");
        }

        // Expanded Dynamic Buttons clicked
        if (dynamicButtonsExpanded != null && scrollView != null && scrollView.getVisibility() == View.VISIBLE) {
            for (final ImageView expandedButton : dynamicButtonsExpanded) {
                // A reference comparison. The clicked view carries the same tag object as the
                // array entry.
                if (view.getTag() == expandedButton.getTag()) {
                    dynamicEvent = true;

                    fnm_dynamic_event = true;
                    HashMap<String, Object> tag = (HashMap<String, Object>) expandedButton.getTag();
                    fnm_dynamic_button_id = ServiceParser.castObjectToInteger(tag.get("id"));
                    FNM_SERVICE_TYPE_ID = ServiceParser.castObjectToInteger(tag.get("sos_service_type_id"));

                    HashMap<String, String> params = new HashMap<>();
                    params.put("dynamic_button_id", String.valueOf(ServiceParser.castObjectToInteger(tag.get("id"))));
                    AnalyticsHelper.getInstance().logEvent(getContext(), "VIEW_FNM_DYNAMIC_BUTTON", params);

                    getServiceProviders();
                }
            }
        }

        // Contracted Dynamic Buttons clicked
        if (!dynamicEvent && dynamicButtonsContracted != null) {
            // Check for more than 1 Dynamic Button Animation
            if (dynamicButtonsContracted.length > 1) {
                // scrollView is null if the overlay was never added, and then collapsed taps do
                // nothing.
                if (scrollView != null && scrollView.getVisibility() == View.GONE) {
                    for (final ImageView contracedButton : dynamicButtonsContracted) {
                        if (view.getTag() == contracedButton.getTag()) {
                            dynamicEvent = true;
                            expandingAnimation();
                        }
                    }
                }
            } else { // Single Dynamic Button
                // A single collapsed button selects directly, with no overlay.
                if (view.getTag() == dynamicButtonsContracted[0].getTag()) {
                    dynamicEvent = true;

                    fnm_dynamic_event = true;
                    HashMap<String, Object> tag = (HashMap<String, Object>) dynamicButtonsContracted[0].getTag();
                    fnm_dynamic_button_id = ServiceParser.castObjectToInteger(tag.get("id"));
                    FNM_SERVICE_TYPE_ID = ServiceParser.castObjectToInteger(tag.get("sos_service_type_id"));

                    HashMap<String, String> params = new HashMap<>();
                    params.put("dynamic_button_id", String.valueOf(ServiceParser.castObjectToInteger(tag.get("id"))));
                    AnalyticsHelper.getInstance().logEvent(getContext(), "VIEW_FNM_DYNAMIC_BUTTON", params);

                    getServiceProviders();
                }
            }
        }

        // FNM Badges clicked
        if (!dynamicEvent && badges != null) {
            // Badge tags are boxed ids. The cast unboxes the clicked badge's id into
            // FNM_SERVICE_TYPE_ID, and fnm_dynamic_event is cleared to mark a type selection.
            for (final ImageView badge : badges) {
                if (view.getTag() == badge.getTag()) {
                    fnm_dynamic_event = false;
                    FNM_SERVICE_TYPE_ID = (int) badge.getTag();

                    Map<String, String> params = new HashMap<>();
                    params.put("type_id", String.valueOf(FNM_SERVICE_TYPE_ID));
                    AnalyticsHelper.getInstance().logEvent(getContext(), "VIEW_FNM_TYPE", params);

                    getServiceProviders();
                }
            }
        }
    }

    /**
     * Opens the provider list with REQUEST_CODE_GET_FNM_SERVICE_PROVIDERS.
     */
    public void getServiceProviders() {
        startActivityForResult(new Intent(contextFragment, FnmServiceProvidersActivity.class), REQUEST_CODE_GET_FNM_SERVICE_PROVIDERS);
    }

    // Dynamic Buttons
    private void expandingAnimation() {
        // Clearing first lets repeated expansions re-add the same views without adding a child
        // that already has a parent, which Android rejects with IllegalStateException. Views are
        // added in the current, possibly rotated, order.
        containerDynamicButtonsExpanded.removeAllViews();
        for (int i = 0; i < dynamicButtonsExpanded.length; i++) {
            containerDynamicButtonsExpanded.addView(dynamicButtonsExpanded[i]);
        }

        // Adjust height of scrollview according to the dynamic buttons expanded
        if (listOfDynamicButtons.size() > limit) {
            // For example, a 100 px badge, a 10 px margin and 5 buttons give 550 px. If that
            // exceeds the fragment view's height, the overlay gets that explicit height. Otherwise
            // its minimum height becomes the view's height.
            float h = ((getResources().getDimension(R.dimen.height_badge) + getResources().getDimension(R.dimen.margin_badges)) * listOfDynamicButtons.size());
            int totalDynamicButtonsHeight = (int) h;
            if (totalDynamicButtonsHeight > view.getHeight()) {
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        totalDynamicButtonsHeight);
                rl.setMargins(0, 0, 0, 0);
                scrollView.setLayoutParams(rl);
            } else {
                scrollView.setMinimumHeight(view.getHeight());
            }
        } else {
            scrollView.setMinimumHeight(view.getHeight());
        }

        ArrayList<Animator> theAnim = new ArrayList<>();

        // All expanded views start at the same top-centre spot. Button i moves down by
        // height_badge × i over 250 ms, all at once, which spreads them into a column: 0, 100 and
        // 200 px for a 100 px badge.
        for (int i = 0; i < listOfDynamicButtons.size(); i++) {
            // Creating ObjectAnimator for 'Y' Position of the layout
            float y = getContext().getResources().getDimension(R.dimen.height_badge) * i;
            ObjectAnimator xPush = ObjectAnimator.ofFloat(dynamicButtonsExpanded[i], "translationY", 0, y);
            xPush.setDuration(250);
            theAnim.add(xPush);
        }

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(theAnim);
        animSetXY.start();

        // INVISIBLE keeps the collapsed container's layout space, so the badges below do not move
        // while the overlay is shown.
        containerDynamicButtonsContracted.setVisibility(View.INVISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        // The activity's scroll view is made unfocusable while the overlay is open.
        // contractingAnimation restores this.
        MainActivity.scrollView.setFocusable(false);
    }

    /**
     * Requires dynamicButtonsExpanded, containerDynamicButtonsContracted and scrollView to be set.
     * It slides every expanded view back to translation 0, then hides the overlay and shows the
     * collapsed stack.
     */
    public static void contractingAnimation() {
        ArrayList<Animator> theAnim = new ArrayList<>();

        for (int i = dynamicButtonsExpanded.length - 1; i >= 0; i--) {
            // Creating ObjectAnimator for 'Y' Position of the layout
            ObjectAnimator xPush = ObjectAnimator.ofFloat(dynamicButtonsExpanded[i], "translationY", 0);
            xPush.setDuration(200);
            theAnim.add(xPush);
        }

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(theAnim);
        animSetXY.start();

        // Copied into final locals so the delayed task acts on the views that exist now, even if
        // onDestroyView nulls the static fields before it runs.
        final RelativeLayout contracted = containerDynamicButtonsContracted;
        final GestureProofScrollView overlay = scrollView;
        // The 250 ms delay outlasts the 200 ms slide, so the buttons finish retracting before the
        // overlay is hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                contracted.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.GONE);
                MainActivity.scrollView.setFocusable(true);
            }
        }, 250);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        contextFragment = null;

        // The static views belong to this view; drop them so the destroyed activity is not kept.
        if (view != null && containerDynamicButtonsContracted == view.findViewById(R.id.rl_badges_dynamic_collapsed)) {
            containerDynamicButtonsContracted = null;
            dynamicButtonsExpanded = null;
            scrollView = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        // Registered here and unregistered in onPause, so rebuilds happen only while the fragment
        // is resumed and its views exist.
        super.onResume();

        // Register local broadcast for Dynamic Buttons
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                dynamicButtonBroadcastReceiver,
                createDynamicButtonIntentFilter()
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Deregister local broadcast for Dynamic Buttons
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dynamicButtonBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    /***********************
     *     TOOL METHODS
     ***********************/

    private static IntentFilter createDynamicButtonIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // The only action the dynamic-button receiver listens for.
        intentFilter.addAction("SYNCENGINE_ONPARSE_SERVICE_GET_DYNAMIC_BUTTONS");
        return intentFilter;
    }

    /***********************
     *  BROADCAST LISTENER
     ***********************/
    private BroadcastReceiver dynamicButtonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop and remove the previous collapsed buttons before building the new ones.
            if (dynamicButtonsContracted != null) {
                for (ImageView oldButton : dynamicButtonsContracted) {
                    if (oldButton.getAnimation() != null) {
                        oldButton.getAnimation().setAnimationListener(null);
                    }
                    oldButton.clearAnimation();
                }
            }
            // Clears the old collapsed views before configureDynamicButtons adds the new set to
            // the same container.
            containerDynamicButtonsContracted.removeAllViews();
            configureDynamicButtons();
            // A null parent means the overlay was never built, because there were no buttons when
            // the view was created. The check keeps the container from being given a second
            // parent.
            if (listOfDynamicButtons != null && listOfDynamicButtons.size() > 0
                    && containerDynamicButtonsExpanded.getParent() == null) {
                addExpandedOverlay();
            }
        }
    };

    /**
     * Tests the lowest bit, which also works for negatives: -3 & 1 is 1, so -3 is odd.
     */
    public boolean isOdd(int num)
    {
        if ((num & 1) != 0)
        {
            return true;
        }else {
            return false;
        }
    }
}
