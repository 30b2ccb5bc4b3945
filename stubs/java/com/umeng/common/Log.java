// Stand-in for the Umeng analytics SDK's log switch.
package com.umeng.common;

public class Log {
	public static boolean LOG;
}
