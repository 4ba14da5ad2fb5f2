/*
 * Exposes three methods to the JavaScript side through UniModule. processData and showToast answer
 * through a JSCallback, and they act only when the instance context is an Activity.
 * startKeepAliveService starts KeepService and returns a status string directly.
 */
package com.lansabex.testdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lansabex.keepalive.KeepService;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

public class TestModule extends UniModule {
    /**
     * Holds the callback from the latest processData call; it is overwritten on each call.
     */
    JSCallback jsCallback;

    @JSMethod(uiThread = true)
    public void processData(String src, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            // Also stores the result in path; for example, "abc" yields "abc+(处理完成)".
            jsCallback.invoke(path = src + "+(处理完成)");
        }
    }

    String path = "";

    @JSMethod(uiThread = true)
    public void showToast(String content, JSCallback jsCallback) {
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Toast.makeText(mWXSDKInstance.getContext(), content, Toast.LENGTH_SHORT).show();
            jsCallback.invoke("接收到了");
        }
    }

    @JSMethod(uiThread = false)
    public String startKeepAliveService() {
        // Unlike the other methods, this one has no null or Activity check before using the
        // context.
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, KeepService.class);
        context.startService(intent);
        return "服务运行正常";
    }
}
