package cn.tellarel.bean;

/** A ticker item of the recent updates. */
public class RecentUpdateItemBean {
	/**
	 * The icon shown beside the item's name in the ticker.
	 */
	public String icon;
	public String name;
}
