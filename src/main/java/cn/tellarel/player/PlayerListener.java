/*
 * Callbacks for a CloudPlayer client: preparation, info codes, progress in milliseconds, buffering
 * start and finish, errors and completion.
 */
package cn.tellarel.player;

public interface PlayerListener  {
	
	abstract void onFinish(CloudPlayer cloudPlayer);
	
	abstract void onPrepared();
	
	abstract void onInfo(int type);
	
	abstract void onError();
	
	abstract void onProgress(int positionMs);

	abstract void onBufferingStart();

	abstract void onBufferingFinish();

}
