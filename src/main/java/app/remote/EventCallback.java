package app.remote;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Identity is the callback binder, so two wrappers around the same remote callback are equal; the
 * pid and uid record the process that built this object, not the caller.
 */
public abstract class EventCallback implements IBinder.DeathRecipient {
    public final RemoteCallback callback;
    public final int pid;
    public final int uid;
    private volatile boolean dead;

    private final Handler handler;

    public EventCallback() {
        this(null);
    }

    public EventCallback(Handler handler) {
        this.handler = handler;
        // Calls arrive on a binder thread; a Handler moves delivery onto its looper thread, and
        // the empty Bundle is returned before a posted dispatch has run.
        this.callback = new RemoteCallback.RemoteCallbackStub() {
            @Override
            public Bundle call(String action, Bundle data) {
                // Deliver on the handler's thread when one was given, otherwise on the binder thread
                if (EventCallback.this.handler != null) {
                    EventCallback.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchCallback(action, data);
                        }
                    });
                } else {
                    dispatchCallback(action, data);
                }
                return new Bundle();
            }
        };
        // Taken at construction, so these identify the creating process even after the binder is
        // passed elsewhere.
        this.pid = Process.myPid();
        this.uid = Process.myUid();
    }

    private void dispatchCallback(String action, Bundle data) {
        onCallback(action, data);
    }

    @Override
    public void binderDied() {
        // Set before unlinking so isAlive() reports false even if unlinkToDeath throws.
        dead = true;
        try {
            callback.asBinder().unlinkToDeath(this, 0);
        } catch (Throwable t) {
            Log.e("EventCallback", "unlinkToDeath() error!", t);
        }
    }

    public IBinder getBinder() {
        return callback.asBinder();
    }

    public abstract void onCallback(String action, Bundle data);

    public boolean isAlive() {
        return !dead;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventCallback that = (EventCallback) o;
        // Compared by binder rather than by wrapper, which keeps equals consistent with hashCode
        // below.
        return Objects.equals(callback.asBinder(), that.callback.asBinder());
    }

    public boolean isLocal() {
        // True only when the binder is this process's own stub object, not a proxy.
        return callback.asBinder() == callback;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("isLocal", isLocal());
            jo.put("remoteBinder", callback.asBinder());
            jo.put("isAlive", isAlive());
            jo.put("pid", pid);
            jo.put("uid", uid);
        } catch (Exception e) {
        }
        return jo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(callback.asBinder());
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
