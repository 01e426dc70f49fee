package com.melrolor.sdk.openapi.newly;

import com.melrolor.sdk.api.base.SdkApi;

/**
 * sdk接口类
 */
public interface GZYXSDKAPI extends SdkApi {

}
