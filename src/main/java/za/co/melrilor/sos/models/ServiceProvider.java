/*
 * Realm model for a service provider record (id, provider id, type, name, telephone, version,
 * write time), plus static helpers that write, query and delete these records in the default
 * Realm. Public getters and setters route through the realmGet$/realmSet$ accessors, which a
 * managed proxy can override to read and write the database, while an unmanaged object uses the
 * plain fields. Writes run as asynchronous transactions; reads open a Realm, copy the results out
 * as plain objects and close it; clearing deletes in a synchronous transaction.
 */
package za.co.melrilor.sos.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.za_co_melrilor_sos_models_ServiceProviderRealmProxyInterface;

import java.util.ArrayList;

import za.co.melrilor.sos.tools.Logger;

public class ServiceProvider extends RealmObject implements za_co_melrilor_sos_models_ServiceProviderRealmProxyInterface {
    private static final String TAG = ServiceProvider.class.getSimpleName();

    /**
     * Primary key: fixed when a managed object is created, and used by copyToRealmOrUpdate to
     * choose between insert and overwrite.
     */
    @PrimaryKey
    private int id;
    private int serviceProviderId;
    private int typeId;
    private String name;
    private String telephone;
    /**
     * getLatestVersion reads this field to find the newest record.
     */
    private int version;
    /**
     * add sets this to the device time in milliseconds at write; other paths keep whatever the
     * caller set.
     */
    private long timestamp;

    public ServiceProvider() {
        // When this is a generated proxy, attach its Realm object context during construction.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public int getServiceProviderId() {
        return realmGet$serviceProviderId();
    }

    public void setServiceProviderId(int serviceProviderId) {
        realmSet$serviceProviderId(serviceProviderId);
    }

    public int getTypeId() {
        return realmGet$typeId();
    }

    public void setTypeId(int typeId) {
        realmSet$typeId(typeId);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getTelephone() {
        return realmGet$telephone();
    }

    public void setTelephone(String telephone) {
        realmSet$telephone(telephone);
    }

    public int getVersion() {
        return realmGet$version();
    }

    public void setVersion(int version) {
        realmSet$version(version);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    public static void add(final int id, final int serviceProviderId, final int typeId, final String name, final String telephone, final int version) {
        try {
            // The lambda runs on a background thread, so this catch only sees errors raised while
            // starting the transaction, not those inside it.
            Realm.getDefaultInstance().executeTransactionAsync(bgRealm -> {
                // The primary key has to be given on creation and cannot be changed afterwards
                ServiceProvider serviceProvider = bgRealm.createObject(ServiceProvider.class, id);
                serviceProvider.setServiceProviderId(serviceProviderId);
                serviceProvider.setTypeId(typeId);
                serviceProvider.setName(name);
                serviceProvider.setTelephone(telephone);
                serviceProvider.setVersion(version);
                // The timestamp comes from the device clock at write time, not from a parameter.
                serviceProvider.setTimestamp(System.currentTimeMillis());
            });
        } catch (Exception e) {
            Logger.e(TAG, "add", e, true);
        }
    }

    public static void addOrUpdateAll(final ArrayList<ServiceProvider> serviceProviders) {
        try {
            Realm.getDefaultInstance().executeTransactionAsync(bgRealm -> {
                for (ServiceProvider serviceProvider : serviceProviders) {
                    // Inserts records with new ids and overwrites those whose id already exists.
                    bgRealm.copyToRealmOrUpdate(serviceProvider);
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, "addOrUpdateAll", e, true);
        }
    }

    public static int getLatestVersion() {
        int lastKnownVersion = 0;

        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            // Sorts all records by version, highest first; first(null) yields null on an empty
            // table, leaving 0. For versions 3, 7 and 5 the result is 7.
            ServiceProvider serviceProvider = realm.where(ServiceProvider.class).findAll().sort("version", Sort.DESCENDING).first(null);
            if (serviceProvider != null) {
                lastKnownVersion = serviceProvider.getVersion();
            }
        } catch (Exception e) {
            Logger.e(TAG, "getLatestVersion", e, true);
        } finally {
            if (realm != null) {
                // Closed in finally so the instance opened here is released even when the query
                // fails.
                realm.close();
            }
        }
        return lastKnownVersion;
    }

    public static ArrayList<ServiceProvider> getList() {
        ArrayList<ServiceProvider> serviceProviders = null;

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmResults<ServiceProvider> serviceProviderList = realm.where(ServiceProvider.class).findAll();

            // copyFromRealm detaches the results, so the list stays usable after the Realm is
            // closed below.
            serviceProviders = new ArrayList<>(realm.copyFromRealm(serviceProviderList));
        } catch (Exception e) {
            Logger.e(TAG, "getList", e, true);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        // Null if the query failed; an empty list if there are no records.
        return serviceProviders;
    }

    public static void clearList() {
        try {
            Realm realm = Realm.getDefaultInstance();
            final RealmResults<ServiceProvider> serviceProviders = realm.where(ServiceProvider.class).findAll();
            // Deletion must run inside a transaction; executeTransaction blocks until it
            // completes.
            realm.executeTransaction(bgRealm -> serviceProviders.deleteAllFromRealm());
        } catch (Exception e) {
            Logger.e(TAG, "clearList", e, true);
        }
    }

    /**
     * Plain field accessors used when the object is unmanaged; a managed proxy supplies its own.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$serviceProviderId() {
        return serviceProviderId;
    }

    @Override
    public String realmGet$telephone() {
        return telephone;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public int realmGet$typeId() {
        return typeId;
    }

    @Override
    public int realmGet$version() {
        return version;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$serviceProviderId(int serviceProviderId) {
        this.serviceProviderId = serviceProviderId;
    }

    @Override
    public void realmSet$telephone(String telephone) {
        this.telephone = telephone;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$typeId(int typeId) {
        this.typeId = typeId;
    }

    @Override
    public void realmSet$version(int version) {
        this.version = version;
    }
}
