/*
 * Stand-in for Google Play services' Api token (play-services-base), which names an API a
 * GoogleApiClient is built with. Google Play services can't run here; the stand-in client has
 * every API it offers at once, so the token only carries a name.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
