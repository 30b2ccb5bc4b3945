/*
 * Picture-scale modes returned by DefinitionUtils.definitionToType; MODE_FIT is its default.
 */
package cn.tellarel.common;

public final class DisplayConfig {
	public static final int MODE_FIT = 0;
	public static final int MODE_SCREEN = 1;
	public static final int MODE_FIT_WIDTH = 2;
}
