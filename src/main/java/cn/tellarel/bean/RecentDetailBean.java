package cn.tellarel.bean;

/** A recently updated title of a category: its name, picture and play url. */
public class RecentDetailBean {
	public String name;
	public String img;
	/**
	 * The url the title is played from.
	 */
	public String url;
}
