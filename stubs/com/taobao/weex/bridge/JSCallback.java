// Stand-in for the uni-app host: a JavaScript callback that the host hands to a module method.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
