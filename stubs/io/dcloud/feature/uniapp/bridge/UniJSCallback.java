// Stand-in for the uni-app host: a JavaScript callback that the host hands to a module method.
// invoke answers once, and the host then drops the callback; invokeAndKeepAlive keeps it for more answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
