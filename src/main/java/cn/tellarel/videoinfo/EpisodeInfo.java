package cn.tellarel.videoinfo;

import cn.tellarel.proto.MediaItem;

/** The episode being played, as the engine sent it, with its history position and duration. */
public final class EpisodeInfo {
	private final MediaItem item;
	private int historyPosition;
	private int duration;
	private int episodeNo;
	private int edition;

	/**
	 * Duration starts at 0 until setDuration is called.
	 */
	public EpisodeInfo(MediaItem item) {
		this.item = item;
		this.historyPosition = item.getRecordLength();
		this.episodeNo = item.getEpisodeNo();
		this.edition = item.getEdition();
	}

	public String getMeid() {
		return item.getMeid();
	}

	public String getName() {
		return item.getTitle();
	}

	public int getSite() {
		return item.getSite();
	}

	public String getSiteName() {
		return item.getSiteName();
	}

	public int getEdition() {
		return edition;
	}

	public String getQuality() {
		return item.getQuality();
	}

	public int getEpisodeNo() {
		return episodeNo;
	}

	/** Moves to another episode, which starts from its beginning. */
	public void setEpisodeNo(int no) {
		// The edition always follows the episode number.
		episodeNo = no;
		edition = no;
		historyPosition = 0;
	}

	public int getTotalEpisodes() {
		return item.getTotalEpisodes();
	}

	/** The position to resume at, in ms; 0 for none. */
	public int getHistoryPosition() {
		return historyPosition;
	}

	public void setHistoryPosition(int ms) {
		historyPosition = ms;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int ms) {
		duration = ms;
	}

	/** The item with the history position, for the engine's recent list. */
	public MediaItem toProto() {
		// The stored item keeps the engine's values. The current episode, edition and position go
		// only into the copy that is built here.
		return item.toBuilder().setEpisodeNo(episodeNo).setEdition(edition).setRecordLength(historyPosition).build();
	}
}
