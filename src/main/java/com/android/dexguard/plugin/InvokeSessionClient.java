package com.android.dexguard.plugin;

import util.IoUtils;
import util.StreamWriter;

import app.dexguard.core.Logger;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the caller's stdout, stderr, stdin descriptors and shell callback from an invocation
 * Bundle, and notifies registered callbacks if the remote side's binder dies.
 */
public class InvokeSessionClient implements IBinder.DeathRecipient, Closeable {
    private static final String KEY_CALLING_PID = "callingPid";
    private static final String KEY_CALLING_UID = "callingUid";
    private static final String KEY_SHELL_CALLBACK = "shellCallback";
    private static final String KEY_STDERR = "stdErr";
    private static final String KEY_STDIN = "stdIn";
    private static final String KEY_STDOUT = "stdOut";
    private static final String TAG = "InvokeSessionClient";
    public final Bundle bundle;
    public final int callingPid;
    public final int callingUid;
    private final IBinder remoteBinder;
    private final ParcelFileDescriptor stdErr;
    private final PrintWriter stdErrPrinter;
    private final ParcelFileDescriptor stdIn;
    private final ParcelFileDescriptor stdOut;
    private final PrintWriter stdOutPrinter;
    private final Parcelable shellCallback;
    private final List<Callback> mCallbacks = new ArrayList<>();
    public final List<Throwable> failures = new ArrayList<>();

    /**
     * Local session with no streams or remote binder: printing does nothing and isRemoteAlive
     * always returns true.
     */
    public InvokeSessionClient() {
        this.bundle = null;
        this.callingPid = Process.myPid();
        this.callingUid = Process.myUid();
        this.stdOut = null;
        this.stdErr = null;
        this.stdIn = null;
        this.stdOutPrinter = null;
        this.stdErrPrinter = null;
        this.shellCallback = null;
        this.remoteBinder = null;
    }

    private void clearCallbacks() {
        synchronized (this.mCallbacks) {
            this.mCallbacks.clear();
        }
    }

    public void addCallback(Callback callback) {
        synchronized (this.mCallbacks) {
            this.mCallbacks.add(callback);
        }
    }

    @Override
    public void binderDied() {
        Logger.info(TAG, "binderDied() " + this);
        synchronized (this.mCallbacks) {
            // Callbacks run while holding the list lock, so a callback that calls addCallback or
            // removeCallback from another thread will wait; from the same thread, modifying the
            // list here throws ConcurrentModificationException.
            for (Callback callback : this.mCallbacks) {
                callback.onRemoteDied();
            }
        }
    }

    @Override
    public void close() {
        Logger.debug(TAG, "close()");
        // Printers are closed before their descriptors so buffered output is flushed while the
        // descriptor is still open.
        IoUtils.closeQuietly(this.stdOutPrinter);
        IoUtils.closeQuietly(this.stdErrPrinter);
        IoUtils.closeQuietly(this.stdOut);
        IoUtils.closeQuietly(this.stdErr);
        IoUtils.closeQuietly(this.stdIn);
        clearCallbacks();
        if (this.remoteBinder != null) {
            try {
                // Unlinking can throw if the binder was never linked or is already dead; close
                // must still finish, so errors are ignored.
                this.remoteBinder.unlinkToDeath(this, 0);
            } catch (Throwable unused) {
            }
        }
    }

    public void ensureAlive() {
        if (!isRemoteAlive()) {
            throw new RuntimeException("remote cmd session died: " + this);
        }
    }

    public boolean isRemoteAlive() {
        if (this.remoteBinder != null) {
            return this.remoteBinder.isBinderAlive();
        }
        // With no remote binder there is nothing that can die, so the session counts as alive.
        return true;
    }

    public InvokeSessionClient print(String str) {
        if (this.stdOutPrinter != null) {
            this.stdOutPrinter.print(str);
            // Flushing on every call makes output reach the caller immediately rather than at
            // close.
            this.stdOutPrinter.flush();
        }
        return this;
    }

    public InvokeSessionClient printErr(String str) {
        if (this.stdErrPrinter != null) {
            this.stdErrPrinter.println(str);
            this.stdErrPrinter.flush();
        }
        return this;
    }

    public InvokeSessionClient println(String str) {
        if (this.stdOutPrinter != null) {
            this.stdOutPrinter.println(str);
            this.stdOutPrinter.flush();
        }
        return this;
    }

    public void removeCallback(Callback callback) {
        synchronized (this.mCallbacks) {
            this.mCallbacks.remove(callback);
        }
    }

