/*
 * Capability that FlareSDK routes validateReceipt to, with the receipt and signature as Base64
 * text.
 */
package com.qualetra.sdk;

public interface IFlareSDKReceiptValidationPlugin {
    void validateReceipt(String productId, String isoCurrencyCode, String base64Receipt, String base64Signature);
}
