/*
 * Reports the default Realm database file size in megabytes; the clean-up entry point only logs.
 */
package za.co.melrilor.sos.models;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;

import za.co.melrilor.sos.tools.Logger;

public class DatabaseHelper {
    public static final int TRUNCATE_LIMIT = 100;
    public static final int UPPER_LIMIT = 200;

    public static void cleanUp() {
        Logger.d(DatabaseHelper.class.getSimpleName(), "Clean up is a legacy function.");
    }

    /**
     * Joins the default configuration's directory and file name, and returns 0 when no default
     * configuration exists or the file is missing.
     */
    public static double getDatabaseFileSize() {
        RealmConfiguration realmConfig = Realm.getDefaultConfiguration();

        if (realmConfig != null) {
            File path = realmConfig.getRealmDirectory();
            String name = realmConfig.getRealmFileName();

            File realmFile = new File(path, name);
            if (realmFile.exists()) {
                double megaByteSize = 1024 * 1024;
                // Dividing by a double keeps the fraction: 1,572,864 bytes gives 1.5.
                return realmFile.length() / megaByteSize;
            }
        }
        //Fallback
        return 0;
    }
}
