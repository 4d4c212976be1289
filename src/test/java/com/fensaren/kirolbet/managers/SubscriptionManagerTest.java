package com.fensaren.kirolbet.managers;

import android.app.Application;
import android.os.Looper;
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

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
        CacheManager.saveTimestamp("caducidadSubscriptionHg", 42L, ctx);
        String push = ctx.getString(R.string.host_temporal_GCM);
        new SubscriptionManager(ctx).sendChannelsRequest(new ArrayList<>(Arrays.asList("5001", "5002")),
                push + ctx.getString(R.string.link_suscribir_a_canal_GCM), false, false);
        assertEquals(1, BackendServer.awaitRequests("/push/subscribe", 1, 10000).size());
        assertEquals(new LinkedHashSet<>(Arrays.asList("5001", "5002")), BackendServer.channelsOf("test-device"));

        for (int i = 0; i < 200 && PrefsHelper.getPrefs(ctx).getLong("caducidadSubscriptionHg", -1) != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0L, PrefsHelper.getPrefs(ctx).getLong("caducidadSubscriptionHg", -1));
    }
}
