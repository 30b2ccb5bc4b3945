/*
 * Runs the single script at the controller's current index through a LunboScriptThread and turns
 * the outcome into one play URL for the controller's callback. start chooses the timeout and
 * either starts the thread or reports an empty URL at once. onResult passes on the first stream's
 * URL, or an empty string when there is no result or an exception is thrown. cancel only reaches a
 * thread that start created.
 */
package cn.tellarel.script;

import android.os.Handler;

import cn.tellarel.common.Logger;
import cn.tellarel.utils.CollectionUtils;

final class LunboTask {

    final LunboController controller;
    int timeoutMs = 5000;
    Handler handler;
    private LuaControlInfo info;
    private LunboScriptThread thread;
    private boolean working = false;
    private boolean stopped = false;

    LunboTask(LunboController controller) {
        this.controller = controller;
        this.handler = new LuaMessageHandler(this);
        // With no scripts, info stays null and start reports an empty URL.
        if ( CollectionUtils.isNotEmpty(controller.scripts) ) {
            info = controller.scripts.get(controller.currentIndex);
        }
    }

    final void onResult(LuaScriptResult result){

        working = false;

        try {
            Logger.debug("LuaControllerForLunbo", "onTaskResult() isPlayerDestroyed: " + controller.playerDestroyed);
            // A non-null result gives the first stream's URL, or "" when it has no streams. A null
            // result gives "" even when the player is destroyed. A non-null result after
            // destruction gives no callback.
            if (result != null && controller.callback != null &&
                    ! controller.playerDestroyed
                    ) {
                String url = "";
                if (result.getStreams().size() > 0) {
                    url = result.getStreams().get(0).url;
                }
                controller.callback.onPlayUrlDetermined(url);
            }
            else if (result == null && controller.callback != null) {
                controller.callback.onPlayUrlDetermined("");
            }
        } catch(Exception e) {
            e.printStackTrace();
            if (controller.callback != null) {
                controller.callback.onPlayUrlDetermined("");
            }
        }

    }

    public final void cancel() {
        // Before start creates a thread, cancel does nothing.
        if (thread != null) {
            thread.cancel();
        }
    }

    public final void start() {

        if (info != null) {
            // Same timeout rule as LuaScriptRunner: the header value first, then 10000 ms for
            // network disk scripts, otherwise 5000 ms.
            if (info.isTimeoutSet()) { // 脚本头中设置的超时时间
                timeoutMs = info.getTimeout();
            }
            else if (info.isNetworkDiskType()) { // 默认超时时间
                timeoutMs = 10000;
            }
            else {
                timeoutMs = 5000;
            }
        }

        this.working = true;
        Logger.debug("LuaControllerForLunbo", "luaInfo: " + info);
        // Unlike LuaScriptRunner, the finished flag is not checked, so a script can run again here.
        if (info != null
                && info.isExecute()
                && info.isDataValid()
                ) {
            Logger.debug("LuaControllerForLunbo", timeoutMs + " timeout span for script: " + info.getFilename());
            String toast = null;
            if (info.isUsingResult()) {
                toast = "开始抓取 ";
            } else {
                toast = "开始异步抓取 " + "源";
            }
            Logger.debug("LuaControllerForLunbo", toast);
            LunboController.showDebugToast(controller, toast);

            thread = new LunboScriptThread(this, info);
            thread.start();
            // An async script reports an empty URL at once and leaves its thread running.
            if (!info.isUsingResult()) onResult(null);

        } else {

            // A missing, disabled or invalid script reports an empty URL.
            onResult(null);
        }


    }


}
