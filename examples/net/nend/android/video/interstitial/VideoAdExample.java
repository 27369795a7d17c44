/*
 * A loopback HTTP server is started first, and the ad.server.url system property points the
 * loaders at it. A rewarded loader is then run once and an interstitial loader four times, each
 * with its own PrintingCallback. After each load the test thread blocks in await(), which pumps
 * the main looper until the callback reports. The server is stopped in a finally block, so it goes
 * down even when a load throws.
 */
package net.nend.android.video.interstitial;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.nend.android.NendAdFullBoard;
import net.nend.android.internal.ads.video.InterstitialVideoAd;
import net.nend.android.internal.ads.video.VideoAd;
import net.nend.android.internal.utilities.video.callbacks.VideoAdCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The video ad loaders under Robolectric, their host here: a loopback server answers the ad
 * requests (spot 1: a video ad, spot 2: an error, spot 3: a full-board ad, others: HTTP 404),
 * the system property ad.server.url points at it, and what reaches each callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdExample {
    /**
     * This listener overrides no method and so falls back on the interface's own defaults. It is
     * shared by every interstitial call.
     */
    private static final NendAdFullBoard.FullBoardAdListener LISTENER = new NendAdFullBoard.FullBoardAdListener() { };

    /**
     * Each load gets a new instance, because done is never reset. done is volatile so that a write
     * made where the result is delivered is seen by the await() loop.
     */
    private static class PrintingCallback<AD extends VideoAd> implements VideoAdCallback<AD> {
        volatile boolean done;

        @Override
        public void onAdLoaded(AD ad) {
            // File.list returns null when the path is not a directory, and Arrays.toString then
            // prints "null". "none" means the ad had no cache path at all.
            String files = ad.getCacheDirectoryPath() == null ? "none" : Arrays.toString(new File(ad.getCacheDirectoryPath()).list());
            // This is true only for an interstitial ad that carries a full-board ad, as when the
            // spot-3 fallback answers.
            boolean fullBoard = ad instanceof InterstitialVideoAd && ((InterstitialVideoAd) ad).getFullBoardAd() != null;
            System.out.println("  onAdLoaded: " + ad.getClass().getSimpleName() + (fullBoard ? " from a full-board ad" : "")
                    + ", videoUrl=" + ad.getVideoUrl() + ", cached files: " + files);
            done = true;
        }

        @Override
        public void onError(Throwable error) {
            System.out.println("  onError: " + error);
            done = true;
        }

        /** Idles the main looper, where the result is delivered, until it comes (10 s at most). */
        void await() throws InterruptedException {
            // The looper is idled before each check, so a result already queued is delivered at
            // once. If done never turns true, the loop ends silently after about 10 s and the test
            // goes on to the next load.
            for (int i = 0; i < 1000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    private static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // String.valueOf turns a null query into "null". A request without a query, such as
            // the video download, therefore matches no spot and does not throw.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            // The path is tested before the query. Spots are matched by the prefix "spot=N&",
            // which fits the query VideoAdRequest builds with spot first: "spot=1&" matches spot 1
            // but not spot 12.
            String body = exchange.getRequestURI().getPath().equals("/video.mp4") ? "tiny video bytes"
                    : query.startsWith("spot=1&") ? "{\"ad\":{\"videoUrl\":\"" + base + "/video.mp4\"}}"
                    : query.startsWith("spot=2&") ? "{\"error\":\"no ad for this spot\"}"
                    : query.startsWith("spot=3&") ? "{\"ad\":{\"title\":\"full board\"}}" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // For sendResponseHeaders, -1 means no body. Only the 404 answer is empty; every 200
            // body has text.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The loaders reach the server only through this property, so it is set before any loader
        // is created.
        System.setProperty("ad.server.url", base + "/ad");
        System.out.println("Ad server: " + base + "/ad");
        return server;
    }

    @Test
    public void run() throws Exception {
        HttpServer server = startServer();
        try {
            System.out.println("RewardedAdLoader.cacheVideoAd, spot 1:");
            PrintingCallback<net.nend.android.internal.ads.video.RewardedVideoAd> rewarded = new PrintingCallback<>();
            new RewardedAdLoader(RuntimeEnvironment.getApplication()).cacheVideoAd(1, "key", "user", "example", rewarded);
            rewarded.await();
            // Spot 1 gets a video ad. Spot 2 gets an error, and the full-board spot then decides
            // the fallback: 3 returns a full-board ad, and 4 hits the 404 branch.
            interstitial("spot 1", 1, 0, null);
            interstitial("spot 2 (error), no full-board details", 2, 0, null);
            interstitial("spot 2 (error), full-board spot 3", 2, 3, "board-key");
            interstitial("spot 2 (error), full-board spot 4 (HTTP 404)", 2, 4, "board-key");
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static void interstitial(String what, int spotId, int fullBoardSpotId, String fullBoardKey) throws Exception {
        System.out.println("InterstitialAdLoader.cacheVideoAd, " + what + ":");
        PrintingCallback<InterstitialVideoAd> callback = new PrintingCallback<>();
        new InterstitialAdLoader(RuntimeEnvironment.getApplication())
                .cacheVideoAd(spotId, "key", null, "user", fullBoardSpotId, fullBoardKey, LISTENER, callback);
        callback.await();
    }
}
