/*
 * Creates a full-install session, copies the file into it as "base.apk", then commits it; the
 * system reports the outcome by sending the INSTALL_DONE broadcast to this package.
 */
package cn.tellarel.system.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Installs an .apk without asking, through a package installer session. */
public final class ApkInstaller {
	public static void install(Context ctx, String apkPath) {
		PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
		try {
			int sessionId = installer.createSession(
					new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(sessionId);
			InputStream in = new FileInputStream(apkPath);
			OutputStream out = session.openWrite("base.apk", 0, -1);
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			session.fsync(out);
			out.close();
			in.close();
			// Using the session id as request code keeps each install's PendingIntent distinct,
			// and setPackage limits the broadcast to this app.
			PendingIntent done = PendingIntent.getBroadcast(ctx, sessionId,
					new Intent("cn.tellarel.INSTALL_DONE").setPackage(ctx.getPackageName()),
					PendingIntent.FLAG_IMMUTABLE);
			session.commit(done.getIntentSender());
			session.close();
		} catch (IOException e) {
			// An IOException anywhere here comes before commit, so nothing is installed.
			e.printStackTrace();
		}
	}
}
