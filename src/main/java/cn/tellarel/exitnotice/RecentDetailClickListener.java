/*
 * Click handler that plays the captured recent-detail bean's URL through the exit dialog.
 */
package cn.tellarel.exitnotice;

import android.view.View;

import cn.tellarel.bean.RecentDetailBean;

final class RecentDetailClickListener implements android.view.View.OnClickListener {
	final ExitNoticeDialog dialog;
	final RecentDetailBean bean;
	
	RecentDetailClickListener(ExitNoticeDialog dialog, RecentDetailBean bean) {
		this.dialog = dialog;
		this.bean = bean;
	}
	
	@Override
	public void onClick(View v) {
		// The bean's url field is read at click time, so a later change to it takes effect.
		dialog.playSource(bean.url);
		
	}
}
