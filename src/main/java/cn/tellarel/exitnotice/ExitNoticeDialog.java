/*
 * Runs an exit panel inside the player activity. The constructor binds the panel's views by
 * resource name. It then fills up to four person buttons and four picture slots from the page's
 * "person" and "relates" sections. If neither section yields items, it falls back to a
 * per-category recent-update list stored as JSON in Cocos2dx local storage. hasContent records
 * whether either source produced items and is read through isContentReady. show and hide toggle
 * the panel and the shown flag, which ExitNoticeHandler checks before requesting user info, and
 * playSource passes a chosen url to the owning PlayerActivity.
 */
package cn.tellarel.exitnotice;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tellarel.bean.RecentDetailBean;
import cn.tellarel.bean.RecentUpdateBean;
import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.cloudbox.StatsHelper;
import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.Logger;
import cn.tellarel.player.PlayerActivity;
import cn.tellarel.proto.MediaItem;
import cn.tellarel.proto.PageData;
import cn.tellarel.proto.PageGroup;
import cn.tellarel.proto.PageSection;
import cn.tellarel.utils.ResourceUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

public final class ExitNoticeDialog {
	/**
	 * Must be a PlayerActivity, because playSource casts it to one.
	 */
	Activity activity;

	// layout
	RelativeLayout exitNoticeLayout;
	private LinearLayout buttonLayout;
	private LinearLayout personLayout;
	private LinearLayout person1Layout;
	private LinearLayout person2Layout;
	private LinearLayout person3Layout;
	private LinearLayout person4Layout;
	private LinearLayout pic1Layout;
	private LinearLayout pic2Layout;
	private LinearLayout pic3Layout;
	private LinearLayout pic4Layout;
	/**
	 * qrView and personAndPicView are swapped by showLoginQrCode and swapped back by show, so only
	 * one of the two is visible at a time.
	 */
	View qrView;
	View personAndPicView;
	ImageView qrImage;

	// button
	private Button jifenButton;
	private ImageView jifenLine1;
	private ImageView jifenLine2;
	ImageView wxImage;
	private Button exitPlayerButton;
	private Button cancelButton;
	private Button person1Button;
	private Button person2Button;
	private Button person3Button;
	private Button person4Button;
	private TextView pic1Text;
	private TextView pic2Text;
	private TextView pic3Text;
	private TextView pic4Text;
	private TextView personNotice;
	private TextView picNotice;
	private ImageView pic1Image;
	private ImageView pic2Image;
	private ImageView pic3Image;
	private ImageView pic4Image;

	// data
	private PageData pageData;
	private String category;
	private FinalBitmap imageLoader;
	/**
	 * Stays false unless page items or a non-empty recent list for the category were found.
	 */
	private boolean hasContent;
	/**
	 * Set only by show and hide; ExitNoticeHandler skips the user-info request while this is
	 * false.
	 */
	boolean shown;
	/**
	 * Filled once by loadPageInfo and never cleared; only the first four entries of each list are
	 * displayed.
	 */
	private ArrayList<MediaItem> personItems = new ArrayList<MediaItem>();
	private ArrayList<MediaItem> relateItems = new ArrayList<MediaItem>();
	/**
	 * Refreshed from Cocos2dx storage on each refreshJifenVisibility call; empty when no user is
	 * stored.
	 */
	String userId;

	// user info and QR code messages
	Handler handler = new ExitNoticeHandler(this);

