/*
 * A thin static wrapper over MobclickAgent analytics, in which every call does nothing while
 * enabled is false. initStats must run before the Default variants, because they pass the Context
 * that initStats saved.
 */
package cn.tellarel.cloudbox;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import java.util.HashMap;

public final class StatsHelper {
    static boolean enabled = true;
    static boolean debugLog = false;
    static Context appContext = null;

    public static void initStats(Context context) {
        if (enabled) {
            // debugLog is copied only here, so setDebugLog changes logging only when it is called
            // before initStats.
            Log.LOG = debugLog;
            MobclickAgent.onError(context);
            MobclickAgent.updateOnlineConfig(context);
            appContext = context;
        }
    }

    public static void recordEvent(Context context, String eventId) {
        if (enabled) {
            MobclickAgent.onEvent(context, eventId);
        }
    }

    public static void recordEventWithParams(Context context, String eventId, HashMap<String, String> params) {
        if (enabled) {
            MobclickAgent.onEvent(context, eventId, params);
        }
    }

    // 使用initStats时保存的Context记录事件
    public static void recordEventDefault(String eventId){
        if (enabled) {
            MobclickAgent.onEvent(appContext, eventId);
        }
    }

    public static void recordEventDefaultWithParams(String eventId, HashMap<String, String> params){
        if (enabled) {
            MobclickAgent.onEvent(appContext, eventId, params);
        }
    }

    /**
     * The parameter shadows the static enabled flag; this sets debugLog, not enabled.
     */
    public static void setDebugLog(boolean enabled){
        debugLog = enabled;
    }

    /**
     * CommandHandler calls this for code 1101 and onPagePause for code 1102.
     */
    public static void onPageResume(Context context){
        if (enabled) {
            MobclickAgent.onResume(context);
        }
    }

    public static void onPagePause(Context context){
        if (enabled) {
            MobclickAgent.onPause(context);
        }
    }
}
