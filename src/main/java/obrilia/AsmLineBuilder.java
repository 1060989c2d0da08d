/*
 * Turns the code ranges of an image into text lines in two passes. The first pass of build walks
 * the block starts depth first, decoding instruction after instruction and queueing every branch
 * target that lies in a code range. Decoding keeps the current instruction in fields that decode
 * resets and the x86 or m68k helpers fill while reading bytes through next. One instance therefore
 * decodes one instruction at a time. Any failure in the helpers throws the shared Undecodable,
 * which decode turns into null. The second pass walks each range in order and fills the gaps
 * between decoded instructions with data lines.
 */
package obrilia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Decodes the code ranges of a binary image into asm lines: the program's own table-driven decoder
 * for 8086/80386 integer code (16-bit and 32-bit images) and, for m68k ELF images, 68000 code.
 * Decoding follows the control flow from the block starts; every code range is tiled by the lines,
 * bytes that were not reached or do not decode become "data" lines.
 * <p>
 * x86 line text: {@code 00000100.0+3 w.call 0x108(loc)}, lowercase mnemonics with a b./w./l. size
 * prefix, 0x-hex immediates, memory operands with their segment ({@code ss:[bp+0x4]}), branch
 * targets {@code 0x108(loc)}, operands separated by commas without spaces.
 */
public class AsmLineBuilder {
	private static final Logger LOG = Logger.forClass(AsmLineBuilder.class);

	/**
	 * The register tables are indexed by a 3-bit register field, so 0 is al, ax or eax and 7 is
	 * bh, di or edi.
	 */
	private static final String[] REG8 = {"al", "cl", "dl", "bl", "ah", "ch", "dh", "bh"};
	private static final String[] REG16 = {"ax", "cx", "dx", "bx", "sp", "bp", "si", "di"};
	private static final String[] REG32 = {"eax", "ecx", "edx", "ebx", "esp", "ebp", "esi", "edi"};
	/**
	 * Indexed by the ModRM reg field of 8C and 8E. Entries 6 and 7 are null, and those encodings
	 * are rejected.
	 */
	private static final String[] SREG = {"es", "cs", "ss", "ds", "fs", "gs", null, null};
	/**
	 * Indexed by the low four bits of the Jcc, SETcc and CMOVcc opcodes, for example 0x74 gives
	 * "z".
	 */
	private static final String[] CC = {"o", "no", "c", "nc", "z", "nz", "be", "a", "s", "ns", "pe", "po", "l", "ge", "le", "g"};
	/**
	 * Indexed by bits 3 to 5 of opcodes 00 to 3F, or by the ModRM reg field of 80 to 83.
	 */
	private static final String[] ALU = {"add", "or", "adc", "sbb", "and", "sub", "xor", "cmp"};
	/**
	 * Indexed by the ModRM reg field of C0, C1 and D0 to D3. Both 4 and 6 print as shl.
	 */
	private static final String[] SHIFT = {"rol", "ror", "rcl", "rcr", "shl", "shr", "shl", "sar"};
	/**
	 * Indexed by the reg field of F6 and F7. Fields 0 and 1 both decode as test with an immediate.
	 */
	private static final String[] GRP3 = {"test", "test", "not", "neg", "mul", "imul", "div", "idiv"};
	/**
	 * Indexed by bits 3 and 4 of 0F A3, AB, B3 and BB, or by reg minus 4 for 0F BA.
	 */
	private static final String[] BT = {"bt", "bts", "btr", "btc"};
	/** 16-bit ModRM memory forms: base and index register (bp-based forms default to ss). */
	private static final String[][] MEM16 = {{"bx", "si"}, {"bx", "di"}, {"bp", "si"}, {"bp", "di"},
			{"si", null}, {"di", null}, {"bp", null}, {"bx", null}};

	private final BinaryReader reader;
	/**
	 * Elements are DataRange. Ranges with a count of 0 are ignored.
	 */
	private final List codeRanges;
	/**
	 * Elements are Address or Number. Both are turned into a long address.
	 */
	private final Set blockStarts;
	/**
	 * Chooses the default operand and address size: 4 bytes in 32-bit images, 2 otherwise.
	 */
	private final boolean mode32;
	/**
	 * Only an ElfImage that reports m68k is decoded as 68000 code. Every other image is decoded as
	 * x86.
	 */
	private final boolean m68k;
	/**
	 * Keyed by RelocationTarget. isAddress and immediate use it to decide whether a 32-bit value
	 * is written as a location.
	 */
	private final SortedMap relocations;
	private final List sections;
	private AsmProgram info;

	// state of the instruction being decoded
	private long pos;
	/**
	 * Exclusive end of the current code range. next refuses any byte at or beyond it.
	 */
	private long limit;
	/**
	 * Operand size in bytes, 2 or 4. The default comes from mode32, and a 0x66 prefix switches it
	 * to the other size.
	 */
	private int opSize;
	/**
	 * Address size in bytes, switched by a 0x67 prefix. It selects the 16-bit or 32-bit ModRM
	 * forms and the addr16/addr32 suffix.
	 */
	private int adSize;
	/**
	 * Segment override name from a prefix. When null, each operand form picks its own default
	 * segment.
	 */
	private String segment;
	private String rep;
	private boolean lock;
	/**
	 * mod, reg and rm hold the fields of the last ModRM byte.
	 */
	private int mod;
	private int reg;
	private int rm;
	/**
	 * Text of the memory operand that modrm built. It is null for the register form (mod 3), which
	 * bound, lea, les and similar operations reject.
	 */
	private String mem;
	/**
	 * Direct branch target of the instruction, or -1. build queues it when it lies in a code
	 * range.
	 */
	private long target;
	/**
	 * True when execution cannot fall through to the next instruction (ret, jmp, hlt, bra and
	 * similar). build then stops following the straight line.
	 */
	private boolean stops;

	/** Thrown when an instruction runs past its code range or cannot be decoded. */
	private static final class Undecodable extends RuntimeException {
		Undecodable() {
			// With suppression and the stack trace turned off, one shared instance can be thrown
			// for every failure without any cost for building a trace.
			super(null, null, false, false);
		}
	}

	private static final Undecodable UNDECODABLE = new Undecodable();

	/** One decoded instruction. */
	private static final class Insn {
		/**
		 * Bytes consumed, taken as pos minus the start address after decoding.
		 */
		final int length;
		final String text;

		Insn(int length, String text) {
			this.length = length;
			this.text = text;
		}
	}

	public AsmLineBuilder(BinaryImage image, List codeRanges, Set blockStarts) {
		this.reader = image.getImage();
		this.codeRanges = codeRanges;
		this.blockStarts = blockStarts;
		this.mode32 = image.getAddressWidth() == OperandSize.Long;
		this.m68k = image instanceof ElfImage && ((ElfImage) image).isM68k();
		// Relocation entries are read once here, and isAddress looks them up by the offset of each
		// 32-bit value.
		this.relocations = image.createRelocator().getEntries();
		this.sections = image.getSegments();
	}

	public void setInfo(AsmProgram info) {
		this.info = info;
	}

