// Stand-in for Google Play services, which no machine here has: a connection that answers later on the main
// thread, connected when Play services is on the device and failed, with a way to install it, when it is not.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignores the API, so build works with none, whereas Play services' builder throws unless
         * at least one API was added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        /**
         * A later add replaces the earlier listener, whereas Play services keeps every listener
         * added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            this.connectionCallbacks = connectionCallbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener connectionFailedListener) {
            this.connectionFailedListener = connectionFailedListener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private volatile boolean connecting;
    private volatile ConnectionResult result;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListener = builder.connectionFailedListener;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (isConnected() || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                // Only the package's presence decides the answer, and onConnectionSuspended is
                // never called.
                int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (code == ConnectionResult.SUCCESS) {
                    answer(new ConnectionResult(code, null));
                    connectionCallbacks.onConnected(null);
                } else {
                    Intent install = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE));
                    ConnectionResult failure = new ConnectionResult(code,
                            PendingIntent.getActivity(context, 0, install, PendingIntent.FLAG_IMMUTABLE));
                    answer(failure);
                    connectionFailedListener.onConnectionFailed(failure);
                }
            }
        });
    }

    /** Connects and waits for the answer; like connect(), it answers on the main thread, so it must not be called there. */
    public synchronized ConnectionResult blockingConnect() {
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("blockingConnect must not be called on the main thread");
        }
        connect();
        while (connecting) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new ConnectionResult(ConnectionResult.CANCELED, null);
            }
        }
        return result;
    }

    private synchronized void answer(ConnectionResult answer) {
        connecting = false;
        result = answer;
        notifyAll();
    }

    public void disconnect() {
        answer(new ConnectionResult(ConnectionResult.CANCELED, null));
    }

    public boolean isConnected() {
        return result != null && result.isSuccess();
    }

    public boolean isConnecting() {
        return connecting;
    }
}
