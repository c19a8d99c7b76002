// Stand-in for Play services' GoogleApiClient, for running the app under Robolectric. Nothing is
// connected, so a connection never fails and the OnConnectionFailedListener is never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public final class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api.ClientKey<?>, Api.Client<?>> clients;

    private GoogleApiClient(Context context, Map<Api.ClientKey<?>, Api.Client<?>> clients) {
        this.context = context;
        this.clients = clients;
    }

    public Context getContext() {
        return context;
    }

    // The client kept for the Api with this key, or null if that Api was not added.
    @SuppressWarnings("unchecked")
    public <O> Api.Client<O> zza(Api.ClientKey<O> key) {
        return (Api.Client<O>) clients.get(key);
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api.ClientKey<?>, Api.Client<?>> clients = new HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            clients.put(api.key, new Api.Client<>(options));
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new HashMap<>(clients));
        }
    }
}
