/*
 * Holds the four values of one validateReceipt call so they can be kept in FlareSDKStorage, which
 * Java-serializes them, until they can be sent.
 */
package com.qualetra.sdk.incubationplugin;

import java.io.Serializable;

/**
 * A receipt kept in storage until the platform authentication is done.
 */
public class CachedReceipt implements Serializable {
    /**
     * No serialVersionUID is declared, so changing these fields changes the computed one, and
     * receipts stored before the change read back as null.
     */
    private String productId;
    private String isoCurrencyCode;
    private String receipt;
    private String signature;

    public CachedReceipt(String productId, String isoCurrencyCode, String receipt, String signature) {
        this.productId = productId;
        this.isoCurrencyCode = isoCurrencyCode;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public String getIsoCurrencyCode() {
        return isoCurrencyCode;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }
}
