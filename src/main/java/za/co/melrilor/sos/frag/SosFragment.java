/*
 * Builds the SOS screen: SOS service badges split across two columns, plus an optional stack of up
 * to three dynamic buttons that expands into a grey full-screen overlay listing every dynamic
 * button. When there are several dynamic buttons, each stacked button cycles through all of their
 * images. onCreateView reads both lists from shared preferences, creates the views, and picks
 * disabled, emergency or active images and click listeners from the sign-in and alert state.
 * onClick sends a tap to the expanded overlay, the contracted stack or a badge, stores the chosen
 * service data in MainActivity's static fields and opens the dialog asking who the emergency is
 * for. The expanded button array, the collapsed container and the overlay are static so the static
 * contractingAnimation can reach them, and onDestroyView releases them.
 */
package za.co.melrilor.sos.frag;

import android.content.Context;
import android.content.Intent;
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

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.ImageHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.GestureProofScrollView;

import static za.co.melrilor.sos.activities.MainActivity.AUTOMATIC_TIMER_RUNNING;
import static za.co.melrilor.sos.activities.MainActivity.alert;
import static za.co.melrilor.sos.activities.MainActivity.clearAutomaticTimer;
import static za.co.melrilor.sos.activities.MainActivity.message;
import static za.co.melrilor.sos.activities.MainActivity.negativeButton;
import static za.co.melrilor.sos.activities.MainActivity.oneButton;
import static za.co.melrilor.sos.activities.MainActivity.positiveButton;
import static za.co.melrilor.sos.activities.MainActivity.sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID;
import static za.co.melrilor.sos.activities.MainActivity.sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID;
import static za.co.melrilor.sos.activities.MainActivity.sos_fragment_DYNAMIC_BUTTON_SP_NUMBER;
import static za.co.melrilor.sos.activities.MainActivity.sos_fragment_EMERGENCY_EVENT_TYPE;
import static za.co.melrilor.sos.activities.MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID;
import static za.co.melrilor.sos.activities.MainActivity.title;

public class SosFragment extends Fragment implements View.OnClickListener {

    final String TAG = "SosFragment";

    /**
     * Root view inflated in onCreateView; expandingAnimation reads its height to size the overlay.
     */
    View view;

    /**
     * Set in onAttach and again in onCreateView, and cleared in onDestroyView, after which
     * getScreenHeight can no longer be called.
     */
    private Context contextFragment;

    /**
     * Grey full-screen overlay holding the expanded buttons, created in onCreateView only when
     * dynamic buttons exist; static so contractingAnimation can hide it.
     */
    public static GestureProofScrollView scrollView;
    /**
     * One badge per SOS service type, each tagged with its boxed Integer id; stays null when the
     * SOS list is missing.
     */
    private ImageView[] badges;
    /**
     * Stacked front buttons, at most three, with index 0 drawn on top; each tag is the same
     * HashMap object as the expanded button for that entry.
     */
    private ImageView[] dynamicButtonsContracted;
    /**
     * One button per dynamic entry, shown in the overlay; animate replaces this array with a
     * rotated copy so that index 0 matches the image currently on the front button.
     */
    private static ImageView[] dynamicButtonsExpanded;
    /**
     * Never added to a layout; it only holds the first dynamic entry's map as a tag, which animate
     * compares against to find the front button.
     */
    private ImageView frontImageView;

    /**
     * Child of the overlay scroll view; expandingAnimation empties and refills it each time the
     * overlay opens.
     */
    private RelativeLayout containerDynamicButtonsExpanded;
    /**
     * Layout container of the contracted stack, static so contractingAnimation can make it visible
     * again.
     */
    private static RelativeLayout containerDynamicButtonsContracted;

    /**
     * Dynamic button entries read from shared preferences, or null when none are stored.
     */
    private ArrayList<HashMap<String, Object>> listOfDynamicButtons;

    /**
     * Number of contracted buttons: the list size capped at 3.
     */
    private int limit;

    /**
     * Set when the current alert belongs to one of the dynamic buttons; the badge section then
     * shows every SOS badge disabled instead of highlighting one.
     */
    private boolean flag_dynamicButtonEmergency = false;

    //region CREATE NEW INSTANCE AND ON_CREATE
    public static SosFragment newInstance(String string) {
        // Stores the argument in the fragment's Bundle, which the framework keeps when it
        // recreates the fragment through the empty constructor.
        SosFragment fragment = new SosFragment();
        Bundle args = new Bundle();
        args.putString("string", string);
        fragment.setArguments(args);
        return fragment;
    }

    public SosFragment() { // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    //endregion

    //region ON_ATTACH & ON_CREATE_VIEW
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextFragment = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_sos, container, false);

        Logger.d(TAG, "onCreateView");

        contextFragment = this.getContext();

