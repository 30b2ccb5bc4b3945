/*
 * Receives the script thread's outcome messages and decides whether the playback task gets the
 * script result or null, which means playing the original source. When the control info uses the
 * result, a success (1) passes the result on, a timeout (3) for a still-running thread abandons it
 * and passes null, and a failure (4) shows a debug toast naming the cause and passes null. When
 * the result is not used, only a timeout is acted on: the thread is abandoned and reported, and
 * onResult is not called.
 */
package cn.tellarel.script;

import android.os.Handler;
import android.os.Message;
import cn.tellarel.common.Logger;

/**
 * Turns script-thread events into playback decisions; every message carries the LunboScriptThread
 * that sent it as msg.obj.
 */
final class LuaMessageHandler extends Handler {

	/**
	 * Task that receives onResult; its controller field also supplies the activity for LuaEngine
	 * and the target for debug toasts.
	 */
	final LunboTask controller;

	LuaMessageHandler(LunboTask controller) {
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Each sender puts itself in msg.obj, so a null object leaves nothing to inspect and the
		// message is dropped.
		LunboScriptThread thread = (LunboScriptThread) msg.obj;
		if (thread == null) {
			Logger.debug("LuaControllerForLunbo", "handleMessage() " + msg.what + " thread null. give up.");
			return;
		}
		LuaControlInfo controlInfo = thread.getControlInfo();
		if (controlInfo.isUsingResult()) {
			if (msg.what == 1) {
				Logger.debug("LuaControllerForLunbo", "handleMessage() MSG_LUA_SCRIPT_SUCCESS. use new playinfo.");

				// 清除超时消息
				removeMessages(3);

				LuaScriptResult result = thread.getResult();
				LunboController.showDebugToast(controller.controller, "源抓取成功， 使用抓取结果播放");
				Logger.debug("LuaControllerForLunbo_test", "onTaskResult() 4");
				controller.onResult(result);
			} else if (msg.what == 3) {
				Logger.debug("LuaControllerForLunbo", "handleMessage() MSG_LUA_SCRIPT_TIMEOUT");
				// A finished thread has already posted, or is about to post, its own outcome
				// message, so the timeout only acts on a run still in progress.
				if (!thread.isFinished()) {
					Logger.debug("LuaControllerForLunbo",
							"handleMessage() MSG_LUA_SCRIPT_TIMEOUT. thread havn't finish. use origin playinfo");

					// Setting both timed-out and discarded before onResult means a late success
					// from run() posts neither 1 nor 2 and is only logged.
					thread.markTimedOut();

					LuaEngine.getInstance(controller.controller.activity).reportError(thread.getControlInfo(),
							35, "LUA SCRIPT TIMEOUT");
					thread.discard();
                    //超时，脚本抓取没有返回数据，则直接播放原始的数据源
                    controller.onResult(null);
				}
			} else if (msg.what == 2) {
				Logger.debug("LuaControllerForLunbo", "handleMessage() MSG_LUA_SCRIPT_SUCCESS_TO. refresh playinfo.");
				thread.getResult();
			} else if (msg.what == 4) {
				Logger.debug("LuaControllerForLunbo", "handleMessage() MSG_LUA_SCRIPT_FAILED. use origin playinfo");
				LuaScriptResult result = thread.getResult();
				String out = "";
				// The first matching check sets the toast text: null result, then crash, decrypt
				// and unknown error codes, then returned error info, then invalid data.
				if (result == null){
					out = "源抓取失败, 脚本需要更新/下载，未执行抓取.";
				}else if (result != null && result.getErrorCode() == LuaScriptResult.CODE_CRASH){
					out = "源抓取失败，脚本执行Crash. ";
				}else if (result != null && result.getErrorCode() == LuaScriptResult.CODE_DECRYPT){
					out = "源抓取失败，脚本解密失败. ";
				}else if (result != null && result.getErrorCode() == LuaScriptResult.CODE_UNKNOWN){
					out = "源抓取失败，未知错误. ";
				}else if (result!= null && result.hasErrorInfo()){
					out  = "源抓取失败, 脚本执行返回error信息. ";
				}else if (result!= null &&  !result.isDataValid()){
					out  = "源抓取失败, 脚本执行返回数据有误. ";
				}

				LunboController.showDebugToast(controller.controller, out);
				Logger.debug("LuaControllerForLunbo", out);

				controller.onResult(null);
			}
		} else if (!controlInfo.isUsingResult()) {
			Logger.debug("LuaControllerForLunbo",
					"handleMessage() " + msg.what + " do not using lua script result.");
			// Without using the result, success and failure messages are only logged; a timeout
			// still abandons the thread.
			if (msg.what == 3) {
				Logger.debug("LuaControllerForLunbo", "handleMessage() MSG_LUA_SCRIPT_TIMEOUT");

				if (!thread.isFinished()) {
					Logger.debug("LuaControllerForLunbo",
							"handleMessage() MSG_LUA_SCRIPT_ASYNC_TIMEOUT. thread havn't finish. ");

					thread.markTimedOut();

					// Code 101 separates this async timeout from the 35 reported when the result
					// is being waited on.
					LuaEngine.getInstance(controller.controller.activity).reportError(thread.getControlInfo(),
							101, "LUA SCRIPT ASYNC TIMEOUT");
					thread.discard();
				}
			}
		}
	}

}
