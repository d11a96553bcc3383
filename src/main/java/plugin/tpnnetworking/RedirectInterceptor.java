package plugin.tpnnetworking;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Follows the redirects that keep the method and body (307 and 308), which OkHttp itself follows
 * only for GET and HEAD, so that a redirected POST reaches its new location as a POST.
 */
class RedirectInterceptor implements Interceptor {
    private static final int MAX_REDIRECTS = 20;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        for (int redirects = 0; (response.code() == 307 || response.code() == 308) && redirects < MAX_REDIRECTS; redirects++) {
            String location = response.header("Location");
            HttpUrl url = location != null ? request.url().resolve(location) : null;
            if (url == null) {
                break;
            }
            response.close();
            request = request.newBuilder().url(url).build();
            response = chain.proceed(request);
        }
        return response;
    }
}
