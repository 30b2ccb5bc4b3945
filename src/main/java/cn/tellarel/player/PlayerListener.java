package cn.tellarel.player;

public interface PlayerListener  {
	
	abstract void onFinish(CloudPlayer cloudPlayer);
	
	abstract void onPrepared();
	
	abstract void onInfo(int milliseconds);
	
	abstract void onError();
	
	abstract void onProgress(int rate);

	abstract void onBufferingStart();

	abstract void onBufferingFinish();

}
