/*
 * Records one loop body region and how control leaves it, with an optional second region. The
 * value -1 means there is no second region, and the constructor asserts -1 for
 * NORMAL_FLOW_TO_NEXT.
 */
package obrilia;

public class LoopItem {
	public final int mainRegion;
	public final LoopItemType type;
	public final int extraRegion;
	public LoopItem(int regionId, LoopItemType type, int extraRegionId) {
		this.mainRegion = regionId;
		this.type = type;
		this.extraRegion = extraRegionId;
		assert extraRegionId == -1 || type == LoopItemType.WITH_BREAK || type == LoopItemType.WITH_CONTINUE;
	}
	
	@Override
	public String toString() {
		return "LoopItem{" +
			"mainRegion=" + mainRegion +
			", type=" + type +
			(extraRegion == -1 ? "" : ", extraRegion=" + extraRegion) + 
			'}';
	}
}
