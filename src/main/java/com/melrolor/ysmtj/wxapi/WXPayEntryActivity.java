package com.melrolor.ysmtj.wxapi;

import com.melrolor.sdk.wxapi.WXBasePayEntryActivity;

/**
 * 微信支付入口
 */
public class WXPayEntryActivity extends WXBasePayEntryActivity {}
