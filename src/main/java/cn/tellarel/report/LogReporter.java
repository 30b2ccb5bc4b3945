/*
 * Buffers event records as JSON arrays in two alternating preference slots and posts a full slot
 * to a report endpoint. A persisted counter picks the slots: logEvent appends to the slot chosen
 * by the counter's parity. When that slot reaches the batch size, uploadLocalLogs sends it and
 * bumps the counter, so new events go to the other slot while the sent one waits for its reply.
 * The uploading flag and mContext are shared with ReportCallback. It sets and clears the flag,
 * clears the sent slot on a success reply, and stores the level mask and batch size that logEvent
 * reads next.
 */
package cn.tellarel.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.Logger;
import cn.tellarel.prefs.AppPrefs;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReporter {
    /**
     * 上传日志间隔 0.5小时
     */
    public static long getReportInterval() {
        // 30 × 60 × 1000 = 1,800,000, so the interval is in milliseconds; the product is computed
        // as int and widened to long on return.
        return 30 * 60 * 1000;
    }

    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed on that
     * first call is the one every later call uses.
     */
    private static LogReporter sInstance;

    public static LogReporter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogReporter(context);
        }
        return sInstance;
    }

    private LogReporter(Context context) {
        this.mContext = context;
    }

    /**
     * Sends the slot that logEvent is currently writing, which is the batch that just reached its
     * size limit.
     */
    public void uploadLocalLogs() {
        Logger.debug(TAG, "开始上传    本地log 数据");
        int index = getLocalLogIndex();
        Logger.debug(TAG, "当前  上传文件 index == " + index);
        String logKey ="";
        // Same parity rule as logEvent: an even counter means the first slot is the one being
        // written.
        if (index % 2 == 0) {
            logKey = LOG_KEY;
        } else {
            logKey = LOG_KEY2;
        }
        String data = AppPrefs.getInstance(mContext).getString(logKey);
        Logger.debug(TAG, "准备上传 数据 === " + data);
        // An empty slot, or an upload still in flight, leaves the index alone, so the slots do not
        // swap; this slot keeps growing and is sent once the other upload has its reply.
        if (DeviceUtils.isNotEmpty(data) && !uploading) {
            // The counter is bumped before the post, so later events go to the other slot and
            // ReportCallback's parity check then names the slot being sent; with counter 0 the
            // first slot is sent, the counter becomes 1, and writes move to the second slot.
            AppPrefs.getInstance(mContext).putString(LOCAL_LOG_INDEX, String.valueOf(index + 1));
            upload(data);
        }
    }

    /**
     * Any call while the flag is set is dropped, so at most one post runs per reporter once
     * ReportCallback has marked it started.
     */
    private void upload(String data) {
        if (uploading) {
            Logger.debug(TAG, "正在上传  返回");
            return;
        }
        FinalHttp fh = new FinalHttp();
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("jsondata", data);
        // Timestamp in whole seconds, the same unit the event records use.
        ajaxParams.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        fh.post("http://api.logs.example/report", ajaxParams, new ReportCallback(this));
    }

    /**
     * Stores one event if its level passes the mask, then either flushes the current slot or
     * retries the other one.
     */
    public void logEvent(int desireLevel, String type, String data) {
        int currentLevel = getLogLevel();
        // Every bit of desireLevel must also be set in the mask: with mask 5 (binary 101), level 4
        // passes because 4 & 5 = 4, level 2 is dropped because 2 & 5 = 0, and level 0 always
        // passes.
        if (desireLevel != (desireLevel & currentLevel)) {
            Logger.debug(TAG, "event()  level not acceptable!!!!!   return ");
            return;
        }
        Logger.debug(TAG, "event()  level acceptable");
        int localIndex = getLocalLogIndex();
        String uploadKey ="";
        String dataKey = "";

        // Writes go to the slot named by the counter's parity; the opposite slot is the one last
        // sent and may still hold unacknowledged data.
        if (localIndex % 2 == 0) {
            Logger.debug(TAG, "在第1111111个库中进行存储");
            dataKey= LOG_KEY;
            uploadKey = LOG_KEY2;
        } else {
            Logger.debug(TAG, "在第2222222个库中进行存储");
            dataKey = LOG_KEY2;
            uploadKey = LOG_KEY;
        }
        String json = AppPrefs.getInstance(mContext).getString(dataKey);
        if (!DeviceUtils.isNotEmpty(json)) {
            // A fresh slot starts with the hardware record, so every batch opens with the device
            // description; if that builder returns "", the JSONArray parse throws and this event
            // is dropped by the catch.
            json = createRecordEvent();
        }
        Logger.debug(TAG, "记录前>>>>>>>>>>>>" + json);
        try {
            JSONArray array = new JSONArray(json);
            JSONObject object = new JSONObject();
            // With a type the event is wrapped with a seconds timestamp; without one, data must
            // already be JSON object text, otherwise the JSONException drops the event.
            if (DeviceUtils.isNotEmpty(type)) {
                object.put("type", type);
                object.put("time", System.currentTimeMillis() / 1000);
                object.put("data", data);
            } else {
                object = new JSONObject(data);
            }
            array.put(object);
            String temp = array.toString();
            Logger.debug(TAG, "记录后<<<<<<<<<<<<<<并同时保存数据" + temp);
            AppPrefs.getInstance(mContext).putString(dataKey, temp);
            int arraySize = array.length();
            int reportSize = getLogSize();
            // With the default size 20, a fresh slot holding the hardware record plus 19 events
            // reaches 20 and is flushed.
            if (arraySize >= reportSize) {
                uploadLocalLogs();
            } else {
                // Below the limit, a non-empty other slot means an earlier post has not been
                // acknowledged (for example after a failure), so it is resent.
                String d = AppPrefs.getInstance(mContext).getString(uploadKey);
                if (DeviceUtils.isNotEmpty(d)) {
                    Logger.debug(TAG, "另个一存储有数据    进行上传    otherResult===" + d);
                    upload(d);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in ReportCallback.onStart and cleared on success or failure; both upload and
     * uploadLocalLogs check it to avoid overlapping posts.
     */
    boolean uploading;
    Context mContext;
    static final String TAG = LogReporter.class.getSimpleName();
    private static final String LOG_KEY = "local_log_key";
    private static final String LOG_KEY2 = "local_log_key_2";
    /**
     * Stored as a decimal string that grows by one per upload; only its parity matters.
     */
    private static final String LOCAL_LOG_INDEX = "local_log_index_key";

    /**
     * A missing or empty value counts as 0; a non-numeric value makes parseInt throw out to the
     * caller.
     */
    final int getLocalLogIndex() {
        String s = AppPrefs.getInstance(mContext).getString(LOCAL_LOG_INDEX);
        if (DeviceUtils.isNotEmpty(s)) {
            return Integer.parseInt(s);
        }
        return 0;
    }

    /**
     * Builds a one-element array holding a "hardware" record; any exception leaves the result as
     * "".
     */
    private String createRecordEvent() {
        Logger.debug(TAG, "创建新的记录事件");
        String data = "";
        try {
            JSONArray array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "hardware");
            jsonObject.put("time", System.currentTimeMillis() / 1000);
            JSONObject detail = new JSONObject();
            detail.put("UUID", DeviceUtils.getUuid(Cocos2dxHelper.getWifiMacAddress()));
            detail.put("model", Cloudbox.getHardwareInfo(110));
            detail.put("brand", Cloudbox.getHardwareInfo(120));
            detail.put("manufacture", Cloudbox.getHardwareInfo(130));
            detail.put("cpuabi", Cloudbox.getHardwareInfo(140));
            detail.put("os", Cloudbox.getHardwareInfo(150));
            detail.put("resolution", Cloudbox.getHardwareInfo(160));
            detail.put("mac", Cloudbox.getHardwareInfo(170));
            detail.put("app_version", DeviceUtils.getAppVersion(mContext));
            detail.put("channel", getChannel());
            jsonObject.put("data", detail);
            array.put(jsonObject);
            data = array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns the first application meta-data value whose key equals WHT_CHANNEL ignoring case;
     * with no meta-data, no such key, or any error the channel stays "".
     */
    private String getChannel() {
        String channel = "";
        try {
            String packageName = mContext.getApplicationInfo().packageName;
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                for (String key : appInfo.metaData.keySet()) {
                    Object value = appInfo.metaData.get(key);
                    if (key.equalsIgnoreCase("WHT_CHANNEL")) {
                        return value.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
            // any other error leaves the channel empty
        }
        return channel;
    }


    /**
     * The default 511 is binary 111111111, so every level built from the nine low bits passes
     * until the server sends another mask; a non-numeric stored value throws NumberFormatException
     * out of logEvent, since it is read before the JSON try block.
     */
    public final int getLogLevel() {
        int currentLevel = 511;
        String result = AppPrefs.getInstance(mContext).getString("SLOG_CURRENT_LEVEL");
        if (DeviceUtils.isNotEmpty(result)) {
            currentLevel = Integer.parseInt(result);
            Logger.debug(TAG, "getCurrentLevel()   return = " + currentLevel);
        } else {
            Logger.debug(TAG, "getCurrentLevel()   return = " + 511);
        }
        return currentLevel;
    }


    /**
     * Batch size in records, 20 by default or the server's "line" value; a non-numeric value is
     * not a JSONException, so it escapes logEvent's catch.
     */
    private int getLogSize() {
        int logSize = 20;
        String result = AppPrefs.getInstance(mContext).getString("SLOG_SIZE");
        if (DeviceUtils.isNotEmpty(result)) {
            logSize = Integer.parseInt(result);
            Logger.debug(TAG, "getLogSize()   return = " + logSize);
        } else {
            Logger.debug(TAG, "getLogSize()   return = " + logSize);
        }
        return logSize;
    }
}
