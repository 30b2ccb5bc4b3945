package cn.tellarel.bean;

import java.util.ArrayList;

/** The cached "recent_update" JSON: the ticker's title and items, and each category's newest titles. */
public class RecentUpdateBean {
	public String title;
	public ArrayList<RecentUpdateItemBean> list;
	public Categories tlist;

	/**
	 * Each category's newest titles; a list stays null when nothing filled it.
	 */
	public static class Categories {
		public ArrayList<RecentDetailBean> baiduYun, movie, teleplay, variety, documentary, anime, game;
	}
}
