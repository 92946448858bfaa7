/*
 * Holds four strings, a merchant id, app id, public key and app key, set only by the constructor
 * and read back by getters.
 */
package org.lanvalix.mmct.parentapp.model;

public class TngAuth {
    
    private String merchantId;
    private String appId;
    private String publicKey;
    private String appKey;

    /**
     * No setters exist, so these values are fixed once the object is built.
     */
    public TngAuth(String merchantId, String appId, String publicKey, String appKey) {
        this.merchantId = merchantId;
        this.appId = appId;
        this.publicKey = publicKey;
        this.appKey = appKey;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String toString() {
        return "TngAuth [merchantId=" + merchantId + ", appId=" + appId
                + ", publicKey=" + publicKey + ", appKey=" + appKey + "]";
    }

}
