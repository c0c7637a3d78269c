package com.sytatec.au.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.sytatec.au.foundation.encodable.EncodableParcelable;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.uiframework.VideoViewPlayer;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.testhost.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationFullTest {

	@Test
	public void notificationOpensThePlayerAndReportsTheDismissal() throws Exception {
		SdkHost.start();
		SdkHost.finishDownloads();
		UnifiedVideoDescriptor video = (UnifiedVideoDescriptor) IncomingApiServiceLocator.getInstance()
				.getDataAccessService().getAllAvailableVideos().get(0);

		Notification notification = new NotificationFull().createNotification(video, RuntimeEnvironment.getApplication());

		assertEquals(video.getTitle(), notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(VideoViewPlayer.class.getName(), open.getComponent().getClassName());
		open.setExtrasClassLoader(EncodableParcelable.class.getClassLoader());
		EncodableParcelable<?> extra = open.getParcelableExtra("video");
		assertEquals(video.getVideo_id(), ((UnifiedVideoDescriptor) extra.getData()).getVideo_id());
		assertEquals("com.sytatec.notif.3", shadowOf(notification.deleteIntent).getSavedIntent().getAction());
	}
}
