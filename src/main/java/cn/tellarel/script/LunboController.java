/*
 * Starts a LunboTask for the script at a chosen index and exposes the activity, script list,
 * destroyed flag and callback that the task reads. Starting again cancels the previous task first,
 * so only the newest task is started here.
 */
package cn.tellarel.script;

import android.app.Activity;
import android.widget.Toast;

import java.util.List;

public final class LunboController {

    private LunboTask task;
    List<LuaControlInfo> scripts;
    Activity activity;

    public LunboController(Activity activity, List<LuaControlInfo> scripts) {
        this.activity = activity;
        this.scripts = scripts;
    }

    // 仅在调试模式下显示提示
    static void showDebugToast(LunboController controller, String text) {
        if (LuaConfig.debugMode) {
            Toast.makeText(controller.activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The index must be a valid position in scripts when the list is not empty, because the new
     * task looks up its script by it.
     */
    public final void start(int currentIndex) {

        this.currentIndex = currentIndex;
        // Asks the old task's thread to cancel before it is replaced.
        if (this.task != null) {
            this.task.cancel();
        }
        this.task = new LunboTask(this);
        this.task.start();
    }

    /**
     * Read by LunboTask.onResult: once true, a non-null result no longer reaches the callback.
     */
    boolean playerDestroyed = false;

    LuaUpdateListener callback;

    int currentIndex = -1;

    public final void setCallback(LuaUpdateListener l){
        this.callback = l;
    }

}
