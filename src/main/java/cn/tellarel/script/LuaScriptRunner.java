/*
 * Drives Lua scripts for one source in list order, one at a time. startWork picks a timeout,
 * checks the script's flags and starts a LuaScriptThread. LuaResultHandler receives the thread's
 * outcome and calls back into refreshPlayData, usePlayUrl or onScriptFailed, and onScriptFailed
 * advances currentIndex and calls startWork again. An async script is started and then skipped
 * over at once, so several can run while the list is walked. detach() or a destroyed
 * playController stops every later step, and usePlayUrl ends the run by passing the data
 * provider's play URL to the change listener.
 */
package cn.tellarel.script;

import android.os.Handler;
import android.text.TextUtils;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.common.Logger;
import cn.tellarel.exitnotice.DefinitionUtils;
import cn.tellarel.exitnotice.LuaScriptStore;
import cn.tellarel.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

final class LuaScriptRunner {
    final LuaController playController;
    /**
     * Read by LuaScriptThread when it starts, to delay its timeout message. startWork overwrites
     * it per script.
     */
    int timeoutMs = 5000;
    /**
     * Built in the constructor, so messages are handled on the looper of the thread that created
     * this runner.
     */
    Handler handler;
    /**
     * Index into scripts of the script being run. It stays -1 when the source has no scripts.
     */
    int currentIndex = -1;
    private LuaControlInfo currentScript;
    private List<LuaControlInfo> scripts;
    private String source;
    private int episode;
    boolean working = false;
    private boolean detached = false;

    /**
     * With an empty or null script list, currentScript stays null, and startWork() then goes
     * straight to the server play address.
     */
    LuaScriptRunner(LuaController controller, String source, int ep) {
        this.playController = controller;
        this.handler = new LuaResultHandler(this);

        this.source = source;
        this.episode = ep;
        // The script list comes from the shared store keyed by source, so each runner works on
        // that store's control info objects.
        scripts = playController.scriptStore.getControlInfos(source);

        if (CollectionUtils.isNotEmpty(scripts)) {
            Logger.debug("LuaController", "source " + source + " has " + scripts.size() + " lua scrpit. ");
            currentScript = scripts.get(0);
            currentIndex = 0;
        }
    }

    // 用脚本抓取结果刷新播放数据，必要时自动切换到默认清晰度
    static void refreshPlayData(LuaScriptRunner controller, String url, LuaScriptResult result,
                                LuaControlInfo script, boolean isTimeout) {
        // A detached runner or destroyed player must not touch play data. A late thread can call
        // in here long after the user moved on.
        if (controller.isDetached() || controller.playController.destroyed) {
            Logger.debug("LuaController", "Current Task is detached. Discard refresh play data.");
            return;
        }
        // Marks the script as run before the store is asked about the result, so a repeat
        // startWork on this script takes the already-run branch.
        if (result != null && result.isSuccess() && script != null) {
            // 标记脚本已执行，并记录到结果中
            script.setFinish(true);
            result.setControlInfo(script);
        }
        // If the store reports no change, the current play data is kept and nothing else happens,
        // not even a definition switch.
        if (!controller.playController.scriptStore.isResultChanged(url, result)) {
            Logger.debug("LuaController", "lua script " + url + " result do not changed. do not replace play data.");
            return;
        }
        Logger.debug("LuaController", "isFromNetworkDisk(): " + script.isNetworkDiskType() + " isTimeout: " + isTimeout);
        boolean switchToDefault = false;
        // Only network disk scripts that finished in time may switch definition. A result that
        // arrives after the timeout never changes what the user picked.
        if (script.isNetworkDiskType() && !isTimeout) {
            switchToDefault = controller.shouldAutoSwitchDefinition(url, result);
        }
        // When the store reports a different result, the finish flag set above is cleared, so the
        // script can run again later. A URL type mismatch also clears the execute flag, and
        // startWork will then treat the script as not to run.
        if (!controller.playController.scriptStore.isSameResult(url, result)) {
            if (result != null && result.isSuccess() && script != null) {
                script.setFinish(false);
                if (result.isUrlTypeMismatch()) {
                    controller.playController.showToast("腾讯源urlType不同， 不使用Lua抓取结果");
                    script.setExecute(0);
                }
            }
        }
        Logger.debug("LuaController", "lua script " + url + " result changed. replace play url data & refresh.");
        // The refresh applies to the player only if the script ran for the source still playing.
        // For any other source the store keeps the data for later use.
        if (TextUtils.equals(url, controller.playController.source.getCurrentSource().url)) {
            Logger.debug("LuaController", "source same. call setDef()");
            // setDef() runs before the optional definition change, so the new play data is in
            // place when the default definition is selected.
            controller.playController.dataProvider.setDef();
            if (switchToDefault) {
                controller.playController.source.setDefinition(DefinitionUtils.definitionName(DefinitionUtils.defaultDefinitionId()));
                controller.playController.showToast(LuaController.getDisplaySiteName(script) + "源 自动切换到至 默认清晰度");
                Logger.debug("LuaController", "switch for def: " + DefinitionUtils.definitionName(DefinitionUtils.defaultDefinitionId()));
            }
        } else {
            Logger.debug("LuaController", "source changed. only replace play data.");
        }
    }

