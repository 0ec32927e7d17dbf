package stubs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.dexguard.core.IDexGuardService;
import app.remote.RemoteCallback;

import com.android.server.dexguard.plugin.api.IPlugin;
import com.android.server.dexguard.plugin.api.PluginModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the ROM's "dexguard" service, which cannot be had here: it keeps the registered
 * plugin modules and the event subscriptions, answers the protocol version it was made with, and
 * publishes events through the RemoteCallback wire. It runs in the test's process under
 * Robolectric.
 */
public class DexGuardServer extends Binder implements IDexGuardService {

    private final long protocolVersion;
    private final Map<String, Bundle> modules = new HashMap<>();
    private final Map<String, Set<IBinder>> subscribers = new HashMap<>();

    public DexGuardServer() {
        this(14);
    }

    public DexGuardServer(long protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Makes ServiceManager.getService("dexguard") return this service.
     */
    public void install() {
        ShadowServiceManager.addBinderService("dexguard", IDexGuardService.class, this);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized Bundle invokeModule(String module, String method, Bundle params) {
        Bundle result = new Bundle();
        String name = params.getString("name");
        switch (module + "." + method) {
            case "plugin." + PluginModule.METHOD_REGISTER:
                modules.put(name, params);
                result.putBoolean("result", true);
                break;
            case "plugin." + PluginModule.METHOD_UNREGISTER:
                result.putBoolean("result", modules.remove(name) != null);
                break;
            case "plugin." + PluginModule.METHOD_CRITICAL_STARTED:
            case "plugin." + PluginModule.METHOD_INTERNAL_SERVER_CRITICAL_STARTED:
                result.putBoolean("result", modules.containsKey(name));
                break;
            case "event.subscribe":
                subscribers.computeIfAbsent(params.getString("action"), k -> new HashSet<>()).add(params.getBinder("callback"));
                result.putBoolean("result", true);
                break;
            case "event.unsubscribe":
                for (Set<IBinder> callbacks : subscribers.values()) {
                    callbacks.remove(params.getBinder("callback"));
                }
                result.putBoolean("result", true);
                break;
            case "server.getProtocolVersion":
                result.putLong("result", protocolVersion);
                break;
            default:
                return null;
        }
        return result;
    }

    /**
     * Calls every callback subscribed to the action, as the service does across processes.
     */
    public synchronized void publish(String action, Bundle data) throws RemoteException {
        for (IBinder callback : subscribers.getOrDefault(action, new HashSet<>())) {
            Parcel request = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                request.writeInterfaceToken(RemoteCallback.DESCRIPTOR);
                request.writeString(action);
                request.writeInt(1);
                data.writeToParcel(request, 0);
                callback.transact(RemoteCallback.CALL_CODE, request, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                request.recycle();
            }
        }
    }

    public synchronized void setLogLevel(int level) throws RemoteException {
        SystemProperties.set("persist.dg.log_level", String.valueOf(level));
        Bundle params = new Bundle();
        params.putInt("level", level);
        publish("dg.log_level_changed", params);
        for (Bundle module : modules.values()) {
            IPlugin.Stub.asInterface(module.getBinder("service")).invoke(PluginModule.METHOD_INTERNAL_LOG_LEVEL_CHANGED, params, null);
        }
    }

    /**
     * The binder a module registered under its name, or null.
     */
    public synchronized IBinder getModule(String name) {
        Bundle params = modules.get(name);
        return params != null ? params.getBinder("service") : null;
    }
}
