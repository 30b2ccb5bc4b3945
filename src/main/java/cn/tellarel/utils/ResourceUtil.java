/*
 * Resolves resource ids by name and type within the app's own package through getIdentifier, which
 * returns 0 when no such resource exists.
 */
package cn.tellarel.utils;

import android.content.Context;

public final class ResourceUtil {
	public static int getId(Context ctx, String name) {
		return get(ctx, name, "id");
	}

	public static int getLayoutId(Context ctx, String name) {
		return get(ctx, name, "layout");
	}

	public static int getAnimId(Context ctx, String name) {
		return get(ctx, name, "anim");
	}

	public static int getDrawableId(Context ctx, String name) {
		return get(ctx, name, "drawable");
	}

	private static int get(Context ctx, String name, String type) {
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}
}
