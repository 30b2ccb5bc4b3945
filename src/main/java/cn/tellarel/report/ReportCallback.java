/*
 * Receives the reply to a log post and keeps LogReporter's state in step with it. It sets the
 * uploading flag when the request starts and clears it on any reply. A reply with code 1 clears
 * the slot that was sent and stores the server's level mask and batch size for later events.
 */
package cn.tellarel.report;

import cn.tellarel.common.Logger;
import cn.tellarel.prefs.AppPrefs;

import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONObject;

final class ReportCallback extends AjaxCallBack<Object> {
    final LogReporter reporter;

    ReportCallback(LogReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Raises the guard so other upload calls are dropped while this request runs.
        this.reporter.uploading = true;
        Logger.debug(LogReporter.TAG, "开始上传数据");
    }

    @Override
    public final void onSuccess(Object o) {
        super.onSuccess(o);
        Logger.debug(LogReporter.TAG, "上传成功   result === " + o);
        // Cleared before parsing, so even an unreadable reply lets the next upload go out.
        reporter.uploading = false;
        String result = String.valueOf(o);
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            // Any other code leaves both slots intact, so the sent data is retried by a later
            // logEvent.
            if (code == 1) {
                String key = "";
                int index = reporter.getLocalLogIndex();
                // The counter was bumped before the post, so the slot opposite its parity is the
                // one sent: counter 1 clears "local_log_key".
                if (index % 2 == 0) {
                    key = "local_log_key_2";
                } else {
                    key = "local_log_key";
                }
                Logger.debug(LogReporter.TAG, "code =1 成功  清空   " + key);
                AppPrefs.getInstance(reporter.mContext).remove(key);
                // The slot is already cleared here; if "level" or "line" is missing, getString
                // throws and the stored mask and batch size keep their old values.
                String level = jsonObject.getString("level");
                AppPrefs.getInstance(reporter.mContext).putString("SLOG_CURRENT_LEVEL", level);
                String line = jsonObject.getString("line");
                AppPrefs.getInstance(reporter.mContext).putString("SLOG_SIZE", line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailure(Throwable throwable, int errorNo, String strMsg) {
        super.onFailure(throwable, errorNo, strMsg);
        // After a failure the sent slot keeps its data and is resent by the next logEvent that
        // does not fill its batch.
        reporter.uploading = false;
        Logger.debug(LogReporter.TAG, "上传失败 === " + strMsg);
    }
}
