package cn.tellarel.exitnotice;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.tellarel.proto.ProtoVideoInfo;
import cn.tellarel.script.LuaControlInfo;
import cn.tellarel.script.LuaController;
import cn.tellarel.script.LuaScriptResult;
import cn.tellarel.script.StreamItem;
import cn.tellarel.utils.ResourceUtil;
import cn.tellarel.videoinfo.EpisodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * What the player plays: the episodes of the video info, the current episode, source, definition
 * and segment, and the url for them (a Lua script's stream for the source's page, else the
 * server's). It moves to the next segment or episode, and holds the settings panel (definition,
 * source, picture scale) that opens on pause.
 */
public final class MediaSource implements Player {
	public static final int TYPE_DEFINITION = 0;
	public static final int TYPE_SOURCE = 1;
	public static final int TYPE_SUBTITLE = 2;

	// 按键动作 (PlayerActivity's)
	private static final int KEY_UP = 1999;
	private static final int KEY_DOWN = 2000;
	private static final int KEY_LEFT = 2001;
	private static final int KEY_RIGHT = 2002;
	private static final String[] SCALE_NAMES = { "适应", "全屏", "适应宽度" };

	/** True while the settings panel is open. */
	public boolean inSettings;

	private final ChangeListener listener;
	private final EpisodeInfo episodeInfo;
	private final LuaController luaController;
	private final LuaScriptStore scriptStore = new LuaScriptStore();
	private final PlayInfoHolder playInfo = new PlayInfoHolder();
	private final TextView settingsView;

	private List<ProtoVideoInfo.Episode> episodes = new ArrayList<ProtoVideoInfo.Episode>();
	private int episodeIndex, sourceIndex, definitionIndex, segmentIndex;
	private final ArrayList<Segment> segments = new ArrayList<Segment>();
	private float totalDuration;
	private int resumeMs;
	/** The Lua stream of the page failed to play; the server's url is used until a new result. */
	private boolean luaRejected;
	private boolean usingLua;
	private int retryPosition;
	/**
	 * Panel state: the selected row and the choices not applied until the panel closes.
	 */
	private int settingRow, pendingDefinition, pendingSource;

	public MediaSource(Activity host, EpisodeInfo episodeInfo, FinalBitmap imageLoader) {
		// The host must implement ChangeListener, or this cast throws.
		this.listener = (ChangeListener) host;
		this.episodeInfo = episodeInfo;
		this.luaController = new LuaController(host, this);
		settingsView = (TextView) host.findViewById(ResourceUtil.getId(host, "playSettingsView"));
		settingsView.setVisibility(View.GONE);
	}

	/** Takes the episodes of the video info and selects the one to play; -1 when it cannot be played. */
	public int applyVideoInfo(ProtoVideoInfo info) {
		// Without episodes nothing is selected; the getters then fall back to episodeInfo.
		if (info == null || info.getEpisodesCount() == 0) {
			return -1;
		}
		episodes = info.getEpisodesList();
		// Episode 0 unless one matches episodeInfo's number; the last match wins.
		episodeIndex = 0;
		for (int i = 0; i < episodes.size(); i++) {
			ProtoVideoInfo.Episode e = episodes.get(i);
			for (ProtoVideoInfo.Source s : e.getSourcesList()) {
				List<LuaControlInfo> infos = new ArrayList<LuaControlInfo>();
				for (ProtoVideoInfo.LuaInfo l : s.getLuaInfosList()) {
					infos.add(toControlInfo(l));
				}
				// A source without scripts keeps whatever was stored under its name before.
				if (!infos.isEmpty()) {
					scriptStore.scripts.put(s.getName(), infos);
				}
				if (!scriptStore.pages.containsKey(s.getName())) {
					scriptStore.pages.put(s.getName(), new HashMap<String, String>());
				}
				// Keyed by source name across episodes, so each episode adds its page to the same
				// map.
				scriptStore.pages.get(s.getName()).put(e.getVideoId(), s.getPageUrl());
				ArrayList<String> names = new ArrayList<String>();
				for (ProtoVideoInfo.Definition d : s.getDefinitionsList()) {
					names.add(d.getName());
				}
				// Keyed by page url; a page shared by two sources takes the later list.
				scriptStore.definitions.put(s.getPageUrl(), names);
			}
			if (e.getEpisodeNo() == episodeInfo.getEpisodeNo()) {
				episodeIndex = i;
			}
		}
		resumeMs = episodeInfo.getHistoryPosition();
		// Starts on the first source with the default definition, if that source has it.
		selectSource(0, DefinitionUtils.definitionName(DefinitionUtils.defaultDefinitionId()));
		// -1 when neither a segment, a Lua stream nor the server gives a url.
		return getPlayUrl() == null ? -1 : 0;
	}

