/*
 * Parses the text of a string instruction line into its kind, unit size, size names, segment and
 * address width for the string handlers. The text must have a width prefix, an optional repe or
 * repne, the opcode with an optional segment override, and addr16 or addr32. Any other text gives
 * kind NONE and null names. The register and operand helpers choose si or esi, di or edi, and cx
 * or ecx from the address width.
 */
package obrilia;

class StringOpLine {
	private final AsmLine line;
	final RepeatKind kind;
	final int unitSize;
	final String sizeSuffix;
	final String sizeLetter;
	final String accumulator;
	final boolean hasSegmentOverride;
	final String segment;
	final boolean addr32;

	StringOpLine(AsmLine lineIn) {
		line = lineIn;
		String s = lineIn.text();

		if (!s.matches("^[wl]\\..*(cmp|in|lod|mov|out|sca|sto)s[bwd] addr(16|32).*$")) {
			kind = RepeatKind.NONE;
			unitSize = 0;
			sizeLetter = null;
			sizeSuffix = null;
			accumulator = null;
			segment = null;
			addr32 = false;
			hasSegmentOverride = false;
			return;
		}

		// Dropping the two-character width prefix from l.repe cmpsw addr32 leaves repe, cmpsw and
		// addr32, which gives kind MULTI_CMP_EQUAL, 2-byte units and addr32 true.
		String[] a = s.substring(2).split(" ");
		String repPrefix;
		String stringStep;
		String addr;
		if (a.length == 2) {
			repPrefix = null;
			stringStep = a[0];
			addr = a[1];
		} else if (a.length == 3) {
			repPrefix = a[0];
			stringStep = a[1];
			addr = a[2];
			assert "repne".equals(repPrefix) || "repe".equals(repPrefix);
		} else {
			throw new RuntimeException("Bad line " + lineIn);
		}
		if (stringStep.endsWith("sb")) {
			unitSize = 1;
			sizeLetter = "B";
			accumulator = "al";
		} else if (stringStep.endsWith("sw")) {
			unitSize = 2;
			sizeLetter = "W";
			accumulator = "ax";
		} else if (stringStep.endsWith("sd")) {
			unitSize = 4;
			sizeLetter = "L";
			accumulator = "eax";
		} else {
			throw new RuntimeException("Unknown rep line: " + lineIn);
		}
		sizeSuffix = sizeLetter.toLowerCase();
		// Removing the s and the size letter leaves, for example, es:cmp or cmp.
		stringStep = stringStep.substring(0, stringStep.length() - 2);
		assert "addr16".equals(addr) || "addr32".equals(addr) : lineIn;
		addr32 = "addr32".equals(addr);
		// A segment override before the colon, as in fs:lod, names the source segment, and ds is
		// used when there is none; destOperand always uses es.
		hasSegmentOverride = stringStep.contains(":");
		String op;
		if (hasSegmentOverride) {
			segment = stringStep.split(":")[0];
			op = stringStep.split(":")[1];
		} else {
			op = stringStep;
			segment = "ds";
		}
		// No prefix means a single step; repe versus repne only changes the compare and scan
		// kinds.
		boolean single = repPrefix == null;
		boolean repe = "repe".equals(repPrefix);
		if ("in".equals(op)) {
			kind = single ? RepeatKind.SINGLE_IN : RepeatKind.MULTI_IN;
		} else if ("out".equals(op)) {
			kind = single ? RepeatKind.SINGLE_OUT : RepeatKind.MULTI_OUT;
		} else if ("mov".equals(op)) {
			kind = single ? RepeatKind.SINGLE_COPY : RepeatKind.MULTI_COPY;
		} else if ("sto".equals(op)) {
			kind = single ? RepeatKind.SINGLE_FILL : RepeatKind.MULTI_FILL;
		} else if ("lod".equals(op)) {
			kind = single ? RepeatKind.SINGLE_LOAD : RepeatKind.MULTI_LOAD;
		} else if ("cmp".equals(op)) {
			if (single) {
				kind = RepeatKind.SINGLE_CMP;
			} else {
				kind = repe ? RepeatKind.MULTI_CMP_EQUAL : RepeatKind.MULTI_CMP_UNEQUAL;
			}
		} else if ("sca".equals(op)) {
			if (single) {
				kind = RepeatKind.SINGLE_SCAN;
			} else {
				kind = repe ? RepeatKind.MULTI_SCAN_COUNT : RepeatKind.MULTI_SCAN_FIND;
			}
		} else {
			throw new RuntimeException("Bad line " + lineIn + " " + StringUtil2.escape(op));
		}
	}

	/**
	 * Turns a unit count in reg into a byte count by doubling it once for 2-byte units and twice
	 * for 4-byte ones, so a count of 3 dwords goes 3, 6, 12; 1-byte units add nothing.
	 */
	public void appendDouble(PatternResult result, String reg) {
		if (unitSize == 2) {
			result.addReplacements("~add " + reg + "," + reg);
		} else if (unitSize == 4) {
			result.addReplacements("~add " + reg + "," + reg,
			                       "~add " + reg + "," + reg);
		}
	}

	public String sourceIndex() {
		return addr32 ? "esi" : "si";
	}

	public String destIndex() {
		return addr32 ? "edi" : "di";
	}

	public String countRegister() {
		return addr32 ? "ecx" : "cx";
	}

	public String sourceOperand() {
		return segment + ":[" + sourceIndex() + "]";
	}

	public String destOperand() {
		return "es:[" + destIndex() + "]";
	}

	/**
	 * Returns the temporary whose width equals the unit size; a NONE line has size 0 and throws.
	 */
	public String unitRegister() {
		if (unitSize == 1) return "ul";
		if (unitSize == 2) return "up";
		if (unitSize == 4) return "eup";
		throw new RuntimeException();
	}
}
