/*
 * Handler for an ExitNoticeDialog that acts on two message codes. Code 999 requests user info for
 * the stored user code, but only while the dialog is shown. Code 1000 puts the bitmap carried by
 * the message into the dialog's QR image and reveals wxImage.
 */
package cn.tellarel.exitnotice;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.tellarel.cloudbox.Cloudbox;

import net.tsz.afinal.FinalHttp;

import org.cocos2dx.lib.Cocos2dxHelper;

final class ExitNoticeHandler extends Handler {
	final ExitNoticeDialog owner;

	ExitNoticeHandler(ExitNoticeDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 999:
			// request user info while the notice is shown
			if (owner.shown) {
				String userCode = Cocos2dxHelper.getStringForKey("user_ucode",
						"");
				UserIdCallback userIdCallback = new UserIdCallback(owner);
				String url = Cloudbox.SERVER + "user/userInfo?ucode=%s";
				String userIdUrl = String.format(url, userCode);
				FinalHttp finalHttp = new FinalHttp();
				finalHttp.get(userIdUrl, userIdCallback);
			}
			break;
		// Unlike 999, this case does not check shown.
		case 1000:
			// show login qr code
			Bitmap wxQRBitmap = (Bitmap) msg.obj;
			owner.wxImage.setVisibility(View.VISIBLE);
			owner.qrImage.setImageBitmap(wxQRBitmap);
			break;
		}
	}
}
