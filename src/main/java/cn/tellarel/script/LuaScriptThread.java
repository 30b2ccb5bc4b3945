/*
 * Runs one Lua control script off the main thread and reports its outcome to the runner's handler.
 * It first schedules a timeout message, then records the source URL and episode, runs the script
 * through LuaEngine and posts a failure, success or late-success message. The volatile flags pass
 * timeout state between this thread and the handler thread. A detached runner or destroyed player
 * gets no message at all.
 */
package cn.tellarel.script;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.common.Logger;

final class LuaScriptThread extends Thread {

    final LuaScriptRunner controller;

    /**
     * Each thread carries the control info it was started with, so the handler acts on this script
     * even after the runner has moved to another one.
     */
    private LuaControlInfo info;
    private LuaScriptResult result;
    /**
     * These flags are written by both the main thread and this thread, so they are volatile.
     */
    private volatile boolean timedOut = false;
    private volatile boolean finished = false;
    private volatile boolean discarded = false;

    private String url;
    private int episode;

    LuaScriptThread(LuaScriptRunner controller,
                    LuaControlInfo info) {
        this.controller = controller;
        this.info = info;
    }

    public final void markTimedOut() { this.timedOut = true; }

    public final boolean isFinished() { return finished; }

    public final void discard() { this.discarded = true; }

    public final String getUrl() {
        return url;
    }

    public final int getEpisode() {
        return episode;
    }

    public final LuaControlInfo getInfo() {
        return info;
    }

    public final LuaScriptResult getResult() {
        return result;
    }

    @Override
    public final void run() {
        super.run();
        // Scheduled before the script runs, so the delay measures the script's run time. It is
        // never removed, and the handler ignores it once finished is true.
        controller.handler.sendMessageDelayed(controller.handler.obtainMessage(3, this), controller.timeoutMs);

        // The URL and episode are captured at start, so the handler can tell whether playback
        // moved to another episode while the script ran.
        this.url = controller.playController.source.getCurrentSource().url;
        this.episode = controller.playController.source.getEpisode();

        result = LuaEngine.getInstance(Cloudbox.getInstance())
                .execute(this.url, info, controller.playController.scriptStore);
        // Set before any message is posted, so a timeout handled after this point sees the script
        // as finished and does nothing.
        finished = true;
        if (controller.isDetached() || controller.playController.destroyed ) {
            Logger.debug("LuaController", "Current Task is detached. Discard the script result.");
            return;
        }
        // A null result and an unsuccessful one are both sent as a failure, even after a timeout.
        if (result == null || !result.isSuccess()) {
            controller.handler.obtainMessage(4, this).sendToTarget();
        }
        else {
            // Not timed out means a normal success. Timed out but not discarded posts a late
            // success. Timed out and discarded drops the result.
            if (!timedOut) {
                controller.handler.obtainMessage(1, this).sendToTarget();
            }
            else if (!discarded) {
                controller.handler.obtainMessage(2, this).sendToTarget();
            }
            else if (discarded) {
                Logger.debug("LuaController", "result from this timeout script is discard");
            }
        }
    }
}
