/*
 * Pairs a region id with its region; block stays null until it is assigned.
 */
package obrilia;

class RegionEntry {
	final int regionId;
	final Region region;
	BasicBlock block;

	RegionEntry(int regionId, Region region) {
		this.regionId = regionId;
		this.region = region;
	}
}
