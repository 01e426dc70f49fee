package com.melrolor.sdk.openapi.newly;

import com.melrolor.sdk.api.base.SdkCallback;

/**
 * 回调函数
 */
public interface GZYXSDKCallback extends SdkCallback {


}
