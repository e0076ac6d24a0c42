package com.draletra.smart.login;

/**
 * WeChat log-in: the user id that ThirdpartLoginManager.getWeiXinInfo obtains for an auth code goes
 * to the WechatLoginSuccess set with setWechatCallback.
 */
public class WechatLogin {

	public interface WechatLoginSuccess {
		void onWechatLoginSuccess(String openId);
	}
}
