// Stand-in for the uni-app host: the page instance that the host creates and hands to each module.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public abstract class AbsSDKInstance {
    private final Context context;

    protected AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Gives a global event to the host that created this instance, which passes it on to the pages. */
    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
