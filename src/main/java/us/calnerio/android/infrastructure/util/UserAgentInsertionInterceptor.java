/*
 * OkHttp interceptor that adds a fixed User-Agent header to every request before passing it down
 * the chain.
 */
package us.calnerio.android.infrastructure.util;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class UserAgentInsertionInterceptor implements Interceptor {

    private String userAgentString;

    public UserAgentInsertionInterceptor(final String userAgentString) {
        this.userAgentString = userAgentString;
    }

    @Override public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        // addHeader appends rather than replaces, so any User-Agent already on the request is kept
        // alongside this one.
        final Request modifiedRequest = originalRequest.newBuilder().addHeader("User-Agent", userAgentString).build();
        return chain.proceed(modifiedRequest);
    }

}
