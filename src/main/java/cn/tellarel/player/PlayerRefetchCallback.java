/*
 * Feeds the result of a play-URL refetch back into PlayerActivity through its handler, so the new
 * URL, applied by PlayerActivityHandler on 1005, or the failure state is handled on the handler's
 * thread. setPlayNextPending runs on both paths, right after the message is queued. The result is
 * cast to String for logging, so a success must deliver text.
 */
package cn.tellarel.player;

import android.os.Message;

import cn.tellarel.common.Logger;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * Success posts 1005 with the URL; failure posts 10 with a boxed 1 that the handler passes to
 * applyState.
 */
final class PlayerRefetchCallback extends AjaxCallBack<Object> {

    final PlayerActivity activity;

    PlayerRefetchCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
        super.onSuccess(result);
        Logger.debug("libin", "重新抓取播放链接 成功 === " + (String) result);
        Message msg = new Message();
        msg.what = 1005;
        msg.obj = result;
        activity.handler.sendMessage(msg);
        PlayerActivity.setPlayNextPending(activity);
    }


    @Override
    public final void onFailure(Throwable error, int errorNo,
                        String errorMessage) {
        super.onFailure(error, errorNo, errorMessage);
        Logger.debug("libin", "重新抓取播放链接 失败 === " + errorMessage);
        Message msg = new Message();
        msg.what = 10;
        msg.obj = 1;
        activity.handler.sendMessage(msg);
        PlayerActivity.setPlayNextPending(activity);
    }
}
