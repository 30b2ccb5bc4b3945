/*
 * Drives a loading indicator in one of two setups. The Activity constructor finds a loading view
 * and image, which showLoading, hideLoading and the posted AnimationStartRunnable use. The
 * container constructor builds a 24-frame asset animation over a stretched nine-patch background
 * and handles speed text and container visibility. Each constructor sets only its own fields, so
 * hideLoading, showLoading and setContainerVisibility work only after the matching constructor.
 */
package cn.tellarel.exitnotice;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tellarel.common.AssetMedia;
import cn.tellarel.utils.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class LoadingView {
	private View loadingView;
	Context context;
	ImageView loadingImage;
	RelativeLayout container;
	private ImageView bgImage;
	private AnimationDrawable loadingAnimation;
	private TextView speedView;
	private TextView progressView;

	public LoadingView(Activity activity) {
		context = activity;
		loadingView = activity.findViewById(ResourceUtil.getId(activity,
				"playLoadingView"));
		loadingImage = (ImageView) activity.findViewById(ResourceUtil.getId(
				activity, "live_loading_img"));
	}

	public LoadingView(Context context, int parent) {
		this.context = context;
		this.container = (RelativeLayout) ((Activity) context)
				.findViewById(parent);
		bgImage = (ImageView) container.findViewById(ResourceUtil.getId(
				context, "imageBg"));
		loadingImage = (ImageView) container.findViewById(ResourceUtil.getId(
				context, "animationImageView"));
		speedView = (TextView) container.findViewById(ResourceUtil.getId(
				context, "downloadSpeedView"));
		progressView = (TextView) container.findViewById(ResourceUtil.getId(
				context, "progressView"));
		progressView.setVisibility(View.INVISIBLE);
		// Adding 0.5 before the cast rounds to the nearest size: density 1.5 gives 16, and density
		// 2 gives 12.
		speedView.setTextSize((int) (24 / (this.context.getResources()
				.getDisplayMetrics().density) + 0.5f));
		bgImage.setImageBitmap(AssetMedia.loadNinePatchBitmap(this.context,
				"v2/movieplaybg/loading_bg.9.png", 200, 200));
		if (speedView != null) {
			speedView.setVisibility(View.GONE);
		}
		// The container's own background is made fully transparent; the container must have a
		// background, or this throws.
		container.getBackground().setAlpha(0);
		loadAnimationFrames();
		loadingAnimation.start();
	}

	private void loadAnimationFrames() {
		loadingAnimation = new AnimationDrawable();
		for (int i = 1; i <= 24; i++) {
			InputStream is = null;
			String s = String
					.format(Locale.ENGLISH, "v2/loading/loading-%02d.png", i);
			try {

				is = context.getAssets().open(s);

			} catch (IOException e) {
				e.printStackTrace();
			}

			Drawable d = Drawable.createFromStream(is, s);
			// Each of the 24 frames shows for 50 ms, so one loop lasts 1.2 s.
			loadingAnimation.addFrame(d, 50);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		loadingAnimation.setOneShot(false);
		loadingImage.setImageDrawable(loadingAnimation);

	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	public void setSpeedText(int speed) {
		if (speedView != null) {
			speedView.setText(speed + " kb/s");
		}
	}

	public void showLoading(int animationId, boolean autoRefresh) {
		loadingView.setVisibility(View.VISIBLE);
		loadingImage.setBackgroundResource(animationId);
		if (autoRefresh) {
			// Starting is posted to the image's queue rather than done here, so it runs later on
			// the UI thread, after the new background is set.
			loadingImage.post(new AnimationStartRunnable(this));
		}
	}

	public void setContainerVisibility(int visibility) {
		container.setVisibility(visibility);
		// Changing the container's visibility also makes the background image fully transparent.
		bgImage.setAlpha(0f);
	}

}
