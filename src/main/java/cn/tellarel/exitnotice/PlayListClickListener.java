/*
 * Click handler that plays the captured media item's play URL through the exit dialog.
 */
package cn.tellarel.exitnotice;

import android.view.View;

import cn.tellarel.proto.MediaItem;

final class PlayListClickListener implements android.view.View.OnClickListener {

	final ExitNoticeDialog dialog;
	final MediaItem item;
	
	PlayListClickListener(ExitNoticeDialog dialog, MediaItem item) {
		this.dialog = dialog;
		this.item = item;
	}
	
	@Override
	public void onClick(View v) {
		// The URL is read from the item at click time, not at construction.
		dialog.playSource(item.getPlayInfo().getPlayUrl());
		
	}

}
