/*
 * The request passes through unchanged and the chain's response comes back as it was produced, so
 * this interceptor alters neither.
 */
package plugin.tpnnetworking;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Hands each request on. OkHttp itself follows redirects, 307 and 308 with their method and body,
 * so a redirected POST reaches its new location as a POST.
 */
class RedirectInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
