package cn.tellarel.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceView;

import net.tsz.afinal.FinalHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

/** The MediaPlayer wrapper every player uses: reports its events to one PlayerListener on the main thread. */
public class CloudPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

	// Arguments of PlayerListener.onInfo(int), the info callback
	public static final int VIDEO_SIZE_CHANGED = 1;
	public static final int DURATION_READY = 2;

	static final int STATE_IDLE = 0;
	// opened or prepared, no frame shown yet
	static final int STATE_PREPARING = 1;
	static final int STATE_PLAYING = 2;

	static final int SUB_STATE_NORMAL = 0;
	static final int SUB_STATE_BUFFERING = 1;
	static final int SUB_STATE_STALLED = 2;

	private static CloudPlayer instance;
	private static Context context;

	MediaPlayer mediaPlayer;
	int state;
	int subState;
	int durationFetched;
	int lastPosition;
	int stallCount;
	final Handler handler = new PlaybackHandler(this);

	private SurfaceView surfaceView;
	private PlayerListener listener;
	private Timer timer;
	private boolean prepared;
	private int startMs;

	public static CloudPlayer getInstance(Context ctx) {
		// The context is replaced on every call, but the instance is created only once.
		context = ctx.getApplicationContext();
		if (instance == null) {
			instance = new CloudPlayer();
		}
		return instance;
	}

	// The fetched playlist is written here and played from the file
	static String getTargetPath() {
		// One fixed file name, so each fetched playlist overwrites the one before.
		return context.getFilesDir().getAbsolutePath() + "/cloud.m3u8";
	}

	public void setSurfaceView(SurfaceView view) {
		surfaceView = view;
	}

	public void setListener(PlayerListener playerListener) {
		listener = playerListener;
	}

	// Headers are "Name: value" lines; with headers the url (a playlist) is fetched with them and
	// played from getTargetPath(), without them the player opens the url itself.
	public void play(String url, int startMs, ArrayList headers) {
		// The previous MediaPlayer is released and its pending messages are dropped before the new
		// play begins.
		stop();
		this.startMs = startMs;
		lastPosition = 0;
		state = STATE_PREPARING;
		if (headers == null || headers.isEmpty()) {
			startPlayback(url);
			return;
		}
		FinalHttp http = new FinalHttp();
		for (Object header : headers) {
			// Split limit 2 keeps any further colons in the value, e.g. "Range: bytes=0-" gives
			// "Range" and "bytes=0-".
			String[] pair = header.toString().split(":", 2);
			http.addHeader(pair[0].trim(), pair[1].trim());
		}
		http.get(url, new UrlCallback(this));
	}

	void startPlayback(String pathOrUrl) {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setDisplay(surfaceView.getHolder());
		try {
			mediaPlayer.setDataSource(pathOrUrl);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			// The failure goes through the handler, so the listener hears it the same way as
			// onError.
			handleUrlFailure();
		}
	}

	void handleUrlFailure() {
		handler.sendEmptyMessage(0x2713);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// start() follows seekTo at once. onSeekComplete calls start() again after the seek lands.
		if (startMs > 0) {
			mediaPlayer.seekTo(startMs);
		}
		mediaPlayer.start();
		timer = new Timer();
		// First tick after 1 s, then every second until cancelTimer().
		timer.schedule(new ProgressTimerTask(this), 1000, 1000);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		handler.sendEmptyMessage(0x2713);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		handler.sendEmptyMessage(0x2715);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// The player resumes after every completed seek, even if it was paused.
		mediaPlayer.start();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// This is called directly, not through the handler like the other events.
		listener.onInfo(VIDEO_SIZE_CHANGED);
	}

	public void start() {
		// Calls made before onPrepared are ignored and not queued.
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.pause();
		}
	}

	public void stop() {
		// The timer goes first: ProgressTimerTask reads mediaPlayer without a null check
		cancelTimer();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		state = STATE_IDLE;
		subState = SUB_STATE_NORMAL;
		durationFetched = 0;
		stallCount = 0;
		// Drops queued events of the released player so they do not reach the next play.
		handler.removeCallbacksAndMessages(null);
	}

	// Marks the stall state, so the next moving tick reports the end of loading (onBufferingFinish())
	public void seekTo(int ms) {
		if (!prepared) {
			// Before prepare, the target becomes the start position that onPrepared seeks to.
			startMs = ms;
			return;
		}
		subState = SUB_STATE_STALLED;
		stallCount = 0;
		mediaPlayer.seekTo(ms);
	}

	public boolean isPrepared() {
		return prepared;
	}

	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		// Before prepare this is lastPosition, which play() sets to 0.
		return prepared ? mediaPlayer.getCurrentPosition() : lastPosition;
	}

	public int getVideoWidth() {
		return mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
	}

	public int getVideoHeight() {
		return mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
	}

	void onPlaybackTick() {
		stallCount = 0;
	}

	void handlePlaybackMessage(int what, int arg1, int arg2) {
		switch (what) {
		case 0x2711: // first frame (ProgressTimerTask may send it twice)
			// The state check lets only the first first-frame message report onPrepared.
			if (state == STATE_PREPARING) {
				state = STATE_PLAYING;
				subState = SUB_STATE_NORMAL;
				stallCount = 0;
				listener.onPrepared();
			}
			break;
		case 0x2712: // buffering start
			listener.onBufferingStart();
			break;
		case 0x2713: // error
			cancelTimer();
			listener.onError();
			break;
		case 0x2714: // buffering end
			listener.onBufferingFinish();
			break;
		case 0x2715: // completion
			cancelTimer();
			listener.onFinish(this);
			break;
		case 0x2716: // progress in ms
			listener.onProgress(arg1);
			break;
		case 0x2717: // duration in ms
			durationFetched = arg1;
			listener.onInfo(DURATION_READY);
			break;
		}
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
