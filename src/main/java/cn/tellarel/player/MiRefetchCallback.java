/*
 * Carries the result of an asynchronous play-URL refetch back to MiPlayerActivity as a Message, so
 * the URL or the error state is handled on the activity handler's thread rather than inside the
 * HTTP callback. The result is cast to String for logging, so a successful request must deliver
 * text.
 */
package cn.tellarel.player;

import android.os.Message;

import cn.tellarel.common.Logger;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * Posts the refetched URL as 1005 on success, or 10 with obj 1 on failure; markRestartPending runs
 * in both cases.
 */
final class MiRefetchCallback extends AjaxCallBack<Object> {
	
	final MiPlayerActivity activity;
    MiRefetchCallback(MiPlayerActivity activity){
    	this.activity = activity;
    }
   
	@Override
	public final void onSuccess(Object result)
    {
      super.onSuccess(result);
      Logger.debug("libin", "重新抓取播放链接 成功 === " + (String)result);
      Message msg = new Message();
      msg.what = 1005 ;
      msg.obj = result ;
      activity.handler.sendMessage(msg) ;
      MiPlayerActivity.markRestartPending(activity);
    }

    
    @Override
    public final void onFailure(Throwable error, int errorNo, String errorMessage)
    {
      super.onFailure(error, errorNo, errorMessage);
      Logger.debug("libin", "重新抓取播放链接 失败 === " + errorMessage);
      Message msg = new Message();
      msg.what = 10 ;
      msg.obj =1;
      activity.handler.sendMessage(msg) ;
      MiPlayerActivity.markRestartPending(activity);
    }
}
