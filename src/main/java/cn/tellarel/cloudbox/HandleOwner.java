package cn.tellarel.cloudbox;

/**
 * Which view currently owns input. While CHANNLE_VIEW_HANDLE is set, the playback bar is not
 * auto-hidden.
 */
public enum HandleOwner {
        ACTIVITY_HANDLE,     // activity handle
        CHANNLE_VIEW_HANDLE,    // 更换节目 handle
        MENU_HANDLE          // 菜单handle
}
