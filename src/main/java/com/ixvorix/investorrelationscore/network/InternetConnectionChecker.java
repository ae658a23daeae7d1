package com.ixvorix.investorrelationscore.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ixvorix.investorrelationscore.interfaces.InternetConnectionListener;

public class InternetConnectionChecker {

    private Context context;

    public InternetConnectionChecker(Context context) {
        this.context = context;
    }

    /**
     * From API 24 the listener hears every default-network change while the callback stays
     * registered, and is told here when there is no network now (the system calls nothing then);
     * below that it is told the current state once, here.
     */
    public void registerCallback(final InternetConnectionListener listener) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // These callbacks arrive on a ConnectivityManager thread, not the caller's.
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.d("InternetConnection", "onAvailable: " + network.toString());
                    listener.connected();
                }

                @Override
                public void onLost(Network network) {
                    Log.d("InternetConnection", "onLost: " + network.toString());
                    listener.lost();
                }
            });
            if (connectivityManager.getActiveNetwork() == null) {
                listener.lost();
            }
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            Log.d("InternetConnection", "else " + (info != null && info.isConnectedOrConnecting()));
            // A network that is still connecting already counts as connected.
            if(info != null  && info.isConnectedOrConnecting()) {
                listener.connected();
            } else {
                listener.lost();
            }
        }
    }
}
