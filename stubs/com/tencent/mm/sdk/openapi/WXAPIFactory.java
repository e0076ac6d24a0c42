/* Stand-in for the WeChat SDK (com.tencent.mm.sdk) WXAPIFactory, together with a plain stand-in of the
 * WeChat app itself: there is no WeChat app on this machine, so an auth request is answered here for
 * the WeChat user signed in on the "phone" (SIGNED_IN_USER). As WeChat does, the answer goes to the
 * calling app's <package>.wxapi.WXEntryActivity, carrying a one-time code that the WeChat server
 * stand-in (standin.WechatServer) exchanges for the user's openid. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class WXAPIFactory {
	public static String SIGNED_IN_USER = "wechat-user";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {
		private static final String TAG = "WXApi";
		private final Context mContext;
		private String mAppId;

		WXApi(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			return appId != null;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (mAppId == null || req.getType() != SendAuth.COMMAND_SENDAUTH) {
				return false;
			}
			SendAuth.Req auth = (SendAuth.Req) req;
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.state = auth.state;
			if (SIGNED_IN_USER == null) {
				resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
			} else {
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				String grant = mAppId + ":" + SIGNED_IN_USER + ":" + UUID.randomUUID();
				resp.code = Base64.encodeToString(grant.getBytes(StandardCharsets.UTF_8),
						Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			}
			Bundle bundle = new Bundle();
			resp.toBundle(bundle);
			String pkg = mContext.getPackageName();
			Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(intent);
			} catch (Exception e) {
				Log.w(TAG, "no WXEntryActivity: " + e);
				return false;
			}
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getExtras() == null) {
				return false;
			}
			Bundle bundle = intent.getExtras();
			if (bundle.getInt("_wxapi_command_type", 0) != SendAuth.COMMAND_SENDAUTH
					|| !bundle.containsKey("_wxapi_baseresp_errcode")) {
				return false;
			}
			handler.onResp(new SendAuth.Resp(bundle));
			return true;
		}
	}
}
