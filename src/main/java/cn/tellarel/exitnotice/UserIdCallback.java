/*
 * Handles the user-ID poll response for the exit dialog. Code 0, a parse error or a request
 * failure schedules message 999 on the dialog's handler after 5 s. Any other code stores
 * result.uid in the dialog and under "user_id" via Cocos2dxHelper.
 */
package cn.tellarel.exitnotice;

import net.tsz.afinal.http.AjaxCallBack;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

final class UserIdCallback extends AjaxCallBack {
	final ExitNoticeDialog dialog;

	UserIdCallback(ExitNoticeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSuccess(Object obj) {
		super.onSuccess(obj);
		JSONObject json;
		try {
			json = new JSONObject((String) obj);
			int code = json.getInt("code");
			// Only a nonzero code ends the rescheduling, and only if result.uid parses; otherwise
			// the catch reschedules as well.
			if (code == 0) {
				dialog.handler.sendEmptyMessageDelayed(999, 5 * 1000);
			} else {
				JSONObject result = json.getJSONObject("result");
				dialog.userId = result.getString("uid");
				Cocos2dxHelper.setStringForKey("user_id", dialog.userId);
			}

		} catch (Exception e) {
			e.printStackTrace();
			dialog.handler.sendEmptyMessageDelayed(999, 5 * 1000);
		}

	}

	@Override
	public void onFailure(Throwable throwable, int errorNo, String message) {
		super.onFailure(throwable, errorNo, message);
		dialog.handler.sendEmptyMessageDelayed(999, 5 * 1000);
	}
}
