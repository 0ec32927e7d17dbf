/*
 * Base class for a plugin served as a binder (IPlugin.Stub). attach() stores the context, provider
 * info and PluginConfig that every getter reads. Remote callers come in through invoke(): names
 * starting with "dg." go to onDgInternalInvoke and all others go to the subclass's onInvoke. Each
 * of onRegistered, onCreate, onBootComplete and onDestroy runs at most once per instance, guarded
 * by an AtomicBoolean, and runs synchronously on the main looper with a timeout, while config
 * updates and subscribed events run on a lazily created worker HandlerThread. Outgoing calls
 * (register, unregister, criticalStarted) go through DexGuardClient to the "plugin" manager
 * module, and mConfigs holds the latest Properties handed over by onRegistered or onUpdate.
 */
package com.android.server.dexguard.plugin.api;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.dexguard.core.ClientException;
import app.dexguard.core.DexGuardClient;
import app.dexguard.core.Logger;
import app.remote.BundleHelper;
import app.remote.EventCallback;

import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class PluginModule extends IPlugin.Stub {

    private static final String TAG = "PluginModule";

    /**
     * Module name passed to DexGuardClient.invokeModule for register, unregister and
     * criticalStarted.
     */
    public static final String MODULE_PLUGIN_MANAGER = "plugin";

    public static final String METHOD_REGISTER = "register";
    public static final String METHOD_UNREGISTER = "unregister";

    public static final String METHOD_CRITICAL_STARTED = "criticalStarted"; //协议版本 < 14 时使用
    //关键业务完成
    public static final String METHOD_INTERNAL_SERVER_CRITICAL_STARTED = "dg.server.criticalStarted";
    public static final String METHOD_INTERNAL_SERVER_PATCH_INIT = "dg.server.patchInit";

    /**
     * 内置生命周期方法的前缀
     */
    public static final String METHOD_INTERNAL_DG_PREFIX = "dg.";

    /**
     * Every name below starts with the "dg." prefix, so invoke() routes it to onDgInternalInvoke
     * and never to the subclass's onInvoke.
     */
    public static final String METHOD_INTERNAL_LOG_LEVEL_CHANGED = METHOD_INTERNAL_DG_PREFIX + "onLogLevelChanged"; //日志等级变更
    public static final String METHOD_INTERNAL_ON_REGISTERED = METHOD_INTERNAL_DG_PREFIX + "onRegistered"; //注册后回调
    public static final String METHOD_INTERNAL_ON_SYSTEM_RUNNING = METHOD_INTERNAL_DG_PREFIX + "onSystemRunning"; //系统运行，对应onCreate
    public static final String METHOD_INTERNAL_ON_BOOT_COMPLETE = METHOD_INTERNAL_DG_PREFIX + "onBootComplete"; //开机完成
    public static final String METHOD_INTERNAL_ON_CONFIG_UPDATE = METHOD_INTERNAL_DG_PREFIX + "onUpdate"; //配置更新
    public static final String METHOD_INTERNAL_ON_DESTROY = METHOD_INTERNAL_DG_PREFIX + "onDestroy"; //关闭

    /**
     * Default wait for a main-thread lifecycle callback; getLifeCycleTimeout raises it only for
     * critical plugins whose criticalTimeout is larger.
     */
    private static final long LIFECYCLE_CALLBACK_TIMEOUT_MILLIS = 20000; //回调的超时时间

    private String mName;
    private long mVersionCode;
    private PluginConfig mPluginConfig;

    private Context mContext;
    private ProviderInfo mProviderInfo;

    /**
     * One-shot guards: compareAndSet(false, true) lets only the first call of each lifecycle step
     * proceed, and later calls log a warning and report false. Nothing resets them, so a destroyed
     * instance stays destroyed.
     */
    private AtomicBoolean mOnRegisteredCalled = new AtomicBoolean(false);
    private AtomicBoolean mOnSystemRunningCalled = new AtomicBoolean(false);
    private AtomicBoolean mOnBootCompleteCalled = new AtomicBoolean(false);
    private AtomicBoolean mOnDestroyCalled = new AtomicBoolean(false);

    /**
     * Replaced as a whole rather than mutated, by callOnRegistered on the main thread and
     * callOnUpdate on the worker; volatile makes the new reference visible to prop() on other
     * threads.
     */
    private volatile Properties mConfigs = new Properties();

    /**
     * Created on the first getWorker() call and quit when the plugin is destroyed; mWorkerLock
     * guards the creation.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private final Object mWorkerLock = new Object();
    /**
     * Guards the lazy creation of mEventCallback in getEventCallback.
     */
    private final Object mEventCallbackLock = new Object();
    private EventCallback mEventCallback;

    ///////////////////////////////////////////////////////////////////////////
    // 生命周期启动
    ///////////////////////////////////////////////////////////////////////////

    void attach(Context context, ProviderInfo providerInfo, PluginConfig config) {
        // Must run before any other member is used, because getName, versionCode and the config
        // getters all read the fields set here; a null config throws at the mPluginConfig.name
        // read.
        mContext = context;
        mProviderInfo = providerInfo;
        mPluginConfig = config;
        mName = mPluginConfig.name;
        mVersionCode = config.version;
        // Called last so the subclass hook already sees the name, version and config.
        onAttached(context, providerInfo);
    }

    /**
     * @param isSystemBooting true 系统启动时触发的该回调
     */
    private boolean callOnRegistered(final Properties config, final boolean isSystemBooting) {
        // Only the first call runs the hook; a repeat returns false without running it, and the
        // caller reports that as result=false.
        if (mOnRegisteredCalled.compareAndSet(false, true)) {
            final String funcName = getName() + ".onRegistered()";
            return ensureOnMainThreadSync(funcName, new Runnable() {
                @Override
                public void run() {
                    Logger.infoFormat(TAG, "call %s isSystemBooting = %b", funcName, isSystemBooting);
                    // Stored before the hook so that prop() called inside onRegistered already
                    // returns the new config.
                    mConfigs = config;
                    onRegistered(isSystemBooting);
                }
            }, getLifeCycleTimeout());
        } else {
            Logger.warn(TAG, "duplicated callOnRegistered!");
            return false;
        }
    }

    /**
     * Shared by all plugin instances in the process and created lazily with double-checked
     * locking.
     */
    private static Handler sMainHandler;
    private static final Object LOCK_MAIN_HANDLER = new Object();

    public static Handler ensureMainHandler() {
        if (sMainHandler == null) {
            synchronized (LOCK_MAIN_HANDLER) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainHandler;
    }

    /**
     * 确保在主线程方法同步调用，保证生命周期触发
     */
    public static boolean ensureOnMainThreadSync(String funcName, Runnable runnable, long timeout) {
        // Already on the main thread, so the runnable runs inline; posting it and then waiting
        // would block the very looper that has to execute the task.
        if (Looper.getMainLooper().isCurrentThread()) {
            runnable.run();
            return true;
        } else {
            Logger.debugFormat(TAG, "ensureOnMainThreadSync() start post %s() on main thread", funcName);
            // A FutureTask lets this thread block until the runnable has finished on the main
            // looper.
            FutureTask<Void> task = new FutureTask<>(runnable, null);
            ensureMainHandler().post(task);
            try {
                // Waits at most timeout ms. On timeout the task stays posted and may still run
                // later, but this method returns false. An exception thrown by the runnable
                // arrives as an ExecutionException and is handled by the generic catch below.
                task.get(timeout, TimeUnit.MILLISECONDS);
                Logger.debugFormat(TAG, "ensureOnMainThreadSync() %s() finished!", funcName);
                return true;
            } catch (TimeoutException | InterruptedException e) {
                Logger.errorWithExceptionFormat(TAG, e, "ensureOnMainThreadSync() %s() timeout after %d ms!", funcName, timeout);
                return false;
            } catch (Exception e) {
                Logger.errorWithException(TAG, "ensureOnMainThreadSync() other error!", e);
                return false;
            }
        }
    }

    /**
     * Example: a critical plugin with criticalTimeout 30000 waits 30000 ms, while one with 5000,
     * or a non-critical plugin (treated as -1), keeps the 20000 ms default; the result never falls
     * below the default.
     */
    private long getLifeCycleTimeout() {
        long result = LIFECYCLE_CALLBACK_TIMEOUT_MILLIS;
        long criticalTimeout = isCritical() ? getCriticalTimeout() : -1;
        if (criticalTimeout > LIFECYCLE_CALLBACK_TIMEOUT_MILLIS) {
            result = criticalTimeout;
        }

        return result;
    }

    private boolean callOnCreate(final boolean isSystemBooting) {
        if (mOnSystemRunningCalled.compareAndSet(false, true)) {
            final String funcName = getName() + ".onCreate()";
            return ensureOnMainThreadSync(funcName, new Runnable() {
                @Override
                public void run() {
                    Logger.infoFormat(TAG, "call %s isSystemBooting = %b", funcName, isSystemBooting);
                    onCreate(isSystemBooting);
                }
            }, getLifeCycleTimeout());
        } else {
            Logger.warn(TAG, "duplicated callOnCreate!");
            return false;
        }
    }

    private boolean callOnBootComplete() {
        if (mOnBootCompleteCalled.compareAndSet(false, true)) {
            final String funcName = getName() + ".onBootComplete()";
            return ensureOnMainThreadSync(funcName, new Runnable() {
                @Override
                public void run() {
                    Logger.infoFormat(TAG, "call %s", funcName);
                    onBootComplete();
                }
            }, getLifeCycleTimeout());
        } else {
            Logger.warn(TAG, "duplicated callOnBootComplete!");
            return false;
        }
    }

    /**
     * Not one-shot: every update is queued on the worker thread and the call returns at once, so
     * onDgInternalInvoke reports result=false for it.
     */
    private void callOnUpdate(final Properties properties) {
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "call " + getName() + ".onUpdate()");
                mConfigs = properties;
                onUpdate(properties);
            }
        });
    }

    /**
     * Also reached through the dg.onDestroy internal method.
     */
    boolean callOnDestroy() {
        if (mOnDestroyCalled.compareAndSet(false, true)) {
            final String funcName = getName() + ".onDestroy()";
            return ensureOnMainThreadSync(funcName, new Runnable() {
                @Override
                public void run() {
                    Logger.infoFormat(TAG, "call %s", funcName);
                    onDestroy();
                    // Quits the worker after the hook returns, so the thread stops even when a
                    // subclass overrides onDestroy without calling super.
                    if (mWorkerThread != null) {
                        mWorkerThread.quit();
                    }
                }
            }, getLifeCycleTimeout());
        } else {
            Logger.warn(TAG, "duplicated callOnDestroy!");
            return false;
        }
    }

    /**
     * Reached from the EventCallback built in getEventCallback, which is constructed with the
     * worker Handler.
     */
    private void callOnEvent(final String action, Bundle params) {
        onEvent(action, params);
    }

    /**
     * True once a destroy has been requested, even if onDestroy then timed out or threw;
     * PluginProvider.makePlugin checks this to decide whether to build a fresh instance.
     */
    public boolean isDestroyed() {
        return mOnDestroyCalled.get();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 调用入口
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Bundle invoke(String method, Bundle params, Bundle extras) {
        try {
            // A null method falls through to onInvoke.
            if (method != null && method.startsWith(METHOD_INTERNAL_DG_PREFIX)) {
                //内置方法调用
                return onDgInternalInvoke(method, params, extras);
            } else {
                return onInvoke(method, params, extras);
            }
        } catch (Throwable e) {
            // Any failure, including a Throwable from the subclass, is logged and rethrown as a
            // ClientException built from the message alone.
            Logger.errorWithException(TAG, String.format("invoke fail! module = %s, method = %s, params = %s", getName(), method, params), e);
            throw new ClientException(e.getLocalizedMessage());
        }
    }

    private Bundle onDgInternalInvoke(String method, Bundle params, Bundle extras) {
        // The reply always holds a boolean "result", which is true only when the step finished
        // within its timeout or the log level was accepted.
        Bundle result = new Bundle();
        boolean accept = false;
        Logger.info(TAG, String.format("onDgInternalInvoke() method = %s, params = %s", method, params));
        if (METHOD_INTERNAL_LOG_LEVEL_CHANGED.equals(method)) {
            // A missing level defaults to -1 and is rejected; params must be non-null for this
            // branch.
            int level = params.getInt("level", -1);
            if (level >= 0) {
                onLogLevelChanged(level);
                accept = true;
            }
        } else if (METHOD_INTERNAL_ON_REGISTERED.equals(method)) {
            Properties config = BundleHelper.getProperties(params, "config");
            boolean isSystemBooting = BundleHelper.getBoolean(params, "isSystemBooting", false);
            accept = callOnRegistered(config, isSystemBooting);
        } else if (METHOD_INTERNAL_ON_SYSTEM_RUNNING.equals(method)) {
            accept = callOnCreate(BundleHelper.getBoolean(params, "isSystemBooting", false));
        } else if (METHOD_INTERNAL_ON_BOOT_COMPLETE.equals(method)) {
            accept = callOnBootComplete();
        } else if (METHOD_INTERNAL_ON_CONFIG_UPDATE.equals(method)) {
            callOnUpdate(BundleHelper.getProperties(params, "config"));
        } else if (METHOD_INTERNAL_ON_DESTROY.equals(method)) {
            accept = callOnDestroy();
        } else {
            // Unknown dg.* names are not forwarded to onInvoke; they only yield result=false.
            Logger.warn(TAG, String.format("onDgInternalInvoke() unknown internal plugin method %s! maybe plugin %s's version(%d) is not compatible with the current ROM!", method, getName(), versionCode()));
        }

        result.putBoolean("result", accept);
        return result;
    }

    @Override
    public String invokeHelp(Bundle params) {
        try {
            return onInvokeHelp();
        } catch (Throwable e) {
            Logger.errorWithException(TAG, String.format("invokeHelp fail! module = %s, params = %s", getName(), params), e);
            throw new ClientException(e.getLocalizedMessage());
        }
    }

    @Override
    public String dump(Bundle params) {
        try {
            JSONObject dump = onDump();
            // Unlike invoke, any failure here is swallowed and reported as null.
            return dump != null ? dump.toString() : null;
        } catch (Throwable e) {
            Logger.errorWithException(TAG, String.format("dump fail! module = %s, params = %s", getName(), params), e);
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 生命周期
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 插件实例绑定上下文后回调
     */
    protected void onAttached(Context context, ProviderInfo info) {

    }

    /**
     * 插件注册成功回调
     *
     * @param isSystemBooting true 系统启动时触发的该回调
     */
    protected void onRegistered(boolean isSystemBooting) {

    }

    /**
     * 系统运行时被调用
     */
    protected void onCreate(boolean isSystemBooting) {

    }

    /**
     * 开机完成的时候被调用
     */
    protected void onBootComplete() {

    }

    /**
     * 配置更新时在工作线程回调
     */
    protected void onUpdate(Properties configs) {

    }

    /**
     * 关闭的时候被调用
     */
    protected void onDestroy() {
        // Default teardown stops the worker and drops the event subscription made through
        // subscribeEvent; an override that skips super loses the unsubscribe.
        if (mWorkerThread != null)
            mWorkerThread.quit();

        if (mEventCallback != null) {
            DexGuardClient.unsubscribeEvent(mEventCallback);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 业务接口
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 注册到插件管理模块
     */
    public boolean register() {
        // Sends this binder with its name, version, package and config flags to the manager;
        // returns true only if the manager replies result=true.
        return registerModule(
                getName(),
                this,
                true,
                versionCode(),
                getContext().getPackageName()
        );
    }

    /**
     * 反注册
     */
    public boolean unregister() {
        return registerModule(
                getName(),
                this,
                false,
                versionCode(),
                getContext().getPackageName()
        );
    }

    /**
     * 工作线程的Looper
     */
    protected Looper getWorkerLooper() {
        // Calling this creates and starts the worker thread if it does not exist yet.
        return getWorker().getLooper();
    }

    protected Handler getWorker() {
        // Double-checked lazy init; the thread is started before getLooper(), which waits until
        // the thread's looper exists.
        if (mWorkerHandler == null) {
            synchronized (mWorkerLock) {
                if (mWorkerHandler == null) {
                    // Example: a plugin named "foo" gets a thread called "dg-plugin-foo-worker".
                    String threadName = String.format("dg-plugin-%s-worker", getName());
                    HandlerThread handlerThread = new HandlerThread(threadName);
                    handlerThread.start();
                    mWorkerThread = handlerThread;
                    Looper looper = mWorkerThread.getLooper();
                    mWorkerHandler = new Handler(looper);
                    Logger.debug(TAG, "getWorker() handlerThread inited!");
                }
            }
        }

        return mWorkerHandler;
    }

    protected void criticalStarted() {
        // Called on the main thread, the manager call runs on a new thread; on any other thread it
        // runs inline. The boolean result is discarded in both cases.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    criticalStartedInternal();
                }
            }).start();
        } else {
            criticalStartedInternal();
        }
    }

    private boolean criticalStartedInternal() {
        Bundle params = new Bundle();
        params.putString("name", getName());
        params.putBinder("service", this);
        String method;
        // Services below protocol 14 get the plain method name, and newer ones get the dg.server
        // name.
        if (DexGuardClient.getProtocolVersion() < 14) {
            method = METHOD_CRITICAL_STARTED;
        } else {
            method = METHOD_INTERNAL_SERVER_CRITICAL_STARTED;
        }
        BaseBundle result = DexGuardClient.invokeModule(MODULE_PLUGIN_MANAGER, method, params);
        // A null reply counts as failure.
        if (result != null) {
            boolean isSuc = result.getBoolean("result", false);
            Logger.info(TAG, String.format("criticalStartedInternal() name = %s, isSuc? %b", getName(), isSuc));
            return isSuc;
        }

        return false;
    }

    /**
     * Subclass hooks: onDump feeds dump() and may return null, onInvoke handles every non-dg
     * method routed by invoke, and onInvokeHelp backs invokeHelp.
     */
    public abstract JSONObject onDump();

    public abstract Bundle onInvoke(String method, Bundle params, Bundle extras);

    public abstract String onInvokeHelp();

    ///////////////////////////////////////////////////////////////////////////
    // 订阅事件
    ///////////////////////////////////////////////////////////////////////////

    protected void onLogLevelChanged(int logLevel) {

    }

    /**
     * Lazily creates one callback per instance, bound to the worker Handler, that forwards each
     * event to onEvent through callOnEvent; it is reused for all subscriptions and unsubscribed in
     * onDestroy.
     */
    public EventCallback getEventCallback() {
        if (mEventCallback == null) {
            synchronized (mEventCallbackLock) {
                if (mEventCallback == null) {
                    mEventCallback = new EventCallback(getWorker()) {
                        @Override
                        public void onCallback(String action, Bundle extras) {
                            Logger.debugFormat(TAG, "onEvent() key = %s, params = %s", action, extras);
                            callOnEvent(action, extras);
                        }
                    };
                }
            }
        }
        return mEventCallback;
    }

    protected void onEvent(String action, Bundle extras) {

    }

    /**
     * Each action reuses the single callback from getEventCallback, so onEvent receives events for
     * all subscribed actions.
     */
    public boolean subscribeEvent(String action) {
        // Only the non-null return from DexGuardClient.subscribeEvent is used as the success signal.
        return DexGuardClient.subscribeEvent(action, getEventCallback()) != null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 通用的实现方法
    ///////////////////////////////////////////////////////////////////////////

    private static boolean registerModule(final String name, PluginModule service, final boolean register, long version, final String pkg) {
        // Both directions send the same full payload; only the method name differs.
        String method = register ? METHOD_REGISTER : METHOD_UNREGISTER;
        // Any exception, including one thrown while building params, is logged and turned into
        // false.
        try {
            Bundle params = new Bundle();
            params.putString("name", name);
            params.putBinder("service", service);
            params.putLong("versionCode", version);
            params.putLong("minProtocolVersion", service.minProtocolVersion());
            params.putString("pkg", pkg);
            params.putBoolean("isCritical", service.isCritical());
            params.putLong("criticalTimeout", service.getCriticalTimeout());
            params.putBoolean("isConfig", service.isConfig());
            BaseBundle result = DexGuardClient.invokeModule(MODULE_PLUGIN_MANAGER, method, params);
            if (result != null) {
                boolean isSuc = result.getBoolean("result", false);
                Logger.info(TAG, String.format("registerModule() name = %s, isRegister? %b, version = %d, pkg = %s, isSuc? %b", name, register, version, pkg, isSuc));
                return isSuc;
            }
        } catch (Throwable e) {
            Logger.errorWithException(TAG, String.format("registerModule() name = %s, method = %s, service = %s failed!", name, method, service), e);
        }

        return false;
    }

    /**
     * Returns a copy, so callers can change it without touching mConfigs; a null mConfigs yields
     * an empty Properties.
     */
    public Properties prop() {
        Properties result = new Properties();
        if (mConfigs != null) {
            result.putAll(mConfigs);
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GETTER
    ///////////////////////////////////////////////////////////////////////////

    public final String getName() {
        return mName;
    }

    public final Context getContext() {
        return mContext;
    }

    public final long versionCode() {
        return mVersionCode;
    }

    /**
     * These config getters dereference mPluginConfig, so they throw until attach has run.
     */
    protected final long minProtocolVersion() {
        return mPluginConfig.minProtocolVersion;
    }

    protected final boolean isCritical() {
        return mPluginConfig.isCritical;
    }

    protected final boolean isConfig() {
        return mPluginConfig.isConfig;
    }

    protected final long getCriticalTimeout() {
        return mPluginConfig.criticalTimeout;
    }

    public final PluginConfig getPluginConfig() {
        return mPluginConfig;
    }

    public final ProviderInfo getProviderInfo() {
        return mProviderInfo;
    }
}
