/*
 * Robolectric tests of the find-near-me tab. Each test builds MainActivity, waits for the synced
 * FNM data and a location fix, taps a category or dynamic button, and builds
 * FnmServiceProvidersActivity from the intent that tap started. Rows are read back through the
 * list's adapter, and the asserts cover nearest-first order, search, paging by scrolling, the
 * detail screen's call, navigation, website and report actions, and web-page providers. main holds
 * the MainActivity that fnmTab or the test built, which openList and fnmButtons read. The calls
 * log counts provider-page requests.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import za.co.melrilor.sos.activities.FNMServiceProviderDetailActivity;
import za.co.melrilor.sos.activities.FnmServiceProvidersActivity;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.WebviewActivity;
import za.co.melrilor.sos.activities.settings.SettingsActivity;
import za.co.melrilor.sos.adapters.FNMServiceProviderAdapter;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/** Find near me: a category or dynamic button, the providers near the device, search, a provider's details or web page. */
public class FindNearMeTest extends AppTestBase {

    /**
     * Set by fnmTab, or by the test itself, before openList and fnmButtons use it.
     */
    private MainActivity main;

    @Before
    public void grantLocation() {
        // Location permission for every test; the detail test grants CALL_PHONE itself just before
        // its call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void categoryListsProvidersNearTheDeviceAndOpensDetails() {
        // The badge tagged 11 opens the hospitals list, whose rows come nearest first.
        FnmServiceProvidersActivity list = openList("hospitals", fnmTab().findViewWithTag(11));
        assertEquals(List.of("Parktown General Hospital", "Rosebank Medical Centre", "Germiston Hospital", "Soweto Day Hospital"), rowNames(list));
        // The distance is shown as a whole number followed by the app's distance unit constant.
        assertEquals("2777 " + AppConstants.distance_measurement, ((TextView) row(list, 0).findViewById(R.id.tv_fnm_sp_distance)).getText().toString());

        ListView rows = list.findViewById(R.id.lw_service_providers_fnm);
        // Passes the row view with its position and adapter id, as a tap would, which starts the
        // detail screen for a result.
        rows.performItemClick(row(list, 0), 0, rows.getAdapter().getItemId(0));
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(FNMServiceProviderDetailActivity.class.getName(), open.intent.getComponent().getClassName());
        FNMServiceProviderDetailActivity detail = Robolectric.buildActivity(FNMServiceProviderDetailActivity.class, open.intent).setup().get();
        assertEquals("Parktown General Hospital", ((TextView) detail.findViewById(R.id.tv_fnm_sp_name)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted, the number row starts ACTION_CALL directly with the provider's
        // number.
        detail.findViewById(R.id.lin_fnm_sp_number).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0110000501"), call.getData());

        // Navigation opens the maps app with the provider's coordinates, at six decimals, as the
        // destination.
        detail.findViewById(R.id.lin_fnm_sp_navigation).performClick();
        Intent navigate = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", navigate.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?&daddr=-26.180000,28.040000", navigate.getDataString());

        // The website text opens the provider's page with ACTION_VIEW rather than the in-app
        // webview.
        detail.findViewById(R.id.tv_fnm_sp_website_url).performClick();
        Intent website = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://localhost:48443/api/webview/provider/501", website.getDataString());

        // Reporting wrong data opens Settings on the support web option, passing this provider's
        // id as a string.
        detail.findViewById(R.id.iv_report_incorrect_data).performClick();
        Intent report = shadowOf(detail).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("webview/support", report.getStringExtra("option"));
        assertEquals("501", report.getStringExtra("service_provider_id"));
    }

    @Test
    public void searchNarrowsTheListSaysWhenNothingIsFoundAndAsksForTerms() {
        FnmServiceProvidersActivity list = openList("hospitals", fnmTab().findViewWithTag(11));
        ListView rows = list.findViewById(R.id.lw_service_providers_fnm);
        // Reports a touch scroll whose first visible row is 0 with all four of four rows visible,
        // the end of the list, before the search runs.
        list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.onScroll(rows, 0, 4, 4);

        EditText terms = list.findViewById(R.id.input_fnm_search_terms);
        // The first tap only reveals the terms field; the second tap, with terms typed, runs the
        // search.
        list.findViewById(R.id.iv_button_fnm_search).performClick();
        assertEquals(View.VISIBLE, terms.getVisibility());
        terms.setText("hospital");
        list.findViewById(R.id.iv_button_fnm_search).performClick();
        waitFor("the search's results", () -> rowNames(list).size() == 3);
        assertEquals(List.of("Parktown General Hospital", "Germiston Hospital", "Soweto Day Hospital"), rowNames(list));
        // Counts get_fnm_service_providers requests in the calls log.
        assertEquals("a short first page is the last one", 1, calls.stream().filter(c -> c.contains("/get_fnm_service_providers")).count());

        terms.setText("zzz");
        list.findViewById(R.id.iv_button_fnm_search).performClick();
        // No match shows the failure panel with the no-providers text.
        waitFor("nothing found", () -> list.findViewById(R.id.rl_call_failed).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.text_no_service_providers_found), ((TextView) list.findViewById(R.id.tv_no_content)).getText().toString());

        terms.setText("");
        // Try again with empty terms does not search but shows the NO SEARCH TERMS dialog.
        list.findViewById(R.id.rl_button_try_again).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dialog_message_no_search_terms), dialogMessage(list, "NO SEARCH TERMS"));
    }

    @Test
    public void webPageProviderOpensInTheWebview() throws Exception {
        // The badge tagged 14 opens the towing list; row 1 is a provider whose row opens a web
        // page instead of the detail screen.
        FnmServiceProvidersActivity list = openList("towing", fnmTab().findViewWithTag(14));
        assertEquals(List.of("Jozi Towing 24/7", "Midrand Roadside Assist"), rowNames(list));
        ListView rows = list.findViewById(R.id.lw_service_providers_fnm);
        rows.performItemClick(row(list, 1), 1, rows.getAdapter().getItemId(1));
        Intent page = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("webview_url");
        assertTrue(url, url.startsWith("https://localhost:48443/api/webview/provider/512?request="));
        // The request JSON carries latitude, provider id and category id as strings; the latitude
        // matches String.valueOf(LAT).
        JSONObject request = new JSONObject(Uri.parse(url).getQueryParameter("request"));
        assertEquals(String.valueOf(LAT), request.getString("latitude"));
        assertEquals("512", request.getString("service_provider_id"));
        assertEquals("14", request.getString("category_id"));
    }

    @Test
    public void dynamicButtonListsItsProvidersAndARowCallsOne() {
        // First dynamic button on the FNM tab; its list mixes providers of different categories.
        View button = ((ViewGroup) fnmTab().findViewById(R.id.rl_badges_dynamic_collapsed)).getChildAt(0);
        FnmServiceProvidersActivity list = openList("the button's providers", button);
        assertEquals(List.of("Newtown Night Pharmacy", "Jozi Towing 24/7", "Rosebank Medical Centre"), rowNames(list));

        // The row's phone text starts ACTION_CALL for a result with
        // REQUEST_CODE_CALL_FNM_SERVICE_PROVIDER and records the provider id and type id in the
        // adapter's static fields.
        row(list, 0).findViewById(R.id.tv_fnm_sp_phone).performClick();
        ShadowActivity.IntentForResult call = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CALL, call.intent.getAction());
        assertEquals(Uri.parse("tel:0110000509"), call.intent.getData());
        assertEquals(FnmServiceProvidersActivity.REQUEST_CODE_CALL_FNM_SERVICE_PROVIDER, call.requestCode);
        assertEquals(509, FNMServiceProviderAdapter.serviceProviderIdToPhone);
        assertEquals(11, FNMServiceProviderAdapter.serviceProviderTypeId);
        // Returning RESULT_OK for that call finishes the list with RESULT_OK.
        shadowOf(list).receiveResult(call.intent, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void buttonsThatASyncBringsToTheOpenTabListTheirProviders() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Waits for the sync to store the dynamic buttons, then overwrites them with an empty
        // list, so the tab opens with no buttons.
        waitFor("the buttons", () -> SharedPrefsManager.getSharedPrefsObject(main, "key_dynamic_buttons_fnm", "domain_dynamic_buttons_fnm") != null);
        new SharedPrefsManager().setSharedPrefsObject(main, "key_dynamic_buttons_fnm", new ArrayList<>(), "domain_dynamic_buttons_fnm");
        main.findViewById(R.id.rl_header_fnm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fnmButtons().getChildCount());

        // Cycling MainActivity through pause, stop, start and resume leads to another sync, whose
        // buttons appear on the tab that is already open.
        controller.pause().stop().start().resume();
        waitFor("the synced buttons", () -> fnmButtons().getChildCount() > 0);
        openList("the button's providers", fnmButtons().getChildAt(0));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAnEmptyOneEndsTheListAndASearchStartsAtTheFirstPage() {
        // The badge tagged 12 opens the police stations list, whose first page is full at 21 rows.
        FnmServiceProvidersActivity list = openList("police stations", fnmTab().findViewWithTag(12));
        List<String> nearest = List.of("Johannesburg Central Police Station", "Hillbrow Police Station",
                "Braamfontein Police Station", "Jeppe Police Station", "Yeoville Police Station", "Booysens Police Station",
                "Moffatview Police Station", "Brixton Police Station", "Langlaagte Police Station", "Parkview Police Station",
                "Norwood Police Station", "Cleveland Police Station", "Rosebank Police Station", "Sophiatown Police Station",
                "Linden Police Station", "Mondeor Police Station", "Bramley Police Station", "Sandton Police Station",
                "Alexandra Police Station", "Edenvale Police Station", "Randburg Police Station");
        List<String> firstPage = new ArrayList<>(nearest);
        // A full first page ends with a "Loading..." row that asks for the next page.
        firstPage.add("Loading...");
        assertEquals("a full page and the row that asks for more", firstPage, rowNames(list));

        ListView rows = list.findViewById(R.id.lw_service_providers_fnm);
        // A drag followed by selecting the last row scrolls the list to its end, which requests
        // the page at offset 21.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 100, 0));
        rows.setSelection(rows.getCount() - 1);
        waitFor("the end of the list", () -> !rowNames(list).contains("Loading...") && rowNames(list).size() > 21);

        // The page at offset 21 holds the 22nd and 23rd nearest. The 23 rows still ask for more; the
        // empty page at offset 42 ends paging.
        List<String> all = new ArrayList<>(nearest);
        all.addAll(List.of("Roodepoort Police Station", "Douglasdale Police Station"));
        assertEquals(all, rowNames(list));
        // Three requests: the first page, the page at offset 21, and the empty page that ended
        // paging.
        assertEquals(3, calls.stream().filter(c -> c.contains("/get_fnm_service_providers")).count());
        assertTrue("no dialog for an empty follow-up page",
                list.getSupportFragmentManager().findFragmentByTag("GET SOS SERVICE PROVIDERS PARSE ERROR") == null);

        // A search after scrolling starts from the first page of matches.
        EditText terms = list.findViewById(R.id.input_fnm_search_terms);
        // First tap reveals the terms field; the second runs the search from the first page of
        // matches.
        list.findViewById(R.id.iv_button_fnm_search).performClick();
        terms.setText("Rosebank");
        list.findViewById(R.id.iv_button_fnm_search).performClick();
        waitFor("the search's results", () -> rowNames(list).size() == 1);
        assertEquals(List.of("Rosebank Police Station"), rowNames(list));
        // An empty answer says so and leaves the rows shown.
        terms.setText("zzz");
        list.findViewById(R.id.iv_button_fnm_search).performClick();
        waitFor("nothing found", () -> list.findViewById(R.id.rl_call_failed).getVisibility() == View.VISIBLE);
        assertEquals(List.of("Rosebank Police Station"), rowNames(list));
        // A search with more matches than a page pages on though the listing had ended.
        terms.setText("Police");
        list.findViewById(R.id.iv_button_fnm_search).performClick();
        // "Police" matches more than a page, so the "Loading..." row returns even though paging
        // had ended for the listing. Scrolling to it fetches the rest, giving the same 23 rows.
        waitFor("the first page of matches", () -> rowNames(list).contains("Loading..."));
        rows.setSelection(rows.getCount() - 1);
        waitFor("the next page of matches", () -> rowNames(list).equals(all));
    }

    /**
     * Builds a new MainActivity, waits for the synced fnm_list and a valid location fix, switches
     * to the FNM tab and returns the view of the fragment tagged fnmFragment, where badges are
     * found by tag.
     */
    private View fnmTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("sync data", () -> SharedPrefsManager.getSharedPrefsObject(main, "fnm_list", "FNM") != null);
        setLocation(LAT, LON);
        waitFor("a location fix", LocationUpdateManager::isCurrentLocationValid);
        main.findViewById(R.id.rl_header_fnm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("fnmFragment");
        return tab.getView();
    }

    private ViewGroup fnmButtons() {
        // Looks the fragment up on each call, so it finds the tab again after the activity
        // restarts.
        return main.getSupportFragmentManager().findFragmentByTag("fnmFragment").getView().findViewById(R.id.rl_badges_dynamic_collapsed);
    }

    /** Taps the button and opens the list it asks for, waiting for its first page. */
    private FnmServiceProvidersActivity openList(String what, View button) {
        // Asserts that the tap opened the providers list and builds it from that intent; the wait
        // ends as soon as any row exists.
        button.performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FnmServiceProvidersActivity.class.getName(), open.intent.getComponent().getClassName());
        FnmServiceProvidersActivity list = Robolectric.buildActivity(FnmServiceProvidersActivity.class, open.intent).setup().get();
        waitFor(what, () -> !rowNames(list).isEmpty());
        return list;
    }

    private static String dialogMessage(FnmServiceProvidersActivity activity, String tag) {
        // Reads the message text of the dialog shown under the tag; the dialog must already be
        // shown.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return ((TextView) dialog.getDialog().findViewById(R.id.tv_alert_message)).getText().toString();
    }

    private static List<String> rowNames(FnmServiceProvidersActivity list) {
        // Builds each row from the adapter and reads its name, so the "Loading..." row appears as
        // a name too.
        ListView rows = list.findViewById(R.id.lw_service_providers_fnm);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.tv_fnm_sp_name)).getText().toString());
        }
        return names;
    }

    private static View row(FnmServiceProvidersActivity list, int position) {
        // Returns a new view built by the adapter for that position, not the one on screen; clicks
        // on it reach the listeners the adapter set on it.
        ListView rows = list.findViewById(R.id.lw_service_providers_fnm);
        return rows.getAdapter().getView(position, null, rows);
    }
}
