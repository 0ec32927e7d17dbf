/*
 * ContentProvider that hosts one plugin. At creation it takes the plugin name from its authority,
 * builds a PluginConfig from the provider info (fetched with GET_META_DATA) and the package info,
 * and loads the PluginModule class that the config names. It serves no data; callers use call()
 * instead, where "makePlugin" builds or reuses the module and returns its binder with its
 * registration fields, and "boot" on services below protocol 14 builds the module and registers it
 * directly. Instance creation is serialized on mPluginLifeCycleLock, and a destroyed instance is
 * replaced on the next request.
 */
package com.android.server.dexguard.plugin.api;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import app.dexguard.core.DexGuardClient;
import app.dexguard.core.Logger;

public class PluginProvider extends ContentProvider {

    //Provider 类名后缀
    private static final String PROVIDER_CLASS_SUFFIX = "$Provider";
    private static final String TAG = "PluginProvider";

    public static final String ACTION = "com.android.server.dexguard.action.PLUGIN_PROVIDER";

    public static final String METHOD_INTERNAL_BOOT = "boot";
    public static final String METHOD_INTERNAL_MAKE_PLUGIN = "makePlugin";

    /**
     * Set by ensurePluginInfo; it stays null if loading failed, and makePlugin then returns null.
     */
    private Class<? extends PluginModule> mPluginClass;
    private String mPluginClassName;
    private PluginConfig mPluginConfig;
    /**
     * Current plugin instance; makePlugin replaces it once it reports isDestroyed().
     */
    private PluginModule mPluginInstance;
    private final Object mPluginLifeCycleLock = new Object();

    private Context mContext;

    private PackageInfo mPackageInfo;
    private long mPluginVersion;
    private ProviderInfo mBaseInfo;
    private String mPluginName;

    public ProviderInfo getBaseInfo() {
        return mBaseInfo;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // super.attachInfo calls onCreate, which reads mBaseInfo through ensurePluginInfo, so the
        // field must be set first.
        mBaseInfo = info;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        Logger.info(logTag(), "onCreate()");
        mContext = getContext();

        ensurePluginInfo();
        // Returns true even when plugin loading failed; call() then hands back no module.
        return true;
    }

    private String logTag() {
        // The tag includes the plugin name once ensurePluginInfo has set it.
        if (!TextUtils.isEmpty(mPluginName))
            return "PluginProvider#" + mPluginName;
        return TAG;
    }

