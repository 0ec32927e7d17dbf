package com.android.dexguard.plugin;

import com.android.server.dexguard.plugin.api.PluginProvider;

/**
 * Exposes plugin modules through the PluginProvider base class; it adds nothing.
 */
public class PluginModuleProvider extends PluginProvider {}
