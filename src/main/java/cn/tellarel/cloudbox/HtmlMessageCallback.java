/*
 * Parses the reply of ApiUrls.requestHtml as JSON and stores its "message" value in Cloudbox.html.
 * Whether or not parsing succeeds, it then sends 1109, the remote-install start code, through
 * Cloudbox.mHandler.
 */
package cn.tellarel.cloudbox;

import org.json.JSONException;
import org.json.JSONObject;

import cn.tellarel.callback.RequestCallback;
import cn.tellarel.utils.JsonUtils;

final class HtmlMessageCallback implements RequestCallback {

    final CommandHandler handler;

    HtmlMessageCallback(CommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onHtmlMessage(String html) {
        try {
            Cloudbox.html = JsonUtils.getString(new JSONObject(html), "message", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Cloudbox.mHandler.sendEmptyMessage(1109);
    }
}
