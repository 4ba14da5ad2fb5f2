// Stand-in for the uni-app host: the base class of the modules that JavaScript pages call.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    // Both names hold the host's one instance.
    public AbsSDKInstance mUniSDKInstance;
    public AbsSDKInstance mWXSDKInstance;

    /** The host hands in its instance before it calls the module. */
    public void bindInstance(AbsSDKInstance instance) {
        mUniSDKInstance = instance;
        mWXSDKInstance = instance;
    }
}
