/*
 * Handles the HTTP response that lists episodes for LunboActivity. onStart clears playReady.
 * onSuccess parses the JSON "result" array into a new list of LuaControlInfo, resets the activity
 * state and marks it ready. It then builds a LunboController over that list and schedules the next
 * episode when one can be advanced to. A JSON error or a failed request both set state 10 with
 * value 7.
 */
package cn.tellarel.player;

import android.util.Log;

import cn.tellarel.script.LuaControlInfo;
import cn.tellarel.script.LunboController;

import java.util.ArrayList;

import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayInfoCallback extends AjaxCallBack<Object> {

    final LunboActivity activity;

    PlayInfoCallback(LunboActivity lunboActivity) {
        activity = lunboActivity;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Clearing readiness here keeps a 1011 message that arrives during the request from
        // starting an episode out of the old list.
        activity.playReady = false;
    }

    @Override
    public final void onSuccess(Object obj) {
        super.onSuccess(obj);
        Log.e(LunboActivity.LOG_TAG, "getPlayInfo() onSuccess=" + obj);
        String text = (String) obj;
        try {
            JSONObject jobj = new JSONObject(text);
            JSONArray jsonArray = jobj.getJSONArray("result");
            // A new list replaces the old one, so episodes from an earlier response are dropped
            // even if this parse later fails.
            activity.episodes = new ArrayList<LuaControlInfo>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                LuaControlInfo luaControlObj = new LuaControlInfo();
                // Each field is copied only when its key is present, so missing keys leave
                // LuaControlInfo as constructed. A present key holding the wrong type makes
                // getInt, getLong or getString throw, which aborts the whole parse.
                if (jsonObj.has("params")) {
                    text = jsonObj.getString("params");
                    luaControlObj.setParams(text);
                }

                if (jsonObj.has("svid")) {
                    int svid = jsonObj.getInt("svid");
                    luaControlObj.setSvid(svid);
                }

                if (jsonObj.has("timeout")) {
                    int timeout = jsonObj.getInt("timeout");
                    luaControlObj.setTimeout(timeout);
                }

                if (jsonObj.has("execute")) {
                    int execute = jsonObj.getInt("execute");
                    luaControlObj.setExecute(execute);
                }

                if (jsonObj.has("useRes")) {
                    int useRes = jsonObj.getInt("useRes");
                    luaControlObj.setUseRes(useRes);
                }

                if (jsonObj.has("filename")) {
                    text = jsonObj.getString("filename");
                    luaControlObj.setFilename(text);
                }

                if (jsonObj.has("download")) {
                    text = jsonObj.getString("download");
                    luaControlObj.setDownload(text);
                }

                if (jsonObj.has("siteName")) {
                    text = jsonObj.getString("siteName");
                    luaControlObj.setSiteName(text);
                }

                if (jsonObj.has("encrypt")) {
                    int encrypt = jsonObj.getInt("encrypt");
                    luaControlObj.setEncrypt(encrypt);
                }

                if (jsonObj.has("type")) {
                    int type = jsonObj.getInt("type");
                    luaControlObj.setType(type);
                }

                if (jsonObj.has("mtime")) {
                    long mtime = jsonObj.getLong("mtime");
                    luaControlObj.setMtime(mtime);
                }

                if (jsonObj.has("name")) {
                    text = jsonObj.getString("name");
                    luaControlObj.setName(text);
                }

                if (jsonObj.has("target")) {
                    text = jsonObj.getString("target");
                    luaControlObj.setTarget(text);
                }

                activity.episodes.add(luaControlObj);
            }

            // Order matters here. State is reset and playReady is set before the controller is
            // built, and the activity is registered as the controller's callback before any
            // episode is scheduled.
            activity.resetState();
            activity.playReady = true;
            activity.luaController = new LunboController(activity, activity.episodes);
            activity.luaController.setCallback(activity);
            // Scheduling happens only when advanceEpisode returns true; otherwise the list is
            // ready but nothing is queued here.
            if (activity.advanceEpisode()) {
                activity.scheduleNextEpisode();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            activity.changeState(10, 7);
        }
    }

    @Override
    public final void onFailure(Throwable error, int errorNo, String errorMessage) {
        super.onFailure(error, errorNo, errorMessage);
        activity.changeState(10, 7);
    }
}
