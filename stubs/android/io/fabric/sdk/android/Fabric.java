// Stand-in for Fabric (io.fabric.sdk.android, the Fabric SDK, not served here): the entry point the
// Application calls as Fabric.with(context, kits...). It keeps the application context and starts each
// kit with it; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Replaced on every call; Fabric's own with keeps the first instance and ignores later
        // calls.
        singleton = new Fabric(app, Collections.unmodifiableList(Arrays.asList(kits)));
        for (Kit kit : kits) {
            kit.onStart(app);
        }
        return singleton;
    }
}
