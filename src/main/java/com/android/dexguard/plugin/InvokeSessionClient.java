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
    private final Object shellCallback;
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

    @Override // android.os.IBinder.DeathRecipient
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

    @Override // java.io.Closeable, java.lang.AutoCloseable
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
        IBinder iBinder = this.remoteBinder;
        if (iBinder != null) {
            try {
                // Unlinking can throw if the binder was never linked or is already dead; close
                // must still finish, so errors are ignored.
                iBinder.unlinkToDeath(this, 0);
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
        IBinder iBinder = this.remoteBinder;
        if (iBinder != null) {
            return iBinder.isBinderAlive();
        }
        // With no remote binder there is nothing that can die, so the session counts as alive.
        return true;
    }

    public InvokeSessionClient print(String str) {
        PrintWriter printWriter = this.stdOutPrinter;
        if (printWriter != null) {
            printWriter.print(str);
            // Flushing on every call makes output reach the caller immediately rather than at
            // close.
            this.stdOutPrinter.flush();
        }
        return this;
    }

    public InvokeSessionClient printErr(String str) {
        PrintWriter printWriter = this.stdErrPrinter;
        if (printWriter != null) {
            printWriter.println(str);
            this.stdErrPrinter.flush();
        }
        return this;
    }

    public InvokeSessionClient println(String str) {
        PrintWriter printWriter = this.stdOutPrinter;
        if (printWriter != null) {
            printWriter.println(str);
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
            ParcelFileDescriptor parcelFileDescriptor = this.stdOut;
            if (parcelFileDescriptor != null) {
                bundle.putParcelable(KEY_STDOUT, parcelFileDescriptor);
            }
            ParcelFileDescriptor parcelFileDescriptor2 = this.stdErr;
            if (parcelFileDescriptor2 != null) {
                bundle.putParcelable(KEY_STDERR, parcelFileDescriptor2);
            }
            ParcelFileDescriptor parcelFileDescriptor3 = this.stdIn;
            if (parcelFileDescriptor3 != null) {
                bundle.putParcelable(KEY_STDIN, parcelFileDescriptor3);
            }
            Object obj = this.shellCallback;
            if (obj != null) {
                bundle.putParcelable(KEY_SHELL_CALLBACK, (Parcelable) obj);
            }
        } catch (Throwable th) {
            Logger.errorWithExceptionFormat(TAG, th, "writeToBundle() failed!");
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
        IBinder iBinder = null;
        StreamWriter streamWriter = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = (ParcelFileDescriptor) bundle.getParcelable(KEY_STDOUT);
            if (parcelFileDescriptor != null) {
                streamWriter = new StreamWriter(new FileOutputStream(parcelFileDescriptor.getFileDescriptor()));
            }
        } catch (Throwable th) {
            Logger.errorWithExceptionFormat(TAG, th, "InvokeSession() init stdOut failed!");
            // A stdout failure leaves printing disabled, while a stderr failure below installs a
            // NullWriter instead; the descriptor is kept either way so close still releases it.
            streamWriter = null;
        }
        this.stdOut = parcelFileDescriptor;
        this.stdOutPrinter = streamWriter;
        PrintWriter printWriter = null;
        ParcelFileDescriptor parcelFileDescriptor3 = null;
        try {
            parcelFileDescriptor3 = (ParcelFileDescriptor) bundle.getParcelable(KEY_STDERR);
            if (parcelFileDescriptor3 != null) {
                printWriter = new StreamWriter(new FileOutputStream(parcelFileDescriptor3.getFileDescriptor()));
            }
        } catch (Throwable th2) {
            Logger.errorWithExceptionFormat(TAG, th2, "InvokeSession() init stdErr failed!");
            printWriter = new StreamWriter.NullWriter();
        }
        this.stdErr = parcelFileDescriptor3;
        this.stdErrPrinter = printWriter;
        ParcelFileDescriptor parcelFileDescriptor5;
        try {
            parcelFileDescriptor5 = (ParcelFileDescriptor) bundle.getParcelable(KEY_STDIN);
        } catch (Throwable th3) {
            Logger.errorWithExceptionFormat(TAG, th3, "InvokeSession() init stdIn failed!");
            parcelFileDescriptor5 = null;
        }
        this.stdIn = parcelFileDescriptor5;
        Parcelable parcelable = null;
        try {
            parcelable = bundle.getParcelable(KEY_SHELL_CALLBACK);
            if (parcelable != null) {
                // Failure here only loses death tracking; the shell callback itself is still kept.
                try {
                    // The remote binder is held in the callback's private "mShellCallback" field
                    Field declaredField = parcelable.getClass().getDeclaredField("mShellCallback");
                    declaredField.setAccessible(true);
                    Object obj = declaredField.get(parcelable);
                    if (obj instanceof IInterface) {
                        iBinder = ((IInterface) obj).asBinder();
                    }
                } catch (Throwable th5) {
                    Logger.errorWithExceptionFormat(TAG, th5, "InvokeSession() init remote binder failed!");
                }
            }
        } catch (Throwable th4) {
            Logger.errorWithExceptionFormat(TAG, th4, "InvokeSession() init shellCallback binder failed!");
        }
        this.shellCallback = parcelable;
        this.remoteBinder = iBinder;
        if (iBinder != null) {
            try {
                // Registers this object so binderDied fires when the caller's process goes away.
                iBinder.linkToDeath(this, 0);
            } catch (RemoteException e) {
                Logger.errorWithExceptionFormat(TAG, e, "InvokeSession() failed register remote binder death callback");
            }
        }
    }

    public InvokeSessionClient print(String str, Object... objArr) {
        print(IoUtils.format(str, objArr));
        return this;
    }

    public InvokeSessionClient printErr(String str, Object... objArr) {
        printErr(IoUtils.format(str, objArr));
        return this;
    }

    public InvokeSessionClient println() {
        return println("");
    }

    public InvokeSessionClient println(String str, Object... objArr) {
        return println(IoUtils.format(str, objArr));
    }

    public interface Callback {
        void onRemoteDied();
    }
}
