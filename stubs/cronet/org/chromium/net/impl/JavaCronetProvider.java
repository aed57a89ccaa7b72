/*
 * Stand-in for the pure-Java Cronet provider of `org.chromium.net:cronet-fallback` (not served in any version).
 * CronetProvider.getAllProviders loads this class by name, so `CronetEngine.Builder(context).build()` gives a
 * JavaCronetEngine: a Cronet engine that sends its requests with the JDK's HTTP client (no native library, no
 * QUIC/HTTP2, no cache). When the system property `printicular.backend` is set (e.g. `http://127.0.0.1:8080`),
 * every request URL `https://HOST/PATH?Q` or `http://HOST/PATH?Q` goes to `<backend>/HOST/PATH?Q` instead; URLs that
 * already start with the backend go out unchanged, and so does everything when the property is unset.
 */
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalCronetEngine;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new Builder(mContext));
    }

    @Override
    public String getName() {
        return CronetProvider.PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return ImplVersion.getCronetVersion();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Keeps the settings of CronetEngineBuilderImpl (HTTP/2, QUIC, ...) that this engine does not use.
     */
    static final class Builder extends CronetEngineBuilderImpl {
        Builder(Context context) {
            super(context);
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new JavaCronetEngine();
        }
    }
}
