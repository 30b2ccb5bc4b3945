/*
 * Starts the loading image's background animation when posted; that background must be an
 * AnimationDrawable, or the cast throws.
 */
package cn.tellarel.exitnotice;

import android.graphics.drawable.AnimationDrawable;

final class AnimationStartRunnable implements Runnable {
	final LoadingView owner;
	
	AnimationStartRunnable(LoadingView owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		((AnimationDrawable) owner.loadingImage.getBackground()).start();

	}
}
