/*
 * Stand-in for the support library's LocalBroadcastManager, which Maven Central does not serve.
 * Broadcasts stay inside the app: each one is delivered, on the main thread, to every registered
 * receiver whose filter matches it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    /** One instance per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // Unlike the library, which keeps its first instance, a different application context
        // replaces the instance and drops every registration.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /**
     * Returns whether any receiver matched. Delivery is posted to the main thread, so it happens
     * after the caller returns, and only to receivers still registered then.
     */
    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                targets.add(receivers.get(i));
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    if (isRegistered(receiver)) {
                        receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }
}
