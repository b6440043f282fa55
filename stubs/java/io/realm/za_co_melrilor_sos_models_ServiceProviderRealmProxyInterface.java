/*
 * Stand-in for the accessor interface Realm's annotation processor generates for
 * models/ServiceProvider. Realm's engine is a native library that can't load on a JVM and its
 * build plugin does not run here; ServiceProvider was committed already transformed, so it
 * implements these realmGet$/realmSet$ methods itself as plain field access.
 */
package io.realm;

public interface za_co_melrilor_sos_models_ServiceProviderRealmProxyInterface {
    int realmGet$id();

    void realmSet$id(int id);

    int realmGet$serviceProviderId();

    void realmSet$serviceProviderId(int serviceProviderId);

    int realmGet$typeId();

    void realmSet$typeId(int typeId);

    String realmGet$name();

    void realmSet$name(String name);

    String realmGet$telephone();

    void realmSet$telephone(String telephone);

    int realmGet$version();

    void realmSet$version(int version);

    long realmGet$timestamp();

    void realmSet$timestamp(long timestamp);
}
