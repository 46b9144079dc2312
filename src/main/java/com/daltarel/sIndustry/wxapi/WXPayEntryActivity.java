package com.daltarel.sIndustry.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付回调接收
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
