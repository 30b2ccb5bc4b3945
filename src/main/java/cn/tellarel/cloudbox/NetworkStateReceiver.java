/*
 * On every broadcast it receives, refreshes network state through Cloudbox.getNetWorkState and
 * ignores the intent's contents.
 */
package cn.tellarel.cloudbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NetworkStateReceiver extends BroadcastReceiver {

    final Cloudbox cloudbox;

    NetworkStateReceiver(Cloudbox cloudbox) {
        this.cloudbox = cloudbox;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Cloudbox.getNetWorkState();
    }
}