	private static LuaControlInfo toControlInfo(ProtoVideoInfo.LuaInfo l) {
		LuaControlInfo c = new LuaControlInfo();
		c.setId(l.getId());
		c.setName(l.getName());
		c.setSiteName(l.getSiteName());
		c.setFilename(l.getFilename());
		c.setDownload(l.getDownload());
		c.setParams(l.getParams());
		c.setMtime(l.getMtime());
		c.setExecute(l.getExecute());
		c.setUseRes(l.getUseRes());
		c.setType(l.getType());
		c.setTimeout(l.getTimeout());
		c.setTarget(l.getTarget());
		return c;
	}

	/** Selects a source of the current episode, with the named definition if it has it. */
	private void selectSource(int index, String definition) {
		ProtoVideoInfo.Episode e = episode();
		// An index out of range falls back to the first source.
		sourceIndex = index < e.getSourcesCount() ? index : 0;
		definitionIndex = 0;
		ProtoVideoInfo.Source s = source();
		for (int i = 0; s != null && i < s.getDefinitionsCount(); i++) {
			if (LuaScriptStore.isSameDefinition(s.getDefinitions(i).getName(), definition)) {
				// The last matching definition wins; with no match index 0 stays.
				definitionIndex = i;
			}
		}
		PlayInfoHolder.Source current = new PlayInfoHolder.Source();
		current.name = s == null ? "" : s.getName();
		current.url = s == null ? "" : s.getPageUrl();
		playInfo.currentSource = current;
		playInfo.episode = e.getEpisodeNo();
		playInfo.videoId = e.getVideoId();
		// A new source gets its Lua streams tried again.
		luaRejected = false;
		selectDefinition(definitionIndex);
	}

	private void selectDefinition(int index) {
		definitionIndex = index;
		segmentIndex = 0;
		segments.clear();
		totalDuration = 0;
		ProtoVideoInfo.Definition d = definition();
		playInfo.definition = d == null ? null : d.getName();
		for (int i = 0; d != null && i < d.getSegmentsCount(); i++) {
			totalDuration += d.getSegments(i).getDurationMs();
			// Each segment keeps its cumulative end: durations 300000 and 200000 give 300000 and
			// 500000.
			segments.add(new Segment(d.getSegments(i).getUrl(), (int) totalDuration));
		}
	}

	private ProtoVideoInfo.Episode episode() {
		return episodes.get(episodeIndex);
	}

	private ProtoVideoInfo.Source source() {
		ProtoVideoInfo.Episode e = episode();
		return sourceIndex < e.getSourcesCount() ? e.getSources(sourceIndex) : null;
	}

