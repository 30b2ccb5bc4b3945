/*
 * Downloads an image on a background thread and passes the decoded Bitmap to the exit dialog's
 * handler as a what-1000 message. HTTPS URLs go through the shared client from ApiUrls, and a
 * message is sent only on status 200. Other URLs are opened directly.
 */
package cn.tellarel.exitnotice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import cn.tellarel.utils.ApiUrls;

final class ImageLoadThread extends Thread {
	final ExitNoticeDialog dialog;
	final String url;
	
	ImageLoadThread(ExitNoticeDialog dialog, String url) {
		this.dialog = dialog;
		this.url = url;
	}

	@Override
	public void run() {
		super.run();
		try {
			if (url.startsWith("https")) {
				HttpClient httpClient = ApiUrls.getHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response = httpClient.execute(get);
				if (HttpStatus.SC_OK == response.getStatusLine()
						.getStatusCode()) {
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					// decodeStream returns null for data it cannot decode, so the message may
					// carry a null bitmap.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					Message msg = new Message();
					msg.what = 1000;
					msg.obj = bitmap;
					dialog.handler.sendMessage(msg);

				}
				// consuming the entity closes its stream and hands the connection back to the client
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			} else {
				InputStream is = new URL(url).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				Message msg = new Message();
				msg.what = 1000;
				msg.obj = bitmap;
				dialog.handler.sendMessage(msg);
			}

		} catch (Exception e) {
			// Any failure is only logged, and no message is sent.
			e.printStackTrace();
		}

	}
}
