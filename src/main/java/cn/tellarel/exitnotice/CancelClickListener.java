/*
 * Click listener that hides its ExitNoticeDialog and clears its shown flag, whichever view is
 * clicked.
 */
package cn.tellarel.exitnotice;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final ExitNoticeDialog owner;

	CancelClickListener(ExitNoticeDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(View v) {
		owner.hide();
	}
}
