/*
 * Groups diagnostic helpers: device, app and OS descriptions, location and battery state, file
 * cleanup and copying, logcat capture, CSV export, emailing attachments, and a developer-mode flag
 * stored through SharedPrefsManager. Log capture runs logcat as a child process held in the static
 * process field, so writeLogs stops any earlier one before starting another. SaveLogsTask calls
 * writeLogs off the main thread and reports the outcome to a listener. writeLogs and writeCSV both
 * create their folders and delete older files first. Paths they produce can be passed to email,
 * which turns them into FileProvider content URIs.
 */
package za.co.melrilor.sos.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DebugHelper {

    private static final String TAG = DebugHelper.class.getSimpleName();

    /**
     * The logcat child process started by writeLogs. It keeps running after that method returns
     * and is only destroyed or replaced on the next writeLogs call.
     */
    private static Process process;
    /**
     * Rotation size passed to logcat's -r option, which counts kilobytes, so the log file rotates
     * at about 2 MB.
     */
    private static final int LOG_SIZE = 2048;

    /**
     * True when called on the thread that owns the main looper, which is the UI thread.
     */
    public static boolean isMainThread() {
        boolean isMain = Looper.myLooper() ==  Looper.getMainLooper();
        return isMain;
    }

    // ******************************************************************************** //
    // Device Properties
    // ******************************************************************************** //

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it. For example, maker
        // "Acme" with model "Acme X1" gives the capitalized model alone, while model "X1" gives
        // "Acme X1".
        if (model.startsWith(manufacturer)) {
            return StringHelper.capitalize(model);
        } else {
            return StringHelper.capitalize(manufacturer) + " " + model;
        }
    }

    public static String getAppVersion(Context context) {
        // Stays "-" when the package lookup fails; otherwise it becomes the manifest's
        // versionName, which may itself be null.
        String versionName = "-";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "getAppVersion NameNotFoundException: " + e.getMessage());
        }

        return versionName;
    }

    public static String getOSVersion() {
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // For release "10" on SDK 29 this yields "10(29)".
        return android.os.Build.VERSION.RELEASE + "(" + Integer.toString(SDK_INT) + ")";
    }

    public static boolean isLocationEnabled(Context context) {
//Get the location mode from settings
        int locationMode = 0;
        String locationProviders;

        // From KitKat on, the single LOCATION_MODE setting decides, and a missing setting counts
        // as disabled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else {

            // Older systems expose a comma-separated list of allowed providers, and any non-empty
            // list means location is on.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static boolean isLocationHighQuality(Context context) {
//Get the location mode from settings
        int locationMode = 0;
        String locationProviders;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }

            // Only the two modes that use GPS count as high quality. Battery-saving mode, which
            // relies on network location, does not.
            return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                    || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;

        }else {

            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) return false;

            // The provider list is matched case-insensitively for "gps" anywhere in it.
            return locationProviders.toLowerCase().contains("gps");
        }
    }

    public static int getBatteryChargingState(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // latest intent without subscribing, so nothing needs unregistering.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        if (batteryIntent != null) {
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 1);
        }

        return status;
    }

    public static int getBatteryPluggedState(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // -1 means the plug state is unknown. Otherwise the value is one of the
        // BatteryManager.BATTERY_PLUGGED_* constants, with 0 meaning running on battery.
        int plugged = -1;
        if (batteryIntent != null) {
            plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }

        return plugged;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getBatteryPercentCharged(Context context) {
        if (context == null) {
            return -1;
        }

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if ( (level != -1) && (scale != -1) ) {
                // Scales the level to a percentage: level 37 with scale 50 gives 0.74, rounded to
                // 74. The method returns -1 for a null context, a missing intent, or either extra
                // missing.
                return Math.round(((float) level / scale) * 100);
            }
        }

        return -1;
    }

    // ******************************************************************************** //
    // Files & Logs
    // ******************************************************************************** //

    public static void deleteFilesAndFolders(File[] fileArray) {
        if (fileArray == null) return;

        // Directories are emptied recursively first, because File.delete only removes empty
        // folders. Delete failures are ignored.
        for (File file : fileArray) {
            if(file.isDirectory())
                purgeDirectory(file);

            file.delete();
        }
    }

    public static void purgeDirectory(File dir) {
        if (dir == null) return;

        // Recurses depth-first so each subfolder is empty before its own delete. The directory
        // passed in is left in place; only its contents are removed.
        for (File file: dir.listFiles()) {
            if (file.isDirectory()) purgeDirectory(file);
            file.delete();
        }
    }

    /**
     * Keeps entries whose names contain at least one of the given strings. With no strings,
     * nothing matches.
     */
    public static File[] filesWithString(File dir, final String... strings) {

        FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                for (String string : strings) {
                    if (name.contains(string)) {
                        return true;
                    }
                }

                return false;
            }

        };

        return filesMatchingFilter(dir, filenameFilter);
    }

    /**
     * Accepts a name as soon as it lacks any one of the strings, so with several strings only
     * names containing all of them are rejected. With a single string this is a plain "does not
     * contain".
     */
    public static File[] filesWithoutString(File dir, final String... strings) {
        FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                for (String string : strings) {
                    if (!name.contains(string))
                        return true;
                }
                return false;
            }
        };

        return filesMatchingFilter(dir, filenameFilter);
    }

    public static File[] filesMatchingFilter(File dir, FilenameFilter filenameFilter) {
        // Returns null for a null directory or filter. listFiles also returns null when dir is not
        // a readable directory, and deleteFilesAndFolders accepts that null.
        if (dir == null || filenameFilter == null) return null;

        return  dir.listFiles(filenameFilter);
    }

    /**
     * Copies src to dst in 1 KB chunks, overwriting dst. The loop ends once read reports no more
     * bytes.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Gives the same logs folder inside the app's private files directory that writeLogs writes
     * to, or null without a context.
     */
    public static String getDefaultLogPath(Context context) {
        if (context == null) return null;

        File filesDir = context.getFilesDir();

        if (filesDir != null) {
            return new File(filesDir + "/logs").getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Must match the authority declared for the FileProvider, since email resolves attachment URIs
     * with it.
     */
    public static String getDefaultFileProviderAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".fileprovider";
    }

    public static boolean writeLogs(Context context) {
        // Any logcat process already running is stopped before a new one is started.
        if (process != null) {
            Logger.e(TAG, "A log process was in memory.");
            process.destroy();
            process = null;
        }

        // The earlier process is stopped even when context is null, so a call with null simply
        // ends logging.
        if (context == null) return false;

        try {
            File filesDir = context.getFilesDir();
            File logPath = new File(filesDir + "/logs");
            // For device name "Acme X1" this is mySOS_Acme-X1.txt inside files/logs.
            File logFile = new File(logPath, "mySOS_" + getDeviceName().replace(" ", "-") + ".txt");

            if (!filesDir.exists())
                filesDir.mkdir();

            if (!logPath.exists())
                logPath.mkdir();

            // Clears anything in the logs folder whose name lacks "mySOS_", which keeps earlier
            // log files.
            deleteFilesAndFolders(filesWithoutString(logPath, "mySOS_"));

            try {
                // logcat writes straight to the file (-f), keeps one rotated backup (-n 1),
                // rotates at LOG_SIZE kilobytes (-r), uses the threadtime format, and captures
                // debug level and above for every tag.
                String command = "logcat -f " + logFile.getAbsolutePath() +" -n 1 -r " + LOG_SIZE + " -v threadtime  *:D";
                process = Runtime.getRuntime().exec(command);
                // True only means the process started. The file fills asynchronously, which is why
                // SaveLogsTask waits afterwards.
                return true;

            } catch (IOException ex) {
                Logger.e(TAG, "IOException: " + ex.getMessage());
                Logger.e(TAG, "writeLogs", ex);
            }

        } catch (Exception ex) {
            Logger.e(TAG, "Exception: " + ex.getMessage());
            Logger.e(TAG, "writeLogs", ex);
        }

        return false;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Writes rows to mySOS/csv on shared external storage. The file is named csvUniqueName plus
     * the hyphenated device name, so "export_" on "Acme X1" gives export_Acme-X1.csv. Returns null
     * for empty input, unwritable storage or an IOException.
     */
    public static File writeCSV(String csvUniqueName, ArrayList<String[]> export) {

        if (export == null || export.size() <= 0) {
            Logger.d(TAG, "No data to write for " + csvUniqueName);
            return null;
        }

        if (isExternalStorageWritable()) {
            File externalStorageDir = Environment.getExternalStorageDirectory();
            File appDir = new File(externalStorageDir.getAbsolutePath() + "/mySOS");
            File csvDir = new File(appDir + "/csv");
            File csvFile = new File(csvDir, csvUniqueName + getDeviceName().replace(" ", "-") + ".csv");

            if (!appDir.exists())
                appDir.mkdir();

            if (!csvDir.exists())
                csvDir.mkdir();

            // Removes every earlier file whose name contains csvUniqueName, so only the new export
            // remains.
            deleteFilesAndFolders(filesWithString(csvDir, csvUniqueName));

            try {
                CSVWriter csvWrite = new CSVWriter(new FileWriter(csvFile));

                for (String[] row : export) {
                    csvWrite.writeNext(row);
                }
                csvWrite.close();
                return csvFile;
            }
            catch(IOException ex){
                Logger.e(TAG, "IOException: " + ex.getMessage());
                return null;
            }

        } else if (isExternalStorageReadable()) {
            Logger.e(TAG, "External storage is read-only.");

        } else {
            Logger.e(TAG, "External storage is not accessible.");
        }

        return null;
    }


    public static void email(Activity activity, int SEND_MAIL_REQUEST_CODE, String address, String cc, String subject, String emailtext, List<String> filePaths) {
        if (activity == null) {
            Logger.e(TAG, "Email requires a valid activity.");
            return;
        }

        // ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry a list of attachments. Address and cc are
        // wrapped as one-element arrays, as those extras expect.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/xml");

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, (CharSequence) emailtext);

        ArrayList<Uri> uris = new ArrayList<>();

        // filePaths is iterated directly, so it must not be null. A path the FileProvider cannot
        // map is logged and left out rather than stopping the email.
        for (String filePath : filePaths) {
            File file = new File(filePath);
            try {
                Uri uri = FileProvider.getUriForFile(activity, getDefaultFileProviderAuthority(activity), file);
                uris.add(uri);

            } catch (Exception ex) {
                Logger.e(TAG, "FileProvider error: " + ex.getMessage());
            }
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The read-grant flag lets the receiving mail app open the content URIs. The result comes
        // back to the activity with SEND_MAIL_REQUEST_CODE.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(emailIntent, SEND_MAIL_REQUEST_CODE);
    }

    // ******************************************************************************** //
    // Developer Mode
    // ******************************************************************************** //

    public static boolean isDeveloperModeEnabled(Context context) {
        return SharedPrefsManager.getDeveloperModeEnabled(context);
    }

    public static void enableDeveloperMode(Context context) {
        Toast.makeText(context, "Developer mode enabled!", Toast.LENGTH_SHORT).show();
        // Persists the flag through SharedPrefsManager, so isDeveloperModeEnabled reads it back on
        // later launches.
        SharedPrefsManager.setDeveloperModeEnabled(context, true);
    }

    public static void disableDeveloperMode(Context context) {
        Toast.makeText(context, "Developer mode disabled.", Toast.LENGTH_SHORT).show();
        SharedPrefsManager.setDeveloperModeEnabled(context, false);
    }

    /**
     * AsyncTask to write Android logs to file
     */
    public static class SaveLogsTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept for the life of the task and passed unchanged to writeLogs.
         */
        private Context context = null;
        private SaveLogsTaskListener saveLogsTaskListener = null;

        public SaveLogsTask(Context context, SaveLogsTaskListener saveLogsTaskListener) {
            this.context = context;
            this.saveLogsTaskListener = saveLogsTaskListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs writeLogs on the background thread, since starting the process and creating
            // folders touch the file system.
            boolean success = DebugHelper.writeLogs(context);

            // The fixed pause gives logcat time to fill the file before listeners act on it. An
            // interruption is only logged, and the result is kept.
            try {
                Thread.sleep(3000); // wait while logcat writes to the file
            } catch (InterruptedException e) {
                Logger.e(TAG, "InterruptedException: " + e.getMessage());
                Logger.e(TAG ,"SaveLogsTask", e);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean didLogsSave) {
            // Called on the main thread, so the listener may touch the UI. Without a listener the
            // outcome is dropped.
            if (saveLogsTaskListener != null) {
                if (didLogsSave) {
                    saveLogsTaskListener.onLogsSaved();

                } else {
                    saveLogsTaskListener.onLogsFailed();
                }
            }
        }

        /**
         * Callback pair for the task's outcome. When a listener is set, exactly one of them is
         * called per run.
         */
        public interface SaveLogsTaskListener {
            void onLogsSaved();
            void onLogsFailed();
        }

    }


}
