/*
 * Handles the WeChat side of login. weixinLogin sends an OAuth request through the WeChat SDK.
 * loginBack takes the returned code, exchanges it for an access token and openid via getLoginCode,
 * then fetches the profile JSON via getUserInfo. Both HTTP helpers build a new client from
 * getHttpClient, POST to a URL passed through SuperDataMan.serverUrl, read the body as a string
 * and shut the connection manager down in finally. Any failure yields an empty string instead of
 * an exception.
 */
package com.tormevex.rtool.login;

import com.tormevex.rtool.common.HttpResponseInput;
import com.tormevex.rtool.common.StreamUtil;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

	/**
	 * 调用微信登陆
	 */
	public static void weixinLogin(IWXAPI api) {
		// Exceptions from building or sending the request are only printed, so the caller gets no
		// failure signal.
		try {
			SendAuth.Req req = new SendAuth.Req();
			// snsapi_userinfo is the WeChat OAuth scope that allows reading the user's profile.
			req.scope = "snsapi_userinfo";
			req.state = "ahhahahha-duoting";
			api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the profile JSON string or "". If getLoginCode fails it returns "", and new
	 * JSONObject("") throws JSONException, which is caught; a response without access_token or
	 * openid fails the same way.
	 */
	public static String loginBack(String code) {
		String userInfo = "";

		try {
			String loginCode = getLoginCode(code);
			JSONObject object = new JSONObject(loginCode);
			String access_token = object.getString("access_token");
			String openid = object.getString("openid");
			userInfo = LoginUtils.getUserInfo(access_token, openid);
		} catch (JSONException e) {
		}

		return userInfo;
	}

	public static String getLoginCode(String code) {
		// App id, secret key, the login code and grant type are sent as query parameters; the
		// request carries no body.
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
				+ UserConfig.WX_APP_ID
				+ "&secret="
				+ UserConfig.WX_SECRET_KEY
				+ "&code=" + code + "&grant_type=authorization_code";

		String result = "";

		HttpPost httpRequest = null;
		// Each call builds its own client, so the shutdown in finally releases only this call's
		// connections.
		DefaultHttpClient client = LoginUtils.getHttpClient();
		try {
			httpRequest = new HttpPost(SuperDataMan.serverUrl(url));
			httpRequest.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");

			HttpResponse httpResponse = client.execute(
					httpRequest);
			// Reads the whole response body into a string, whatever the status code.
			result = StreamUtil.read(new HttpResponseInput(httpResponse));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the client is never reused after this method.
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	public static String getUserInfo(String accessToken, String openId) {
		// Builds the profile request from the token and openid returned by getLoginCode.
		String url = "https://api.weixin.qq.com/sns/userinfo?access_token="
				+ accessToken + "&openid=" + openId;

		String result = "";

		HttpPost httpRequest = null;
		DefaultHttpClient client = LoginUtils.getHttpClient();
		try {
			httpRequest = new HttpPost(SuperDataMan.serverUrl(url));
			httpRequest.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");

			HttpResponse httpResponse = client.execute(
					httpRequest);
			result = StreamUtil.read(new HttpResponseInput(httpResponse));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Builds an HTTP/1.1 client with an ISO-8859-1 default content charset, expect-continue, and
	 * 10000 ms limits for getting a pooled connection, connecting and reading. Port 80 is
	 * registered for http and 443 for https over a thread-safe connection manager. If any step
	 * throws, a default-configured client is returned instead.
	 */
	public synchronized static DefaultHttpClient getHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
			HttpProtocolParams.setUseExpectContinue(params, true);

			ConnManagerParams.setTimeout(params, 10000);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

}
