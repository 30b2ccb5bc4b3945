/*
 * Holds one control record for a resource script: where to download it, how to run it, and how to
 * treat its result and errors. Integer flags are read as booleans by comparing with 1. isDataValid
 * checks that a record marked for execution carries what a run needs. isNeedRetry and isLogable
 * read the comma-separated retry codes and the JSON params.
 */
package cn.tellarel.script;

import android.text.TextUtils;

import org.json.JSONObject;

public class LuaControlInfo {
	private static final String TAG = "LuaControlInfo";
	/**
	 * Values of the type field; anything other than 1 is treated as a video site by
	 * isNetworkDiskType.
	 */
	private static final int TYPE_VIDEO_SITE = 0;
	private static final int TYPE_NETWORK_DISK = 1;

	private int id;
	private int svid;
	private String name; // 资源name
	private String siteName; // 资源站点
	private String target;
	private int encrypt; // 是否已加密
	private int execute; // 是否执行： 是/否
	private int useRes; // 是否使用返回结果： 是/否
	private int playTimes; // 支持播放次数
	private String filename; // 文件名
	private int type; // 资源类型：0: 视频网站，1：网盘。 默认视频网站
	/**
	 * Only values above 0 count as set; see isTimeoutSet.
	 */
	private int timeout;
	private String retryCodes; // 重试错误码，逗号分割
	private int retryTimes; // 重试次数

	private String download; // 脚本下载地址
	private String params; // 脚本执行参数
	/**
	 * Must be positive for an executing record to pass isDataValid.
	 */
	private long mtime;

	private boolean finish;	// 执行结束	

	public String getDownload() {
		return download;
	}

	public int getEncrypt() {
		return encrypt;
	}

	public int getExecute() {
		return execute;
	}

	public String getFilename() {
		return filename;
	}

	public int getId() {
		return id;
	}

	public long getMtime() {
		return mtime;
	}

	public String getName() {
		return name;
	}

	public String getParams() {
		return params;
	}

	public int getPlayTimes() {
		return playTimes;
	}

	public String getRetryCodes() {
		return retryCodes;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public String getSiteName() {
		return siteName;
	}

	public int getSvid() {
		return svid;
	}

	public String getTarget() {
		return target;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getType() {
		return type;
	}

	public int getUseRes() {
		return useRes;
	}

	/**
	 * Records that are not marked for execution always pass; executing ones need a site name,
	 * params, filename, download address and a positive mtime.
	 */
	public boolean isDataValid() {
		if (isExecute()) {
			if (TextUtils.isEmpty(siteName) || TextUtils.isEmpty(params) || TextUtils.isEmpty(filename) || mtime <= 0
					|| TextUtils.isEmpty(download)) {
				return false;
			}
		}
		return true;
	}

	public boolean isEncrypted() {
		return encrypt == 1;
	}

	public boolean isExecute() {
		return execute == 1;
	}

	public boolean isFinish() {
		return finish;
	}

	/**
	 * True only when params parses as a JSON object with "errorVate" equal to 1; a missing key or
	 * any parse failure gives false.
	 */
	public boolean isLogable() {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(params);
			if (jsonObject.has("errorVate")) {
				int errorVate = jsonObject.getInt("errorVate");
				if (errorVate == 1)
					return true;
				else
					return false;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Compares errno's decimal text with each trimmed token: retryCodes "404, 500" and errno 500
	 * match through " 500".trim(); an empty or null list never matches.
	 */
	public boolean isNeedRetry(int errno) {
		boolean isNeedRetry = false;
		if (!TextUtils.isEmpty(retryCodes)) {
			String[] codes = retryCodes.split(",");
			if (codes != null && codes.length > 0) {
				for (String code : codes) {
					if (String.valueOf(errno).equals(code.trim())) {
						isNeedRetry = true;
						break;
					}
				}
			}
		}
		return isNeedRetry;
	}

	public boolean isNetworkDiskType() {
		return type == TYPE_NETWORK_DISK;
	}

	/**
	 * Zero and negative timeouts both mean no timeout.
	 */
	public boolean isTimeoutSet() {
		return timeout > 0;
	}

	public boolean isUsingResult() {
		return useRes == 1;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public void setEncrypt(int encrypt) {
		this.encrypt = encrypt;
	}

	public void setExecute(int execute) {
		this.execute = execute;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setPlayTimes(int playTimes) {
		this.playTimes = playTimes;
	}

	public void setRetryCodes(String retryCodes) {
		this.retryCodes = retryCodes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public void setSvid(int svid) {
		this.svid = svid;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUseRes(int useRes) {
		this.useRes = useRes;
	}

	@Override
	public String toString() {
		// Covers only the execution-related fields; id, name, target and the retry settings are
		// left out.
		return "LuaControlInfo{" + "execute=" + execute + ", useRes=" + useRes + ", siteName='" + siteName + '\''
				+ ", params='" + params + '\'' + ", filename='" + filename + '\'' + ", mtime='" + mtime + '\''
				+ ", download='" + download + '\'' + ", encrypt=" + encrypt + ", finish=" + finish
				+ ", type=" + type + '}';
	}
}
