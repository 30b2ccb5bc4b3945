/*
 * Static helpers for text measurement, duration parsing and formatting, screen size and image
 * scaling, device and network identifiers, asset text, toasts, file writing and URL host lookup.
 * The screen helpers read the display from the Cloudbox singleton. getScaledSize picks
 * fitScreenSize or its own fill branch by DisplayConfig mode. getUuid computes an MD5-based ID
 * once and caches it in AppPrefs under "local_uuid" while the Cloudbox instance exists. Many
 * helpers catch their own exceptions and fall back to null, an empty string, false or the string
 * "null".
 */
package cn.tellarel.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.model.SourceInfo;
import cn.tellarel.prefs.AppPrefs;
import cn.tellarel.utils.ResourceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

public final class DeviceUtils {
	/**
	 * 获取文字宽度
	 * 
	 * @param text
	 * @param textSize
	 * @return
	 */
	public static float measureTextWidth(String text, int textSize) {
		// The width is in pixels for the given text size, measured with a fresh Paint that holds
		// only anti-aliasing and that size.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		return paint.measureText(text);
	}

	/**
	 * 解析时间和时长
	 * 
	 * @param timeString
	 *            时间字符串格式 HH:MM:ss
	 * @return 秒数
	 */
	public static int parseDurationSeconds(String timeString) {
		int seconds = 0;
		if (timeString != null) {
			// Fields are read from right to left, and each is weighted by a power of 60 for its
			// position. "01:02:03" gives 3 + 2×60 + 1×3600 = 3723, and "90" gives 90. A
			// non-numeric field throws NumberFormatException, and null input returns 0.
			String[] ts = timeString.split(":");
			int frequency = 60;
			for (int i = 0; i < ts.length; i++) {
				seconds = ((int) (seconds + Integer
						.valueOf(ts[(ts.length - 1 - i)]).intValue()
						* Math.pow(frequency, i)));
			}
		}

		return seconds;
	}

	/**
	 * 获取设备屏幕的宽度和高度
	 */
	public static ScreenSize getScreenSize() {
		// The size comes from the default display of the Cloudbox activity instance, so that
		// instance must exist.
		Cloudbox activity = Cloudbox.getInstance();
		WindowManager winManager = activity.getWindowManager();
		Display disp = winManager.getDefaultDisplay();
		Point outSize = new Point();
		disp.getSize(outSize);
		int w = outSize.x;
		int h = outSize.y;
		// 高度加48或72恰为720或1080时，按720或1080计算
		if (h + 48 == 720) {
			h = 720;
		} else if (h + 72 == 1080) {
			h = 1080;
		}

		return ScreenSize.create(w, h);
	}

	/**
	 * 按屏幕比例等比缩放，使其完整显示在屏幕内
	 * 
	 * @param w
	 * @param h
	 * @return
	 */
	private static ScreenSize fitScreenSize(int w, int h) {
		ScreenSize result = null;
		if (w != 0 && h != 0) {
			ScreenSize size = getScreenSize();
			// The larger of the two ratios is used so that both sides fit. On a 1280×720 screen, a
			// 2560×720 image gives ratios 2 and 1, so it is divided by 2 to 1280×360. A zero width
			// or height yields 0×0.
			float scaleW = w / size.width;
			float scaleH = h / size.height;
			float scaleRatio = (scaleW > scaleH) ? scaleW : scaleH;
			result = ScreenSize.create((w / scaleRatio), (h / scaleRatio));
		} else {
			result = ScreenSize.create(0.0F, 0.0F);
		}
		return result;
	}

	/**
	 * 计算图片缩放比例
	 * 
	 * @param w
	 * @param h
	 * @param mode
	 *            缩放模式
	 * @return
	 */
	public static ScreenSize getScaledSize(int w, int h, int mode) {
		ScreenSize result = null;
		if (mode == DisplayConfig.MODE_FIT) {
			result = fitScreenSize(w, h);
		} else if (mode == DisplayConfig.MODE_SCREEN) {
			result = getScreenSize();
		} else if (mode == DisplayConfig.MODE_FIT_WIDTH) {
			if (w != 0 && h != 0) {
				ScreenSize size = getScreenSize();
				float scaleW = w / size.width;
				float scaleH = h / size.height;
				float nw;
				float nh;
				// The smaller ratio wins, so the image fills the screen on that side and overflows
				// on the other. On 1280×720, a 2560×2160 image has ratios 2 and 3, so it becomes
				// 1280 wide and 1280 / 2560 × 2160 = 1080 high.
				if (scaleW <= scaleH) {
					nw = size.width;
					nh = nw / w * h;
				} else {
					nh = size.height;
					nw = nh / h * w;
				}

				Logger.debug(">>>>>>>>>>>>>>>>>>", "newWidth:" + nw + " newHeight:" + nh);
				result = ScreenSize.create(nw, nh);
			} else {
				result = ScreenSize.create(0.0F, 0.0F);
			}

		} else {
			// Any unrecognised mode falls back to fitting inside the screen.
			result = fitScreenSize(w, h);
		}

		return result;

	}

