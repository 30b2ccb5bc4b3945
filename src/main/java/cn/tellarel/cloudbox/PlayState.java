package cn.tellarel.cloudbox;

/**
 * LivePlayerHandler retries on 1005 for every state except PLAYING.
 */
public enum PlayState {
        /** 正在播放. */
        PLAYING,
        /** 没有开始播放. */
        NOT_PLAY,
        /** 播放失败. */
        ERROR,
        /** 正在缓冲. */
        PLAYING_LOAING;
    }
