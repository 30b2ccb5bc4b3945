package cn.tellarel.exitnotice;

import net.tsz.afinal.http.AjaxCallBack;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

import cn.tellarel.common.Logger;

final class QrCodeCallback extends AjaxCallBack {
	final ExitNoticeDialog dialog;

	QrCodeCallback(ExitNoticeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSuccess(Object obj) {
		super.onSuccess(obj);
		Logger.debug("libin", " getQRCode() == " + obj);
		JSONObject json;
		try {
			// The response must be a JSON string with both "message" and "ucode"; otherwise
			// nothing is shown and the error is printed.
			json = new JSONObject((String) obj);
			String url = json.getString("message");
			String ucode = json.getString("ucode");
			Cocos2dxHelper.setStringForKey("user_ucode", ucode);
			// The image at the message URL is fetched on a worker thread, and polling for the login
			// starts before the fetch finishes.
			ImageLoadThread thread = new ImageLoadThread(dialog, url);
			thread.start();
			dialog.requestUserInfo();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onFailure(Throwable throwable, int errorNo, String message) {
		super.onFailure(throwable, errorNo, message);
	}
}
