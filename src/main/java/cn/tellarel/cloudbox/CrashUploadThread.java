/*
 * Does one upload in run(): it takes the file path and report URL from the CrashHandler it was
 * built with, streams the file as the only part of a multipart body, and then writes the closing
 * boundary. Only an HTTP 200 deletes the file, so a rejected or failed upload leaves it on disk.
 * Any exception is only logged.
 */
package cn.tellarel.cloudbox;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Uploads the pending crash file as a multipart POST and deletes it once the server took it. */
final class CrashUploadThread extends Thread {
	private static final String BOUNDARY = "----cloudbox-crash";
	private final CrashHandler handler;

	CrashUploadThread(CrashHandler h) {
		this.handler = h;
	}

	@Override
	public void run() {
		File file = new File(handler.pendingCrashFile);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(handler.getReportUrl()).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			// Copies in 4 KB chunks. read returns -1 at end of file, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				file.delete();
			}
			conn.disconnect();
		} catch (Exception e) {
			Log.e(CrashHandler.TAG, "crash upload failed", e);
		}
	}
}