    /**
     * 根据当前Provider信息加载插件Module Class
     */
    private boolean ensurePluginInfo() {
        Logger.info(logTag(), "ensurePluginInfo()");
        boolean isSuc = false;
        ProviderInfo info = getBaseInfo();
        if (info != null) {
            String providerName = info.name;
            String authority = info.authority;
            // Example: in package com.example, authority com.example.plugin.wifi gives the plugin
            // name wifi, while an authority of exactly com.example.plugin. leaves an empty name
            // and is rejected below.
            final String providerAuthorityPrefix = mContext.getPackageName() + ".plugin.";
            if (TextUtils.isEmpty(authority) || !authority.startsWith(providerAuthorityPrefix)) {
                Logger.errorFormat(logTag(), "ensurePluginInfo() the authority of plugin provider %s: %s is not prefix with %s", providerName, authority, providerAuthorityPrefix);
                return false;
            }

            String pluginName = authority.substring(providerAuthorityPrefix.length());
            if (TextUtils.isEmpty(pluginName)) {
                Logger.errorFormat(logTag(), "ensurePluginInfo() the plugin provider %s has invalid plugin name: %s", providerName, pluginName);
                return false;
            }

            try {
                mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                PackageManager packageManager = mContext.getPackageManager();
                // Fetched again with GET_META_DATA so that PluginConfig receives the provider's
                // meta-data.
                info = packageManager.getProviderInfo(new ComponentName(info.packageName, info.name), PackageManager.GET_META_DATA);
                mPluginConfig = new PluginConfig(info, mPackageInfo);
                mPluginName = pluginName;
                String metaName = null;
                // Example: a provider class com.foo.Wifi$Provider passes com.foo.Wifi as the hint
                // to getPluginClassName; other class names pass null.
                if (providerName.endsWith(PROVIDER_CLASS_SUFFIX)) {
                    metaName = providerName.substring(0, providerName.length() - PROVIDER_CLASS_SUFFIX.length());
                }
                mPluginClassName = mPluginConfig.getPluginClassName(metaName);

                mPluginVersion = mPluginConfig.version;
                if (!TextUtils.isEmpty(mPluginClassName)) {
                    try {
                        // Loaded with the app's own class loader; a failure is logged and leaves
                        // mPluginClass null.
                        mPluginClass = (Class<? extends PluginModule>) mContext.getClassLoader().loadClass(mPluginClassName);
                        isSuc = true;
                    } catch (Throwable e) {
                        Logger.errorWithException(logTag(), "ensurePluginInfo() load class " + mPluginClassName + " error!", e);
                    }
                } else {
                    Logger.errorFormat(logTag(), "ensurePluginInfo() the plugin provider %s class not found: %s", providerName, mPluginClassName);
                }
            } catch (Throwable e) {
                Logger.errorWithException(logTag(), "ensurePluginInfo() error load packageInfo!", e);
            }
        } else {
            Logger.error(logTag(), "ensurePluginInfo() error init plugin info!");
        }
        return isSuc;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Logger.info(logTag(), String.format("call() method = %s, arg = %s, extras = %s", method, arg, extras));
        if (METHOD_INTERNAL_BOOT.equals(method)) {
            // From protocol 14 on, boot is refused with a null reply.
            if (DexGuardClient.getProtocolVersion() >= 14) {
                Logger.warnFormat(TAG, "method %s is deprecated start from protocol version %d", method, 14);
                return null;
            } else {
                // Any held instance, even a destroyed one, skips booting here.
                if (mPluginInstance == null) {
                    PluginModule module = makePlugin();
                    if (module != null) {
                        module.register();
                    }
                } else {
                    Logger.debug(TAG, "plugin already booted");
                }
            }
            // Boot answers with an empty Bundle whatever happened.
            return new Bundle();
        } else if (METHOD_INTERNAL_MAKE_PLUGIN.equals(method)) {
            PluginModule module = makePlugin();
            Bundle result = new Bundle();
            // The "service" key is always present and holds null when no module could be made; the
            // descriptive fields are added only for a real module.
            result.putBinder("service", module);
            if (module != null) {
                result.putString("name", module.getName());
                result.putLong("versionCode", module.versionCode());
                result.putLong("minProtocolVersion", module.minProtocolVersion());
                result.putString("pkg", mContext.getPackageName());
                result.putBoolean("isCritical", module.isCritical());
                result.putLong("criticalTimeout", module.getCriticalTimeout());
                result.putBoolean("isConfig", module.isConfig());
                // uid and pid identify the hosting process to the caller.
                result.putInt("uid", Process.myUid());
                result.putInt("pid", Process.myPid());
            }
            return result;
        } else {
            Logger.errorFormat(logTag(), "call() unknown method %s", method);
            return null;
        }
    }

    /**
     * 在锁内创建并绑定插件实例
     */
    private PluginModule makePlugin() {
        PluginModule instance = null;
        // The lock makes concurrent calls share one instance instead of each creating its own.
        synchronized (mPluginLifeCycleLock) {
            // do/while(false) lets each early exit break to the single return.
            do {
                if (mPluginInstance != null && !mPluginInstance.isDestroyed()) {
                    instance = mPluginInstance;
                    Logger.warnFormat(logTag(), "makePlugin() plugin %s is already instantiated: %s", mPluginName, instance);
                    break;
                } else {
                    // A destroyed instance is dropped so that a new one is created below.
                    mPluginInstance = null;
                }

                if (mPluginClass == null) {
                    break;
                }

                try {
                    // newInstance needs an accessible no-arg constructor; any failure leaves
                    // instance null.
                    instance = mPluginClass.newInstance();
                    long darkGuardSdkVersion = DexGuardClient.getVersion();
                    long serviceProtocolVersion = DexGuardClient.getProtocolVersion();
                    // Only a warning: a plugin whose client version is below the service's
                    // protocol version is still created.
                    if (darkGuardSdkVersion < serviceProtocolVersion) {
                        Logger.warnFormat(TAG, "The sdk api version %d of Your plugin %s is smaller than ROMapi version %d! try update sdk if any compatible issue occurs", darkGuardSdkVersion, mPluginClass, serviceProtocolVersion);
                    }
                    try {
                        instance.attach(mContext, mBaseInfo, mPluginConfig);
                    } catch (Throwable e) {
                        Logger.errorWithException(logTag(), "makePlugin() plugin attach failed!", e);
                    } finally {
                        // Stored even when attach threw, so the partly attached instance is
                        // returned and reused.
                        mPluginInstance = instance;
                    }
                } catch (Throwable e) {
                    Logger.errorWithException(logTag(), "makePlugin() new plugin instantiate failed!", e);
                    instance = null;
                }
            } while (false);
        }
        return instance;
    }

    /**
     * The provider serves no rows, and all data methods do nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