    /**
     * 判断是否自动切换清晰度.
     * 条件：当前清晰度不是默认清晰度；该源已记录的清晰度中没有默认清晰度；
     * 且返回结果存在默认清晰度
     * @param url 源
     * @param result 结果
     * @return 是否自动切换
     */
    final boolean shouldAutoSwitchDefinition(String url, LuaScriptResult result) {
        if (result == null || CollectionUtils.isEmpty(result.getStreams())) {
            Logger.debug("LuaController", "checkIfAutoSwitchDefinition() script result is null or result item is null");
            return false;
        }

        String currentDefName = playController.source.getDefinition();
        String defaultDefName = DefinitionUtils.definitionName(DefinitionUtils.defaultDefinitionId());
        // con1 compares with the store's isSameDefinition, while con3 below uses exact string
        // equality on stream formats.
        boolean con1 = !LuaScriptStore.isSameDefinition(currentDefName, defaultDefName);

        ArrayList<String> recordedDefinitions = playController.scriptStore.getDefinitions(url);
        // True when no definitions are recorded for this URL or the recorded list lacks the
        // default. Example: current A, default B, recorded [A], stream formats [A, B] gives con1,
        // con2 and con3 all true, so the result is true.
        boolean con2 = !(CollectionUtils.isNotEmpty(recordedDefinitions) && recordedDefinitions.contains(defaultDefName));

        boolean con3 = false;
        for (StreamItem resultItem : result.getStreams()) {

            Logger.debug("LuaController", "checkIfAutoSwitchDefinition() resultItem.format: " + resultItem.format );
            if (resultItem.format.equals(defaultDefName)) {
                con3 = true;
                break;
            }
        }

        Logger.debug("LuaController", "checkIfAutoSwitchDefinition() con1: " + con1 + " con2: " + con2 + " con3: " + con3);
        if (con1
            && con2
            && con3
                ) {
            return true;
        }
        return false;
    }

    private boolean hasNextScript() {
        // Example: with 3 scripts, index 1 gives 3 > 2, true; index 2 gives 3 > 3, false.
        return (scripts.size() > currentIndex + 1);
    }

