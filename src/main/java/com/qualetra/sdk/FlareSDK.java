/*
 * Collects the plugins that accept their settings and then fans each host call out to them.
 * addPlugin keeps a plugin only when its initialize returns true, start joins the kept plugins to
 * each other and to the application, and every later call walks the list in the order the plugins
 * were added. pluginsOf picks the plugins that implement a capability interface, so trackPurchase
 * reaches only purchase plugins while setDebugLogging and setPlatformUser reach all of them. Every
 * addPlugin must come before start, since a plugin added afterwards gets no provider, no consumer
 * and no lifecycle callbacks.
 */
package com.qualetra.sdk;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's start: keeps the plugins whose settings are valid, joins them and hands each call to
 * the plugins that serve it.
 */
public class FlareSDK implements IFlareSDKPlatformUserConsumer {
    private final Application application;
    /**
     * Passed to each plugin's initialize and not read anywhere else here.
     */
    private final boolean stagingEnvironment;
    /**
     * Holds only plugins whose initialize returned true; adding one instance twice keeps it twice,
     * so it then gets every call twice.
     */
    private final List<FlareSDKPlugin> plugins = new ArrayList<>();

    public FlareSDK(Application application, boolean stagingEnvironment) {
        this.application = application;
        this.stagingEnvironment = stagingEnvironment;
    }

    /**
     * Initializes the plugin with its config and keeps it only when that succeeds.
     */
    public boolean addPlugin(FlareSDKPlugin plugin, Map<String, Object> config) {
        boolean initialized = plugin.initialize(config, stagingEnvironment);
        if (initialized) {
            plugins.add(plugin);
        }
        return initialized;
    }

    public void setDebugLogging(boolean enableLogging) {
        for (FlareSDKPlugin plugin : plugins) {
            plugin.setDebugLogging(enableLogging);
        }
    }

    public void start() {
        // Every plugin, the provider itself included, is handed every provider; with two providers
        // each plugin gets two calls, the later provider's call coming second.
        for (IFlareSDKUserAttributesProvider provider : pluginsOf(IFlareSDKUserAttributesProvider.class)) {
            for (FlareSDKPlugin plugin : plugins) {
                plugin.setUserAttributesProvider(provider);
            }
        }
        for (IFlareSDKPlatformUserIdProviderPlugin plugin : pluginsOf(IFlareSDKPlatformUserIdProviderPlugin.class)) {
            // FlareSDK is the consumer, so a platform user reported by a provider comes back
            // through setPlatformUser below and reaches every plugin.
            plugin.setPlatformUserConsumer(this);
        }
        for (FlareSDKPlugin plugin : plugins) {
            application.registerActivityLifecycleCallbacks(plugin);
        }
        for (FlareSDKPlugin plugin : plugins) {
            // postInitialization runs last, once every plugin is joined and registered for
            // lifecycle callbacks.
            plugin.postInitialization();
        }
    }

    public void setGameUserId(String gameUserId) {
        for (IFlareSDKPlatformUserIdProviderPlugin plugin : pluginsOf(IFlareSDKPlatformUserIdProviderPlugin.class)) {
            plugin.setGameUserId(gameUserId);
        }
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        // Goes to all plugins rather than to one capability, since FlareSDKPlugin gives every
        // plugin an empty default.
        for (FlareSDKPlugin plugin : plugins) {
            plugin.setPlatformUser(platformUserId, password);
        }
    }

    public void trackEvent(String name, Map<String, Object> parameters) {
        for (IFlareSDKEventPlugin plugin : pluginsOf(IFlareSDKEventPlugin.class)) {
            plugin.trackEvent(name, parameters);
        }
    }

    public void trackPurchase(double price, String isoCurrencyCode, String sku, int amount) {
        for (IFlareSDKPurchasePlugin plugin : pluginsOf(IFlareSDKPurchasePlugin.class)) {
            plugin.trackPurchase(price, isoCurrencyCode, sku, amount);
        }
    }

    public void validateReceipt(String productId, String isoCurrencyCode, String base64Receipt, String base64Signature) {
        for (IFlareSDKReceiptValidationPlugin plugin : pluginsOf(IFlareSDKReceiptValidationPlugin.class)) {
            plugin.validateReceipt(productId, isoCurrencyCode, base64Receipt, base64Signature);
        }
    }

    /**
     * Keeps the add order and casts each match, so a plugin that implements several interfaces
     * shows up in each of those lists; with no match the list is empty and the caller's loop does
     * nothing.
     */
    private <T> List<T> pluginsOf(Class<T> type) {
        List<T> matching = new ArrayList<>();
        for (FlareSDKPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                matching.add(type.cast(plugin));
            }
        }
        return matching;
    }
}