	/**
	 * 格式化播放时间
	 * 
	 * @param duration
	 *            毫秒
	 * @return
	 */
	public static String formatTime(int duration) {
		if (duration <= 0) {
			duration = 0;
		}

		// Integer division drops the milliseconds first. 3725000 gives "01:02:05", while 65000 has
		// zero hours and gives "01:05", so the hour field appears only when it is nonzero.
		float seconds = duration / 1000;
		int hours = (int) seconds / 3600;
		int minutes = (int) seconds / 60 - hours * 60;
		int remainingSeconds = (int) seconds % 60;
		return hours == 0 ? formatTwoDigits(minutes) + ":"
				+ formatTwoDigits(remainingSeconds)
				: formatTwoDigits(hours) + ":" + formatTwoDigits(minutes) + ":"
						+ formatTwoDigits(remainingSeconds);
	}

	private static String formatTwoDigits(int value) {
		// Values from 0 to 9 get one leading zero; larger values are printed as they are.
		return value > 9 ? String.valueOf(value) : String.format("0%d", value);
	}

	// ****DEVICE
	/**
	 * get valid phone's device id
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceId2(final Context context) {
		String deviceid = null;

		TelephonyManager mTelephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceid = mTelephony.getDeviceId();
		// A null ID, or either of the two listed IDs, falls back to DeviceUuidFactory. The factory
		// is constructed with the context before its static getter is read, and if that throws,
		// null is returned.
		if ((deviceid == null) || deviceid.equals("000000000000000")
				|| deviceid.equals("004999010640000")) {
			deviceid = null;

			try {
				new DeviceUuidFactory(context);
				deviceid = DeviceUuidFactory.getDeviceUuid().toString();

			} catch (Exception ex) {

			}
		}

		return deviceid;
	}

	public static String readAssetText(Context context, String fileName) {
		String fileText = "";
		Logger.debug("libin", "获取asset数据   fileName === " + fileName);
		try {
			InputStreamReader isr = new InputStreamReader(context
					.getResources().getAssets().open(fileName));
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			while ((line = br.readLine()) != null) {
				// Lines are joined with no separator, so line breaks are lost. Any failure returns
				// an empty string.
				fileText += (line);
			}
			br.close();

		} catch (Exception e) {
			e.printStackTrace();
			fileText = "";
		}
		return fileText;
	}

	public static void showToast(Activity activity, String msg) {
		Toast toast = new Toast(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		int id = ResourceUtil.getLayoutId(activity, "custom_toast");
		// The "custom_toast" layout is inflated and cast straight to TextView, so its root must be
		// a TextView.
		TextView textView = (TextView) inflater.inflate(id, null);
		textView.setText(msg);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(textView);
		toast.show();

	}

	/***
	 * 判断源是否可用
	 * 
	 * @param candidates
	 * @return
	 */
	public static boolean isSourceAvailable(SourceInfo candidates) {

		// The stored selection is consulted only when there are several source IDs and one of them
		// is 1001; otherwise the source counts as available. With stored "1001,1002", IDs [1001,
		// 1005] match 1001 and return true. IDs [1001, 1005] against stored "1002" return false.
		// IDs [1005, 1006] return true without any lookup.
		if (candidates.getSourceIds().size() > 1
				&& candidates.getSourceIds().contains(1001)) {
			for (Integer sourceId : candidates.getSourceIds()) {
				String channelId = sourceId + "";
				// The stored value is read as a list of ids: any run of non-digits separates them.
				boolean isSelected = Arrays.asList(Cocos2dxLocalStorage.getItem(
						"key_html_tv_live_source").split("\\D+")).contains(channelId);
				if (isSelected) {
					return true;
				}
			}
		} else {
			return true;
		}

		return false;
	}

