/*
 * Exposes `request` and `cancel` to Lua and runs every HTTP call through one shared OkHttp client
 * that carries a RedirectInterceptor. `request` reads the URL, the method, a Lua callback and an
 * optional options table (headers, body, download progress, target file). It enqueues the call
 * tagged with a fresh UUID and returns that id at once. Results arrive later on OkHttp's callback
 * threads as "networkRequest" event maps passed to the callback: one "ended" event per call, plus
 * "progress" events when download progress was asked for. `cancel` and `onStop` reach calls
 * through the shared client's dispatcher, which clients derived with `newBuilder` also use.
 */
package plugin.tpnnetworking;

import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.TPNActivityListener;

/**
 * Implements the Lua interface for the networking plugin.
 */
public class LuaLoader implements JavaFunction, TPNActivityListener {

    /**
     * Single client for all calls; per-request progress clients are derived from it with
     * `newBuilder`, so they share its dispatcher and remain visible to `cancel` and `onStop`.
     */
    private OkHttpClient sharedClient;

    public LuaLoader() {
        // Registers for activity lifecycle callbacks; only `onStop` acts on them.
        TPNEnvironment.registerActivityListeners(this);
        this.sharedClient = new OkHttpClient.Builder()
                .addInterceptor(new RedirectInterceptor())
                .build();
    }

