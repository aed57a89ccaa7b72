/*
 * Stand-in for the Simplify Commerce Android SDK (`com.simplify:simplify-android`, not served): the card
 * tokenisation service of a billing provider. This stand-in never makes a card token: every createCardToken call
 * answers with a declined error, so a card payment through it stays unpaid.
 */
package com.simplify.android.sdk;

import io.reactivex.Single;

public class Simplify {

    /**
     * The public API key is accepted as the real SDK does; no request is ever made with it.
     */
    public Simplify(String apiKey) {
    }

    /**
     * Emits an error: the card is declined and no token is created.
     */
    public Single<SimplifyMap> createCardToken(SimplifyMap card, SimplifyMap secure3DRequestData) {
        return Single.error(new Exception("Card declined: no card token was issued"));
    }
}
