/*
 * Declares one method that is handed an HTML string.
 */
package cn.tellarel.callback;

public interface RequestCallback {
	void onHtmlMessage(String html);
}
