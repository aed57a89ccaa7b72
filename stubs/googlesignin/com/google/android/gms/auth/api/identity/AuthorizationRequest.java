/*
 * Stand-in for Google Play services' AuthorizationRequest (play-services-auth): the scopes to ask
 * access for. Only builder(), setRequestedScopes and build are used.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationRequest {
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public List<Scope> getRequestedScopes() {
        return requestedScopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<Scope> scopes = new ArrayList<>();

        public Builder setRequestedScopes(List<Scope> scopes) {
            this.scopes = new ArrayList<>(scopes);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(scopes);
        }
    }
}
