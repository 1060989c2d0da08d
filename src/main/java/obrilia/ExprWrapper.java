/*
 * Holds a node list, one node and a dirty flag; markDirty sets the flag and ignores its reason.
 */
package obrilia;

import java.util.List;

class ExprWrapper {
	List items;
	Expression2 node;
	boolean dirty;

	ExprWrapper(List nodes) {
		this.items = nodes;
	}

	public void markDirty(String reason) {
		dirty = true;
	}
}
