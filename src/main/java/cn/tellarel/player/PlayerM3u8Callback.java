/*
 * Handles the playlist body fetched for PlayerActivity, then starts playback. If the body is a
 * master playlist with a stream-info tag, the first line containing both "http" and "m3u8"
 * replaces activity.currentUrl; otherwise currentUrl is kept. Either way 1008 is posted, delayed
 * by 200 ms on success and sent at once on failure, and the handler then plays currentUrl.
 */
package cn.tellarel.player;

import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.Logger;

import net.tsz.afinal.http.AjaxCallBack;

final class PlayerM3u8Callback extends AjaxCallBack<Object> {

    final PlayerActivity activity;

    PlayerM3u8Callback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object obj) {
        super.onSuccess(obj);
        String playlist = (String)obj;
        Logger.debug("libin", " fengxing   get m3u8 === " + playlist);
        if (DeviceUtils.isNotEmpty(playlist)) {
            if (playlist.contains("#EXT-X-STREAM-INF:PROGRAM-ID")) {
                String[] lines = playlist.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    // Splitting on \n leaves a trailing \r on lines of a CRLF body, so it is
                    // stripped before matching.
                    String url = lines[i].replace("\n", "");
                    url = url.replace("\r", "");
                    Logger.debug("libin", " line no " + i + "     === &&&" + url + "&&&");
                    if ((!DeviceUtils.isNotEmpty(url)) || (!url.contains("http")) || (!url.contains("m3u8")))
                        continue;
                    activity.currentUrl = url;
                    break;
                }

            }

        }
        activity.handler.sendEmptyMessageDelayed(1008, 200L);
    }

    @Override
    public final void onFailure(Throwable t, int errorNo, String strMsg) {

        super.onFailure(t, errorNo, strMsg);
        activity.handler.sendEmptyMessage(1008);
    }
}
