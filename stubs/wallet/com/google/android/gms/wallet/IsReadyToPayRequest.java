/*
 * Stand-in for com.google.android.gms.wallet.IsReadyToPayRequest of Google Pay (play-services-wallet, not served): the
 * readiness question, kept as the JSON the app writes.
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }
}