	/***
	 * 写入文件并修改文件系统权限
	 * 
	 * @param fileContent
	 * @param filePath
	 * @return
	 */
	public static boolean writeFileWithChmod(String fileContent, String filePath) {
		boolean result = true;
		String command = "chmod 777 " + filePath;
		try {
			File f = new File(filePath);
			f.deleteOnExit();// 保证关闭时删除文件
			// createNewFile does nothing when the file already exists; FileWriter then replaces
			// its contents either way.
			f.createNewFile();
			FileWriter fw = new FileWriter(filePath);
			fw.write(fileContent);
			fw.flush();
			fw.close();
			// chmod runs once the file exists, and is awaited
			Runtime.getRuntime().exec(command).waitFor();

		} catch (IOException | InterruptedException e) {
			// Only I/O and interruption failures are caught, and they turn the result false.
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	public static String getLocalIp() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface
					.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				Enumeration<InetAddress> ias = ni.getInetAddresses();
				while (ias.hasMoreElements()) {
					InetAddress ia = ias.nextElement();
					// 过滤掉回环地址和非IPv4地址
					if (!ia.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(ia
									.getHostAddress())) {
						// The first match in interface enumeration order wins. If none matches,
						// the literal string "null" is returned rather than null.
						return ia.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
			Logger.debug("com.proxy.utils", e.toString());
		}

		return "null";
	}

	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectMgr.getActiveNetworkInfo();
			// A non-Wi-Fi connection reports its lower-cased extra info instead of the type name.
			// No active network, or a null extra info, raises an exception that is swallowed, so
			// null is returned.
			String typeName = info.getTypeName().toLowerCase();
			if (!"wifi".equals(typeName)) {
				return info.getExtraInfo().toLowerCase();
			}
			return typeName;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取唯一UUID
	 * 
	 * @param mac
	 * @return
	 */
	public static String getUuid(String mac) {
		String uuid = null;
		// A cached value under "local_uuid" wins over recomputing. It is only looked up or saved
		// while the Cloudbox instance exists.
		if (Cloudbox.getInstance() != null) {
			AppPrefs prefs = AppPrefs
					.getInstance(Cloudbox.getInstance());
			uuid = prefs.getString("local_uuid");
			if (isNotEmpty(uuid)) {
				Logger.debug("libin", "get uuid from local == " + uuid);
				return uuid;
			}
		}
		try {
			MessageDigest alg = MessageDigest.getInstance("MD5");
			alg.reset();
			alg.update(mac.getBytes());
			byte[] b = alg.digest();
			// Signum 1 keeps the digest positive. The padding below restores leading zero hex
			// digits that toString drops, so the result is always 32 upper-case digits.
			BigInteger bi = new BigInteger(1, b);

			uuid = bi.toString(16);

			while (uuid.length() < 32) {
				uuid = "0" + uuid;
			}
			uuid = uuid.toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			uuid = null;
		}
		if (uuid == null) {
			uuid = "null";
		} else {
			if (Cloudbox.getInstance() != null) {
				AppPrefs prefs = AppPrefs
						.getInstance(Cloudbox.getInstance());
				prefs.putString("local_uuid", uuid);
			}
			Logger.debug("libin", "get uuid for the 1 time == " + uuid);

		}
		return uuid;
	}

	/**
	 * MD5 of the string as 32 upper-case hex digits.
	 */
	public static String hash(String s) {
		try {
			MessageDigest alg = MessageDigest.getInstance("MD5");
			// Signum 1 avoids a minus sign for digests whose top bit is set.
			String hex = new BigInteger(1, alg.digest(s.getBytes())).toString(16);
			while (hex.length() < 32) {
				hex = "0" + hex;
			}
			return hex.toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static String getAppVersion(Context context) {
		String version = "";

		try {
			// The empty string is returned when the package is not found.
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * 获取域名
	 * 
	 * @param url
	 * @return
	 */
	public static String getUrlHost(String url) {
		String host = null;
		try {
			// A malformed URL is logged and gives null.
			URL urlItem = new URL(url);
			host = urlItem.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return host;
	}

	/**
	 * 域名解析
	 * 
	 * @param url
	 * @return
	 */
	public static String resolveHostIp(String url) {
		String ip = null;
		String host = getUrlHost(url);
		InetAddress ad;
		if (host != null) {
			try {
				// This blocks for a DNS lookup. An unknown host leaves null, as does an
				// unparseable URL.
				ad = InetAddress.getByName(host);
				ip = ad.getHostAddress().toString();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

		}

		return ip;
	}

	public static boolean isNotEmpty(String url) {
		return !isEmpty(url);
	}

	public static boolean isEmpty(String url) {
		// Whitespace-only strings count as empty; isNotEmpty is simply the negation.
		return url == null || url.length() == 0 || url.trim().length() == 0;
	}

}
