/*
 * Base activity for the player screens. While the activity is resumed it keeps a signed heartbeat
 * request going, and for its lifetime it swaps the music-stream volume. onResume sets
 * playerRunning and posts message 9999 at once, and processMsgHeartBeat re-posts it every five
 * minutes until onPause clears the flag. onCreate remembers the system volume and applies the
 * level this player last saved. onDestroy saves the current level and puts the system level back.
 */
package cn.tellarel.player;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.Logger;
import cn.tellarel.prefs.AppPrefs;

import net.tsz.afinal.FinalHttp;

import org.cocos2dx.lib.Cocos2dxHelper;

public class BasePlayerActivity extends Activity {

	static final String TAG = BasePlayerActivity.class.getSimpleName();

	private AudioManager audioManager;
	/**
	 * Created in the constructor, so it exists before any lifecycle call; message 9999 on it
	 * drives the heartbeat.
	 */
	Handler heartBeatHandler;
	/**
	 * True only between onResume and onPause; once it is false, processMsgHeartBeat queues no
	 * further delayed message.
	 */
	public boolean playerRunning;
	/**
	 * Music-stream level found in onCreate before the saved player level replaces it, restored in
	 * onDestroy.
	 */
	private int savedVolume;

	public BasePlayerActivity() {
		heartBeatHandler = new HeartBeatHandler(this);
	}

	// Sends a signed heartbeat for the logged-in user and reschedules itself while the player runs
	static void processMsgHeartBeat(BasePlayerActivity activity) {
		try {
			String ucode = Cocos2dxHelper.getStringForKey("user_ucode", "");
			// With no logged-in user nothing is sent, but the reschedule below still runs, so the
			// login check repeats every five minutes.
			if (!DeviceUtils.isNotEmpty(ucode)) {
				Logger.debug(TAG, "startHeartBeat()  用户未登录");
			} else {
				long timestamp = System.currentTimeMillis();
				String mac = DeviceUtils.hash(Cocos2dxHelper.getWifiMacAddress());
				String ucodeParam = "ucode=" + ucode;
				String timestampParam = "$timestamp=" + timestamp;
				// The signature hashes the hashed MAC, the "ucode=" and "$timestamp=" fragments,
				// the device id and a fixed suffix, in that order. The server is sent only
				// ucode, signature and timestamp, so it must rebuild the rest in the same order.
				String signature = DeviceUtils.hash(mac + ucodeParam + timestampParam
						+ DeviceUtils.getDeviceId2(activity) + "<signature-secret>");
				String url = String.format(Cloudbox.SERVER + "user/heartbeat?ucode=%s&signature=%s&timestamp=%s",
						ucode, signature, Long.valueOf(timestamp));
				new FinalHttp().get(url, new HeartBeatCallback(activity));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug(TAG, "processMsgHeartBeat() isPlayerRunning === " + activity.playerRunning);
		if (activity.playerRunning) {
			// Clearing any pending 9999 first keeps a single heartbeat queued when a post from
			// onResume and a delayed one overlap.
			activity.heartBeatHandler.removeMessages(9999);
			activity.heartBeatHandler.sendEmptyMessageDelayed(9999, 300000L);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager != null) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			final AppPrefs prefs = AppPrefs.getInstance(this);
			// Stored as the decimal digits of the level; with nothing saved yet, the system volume
			// is left as found.
			byte[] bytes = prefs.getBytes("volume");
			if (bytes != null) {
				String nv = new String(bytes);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.valueOf(nv), 0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (audioManager != null) {
			final AppPrefs prefs = AppPrefs.getInstance(this);
			int v = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Saved before the system level is restored, so the next onCreate gets the level last
			// used in the player.
			prefs.putBytes("volume", (v + "").getBytes());
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		playerRunning = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		playerRunning = true;
		heartBeatHandler.sendEmptyMessage(9999);
	}
}
