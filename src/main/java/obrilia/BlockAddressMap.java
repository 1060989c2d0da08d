/*
 * Numbers a set of block addresses 0, 1, 2 and so on, in the order the given AddressList yields
 * them, and keeps maps between number and address in both directions. Lookups by address first
 * pass the address through the list's canonical form, so an address that canonicalises to a
 * numbered block resolves to that block's number.
 */
package obrilia;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class BlockAddressMap {
	final private Map idToBlock;
	final private Map blockToId;
	final private AddressList blockOrder;

	public BlockAddressMap(SortedSet blocks, AddressList order) {
		idToBlock = new HashMap<>();
		blockToId = new HashMap<>();

		blockOrder = order;

		int id = 0;
		for (Address address : (SortedSet<Address>) blockOrder.orderedBlocks(blocks)) {
			idToBlock.put(id, address);
			blockToId.put(address, id);
			id++;
		}
	}

	public Address getBlock(int id) {
		assert id >= 0: "Invalid block id " + id;

		Address address = (Address) idToBlock.get(id);
		assert address != null: "Can not find the block " + id;

		return address;
	}

	public int getId(Address address) {
		assert address != null;

		address = blockOrder.canonical(address);
		assert blockToId.containsKey(address): "Trying to get block for " + address + ".";

		return (Integer) blockToId.get(address);
	}

	public boolean containsBlock(Address address) {
		address = blockOrder.canonical(address);
		return blockToId.containsKey(address);
	}

	@Override
	public String toString() {
		return "BlockAddresses" + idToBlock;
	}

	/**
	 * Returns -1 for an unknown address instead of tripping the assertion in getId; ids start at
	 * 0, so -1 never matches a real id.
	 */
	public int getIdOrMinusOne(Address address) {
		if (containsBlock(address)) {
			return getId(address);
		}
		return -1;
	}

	public Set getIds() {
		return idToBlock.keySet();
	}

	// Other names FunctionBuilder uses.
	public Integer getBlockIndex(Address address) {
		return getId(address);
	}

	public Set getBlockIndices() {
		return getIds();
	}
}
