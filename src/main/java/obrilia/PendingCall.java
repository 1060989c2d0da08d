/*
 * Holds one call to reroute: the source and target regions, resolved from their ids through the
 * fixer's builder at construction, plus the call region's id.
 */
package obrilia;

class PendingCall {
	final Region fromRegion;
	final Region toRegion;
	final int callRegionId;
	final IrreducibleFixer owner;
	
	PendingCall(IrreducibleFixer fixer, int fromRegionId, int toRegionId, int callRegionId) {
		this.owner = fixer;
		this.fromRegion = (Region) fixer.builder.regions.getBlock(fromRegionId);
		this.toRegion = (Region) fixer.builder.regions.getBlock(toRegionId);
		this.callRegionId = callRegionId;
	}
}
