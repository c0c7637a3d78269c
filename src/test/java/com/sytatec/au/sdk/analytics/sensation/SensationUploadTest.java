/*
 * Uploads completed sensations through the test backend and checks what happens to the stored
 * rows. After a good answer the rows are deleted and the backend holds them. A row completed while
 * the request is in flight stays, and an error answer keeps every row. setUp starts the SDK on a
 * connected wifi network, and each test first records one download sensation and one play
 * sensation for custom:1.
 */
package com.sytatec.au.sdk.analytics.sensation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.network.ErrorResponse;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.testhost.SdkHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SensationUploadTest {

    /**
     * This is the longest wait, in ms, for asynchronous upload results.
     */
    private static final long WAIT = 15000;
    private static final int SHOWN = SensationBuilder.SensationTypes.ISDK_RICH_NOTIFICATION_SHOWN_EVENT.getSensationCode();

    private ServiceBroker mBroker;
    private SensationService mSensations;
    private DataService mData;
    private UnifiedVideoDescriptor mVideo;

    @Before
    public void setUp() {
        mBroker = SdkHost.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is set to connected wifi, the condition under which these uploads run.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mSensations = (SensationService) mBroker.getService(ServiceBroker.SERVICE_SENSATION);
        mData = (DataService) mBroker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        mVideo = mData.getVideo("custom:1");
    }

    private int completedRows() {
        // It counts the rows whose end_time is non-null, that is, the completed sensations.
        Cursor cursor = mData.queryForNonNullRows(SensationService.SENSATION_TABLE_NAME, "end_time");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** A download (40) and then a play (39) of the same video, both begun and completed. */
    private void recordDownloadAndPlay() {
        String id = mVideo.getVideo_id();
        // Each sensation is begun and then completed under the video id, which gives two completed
        // rows.
        mSensations.beginSensation(new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_DOWNLOAD_EVENT)
                .addLocalId(mVideo.getLocalId()), id);
        mSensations.completeSensationUsingBuilder(new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_DOWNLOAD_EVENT)
                .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.VIDEO_ID, id).addLocalId(mVideo.getLocalId()), id);
        mSensations.beginSensation39(mVideo);
        // Two WATCH_DATA entries build an array, and the upload test expects them back as [7.029,
        // 0.5] in this order.
        mSensations.completeSensationUsingBuilder(new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT)
                .addField(SensationBuilder.ISDK_VIDEO_PLAY.VIDEO_ID, id).addLocalId(mVideo.getLocalId())
                .addArrayField(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_DATA, 7.029)
                .addArrayField(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_DATA, 0.5), id);
        assertEquals(2, completedRows());
    }

    @Test
    public void uploadsCompletedSensationsOnWifiAndDeletesThem() {
        recordDownloadAndPlay();
        int before = SdkHost.backend().sensations().size();
        mSensations.uploadSensations(false);
        // The deleted rows show that the upload was answered successfully.
        assertTrue("rows kept", SdkHost.waitFor(() -> completedRows() == 0, WAIT));

        Map<Object, Map<String, Object>> byType = new HashMap<>();
        // Only this upload's new entries for this video are kept, indexed by event type; a later
        // entry of the same type replaces an earlier one.
        for (Map<String, Object> sensor : SdkHost.backend().sensations().subList(before, SdkHost.backend().sensations().size())) {
            if (mVideo.getVideo_id().equals(sensor.get("video_id"))) {
                byType.put(sensor.get("event_type"), sensor);
            }
        }
        assertTrue("download sensation kept its type", byType.containsKey(40));
        assertEquals(Arrays.asList(7.029, 0.5), byType.get(39).get("watch_data"));
        // After the upload, the video gets a conversion id above 0.
        assertTrue(SdkHost.waitFor(() -> mData.getVideo(mVideo.getVideo_id()).getConversionId() > 0, WAIT));
    }

    @Test
    public void sensationCompletedDuringUploadIsKept() {
        recordDownloadAndPlay();
        synchronized (SdkHost.backend()) { // the backend answers once this block ends
            mSensations.uploadSensations(false);
            // This sensation is recorded while the backend is held, so it completes after the
            // upload was sent and is not among the rows the answer deletes.
            mSensations.recordSensation(new HashMap<String, Object>(), SHOWN);
        }
        assertTrue(SdkHost.waitFor(() -> completedRows() <= 1, WAIT));
        // Waiting for at most one row and then asserting exactly one shows that the two uploaded
        // rows went and the late row stayed.
        assertEquals(1, completedRows());
        mSensations.purge();
    }

    @Test
    public void errorAnswerKeepsTheRows() {
        ((IncomingPreferencesSDK) mBroker.getService(ServiceBroker.SERVICE_PREFS)).setAccessToken("unknown-token");
        recordDownloadAndPlay();
        // awaitEvent runs the upload and returns the payload of SENSATION_UPLOAD_FAILED.
        ErrorResponse error = (ErrorResponse) SdkHost.awaitEvent(HttpRestClient.ServiceSensation.SERVICE_SENSATION, HttpRestClient.ServiceSensation.SENSATION_UPLOAD_FAILED, () -> mSensations.uploadSensations(false), WAIT);
        assertNotNull(error);
        assertEquals(401, error.getStatusCode());
        assertEquals(2, completedRows());
        mSensations.purge();
    }
}
