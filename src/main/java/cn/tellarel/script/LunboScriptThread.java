/*
 * Runs one Lua script execution on its own thread and reports the outcome to the task's handler as
 * a message carrying itself. Volatile flags let the handler mark the run timed out, discarded or
 * cancelled while it executes, and run() reads them afterwards to pick the message.
 */
package cn.tellarel.script;

import cn.tellarel.common.Logger;

/**
 * 用于运行脚本. 是它的超时, 失败和成功的事件的消息生产器.
 */
final class LunboScriptThread extends Thread {

	private LuaScriptResult result;
	final LunboTask controller;
	private volatile boolean timedOut = false, finished = false, discarded = false, cancelled = false;
	private LuaControlInfo controlInfo;

	LunboScriptThread(LunboTask controller, LuaControlInfo controlInfo) {
		this.controller = controller;
		this.controlInfo = controlInfo;
	}

	public final void cancel() {
		cancelled = true;
	}

	public final void markTimedOut() {
		timedOut = true;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void discard() {
		discarded = true;
	}

	public final LuaControlInfo getControlInfo() {
		return controlInfo;
	}

	public final LuaScriptResult getResult() {
		return result;
	}

	@Override
	public final void run() {
		super.run();

		// 消息: 1 成功, 2 超时后成功, 3 超时, 4 失败
		Logger.debug("developer", "LuaThread    start=========");
		// Drops any earlier timeout, then schedules this run's timeout after timeoutMs; the
		// handler removes it on success.
		controller.handler.removeMessages(3);
		controller.handler.sendMessageDelayed(
			controller.handler.obtainMessage(3, this), controller.timeoutMs);
        LuaEngine.getInstance(controller.controller.activity).prepare(controller.controller.callback);
		result = LuaEngine.getInstance(controller.controller.activity).execute(null, controlInfo, null);
		// Set before posting, so a timeout handled after this point treats the thread as done and
		// does nothing.
		finished = true;

		// A cancelled run posts no message at all.
		if (!cancelled) {
			if (result == null || !result.isSuccess()) {
				controller.handler.obtainMessage(4, this).sendToTarget();
			} else {
				// Success before the timeout posts 1; success after a timeout posts 2, unless the
				// handler already discarded the run.
				if (!timedOut) {
					controller.handler.obtainMessage(1, this).sendToTarget();
				} else {
					if (!discarded) {
						controller.handler.obtainMessage(2, this).sendToTarget();
					} else if (discarded) {
						Logger.debug("LuaControllerForLunbo", "result from this timeout script is discard");
					}
				}
			}
		}
	}
}
