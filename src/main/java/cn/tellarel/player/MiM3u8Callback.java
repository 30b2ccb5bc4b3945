package cn.tellarel.player;

import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.Logger;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * Receives a fetched playlist body; on success or failure it always ends by posting 1008 so
 * playback starts with whatever playUrl holds.
 */
final class MiM3u8Callback extends AjaxCallBack<Object> {
	
	final MiPlayerActivity activity;
	
	MiM3u8Callback(MiPlayerActivity activity){
		this.activity = activity;
	}
	
    @Override
    public final void onSuccess(Object obj) {
        super.onSuccess(obj);
        String playlist = (String)obj;
        Logger.debug("libin", " fengxing   get m3u8 === " + playlist);
        if(DeviceUtils.isNotEmpty(playlist)){
        	// Only a master playlist is parsed; any other body leaves playUrl unchanged.
        	if(playlist.contains("#EXT-X-STREAM-INF:PROGRAM-ID")){//是M3U8列表
        		 String[] lines =  playlist.split("\n");
        		 for(int i = 0 ; i < lines.length ; i ++){
        			 String url = lines[i].replace("\n", "");
        			 url = url.replace("\r", "");
        			 Logger.debug("libin", " line no " + i + "     === &&&" + url + "&&&");
        			 // Takes the first line containing both "http" and "m3u8"; later variants are
        			 // ignored.
        			 if(DeviceUtils.isNotEmpty(url)&& url.contains("http") && url.contains("m3u8")){//取第一个子码流的播放链接
        				 activity.playUrl = url;
        				 break;
        			 }
        		 }
        		 
        	}
        }
        
       // Posted even when no variant matched, so playback still starts with the previous URL.
       activity.handler.sendEmptyMessageDelayed(1008, 200) ;
    }

    @Override
    public final void onFailure(Throwable t, int errorNo, String strMsg) {

        super.onFailure(t, errorNo, strMsg);
        activity.handler.sendEmptyMessage(1008);
    }
}
