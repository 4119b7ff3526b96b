// Stand-in for the AppLovin MAX SDK: the base class of custom network adapters. A network declares
// the formats it serves by implementing their adapter interfaces.
package com.applovin.mediation.adapters;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class MediationAdapterBase implements MaxAdapter {
    /**
     * The sdk argument is dropped in this stub, unlike MAX, whose base class keeps it for the
     * adapter.
     */
    public MediationAdapterBase(AppLovinSdk sdk) {
    }

    protected static String mediationTag() {
        return "AppLovinSdk_" + AppLovinSdk.VERSION;
    }

    /** Fetches and decodes the image at url on a thread of its own. */
    protected Future<Drawable> createDrawableFuture(String url, Resources resources) {
        FutureTask<Drawable> task = new FutureTask<>(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
            }
        });
        new Thread(task).start();
        return task;
    }
}
