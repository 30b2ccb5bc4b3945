package cn.tellarel.bean;

/** One play record: duration holds the start millis until it is replaced by the elapsed seconds. */
public class PlayEventBean {
	public String meid;
	/**
	 * Start millis first, then elapsed seconds; check which before reading.
	 */
	public long duration;
	public long start;
	public long end;
	public String site;
	public int edition;
	/** 1 next, -1 previous. */
	public int type;
}
