package com.melrolor.ysmtj.wxapi;

import com.melrolor.sdk.wxapi.WXBasePayEntryActivity;

/**
 * 微信分享，登录入口类
 */
public class WXEntryActivity extends WXBasePayEntryActivity {}
