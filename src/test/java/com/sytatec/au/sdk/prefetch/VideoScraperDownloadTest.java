/*
 * Checks that AndroidDownloadManager.submitRequest turns a scheme-prefixed video id into the media
 * URI it hands to DownloadManager, or enqueues nothing when the site's answer gives no media.
 * VideoSiteStandIn serves the site answers for the whole class, from startup to shutdown. Each
 * test first points the policy service at a policy file, then submits one VideoEntity and reads
 * the request back from Robolectric's DownloadManager shadow. One test instead sorts two
 * ScrapedVideoDownloadCandidate objects.
 */
package com.sytatec.au.sdk.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;

import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.VideoEntity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VideoSiteStandIn;

/** Each scraper that AndroidDownloadManager picks, against the video-site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoScraperDownloadTest {

    /**
     * Only this URI string is compared with the enqueued request, and no test fetches it.
     */
    private static final String MEDIA = "http://127.0.0.1:1/media/clip.mp4";
    /**
     * Static so one server serves every test in the class.
     */
    private static VideoSiteStandIn sSites;
    private Application mApp;

    @BeforeClass
    public static void startSites() throws Exception {
        // Each add pairs a video id with the media URI its site answer should yield. Ids with no
        // entry, such as "gone", "9999" and "x0none", drive the tests that expect no enqueue. The
        // explicit page for vimeo.com /4343 has uploaded, signature and id keys, and the signature
        // is built from the id's hashCode in hex.
        sSites = new VideoSiteStandIn(VideoSiteStandIn.PORT).add("yt1", MEDIA).add("4242", MEDIA)
                .add("x7abc", MEDIA).add("oo1", MEDIA).add("4343", MEDIA)
                .page("vimeo.com", "/4343", "{\"uploaded\":1700000000,\"signature\":\"sig" + Integer.toHexString("4343".hashCode())
                        + "\",\"id\":\"4343\"}");
        // Started once before any test, because every download test except the direct-URL one
        // resolves through this server.
        sSites.start();
    }

    @AfterClass
    public static void stopSites() {
        sSites.stop();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        IncomingPreferencesSDK.init(mApp, null);
        // The policy file, which sets an ooyala_pcode under player, is written before the
        // PolicyService below is created and registered with the broker.
        try (FileOutputStream out = mApp.openFileOutput(PolicyService.POLICY_LOCATION, 0)) {
            out.write("{\"policy\":{\"player\":{\"ooyala_pcode\":\"pc1\"}}}".getBytes("UTF-8"));
        }
        new ServiceBroker().addService(ServiceBroker.SERVICE_POLICY, new PolicyService(mApp));
    }

    /** The URI the download path hands to DownloadManager, or null when nothing is enqueued. */
    private String download(String videoId) throws Exception {
        // A negative id means submitRequest enqueued nothing. Otherwise the shadow request keeps
        // the URI given to DownloadManager.Request.
        long id = new AndroidDownloadManager(mApp).submitRequest(new VideoEntity(videoId));
        DownloadManager dm = (DownloadManager) mApp.getSystemService(DownloadManager.class);
        return id < 0 ? null : shadowOf(shadowOf(dm).getRequest(id)).getUri().toString();
    }

    @Test
    public void youtubeVideoInfoResolvesToMedia() throws Exception {
        assertEquals(MEDIA, download("youtube:yt1"));
    }

    @Test
    public void youtubeFailStatusEnqueuesNothing() throws Exception {
        assertNull(download("youtube:gone"));
    }

    @Test
    public void vimeoPageRedirectsToMedia() throws Exception {
        assertEquals(MEDIA, download("vimeo:4242"));
    }

    @Test
    public void vimeoPageWithoutSignatureEnqueuesNothing() throws Exception {
        assertNull(download("vimeo:9999"));
    }

    @Test
    public void vimeoPageWithoutTimestampEnqueuesNothing() throws Exception {
        assertNull(download("vimeo:4343"));
    }

    @Test
    public void directMediaUrlKeepsItsScheme() throws Exception {
        // The media URL is already set here, so the test checks that the download path passes it
        // through with its https scheme and no site lookup.
        VideoEntity video = new VideoEntity("custom:tls");
        video.setMediaUrl("https://127.0.0.1:1/media/clip.mp4");
        long id = new AndroidDownloadManager(mApp).submitRequest(video);
        DownloadManager dm = (DownloadManager) mApp.getSystemService(DownloadManager.class);
        assertEquals(video.getMediaUrl(), shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
    }

    /** The best candidate (last after sorting) is the same whatever order the scraper gave. */
    @Test
    public void bestCandidateDoesNotDependOnOrder() {
        // The two candidates pull in opposite directions, 1280 against 640 in the third argument
        // and 800 against 1000 in the fourth. compareTo must therefore rank them the same way from
        // either starting order.
        ScrapedVideoDownloadCandidate wide = new ScrapedVideoDownloadCandidate("wide", "f", 1280, 800);
        ScrapedVideoDownloadCandidate rich = new ScrapedVideoDownloadCandidate("rich", "f", 640, 1000);
        List<ScrapedVideoDownloadCandidate> one = new ArrayList<>(Arrays.asList(wide, rich));
        List<ScrapedVideoDownloadCandidate> other = new ArrayList<>(Arrays.asList(rich, wide));
        Collections.sort(one);
        Collections.sort(other);
        // Index 1 is the last element of each two-element list, the one treated as best.
        assertEquals(one.get(1), other.get(1));
    }

    @Test
    public void dailymotionPageResolvesToMedia() throws Exception {
        assertEquals(MEDIA, download("dailymotion:x7abc"));
    }

    @Test
    public void dailymotionPageWithoutUrlEnqueuesNothing() throws Exception {
        assertNull(download("dailymotion:x0none"));
    }

    @Test
    public void ooyalaAuthorizationResolvesToMp4() throws Exception {
        assertEquals(MEDIA, download("ooyala:oo1"));
    }

    @Test
    public void ooyalaWithoutStreamsEnqueuesNothing() throws Exception {
        assertNull(download("ooyala:gone"));
    }
}
