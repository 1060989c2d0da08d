/*
 * Holds a block's lowest stack offset relative to its start, and its net change at its end.
 */
package obrilia;

class StackEffect
{
	final int minOffset;
	final int netOffset;

	StackEffect(final int minOffset, final int netOffset)
	{
		this.minOffset = minOffset;
		this.netOffset = netOffset;
	}
}
