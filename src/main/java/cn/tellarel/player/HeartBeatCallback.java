/*
 * Completion callback for a heartbeat HTTP request that only logs a successful result under the
 * player activity's tag; other callback events keep the base class behaviour.
 */
package cn.tellarel.player;

import cn.tellarel.common.Logger;

import net.tsz.afinal.http.AjaxCallBack;

final class HeartBeatCallback extends AjaxCallBack<Object> {

    final BasePlayerActivity activity;

    HeartBeatCallback(BasePlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public final void onSuccess(Object result) {
        super.onSuccess(result);
        Logger.info(BasePlayerActivity.TAG, "startHeartBeat() net success result == " + result);
    }
}
