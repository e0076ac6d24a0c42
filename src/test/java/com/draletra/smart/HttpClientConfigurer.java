package com.draletra.smart;

import javax.inject.Inject;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (META-INF/services/org.robolectric.config.AndroidConfigurer), so it applies to
 * every sandbox, the tests' and the start's. android-all carries old copies of a few org.apache.http
 * classes (conn.ssl, conn.scheme, params) that the sandbox would take in place of httpclient 4.5.14's,
 * and DefaultHttpClient then fails on https with IncompatibleClassChangeError. Not acquiring
 * org.apache.http.* makes the sandbox load the whole package from the class path, where httpclient
 * comes before android-all (pom order).
 */
public class HttpClientConfigurer extends AndroidConfigurer {

    @Inject
    public HttpClientConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
