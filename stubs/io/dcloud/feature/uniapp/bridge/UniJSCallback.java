// Stand-in for the uni-app host: a JavaScript callback that the host hands to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