        frontImageView = new ImageView(contextFragment);

        // Holds the stacked contracted buttons; hidden further down when there are no dynamic
        // buttons.
        containerDynamicButtonsContracted = (RelativeLayout) view.findViewById(R.id.rl_badges_dynamic_collapsed);

        //region CONTAINER LAYOUT PARAMETERS
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        containerLayoutParams.topMargin = (int)this.getActivity().getResources().getDimension(R.dimen.margin_badges);
        //endregion

        //region CONTAINER DYNAMIC CLICKED SETTINGS
        containerDynamicButtonsExpanded = new RelativeLayout(contextFragment);
        // Uses the full screen height as the minimum, so the expanded list is at least
        // screen-sized even with few buttons.
        containerDynamicButtonsExpanded.setMinimumHeight(getScreenHeight());
        containerDynamicButtonsExpanded.setPadding(0, (int)this.getContext().getResources().getDimension(R.dimen.margin_badges), 0, 0);
        containerDynamicButtonsExpanded.setLayoutParams(containerLayoutParams);
        containerDynamicButtonsExpanded.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // A tap on empty space between the expanded buttons collapses the overlay.
        containerDynamicButtonsExpanded.setOnClickListener(onDynamicButtonsExpandedClicked);
        //endregion

        //region GATHER DYNAMIC BUTTON INFORMATION
        listOfDynamicButtons = SharedPrefsManager.getSharedPrefsObject(
                contextFragment, "key_dynamic_buttons_sos", "domain_dynamic_buttons_sos");
        //endregion

