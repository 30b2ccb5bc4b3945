/*
 * Loads images from assets and formats millisecond durations. loadNinePatchBitmap decodes a
 * nine-patch asset, strips its one-pixel marker border, attaches the chunk that BitmapUtils
 * builds, and draws the result stretched into a new bitmap of the requested size.
 * createDrawableFromAsset loads an asset into a plain Drawable, and formatDuration is a separate
 * clock formatter.
 */
package cn.tellarel.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import cn.tellarel.utils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

public final class AssetMedia {
	/***
	 * 加载assets中的点九图，并按指定尺寸绘制成位图
	 */
	public static Bitmap loadNinePatchBitmap(Context context,
			String assetName, int width, int height) {
		// The target bitmap is created before the try block, so any later failure still returns a
		// blank bitmap of the requested size. A zero or negative width or height throws here,
		// outside the catch.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		try {
			InputStream inputStream = context.getAssets().open(assetName);
			Bitmap bm = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			byte[] chunk = BitmapUtils.buildNinePatchChunk(bm);
			Bitmap ninePatchBitmap = null;
			if (NinePatch.isNinePatchChunk(chunk)) {
				// 去掉四周1像素的标记边，并通过反射写入chunk
				ninePatchBitmap = Bitmap.createBitmap(bm, 1, 1, bm.getWidth() - 2,
						bm.getHeight() - 2);
				// The source is recycled only after the cropped copy exists, because createBitmap
				// reads its pixels.
				bm.recycle();
				Field chunkField = ninePatchBitmap.getClass().getDeclaredField(
						"mNinePatchChunk");
				chunkField.setAccessible(true);
				chunkField.set(ninePatchBitmap, chunk);
			} else {
				ninePatchBitmap = bm;
			}
			NinePatchDrawable ninePatchDrawable = null;
			// With no chunk attached, an empty padding Rect is used; otherwise the padding is read
			// from the chunk.
			if (ninePatchBitmap.getNinePatchChunk() == null) {
				ninePatchDrawable = new NinePatchDrawable(
						context.getResources(), ninePatchBitmap,
						ninePatchBitmap.getNinePatchChunk(), new Rect(), null);
			} else {
				Rect paddingRect = new Rect();
				BitmapUtils.getNinePatchPadding(
						ninePatchBitmap.getNinePatchChunk(), paddingRect);

				ninePatchDrawable = new NinePatchDrawable(
						context.getResources(), ninePatchBitmap,
						ninePatchBitmap.getNinePatchChunk(), paddingRect, null);
			}
			// The bounds span the whole target, so the stretchable areas absorb any difference
			// from the asset's size.
			ninePatchDrawable.setBounds(0, 0, width, height);
			ninePatchDrawable.draw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 从assets加载Drawable
	 * 
	 * @param assetName
	 *            assets中的文件路径
	 * @return Drawable，加载失败时为null
	 */
	public static Drawable createDrawableFromAsset(Context context,
			String assetName) {
		Drawable drawable = null;
		String s = String.format(Locale.ENGLISH, assetName);
		InputStream is = null;
		try {
			is = context.getAssets().open(s);
			drawable = Drawable.createFromStream(is, s);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return drawable;
	}

	/**
	 * 格式化播放时间
	 * 
	 * @param duration
	 *            毫秒
	 * @return HH:MM:ss
	 */
	public static String formatDuration(float duration) {
		if (duration <= 0) {
			duration = 0;
		}

		// Example: 3725000 ms becomes 3725 s, which gives 1 h, 62 − 60 = 2 min and 5 s, so
		// "01:02:05". Negative input is clamped to zero and gives "00:00:00". The hour field is
		// always present.
		duration /= 1000;
		int hours = (int) duration / 3600;
		int minutes = (int) duration / 60 - hours * 60;
		int seconds = (int) duration % 60;
		return formatTwoDigits(hours) + ":" + formatTwoDigits(minutes) + ":"
				+ formatTwoDigits(seconds);
	}

	private static String formatTwoDigits(int value) {
		return String.format("%02d", value);
	}

}
