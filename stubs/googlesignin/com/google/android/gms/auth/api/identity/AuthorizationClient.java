/*
 * Stand-in for Google Play services' AuthorizationClient (play-services-auth): grants OAuth access
 * tokens for the requested scopes. The device's Google account is taken as signed in and as having
 * agreed to the scopes before, so no consent screen is needed (hasResolution() is false): each
 * request is granted a fresh random token, valid for an hour like Google's.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AuthorizationClient {
    private static final String EXTRA_ACCESS_TOKEN = "com.google.android.gms.auth.api.identity.ACCESS_TOKEN";

    AuthorizationClient(Context context) {
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return Tasks.forResult(new AuthorizationResult(UUID.randomUUID().toString(), request.getRequestedScopes(), null));
    }

    /**
     * The result carried back by the consent screen's intent (never started by this stand-in).
     */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        return new AuthorizationResult(token, java.util.Collections.emptyList(), null);
    }
}
