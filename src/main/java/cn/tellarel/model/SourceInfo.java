/*
 * Holds a list of source ids that starts empty; callers fill it through the returned list.
 */
package cn.tellarel.model;

import java.util.ArrayList;
import java.util.List;

public class SourceInfo {
	private final List<Integer> sourceIds = new ArrayList<Integer>();

	public List<Integer> getSourceIds() {
		return sourceIds;
	}
}
