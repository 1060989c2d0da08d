/*
 * Holds a register and an integer constant; the only constructor is private.
 */
package obrilia;

class ResourceContext {
	private final Register resource;
	private final IntConst context;

	private ResourceContext(Register resource, IntConst context) {
		this.resource = resource;
		this.context = context;
	}
}