	/**
	 * Every view looked up here must exist in the activity's current layout, since several are
	 * used at once (wxImage, jifenButton, the exit and cancel buttons) and the rest are used later
	 * without null checks.
	 */
	public ExitNoticeDialog(Activity activity, PageData pageData,
			String category, FinalBitmap imageLoader) {
		this.activity = activity;
		this.pageData = pageData;
		this.category = category;
		this.imageLoader = imageLoader;

		exitNoticeLayout = (RelativeLayout) activity.findViewById(ResourceUtil
				.getId(activity, "relExitNotice"));
		buttonLayout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linBtn"));
		personLayout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPerson"));
		person1Layout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPerson1"));
		person2Layout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPerson2"));
		person3Layout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPerson3"));
		person4Layout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPerson4"));
		pic1Layout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPic1"));
		pic2Layout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPic2"));
		pic3Layout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPic3"));
		pic4Layout = (LinearLayout) activity.findViewById(ResourceUtil.getId(
				activity, "linPic4"));
		qrView = activity.findViewById(ResourceUtil.getId(activity, "relQR"));
		personAndPicView = activity.findViewById(ResourceUtil.getId(activity,
				"relPersonAndPic"));
		qrImage = (ImageView) activity.findViewById(ResourceUtil.getId(activity,
				"ivQR"));
		jifenButton = (Button) activity.findViewById(ResourceUtil.getId(activity,
				"btnJifen"));
		jifenLine1 = (ImageView) activity.findViewById(ResourceUtil.getId(activity,
				"ivLineJifen1"));
		jifenLine2 = (ImageView) activity.findViewById(ResourceUtil.getId(activity,
				"ivLineJifen2"));
		wxImage = (ImageView) activity.findViewById(ResourceUtil.getId(activity,
				"ivWx"));
		// Hidden until ExitNoticeHandler receives a QR bitmap and makes it visible.
		wxImage.setVisibility(View.GONE);
		jifenButton.setOnClickListener(new ReloadClickListener(this));

		exitPlayerButton = (Button) activity.findViewById(ResourceUtil.getId(
				activity, "tvExitPlayer"));
		exitPlayerButton.setOnClickListener(new ClearClickListener(this));

		cancelButton = (Button) activity.findViewById(ResourceUtil.getId(activity,
				"tvCancel"));
		cancelButton.setOnClickListener(new CancelClickListener(this));

		person1Button = (Button) activity.findViewById(ResourceUtil.getId(
				activity, "tvPerson1"));
		person2Button = (Button) activity.findViewById(ResourceUtil.getId(
				activity, "tvPerson2"));
		person3Button = (Button) activity.findViewById(ResourceUtil.getId(
				activity, "tvPerson3"));
		person4Button = (Button) activity.findViewById(ResourceUtil.getId(
				activity, "tvPerson4"));

		pic1Text = (TextView) activity.findViewById(ResourceUtil.getId(activity,
				"tvPic1"));
		pic2Text = (TextView) activity.findViewById(ResourceUtil.getId(activity,
				"tvPic2"));
		pic3Text = (TextView) activity.findViewById(ResourceUtil.getId(activity,
				"tvPic3"));
		pic4Text = (TextView) activity.findViewById(ResourceUtil.getId(activity,
				"tvPic4"));

		personNotice = (TextView) activity.findViewById(ResourceUtil.getId(
				activity, "tvPersonNotice"));
		picNotice = (TextView) activity.findViewById(ResourceUtil.getId(activity,
				"tvPicNotice"));

		pic1Image = (ImageView) activity.findViewById(ResourceUtil.getId(activity,
				"ivPic1"));
		pic2Image = (ImageView) activity.findViewById(ResourceUtil.getId(activity,
				"ivPic2"));
		pic3Image = (ImageView) activity.findViewById(ResourceUtil.getId(activity,
				"ivPic3"));
		pic4Image = (ImageView) activity.findViewById(ResourceUtil.getId(activity,
				"ivPic4"));

		// read pageData, relates and actors
		loadPageInfo();
		// Page items take priority: recent updates are read only when both lists are empty.
		if (relateItems.size() > 0 || personItems.size() > 0) {
			hasContent = true;
			// no actors: hide the person row
			if (personItems.size() == 0) {
				// Runs before bindItemViews, so when there are fewer than four relates,
				// bindItemViews still hides the fourth slot after this makes it visible.
				showRecentLayout();
			}
			// With persons but no relates, the picture notice is hidden here and bindItemViews
			// hides all four picture slots.
			if (relateItems.size() == 0) {
				picNotice.setVisibility(View.GONE);
			}

			// populate page info
			bindItemViews();
		} else {
			// read recent updates
			loadRecentUpdates();
		}

		// hide jifen if logged in
		refreshJifenVisibility();
	}

	/**
	 * Maps slot 0..3 to its view; any other index returns null, which every caller checks.
	 */
	private ImageView getPicImage(int index) {
		ImageView image = null;
		switch (index) {
		case 0:
			image = pic1Image;
			break;
		case 1:
			image = pic2Image;
			break;
		case 2:
			image = pic3Image;
			break;
		case 3:
			image = pic4Image;
			break;
		}
		return image;
	}

	private TextView getPicText(int index) {
		TextView text = null;
		switch (index) {
		case 0:
			text = pic1Text;
			break;
		case 1:
			text = pic2Text;
			break;
		case 2:
			text = pic3Text;
			break;
		case 3:
			text = pic4Text;
			break;
		}
		return text;
	}

	private LinearLayout getPicLayout(int index) {
		LinearLayout layout = null;
		switch (index) {
		case 0:
			layout = pic1Layout;
			break;
		case 1:
			layout = pic2Layout;
			break;
		case 2:
			layout = pic3Layout;
			break;
		case 3:
			layout = pic4Layout;
			break;
		}
		return layout;
	}