	/**
	 * Decodes from every block start that lies in a code range, following jumps and calls, and
	 * returns the sorted lines that tile all code ranges.
	 */
	public List build(ProfileSection progress) {
		// Ranges are keyed by start so that rangeOf can find the containing range with floorEntry.
		TreeMap ranges = new TreeMap();
		for (Object o : codeRanges) {
			DataRange r = (DataRange) o;
			if (r.getCount() > 0) {
				ranges.put(r.getStart(), r);
			}
		}
		TreeMap decoded = new TreeMap();
		// Branch targets inside code ranges. The second pass uses them to end data lines, so an
		// undecodable target still starts a line of its own.
		TreeSet targets = new TreeSet();
		TreeSet starts = new TreeSet();
		for (Object o : blockStarts) {
			starts.add(o instanceof Address ? ((Address) o).address : ((Number) o).longValue());
		}
		// The deque is used as a stack, so the walk is depth first. Duplicate addresses end at the
		// containsKey check.
		Deque work = new ArrayDeque(starts);
		while (!work.isEmpty()) {
			long a = (Long) work.pop();
			DataRange range = rangeOf(ranges, a);
			// Block starts and targets outside every code range are skipped.
			if (range == null) {
				continue;
			}
			long end = range.getExclusiveEnd();
			// The loop stops at an address already decoded, since everything reachable from there
			// was followed before.
			while (a < end && !decoded.containsKey(a)) {
				Map.Entry before = decoded.lowerEntry(a);
				// Example: an instruction at 0x100 with length 3 covers 0x100 to 0x102. A start at
				// 0x101 is dropped, not decoded as an overlapping instruction.
				if (before != null && (Long) before.getKey() + ((Insn) before.getValue()).length > a) {
					break; // inside an instruction decoded before
				}
				Insn insn = decode(a, end);
				// The bytes stay undecoded and become data lines in the second pass.
				if (insn == null) {
					break;
				}
				Object next = decoded.higherKey(a);
				// An instruction that would run into a later decoded one is not kept, so decoded
				// instructions never overlap.
				if (next != null && (Long) next < a + insn.length) {
					break; // would overlap an instruction decoded before
				}
				decoded.put(a, insn);
				// target and stops were set by the decode call just above, so they must be read
				// before the next decode resets them.
				if (target >= 0 && rangeOf(ranges, target) != null) {
					work.push(target);
					targets.add(target);
				}
				if (stops) {
					break;
				}
				a += insn.length;
			}
		}

		List lines = new ArrayList();
		for (Object o : ranges.values()) {
			DataRange range = (DataRange) o;
			long a = range.getStart();
			long end = range.getExclusiveEnd();
			while (a < end) {
				Insn insn = (Insn) decoded.get(a);
				if (insn != null) {
					// Line format: 8-digit hex address, ".0+", the length and the text. Example:
					// "00000100.0+3 w.call 0x108(loc)".
					lines.add(new AsmLine(String.format("%08x.0+%d %s", a, insn.length, insn.text)));
					a += insn.length;
				} else {
					Object next = decoded.ceilingKey(a);
					// A data run reaches to the next decoded instruction or to the range end,
					// whichever comes first.
					long dataEnd = next == null ? end : Math.min(end, (Long) next);
					// a target that did not decode starts a data line of its own
					Object nextTarget = targets.higher(a);
					if (nextTarget != null) {
						dataEnd = Math.min(dataEnd, (Long) nextTarget);
					}
					lines.add(new AsmLine(String.format("%08x.0+%d data", a, dataEnd - a)));
					a = dataEnd;
				}
			}
			if (progress != null) {
				// Progress advances once per code range.
				progress.advance(1);
			}
		}
		LOG.info("decoded " + decoded.size() + " instructions into " + lines.size() + " lines");
		return lines;
	}

	private static DataRange rangeOf(TreeMap ranges, long address) {
		// floorEntry gives the range with the greatest start not above the address. The address
		// belongs to it only if it lies before that range's end. Example: a range from 0x100 with
		// count 0x10 does not hold 0x180, which gives null.
		Map.Entry e = ranges.floorEntry(address);
		if (e == null) {
			return null;
		}
		DataRange r = (DataRange) e.getValue();
		return address < r.getExclusiveEnd() ? r : null;
	}

	/**
	 * Decodes the instruction at the address; null when it does not decode within the limit.
	 * Sets {@link #target} (-1 for none) and {@link #stops} (no fall-through).
	 */
	private Insn decode(long address, long end) {
		// All per-instruction state is reset here, because build reads target and stops after each
		// call.
		pos = address;
		limit = end;
		target = -1;
		stops = false;
		try {
			String text = m68k ? decodeM68k() : decodeX86();
			if (text == null) {
				return null;
			}
			// The length is how far the helpers advanced pos.
			return new Insn((int) (pos - address), text);
		} catch (Undecodable e) {
			return null;
		}
	}

	// -- bytes --------------------------------------------------------------------------------

	private int next() {
		// Refusing bytes past the range end makes an instruction that straddles the end
		// undecodable rather than letting it run into the next range.
		if (pos >= limit || !reader.isValidOffset(pos)) {
			throw UNDECODABLE;
		}
		return reader.readUnsignedByte(pos++);
	}