        //region DYNAMIC BUTTONS - CHECK AND CREATE
        if (listOfDynamicButtons != null && listOfDynamicButtons.size() > 0) {
            // Dynamic buttons exist, so the stack is shown and both button sets are built before
            // images are chosen by state.
            containerDynamicButtonsContracted.setVisibility(View.VISIBLE);

            // The expanded set holds every entry, while the contracted set holds at most limit
            // entries.
            dynamicButtonsExpanded = new ImageView[listOfDynamicButtons.size()];

            // getDimension returns pixels as a float, and the casts truncate the fraction.
            int width_badge_dynamic = (int)getActivity().getResources().getDimension(R.dimen.width_badge_dynamic);
            int height_badge = (int)getActivity().getResources().getDimension(R.dimen.height_badge);

            // Example: 5 entries give limit 3, and 2 entries give limit 2.
            limit = 3;
            if (listOfDynamicButtons.size() < limit) {
                limit = listOfDynamicButtons.size();
            }
            dynamicButtonsContracted = new ImageView[limit];
            int counter = 0;
            // Built from the back: counter runs 0, 1, 2 as i runs 2, 1, 0, so with limit 3 button
            // 2 has no offset and button 0 has twice the offset. Button 0 is added last, so it is
            // drawn on top of the stack.
            for (int i = limit - 1; i >= 0; i--) {
                HashMap<String, Object> sosObject = listOfDynamicButtons.get(i);
                ServiceParser.castObjectToInteger(sosObject.get("id"));

                dynamicButtonsContracted[i] = new ImageView(contextFragment);
                RelativeLayout.LayoutParams dynamicParams = new RelativeLayout.LayoutParams(width_badge_dynamic, height_badge);
                dynamicParams.bottomMargin = (int)this.getActivity().getResources().getDimension(R.dimen.margin_badges);

                // Each stacked button is offset a little further than the one above it
                int border = (int) this.getActivity().getResources().getDimension(R.dimen.margin_dynamic_button_offset) * counter;
                dynamicParams.setMargins(border, border, 0, 0);
                dynamicButtonsContracted[i].setLayoutParams(dynamicParams);
                dynamicButtonsContracted[i].setAdjustViewBounds(true);
                dynamicButtonsContracted[i].setScaleType(ImageView.ScaleType.FIT_CENTER);

                // A loading placeholder stays until the image for the current state is loaded
                // below; an OutOfMemoryError while decoding it is logged and the button is left
                // without an image.
                try {
                    dynamicButtonsContracted[i].setImageResource(R.drawable.img_badge_dynamic_loading);
                } catch (OutOfMemoryError ex) {
                    Logger.e(TAG, "OutOfMemoryError caught.", ex);
                }
                // The entry map is the tag, and onClick matches the clicked view to its entry by
                // this same object.
                dynamicButtonsContracted[i].setTag(sosObject);
                containerDynamicButtonsContracted.addView(dynamicButtonsContracted[i]);

                counter += 1;
            }

            // Expanded buttons cover every entry in list order; they are added to the overlay only
            // when it expands.
            for (int g = 0; g < listOfDynamicButtons.size(); g++) {
                HashMap<String, Object> sosObject = listOfDynamicButtons.get(g);
                ServiceParser.castObjectToInteger(sosObject.get("id"));

                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(width_badge_dynamic, height_badge);
                badgeParams.bottomMargin = (int)this.getActivity().getResources().getDimension(R.dimen.margin_badges);
                badgeParams.setMargins(0, 0, 0, 0);
                dynamicButtonsExpanded[g] = new ImageView(contextFragment);
                dynamicButtonsExpanded[g].setLayoutParams(badgeParams);
                dynamicButtonsExpanded[g].setAdjustViewBounds(true);
                dynamicButtonsExpanded[g].setScaleType(ImageView.ScaleType.FIT_CENTER);

                try {
                    dynamicButtonsExpanded[g].setImageResource(R.drawable.img_badge_dynamic_loading);
                } catch (OutOfMemoryError ex) {
                    Logger.e(TAG, "OutOfMemoryError caught.", ex);
                }
                dynamicButtonsExpanded[g].setTag(sosObject);
                // frontImageView takes entry 0, the same map as contracted[0], so animate can tell
                // which contracted button is in front.
                if (g == 0) {
                    frontImageView.setTag(sosObject);
                }
            }

            // Three states, checked in this order. Signed out, or an active overdue-journey alert,
            // shows every button disabled. An active or pending emergency shows the emergency
            // image on the button named by the dynamic alert. Otherwise all buttons are active.
            // The badge section repeats the same checks.
            if (!SignInStore.isSignedIn(getContext()) ||
                    (AlertManager.getInstance().isEmergencyActive() && "journey_overdue".equalsIgnoreCase(
                    AlertManager.getInstance().getCurrentAlert().EVENT_TYPE))) {
                // With two or more contracted buttons, each one cycles through every image via
                // animate; with a single button there is no cycling.
                if (dynamicButtonsContracted.length > 1) {
                    for (int i = 0; i < limit; i++) {
                        // Button i gets the list rotated left by i, so res[j] is entry (i + j) mod
                        // n. With n = 4 and i = 1, counterResources starts at 0 and fills res[3]
                        // with entry 0. It then wraps to 3 and fills res[2], res[1] and res[0]
                        // with entries 3, 2 and 1. The result is entries 1, 2, 3, 0, so each
                        // stacked button starts on a different image.
                        String[] res = new String[listOfDynamicButtons.size()];
                        int counterResources = i - 1;
                        for (int j = listOfDynamicButtons.size() - 1; j >= 0; j--) {
                            if (counterResources == -1) {
                                counterResources = listOfDynamicButtons.size() - 1;
                            }
                            HashMap<String, Object> button = listOfDynamicButtons.get(counterResources);
                            res[j] = String.valueOf(button.get("image_url_disabled"));
                            counterResources -= 1;
                        }
                        animate(dynamicButtonsContracted[i], res, 0);
                        // The stack stays clickable while disabled, so a tap still opens the
                        // overlay; with several buttons, onClick only expands here and raises no
                        // emergency.
                        dynamicButtonsContracted[i].setOnClickListener(this);
                    }
                    for (int d = 0; d < listOfDynamicButtons.size(); d++) {
                        HashMap<String, Object> sosObject = listOfDynamicButtons.get(d);
                        ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_disabled")), dynamicButtonsExpanded[d]);
                        // Disabled expanded buttons get no listener, so tapping one in the overlay
                        // raises no emergency.
                        dynamicButtonsExpanded[d].setOnClickListener(null);
                    }
                } else {
                    HashMap<String, Object> sosObject = listOfDynamicButtons.get(0);
                    ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_disabled")), dynamicButtonsContracted[0]);
                    ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_disabled")), dynamicButtonsExpanded[0]);
                    // A lone disabled button gets no listener, because onClick would otherwise
                    // raise its emergency directly.
                    dynamicButtonsContracted[0].setOnClickListener(null);
                    dynamicButtonsExpanded[0].setOnClickListener(null);
                }
            } else if (AlertManager.getInstance().isEmergencyActiveOrPending()) {
                if (dynamicButtonsContracted.length > 1) {
                    for (int i = 0; i < limit; i++) {
                        String[] res = new String[listOfDynamicButtons.size()];
                        int counterResources = i - 1;
                        // Same rotation as in the signed-out branch, except that the entry named
                        // by the current dynamic alert uses its emergency image.
                        for (int j = listOfDynamicButtons.size() - 1; j >= 0; j--) {
                            if (counterResources == -1) {
                                counterResources = listOfDynamicButtons.size() - 1;
                            }
                            HashMap<String, Object> button = listOfDynamicButtons.get(counterResources);
                            HashMap<String, Object> sosObject = listOfDynamicButtons.get(counterResources);
                            // An entry counts as in emergency only when the alert was raised from
                            // a dynamic button and its DYNAMIC_BUTTON_EMERGENCY_ID equals this
                            // entry's id.
                            if ("emergency_dynamic".equalsIgnoreCase(AlertManager.getInstance().getCurrentAlert().EVENT_TYPE) &&
                                    AlertManager.getInstance().getCurrentAlert().DYNAMIC_BUTTON_EMERGENCY_ID ==
                                    ServiceParser.castObjectToInteger(sosObject.get("id"))) {
                                // Makes the badge section show every SOS badge disabled instead of
                                // highlighting one.
                                flag_dynamicButtonEmergency = true;
                                res[j] = String.valueOf(button.get("image_url_emergency"));
                            } else {
                                res[j] = String.valueOf(button.get("image_url_disabled"));
                            }
                            counterResources -= 1;
                        }
                        animate(dynamicButtonsContracted[i], res, 0);
                        // Kept clickable, so a tap opens the overlay where the expanded buttons
                        // show their state.
                        dynamicButtonsContracted[i].setOnClickListener(this);
                    }
                    for (int d = 0; d < listOfDynamicButtons.size(); d++) {
                        HashMap<String, Object> sosObject = listOfDynamicButtons.get(d);
                        if ("emergency_dynamic".equalsIgnoreCase(AlertManager.getInstance().getCurrentAlert().EVENT_TYPE) &&
                                AlertManager.getInstance().getCurrentAlert().DYNAMIC_BUTTON_EMERGENCY_ID ==
                                ServiceParser.castObjectToInteger(sosObject.get("id"))) {
                            ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_emergency")), dynamicButtonsExpanded[d]);
                            flag_dynamicButtonEmergency = true;
                        } else {
                            ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_disabled")), dynamicButtonsExpanded[d]);
                        }
                        dynamicButtonsExpanded[d].setOnClickListener(null);
                    }
                } else {
                    HashMap<String, Object> sosObject = listOfDynamicButtons.get(0);
                    if ("emergency_dynamic".equalsIgnoreCase(AlertManager.getInstance().getCurrentAlert().EVENT_TYPE) &&
                            AlertManager.getInstance().getCurrentAlert().DYNAMIC_BUTTON_EMERGENCY_ID ==
                            ServiceParser.castObjectToInteger(sosObject.get("id"))) {
                        ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_emergency")), dynamicButtonsContracted[0]);
                        ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_emergency")), dynamicButtonsExpanded[0]);
                        flag_dynamicButtonEmergency = true;
                    } else {
                        ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_disabled")), dynamicButtonsContracted[0]);
                        ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_disabled")), dynamicButtonsExpanded[0]);
                    }
                    // Neither copy of a lone button reacts to taps while the emergency is active
                    // or pending.
                    dynamicButtonsContracted[0].setOnClickListener(null);
                    dynamicButtonsExpanded[0].setOnClickListener(null);
                }
            } else {
                if (dynamicButtonsContracted.length > 1) {
                    for (int i = 0; i < limit; i++) {
                        String[] res = new String[listOfDynamicButtons.size()];
                        int counterResources = i - 1;
                        // Normal state: the same rotation, using every entry's active image.
                        for (int j = listOfDynamicButtons.size() - 1; j >= 0; j--) {
                            if (counterResources == -1) {
                                counterResources = listOfDynamicButtons.size() - 1;
                            }
                            HashMap<String, Object> button = listOfDynamicButtons.get(counterResources);
                            res[j] = String.valueOf(button.get("image_url_active"));
                            counterResources -= 1;
                        }
                        animate(dynamicButtonsContracted[i], res, 0);
                        dynamicButtonsContracted[i].setOnClickListener(this);
                    }
                    for (int d = 0; d < listOfDynamicButtons.size(); d++) {
                        HashMap<String, Object> sosObject = listOfDynamicButtons.get(d);
                        ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_active")), dynamicButtonsExpanded[d]);
                        // Only in this state do expanded buttons get onClick, which raises the
                        // dynamic emergency.
                        dynamicButtonsExpanded[d].setOnClickListener(this);
                    }
                } else {
                    HashMap<String, Object> sosObject = listOfDynamicButtons.get(0);
                    ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_active")), dynamicButtonsContracted[0]);
                    ImageHelper.loadWithoutPlaceholder(String.valueOf(sosObject.get("image_url_active")), dynamicButtonsExpanded[0]);
                    // With a single button, a tap on the contracted one raises the emergency
                    // directly through the single-button branch of onClick.
                    dynamicButtonsContracted[0].setOnClickListener(this);
                    dynamicButtonsExpanded[0].setOnClickListener(this);
                }
            }
        } else {
            // No dynamic buttons: the arrays stay null and the overlay is not built, so onClick
            // skips both dynamic-button sections.
            containerDynamicButtonsContracted.setVisibility(View.GONE);
        }
        //endregion

