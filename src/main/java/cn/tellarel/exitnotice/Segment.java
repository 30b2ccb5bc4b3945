package cn.tellarel.exitnotice;

/** A part of a segmented episode: its url and where it ends in the whole episode (ms). */
public final class Segment {
	String url;
	/**
	 * The end times add up, so the previous segment's endTime is where this one starts.
	 */
	public int endTime;

	Segment(String url, int endTime) {
		this.url = url;
		this.endTime = endTime;
	}
}
