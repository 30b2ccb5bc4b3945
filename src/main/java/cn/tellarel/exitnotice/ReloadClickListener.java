/*
 * Click handler that forwards a click to the exit dialog's showLoginQrCode, with no check or state
 * of its own.
 */
package cn.tellarel.exitnotice;

import android.view.View;

final class ReloadClickListener implements android.view.View.OnClickListener {

	final ExitNoticeDialog dialog;

	ReloadClickListener(ExitNoticeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Starts the login QR code.
		dialog.showLoginQrCode();

	}
}