	/** Little-endian (x86) or big-endian (m68k) value of n bytes. */
	private long nextValue(int n) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			int b = next();
			if (m68k) {
				v = (v << 8) | b;
			} else {
				// x86 bytes 34 12 give 0x1234. For m68k the bytes 12 34 give 0x1234.
				v |= (long) b << (8 * i);
			}
		}
		return v;
	}

	private static long signExtend(long v, int bytes) {
		int shift = 64 - 8 * bytes;
		// Shifts the value's top byte up to bit 63 and back arithmetically. signExtend(0xfe, 1)
		// gives -2.
		return (v << shift) >> shift;
	}

	private static String hex(long v) {
		return "0x" + Long.toHexString(v);
	}

	private static String imm(long v, int size) {
		return hex(v & mask(size));
	}

	private static long mask(int size) {
		// Any size other than 1 or 2 is treated as 4 bytes.
		return size == 1 ? 0xffL : size == 2 ? 0xffffL : 0xffffffffL;
	}

	private static String loc(long address) {
		// Masking to 32 bits prints a negative or wrapped address as an unsigned value.
		return hex(address & 0xffffffffL) + "(loc)";
	}

	// -- x86 ----------------------------------------------------------------------------------

	private static String sizeLetter(int size) {
		return size == 1 ? "b." : size == 2 ? "w." : "l.";
	}

	private String regName(int r, int size) {
		return size == 1 ? REG8[r] : size == 2 ? REG16[r] : REG32[r];
	}

	private void modrm() {
		int b = next();
		mod = b >> 6;
		reg = (b >> 3) & 7;
		rm = b & 7;
		// The memory operand text is built at once, because SIB and displacement bytes follow the
		// ModRM byte and must be consumed before any immediate. Example: 0x46 in 16-bit addressing
		// is mod 1, reg 0, rm 6, which gives ss:[bp+disp8].
		mem = mod == 3 ? null : adSize == 2 ? memory16() : memory32();
	}

	private String rmOperand(int size) {
		return mem != null ? mem : regName(rm, size);
	}

	private String memory16() {
		String base = MEM16[rm][0];
		String index = MEM16[rm][1];
		String defaultSegment = "bp".equals(base) ? "ss" : "ds";
		// mod 0 with rm 6 is a bare 16-bit offset with no base register, which defaults to ds.
		if (mod == 0 && rm == 6) {
			return (segment != null ? segment : "ds") + ":[" + hex(nextValue(2)) + "]";
		}
		// Example: disp8 byte 0xfc becomes -4, which is written as ss:[bp-0x4].
		long disp = mod == 1 ? signExtend(nextValue(1), 1) : mod == 2 ? signExtend(nextValue(2), 2) : 0;
		StringBuilder sb = new StringBuilder();
		sb.append(segment != null ? segment : defaultSegment).append(":[").append(base);
		if (index != null) {
			sb.append('+').append(index);
		}
		appendDisplacement(sb, disp, false);
		return sb.append(']').toString();
	}

	private String memory32() {
		String base;
		String index = null;
		boolean noBase = false;
		if (rm == 4) {
			int sib = next();
			// The SIB byte has scale in bits 6 and 7 (giving 1, 2, 4 or 8), index in bits 3 to 5
			// and base in bits 0 to 2. An index of 4 means no index.
			int scale = 1 << (sib >> 6);
			int idx = (sib >> 3) & 7;
			int b = sib & 7;
			if (idx != 4) {
				index = scale == 1 ? REG32[idx] : REG32[idx] + "*" + scale;
			}
			// Base 5 with mod 0, like rm 5 with mod 0 below, means a bare 32-bit displacement with
			// no base.
			noBase = b == 5 && mod == 0;
			base = noBase ? null : REG32[b];
		} else {
			noBase = rm == 5 && mod == 0;
			base = noBase ? null : REG32[rm];
		}
		String defaultSegment = "esp".equals(base) || "ebp".equals(base) ? "ss" : "ds";
		// The displacement's own offset is kept so that isAddress can look for a relocation at it.
		long dispOffset = pos;
		long disp = noBase ? nextValue(4) : mod == 1 ? signExtend(nextValue(1), 1) : mod == 2 ? signExtend(nextValue(4), 4) : 0;
		// Only 32-bit displacements (no base, or mod 2) can become locations. An 8-bit
		// displacement never does.
		boolean isLoc = (noBase || mod == 2) && isAddress(dispOffset, disp, !noBase);
		StringBuilder sb = new StringBuilder();
		sb.append(segment != null ? segment : defaultSegment).append(":[");
		if (noBase) {
			sb.append(isLoc ? loc(disp) : hex(disp & 0xffffffffL));
			if (index != null) {
				sb.append('+').append(index);
			}
		} else {
			sb.append(base);
			if (index != null) {
				sb.append('+').append(index);
			}
			appendDisplacement(sb, disp, isLoc);
		}
		return sb.append(']').toString();
	}

	private static void appendDisplacement(StringBuilder sb, long disp, boolean isLoc) {
		if (isLoc) {
			// A location is always added with '+', since its value is printed unsigned.
			sb.append('+').append(loc(disp));
		} else if (disp < 0) {
			sb.append('-').append(hex(-disp));
		} else if (disp > 0) {
			sb.append('+').append(hex(disp));
		}
	}

	/**
	 * A 32-bit value is written as a location when a relocation covers it; in an image without
	 * relocations, a displacement without base register that lies in a section is one too.
	 */
	private boolean isAddress(long offset, long value, boolean hasBase) {
		if (!mode32) {
			return false;
		}
		// The lookup key is the value's offset in the image with a 32-bit size.
		if (relocations.containsKey(new RelocationTarget((int) offset, OperandSize.Long))) {
			return true;
		}
		// Once an image has any relocations, only relocated values count as addresses. A value
		// with a base register never counts through the section test.
		if (!relocations.isEmpty() || hasBase) {
			return false;
		}
		for (Object o : sections) {
			if (((Section) o).containsRange(value & 0xffffffffL, 1)) {
				return true;
			}
		}
		return false;
	}

	/** An immediate operand of the given size; 32-bit immediates under a relocation are locations. */
	private String immediate(int size) {
		// The offset is taken before reading so that the relocation lookup hits the immediate's
		// first byte.
		long offset = pos;
		long v = nextValue(size == 4 ? 4 : size);
		if (size == 4 && mode32 && relocations.containsKey(new RelocationTarget((int) offset, OperandSize.Long))) {
			return loc(v);
		}
		return imm(v, size);
	}

	/** A sign-extended 8-bit immediate for an operation of the given size. */
	private String immediate8(int size) {
		// Example: byte 0xff with size 2 becomes -1, which is masked to 0xffff.
		return imm(signExtend(nextValue(1), 1), size);
	}

	private String relative(int bytes) {
		long disp = signExtend(nextValue(bytes), bytes);
		// The displacement is relative to pos after it has been read, which is the end of the
		// instruction. Example: EB 05 at 0x100 targets 0x107. With a 0x66 prefix in 32-bit code,
		// the target wraps to 16 bits.
		target = (pos + disp) & (opSize == 2 && mode32 ? 0xffffL : 0xffffffffL);
		return loc(target);
	}

	private String op(int size, String mnemonic, String... operands) {
		// Example: op(2, "mov", "ax", "0x1") gives "w.mov ax,0x1". With lock set, "lock " goes
		// between the size letter and the mnemonic.
		StringBuilder sb = new StringBuilder(sizeLetter(size));
		if (lock) {
			sb.append("lock ");
		}
		sb.append(mnemonic);
		for (int i = 0; i < operands.length; i++) {
			sb.append(i == 0 ? ' ' : ',').append(operands[i]);
		}
		return sb.toString();
	}

	/**
	 * String instruction: size prefix by address size, rep prefix, segment override (ds, the
	 * default, is not written), addr16/32.
	 */
	private String stringOp(String name, int size) {
		String suffix = size == 1 ? "b" : size == 2 ? "w" : "d";
		boolean override = segment != null && !"ds".equals(segment);
		// Example: F3 A5 in 16-bit code gives "w.repe movsw addr16".
		return sizeLetter(adSize) + (rep != null ? rep + " " : "") + (override ? segment + ":" : "")
				+ name + suffix + " addr" + (adSize * 8);
	}

	private String decodeX86() {
		opSize = mode32 ? 4 : 2;
		adSize = opSize;
		segment = null;
		rep = null;
		lock = false;
		int b;
		for (int n = 0; ; n++) {
			// At most 15 prefix bytes are read. If all of them are prefixes, the instruction does
			// not decode.
			if (n > 14) {
				return null;
			}
			b = next();
			if (b == 0x66) {
				// Repeated 0x66 or 0x67 prefixes do not toggle back. Each one sets the non-default
				// size.
				opSize = mode32 ? 2 : 4;
			} else if (b == 0x67) {
				adSize = mode32 ? 2 : 4;
			} else if (b == 0x26 || b == 0x2e || b == 0x36 || b == 0x3e) {
				// For 26, 2E, 36 and 3E, bits 3 and 4 give 0 to 3, which is es, cs, ss or ds.
				segment = SREG[(b >> 3) & 3];
			} else if (b == 0x64 || b == 0x65) {
				// 64 and 65 give indexes 4 and 5, which is fs and gs.
				segment = SREG[b - 0x60];
			} else if (b == 0xf0) {
				lock = true;
			} else if (b == 0xf2) {
				rep = "repne";
			} else if (b == 0xf3) {
				rep = "repe";
			} else {
				break;
			}
		}
		return b == 0x0f ? decode0F(next()) : decode1(b);
	}

	private String decode1(int b) {
		int v = opSize;
		// Opcodes 00 to 3F with low bits 0 to 5 are the eight ALU operations in six forms.
		// Example: 0x29 is ALU[5] "sub" in form 1, rm,reg.
		if (b < 0x40 && (b & 7) < 6) {
			String name = ALU[b >> 3];
			switch (b & 7) {
				case 0: modrm(); return op(1, name, rmOperand(1), REG8[reg]);
				case 1: modrm(); return op(v, name, rmOperand(v), regName(reg, v));
				case 2: modrm(); return op(1, name, REG8[reg], rmOperand(1));
				case 3: modrm(); return op(v, name, regName(reg, v), rmOperand(v));
				case 4: return op(1, name, "al", immediate(1));
				default: return op(v, name, regName(0, v), immediate(v));
			}
		}
		if (b >= 0x40 && b < 0x60) {
			// Bits 3 and 4 of 40 to 5F select inc, dec, push or pop, and bits 0 to 2 select the
			// register.
			String name = b < 0x48 ? "inc" : b < 0x50 ? "dec" : b < 0x58 ? "push" : "pop";
			return op(v, name, regName(b & 7, v));
		}
		if (b >= 0x70 && b < 0x80) {
			return op(v, "j" + CC[b & 15], relative(1));
		}
		// 0x90 is left out here and is decoded below as nop.
		if (b >= 0x91 && b < 0x98) {
			return op(v, "xchg", regName(0, v), regName(b & 7, v));
		}
		if (b >= 0xb0 && b < 0xb8) {
			return op(1, "mov", REG8[b & 7], immediate(1));
		}
		if (b >= 0xb8 && b < 0xc0) {
			return op(v, "mov", regName(b & 7, v), immediate(v));
		}
		if (b >= 0xd8 && b < 0xe0) {
			modrm(); // x87: the length is known, the operation is not decoded
			return "unknown";
		}
		switch (b) {
			case 0x06: case 0x0e: case 0x16: case 0x1e:
				// b >> 3 gives 0 to 3 for 06, 0E, 16 and 1E, which is es, cs, ss or ds. 0F is the
				// two-byte escape, so pop cs does not appear.
				return op(v, "push", SREG[b >> 3]);
			case 0x07: case 0x17: case 0x1f:
				return op(v, "pop", SREG[b >> 3]);
			case 0x27: return op(1, "daa");
			case 0x2f: return op(1, "das");
			case 0x37: return op(1, "aaa");
			case 0x3f: return op(1, "aas");
			case 0x60: return op(v, v == 2 ? "pusha" : "pushad");
			case 0x61: return op(v, v == 2 ? "popa" : "popad");
			// bound, lea, les and lds need a memory operand, so their register form returns null.
			case 0x62: modrm(); return mem == null ? null : op(v, "bound", regName(reg, v), mem);
			case 0x63: modrm(); return op(2, "arpl", rmOperand(2), REG16[reg]);
			case 0x68: return op(v, "push", immediate(v));
			case 0x69: modrm(); return op(v, "imul", regName(reg, v), rmOperand(v), immediate(v));
			case 0x6a: return op(v, "push", immediate8(v));
			case 0x6b: modrm(); return op(v, "imul", regName(reg, v), rmOperand(v), immediate8(v));
			case 0x6c: return stringOp("ins", 1);
			case 0x6d: return stringOp("ins", v);
			case 0x6e: return stringOp("outs", 1);
			case 0x6f: return stringOp("outs", v);
			case 0x80: case 0x82: modrm(); return op(1, ALU[reg], rmOperand(1), immediate(1));
			case 0x81: modrm(); return op(v, ALU[reg], rmOperand(v), immediate(v));
			case 0x83: modrm(); return op(v, ALU[reg], rmOperand(v), immediate8(v));
			case 0x84: modrm(); return op(1, "test", rmOperand(1), REG8[reg]);
			case 0x85: modrm(); return op(v, "test", rmOperand(v), regName(reg, v));
			case 0x86: modrm(); return op(1, "xchg", rmOperand(1), REG8[reg]);
			case 0x87: modrm(); return op(v, "xchg", rmOperand(v), regName(reg, v));
			case 0x88: modrm(); return op(1, "mov", rmOperand(1), REG8[reg]);
			case 0x89: modrm(); return op(v, "mov", rmOperand(v), regName(reg, v));
			case 0x8a: modrm(); return op(1, "mov", REG8[reg], rmOperand(1));
			case 0x8b: modrm(); return op(v, "mov", regName(reg, v), rmOperand(v));
			// A memory destination is always 16 bits. A register destination takes the operand
			// size.
			case 0x8c: modrm(); return SREG[reg] == null ? null : op(mem == null ? v : 2, "mov", rmOperand(mem == null ? v : 2), SREG[reg]);
			case 0x8d: modrm(); return mem == null ? null : op(v, "lea", regName(reg, v), mem);
			// cs (reg 1) is refused as a destination.
			case 0x8e: modrm(); return SREG[reg] == null || reg == 1 ? null : op(mem == null ? v : 2, "mov", SREG[reg], rmOperand(mem == null ? v : 2));
			case 0x8f: modrm(); return reg != 0 ? null : op(v, "pop", rmOperand(v));
			case 0x90: return op(v, "nop");
			case 0x98: return op(v, "cbw");
			case 0x99: return op(v, "cwd");
			case 0x9a: return farPointer("callf");
			case 0x9b: return op(v, "fwait");
			case 0x9c: return op(v, v == 2 ? "pushf" : "pushfd");
			case 0x9d: return op(v, v == 2 ? "popf" : "popfd");
			case 0x9e: return op(v, "sahf");
			case 0x9f: return op(v, "lahf");
			case 0xa0: return op(1, "mov", "al", moffs());
			case 0xa1: return op(v, "mov", regName(0, v), moffs());
			case 0xa2: return op(1, "mov", moffs(), "al");
			case 0xa3: return op(v, "mov", moffs(), regName(0, v));
			case 0xa4: return stringOp("movs", 1);
			case 0xa5: return stringOp("movs", v);
			case 0xa6: return stringOp("cmps", 1);
			case 0xa7: return stringOp("cmps", v);
			case 0xa8: return op(1, "test", "al", immediate(1));
			case 0xa9: return op(v, "test", regName(0, v), immediate(v));
			case 0xaa: return stringOp("stos", 1);
			case 0xab: return stringOp("stos", v);
			case 0xac: return stringOp("lods", 1);
			case 0xad: return stringOp("lods", v);
			case 0xae: return stringOp("scas", 1);
			case 0xaf: return stringOp("scas", v);
			case 0xc0: modrm(); return op(1, SHIFT[reg], rmOperand(1), imm(nextValue(1), 1));
			case 0xc1: modrm(); return op(v, SHIFT[reg], rmOperand(v), imm(nextValue(1), 1));
			// ret, retf, iret, direct jmp and hlt set stops, so build does not follow the bytes
			// after them.
			case 0xc2: stops = true; return op(v, "ret", imm(nextValue(2), 2));
			case 0xc3: stops = true; return op(v, "ret");
			case 0xc4: modrm(); return mem == null ? null : op(v, "les", regName(reg, v), mem);
			case 0xc5: modrm(); return mem == null ? null : op(v, "lds", regName(reg, v), mem);
			case 0xc6: modrm(); return reg != 0 ? null : op(1, "mov", rmOperand(1), immediate(1));
			case 0xc7: modrm(); return reg != 0 ? null : op(v, "mov", rmOperand(v), immediate(v));
			case 0xc8: {
				// The 16-bit frame size is read before the 8-bit level because the bytes are
				// encoded in that order.
				String frame = imm(nextValue(2), 2);
				return op(v, "enter", frame, imm(nextValue(1), 1));
			}
			case 0xc9: return op(v, "leave");
			case 0xca: stops = true; return op(v, "retf", imm(nextValue(2), 2));
			case 0xcb: stops = true; return op(v, "retf");
			case 0xcc: return op(v, "int", "0x3");
			case 0xcd: return op(v, "int", imm(nextValue(1), 1));
			case 0xce: return op(v, "into");
			case 0xcf: stops = true; return op(v, v == 2 ? "iret" : "iretd");
			case 0xd0: modrm(); return op(1, SHIFT[reg], rmOperand(1), "0x1");
			case 0xd1: modrm(); return op(v, SHIFT[reg], rmOperand(v), "0x1");
			case 0xd2: modrm(); return op(1, SHIFT[reg], rmOperand(1), "cl");
			case 0xd3: modrm(); return op(v, SHIFT[reg], rmOperand(v), "cl");
			case 0xd4: case 0xd5: {
				int base = (int) nextValue(1);
				String name = b == 0xd4 ? "aam" : "aad";
				// The base 10 is left out: D4 0A gives "b.aam", while D4 10 gives "b.aam 0x10".
				return base == 10 ? op(1, name) : op(1, name, imm(base, 1));
			}
			case 0xd7: return op(1, "xlat");
			// The loop instructions are sized by the address size, which chooses between cx and
			// ecx.
			case 0xe0: return op(adSize, "loopne", relative(1));
			case 0xe1: return op(adSize, "loope", relative(1));
			case 0xe2: return op(adSize, "loop", relative(1));
			case 0xe3: return op(adSize, adSize == 2 ? "jcxz" : "jecxz", relative(1));
			case 0xe4: return op(v, "in", "al", imm(nextValue(1), 1));
			case 0xe5: return op(v, "in", regName(0, v), imm(nextValue(1), 1));
			case 0xe6: return op(v, "out", imm(nextValue(1), 1), "al");
			case 0xe7: return op(v, "out", imm(nextValue(1), 1), regName(0, v));
			// A call sets target but not stops, so both the callee and the return point are
			// followed.
			case 0xe8: return op(v, "call", relative(v));
			case 0xe9: stops = true; return op(v, "jmp", relative(v));
			case 0xea: stops = true; return farPointer("jmp");
			case 0xeb: stops = true; return op(v, "jmp", relative(1));
			case 0xec: return op(v, "in", "al", "dx");
			case 0xed: return op(v, "in", regName(0, v), "dx");
			case 0xee: return op(v, "out", "dx", "al");
			case 0xef: return op(v, "out", "dx", regName(0, v));
			case 0xf4: stops = true; return op(v, "hlt");
			case 0xf5: return op(v, "cmc");
			// Only reg 0 and 1 read an immediate. The other GRP3 operations have a single operand.
			case 0xf6: modrm(); return reg < 2 ? op(1, "test", rmOperand(1), immediate(1)) : op(1, GRP3[reg], rmOperand(1));
			case 0xf7: modrm(); return reg < 2 ? op(v, "test", rmOperand(v), immediate(v)) : op(v, GRP3[reg], rmOperand(v));
			case 0xf8: return op(v, "clc");
			case 0xf9: return op(v, "stc");
			case 0xfa: return op(v, "cli");
			case 0xfb: return op(v, "sti");
			case 0xfc: return op(v, "cld");
			case 0xfd: return op(v, "std");
			case 0xfe: modrm(); return reg > 1 ? null : op(1, reg == 0 ? "inc" : "dec", rmOperand(1));
			case 0xff:
				modrm();
				switch (reg) {
					case 0: return op(v, "inc", rmOperand(v));
					case 1: return op(v, "dec", rmOperand(v));
					// Indirect calls and jumps leave target at -1. After an indirect jmp, code is
					// reached only from other starts.
					case 2: return op(v, "call", rmOperand(v));
					case 3: return mem == null ? null : op(v, "callf", mem);
					case 4: stops = true; return op(v, "jmp", rmOperand(v));
					case 5: stops = true; return mem == null ? null : op(v, "jmp", mem);
					case 6: return op(v, "push", rmOperand(v));
					default: return null;
				}
			default:
				return null;
		}
	}

	/** moffs operand of A0-A3: an absolute offset of the address size. */
	private String moffs() {
		// The offset has the address size. Only a 32-bit offset is checked as a location, and it
		// is never a branch target.
		long offset = pos;
		long v = nextValue(adSize);
		String seg = segment != null ? segment : "ds";
		return seg + ":[" + (adSize == 4 && isAddress(offset, v, false) ? loc(v) : hex(v)) + "]";
	}

	/** Direct far call/jump: in 16-bit code seg:off is the address seg * 16 + off. */
	private String farPointer(String name) {
		// Offset and segment are read before the mode check, so the full encoding has been
		// consumed either way. Example: segment 0x1000 with offset 0x20 targets 0x10020. In 32-bit
		// images the far pointer does not decode.
		long off = nextValue(opSize);
		long seg = nextValue(2);
		if (mode32) {
			return null;
		}
		target = seg * 16 + off;
		return op(opSize, name, loc(target));
	}

	private String decode0F(int b) {
		int v = opSize;
		if (b >= 0x40 && b < 0x50) {
			modrm();
			return op(v, "cmov" + CC[b & 15], regName(reg, v), rmOperand(v));
		}
		if (b >= 0x80 && b < 0x90) {
			// Near Jcc takes a displacement of the operand size.
			return op(v, "j" + CC[b & 15], relative(v));
		}
		if (b >= 0x90 && b < 0xa0) {
			modrm();
			return op(1, "set" + CC[b & 15], rmOperand(1));
		}
		// bswap always names a 32-bit register.
		if (b >= 0xc8 && b < 0xd0) {
			return op(4, "bswap", REG32[b & 7]);
		}
		switch (b) {
			case 0x00: {
				modrm();
				String[] names = {"sldt", "str", "lldt", "ltr", "verr", "verw"};
				// reg 6 and 7 are not decoded.
				return reg > 5 ? null : op(2, names[reg], rmOperand(2));
			}
			case 0x01: {
				modrm();
				String[] names = {"sgdt", "sidt", "lgdt", "lidt", "smsw", null, "lmsw", "invlpg"};
				// smsw (4) and lmsw (6) allow a register operand. The others need memory, and reg
				// 5 is not decoded.
				if (names[reg] == null || (mem == null && reg != 4 && reg != 6)) {
					return null;
				}
				return op(reg == 4 || reg == 6 ? 2 : v, names[reg], rmOperand(2));
			}
			case 0x02: modrm(); return op(v, "lar", regName(reg, v), rmOperand(2));
			case 0x03: modrm(); return op(v, "lsl", regName(reg, v), rmOperand(2));
			case 0x06: return op(v, "clts");
			case 0x1f: modrm(); return op(v, "nop");
			case 0x08: return op(v, "invd");
			case 0x09: return op(v, "wbinvd");
			case 0x20: case 0x21: case 0x24:
				modrm();
				// Control, debug and test register moves always use the rm register as a 32-bit
				// register, whatever mod is.
				return op(4, "mov", REG32[rm], (b == 0x20 ? "cr" : b == 0x21 ? "dr" : "tr") + reg);
			case 0x22: case 0x23: case 0x26:
				modrm();
				return op(4, "mov", (b == 0x22 ? "cr" : b == 0x23 ? "dr" : "tr") + reg, REG32[rm]);
			case 0x30: return op(4, "wrmsr");
			case 0x31: return op(4, "rdtsc");
			case 0x32: return op(4, "rdmsr");
			case 0xa0: return op(v, "push", "fs");
			case 0xa1: return op(v, "pop", "fs");
			case 0xa2: return op(4, "cpuid");
			case 0xa8: return op(v, "push", "gs");
			case 0xa9: return op(v, "pop", "gs");
			case 0xa3: case 0xab: case 0xb3: case 0xbb:
				modrm();
				// Bits 3 and 4 pick the operation: A3 gives bt, AB bts, B3 btr and BB btc.
				return op(v, BT[(b >> 3) & 3], rmOperand(v), regName(reg, v));
			case 0xba:
				modrm();
				// 0F BA with reg 4 to 7 maps to bt, bts, btr and btc with an 8-bit bit number.
				return reg < 4 ? null : op(v, BT[reg - 4], rmOperand(v), imm(nextValue(1), 1));
			case 0xa4: case 0xac: {
				modrm();
				String dst = rmOperand(v);
				return op(v, b == 0xa4 ? "shld" : "shrd", dst, regName(reg, v), imm(nextValue(1), 1));
			}
			case 0xa5: case 0xad:
				modrm();
				return op(v, b == 0xa5 ? "shld" : "shrd", rmOperand(v), regName(reg, v), "cl");
			case 0xaf: modrm(); return op(v, "imul", regName(reg, v), rmOperand(v));
			case 0xb0: modrm(); return op(1, "cmpxchg", rmOperand(1), REG8[reg]);
			case 0xb1: modrm(); return op(v, "cmpxchg", rmOperand(v), regName(reg, v));
			case 0xb2: case 0xb4: case 0xb5:
				modrm();
				return mem == null ? null : op(v, b == 0xb2 ? "lss" : b == 0xb4 ? "lfs" : "lgs", regName(reg, v), mem);
			case 0xb6: case 0xbe:
				modrm();
				// The source is a byte for B6 and BE, and a word for B7 and BF below.
				return op(v, (b == 0xb6 ? "movzx" : "movsx") + ".b", regName(reg, v), rmOperand(1));
			case 0xb7: case 0xbf:
				modrm();
				return op(v, (b == 0xb7 ? "movzx" : "movsx") + ".w", regName(reg, v), rmOperand(2));
			case 0xbc: modrm(); return op(v, "bsf", regName(reg, v), rmOperand(v));
			case 0xbd: modrm(); return op(v, "bsr", regName(reg, v), rmOperand(v));
			case 0xc0: modrm(); return op(1, "xadd", rmOperand(1), REG8[reg]);
			case 0xc1: modrm(); return op(v, "xadd", rmOperand(v), regName(reg, v));
			// cmpxchg8b needs reg 1 and a memory operand.
			case 0xc7: modrm(); return reg != 1 || mem == null ? null : op(4, "cmpxchg8b", mem);
			default:
				return null;
		}
	}

	// -- m68k ---------------------------------------------------------------------------------

	private static final String[] M68K_CC = {"t", "f", "hi", "ls", "cc", "cs", "ne", "eq", "vc", "vs", "pl", "mi", "ge", "lt", "gt", "le"};
	/**
	 * Indexed by the 2-bit shift type: as, ls, rox, ro.
	 */
	private static final String[] M68K_SHIFT = {"as", "ls", "rox", "ro"};

	/** Address of the m68k instruction being decoded, and the last location an operand named. */
	private long insnStart;
	/**
	 * lastLoc is set by m68kLoc and reset to -1 for each instruction. jmp and jsr take their
	 * target from it, so an operand that names no location gives no target.
	 */
	private long lastLoc;

	private static String m68kSize(int size) {
		return size == 1 ? ".b" : size == 2 ? ".w" : ".l";
	}

	/** Size field 00/01/10 of most m68k operations; -1 for 11. */
	private static int m68kSizeField(int bits) {
		// Example: field 00 is byte (1), 01 is word (2), 10 is long (4), and 11 gives -1.
		return bits == 0 ? 1 : bits == 1 ? 2 : bits == 2 ? 4 : -1;
	}

	private static String m68kHex(long v) {
		// Values are masked to 32 bits, so -1 prints as $ffffffff.
		return "$" + Long.toHexString(v & 0xffffffffL);
	}

	private static String m68kSigned(long v) {
		// Example: -4 prints as $-4 and 12 as $c.
		return v < 0 ? "$-" + Long.toHexString(-v) : "$" + Long.toHexString(v);
	}

	private String m68kLoc(long address) {
		lastLoc = address & 0xffffffffL;
		return m68kHex(address) + "(loc)";
	}

	private String m68kImmediate(int size) {
		// Byte and word immediates both take one 16-bit extension word, and a byte uses its low 8
		// bits. Example: a byte word of 0x00ff is sign-extended to -1 and prints as #$ffffffff.
		long v = size == 4 ? nextValue(4) : nextValue(2);
		return "#" + m68kHex(signExtend(size == 1 ? v & 0xff : v, size));
	}

	/** Effective address operand for mode/register, reading its extension words. */
	private String ea(int mode, int r, int size) {
		switch (mode) {
			case 0: return "d" + r;
			case 1: return "a" + r;
			case 2: return "(a" + r + ")";
			case 3: return "(a" + r + ")+";
			case 4: return "-(a" + r + ")";
			// Mode 5 is a 16-bit signed displacement from An, for example $-8(a6).
			case 5: return m68kSigned(signExtend(nextValue(2), 2)) + "(a" + r + ")";
			case 6: return indexed("a" + r, 0);
			default:
				switch (r) {
					// Mode 7 uses r to choose the form: 0 is abs.w (sign-extended), 1 is abs.l, 2
					// is d16(pc), 3 is pc indexed and 4 is an immediate.
					case 0: return m68kLoc(signExtend(nextValue(2), 2));
					case 1: return m68kLoc(nextValue(4));
					case 2: {
						// The PC-relative base is the address of the extension word. A word 0x0010
						// at 0x1002 gives $1012(loc).
						long base = pos;
						return m68kLoc(base + signExtend(nextValue(2), 2));
					}
					// The bias is the extension word's offset from the instruction start, so the
					// displacement is written from the instruction's own address. Example: d8 4 in
					// the word at start+2 gives $6(pc,...).
					case 3: return indexed("pc", pos - insnStart);
					// Operations that pass size 0 (lea, pea, jmp, jsr, movem) get null for an
					// immediate. m68k then rejects the whole instruction.
					case 4: return size > 0 ? m68kImmediate(size) : null;
					default: return null;
				}
		}
	}

	/**
	 * Brief extension word d8(An,Xn.s), or a full one bd(An,Xn.s) without base suppression and
	 * memory indirection; a suppressed index gives bd(An), or the location for pc. Only scale 1 is written.
	 */
	private String indexed(String base, long bias) {
		long extAddress = pos;
		int ext = (int) nextValue(2);
		if ((ext & 0x0600) != 0) {
			throw UNDECODABLE; // scaled index
		}
		// The brief format keeps an 8-bit signed displacement in the low byte.
		long disp = signExtend(ext & 0xff, 1);
		if ((ext & 0x0100) != 0) {
			// Bit 8 marks the full format. Bits 4 and 5 give the base displacement size: 1 is
			// null, 2 is word, 3 is long.
			int bdSize = (ext >> 4) & 3;
			if ((ext & 0x008f) != 0 || bdSize == 0) {
				throw UNDECODABLE; // base suppressed, memory indirect or reserved base displacement size
			}
			disp = bdSize == 1 ? 0 : signExtend(nextValue(bdSize == 2 ? 2 : 4), bdSize == 2 ? 2 : 4);
			// Bit 6 suppresses the index. With a pc base, the result is a location taken from the
			// extension word's address.
			if ((ext & 0x0040) != 0) {
				return "pc".equals(base) ? m68kLoc(extAddress + disp) : m68kSigned(disp) + "(" + base + ")";
			}
		}
		// Bit 15 picks an address or data register, bits 12 to 14 give its number and bit 11 the
		// long or word size.
		String index = ((ext & 0x8000) != 0 ? "a" : "d") + ((ext >> 12) & 7) + ((ext & 0x0800) != 0 ? ".l" : ".w");
		return m68kSigned(disp + bias) + "(" + base + "," + index + ")";
	}

	/** movem register list: d0-d3/a2/a5; the mask is reversed for -(An). */
	private static String registerList(int mask, boolean reversed) {
		StringBuilder sb = new StringBuilder();
		// Group 0 is d0 to d7 and group 1 is a0 to a7. Runs never cross groups. For -(An) the bit
		// order is reversed, so bit 0 is a7.
		for (int group = 0; group < 2; group++) {
			for (int i = 0; i < 8; i++) {
				int bit = group * 8 + i;
				if ((mask & (1 << (reversed ? 15 - bit : bit))) == 0) {
					continue;
				}
				int j = i;
				// Extends the run while the next register of the same group is set. Example: mask
				// 0x040f gives d0-d3/a2.
				while (j + 1 < 8 && (mask & (1 << (reversed ? 15 - (bit + j + 1 - i) : bit + j + 1 - i))) != 0) {
					j++;
				}
				String reg = group == 0 ? "d" : "a";
				if (sb.length() > 0) {
					sb.append('/');
				}
				sb.append(reg).append(i);
				if (j > i) {
					sb.append('-').append(reg).append(j);
				}
				i = j;
			}
		}
		return sb.toString();
	}

	private String m68k(String mnemonic, String... operands) {
		for (String o : operands) {
			// One null operand from ea turns the whole instruction into Undecodable.
			if (o == null) {
				throw UNDECODABLE;
			}
		}
		return operands.length == 0 ? mnemonic : mnemonic + " " + String.join(",", operands);
	}

	private String decodeM68k() {
		insnStart = pos;
		lastLoc = -1;
		// The opcode word is read big-endian. The fields are taken from it: line in bits 12 to 15,
		// reg9 in 9 to 11, opmode in 6 to 8, mode in 3 to 5, r in 0 to 2 and size in 6 and 7.
		int w = (int) nextValue(2);
		int line = w >> 12;
		int reg9 = (w >> 9) & 7;
		int opmode = (w >> 6) & 7;
		int mode = (w >> 3) & 7;
		int r = w & 7;
		int size = m68kSizeField((w >> 6) & 3);
		switch (line) {
			case 0x0: {
				// Bit 8 marks a dynamic bit operation with the bit number in a data register. A
				// data register target is long, and a memory target is byte.
				if ((w & 0x0100) != 0) {
					if (mode == 1) {
						return null; // movep
					}
					String[] names = {"btst", "bchg", "bclr", "bset"};
					return m68k(names[(w >> 6) & 3] + (mode == 0 ? ".l" : ".b"), "d" + reg9, ea(mode, r, 1));
				}
				// Static bit operation: the bit number is the low byte of the following extension
				// word.
				if (reg9 == 4) {
					String[] names = {"btst", "bchg", "bclr", "bset"};
					String bit = "#" + m68kHex(nextValue(2) & 0xff);
					return m68k(names[(w >> 6) & 3] + (mode == 0 ? ".l" : ".b"), bit, ea(mode, r, 1));
				}
				String[] names = {"ori", "andi", "subi", "addi", null, "eori", "cmpi", null};
				// ori, andi and eori with an immediate target act on ccr for a byte and on sr for
				// a word.
				if (mode == 7 && r == 4 && (reg9 == 0 || reg9 == 1 || reg9 == 5) && (size == 1 || size == 2)) {
					return m68k(names[reg9] + m68kSize(size), m68kImmediate(size), size == 1 ? "ccr" : "sr");
				}
				if (names[reg9] == null || size < 0 || (mode == 7 && r == 4)) {
					return null;
				}
				// The immediate is read first, because its extension words come before those of
				// the destination.
				String source = m68kImmediate(size);
				return m68k(names[reg9] + m68kSize(size), source, ea(mode, r, size));
			}
			case 0x1: case 0x2: case 0x3: {
				int sz = line == 1 ? 1 : line == 3 ? 2 : 4;
				// movea.b does not exist. A mode 7 destination allows only abs.w and abs.l (reg9 0
				// and 1).
				if ((opmode == 1 && sz == 1) || (opmode == 7 && reg9 > 1)) {
					return null;
				}
				// The source operand's extension words precede the destination's, so the source
				// must be read first. The destination takes its mode from opmode and its register
				// from reg9.
				String source = ea(mode, r, sz);
				String dest = ea(opmode, reg9, sz);
				return m68k((opmode == 1 ? "movea" : "move") + m68kSize(sz), source, dest);
			}
			case 0x4:
				return decodeM68kMisc(w, reg9, opmode, mode, r, size);
			case 0x5: {
				if (size < 0) {
					String cc = M68K_CC[(w >> 8) & 15];
					if (mode == 1) {
						long base = pos;
						// DBcc does not set stops, so both the loop target and the fall-through
						// are followed.
						target = base + signExtend(nextValue(2), 2);
						return m68k("db" + cc, "d" + r, m68kLoc(target));
					}
					return m68k("s" + cc + ".b", ea(mode, r, 1));
				}
				// A quick value of 0 encodes 8.
				int quick = reg9 == 0 ? 8 : reg9;
				return m68k(((w & 0x0100) != 0 ? "subq" : "addq") + m68kSize(size), "#$" + quick, ea(mode, r, size));
			}
			case 0x6: {
				int cond = (w >> 8) & 15;
				long base = pos;
				long disp = w & 0xff;
				// A displacement byte of 0 means a 16-bit word follows, and 0xff means a 32-bit
				// long follows. Example: 0x6004 at 0x1000 targets 0x1006. Only bra (cond 0) stops,
				// while bsr and Bcc fall through.
				if (disp == 0) {
					disp = signExtend(nextValue(2), 2);
				} else if (disp == 0xff) {
					disp = signExtend(nextValue(4), 4);
				} else {
					disp = signExtend(disp, 1);
				}
				target = (base + disp) & 0xffffffffL;
				stops = cond == 0;
				return m68k(cond == 0 ? "bra" : cond == 1 ? "bsr" : "b" + M68K_CC[cond], m68kLoc(target));
			}
			case 0x7:
				// moveq needs bit 8 clear. The byte is sign-extended, so 0xff gives #$ffffffff.
				return (w & 0x0100) != 0 ? null : m68k("moveq.l", "#" + m68kHex(signExtend(w & 0xff, 1)), "d" + reg9);
			case 0x8: case 0xc: {
				boolean and = line == 0xc;
				if (opmode == 3 || opmode == 7) {
					String name = and ? (opmode == 3 ? "mulu.w" : "muls.w") : (opmode == 3 ? "divu.w" : "divs.w");
					return m68k(name, ea(mode, r, 2), "d" + reg9);
				}
				if (opmode >= 4 && mode <= 1) {
					if (and && opmode == 5) {
						// exg with opmode 5 swaps two data registers (mode 0) or two address
						// registers (mode 1). Opmode 6 swaps a data register and an address
						// register.
						return m68k("exg.l", (mode == 0 ? "d" : "a") + reg9, (mode == 0 ? "d" : "a") + r);
					}
					if (and && opmode == 6 && mode == 1) {
						return m68k("exg.l", "d" + reg9, "a" + r);
					}
					return null; // abcd, sbcd
				}
				return arithmetic(and ? "and" : "or", opmode, mode, r, reg9);
			}
			case 0x9: case 0xd: {
				String name = line == 0xd ? "add" : "sub";
				// adda and suba are word for opmode 3 and long for opmode 7.
				if (opmode == 3 || opmode == 7) {
					int sz = opmode == 3 ? 2 : 4;
					return m68k(name + "a" + m68kSize(sz), ea(mode, r, sz), "a" + reg9);
				}
				if (opmode >= 4 && mode <= 1) {
					// addx and subx take their size from opmode minus 4. Mode 0 is register to
					// register, and mode 1 is predecrement memory.
					int sz = m68kSizeField(opmode - 4);
					return mode == 0 ? m68k(name + "x" + m68kSize(sz), "d" + r, "d" + reg9)
							: m68k(name + "x" + m68kSize(sz), "-(a" + r + ")", "-(a" + reg9 + ")");
				}
				return arithmetic(name, opmode, mode, r, reg9);
			}
			case 0xb: {
				if (opmode == 3 || opmode == 7) {
					int sz = opmode == 3 ? 2 : 4;
					return m68k("cmpa" + m68kSize(sz), ea(mode, r, sz), "a" + reg9);
				}
				int sz = m68kSizeField(opmode & 3);
				if (opmode < 4) {
					return m68k("cmp" + m68kSize(sz), ea(mode, r, sz), "d" + reg9);
				}
				// eor with mode 1 is the cmpm encoding, which is not decoded.
				return mode == 1 ? null : m68k("eor" + m68kSize(sz), "d" + reg9, ea(mode, r, sz));
			}
			case 0xe: {
				if (size < 0) {
					if ((w & 0x0800) != 0) {
						return null; // bit field operations
					}
					// A memory shift is by one and is always word sized. The type comes from bits
					// 9 and 10, and bit 8 picks left or right.
					return m68k(M68K_SHIFT[reg9 & 3] + ((w & 0x0100) != 0 ? "l" : "r") + ".w", "#$1", ea(mode, r, 2));
				}
				// For a register shift, bit 5 takes the count from a data register. Otherwise reg9
				// is an immediate count where 0 encodes 8.
				String count = (w & 0x0020) != 0 ? "d" + reg9 : "#$" + (reg9 == 0 ? 8 : reg9);
				return m68k(M68K_SHIFT[(w >> 3) & 3] + ((w & 0x0100) != 0 ? "l" : "r") + m68kSize(size), count, "d" + r);
			}
			default:
				return null; // line A, line F
		}
	}

	/** and/or/add/sub with a data register: opmode 0-2 is ea,dN; 4-6 is dN,ea. */
	private String arithmetic(String name, int opmode, int mode, int r, int reg9) {
		// Size comes from the low two opmode bits. Callers deal with opmodes 3 and 7 before
		// calling.
		int sz = m68kSizeField(opmode & 3);
		if (opmode < 4) {
			return m68k(name + m68kSize(sz), ea(mode, r, sz), "d" + reg9);
		}
		return m68k(name + m68kSize(sz), "d" + reg9, ea(mode, r, sz));
	}

	private String decodeM68kMisc(int w, int reg9, int opmode, int mode, int r, int size) {
		switch (w) {
			case 0x4e71: return "nop";
			case 0x4afc: return "illegal";
			case 0x4e73: stops = true; return "rte";
			case 0x4e75: stops = true; return "rts";
			case 0x4e77: stops = true; return "rtr";
			default:
				break;
		}
		if ((w & 0xfff0) == 0x4e40) {
			// The trap vector is the low four bits.
			return "trap #$" + Integer.toHexString(w & 15);
		}
		if ((w & 0xfff8) == 0x4e50) {
			return m68k("link.w", "a" + r, "#" + m68kHex(signExtend(nextValue(2), 2)));
		}
		if ((w & 0xfff8) == 0x4e58) {
			return "unlk a" + r;
		}
		if ((w & 0xff80) == 0x4e80) {
			boolean jmp = (w & 0x0040) != 0;
			// ea runs before the mode check so that lastLoc is filled. Register direct,
			// postincrement and predecrement forms are then rejected.
			String operand = ea(mode, r, 0);
			if (mode < 2 || mode == 3 || mode == 4) {
				return null;
			}
			// Absolute and PC-relative operands give a target. Register-based operands leave it at
			// -1.
			target = lastLoc;
			stops = jmp;
			return m68k(jmp ? "jmp" : "jsr", operand);
		}
		if ((w & 0xfff8) == 0x49c0) {
			return "extb.l d" + r;
		}
		// Checked after extb.l, whose word 0x49c0 also has bits 6 to 8 set.
		if ((w & 0x01c0) == 0x01c0) {
			return mode < 2 || mode == 3 || mode == 4 ? null : m68k("lea", ea(mode, r, 0), "a" + reg9);
		}
		// swap has to be tested before pea, whose pattern it matches with mode 0.
		if ((w & 0xfff8) == 0x4840) {
			return "swap.w d" + r;
		}
		if ((w & 0xffc0) == 0x4840) {
			return mode < 2 || mode == 3 || mode == 4 ? null : m68k("pea", ea(mode, r, 0));
		}
		// ext.w and ext.l come before movem, whose pattern they match with mode 0.
		if ((w & 0xfff8) == 0x4880) {
			return "ext.w d" + r;
		}
		if ((w & 0xfff8) == 0x48c0) {
			return "ext.l d" + r;
		}
		if ((w & 0xfb80) == 0x4880) {
			// Bit 10 clear means registers to memory, and bit 6 picks long or word.
			boolean toMemory = (w & 0x0400) == 0;
			int sz = (w & 0x0040) != 0 ? 4 : 2;
			// The register mask word comes before the operand's extension words, so it is read
			// first.
			int mask = (int) nextValue(2);
			if (mode < 2 || (toMemory && mode == 3) || (!toMemory && mode == 4)) {
				return null;
			}
			// Predecrement (mode 4) uses the reversed mask order.
			String list = registerList(mask, mode == 4);
			String operand = ea(mode, r, 0);
			return toMemory ? m68k("movem" + m68kSize(sz), list, operand) : m68k("movem" + m68kSize(sz), operand, list);
		}
		// negx, clr, neg, not and tst are picked by reg9 when the size field is valid and bit 8 is
		// clear.
		if (size >= 0 && (reg9 == 0 || reg9 == 1 || reg9 == 2 || reg9 == 3 || reg9 == 5) && (w & 0x0100) == 0) {
			String[] names = {"negx", "clr", "neg", "not", null, "tst"};
			return m68k(names[reg9] + m68kSize(size), ea(mode, r, size));
		}
		return null;
	}
}
