/*
 * Handles the HTTP response for CloudPlayer. The response string is written to CloudPlayer's
 * target path through DeviceUtils.writeFileWithChmod, and playback then starts from that path. A
 * failed write and a failed request both go to handleUrlFailure.
 */
package cn.tellarel.player;

import cn.tellarel.common.DeviceUtils;

import net.tsz.afinal.http.AjaxCallBack;

final class UrlCallback extends AjaxCallBack<Object> {

    final CloudPlayer controller;

    UrlCallback(CloudPlayer cloudPlayer) {
        controller = cloudPlayer;
    }

    @Override
    public final void onSuccess(Object obj) {
        super.onSuccess(obj);
        String s = (String) obj;
        if (DeviceUtils.writeFileWithChmod(s, CloudPlayer.getTargetPath())) {
            controller.startPlayback(CloudPlayer.getTargetPath());
        } else {
            controller.handleUrlFailure();
        }
    }

    @Override
    public final void onFailure(Throwable throwable, int i, String s) {
        super.onFailure(throwable, i, s);
        controller.handleUrlFailure();
    }
}
