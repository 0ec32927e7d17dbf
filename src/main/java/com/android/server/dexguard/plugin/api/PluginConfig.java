/*
 * Builds an immutable description of one plugin from a content provider's metadata and the package
 * that ships it. The constructor first fills in package-level facts, then parses an optional JSON
 * string under the "config" metadata key to override defaults. Last, it derives the plugin name
 * from the provider authority, throwing if the authority lacks the "<package>.plugin.<name>" form.
 * equals and hashCode use the same four values: package, authority, name and version.
 */
package com.android.server.dexguard.plugin.api;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.text.TextUtils;

import app.dexguard.core.Logger;

import app.remote.BundleHelper;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

public class PluginConfig {
    private static final String TAG = "PluginConfig";
    public final File apk;
    /**
     * This is -1 when the JSON lacks the key or parsing fails; toString prints it in milliseconds.
     */
    public final long criticalTimeout;
    public final String description;
    public final boolean isConfig;
    public final boolean isCritical;
    public final boolean isSystemApp;
    public final boolean isSystemUpdate;
    /**
     * Stays 0 unless the config JSON gives minProtocolVersion.
     */
    public final long minProtocolVersion;
    public final Bundle metaData;
    /**
     * Holds the authority suffix after "<pkg>.plugin." and is never null or empty once
     * construction succeeds.
     */
    public final String name;
    public final String owner;
    public final PackageInfo packageInfo;
    public final boolean persistent;
    public final String pkg;
    public final long pkgUpdateTime;
    /**
     * May be null; getPluginClassName substitutes a caller-supplied default.
     */
    public final String pluginClassName;
    public final int priority;
    public final ProviderInfo providerInfo;
    /**
     * Holds the JSON versionCode when present, else packageInfo.versionCode widened to long;
     * versionName follows the same rule.
     */
    public final long version;
    public final String versionName;

    public PluginConfig(ProviderInfo providerInfo, PackageInfo packageInfo) {
        this.providerInfo = providerInfo;
        this.packageInfo = packageInfo;
        // Requires packageInfo.applicationInfo to be non-null; apk points at the package's
        // installed source path.
        this.apk = new File(packageInfo.applicationInfo.sourceDir);
        int appFlags = packageInfo.applicationInfo.flags;
        this.isSystemApp = (appFlags & ApplicationInfo.FLAG_SYSTEM) != 0;
        this.isSystemUpdate = (appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        this.pkg = providerInfo.packageName;
        // Takes the later of the two times; for example, installed at 1000 and updated at 5000
        // gives 5000.
        this.pkgUpdateTime = Math.max(packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
        Bundle providerMetaData = providerInfo.metaData;
        // An empty bundle in place of null lets the reads below run without null checks when the
        // provider declares no metadata.
        this.metaData = providerMetaData == null ? new Bundle() : providerMetaData;
        long versionCode = packageInfo.versionCode;
        String versionNameValue = packageInfo.versionName;
        long minProtocol = 0;
        // The default is true, a "persistent" metadata entry can change it, and the JSON key of
        // the same name overrides both.
        boolean persistentValue = BundleHelper.getBoolean(this.metaData, "persistent", true);
        String className = null;
        String descriptionValue = null;
        String ownerValue = null;
        boolean isConfigValue = false;
        int priorityValue = 0;
        boolean isCriticalValue = false;
        long criticalTimeoutValue = -1;
        // Values read before a failure are kept; the rest keep their defaults.
        try {
            String configJson = this.metaData.getString("config");
            if (configJson != null) {
                JSONObject config = new JSONObject(configJson);
                // The null fallback leaves className null when "class" is absent.
                className = config.optString("class", null);
                minProtocol = config.optLong("minProtocolVersion", 0);
                // A key missing from the JSON keeps the package's own versionCode and versionName.
                versionCode = config.optLong("versionCode", versionCode);
                versionNameValue = config.optString("versionName", versionNameValue);
                descriptionValue = config.optString("description", null);
                ownerValue = config.optString("owner", null);
                persistentValue = config.optBoolean("persistent", persistentValue);
                isConfigValue = config.optBoolean("isConfig", false);
                priorityValue = config.optInt("priority", 0);
                isCriticalValue = config.optBoolean("isCritical", false);
                criticalTimeoutValue = config.optLong("criticalTimeout", -1);
            }
        } catch (Throwable th) {
            Logger.errorWithException(TAG, "resolveConfig() failed!", th);
            // Logging and carrying on means a bad config string never stops the object from being
            // built; only the authority checks below can throw.
            criticalTimeoutValue = -1;
        }
        this.pluginClassName = className;
        this.minProtocolVersion = minProtocol;
        this.version = versionCode;
        this.versionName = versionNameValue;
        this.description = descriptionValue;
        this.owner = ownerValue;
        this.persistent = persistentValue;
        this.isConfig = isConfigValue;
        this.priority = priorityValue;
        this.isCritical = isCriticalValue;
        this.criticalTimeout = criticalTimeoutValue;
        String authority = providerInfo.authority;
        // For example, pkg "com.demo" gives the prefix "com.demo.plugin."; authority
        // "com.demo.plugin.stats" yields the name "stats", while "com.demo.other" throws here.
        String prefix = this.pkg + ".plugin.";
        if (TextUtils.isEmpty(authority) || !authority.startsWith(prefix)) {
            throw new RuntimeException("invalid plugin provider authority: " + authority);
        }
        String pluginName = authority.substring(prefix.length());
        // An authority equal to the prefix, such as "com.demo.plugin.", leaves an empty name and
        // reaches the throw below.
        if (!TextUtils.isEmpty(pluginName)) {
            this.name = pluginName;
            return;
        }
        throw new RuntimeException("invalid pluginName: " + pluginName);
    }

    /**
     * Two configs are equal when version, authority, package and name all match; authority cannot
     * be null here because the constructor rejects empty authorities.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PluginConfig pluginConfig = (PluginConfig) obj;
        if (this.version != pluginConfig.version || !this.providerInfo.authority.equals(pluginConfig.providerInfo.authority) || !TextUtils.equals(this.pkg, pluginConfig.pkg)) {
            return false;
        }
        if (TextUtils.equals(this.name, pluginConfig.name)) {
            return true;
        }
        return false;
    }

    /**
     * Null and empty both count as unset, so a config with "class": "" still yields
     * defaultClassName.
     */
    public String getPluginClassName(String defaultClassName) {
        return TextUtils.isEmpty(this.pluginClassName) ? defaultClassName : this.pluginClassName;
    }

    /**
     * Hashes the same four fields that equals compares, so equal configs share a hash code.
     */
    public int hashCode() {
        return Objects.hash(this.pkg, this.providerInfo.authority, this.name, this.version);
    }

    /**
     * Prints both the plugin version and the package's own versionName and versionCode, which
     * differ when the JSON overrides them.
     */
    public String toString() {
        return String.format("PluginConfig[ name = %s, version = %s, minProtocolVersion = %d, pkg = %s, apk = %spkgVersion = %s(%d), pkgUpdateTime = %d, persistent = %b, isConfig = %b,isCritical = %b, criticalTimeout = %d ms, description = %s, owner = %s, metaData = %s ]", this.name, this.version, this.minProtocolVersion, this.pkg, this.apk, this.packageInfo.versionName, this.packageInfo.versionCode, this.pkgUpdateTime, this.persistent, this.isConfig, this.isCritical, this.criticalTimeout, this.description, this.owner, this.metaData);
    }
}