	// hide the notice and let the player switch to the given source
	void playSource(String url) {
		// The stat is recorded only for a non-empty url, but the panel is hidden and the url is
		// handed over either way, even when it is empty.
		if (DeviceUtils.isNotEmpty(url)) {
			StatsHelper.recordEvent(activity, "click_recommend");
		}
		exitNoticeLayout.setVisibility(View.GONE);
		// The url goes into a static field on PlayerActivity, which the home screen plays after
		// the player exits, so the activity must be a PlayerActivity.
		PlayerActivity.currentPlayUrl = url;
		((PlayerActivity) activity).exitToCloud();
	}

	void requestUserInfo() {
		// The message is handled on the looper that the handler was created with; the request is
		// sent only if the panel is still shown when message 999 is processed.
		handler.sendEmptyMessage(999);
	}

	// switch to the QR view and request the WeChat login QR code
	void showLoginQrCode() {
		qrView.setVisibility(View.VISIBLE);
		personAndPicView.setVisibility(View.GONE);
		String bdid = DeviceUtils.getDeviceId2(activity);
		// Falls back to an empty user code, and the request is still sent with an empty ucode
		// parameter.
		String userCode = Cocos2dxHelper.getStringForKey("user_ucode", "");
		QrCodeCallback qrCodeCallback = new QrCodeCallback(this);
		// The two %s placeholders take bdid and then ucode; the response goes to qrCodeCallback.
		new FinalHttp().get(String.format(Cloudbox.SERVER
				+ "weixintv/loginqrcode?format=json&bdid=%s&ucode=%s", bdid,
				userCode), qrCodeCallback);
	}