    /**
     * Each optional entry is written only when present; a failure part way leaves the entries
     * written so far and the Bundle is still returned.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        try {
            bundle.putInt(KEY_CALLING_PID, this.callingPid);
            bundle.putInt(KEY_CALLING_UID, this.callingUid);
            if (this.stdOut != null) {
                bundle.putParcelable(KEY_STDOUT, this.stdOut);
            }
            if (this.stdErr != null) {
                bundle.putParcelable(KEY_STDERR, this.stdErr);
            }
            if (this.stdIn != null) {
                bundle.putParcelable(KEY_STDIN, this.stdIn);
            }
            if (this.shellCallback != null) {
                bundle.putParcelable(KEY_SHELL_CALLBACK, this.shellCallback);
            }
        } catch (Throwable e) {
            Logger.errorWithExceptionFormat(TAG, e, "writeToBundle() failed!");
        }
        return bundle;
    }

    @Override
    public String toString() {
        return "InvokeSession{callingPid=" + this.callingPid + ", callingUid=" + this.callingUid + ", stdOutPrinter=" + this.stdOutPrinter + ", stdErrPrinter=" + this.stdErrPrinter + ", shellCallback=" + this.shellCallback + ", remoteBinder=" + this.remoteBinder + ", callbackSize=" + this.mCallbacks.size() + '}';
    }

    public InvokeSessionClient(Bundle bundle) {
        // Without the plugin's class loader, getParcelable cannot unparcel the shell callback
        // class.
        bundle.setClassLoader(PluginApplication.class.getClassLoader());
        this.bundle = bundle;
        // -1 marks a Bundle that carried no caller pid or uid.
        this.callingPid = bundle.getInt(KEY_CALLING_PID, -1);
        this.callingUid = bundle.getInt(KEY_CALLING_UID, -1);
        IBinder binder = null;
        StreamWriter outWriter = null;
        ParcelFileDescriptor outFd = null;
        try {
            outFd = bundle.getParcelable(KEY_STDOUT);
            if (outFd != null) {
                outWriter = new StreamWriter(new FileOutputStream(outFd.getFileDescriptor()));
            }
        } catch (Throwable e) {
            Logger.errorWithExceptionFormat(TAG, e, "InvokeSession() init stdOut failed!");
            // A stdout failure leaves printing disabled, while a stderr failure below installs a
            // NullWriter instead; the descriptor is kept either way so close still releases it.
            outWriter = null;
        }
        this.stdOut = outFd;
        this.stdOutPrinter = outWriter;
        PrintWriter errWriter = null;
        ParcelFileDescriptor errFd = null;
        try {
            errFd = bundle.getParcelable(KEY_STDERR);
            if (errFd != null) {
                errWriter = new StreamWriter(new FileOutputStream(errFd.getFileDescriptor()));
            }
        } catch (Throwable e) {
            Logger.errorWithExceptionFormat(TAG, e, "InvokeSession() init stdErr failed!");
            errWriter = new StreamWriter.NullWriter();
        }
        this.stdErr = errFd;
        this.stdErrPrinter = errWriter;
        ParcelFileDescriptor inFd;
        try {
            inFd = bundle.getParcelable(KEY_STDIN);
        } catch (Throwable e) {
            Logger.errorWithExceptionFormat(TAG, e, "InvokeSession() init stdIn failed!");
            inFd = null;
        }
        this.stdIn = inFd;
        Parcelable callback = null;
        try {
            callback = bundle.getParcelable(KEY_SHELL_CALLBACK);
            if (callback != null) {
                // Failure here only loses death tracking; the shell callback itself is still kept.
                try {
                    // The remote binder is held in the callback's private "mShellCallback" field
                    Field field = callback.getClass().getDeclaredField("mShellCallback");
                    field.setAccessible(true);
                    Object remote = field.get(callback);
                    if (remote instanceof IInterface) {
                        binder = ((IInterface) remote).asBinder();
                    }
                } catch (Throwable e) {
                    Logger.errorWithExceptionFormat(TAG, e, "InvokeSession() init remote binder failed!");
                }
            }
        } catch (Throwable e) {
            Logger.errorWithExceptionFormat(TAG, e, "InvokeSession() init shellCallback binder failed!");
        }
        this.shellCallback = callback;
        this.remoteBinder = binder;
        if (binder != null) {
            try {
                // Registers this object so binderDied fires when the caller's process goes away.
                binder.linkToDeath(this, 0);
            } catch (RemoteException e) {
                Logger.errorWithExceptionFormat(TAG, e, "InvokeSession() failed register remote binder death callback");
            }
        }
    }

    public InvokeSessionClient print(String format, Object... args) {
        print(IoUtils.format(format, args));
        return this;
    }

    public InvokeSessionClient printErr(String format, Object... args) {
        printErr(IoUtils.format(format, args));
        return this;
    }

    public InvokeSessionClient println() {
        return println("");
    }

    public InvokeSessionClient println(String format, Object... args) {
        return println(IoUtils.format(format, args));
    }

    public interface Callback {
        void onRemoteDied();
    }
}
