package cn.tellarel.utils;

import android.content.Context;

import cn.tellarel.callback.RequestCallback;
import cn.tellarel.cloudbox.Cloudbox;

import java.net.URLEncoder;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/** The app's server addresses. */
public final class ApiUrls {
	private static HttpClient httpClient;

	/** Reports a play url that failed (fire and forget). */
	public static void reportPlayError(Context c, String meid, String name, int site, String playUrl, int reason) {
		try {
			// String.valueOf turns a null name into "null" instead of throwing.
			String url = Cloudbox.SERVER + "media/playerror?meid=" + URLEncoder.encode(meid, "UTF-8")
					+ "&name=" + URLEncoder.encode(String.valueOf(name), "UTF-8") + "&site=" + site
					+ "&url=" + URLEncoder.encode(playUrl, "UTF-8") + "&reason=" + reason;
			// No callback, so the reply is ignored.
			new FinalHttp().get(url, (AjaxCallBack) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The play-count address; callers append ?meid=..&num=.. */
	public static String playTimesUrl() {
		return Cloudbox.SERVER + "media/playtimes";
	}

	/** The address that fetches a fresh play url, with [meid] [site] [edition] [quality] to fill in. */
	public static String playUrlTemplate() {
		return Cloudbox.SERVER + "media/playurl?meid=[meid]&site=[site]&edition=[edition]&quality=[quality]";
	}

	/** Fetches the remote-install page (JSON whose "message" is the page) and hands the body on. */
	public static void requestHtml(RequestCallback cb) {
		requestPage(Cloudbox.SERVER + "remote/install.json", cb);
	}

	/** The same for the TV variant of the page. */
	public static void requestTvHtml(RequestCallback cb) {
		requestPage(Cloudbox.SERVER + "remote/install_tv.json", cb);
	}

	/**
	 * Only a success reaches cb, with the raw body cast to String; on failure cb is never called.
	 */
	private static void requestPage(String url, final RequestCallback cb) {
		new FinalHttp().get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object body) {
				cb.onHtmlMessage((String) body);
			}
		});
	}

	/** A shared client for image fetches. */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}
}