	/**
	 * Sections with any id other than "person" or "relates" are ignored. From "person", only items
	 * whose title equals the given literal are kept; from "relates", every item except those with
	 * the given title is kept. For example, a relates group with five items, one carrying that
	 * title, adds four.
	 */
	private void loadPageInfo() {
		if (pageData == null) {
			hasContent = false;
		} else {
			for (PageSection section : pageData.getSectionsList()) {
				String sectionId = section.getId();
				Logger.debug("devlog", "     page info    id---->" + sectionId);
				if ("person".equals(sectionId)) {
					for (PageGroup group : section.getGroupsList()) {
						List<MediaItem> items = group.getItemsList();
						for (MediaItem item : items) {
							Logger.debug("devlog", "     subtitle    ---->"
									+ item.getSubtitle());
							if ("演员".equals(item.getTitle())) {
								personItems.add(item);
							}
						}
					}
				} else if ("relates".equals(sectionId)) {
					for (PageGroup group : section.getGroupsList()) {
						List<MediaItem> items = group.getItemsList();
						for (MediaItem item : items) {
							if (!"更多".equals(item.getTitle())) {
								relateItems.add(item);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each of the four slots is filled from the list entry at the same index, and list.get's
	 * IndexOutOfBoundsException marks a slot as unused. With 2 persons and 5 relates: person slots
	 * 0 and 1 get text and listeners, person layouts 2 and 3 are hidden, all four picture slots
	 * are filled, and the fifth relate is never shown.
	 */
	private void bindItemViews() {
		for (int i = 0; i < 4; i++) {
			try {
				MediaItem item = personItems.get(i);
				TextView view = null;
				switch (i) {
				case 0:
					view = person1Button;
					break;
				case 1:
					view = person2Button;
					break;
				case 2:
					view = person3Button;
					break;
				case 3:
					view = person4Button;
					break;
				}
				// The switch covers i from 0 to 3, so view is only null if the layout lookup
				// returned null.
				if (view != null) {
					view.setText(item.getSubtitle());
					view.setOnClickListener(new PlaySourceClickListener(this,
							item));
				}
			} catch (IndexOutOfBoundsException e) {
				// hide unused person view
				LinearLayout layout = null;
				switch (i) {
				case 0:
					layout = person1Layout;
					break;
				case 1:
					layout = person2Layout;
					break;
				case 2:
					layout = person3Layout;
					break;
				case 3:
					layout = person4Layout;
					break;
				}
				if (layout != null) {
					layout.setVisibility(View.GONE);
				}
			}

			try {
				MediaItem item = relateItems.get(i);
				// set pic title
				TextView view = getPicText(i);
				if (view != null) {
					view.setText(item.getTitle());
				}
				// set pic image
				ImageView image = getPicImage(i);
				if (image != null && imageLoader != null) {
					// Needs item.getImage() to be non-null; only IndexOutOfBoundsException is
					// caught here.
					imageLoader.display(image, item.getImage().getUrl());
				}
				// set pic layout click
				LinearLayout layout = getPicLayout(i);
				if (layout != null) {
					layout.setOnClickListener(new PlayListClickListener(this,
							item));
				}
			} catch (IndexOutOfBoundsException e) {
				// hide unused pic view
				LinearLayout layout = getPicLayout(i);
				if (layout != null) {
					layout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Each failure path (no stored bytes, blank text, parse error, unknown category, empty list)
	 * sets hasContent to false and leaves the views unchanged.
	 */
	private void loadRecentUpdates() {
		byte[] result = Cocos2dxLocalStorage.getByteItem("recent_update");

		if (result == null) {
			// have no recent updates
			hasContent = false;
		} else {
			// Decodes with the platform default charset.
			String recentUpdate = new String(result);
			if (DeviceUtils.isNotEmpty(recentUpdate)) {
				// parse recent updates, if failed, report no content
				ArrayList<RecentDetailBean> recentList = null;
				// Any exception, including a NullPointerException from a missing tlist, ends the
				// method with no content.
				try {
					Gson gson = new Gson();
					RecentUpdateBean recentUpdateBean = gson.fromJson(
							recentUpdate, RecentUpdateBean.class);
					// For a category not listed below, recentList stays null and is reported as no
					// content.
					if ("baiduYun".equals(category)) {
						recentList = recentUpdateBean.tlist.baiduYun;
					} else if ("movie".equals(category)) {
						recentList = recentUpdateBean.tlist.movie;
					} else if ("teleplay".equals(category)) {
						recentList = recentUpdateBean.tlist.teleplay;
					} else if ("variety".equals(category)) {
						recentList = recentUpdateBean.tlist.variety;
					} else if ("documentary".equals(category)) {
						recentList = recentUpdateBean.tlist.documentary;
					} else if ("anime".equals(category)) {
						recentList = recentUpdateBean.tlist.anime;
					} else if ("game".equals(category)) {
						recentList = recentUpdateBean.tlist.game;
					}
				} catch (Exception e) {
					hasContent = false;
					return;
				}

				if (recentList == null || recentList.size() == 0) {
					hasContent = false;
					return;
				} else {
					hasContent = true;
				}

				// Called before the slots are filled, so slots past the list's size are still
				// hidden by the loop below. For example, a list of 2 leaves slots 2 and 3,
				// including the fourth slot just made visible, hidden.
				showRecentLayout();
				for (int i = 0; i < 4; i++) {
					try {
						RecentDetailBean item = recentList.get(i);
						// set pic title
						TextView view = getPicText(i);
						if (view != null) {
							view.setText(item.name);
						}
						// set pic image
						ImageView image = getPicImage(i);
						// As in bindItemViews, a slot with no imageLoader gets no image.
						if (image != null && imageLoader != null) {
							imageLoader.display(image, item.img);
						}
						// set pic layout click
						LinearLayout layout = getPicLayout(i);
						if (layout != null) {
							layout.setOnClickListener(new RecentDetailClickListener(
									this, item));
						}
					} catch (IndexOutOfBoundsException e) {
						// hide unused pic view
						LinearLayout layout = getPicLayout(i);
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
					}
				}
			} else {
				hasContent = false;
			}
		}
	}

	/**
	 * Hides the person row and its notice, leaving only the picture row.
	 */
	private void showRecentLayout() {
		personLayout.setVisibility(View.GONE);
		personNotice.setVisibility(View.GONE);
		// show the fourth pic slot
		pic4Layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Only hides the jifen button and lines. Nothing here shows them again, so after a user id has
	 * been found they stay hidden for this dialog.
	 */
	private void refreshJifenVisibility() {
		// get userId
		userId = Cocos2dxHelper.getStringForKey("user_id", "");

		if (DeviceUtils.isNotEmpty(userId)) {
			// hide jifen
			jifenButton.setVisibility(View.GONE);
			jifenLine1.setVisibility(View.GONE);
			jifenLine2.setVisibility(View.GONE);
		}
	}

	/**
	 * Fixed at construction; show and hide do not change it.
	 */
	public final boolean isContentReady() {
		return hasContent;
	}

	/**
	 * Resets the panel to the person/picture view, undoing any switch made by showLoginQrCode, and
	 * checks the login state again.
	 */
	public final void show() {
		exitNoticeLayout.setVisibility(View.VISIBLE);
		shown = true;
		exitPlayerButton.requestFocus();

		// always show person & pic
		personAndPicView.setVisibility(View.VISIBLE);
		qrView.setVisibility(View.GONE);
		refreshJifenVisibility();
	}

	/**
	 * Hides the panel only; the view contents and hasContent are unchanged, so show can redisplay
	 * the same items.
	 */
	public final void hide() {
		exitNoticeLayout.setVisibility(View.GONE);
		shown = false;
	}

	public final boolean isShown() {
		return shown;
	}
}
