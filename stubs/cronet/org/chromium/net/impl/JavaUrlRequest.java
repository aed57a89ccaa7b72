/*
 * Stand-in for the UrlRequest of the pure-Java Cronet provider (`cronet-fallback`, not served); see
 * JavaCronetProvider. One request runs on the JDK's java.net.http client (HTTP/1.1; unlike HttpURLConnection it also
 * sends PATCH): the upload, if any, is read whole from its UploadDataProvider first, then the answer is streamed to
 * the caller's UrlRequest.Callback through start/read/followRedirect/cancel in Cronet's order: onRedirectReceived,
 * onResponseStarted, onReadCompleted (one per read), then exactly one of onSucceeded, onFailed or onCanceled.
 * Callbacks run on the caller's executor, network work on the engine's threads.
 */
package org.chromium.net.impl;

import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Unlike Cronet, which streams uploads, this request buffers the whole upload in memory before
 * connecting; every response is reported as http/1.1 and not cached, and connects get a fixed
 * 30-second timeout.
 */
final class JavaUrlRequest extends ExperimentalUrlRequest {

    private static final String BACKEND_PROPERTY = "printicular.backend";

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    private final Executor networkExecutor;
    private final UrlRequest.Callback callback;
    private final Executor executor;
    private final List<Map.Entry<String, String>> headers;
    private final UploadDataProvider uploadDataProvider;
    private final Executor uploadExecutor;
    private final List<String> urlChain = new ArrayList<>();

    private String currentUrl;
    private String method;
    private byte[] uploadBytes;
    private String pendingRedirectUrl;
    private InputStream responseBody;
    private UrlResponseInfoImpl responseInfo;
    private long receivedBytes;
    private boolean started;
    private boolean finished;

    JavaUrlRequest(Executor networkExecutor, String url, UrlRequest.Callback callback, Executor executor, String method,
            List<Map.Entry<String, String>> headers, UploadDataProvider uploadDataProvider, Executor uploadExecutor) {
        this.networkExecutor = networkExecutor;
        this.currentUrl = url;
        this.callback = callback;
        this.executor = executor;
        this.method = method;
        this.headers = headers;
        this.uploadDataProvider = uploadDataProvider;
        this.uploadExecutor = uploadExecutor;
    }

    /**
     * Applies the `printicular.backend` setting: `https://HOST/PATH?Q` -> `<backend>/HOST/PATH?Q` (http likewise).
     */
    static String rewriteUrl(String url) {
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (backend == null || backend.isEmpty() || url.startsWith(backend)) {
            return url;
        }
        String base = backend.endsWith("/") ? backend.substring(0, backend.length() - 1) : backend;
        if (url.startsWith("https://")) {
            return base + "/" + url.substring("https://".length());
        }
        if (url.startsWith("http://")) {
            return base + "/" + url.substring("http://".length());
        }
        return url;
    }

