package za.co.melrilor.sos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import za.co.melrilor.sos.tools.SharedPrefsManager;

/**
 * The start: runs the app as a phone would, with Robolectric as its host. Brings the stand-in
 * server up, lets Robolectric create the SOS application and the Facebook init provider, taps the
 * launcher icon (then opens a mysos:// link), has the GPS report a position, lets the first exchange
 * with the server settle, then prints the visible screen's texts and its dialogs' and writes the screen
 * to target/start.png.
 * Arguments: [latitude longitude] [mysos://... link]. Not part of the test run.
 */
public class Start {

    public static void main(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("mysos:")) System.setProperty("start.uri", arg);
        }
        if (args.length >= 2 && !args[0].startsWith("mysos:")) {
            System.setProperty("start.lat", args[0]);
            System.setProperty("start.lon", args[1]);
        }
        // Runs Launch through JUnit so that its Robolectric annotations take effect. The process
        // exits with 1 when any failure was printed.
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics makes drawing into a Bitmap produce real pixels. The qualifiers fix a
     * 360×640 dp screen, so the picture always has the same size.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Launch extends AppTestBase {

        @Test
        public void launch() throws Exception {
            // The user has allowed the app their location, as its disclosure asks.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // With no coordinates given, these defaults are used.
            double lat = Double.parseDouble(System.getProperty("start.lat", "-26.204103"));
            double lon = Double.parseDouble(System.getProperty("start.lon", "28.047305"));
            // A link reaches a user who has opened the app before, so its first sync is done.
            Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), lat, lon);
            // The link is opened after the launcher run, as a second activity, so it meets an app
            // whose first sync is already stored.
            String uri = System.getProperty("start.uri");
            if (uri != null) {
                activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName()), lat, lon);
            }

            Activity shown = activity;
            // Only the first pending start is followed. If the app went on to another screen, that
            // screen is what a user would see, so it is built and settled instead.
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settle();
            }
            View root = shown.getWindow().getDecorView();
            System.out.println("== " + shown.getClass().getSimpleName());
            printTexts(root);
            if (shown instanceof FragmentActivity) {
                for (Fragment fragment : ((FragmentActivity) shown).getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof DialogFragment && fragment.getView() != null) {
                        System.out.println("== dialog " + fragment.getTag());
                        printTexts(fragment.getView());
                    }
                }
            }
            // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws on a
            // zero width or height, so the view must have been laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            // This creates target/ when it is absent; an existing directory is left as is.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so Android ignores the quality argument for it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath());
        }

        /**
         * The intent goes to whichever activity the package manager resolves it to, as a tap
         * would, so it must resolve to one of the app's activities.
         */
        private Activity open(Intent intent, double lat, double lon) throws Exception {
            Class<?> launched = Class.forName(app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            Activity activity = Robolectric.buildActivity(launched.asSubclass(Activity.class), intent).setup().get();
            // The device's GPS reports the position to the app, now listening, and again after the first sync.
            setLocation(lat, lon);
            // The first sync counts as done once a "sos_list" object is stored. The position is
            // reported before the wait and again after it, so the app hears it while listening and
            // once more after syncing.
            waitFor("the first sync with the server", () ->
                    SharedPrefsManager.getSharedPrefsObject(activity, "sos_list", "SOS") != null);
            setLocation(lat, lon);
            settle();
            return activity;
        }

        /** Lets the images and the later answers of the first exchange arrive. */
        private void settle() throws InterruptedException {
            // 100 rounds with 20 ms sleeps wait about 2 s, plus the time the host work takes.
            for (int i = 0; i < 100; i++) {
                runHost();
                Thread.sleep(20);
            }
        }

        /**
         * Prints depth-first in child order. A view that is not shown hides its whole subtree, and
         * empty texts are skipped.
         */
        private static void printTexts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
