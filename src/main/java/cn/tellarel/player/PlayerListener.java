package cn.tellarel.player;

public interface PlayerListener  {
	
	abstract void bindController(CloudPlayer cloudPlayer);
	
	abstract void play();
	
	abstract void seekTo(int milliseconds);
	
	abstract void pause();
	
	abstract void setRate(int rate);

	abstract void stop();

	abstract void release();

}