	private ProtoVideoInfo.Definition definition() {
		ProtoVideoInfo.Source s = source();
		return s != null && definitionIndex < s.getDefinitionsCount() ? s.getDefinitions(definitionIndex) : null;
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	@Override
	public PlayInfoHolder getPlayInfo() {
		return playInfo;
	}

	@Override
	public LuaScriptStore getScriptStore() {
		return scriptStore;
	}

	@Override
	public ChangeListener getChangeListener() {
		return listener;
	}

	@Override
	public String getSourceName() {
		return playInfo.currentSource == null ? "" : playInfo.currentSource.name;
	}

	/**
	 * The url of the current segment, or of the definition; for one file, a Lua script's stream of
	 * the page (the one of the current definition, else the first) wins. Null when there is none.
	 */
	@Override
	public String getPlayUrl() {
		// Reset on each call so reload knows whether the last url came from Lua.
		usingLua = false;
		ProtoVideoInfo.Definition d = episodes.isEmpty() ? null : definition();
		if (d == null) {
			return null;
		}
		// A segmented definition always plays its own segment urls, not a Lua stream.
		if (d.getSegmentsCount() > 0) {
			return segments.get(segmentIndex).url;
		}
		LuaScriptResult result = scriptStore.getResult(getSourceName(), playInfo.videoId);
		if (result != null && result.isSuccess() && !luaRejected) {
			usingLua = true;
			for (StreamItem item : result.getStreams()) {
				if (LuaScriptStore.isSameDefinition(item.format, d.getName())) {
					return item.url;
				}
			}
			// No stream in the definition's format: the first stream plays.
			return result.getStreams().get(0).url;
		}
		// An empty server url counts as none.
		return d.hasUrl() && d.getUrl().length() > 0 ? d.getUrl() : null;
	}

	/** A new script result came for the current source: its streams are used again. */
	@Override
	public void setDef() {
		luaRejected = false;
	}

	public String getVideoId() {
		return episodes.isEmpty() ? episodeInfo.getMeid() : episode().getVideoId();
	}

	public String getVideoName() {
		return episodes.isEmpty() ? episodeInfo.getName() : episode().getName();
	}

	public float getTotalDuration() {
		return totalDuration;
	}

	public ArrayList<Segment> getSegments() {
		return segments;
	}

	/** 0 one file, 1 segments. */
	public int getPlayMode() {
		return segments.isEmpty() ? 0 : 1;
	}

	public int getCurrentSegmentIndex() {
		return segmentIndex;
	}

	public void setSegmentIndex(int index) {
		segmentIndex = index;
	}

	/** Moves to the next episode if there is one. */
	public boolean moveToNextEpisode() {
		// On the last episode nothing changes.
		if (episodeIndex + 1 >= episodes.size()) {
			return false;
		}
		String definition = playInfo.definition;
		String sourceName = getSourceName();
		episodeIndex++;
		episodeInfo.setEpisodeNo(episode().getEpisodeNo());
		// A new episode starts from the beginning, not from the history position.
		resumeMs = 0;
		int index = 0;
		for (int i = 0; i < episode().getSourcesCount(); i++) {
			// The same-named source is kept when the next episode has it, else the first.
			if (episode().getSources(i).getName().equals(sourceName)) {
				index = i;
			}
		}
		selectSource(index, definition);
		return true;
	}

	/** Moves to the next segment if there is one. */
	public boolean moveToNextSegment() {
		if (segmentIndex + 1 >= segments.size()) {
			return false;
		}
		segmentIndex++;
		return true;
	}

	public int getEpisodeNo() {
		return episodes.isEmpty() ? episodeInfo.getEpisodeNo() : episode().getEpisodeNo();
	}

	public int getTotalEpisodes() {
		return episodes.isEmpty() ? episodeInfo.getTotalEpisodes() : episodes.size();
	}

	/** Request headers for the player; the sources need none. */
	public ArrayList getHeaders() {
		return null;
	}

	public float getHeadSeconds() {
		return episodes.isEmpty() ? 0f : episode().getHeadSeconds();
	}

	public float getTailSeconds() {
		return episodes.isEmpty() ? 0f : episode().getTailSeconds();
	}

	/** The history position the episode started from, in seconds. */
	public float getResumeSeconds() {
		return resumeMs / 1000f;
	}

	public void updatePosition(int ms) {
		episodeInfo.setHistoryPosition(ms);
	}

	/** Asks the Lua chain for the url; it comes back through onPlayUrlDetermined. */
	public void requestPlayUrl() {
		luaController.determinePlayUrl();
	}

	public String getFirstTip() {
		return "正在加载 " + getVideoName() + "（第" + getEpisodeNo() + "集），来源：" + getSourceName();
	}

	/** Selects definition n of the current source; false if it has none such. */
	public boolean trySelectDefinition(int n) {
		ProtoVideoInfo.Source s = source();
		if (s == null || n < 0 || n >= s.getDefinitionsCount()) {
			return false;
		}
		selectDefinition(n);
		return true;
	}

	public int getScaleMode() {
		return DefinitionUtils.definitionToType(playInfo.getDefinitionCode());
	}

	/** Playback failed: the script is told, and a Lua stream is not used again for this page. */
	public void reload() {
		luaController.reportPlayFailure();
		retryPosition = 0;
		if (usingLua) {
			luaRejected = true;
			// At least 1, so a retry differs from 0, which means no retry.
			retryPosition = Math.max(episodeInfo.getHistoryPosition(), 1);
		}
	}

	/** Where to resume with the server's url after a Lua stream failed; 0 when there is no retry. */
	public int getRetryPosition() {
		return retryPosition;
	}

	/** Requests the url again and resumes at ms; the request runs after the caller has stopped the failed play. */
	public void seekTo(int ms) {
		episodeInfo.setHistoryPosition(ms);
		settingsView.post(new Runnable() {
			@Override
			public void run() {
				requestPlayUrl();
			}
		});
	}

	public void onHostPause() {
		luaController.onPlayerDestroy();
		closeSettings();
	}

	/** Every pause opens the settings panel. */
	public void notifyPaused() {
		// Without episodes there is no panel to show.
		if (episodes.isEmpty()) {
			return;
		}
		inSettings = true;
		settingRow = 0;
		// The panel edits copies; nothing applies until it closes.
		pendingDefinition = definitionIndex;
		pendingSource = sourceIndex;
		showSettings();
	}

	private void showSettings() {
		ProtoVideoInfo.Source pending = episode().getSources(pendingSource);
		// A source with fewer definitions shows an empty one.
		String definition = pendingDefinition < pending.getDefinitionsCount() ? pending.getDefinitions(pendingDefinition).getName() : "";
		String[] rows = { "清晰度：" + definition, "来源：" + pending.getName(),
				"画面：" + SCALE_NAMES[playInfo.getDefinitionCode()] };
		// The selected row is marked with a leading "> ".
		rows[settingRow] = "> " + rows[settingRow];
		settingsView.setText(rows[0] + "\n" + rows[1] + "\n" + rows[2]);
		settingsView.setVisibility(View.VISIBLE);
	}

	private void closeSettings() {
		inSettings = false;
		settingsView.setVisibility(View.GONE);
	}

	/** Up and down pick a row, left and right its value; any other key closes the panel. */
	public void handleSettingKey(int keyAction) {
		// Only left and right give a step; a key that is neither a row move nor a step closes the
		// panel.
		int step = keyAction == KEY_RIGHT ? 1 : keyAction == KEY_LEFT ? -1 : 0;
		if (keyAction == KEY_UP || keyAction == KEY_DOWN) {
			// Adding 2 mod 3 is one row up: row 0 goes to row 2.
			settingRow = (settingRow + (keyAction == KEY_DOWN ? 1 : 2)) % 3;
		} else if (step != 0 && settingRow == 0) {
			int count = episode().getSources(pendingSource).getDefinitionsCount();
			// Wraps both ways; adding count keeps the sum non-negative, e.g. 0 - 1 with 3 gives 2.
			pendingDefinition = (pendingDefinition + step + count) % count;
		} else if (step != 0 && settingRow == 1) {
			int count = episode().getSourcesCount();
			pendingSource = (pendingSource + step + count) % count;
			// A new source starts its definition choice over.
			pendingDefinition = 0;
		} else if (step != 0) {
			// The scale applies at once, unlike definition and source.
			playInfo.definitionCode = (playInfo.definitionCode + step + 3) % 3;
			listener.onSourceSwitched(playInfo, TYPE_DEFINITION);
		} else {
			closeSettings();
			boolean sourceChanged = pendingSource != sourceIndex;
			// With a source change, the new source takes the current definition name, not the
			// pending row.
			boolean definitionChanged = !sourceChanged && pendingDefinition != definitionIndex;
			if (sourceChanged) {
				selectSource(pendingSource, playInfo.definition);
				listener.onSourceSwitched(playInfo, TYPE_SOURCE);
			}
			listener.onSettingChanged(this, sourceChanged, definitionChanged, pendingDefinition);
			return;
		}
		showSettings();
	}
}
