/*
 * Stand-in for the engine of the pure-Java Cronet provider (`cronet-fallback`, not served); see JavaCronetProvider.
 * Requests are built by the library's UrlRequestBuilderImpl and run as JavaUrlRequest on this engine's threads.
 */
package org.chromium.net.impl;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.RequestFinishedInfo;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests run on a cached pool of daemon threads through JavaUrlRequest.
 */
public class JavaCronetEngine extends CronetEngineBase {

    private final ExecutorService networkExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "JavaCronetEngine");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    protected ExperimentalUrlRequest createRequest(String url, UrlRequest.Callback callback, java.util.concurrent.Executor executor,
            int priority, Collection<Object> requestAnnotations, boolean disableCache, boolean disableConnectionMigration,
            boolean allowDirectExecutor, boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet,
            int trafficStatsUid, RequestFinishedInfo.Listener requestFinishedListener, int idempotency, long networkHandle,
            String method, ArrayList<Map.Entry<String, String>> requestHeaders, UploadDataProvider uploadDataProvider,
            java.util.concurrent.Executor uploadDataProviderExecutor, byte[] dictionarySha256Hash, ByteBuffer dictionary,
            String dictionaryId) {
        // Of the builder's settings, only the URL, callback, executors, method, headers and upload
        // reach the request; priority, cache, traffic-stats tags, the finished listener and the
        // rest are dropped here.
        return new JavaUrlRequest(networkExecutor, url, callback, executor, method, requestHeaders, uploadDataProvider,
                uploadDataProviderExecutor);
    }

    @Override
    protected ExperimentalBidirectionalStream createBidirectionalStream(String url, BidirectionalStream.Callback callback,
            java.util.concurrent.Executor executor, String httpMethod, List<Map.Entry<String, String>> requestHeaders,
            int priority, boolean delayRequestHeadersUntilFirstFlush, Collection<Object> requestAnnotations,
            boolean trafficStatsTagSet, int trafficStatsTag, boolean trafficStatsUidSet, int trafficStatsUid,
            long networkHandle) {
        throw new UnsupportedOperationException("Bidirectional streams are not supported by the Java Cronet engine");
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url,
            BidirectionalStream.Callback callback, java.util.concurrent.Executor executor) {
        throw new UnsupportedOperationException("Bidirectional streams are not supported by the Java Cronet engine");
    }

    @Override
    public String getVersionString() {
        return "JavaCronet/" + ImplVersion.getCronetVersionWithLastChange();
    }

    @Override
    public void shutdown() {
        networkExecutor.shutdown();
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
        // No net log: this engine has no network stack of its own to trace.
    }

    @Override
    public void stopNetLog() {
        // No net log is ever started.
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        // Unlike Cronet, which opens the URL it is given, this connection goes to the URL as
        // rewritten by JavaUrlRequest.rewriteUrl.
        return new URL(JavaUrlRequest.rewriteUrl(url.toString())).openConnection();
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        throw new UnsupportedOperationException("URLStreamHandlerFactory is not supported by the Java Cronet engine");
    }
}
