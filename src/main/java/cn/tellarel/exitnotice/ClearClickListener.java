/*
 * Click handler that asks the exit dialog to play with a null source.
 */
package cn.tellarel.exitnotice;

import android.view.View;

final class ClearClickListener implements android.view.View.OnClickListener {

	final ExitNoticeDialog dialog;

	ClearClickListener(ExitNoticeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.playSource(null);

	}

}