        //region BADGES: DYNAMIC & SOS
        // Get the SOS List for populating badges
        ArrayList<HashMap<String, Object>> sos_list = SharedPrefsManager.getSharedPrefsObject(contextFragment, "sos_list", "SOS");

        // Create a new Intent to reload MainActivity
        if (sos_list == null) {
            // Without the SOS list, MainActivity is started again; badges stays null, so onClick
            // ignores badge taps on this view.
            Intent mainActivityIntent = new Intent(contextFragment, MainActivity.class);
            startActivity(mainActivityIntent);
        } else {
            // Create an ImageView for each SOS Service type in the list
            badges = new ImageView[sos_list.size()];
            LinearLayout linLeftContainer = (LinearLayout) view.findViewById(R.id.lin_container_odd_badges);
            LinearLayout linRightContainer = (LinearLayout) view.findViewById(R.id.lin_container_even_badges);

            int width_badge = (int)getActivity().getResources().getDimension(R.dimen.width_badge);
            int height_badge = (int)getActivity().getResources().getDimension(R.dimen.height_badge);

            // Container layout parameters
            LinearLayout.LayoutParams containerBadgeParams = new LinearLayout.LayoutParams(width_badge, height_badge);
            // One LayoutParams instance is shared by every badge.
            containerBadgeParams.bottomMargin = (int) getActivity().getResources().getDimension(R.dimen.margin_badges);

            int s = 0;
            // Badges alternate between columns. Positions 1, 3, 5 (indices 0, 2, 4) go to the
            // odd-badge column, and the rest go to the even column.
            while (s < sos_list.size()) {
                HashMap<String, Object> sosObject = sos_list.get(s);
                int serviceTypeId = ServiceParser.castObjectToInteger(sosObject.get("id"));

                if (isOdd(s + 1)) {
                    badges[s] = new ImageView(contextFragment);

                    badges[s].setLayoutParams(containerBadgeParams);
                    badges[s].setAdjustViewBounds(true);
                    badges[s].setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    try {
                        badges[s].setImageResource(R.drawable.img_badge_loading);
                    } catch (OutOfMemoryError ex) {
                        Logger.e(TAG, "OutOfMemoryError caught.", ex);
                    }

                    // The tag is the boxed service type id, which onClick unboxes into
                    // sos_fragment_SOS_SERVICE_TYPE_ID.
                    badges[s].setTag(serviceTypeId);
                    linLeftContainer.addView(badges[s]);
                } else {
                    badges[s] = new ImageView(contextFragment);

                    badges[s].setLayoutParams(containerBadgeParams);
                    badges[s].setAdjustViewBounds(true);
                    badges[s].setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    try {
                        badges[s].setImageResource(R.drawable.img_badge_loading);
                    } catch (OutOfMemoryError ex) {
                        Logger.e(TAG, "OutOfMemoryError caught.", ex);
                    }

                    badges[s].setTag(serviceTypeId);
                    linRightContainer.addView(badges[s]);
                }

                s++;
            }

            // Same state checks as for the dynamic buttons; only active badges get a click
            // listener.
            if (!SignInStore.isSignedIn(getContext()) ||
                    (AlertManager.getInstance().isEmergencyActive() && "journey_overdue".equalsIgnoreCase(
                    AlertManager.getInstance().getCurrentAlert().EVENT_TYPE))) {
                int k = 0;
                for (HashMap<String, Object> sosObject : sos_list) {
                    ImageHelper.load(String.valueOf(sosObject.get("image_url_disabled")), badges[k]);
                    badges[k].setOnClickListener(null);
                    k += 1;
                }
            } else if (AlertManager.getInstance().isEmergencyActiveOrPending()) {
                // When no dynamic button owns the emergency, the badge whose id equals the alert's
                // SOS_SERVICE_TYPE_ID shows its emergency image.
                if (!flag_dynamicButtonEmergency) {
                    int f = 0;
                    for (HashMap<String, Object> sosObject : sos_list) {
                        if (AlertManager.getInstance().getCurrentAlert().SOS_SERVICE_TYPE_ID == ServiceParser.castObjectToInteger(
                                sosObject.get("id"))) {
                            ImageHelper.load(String.valueOf(sosObject.get("image_url_emergency")), badges[f]);
                        } else {
                            ImageHelper.load(String.valueOf(sosObject.get("image_url_disabled")), badges[f]);
                        }
                        badges[f].setOnClickListener(null);
                        f += 1;
                    }
                } else {
                    // The emergency belongs to a dynamic button, so no badge is highlighted.
                    int f = 0;
                    for (HashMap<String, Object> sosObject : sos_list) {
                        ImageHelper.load(String.valueOf(sosObject.get("image_url_disabled")), badges[f]);
                        badges[f].setOnClickListener(null);
                        f += 1;
                    }
                }
            } else {
                int g = 0;
                for (HashMap<String, Object> sosObject : sos_list) {
                    ImageHelper.load(String.valueOf(sosObject.get("image_url_active")), badges[g]);
                    badges[g].setOnClickListener(this);
                    g += 1;
                }
            }
        }
        //endregion

