package za.co.melrilor.sos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.tools.SharedPrefsManager;

public class StartTest extends AppTestBase {

    @Test
    public void startSyncsWithServerAndDrawsSosTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("sync data", () -> SharedPrefsManager.getSharedPrefsObject(activity, "sos_list", "SOS") != null);
        assertNotNull(activity.findViewById(R.id.v_popup));
        assertTrue(true);
    }
}
