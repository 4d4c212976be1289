/*
 * Sends two channel ids through SubscriptionManager to the URL made of two string resources. It
 * then polls the channels BackendServer records for "test-device" until they match.
 */
package com.fensaren.kirolbet.managers;

import android.app.Application;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.*;

/** Push channel requests through SubscriptionManager and the HTTP layer to the stand-in's push server. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
    }

    @Test
    public void sentChannelsAreRecordedForTheDevice() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        new SubscriptionManager(ctx).sendChannelsRequest(new ArrayList<>(Arrays.asList("5001", "5002")),
                ctx.getString(R.string.host_temporal_GCM) + ctx.getString(R.string.link_suscribir_a_canal_GCM), false, false);
        // Set equality ignores order. The loop polls for up to 100 rounds of 50 ms without idling
        // the main looper.
        Set<String> expected = new LinkedHashSet<>(Arrays.asList("5001", "5002"));
        for (int i = 0; i < 100 && !BackendServer.channelsOf("test-device").equals(expected); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, BackendServer.channelsOf("test-device"));
    }
}
