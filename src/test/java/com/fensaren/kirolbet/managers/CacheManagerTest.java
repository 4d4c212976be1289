/*
 * Checks that CacheManager.clearExpiredCaches expires a still-fresh competition cache and an image
 * cache list, and deletes the image file that list names. The test first writes all three for
 * community "1" and the saved language, and confirms the competition is not yet expired before
 * clearing.
 */
package com.fensaren.kirolbet.managers;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;

import static org.junit.Assert.*;

/** The core layer's cache expiries: clearing the caches makes the cached competitions and images expire. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void clearedCachesReportExpiredAndDropTheCachedImages() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        PrefsHelper.saveString("idComunidad", "1", ctx);
        String lang = LocaleManager.getSavedLanguage(ctx);
        // The key joins community "1" and the saved language, as the image list name does. The
        // expiry is one minute ahead, so the check before clearing sees it as fresh.
        PrefsHelper.saveLong("caducidadCompeticiones_1_" + lang, System.currentTimeMillis() + 60000, ctx);
        try (FileWriter list = new FileWriter(ctx.getFilesDir() + "/image_cache_1_" + lang + ".json")) {
            list.write("[{\"UrlImagen\":\"/img/promo_futbol.png\"}]");
        }
        ctx.openFileOutput("promo_futbol.png", 0).close();
        assertFalse(CacheManager.isCompetitionExpired("Competiciones", ctx));

        CacheManager.clearExpiredCaches(ctx);

        assertTrue(CacheManager.isCompetitionExpired("Competiciones", ctx));
        assertTrue(CacheManager.isKeyExpired("image_cache_1_" + lang + ".json", ctx));
        // The image file is found through the "UrlImagen" entry in the list, by its last path
        // segment.
        assertFalse(ctx.getFileStreamPath("promo_futbol.png").exists());
    }
}
