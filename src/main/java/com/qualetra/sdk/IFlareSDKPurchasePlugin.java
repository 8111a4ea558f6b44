/*
 * Capability that FlareSDK routes trackPurchase to, with price, currency, sku and quantity.
 */
package com.qualetra.sdk;

public interface IFlareSDKPurchasePlugin {
    void trackPurchase(double price, String isoCurrencyCode, String sku, int amount);
}
