// Stand-in for Play services' Api descriptor, for running the app under Robolectric. An Api names the
// key under which a GoogleApiClient keeps the options it was added with.
package com.google.android.gms.common.api;

public final class Api<O> {
    public static final class ClientKey<O> {
    }

    // The client-side object kept for an added Api.
    public static final class Client<O> {
        private final O options;

        Client(O options) {
            this.options = options;
        }

        // The options the Api was added with.
        public O zzaco() {
            return options;
        }
    }

    final ClientKey<O> key;

    public Api(ClientKey<O> key) {
        this.key = key;
    }
}
