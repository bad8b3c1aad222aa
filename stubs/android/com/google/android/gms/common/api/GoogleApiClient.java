// Stand-in for Google Play services' GoogleApiClient: a connection to Play services. connect()
// succeeds: a short while later (CONNECT_DELAY_MS on the main looper's clock, as a real
// connection takes time) it counts as connected and onConnected(null) is called on each
// ConnectionCallbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A call to connect while a connect is pending or already done is ignored, so each connect gives
 * onConnected at most once. Calling disconnect before the delay ends cancels the pending connect.
 */
public class GoogleApiClient {
    public static final long CONNECT_DELAY_MS = 50;

    private final List<ConnectionCallbacks> connectionCallbacks;
    /** Kept only: a connection here never fails. */
    private final List<OnConnectionFailedListener> failedListeners;
    public final List<Api> apis;
    private boolean connected;
    private boolean connecting;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onConnect = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
        apis = new ArrayList<>(builder.apis);
    }

    public void connect() {
        if (!connected && !connecting) {
            connecting = true;
            handler.postDelayed(onConnect, CONNECT_DELAY_MS);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(onConnect);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        /** The context is not needed here. */
        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * Builds even if addApi was never called, unlike Play services, which rejects such a
         * builder.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
