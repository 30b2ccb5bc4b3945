/*
 * Holds a width and height as floats; create builds one from both.
 */
package cn.tellarel.common;

public final class ScreenSize {
	public float width;
	public float height;

	public static ScreenSize create(float w, float h) {
		ScreenSize size = new ScreenSize();
		size.width = w;
		size.height = h;
		return size;
	}
}