    @Override
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException("Request is already started.");
        }
        started = true;
        networkExecutor.execute(this::connect);
    }

    @Override
    public synchronized void followRedirect() {
        if (pendingRedirectUrl == null) {
            throw new IllegalStateException("No redirect to follow.");
        }
        String location = pendingRedirectUrl;
        pendingRedirectUrl = null;
        int status = responseInfo.getHttpStatusCode();
        // Browser semantics: 303, and 301/302 after a POST, continue as a GET without the body.
        if (status == 303 || ((status == 301 || status == 302) && "POST".equals(method))) {
            method = "GET";
            uploadBytes = null;
        }
        closeBody();
        currentUrl = location;
        networkExecutor.execute(this::connect);
    }

    @Override
    public synchronized void read(ByteBuffer buffer) {
        if (responseBody == null || finished) {
            throw new IllegalStateException("Response has not started or the request is finished.");
        }
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("ByteBuffer is already full.");
        }
        networkExecutor.execute(() -> readChunk(buffer));
    }

    @Override
    public void cancel() {
        synchronized (this) {
            if (finished || !started) {
                return;
            }
            finished = true;
            closeBody();
        }
        UrlResponseInfoImpl info = responseInfo;
        executor.execute(() -> callback.onCanceled(this, info));
    }

    @Override
    public synchronized boolean isDone() {
        return finished;
    }

    @Override
    public void getStatus(UrlRequest.StatusListener listener) {
        // Gives only IDLE before the end and INVALID after, not the connecting, waiting and
        // reading stages Cronet reports.
        listener.onStatus(isDone() ? UrlRequest.Status.INVALID : UrlRequest.Status.IDLE);
    }

    private void connect() {
        try {
            // The upload is read once; after a redirect that keeps the method, the saved bytes are
            // sent again instead of rewinding the provider as Cronet does.
            if (uploadDataProvider != null && uploadBytes == null && !"GET".equals(method)) {
                uploadBytes = readUpload();
            }
            HttpRequest.Builder builder = HttpRequest.newBuilder(toUri(rewriteUrl(currentUrl)))
                    .method(method, uploadBytes == null
                            ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofByteArray(uploadBytes));
            for (Map.Entry<String, String> header : headers) {
                builder.header(header.getKey(), header.getValue());
            }
            HttpResponse<InputStream> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());

            List<Map.Entry<String, String>> responseHeaders = new ArrayList<>();
            // Values are grouped by header name in the order of the JDK's map, so the interleaving
            // of headers as the server sent them is not kept, as it is in Cronet.
            response.headers().map().forEach((name, values) -> {
                for (String value : values) {
                    responseHeaders.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
                }
            });
            urlChain.add(currentUrl);
            int status = response.statusCode();
            UrlResponseInfoImpl info = new UrlResponseInfoImpl(new ArrayList<>(urlChain), status, statusText(status),
                    responseHeaders, false, "http/1.1", "", receivedBytes);
            String location = response.headers().firstValue("Location").orElse(null);

            synchronized (this) {
                if (finished) {
                    response.body().close();
                    return;
                }
                responseInfo = info;
                responseBody = response.body();
                if (status >= 300 && status < 400 && location != null) {
                    pendingRedirectUrl = URI.create(toUri(currentUrl).toString()).resolve(toUri(location)).toString();
                }
            }
            if (pendingRedirectUrl != null) {
                String redirect = pendingRedirectUrl;
                runCallback(() -> callback.onRedirectReceived(this, info, redirect));
            } else {
                runCallback(() -> callback.onResponseStarted(this, info));
            }
        } catch (Exception e) {
            // Any failure is wrapped in a generic CronetExceptionImpl, not in the NetworkException
            // with an error code that Cronet gives for network errors.
            fail(new CronetExceptionImpl("Exception in JavaUrlRequest: " + e, e));
        }
    }

    private void readChunk(ByteBuffer buffer) {
        try {
            byte[] chunk = new byte[buffer.remaining()];
            int count = responseBody.read(chunk);
            UrlResponseInfoImpl info = responseInfo;
            if (count == -1) {
                synchronized (this) {
                    if (finished) {
                        return;
                    }
                    finished = true;
                    closeBody();
                }
                executor.execute(() -> callback.onSucceeded(this, info));
                return;
            }
            buffer.put(chunk, 0, count);
            receivedBytes += count;
            info.setReceivedByteCount(receivedBytes);
            runCallback(() -> callback.onReadCompleted(this, info, buffer));
        } catch (IOException e) {
            fail(new CronetExceptionImpl("Exception in JavaUrlRequest: " + e, e));
        }
    }

    /**
     * Reads the whole upload on the upload executor, chunk by chunk, until getLength() bytes (or, for a chunked
     * provider, the final chunk) have arrived.
     */
    private byte[] readUpload() throws Exception {
        long length = uploadDataProvider.getLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
        boolean finalChunk = false;
        while (length < 0 ? !finalChunk : out.size() < length) {
            CompletableFuture<Boolean> read = new CompletableFuture<>();
            UploadDataSink sink = new UploadDataSink() {
                @Override
                public void onReadSucceeded(boolean lastChunk) {
                    read.complete(lastChunk);
                }

                @Override
                public void onReadError(Exception exception) {
                    read.completeExceptionally(exception);
                }

                @Override
                public void onRewindSucceeded() {
                    read.completeExceptionally(new IllegalStateException("Unexpected rewind"));
                }

                @Override
                public void onRewindError(Exception exception) {
                    read.completeExceptionally(exception);
                }
            };
            uploadExecutor.execute(() -> {
                try {
                    uploadDataProvider.read(sink, buffer);
                } catch (Exception e) {
                    read.completeExceptionally(e);
                }
            });
            try {
                finalChunk = read.get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            buffer.flip();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            out.write(bytes);
            buffer.clear();
        }
        if (length >= 0 && out.size() != length) {
            throw new IllegalArgumentException("Read upload data length " + out.size() + " exceeds expected length " + length);
        }
        return out.toByteArray();
    }

    /**
     * Runs a callback that may throw; a throwing callback ends the request with a CallbackException, as in Cronet.
     */
    private void runCallback(CheckedCallback call) {
        executor.execute(() -> {
            synchronized (this) {
                if (finished) {
                    return;
                }
            }
            try {
                call.run();
            } catch (Exception e) {
                synchronized (this) {
                    closeBody();
                }
                fail(new CallbackExceptionImpl("Exception received from UrlRequest.Callback", e));
            }
        });
    }

    private void fail(CronetException error) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            closeBody();
        }
        UrlResponseInfoImpl info = responseInfo;
        executor.execute(() -> callback.onFailed(this, info, error));
    }

    private void closeBody() {
        if (responseBody != null) {
            try {
                responseBody.close();
            } catch (IOException ignored) {
                // The body is abandoned either way.
            }
        }
    }

    /**
     * Percent-encodes the characters java.net.URI refuses (e.g. `[` `]` in `page[offset]`), keeping existing escapes.
     */
    private static URI toUri(String url) {
        StringBuilder result = new StringBuilder();
        int authorityEnd = url.indexOf('/', url.indexOf("://") + 3);
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (authorityEnd >= 0 && i >= authorityEnd && (c > 0x7e || c <= 0x20 || "\"<>[]\\^`{|}".indexOf(c) >= 0)) {
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    result.append('%').append(String.format("%02X", b & 0xff));
                }
            } else {
                result.append(c);
            }
        }
        return URI.create(result.toString());
    }

    /**
     * The standard reason phrase of a status; the JDK client does not expose the one the server sent.
     */
    private static String statusText(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 422: return "Unprocessable Entity";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            // Statuses not listed above get an empty reason text.
            default: return "";
        }
    }

    private interface CheckedCallback {
        void run() throws Exception;
    }
}
