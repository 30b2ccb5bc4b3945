package cn.tellarel.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class BitmapUtils {
	/**
	 * An opaque black pixel; any other colour, or a translucent black, counts as unmarked.
	 */
	private static final int MARK = 0xFF000000;
	/**
	 * Written for every region, so no region is treated as one solid colour.
	 */
	private static final int NO_COLOR = 0x00000001;

	/**
	 * Builds the nine-patch chunk from the 1-px black marker border of a raw .9.png: stretch areas
	 * from the top and left edges, padding from the bottom and right edges. Returns null when the
	 * border has no stretch markers.
	 */
	public static byte[] buildNinePatchChunk(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		// Row 0 and column 0 hold the stretch markers, and the last row and column hold the
		// padding markers. The corner pixels are skipped.
		List<Integer> xDivs = markedRuns(bm, 1, w - 1, true, 0);
		List<Integer> yDivs = markedRuns(bm, 1, h - 1, false, 0);
		if (xDivs.isEmpty() || yDivs.isEmpty()) {
			return null;
		}
		List<Integer> xPad = markedRuns(bm, 1, w - 1, true, h - 1);
		List<Integer> yPad = markedRuns(bm, 1, h - 1, false, w - 1);
		// n boundaries make n + 1 regions per axis. Example: 2 x and 2 y boundaries give 9 colours
		// and a size of 32 + 4 * (2 + 2 + 9) = 84 bytes.
		int numColors = (xDivs.size() + 1) * (yDivs.size() + 1);
		// The 32-byte header is 4 one-byte fields followed by 7 ints: x offset, y offset, 4
		// paddings and the colour offset.
		int size = 32 + 4 * (xDivs.size() + yDivs.size() + numColors);
		// Native order, because the platform reads the chunk that way; getNinePatchPadding has to
		// use the same order.
		ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
		// The first byte is 0 (not yet deserialized), and each count is stored in a single byte.
		buf.put((byte) 0).put((byte) xDivs.size()).put((byte) yDivs.size()).put((byte) numColors);
		buf.putInt(32).putInt(32 + 4 * xDivs.size());
		buf.putInt(xPad.isEmpty() ? 0 : xPad.get(0));
		// The right padding is measured back from the content width w - 2. Example: w = 12 with a
		// padding run ending at 9 gives 10 - 9 = 1.
		buf.putInt(xPad.isEmpty() ? 0 : w - 2 - xPad.get(xPad.size() - 1));
		buf.putInt(yPad.isEmpty() ? 0 : yPad.get(0));
		buf.putInt(yPad.isEmpty() ? 0 : h - 2 - yPad.get(yPad.size() - 1));
		buf.putInt(32 + 4 * (xDivs.size() + yDivs.size()));
		for (int d : xDivs) {
			buf.putInt(d);
		}
		for (int d : yDivs) {
			buf.putInt(d);
		}
		for (int i = 0; i < numColors; i++) {
			buf.putInt(NO_COLOR);
		}
		return buf.array();
	}

	/** Reads left, right, top and bottom padding from a chunk's header. */
	public static void getNinePatchPadding(byte[] chunk, Rect out) {
		// The offsets follow the header layout written by buildNinePatchChunk: left at 12, right
		// at 16, top at 20, bottom at 24.
		ByteBuffer buf = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
		out.left = buf.getInt(12);
		out.right = buf.getInt(16);
		out.top = buf.getInt(20);
		out.bottom = buf.getInt(24);
	}

	/** Start and end (exclusive) of each run of marker pixels along one edge, in content coordinates. */
	private static List<Integer> markedRuns(Bitmap bm, int from, int to, boolean horizontal, int edge) {
		List<Integer> runs = new ArrayList<Integer>();
		boolean inRun = false;
		for (int i = from; i <= to; i++) {
			// Forcing "unmarked" at i == to closes a run that reaches the last pixel.
			boolean marked = i < to && (horizontal ? bm.getPixel(i, edge) : bm.getPixel(edge, i)) == MARK;
			if (marked != inRun) {
				// Subtracting 1 drops the border pixel, so the value is in content coordinates.
				runs.add(i - 1);
				inRun = marked;
			}
		}
		return runs;
	}
}
