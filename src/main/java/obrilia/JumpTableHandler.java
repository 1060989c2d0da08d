package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces an indexed indirect jump through a table of 4-byte entries with a jump listing every
 * target.
 */
public class JumpTableHandler extends BaseRule {
	private final boolean strictMode = false;
	final Ia32ArrayRules rules;

	protected JumpTableHandler(Ia32ArrayRules rules) {
		super("^l\\.jmp$");
		this.rules = rules;
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		assert line.operands.length == 1;
		// Only operands with both a base and a scaled index are table jumps; others are left to
		// other rules.
		if (!line.operands[0].contains("*") || !line.operands[0].contains("+")) return null;

		final String[] args = StringUtil2.split(line.operands[0], '+');
		assert args.length == 2 : line;
		assert args[0].startsWith("cs:[0x") || args[0].startsWith("ds:[0x") : line;
		assert args[1].endsWith("*4]");

		// Leaves the table's starting address as text, for example "cs:[0x401000" becomes
		// "0x401000".
		final String firstAddress = args[0].replace("cs:[", "").replace("ds:[", "").replace("(loc)", "");
		final String operand = args[1].replace("*4]", "");

		// Number of values the index operand can take at this jump, from the [jumpTable] entry of
		// the table.
		JumpTableEntry potRanges = rules.registersTable.getJumpTable(AddressFactory.parse(firstAddress));
		// Without a known entry count the table size is unknown, so the jump is left unchanged.
		if (potRanges == null) {
			return null;
		}
		assert potRanges.getStride() == 4;
		// With a count of 4 there are 4 entries, marking 16 bytes starting at the table address.
		int items = potRanges.getCount();

		// declare the section of data pointed to as table
		// Note includes assumption of a flat address space.
		Address a1 = AddressFactory.parse(firstAddress);
		Address a2 = AddressFactory.of(a1.value + 4 * items);
		rules.markData(a1, a2, "jump table " + items + " 4-byte entries");

		List<String> locs = new ArrayList<String>();
		for (int i = 0; i < items; i++) {
			// Each entry is read from memory as a 32-bit target address.
			Address a = AddressFactory.ofAddress(rules.options.readInt(a1.address + 4 * i));
			String loc = "0x" + a.toHex() + "(loc)";
			locs.add(loc);
		}

		return new PatternResult("jmp2 " + operand + "," + StringUtil2.join(locs, ","));
	}
}
