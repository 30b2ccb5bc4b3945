/*
 * Builds a horizontal ticker of recently updated items from JSON cached in Cocos2dx local storage.
 * The constructor loads the data once: a title text, then an icon and a name for each item, are
 * added to a LinearLayout. The full width of that layout is measured for ScrollTickerRunnable. The
 * ticker starts two seconds later and is restarted or stopped on each setVisibility call.
 */
package cn.tellarel.exitnotice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tellarel.bean.RecentUpdateBean;
import cn.tellarel.bean.RecentUpdateItemBean;
import cn.tellarel.common.AssetMedia;
import cn.tellarel.common.DeviceUtils;
import cn.tellarel.utils.ResourceUtil;

import com.google.gson.Gson;

import net.tsz.afinal.FinalBitmap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;

public final class RecentUpdateView {

	LinearLayout recentLayout;

	private FinalBitmap imageLoader;
	private RelativeLayout container;
	private Context context;
	private LayoutInflater inflater;
	private RecentUpdateBean recentUpdate;
	private HorizontalScrollView scrollView;
	
	
	
	final Handler handler = new Handler();
	private ImageView playMaskImage;

	/**
	 * This holds the natural width of all ticker items and is set once they are added; the scroll
	 * task wraps around at this offset.
	 */
	int scrollWidth;
	
	private Runnable scrollTask = new ScrollTickerRunnable(this);

	public RecentUpdateView(Context context, int parent, FinalBitmap imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
		Activity activity = (Activity) context;
		container = (RelativeLayout) activity.findViewById(parent);
		playMaskImage = (ImageView) container.findViewById(ResourceUtil.getId(
				activity, "playMaskImageView"));
		recentLayout = (LinearLayout) container.findViewById(ResourceUtil
				.getId(context, "linRecentUpdate"));
		scrollView = (HorizontalScrollView) container.findViewById(ResourceUtil
				.getId(context, "hsv"));
		playMaskImage.setImageDrawable(AssetMedia.createDrawableFromAsset(
				this.context, "v2/movieplaybg/play_tips_bg.png"));
		playMaskImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		inflater = LayoutInflater.from(this.context);
		loadRecentUpdates();
	}
	/***
	 * 创建一个TextView
	 */
	private View createTextItem(String text) {
		int layoutId = ResourceUtil.getLayoutId(context,
				"mask_recent_update_textview");
		TextView tv = (TextView) inflater.inflate(layoutId, null,
				false);
		tv.setText(" " + text);
		return tv;
	}
	/**
	 * 加载最近更新数据
	 */
	private void loadRecentUpdates() {
		// Missing, empty, blank or unparseable data returns early, which leaves the ticker empty
		// and its scroll view untouched.
		byte[] buffer = Cocos2dxLocalStorage
				.getByteItem("recent_update");
		if (buffer ==  null  || buffer.length == 0) {
			return;
		}
		// The bytes are decoded with the platform default charset.
		String data = new String(buffer);
		if (!DeviceUtils.isNotEmpty(data)) {
			return;
		}
		try {
			recentUpdate = new Gson().fromJson(data,
					RecentUpdateBean.class);
		} catch (Exception e) {
			return;
		}
		if (recentUpdate != null && recentUpdate.list != null
				&& recentUpdate.list.size() > 0 
				&& recentUpdate != null) {
			recentLayout.addView(createTextItem(recentUpdate.title
					+ ":        "));
			for (RecentUpdateItemBean item : recentUpdate.list) {
				recentLayout.addView(getIcon(item.icon));
				recentLayout.addView(createTextItem(item.name + "        "));
			}
			// Measuring with 0 specs, which are MeasureSpec.UNSPECIFIED, gives the full unclipped
			// width of all items.
			recentLayout.measure(0, 0);
			scrollWidth = recentLayout.getMeasuredWidth();
			handler.postDelayed(scrollTask, 2 * 1000);
			scrollView.setVisibility(View.VISIBLE);
		}

	}
	
	public int getVisibility() {
		return container.getVisibility();
	}

	public void setVisibility(int visibility) {
		container.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			// Removing first keeps a single pending scroll chain, so repeated VISIBLE calls don't
			// speed up the ticker.
			handler.removeCallbacks(scrollTask);
			handler.postDelayed(scrollTask, 2 * 1000);
		} else {
			handler.removeCallbacks(scrollTask);
		}

	}
	
	private View getIcon(String icon) {
		ImageView iv = new ImageView(context);
		// Without an image loader, the icon stays a blank ImageView.
		if (imageLoader != null) {
			imageLoader.display(iv, icon);
		}
		return iv;
	}

}