    // 结束当前任务，通知外部当前播放信息
    final void usePlayUrl() {
        // Cleared before the detach check, so the flag drops even when the result is thrown away.
        working = false;
        if (isDetached() || playController.destroyed) {
            Logger.debug("LuaController", "Current Task is detached. discard onTaskResult()");
            return;
        }
        try {
            Logger.debug("LuaController", "onTaskResult() isPlayerDestroyed: " + playController.destroyed);
            // Checked again because the listener call can come after a detach made on another
            // thread. Any exception from the provider or listener is caught, so a bad listener
            // cannot break the handler.
            if (playController.changeListener != null && !isDetached()
                    && !playController.destroyed
                    ) {
                playController.changeListener.onPlayUrlDetermined(playController.dataProvider.getPlayUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onScriptFailed(String reason) {
        // Advances to the next script and restarts the whole startWork check for it, including its
        // own timeout.
        if (hasNextScript()) {
            Logger.debug("LuaController", LuaController.getDisplaySiteName(currentScript) + "源抓取失败，切换到下一脚本抓取");
            playController.showToast(LuaController.getDisplaySiteName(currentScript) + "源:" + reason + "，切换到下一脚本抓取");
            if (hasNextScript()) {
                currentIndex ++;
                currentScript = scripts.get(currentIndex);
                startWork();
            }
        }
        else if (CollectionUtils.isNotEmpty(scripts)){
            String toast = null;
            if (scripts.size() == 1)
                toast = LuaController.getDisplaySiteName(currentScript) + "源:" + reason + "，使用服务器播放地址";
            else
                toast = LuaController.getDisplaySiteName(currentScript) + "源:" + reason + "，所有脚本已尝试，使用服务器播放地址";
            playController.showToast(toast);
            Logger.debug("LuaController", "源:" + reason + "，所有脚本已尝试，使用服务器播放地址");
            usePlayUrl();
        }
    }


    public synchronized final boolean isDetached() {
        return detached;
    }

    public synchronized final void detach() {
        this.detached = true;
    }

    public final void startWork() {
        // Also the stop point for the recursive walk from onScriptFailed when the runner is
        // detached mid-list.
        if (isDetached() || playController.destroyed) {
            Logger.debug("LuaController", "Current Task is detached. discard startWork()");
            return;
        }

        // With no script, timeoutMs keeps its earlier value, but no thread is started then.
        if (currentScript != null) {
            if (currentScript.isTimeoutSet()) {// 脚本头中设置的超时时间
                timeoutMs = currentScript.getTimeout();
            } else if (currentScript.isNetworkDiskType()) { // 默认超时时间
                timeoutMs = 10000;
            } else {
                timeoutMs = 5000;
            }
        }
        // working stays true until usePlayUrl clears it.
        working = true;
        Logger.debug("LuaController", "luaInfo: " + currentScript);
        // Runs only a script that is enabled, valid and not yet run. Every other case goes to the
        // fallback branch below.
        if (currentScript != null
                && currentScript.isExecute()
                && !currentScript.isFinish()
                && currentScript.isDataValid()) {
            Logger.debug("LuaController", timeoutMs + " timeout span for script: " + currentScript.getFilename());
            String toast = null;
            if (currentScript.isUsingResult())
                toast = "开始抓取 ";
            else
                toast = "开始异步抓取 " + LuaController.getDisplaySiteName(currentScript) + "源";
            Logger.debug("LuaController", toast);
            playController.showToast(toast);
            // The thread schedules its own timeout and reports through the handler; this call
            // returns right away.
            new LuaScriptThread(this, currentScript).start();
            // 异步抓取不等待结果，直接轮询下一脚本
            if (!currentScript.isUsingResult()) {
                // Async scripts do not block: the runner moves straight to the next script or the
                // fallback while this thread keeps running. Its result is later ignored unless it
                // times out.
                onScriptFailed("异步情况下轮循");
            }
        }
        else {
            // 不执行脚本的情况
            if (currentScript != null) {
                Logger.debug("LuaController", "use original play info. luaInfo != null:" + (currentScript != null) + " luaInfo.isExecute():" + currentScript.isExecute() + " !luaInfo.isFinish()" + !currentScript.isFinish());
                // The branches differ in where they lead. Invalid info is reported with code 36
                // and skipped to the next script. A disabled script is also skipped. An
                // already-run script, or no script at all, ends at usePlayUrl below without trying
                // further scripts.
                if (!currentScript.isDataValid()) {
                    // 脚本信息无效
                    playController.showToast(LuaController.getDisplaySiteName(currentScript) + "源: Lua脚本控制信息错误， 使用当前播放地址");
                    LuaEngine.getInstance(Cloudbox.getInstance()).reportError(currentScript, 36, "LUA CONTROL INFO INVALID");
                    onScriptFailed("控制信息有误");
                    return;
                } else if (currentScript.isFinish()) {
                    // 脚本已经执行过
                    playController.showToast(LuaController.getDisplaySiteName(currentScript) + "源: Lua脚本已执行过， 使用当前播放地址");
                } else if (!currentScript.isExecute()) {
                    // 是否执行脚本为false
                    playController.showToast(LuaController.getDisplaySiteName(currentScript) + "源: 不执行Lua脚本， 使用当前播放地址");
                    onScriptFailed("不执行");
                    return;
                }
            } else {
                // 没有脚本信息
                Logger.debug("LuaController", "use original play into. luaInfo null.");
                playController.showToast(playController.dataProvider.getSourceName() + "源: 无Lua信息， 使用服务器播放地址");
            }
            Logger.debug("LuaController_test", "onTaskResult() 2" );
            usePlayUrl();
        }
    }
}
