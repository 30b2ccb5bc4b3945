/*
 * Routes the messages a LuaScriptThread posts back on the handler's thread: 1 is success, 2 is
 * success after a timeout, 3 is a timeout and 4 is a failure, all with the thread in msg.obj.
 * Results are applied only when the thread's episode still matches the current source episode and
 * the script wants its result used. Otherwise only the timeout of an async script is acted on.
 * Applied outcomes go back into LuaScriptRunner, which refreshes play data, reports the play URL
 * or moves on to the next script.
 */
package cn.tellarel.script;

import android.os.Handler;
import android.os.Message;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.common.Logger;

final class LuaResultHandler extends Handler {

    /**
     * The runner that owns this handler; it supplies the current episode and takes every outcome.
     */
    final LuaScriptRunner controller;

    LuaResultHandler(LuaScriptRunner controller) {
        this.controller = controller;
    }


    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A message with no thread attached carries nothing to act on, so it is logged and
        // dropped.
        LuaScriptThread thread = (LuaScriptThread)msg.obj;
        if (thread == null) {
            Logger.debug("LuaController", "handleMessage() " + msg.what + " thread null. give up.");
            return;
        }
        LuaControlInfo script =  thread.getInfo();
        // Both conditions must hold to go on. An async script, one that does not use its result,
        // goes to the first branch below whether or not the episode changed.
        if (!(thread.getEpisode() == controller.playController.source.getEpisode()
                && script.isUsingResult())) {
            if (!script.isUsingResult()) {
                Logger.debug("LuaController", "handleMessage() " + msg.what + " do not using lua script result.");
                // For async scripts only the timeout matters. Success or failure messages are
                // ignored because the runner has already moved past them.
                if (msg.what == 3) {
                    Logger.debug("LuaController", "handleMessage() " + "MSG_LUA_SCRIPT_TIMEOUT");
                    // A timeout that arrives after the thread finished is a no-op. The delayed
                    // message is never cancelled, so it always arrives once.
                    if (!thread.isFinished()) {
                        Logger.debug("LuaController", "handleMessage() " + "MSG_LUA_SCRIPT_ASYNC_TIMEOUT. thread havn't finish. ");
                        // The thread reads timedOut and discarded once its script returns. Setting
                        // both here makes a late success post nothing, except when the thread
                        // checks between these two calls.
                        thread.markTimedOut();
                        LuaEngine.getInstance(Cloudbox.getInstance())
                                .reportError(thread.getInfo(), 101,
                                        "LUA SCRIPT ASYNC TIMEOUT");
                        thread.discard();
                    }
                }
            } else if (thread.getEpisode() != controller.playController.source.getEpisode()) {
                Logger.debug("LuaController", "handleMessage() " + msg.what + " episode change from " + thread.getEpisode() + " to " + controller.playController.source.getEpisode() + ". give up.");
            }
            return;
        }

        // Reached only for a result-using script whose episode still matches the current one.
        switch (msg.what) {
            case 1: { // 脚本执行成功且未超时
                Logger.debug("LuaController", "handleMessage() " + "MSG_LUA_SCRIPT_SUCCESS. use new playinfo.");
                LuaScriptResult result = thread.getResult();
                // Toasts success, then writes the result into the play data with isTimeout false
                // so the definition may switch automatically, then reports the play URL.
                controller.playController.showToast(LuaController.getDisplaySiteName(script) + "源抓取成功， 使用抓取结果播放");
                LuaScriptRunner.refreshPlayData(controller, thread.getUrl(), result, thread.getInfo(), false);
                Logger.debug("LuaController_test", "onTaskResult() 4");
                controller.usePlayUrl();
            }
            break;
            case 3: {
                Logger.debug("LuaController", "handleMessage() " + "MSG_LUA_SCRIPT_TIMEOUT");
                // Same guard as the async branch: if the script already finished, its own success
                // or failure message handles it and this timeout does nothing.
                if (!thread.isFinished()) {
                    Logger.debug("LuaController", "handleMessage() " + "MSG_LUA_SCRIPT_TIMEOUT. thread havn't finish. use origin playinfo");
                    thread.markTimedOut();
                    LuaEngine.getInstance(Cloudbox.getInstance())
                            .reportError(thread.getInfo(), 35,
                                    "LUA SCRIPT TIMEOUT");
                    thread.discard();
                    // Lets the runner try the next script or fall back to the server play address.
                    controller.onScriptFailed("抓取超时");
                }
            }
            break;
            case 2: {
                // 超时之后脚本才执行成功，刷新播放数据
                Logger.debug("LuaController", "handleMessage() " + "MSG_LUA_SCRIPT_SUCCESS_TO. refresh playinfo.");
                LuaScriptResult result = thread.getResult();
                // Play data is refreshed with isTimeout true, so no automatic definition switch
                // happens. usePlayUrl is not called again because the timeout path already moved
                // on.
                LuaScriptRunner.refreshPlayData(controller, thread.getUrl(), result, thread.getInfo(), true);
            }
            break;
            case 4: {
                Logger.debug("LuaController", "handleMessage() " + "MSG_LUA_SCRIPT_FAILED. use origin playinfo");
                LuaScriptResult result = thread.getResult();
                String message = "";
                // The checks run in order and the first match picks the toast. A null result comes
                // first, then the crash, decrypt and unknown error codes, then returned error
                // info, then invalid data.
                if (result == null) {
                    message = LuaController.getDisplaySiteName(script) + "源抓取失败, 脚本需要更新/下载，未执行抓取.";
                } else if (result != null && result.getErrorCode() == LuaScriptResult.CODE_CRASH) {
                    message = LuaController.getDisplaySiteName(script) + "源抓取失败，脚本执行Crash. ";
                } else if (result != null && result.getErrorCode() == LuaScriptResult.CODE_DECRYPT) {
                    message = LuaController.getDisplaySiteName(script) + "源抓取失败，脚本解密失败. ";
                } else if (result != null && result.getErrorCode() == LuaScriptResult.CODE_UNKNOWN) {
                    message = LuaController.getDisplaySiteName(script) + "源抓取失败，未知错误. ";
                } else if (result != null && result.hasErrorInfo()) {
                    message = LuaController.getDisplaySiteName(script) + "源抓取失败, 脚本执行返回error信息. ";
                } else if (result != null && !result.isDataValid()) {
                    message = LuaController.getDisplaySiteName(script) + "源抓取失败, 脚本执行返回数据有误. ";
                }
                controller.playController.showToast(message);
                Logger.debug("LuaController", message);
                // Every failure, whatever its message, ends in the same next-script or fallback
                // step.
                controller.onScriptFailed("抓取失败");
            }
            break;
        }
    }

}
