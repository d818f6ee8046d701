// Stand-in for Confluence's SpaceManager: the spaces held in memory.
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.List;

public class SpaceManager {

	private final List<Space> _spaces = new ArrayList<>();

	public List<Space> getAllSpaces() {
		return _spaces;
	}
}
