package app.dexguard.core;

import android.os.Bundle;
import android.os.ServiceManager;

import app.remote.EventCallback;

/**
 * Client of the ROM service that ServiceManager holds as "dexguard".
 */
public final class DexGuardClient {
    private static final String TAG = "DexGuardClient";
    private static final String SERVICE_NAME = "dexguard";

    /**
     * The protocol version this SDK speaks: makePlugin and "dg.server.criticalStarted".
     */
    private static final long SDK_PROTOCOL_VERSION = 14;

    /**
     * Returns the service's reply, or null when there is no service or the call fails.
     */
    public static Bundle invokeModule(String module, String method, Bundle params) {
        try {
            IDexGuardService service = IDexGuardService.asInterface(ServiceManager.getService(SERVICE_NAME));
            if (service != null) {
                return service.invokeModule(module, method, params);
            }
            Logger.warnFormat(TAG, "invokeModule() %s.%s: service %s not found!", module, method, SERVICE_NAME);
        } catch (Throwable e) {
            Logger.errorWithExceptionFormat(TAG, e, "invokeModule() %s.%s failed!", module, method);
        }
        return null;
    }

    /**
     * Returns the service's reply; null means not subscribed.
     */
    public static Bundle subscribeEvent(String action, EventCallback callback) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putBinder("callback", callback.getBinder());
        return invokeModule("event", "subscribe", params);
    }

    public static Bundle unsubscribeEvent(EventCallback callback) {
        Bundle params = new Bundle();
        params.putBinder("callback", callback.getBinder());
        return invokeModule("event", "unsubscribe", params);
    }

    /**
     * The service's protocol version; 0 without a service.
     */
    public static long getProtocolVersion() {
        Bundle result = invokeModule("server", "getProtocolVersion", new Bundle());
        return result != null ? result.getLong("result", 0) : 0;
    }

    public static long getVersion() {
        return SDK_PROTOCOL_VERSION;
    }
}
