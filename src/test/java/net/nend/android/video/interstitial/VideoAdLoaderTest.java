/*
 * Robolectric tests of the rewarded and interstitial video ad loaders, run against a local
 * HttpServer whose answer depends on the spot number in the query. Each test points the
 * ad.server.url property at that server, starts loads through cacheVideoAd and waits on a Callback
 * that polls while idling the main looper, so results posted to the main thread get delivered. The
 * shared queries list records every request the server sees, so tests can check the exact query
 * text and whether a full-board fallback was requested. Cached videos land under the context's
 * cache dir, which the tests inspect directly.
 */
package net.nend.android.video.interstitial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.nend.android.NendAdFullBoard;
import net.nend.android.internal.ads.video.InterstitialVideoAd;
import net.nend.android.internal.ads.video.RewardedVideoAd;
import net.nend.android.internal.errors.AdLoadException;
import net.nend.android.internal.exceptions.VideoAdClientException;
import net.nend.android.internal.utilities.video.NendVideoAdClientError;
import net.nend.android.internal.utilities.video.callbacks.VideoAdCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoAdLoaderTest {
    /**
     * Served at /video.mp4 and compared byte for byte with the cached copy.
     */
    private static final byte[] VIDEO = "video bytes".getBytes(StandardCharsets.UTF_8);
    private static final NendAdFullBoard.FullBoardAdListener LISTENER = new NendAdFullBoard.FullBoardAdListener() { };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Server handler threads add to this while the test thread reads it, and each request is kept
     * in arrival order, video downloads included.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Spot 1: video ad, 2: error answer, 3: full-board ad, 5: ad without video, 6: no ad, 7: slow video ad, 8: missing video. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line to build
        // the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // A request without a query, such as a video download, is recorded as "null", which
            // matches no spot.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            queries.add(query);
            // For example, "spot=12&apikey=k" gives "12", while a query that does not start with
            // spot= stays unchanged.
            String spot = query.replaceAll("^spot=(\\d+).*", "$1");
            String video = "{\"ad\":{\"videoUrl\":\"" + base + "/video.mp4\"}}";
            // The /video.mp4 path wins over any spot. An unmatched spot such as 4, or the
            // /missing.mp4 path of spot 8, gives a null body and so a 404.
            String body = exchange.getRequestURI().getPath().equals("/video.mp4") ? new String(VIDEO, StandardCharsets.UTF_8)
                    : spot.equals("1") ? video : spot.equals("2") ? "{\"error\":\"no fill\"}"
                    : spot.equals("3") ? "{\"ad\":{}}" : spot.equals("5") ? "{\"ad\":{}}" : spot.equals("6") ? "{}"
                    : spot.equals("8") ? "{\"ad\":{\"videoUrl\":\"" + base + "/missing.mp4\"}}" : null;
            // Spot 7 answers like spot 1 but only after 400 ms, which keeps a load running long
            // enough to observe checkLoading and cancelLoading.
            if (spot.equals("7")) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    // On interruption the handler returns without sending any response.
                    return;
                }
                body = video;
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is used for the empty
            // 404 answers.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // This is set again before every test, so the test that clears it does not affect the
        // others; fetchAd appends its "?spot=..." query to this base.
        System.setProperty("ad.server.url", base + "/ad");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Holds the outcome of one load: the ad or the error in result, which stays null until a
     * callback arrives.
     */
    private static class Callback<AD> implements VideoAdCallback<AD> {
        /**
         * Volatile because the loader may call back on another thread than the one polling in
         * await.
         */
        volatile Object result;
        volatile boolean onMainThread;

        @Override
        public void onAdLoaded(AD ad) {
            // This is written before result, so once await sees a result, this flag is already
            // visible.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            result = ad;
        }

        @Override
        public void onError(Throwable error) {
            result = error;
        }

        Object await(long millis) throws InterruptedException {
            // Polls until a result arrives or the deadline passes, and returns null on timeout;
            // the cancellation check relies on that null.
            for (long end = System.currentTimeMillis() + millis; result == null && System.currentTimeMillis() < end; ) {
                // Idling runs the tasks posted to the main looper so far, which is how results
                // posted to the main thread reach this callback.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return result;
        }
    }

    private Object rewarded(int spotId) throws InterruptedException {
        Callback<RewardedVideoAd> callback = new Callback<>();
        new RewardedAdLoader(context).cacheVideoAd(spotId, "api key", "user", "mediation", callback);
        return callback.await(10_000);
    }

    private Object interstitial(int spotId, int boardSpotId, String boardKey, NendAdFullBoard.FullBoardAdListener listener) throws InterruptedException {
        Callback<InterstitialVideoAd> callback = new Callback<>();
        // Null user id and mediation name, so the query carries neither uid nor a mediation value.
        new InterstitialAdLoader(context).cacheVideoAd(spotId, "key", null, null, boardSpotId, boardKey, listener, callback);
        return callback.await(10_000);
    }

    @Test
    public void rewardedAdIsRequestedCachedWithItsVideoAndDeliveredOnMain() throws Exception {
        Callback<RewardedVideoAd> callback = new Callback<>();
        new RewardedAdLoader(context).cacheVideoAd(1, "api key", "user", "mediation", callback);
        RewardedVideoAd ad = (RewardedVideoAd) callback.await(10_000);
        assertTrue(callback.onMainThread);
        // The ad request comes before the video download, so it is entry 0. The space in "api key"
        // is form-encoded as "+", and uid comes last because requestAd appends it after the built
        // query.
        assertEquals("spot=1&apikey=api+key&mediation=mediation&uid=user", queries.get(0));
        File dir = new File(ad.getCacheDirectoryPath());
        // Each ad gets its own directory one level below cache/video.
        assertEquals(new File(context.getCacheDir(), "video"), dir.getParentFile());
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(dir, "video.mp4").toPath()));
    }

    @Test
    public void rewardedAdWithoutVideoIsKeptUncachedAndFailuresReachTheCallback() throws Exception {
        // Spot 5's ad has no videoUrl.
        RewardedVideoAd ad = (RewardedVideoAd) rewarded(5);
        assertNull(ad.getCacheDirectoryPath());
        // The spots cover an error answer (2), a 404 (4), an answer without "ad" (6) and a video
        // download that gets a 404 (8).
        for (int spot : new int[] {2, 4, 6, 8}) {
            assertTrue("spot " + spot, rewarded(spot) instanceof AdLoadException);
        }
        // File.list gives null for a missing directory, so this needs cache/video to exist and be
        // empty: nothing is left behind by spot 8's failed download.
        assertArrayEquals(new String[0], new File(context.getCacheDir(), "video").list());
    }

    @Test
    public void interstitialFallsBackOnlyWithPositiveFullBoardSpotAndKey() throws Exception {
        // A successful video ad gets no full-board ad, even with valid board arguments.
        assertNull(((InterstitialVideoAd) interstitial(1, 3, "board", LISTENER)).getFullBoardAd());
        assertTrue(interstitial(2, 0, "board", LISTENER) instanceof AdLoadException);
        assertTrue(interstitial(2, 3, "", LISTENER) instanceof AdLoadException);
        assertTrue(interstitial(2, 3, null, LISTENER) instanceof AdLoadException);
        // The three rejected cases above never sent a full-board request.
        assertTrue(queries.stream().noneMatch(q -> q.contains("type=fullboard")));
        assertNotNull(((InterstitialVideoAd) interstitial(2, 3, "board", LISTENER)).getFullBoardAd());
        assertEquals("spot=3&apikey=board&type=fullboard", queries.get(queries.size() - 1));
    }

    @Test
    public void fallbackFailureIsReportedAsFailedAdFallback() throws Exception {
        // Board spot 4 gets a 404, so the full-board load itself fails.
        VideoAdClientException error = (VideoAdClientException) interstitial(2, 4, "board", LISTENER);
        assertEquals(NendVideoAdClientError.FAILED_AD_FALLBACK, error.getError());
        // A null listener with an otherwise valid fallback is expected to reach onError as a
        // NullPointerException.
        assertTrue(interstitial(2, 3, "board", null) instanceof NullPointerException);
    }

    @Test
    public void everyLoaderReachesItsCallbackWhenTheRequestFailsAtOnce() throws Exception {
        // Without a server URL each request fails at once, often before cacheVideoAd has returned.
        System.clearProperty("ad.server.url");
        // Ten rounds of 200 loaders make the early-failure timing likely to occur at least once.
        for (int round = 0; round < 10; round++) {
            List<Callback<RewardedVideoAd>> rewarded = new ArrayList<>();
            List<Callback<InterstitialVideoAd>> interstitial = new ArrayList<>();
            for (int i = 0; i < 100; i++) {
                rewarded.add(new Callback<>());
                interstitial.add(new Callback<>());
            }
            for (Callback<RewardedVideoAd> callback : rewarded) {
                new RewardedAdLoader(context).cacheVideoAd(1, "key", null, null, callback);
            }
            for (Callback<InterstitialVideoAd> callback : interstitial) {
                // Board spot 0 with a null key means no fallback is tried, so the error stays an
                // AdLoadException.
                new InterstitialAdLoader(context).cacheVideoAd(1, "key", null, null, 0, null, null, callback);
            }
            List<Callback<?>> all = new ArrayList<>(rewarded);
            all.addAll(interstitial);
            for (Callback<?> callback : all) {
                assertTrue("round " + round, callback.await(5_000) instanceof AdLoadException);
            }
        }
    }

    @Test
    public void checkLoadingFollowsTheJobAndCancelLoadingStopsDelivery() throws Exception {
        RewardedAdLoader loader = new RewardedAdLoader(context);
        assertFalse(loader.checkLoading(false));
        assertTrue(loader.checkLoading(true));
        Callback<RewardedVideoAd> callback = new Callback<>();
        // Spot 7's delay keeps the job running for the next check.
        loader.cacheVideoAd(7, "key", null, null, callback);
        assertTrue(loader.checkLoading(false));
        assertNotNull(callback.await(10_000));
        assertFalse(loader.checkLoading(true));

        Callback<RewardedVideoAd> cancelled = new Callback<>();
        loader.cacheVideoAd(7, "key", null, null, cancelled);
        // The cancel lands inside the server's 400 ms delay.
        loader.cancelLoading();
        assertFalse(loader.checkLoading(false));
        assertTrue(loader.checkLoading(true));
        // Null after the full second means neither onAdLoaded nor onError was called.
        assertNull(cancelled.await(1_000));
    }

    @Test
    public void saveAdToCacheKeepsCachedFilesAndSkipsAdsWithoutCachePath() throws Exception {
        RewardedAdLoader loader = new RewardedAdLoader(context);
        // This ad has a null cache path, so saving it must not create the saved directory.
        loader.saveAdToCache((RewardedVideoAd) rewarded(5));
        File saved = new File(context.getCacheDir(), "saved");
        assertFalse(saved.exists());
        RewardedVideoAd ad = (RewardedVideoAd) rewarded(1);
        File dir = new File(ad.getCacheDirectoryPath());
        loader.saveAdToCache(ad);
        // Saving moves the whole ad directory under cache/saved and keeps its UUID name, as the
        // read below shows.
        assertFalse(dir.exists());
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(saved, dir.getName() + "/video.mp4").toPath()));
    }
}
