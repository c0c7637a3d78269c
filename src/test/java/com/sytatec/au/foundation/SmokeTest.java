package com.sytatec.au.foundation;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void manifest() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("com.sytatec.pvn", c.getPackageName());
        c.getPackageManager().getServiceInfo(new ComponentName(c, com.sytatec.au.sdk.push.PushVideoService.class), 0);
    }
}
