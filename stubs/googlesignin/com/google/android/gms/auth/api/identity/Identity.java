/*
 * Stand-in for com.google.android.gms.auth.api.identity.Identity of Google Play services' auth
 * library (play-services-auth), which needs Google's servers and is not on the registry. Only the
 * member the app calls: getAuthorizationClient.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context.getApplicationContext());
    }
}
