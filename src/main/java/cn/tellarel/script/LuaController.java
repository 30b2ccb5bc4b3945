/*
 * Decides the play address for the current source by running or reusing Lua scripts and reports
 * failures of script-resolved addresses. determinePlayUrl refreshes the play info, script store
 * and change listener from the player on each call. It reuses a stored result when one exists, and
 * otherwise replaces the runner with a new LuaScriptRunner. reportPlayFailure reads the fields
 * that determinePlayUrl fills, so it needs that method to have run first. onPlayerDestroy marks
 * the controller destroyed and detaches the current runner.
 */
package cn.tellarel.script;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tellarel.common.Logger;
import cn.tellarel.exitnotice.ChangeListener;
import cn.tellarel.exitnotice.LuaScriptStore;
import cn.tellarel.exitnotice.PlayInfoHolder;
import cn.tellarel.exitnotice.Player;

public final class LuaController {
    private Activity activity;
    Player dataProvider; // 播放数据提供者

    // 播放信息容器
    PlayInfoHolder source;
    LuaScriptStore scriptStore;
    ChangeListener changeListener;

    private LuaScriptRunner runner;

    /**
     * Set once by onPlayerDestroy and never reset here.
     */
    boolean destroyed = false;


    public LuaController(Activity activity, Player dataProvider) {
        this.activity = activity;
        this.dataProvider = dataProvider;

    }

    // 网盘类型取网盘名称，否则取站点名称
    static String getDisplaySiteName(LuaControlInfo info) {
        String name;
        if (info.isNetworkDiskType()) {
            // A network-disk record whose filename has none of the three known prefixes gets an
            // empty name.
            name = "";
            if (!TextUtils.isEmpty(info.getFilename())) {
                if (info.getFilename().startsWith("vmall")) {
                    name = "华为网盘";
                } else if (info.getFilename().startsWith("xunlei")) {
                    name = "迅雷网盘";
                } else if (info.getFilename().startsWith("baiduyun")) {
                    name = "百度云";
                }
            }
        } else {
            name = info.getSiteName();
        }
        return name;
    }

    public final void determinePlayUrl() {
        source = dataProvider.getPlayInfo();
        scriptStore = dataProvider.getScriptStore();
        changeListener = dataProvider.getChangeListener();

        // The reuse check only applies once a runner exists, so the first call always starts a
        // script run.
        if (runner != null ) {
            boolean executed = false;
            Iterable<String> videoIds = scriptStore.getVideoIds(source.getCurrentSource().name);
            // A single stored result for any video id of the current source counts as already
            // executed.
            for (String videoId : videoIds) {
                LuaScriptResult result = scriptStore.getResult(source.getCurrentSource().name, videoId);
                if (result != null) {
                    executed = true;
                    break;
                }
            }
            if (executed) {
                Logger.info( TAG, "该源Lua脚本已执行过， 使用当前播放地址");
                showToast(dataProvider.getSourceName() +  "源: Lua脚本已执行过， 使用当前播放地址");
                runner.usePlayUrl();
                return;
            }
        }

        String sourceName = source.getCurrentSource().name;
        int episode = source.getEpisode();
        Logger.info( TAG, "determinePlayUrl() source: " + sourceName);
        // A finished runner is simply replaced; a runner still working is detached first so its
        // result is not applied.
        if (runner == null || !runner.working) {
            runner = new LuaScriptRunner(this, sourceName, episode);
            runner.startWork();
        } else {
            runner.detach();
            runner = new LuaScriptRunner(this, sourceName, episode);
            runner.startWork();
        }
    }


    public final void reportPlayFailure() {
        Logger.info( "LuaEngine", "onPlayStatus success: false");
        // Uses the fields set by determinePlayUrl, so calling this before it would dereference
        // null.
        LuaScriptResult r = scriptStore.getResult(source.getCurrentSource().name,  source.getVideoId());
        if (r != null) {
            final LuaControlInfo s = r.getControlInfo();
            // Empty branches only filter: an error is reported only for a finished, valid record
            // whose result was actually used.
            if (s == null) {
            } else if (!s.isFinish()) {	// 是否执行完成
            } else if (!s.isDataValid()) {	// 脚本信息是否有效
            } else if (!s.isUsingResult()) {	// 是否使用执行结果
            } else {
                String msg = "url: " +  dataProvider.getPlayUrl() + " 播放失败";
                // The error is reported with code 39 and the failing address.
                LuaEngine.getInstance(activity).reportError(s, 39, msg);
            }
        }
    }

    public final void onPlayerDestroy() {
        Logger.info( TAG, "onPlayerDestory()");
        destroyed = true;
        Logger.info( TAG, "onPlayerDestory() isPlayerDestroyed: " + destroyed);
        if (runner != null) {
            Logger.info( TAG, "onPlayerDestory() set detached true");
            // Detaching stops the running script's result from being applied to the destroyed
            // player.
            runner.detach();
        }
    }

    final void showToast(String msg) {
        // Toasts appear only when LuaConfig.debugMode is on; otherwise the message is dropped.
        if (LuaConfig.debugMode) {
            Toast.makeText(activity,msg, Toast.LENGTH_SHORT).show();
        }
    }


    static final String TAG = "LuaController";
}