    /**
     * Called when this class's Lua interface is loaded.
     *
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters
     *          as well as to push return values on to the Lua stack.
     * @return Returns the result of pushing the module table on to the Lua stack.
     */
    @Keep
    @Override
    public int invoke(LuaState L) {
        // Push the module table with the following functions.
        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("request", new JavaFunction() {

                    // Lua: `request(url, method, listener [, options])` returns a request id
                    // string.
                    public int invoke(final LuaState L) {
                        return request(L);
                    }
                }),
                new ModuleFunction("cancel", new JavaFunction() {

                    // Lua: `cancel(requestId)` returns nothing.
                    public int invoke(final LuaState L) {
                        return cancel(L);
                    }

                })
        });
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        // Cancels every queued and running call, including those of derived progress clients.
        // OkHttp then reports each one through `onFailure`, so Lua still receives an "ended" error
        // event per call.
        if (this.sharedClient != null) this.sharedClient.dispatcher().cancelAll();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Arguments 1 to 3 are required; `checkString` raises a Lua error if they are missing.
     * Argument 4 is an optional options table. The request id is returned before the call
     * completes.
     */
    private int request(LuaState L) {
        OkHttpClient client = this.sharedClient;
        final String url = L.checkString(1);
        final String method = L.checkString(2);
        final LuaCallback listener = LuaCallback.fromLua(L, 3);
        String filename = null;
        // The id is used both as the OkHttp tag that `cancel` matches and as the `requestId` field
        // in every event for this call.
        final String requestId = UUID.randomUUID().toString();

        RequestBody body = null;
        Map<String, String> headers = new HashMap<>();

        if (L.isTable(4)) {
            L.getField(4, "headers");
            if (!L.isNil(-1)) {
                // Header names and values must both be strings.
                headers = L.checkStringKeysMap(-1, String.class);
            }
            // Each `getField` pushes one value, and each is popped so the stack stays balanced
            // across the option reads.
            L.pop(1);

            // GET never gets a body, and `Request.Builder.method` rejects a body for GET. For
            // other methods, the body is the Lua string exactly as given.
            if (!method.equals("GET")) {
                L.getField(4, "body");
                body = !L.isNil(-1)
                        ? RequestBody.create(MediaType.parse(""), L.checkString(-1))
                        : null;
                L.pop(1);
            }

            L.getField(4, "progress");
            // Only the value "download" turns on progress reporting; any other value is ignored.
            if (!L.isNil(-1) && L.checkString(-1).equals("download")) {
                final ProgressListener progressListener = new ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {
                        // `contentLength` is -1 when the server sends no length, so
                        // `bytesEstimated` can be -1. Both longs are widened to double for the
                        // event.
                        dispatchProgressCallback(listener, requestId, contentLength, bytesRead);
                    }
                };
                // Derived client that shares the shared client's dispatcher and pool, and adds a
                // network interceptor that wraps each response body so every read reports
                // progress.
                client = this.sharedClient.newBuilder()
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Response originalResponse = chain.proceed(chain.request());
                                return originalResponse.newBuilder()
                                        .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                        .build();
                            }
                        })
                        .build();
            }
            L.pop(1);

            L.getField(4, "response");
            if (!L.isNil(-1)) {
                L.getField(-1, "filename");
                // If a `response` table is given, its `filename` is required; `checkString` raises
                // a Lua error otherwise.
                filename = L.checkString(-1);
                L.pop(1);
            }
            L.pop(1);
        }
        // An effectively final copy is needed so the anonymous callback can capture it.
        final String finalFilename = filename;

        Call call = client.newCall(new Request.Builder()
                .url(url)
                .method(method, body)
                .headers(Headers.of(headers))
                .tag(requestId)
                .build()
        );
        // Enqueues through the Firebase Performance wrapper so the call is traced. Both callback
        // methods run on an OkHttp thread, not the Lua caller's thread.
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures, including cancellation, report status -1, no headers, and
                // the exception text as the response bytes.
                dispatchEndedCallback(listener, true, requestId, -1, url, null, e.toString().getBytes());
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    byte[] bytes = null;
                    // With a filename, a successful body goes to the file and `bytes` stays null,
                    // so the event's `response` is null. A non-2xx response is delivered in memory
                    // instead, and the file is not touched.
                    if (finalFilename != null) {
                        // Only successful responses are written to the file. Otherwise, we deliver the response body.
                        if (response.isSuccessful()) {
                            FileOutputStream out = null;
                            InputStream in = response.body().byteStream();
                            byte[] buf = new byte[8192];
                            int bytesRead;
                            try {
                                out = new FileOutputStream(finalFilename);
                                // Copies the body in 8192-byte chunks until `read` returns -1.
                                while((bytesRead = in.read(buf)) >= 0) {
                                    out.write(buf, 0, bytesRead);
                                }
                            } catch (IOException e) {
                                // If we could not write, we delete the partially written file, if exists any, so that the user receives an error.
                                if (out != null) out.close();
                                // Deletes the partial file, then rethrows so the outer catch sends
                                // an error event instead of a success event.
                                new File(finalFilename).delete();
                                throw e;
                            } finally {
                                in.close();
                            }
                            out.close();
                        } else {
                            bytes = response.body().bytes();
                        }
                    } else {
                        bytes = response.body().bytes();
                    }
                    // Any HTTP response, even 404 or 500, is reported with `isError` false and its
                    // real status; only I/O failures set `isError`.
                    dispatchEndedCallback(
                            listener, false, requestId, response.code(), url, response.headers(), bytes
                    );
                } catch (IOException e) {
                    // Failures while reading the body or writing the file are reported the same
                    // way as `onFailure`.
                    dispatchEndedCallback(
                            listener, true, requestId, -1, url, null, e.toString().getBytes()
                    );
                }
            }
        });

        L.pushJavaObject(requestId);
        return 1;
    }

    /**
     * Searches both the queued and the running calls, because a call may be in either list. An
     * unknown id does nothing, and a cancelled call reports through `onFailure`.
     */
    private int cancel(LuaState L) {
        String requestId = L.checkString(1);
        for (Call call : this.sharedClient.dispatcher().queuedCalls()) {
            if (requestId.equals(call.request().tag())) call.cancel();
        }
        for (Call call : this.sharedClient.dispatcher().runningCalls()) {
            if (requestId.equals(call.request().tag())) call.cancel();
        }
        return 0;
    }

    /**
     * Names are lowercased so Lua can look headers up without caring about case. A repeated header
     * keeps only its last value: two Set-Cookie lines leave the second. Null headers give an empty
     * map.
     */
    private Map<String, String> convertHeadersToMap(Headers headers) {
        Map<String, String> map = new HashMap<>();
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                map.put(headers.name(i).toLowerCase(), headers.value(i));
            }
        }
        return map;
    }

    @NonNull
    private HashMap<String, Object> createNetworkRequestEvent(String requestId, String phase) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("name", "networkRequest");
        event.put("phase", phase);
        event.put("requestId", requestId);
        return event;
    }

    /**
     * `responseType` is always "text", but `response` carries raw bytes, or null after a file
     * download.
     */
    private void dispatchEndedCallback(LuaCallback listener, boolean error, String requestId, int status, String url, Headers headers, byte[] bytes) {
        HashMap<String, Object> event = createNetworkRequestEvent(requestId, "ended");
        event.put("isError", error);
        event.put("status", status);
        event.put("url", url);
        event.put("responseHeaders", convertHeadersToMap(headers));
        event.put("responseType", "text");
        event.put("response", bytes);
        listener.invokeWithLove(event);
    }

    private void dispatchProgressCallback(LuaCallback listener, String requestId, double bytesEstimated, double bytesTransferred) {
        HashMap<String, Object> event = createNetworkRequestEvent(requestId, "progress");
        event.put("bytesEstimated", bytesEstimated);
        event.put("bytesTransferred", bytesTransferred);
        listener.invokeWithLove(event);
    }

    /**
     * Wraps a response body so that reading it through `source()` reports cumulative progress.
     * Type and length are taken from the wrapped body.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created once, so repeated `source()` calls share one buffer and one running byte
            // count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called on every read, including the final end-of-stream read.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Receives the running byte total, the declared length (-1 if unknown), and whether the stream
     * has ended.
     */
    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }
}
