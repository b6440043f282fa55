/*
 * Stand-in for Realm's RealmConfiguration. Realm's engine is a native library that can't load on a
 * JVM; the in-memory stand-in writes no file, so the file this names never exists and
 * DatabaseHelper's size check finds nothing. The path still tells configurations apart.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File realmDirectory;
    private final String realmFileName;

    private RealmConfiguration(File realmDirectory, String realmFileName) {
        this.realmDirectory = realmDirectory;
        this.realmFileName = realmFileName;
    }

    public File getRealmDirectory() {
        return realmDirectory;
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    public String getPath() {
        return new File(realmDirectory, realmFileName).getAbsolutePath();
    }

    public static class Builder {
        private final File directory;
        private final String fileName = "default.realm";

        public Builder() {
            directory = Realm.getApplicationContext().getFilesDir();
        }

        /** The in-memory store has no schema versions, so there is never anything to migrate. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory, fileName);
        }
    }
}
