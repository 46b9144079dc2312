package com.daltarel.sIndustry.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信回调接收
 */
public class WXEntryActivity extends AbsWXCallbackActivity {}
