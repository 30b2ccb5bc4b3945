/*
 * Handles the reply of ApiUrls.requestTvHtml: parses it as JSON, keeps its "message" value in
 * Cloudbox.html and logs it. Even when parsing fails, it sends 1109 through Cloudbox.mHandler and
 * leaves the old html in place.
 */
package cn.tellarel.cloudbox;

import org.json.JSONException;
import org.json.JSONObject;

import cn.tellarel.callback.RequestCallback;
import cn.tellarel.common.Logger;
import cn.tellarel.utils.JsonUtils;

final class LoggingHtmlCallback implements RequestCallback {

    final CommandHandler handler;

    LoggingHtmlCallback(CommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onHtmlMessage(String html) {
        try {
            Cloudbox.html = JsonUtils.getString(new JSONObject(html), "message", "");
            Logger.debug("libin", "html tv---->" + Cloudbox.html);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Cloudbox.mHandler.sendEmptyMessage(1109);
    }
}
