/*
 * One background thread accepts connections one at a time on port 8090 and answers each with a
 * single response before closing it. serve() reads the request line and headers, then reads the
 * body by Content-Length. It then either returns the page or passes a multipart body to
 * storeUpload(). receivedFile is set on that thread before message 1001 is sent, so the handler of
 * that message can read it through getReceivedFile().
 */
package cn.tellarel.server;

import android.util.Log;

import cn.tellarel.cloudbox.Cloudbox;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The remote-install service: a small HTTP server that answers the install page (Cloudbox.html)
 * and takes an .apk uploaded from it (a multipart form POST), stores it in the app's files and
 * tells the launcher through message 1001.
 */
public class LittleServer {
	public static final int PORT = 8090;
	private static final String TAG = "LittleServer";
	private ServerSocket serverSocket;
	private String receivedFile;

	public void start() throws IOException {
		serverSocket = new ServerSocket(PORT);
		new Thread(TAG) {
			@Override
			public void run() {
				// Closing the socket in stop() makes accept() throw; the exception is logged, and
				// this check then ends the loop.
				while (!serverSocket.isClosed()) {
					try {
						Socket socket = serverSocket.accept();
						serve(socket);
						socket.close();
					} catch (IOException e) {
						Log.d(TAG, "connection ended: " + e);
					}
				}
			}
		}.start();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The path of the last .apk received. */
	public String getReceivedFile() {
		return receivedFile;
	}

	private void serve(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String requestLine = readLine(in);
		int length = 0;
		String boundary = null;
		// Headers end at the first empty line, or at end of stream, where readLine returns "".
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-length:")) {
				// "content-length:" is 15 characters long; without that header, length stays 0 and
				// no body is read.
				length = Integer.parseInt(line.substring(15).trim());
			} else if (lower.startsWith("content-type:") && lower.contains("boundary=")) {
				// A header ending in "boundary=XyZ" gives "XyZ", taken from the original-case
				// line.
				boundary = line.substring(lower.indexOf("boundary=") + 9).trim();
			}
		}
		byte[] body = new byte[length];
		for (int n = 0; n < length;) {
			int r = in.read(body, n, length - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		String answer = Cloudbox.html;
		// Other requests, GETs included, get the page, and the status is 200 even when the answer
		// is "ERROR".
		if (requestLine.startsWith("POST") && boundary != null) {
			answer = storeUpload(new String(body, StandardCharsets.ISO_8859_1), boundary) ? "OK" : "ERROR";
		}
		byte[] out = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		OutputStream os = socket.getOutputStream();
		os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + out.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		os.write(out);
		os.flush();
	}

	/** Stores the form's .apk file part; the body is read byte for byte as ISO-8859-1. */
	private boolean storeUpload(String body, String boundary) throws IOException {
		// ISO-8859-1 maps each byte to one char, so indexes here are byte offsets, and getBytes at
		// the end restores the exact bytes.
		int nameAt = body.indexOf("filename=\"");
		int dataAt = body.indexOf("\r\n\r\n", nameAt);
		int endAt = body.indexOf("\r\n--" + boundary, dataAt);
		if (nameAt < 0 || dataAt < 0 || endAt < 0) {
			return false;
		}
		// getName() keeps only the last path element, so "dir/game.apk" is stored as "game.apk".
		String name = new File(body.substring(nameAt + 10, body.indexOf('"', nameAt + 10))).getName();
		if (!name.toLowerCase().endsWith(".apk")) {
			return false;
		}
		File file = new File(Cocos2dxHelper.getCocos2dxWritablePath(), name);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(body.substring(dataAt + 4, endAt).getBytes(StandardCharsets.ISO_8859_1));
		fos.close();
		receivedFile = file.getAbsolutePath();
		Cloudbox.mHandler.sendEmptyMessage(1001);
		return true;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// A line ends at '\n' or end of stream, and '\r' is dropped anywhere in it.
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}
}
