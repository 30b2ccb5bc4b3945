/*
 * Self-reposting task that scrolls the recent-update row by 1 px every 20 ms until its handler
 * callbacks are removed.
 */
package cn.tellarel.exitnotice;

final class ScrollTickerRunnable implements Runnable {

		final RecentUpdateView owner;
		ScrollTickerRunnable(RecentUpdateView owner) {
			this.owner = owner;
		}
		
		@Override
		public void run() {
			float offset = owner.recentLayout.getScrollX();
			if (owner.scrollWidth <= offset) {
				// With a width of 500, the offset jumps from 500 to -500, so the items re-enter
				// from the right.
				owner.recentLayout.scrollBy(-owner.scrollWidth * 2, 0);
			} else {
				owner.recentLayout.scrollBy(1, 0);
			}
			owner.handler.postDelayed(this, 20);
		}
		
	}