        //region ANIMATION OVERLAY
        if (listOfDynamicButtons != null && listOfDynamicButtons.size() > 0) {
            // The overlay wraps the expanded container in a grey full-screen scroll view. It is
            // added after the inflated children, so it draws above them, and stays hidden until a
            // contracted button is tapped.
            RelativeLayout mainContainer = (RelativeLayout)view.findViewById(R.id.rl_frag_main);
            scrollView = new GestureProofScrollView(contextFragment, null);
            scrollView.setMinimumHeight(getScreenHeight());
            scrollView.setBackgroundColor(getContext().getResources().getColor(R.color.grey_overlay));
            RelativeLayout.LayoutParams dynamicParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            dynamicParams.setMargins(0, 0, 0, 0);
            scrollView.setLayoutParams(dynamicParams);
            scrollView.setOverScrollMode(RelativeLayout.OVER_SCROLL_NEVER);
            scrollView.setFillViewport(true);
            // Tapping the grey background collapses the overlay, the same as the expanded
            // container's own listener.
            scrollView.setOnClickListener(onDynamicButtonsExpandedClicked);
            scrollView.addView(containerDynamicButtonsExpanded);

            mainContainer.addView(scrollView);
            scrollView.setVisibility(View.GONE);
        }
        //endregion

        return view;
    }

    /**
     * Shows images[imageIndex] on imageView, fades it in over 500 ms, then fades it out from 2500
     * ms to 3250 ms. The end callback then calls this method again with the next index, wrapping
     * to 0 after the last. onCreateView starts it at index 0 for each contracted button.
     */
    private void animate(final ImageView imageView, final String[] images, final int imageIndex) {
        //imageView <-- The View which displays the images
        //images[] <-- Holds the URLs of the images to display
        //imageIndex <-- index of the image to show in images[]
        imageView.setVisibility(View.VISIBLE);
        ImageHelper.loadWithoutPlaceholder(images[imageIndex], imageView);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // Both parts of the set start together; the offset delays the fade-out until 2500 ms, so
        // each image is fully visible from 500 to 2500 ms.
        fadeOut.setStartOffset(2500);
        fadeOut.setDuration(750);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);

        animation.setRepeatCount(1);
        imageView.setAnimation(animation);

        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Show the next image, wrapping back to the first after the last one
                        animate(imageView, images, images.length - 1 > imageIndex ? imageIndex + 1 : 0);
                        // Rotate the expanded buttons so their order follows the front button
                        if (dynamicButtonsExpanded != null && imageView.getTag().equals(frontImageView.getTag())) {
                            // Rotates left by one, so [e0, e1, e2, e3] becomes [e1, e2, e3, e0].
                            // Only contracted[0] carries the same map as frontImageView, so this
                            // runs once per front cycle. It keeps expanded index 0 on the entry
                            // the front button now shows, and expandingAnimation lays the buttons
                            // out in this order.
                            ImageView[] arrayTmp = new ImageView[dynamicButtonsExpanded.length];
                            arrayTmp[dynamicButtonsExpanded.length - 1] = dynamicButtonsExpanded[0];
                            System.arraycopy(dynamicButtonsExpanded, 1, arrayTmp, 0, dynamicButtonsExpanded.length - 1);
                            dynamicButtonsExpanded = arrayTmp;
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationStart(Animation animation) {}
                }
        );
    }

    /**
     * Returns the default display's height in pixels as reported by Display.getSize.
     */
    private int getScreenHeight() {
        Display display = ((WindowManager) contextFragment.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }
    //endregion

    //region DYNAMIC BUTTONS & SOS BADGE CLICK
    @Override
    public void onClick(View v) {
        // Any tap on this screen first stops MainActivity's automatic timer.
        if (AUTOMATIC_TIMER_RUNNING) {
            clearAutomaticTimer("onClick > SosFragment");
        }


        // Set once a section handles the tap, so later sections skip it; the sections run in the
        // order overlay, contracted stack, badges.
        boolean flag_animationFinished = false;

        //region DYNAMIC BUTTON CLICK - EXPANDED BUTTONS
        if (dynamicButtonsExpanded != null && scrollView.getVisibility() == View.VISIBLE) {
            for (ImageView iv : dynamicButtonsExpanded) {
                // Reference comparison works because each expanded button's tag is the very map
                // object from listOfDynamicButtons, also used by the contracted button for the
                // same entry; a badge's Integer tag never matches here.
                if (v.getTag() == iv.getTag()) {
                    HashMap<String, Object> sosObject = (HashMap<String, Object>) iv.getTag();
                    // MainActivity's statics take the entry's fields before the dialog opens, and
                    // they stay set even if the dialog cannot be shown.
                    sos_fragment_SOS_SERVICE_TYPE_ID = ServiceParser.castObjectToInteger(sosObject.get("sos_service_type_id"));
                    // Store the ServiceProvider and Emergency fields
                    sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID = ServiceParser.castObjectToInteger(sosObject.get("service_provider_id"));
                    sos_fragment_DYNAMIC_BUTTON_SP_NUMBER = String.valueOf(sosObject.get("service_provider_telephone"));
                    sos_fragment_EMERGENCY_EVENT_TYPE = "emergency_dynamic";
                    sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID = ServiceParser.castObjectToInteger(sosObject.get("id"));

                    HashMap<String, String> eventData = new HashMap<>();
                    eventData.put("type_id", String.valueOf(sos_fragment_SOS_SERVICE_TYPE_ID));
                    eventData.put("service_provider_id", String.valueOf(sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID));
                    AnalyticsHelper.getInstance().logEvent(getContext(), "CLICK_EMERGENCY_DYNAMIC_BUTTON", eventData);

                    // This will show the alert dialog
                    checkForEmergencyPerson();

                    flag_animationFinished = true;
                }
            }
        }
        //endregion

        //region DYNAMIC BUTTON CLICK - EXPANDING ANIMATION AND DYNAMIC EMERGENCY
        if (!flag_animationFinished && dynamicButtonsContracted != null) {
            // With several contracted buttons, a tap only opens the overlay, and only while it is
            // hidden. With one button, a tap raises that entry's emergency directly, the same way
            // an expanded button does.
            if (dynamicButtonsContracted.length > 1) {
                if (scrollView != null && scrollView.getVisibility() == View.GONE) {
                    for (ImageView dynamicIv : dynamicButtonsContracted) {
                        if (v.getTag() == dynamicIv.getTag()) {
                            expandingAnimation();
                            flag_animationFinished = true;
                        }
                    }
                }
            } else if (v.getTag() == dynamicButtonsContracted[0].getTag()) {
                HashMap<String, Object> sosObject = (HashMap<String, Object>) dynamicButtonsContracted[0].getTag();

                sos_fragment_SOS_SERVICE_TYPE_ID = ServiceParser.castObjectToInteger(sosObject.get("sos_service_type_id"));
                sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID = ServiceParser.castObjectToInteger(sosObject.get("service_provider_id"));
                sos_fragment_DYNAMIC_BUTTON_SP_NUMBER = String.valueOf(sosObject.get("service_provider_telephone"));
                sos_fragment_EMERGENCY_EVENT_TYPE = "emergency_dynamic";
                sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID = ServiceParser.castObjectToInteger(sosObject.get("id"));

                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("type_id", String.valueOf(sos_fragment_SOS_SERVICE_TYPE_ID));
                eventData.put("service_provider_id", String.valueOf(sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID));
                AnalyticsHelper.getInstance().logEvent(getContext(), "CLICK_EMERGENCY_DYNAMIC_BUTTON", eventData);

                // This will show the alert dialog
                checkForEmergencyPerson();

                flag_animationFinished = true;
            }
        }
        //endregion

        //region SOS EMERGENCY
        if (!flag_animationFinished && badges != null) {
            // A badge tap stores the service type id, marks the event as an SOS button emergency,
            // and then asks who the emergency is for.
            for (ImageView iv : badges) {
                if (v.getTag() == iv.getTag()) {
                    // Store the SOSTypeID to be used by MainActivity
                    sos_fragment_SOS_SERVICE_TYPE_ID = (int) iv.getTag();
                    sos_fragment_EMERGENCY_EVENT_TYPE = "emergency_sos_button";

                    // This will show the confirmation alert dialog
                    checkForEmergencyPerson();
                }
            }
        }
        //endregion
    }
    //endregion

    //region ALERT DIALOG: CHECK FOR EMERGENCY PERSON ALL TYPES OF EMERGENCIES
    private void checkForEmergencyPerson() {
        // New instance for creating a new alert
        alert = new AlertDialogFragment();
        // A new AlertDialogFragment is created on each call; its title, message and two button
        // labels are set through MainActivity's static fields below.
        alert.setParentFragment(false);

        oneButton = false;
        // Set the alert message
        message = getResources().getString(R.string.dialog_message_emergency_for_who);
        // Set the alert title
        title = getResources().getString(R.string.dialog_title_activate_emergency);
        // Set the buttons
        positiveButton = getResources().getString(R.string.action_myself);
        negativeButton = getResources().getString(R.string.action_someone_else);

        // Show the alert
        try {
            // show can throw, for example an IllegalStateException once the activity's state has
            // been saved; the error is logged and the tap has no further effect.
            alert.show(getFragmentManager(), "ACTIVATE SOS EMERGENCY");
        } catch (Exception ex) {
            Logger.e(TAG, "Could not display alert.");
            ex.printStackTrace();
        }
    }
    //endregion

    //region DYNAMIC BUTTONS: EXPANDING ANIMATION
    private void expandingAnimation() {
        // Views are removed first because a view that already has a parent cannot be added again,
        // which lets the overlay be expanded repeatedly. Buttons are added in the current order of
        // dynamicButtonsExpanded, as rotated by animate.
        containerDynamicButtonsExpanded.removeAllViews();
        for (int i = 0; i < dynamicButtonsExpanded.length; i++) {
            // get the tag of each dynamic button
            HashMap<String, Object> sosObject = new HashMap<>();
            sosObject = (HashMap<String, Object>) dynamicButtonsExpanded[i].getTag();

            containerDynamicButtonsExpanded.addView(dynamicButtonsExpanded[i]);
        }

        // Only a list longer than the stack may need scrolling. Example: with height_badge 100 px,
        // margin_badges 20 px and 5 entries, heightToScroll is 600 px. On a 500 px view the scroll
        // view gets a fixed 600 px height; otherwise it is stretched to the view's height.
        if (listOfDynamicButtons.size() > limit) {
            int heightToScroll = (int) ((getResources().getDimension(R.dimen.height_badge) + getResources().getDimension(R.dimen.margin_badges)) * listOfDynamicButtons.size());
            if (heightToScroll > view.getHeight()) {
                RelativeLayout.LayoutParams dynamicParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightToScroll);
                dynamicParams.setMargins(0, 0, 0, 0);
                scrollView.setLayoutParams(dynamicParams);
            } else {
                scrollView.setMinimumHeight(view.getHeight());
            }
        } else {
            scrollView.setMinimumHeight(view.getHeight());
        }

        ArrayList<Animator> arrayAnimator = new ArrayList<>();
        // All buttons start stacked at the container's top and slide down together over 250 ms to
        // heightBadge * i, for example 0, 100 and 200 px for the first three at 100 px.
        for (int i = 0; i < listOfDynamicButtons.size(); i++) {
            float heightBadge = getContext().getResources().getDimension(R.dimen.height_badge);
            float terminusPos = heightBadge * i;
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(dynamicButtonsExpanded[i], "translationY", 0, terminusPos);
            objectAnimator.setDuration(250);
            arrayAnimator.add(objectAnimator);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(arrayAnimator);
        animatorSet.start();

        // INVISIBLE rather than GONE, so the stack keeps its space in the layout under the
        // overlay.
        containerDynamicButtonsContracted.setVisibility(View.INVISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        // MainActivity's own scroll view stops taking focus while the overlay is open, and
        // contractingAnimation restores it.
        MainActivity.scrollView.setFocusable(false);
    }
    //endregion

    //region DYNAMIC BUTTONS: CONTRACTING ANIMATION
    public static void contractingAnimation() {
        // Slides every expanded button back to translationY 0 over 200 ms. After 250 ms it shows
        // the stack again, hides the overlay and restores focus on MainActivity's scroll view. It
        // relies on dynamicButtonsExpanded and the overlay built by onCreateView.
        ArrayList<Animator> arrayBadgeAnimators = new ArrayList<>();
        for (int i = dynamicButtonsExpanded.length - 1; i >= 0 ; i--) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(dynamicButtonsExpanded[i], "translationY", 0);
            objectAnimator.setDuration(200);
            arrayBadgeAnimators.add(objectAnimator);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(arrayBadgeAnimators);
        animatorSet.start();

        // The statics are copied into locals so the delayed runnable still has its views if
        // onDestroyView clears the statics within the 250 ms.
        final RelativeLayout contracted = containerDynamicButtonsContracted;
        final GestureProofScrollView overlay = scrollView;
        // The Handler uses the calling thread's looper, which is the main thread when called from
        // a click; the 250 ms delay lets the 200 ms slide finish before the overlay is hidden.
        Handler handlerContract = new Handler();
        handlerContract.postDelayed(new Runnable() {
            @Override
            public void run() {
                contracted.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.GONE);
                MainActivity.scrollView.setFocusable(true);
            }
        }, 250);
    }
    //endregion

    //region DYNAMIC BUTTONS: CONTRACTING ANIMATION ON CLICK EVENT LISTENER
    View.OnClickListener onDynamicButtonsExpandedClicked = view -> contractingAnimation();
    //endregion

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
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //region DYNAMIC & SOS BADGES: ODD / EVEN
    public boolean isOdd( int num) { return (num & 0x01) != 0; }
    //endregion
}
