/*
 * Builds a fixed table of x86-style registers for one operand size and answers lookups by name, by
 * suffix and by sized alias. initRegisters fills the three structures every other method reads:
 * registers maps each name to a RegisterInfo with a generated suffix, regCopyMap maps a name and a
 * target width to the register of that width sharing its storage, and preferredOrder ranks names
 * for sorting. Lookups through a Register strip trailing digits from its bare name and search by
 * suffix, while most string lookups go by full name. The eight general 32-bit registers, C0 and
 * all 32-bit aliases exist only when the size is Long.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegisterTable  {
    private final static String PUBLIC_1_BYTE = "tl";
    private final static String PUBLIC_2_BYTE = "ul";
    private final static String CALL_RESULT_BYTE = "vl";
    private final static String PUBLIC_1_WORD = "tp";
    private final static String PUBLIC_2_WORD = "up";
    private final static String CALL_RESULT_WORD = "vp";
    private final static String PUBLIC_1_DWORD = "etp";
    private final static String PUBLIC_2_DWORD = "eup";
    private final static String CALL_RESULT_DWORD = "evp";
    /**
     * Name of the hidden flag register added in initRegisters.
     */
    public final static String flagsRegister = "wf";
    private final OperandSize arch;
    /**
     * Maps name to info in a HashMap, so iteration order is unspecified.
     */
    private Map registers;
    /**
     * Keys pair a register name with a wanted width, and values name the register of that width
     * sharing its storage, so "eax" with Reg_1 gives "al".
     */
    private Map regCopyMap;
    /**
     * Package-visible so RegisterOrderComparator can read the ranking.
     */
    List preferredOrder;


    public RegisterTable(OperandSize arch) {
        this.arch = arch;
        initRegisters(arch);
    }


    public boolean isRegisterPair(String name) {
        // Both halves of a colon-separated pair must be known names: "dx:ax" is true, while "dx"
        // and "dx:ax:bx" are false.
        String[] parts = StringUtil2.split(name, ':');
        return parts.length == 2 && containsRegister(parts[0]) && containsRegister(parts[1]);
    }


    public boolean containsRegister(String reg) {
        return registers.containsKey(reg);
    }


    public boolean isRegister(String reg) {
        return containsRegister(reg);
    }


    /**
     * Only sizes 1, 2 and 4 map, to al, ax and eax; anything else throws.
     */
    public String getNameForSize(int size) {
        String result;
        if (size == 1) {
            result = "al";
        } else if (size == 2) {
            result = "ax";
        } else {
            if (size != 4) {
                throw new RuntimeException();
            }
            result = "eax";
        }

        return result;
    }


    public String getRegisterName(Register reg) {
        return findRegister(reg).name;
    }


    public boolean isSegment(String reg) {
        RegisterInfo regInfo = (RegisterInfo) registers.get(reg);
        // An unknown name fails this assertion, and with assertions off it throws
        // NullPointerException on the next line.
        assert regInfo != null : "Register " + reg + " is unknown";
        return regInfo.isSegment;
    }


    /**
     * Returns the map's own key view, not a copy, in no fixed order.
     */
    public Set getRegisterNames() {
        return registers.keySet();
    }



    public int getRegisterSize(String name) {
        // Unknown names throw NullPointerException here and in getRegisterType(String).
        RegisterInfo regInfo = (RegisterInfo) registers.get(name);
        return regInfo.type.getSize();
    }


    public RegisterType getRegisterType(String name) {
        RegisterInfo regInfo = (RegisterInfo) registers.get(name);
        return regInfo.type;
    }

    public boolean isByteRegister(String name) {
        RegisterInfo regInfo = (RegisterInfo) this.registers.get(name);
        // Low and high byte halves both count, and unknown names give false.
        return regInfo != null && (regInfo.type == RegisterType.Reg_1 || regInfo.type == RegisterType.Reg_High);
    }

    /**
     * The hidden scratch registers (tl, tp, etp, ...) that the rewrite rules use themselves.
     */
    public boolean isReservedRegister(String name) {
        // Besides the scratch registers, the flag register wf is also hidden; unknown names give
        // false.
        RegisterInfo regInfo = (RegisterInfo) this.registers.get(name);
        return regInfo != null && regInfo.hidden;
    }

    public boolean isByteOperand(String name) {
        return isByteRegister(name);
    }

    public OperandSize getMode() {
        return arch;
    }

    public OperandSize pointerType() {
        return arch;
    }

    public boolean isWordRegister(String name) {
        RegisterInfo regInfo = (RegisterInfo) this.registers.get(name);
        // Reg_2 also covers the segment registers and tmpsrc0_2 and tmpsrc1_2.
        return regInfo != null && regInfo.type == RegisterType.Reg_2;
    }

    public String getSizedCopy(Register reg, RegisterType size) {
        // Resolves reg through its suffix to a full name, then looks up the alias.
        return findSizedCopy(findRegister(reg).name, size);
    }


    public String findSizedCopy(String name, RegisterType size) {
        // Returns null when no alias is recorded: ("ax", Reg_4) gives "eax" under Long but null
        // otherwise, and ("si", Reg_1) is never recorded.
        String target = (String) regCopyMap.get(new RegisterCopyKey(this, name, size));
        if (target == null) {
            return null;
        } else {
            assert registers.containsKey(target) : "createRegCopyWithSpecificSize(" + size + ") reg=" + name;

            return target;
        }
    }


    public String getSuffix(String name) {
        // Unknown names throw NullPointerException.
        return ((RegisterInfo) this.registers.get(name)).suffix;
    }


    public String getFullName(String x86part) {
        // Reverse of getSuffix; an unknown suffix throws.
        return findBySuffix(x86part).name;
    }


    public RegisterType typeOf(Register reg) {
        return getRegisterType(reg);
    }

    public RegisterType getRegisterType(Register reg) {
        return findRegister(reg).type;
    }


    public OperandSize getArch() {
        return this.arch;
    }


    public void sortByPreference(List regs) {
        // Sorts in place; unlisted names go first, as RegisterOrderComparator ranks them at -1.
        Collections.sort(regs, new RegisterOrderComparator(this));
    }


    public String getSuffixFor(OperandKind2 kind, int size) {
        // Maps an operand kind and byte size to the name of a hidden scratch register, so PUBLIC_1
        // with size 2 gives "tp"; CALL_RESULT maps only at size 4, and every other combination
        // throws.
        if (kind == OperandKind2.PUBLIC_1 && size == 1) {
            return "tl";
        } else if (kind == OperandKind2.PUBLIC_1 && size == 2) {
            return "tp";
        } else if (kind == OperandKind2.PUBLIC_1 && size == 4) {
            return "etp";
        } else if (kind == OperandKind2.PUBLIC_2 && size == 1) {
            return "ul";
        } else if (kind == OperandKind2.PUBLIC_2 && size == 2) {
            return "up";
        } else if (kind == OperandKind2.PUBLIC_2 && size == 4) {
            return "eup";
        } else if (kind == OperandKind2.CALL_RESULT && size == 4) {
            return "evp";
        }
        throw new RuntimeException();
    }


    private RegisterInfo findRegister(Register reg) {
        String name = reg.getBareName();

        // strip trailing digits from the name
        int seperatorIndex;
        // Index and name shrink together by one character per step, so all trailing digits go: a
        // suffix followed by "12" leaves just the suffix. A name of only digits, or an empty one,
        // throws StringIndexOutOfBoundsException.
        for (seperatorIndex = name.length() - 1; Character.isDigit(name.charAt(seperatorIndex)); --seperatorIndex) {
            name = name.substring(0, name.length() - 1);
        }

        return findBySuffix(name);
    }


    private RegisterInfo findBySuffix(String suffix) {
        // Scans every register; if two shared a suffix, the one found would depend on HashMap
        // order.
        for (RegisterInfo regInfo : (Collection<RegisterInfo>) registers.values()) {
            if (suffix.equals(regInfo.suffix)) {
                return regInfo;
            }
        }

        throw new RuntimeException("Can not find register with suffix '" + suffix + '\'');
    }


    public boolean isNativeSize(String name) {
        RegisterInfo regInfo = (RegisterInfo) this.registers.get(name);
        // Counts visible registers whose width equals the table's operand size; hidden scratch
        // registers never count.
        return regInfo != null && !regInfo.hidden && regInfo.type.getSize() == this.arch.getSize();
    }


    /**
     * Registers are numbered in insertion order and each number becomes the suffix through
     * VariableNames.variableName, so inserting, removing or reordering an entry shifts the suffix
     * of every later one. The nine Long-only entries come first, so every later suffix differs
     * between the two modes.
     */
    private void initRegisters(OperandSize arch) {
        List values = new ArrayList<>();
        if (arch == OperandSize.Long) {
            values.add(new RegisterInfo("eax", RegisterType.Reg_4));
            values.add(new RegisterInfo("ebx", RegisterType.Reg_4));
            values.add(new RegisterInfo("ecx", RegisterType.Reg_4));
            values.add(new RegisterInfo("edx", RegisterType.Reg_4));
            values.add(new RegisterInfo("esi", RegisterType.Reg_4));
            values.add(new RegisterInfo("edi", RegisterType.Reg_4));
            values.add(new RegisterInfo("ebp", RegisterType.Reg_4));
            values.add(new RegisterInfo("esp", RegisterType.Reg_4));
            values.add(new RegisterInfo("C0", RegisterType.Reg_4));
        }

        // Hidden scratch registers in three widths: the third argument says they are not segments,
        // the fourth marks them hidden.
        values.add(new RegisterInfo("etp", RegisterType.Reg_4, false, true));
        values.add(new RegisterInfo("eup", RegisterType.Reg_4, false, true));
        values.add(new RegisterInfo("evp", RegisterType.Reg_4, false, true));
        values.add(new RegisterInfo("ax", RegisterType.Reg_2));
        values.add(new RegisterInfo("bx", RegisterType.Reg_2));
        values.add(new RegisterInfo("cx", RegisterType.Reg_2));
        values.add(new RegisterInfo("dx", RegisterType.Reg_2));
        values.add(new RegisterInfo("si", RegisterType.Reg_2));
        values.add(new RegisterInfo("di", RegisterType.Reg_2));
        values.add(new RegisterInfo("bp", RegisterType.Reg_2));
        values.add(new RegisterInfo("sp", RegisterType.Reg_2));
        values.add(new RegisterInfo("tp", RegisterType.Reg_2, false, true));
        values.add(new RegisterInfo("up", RegisterType.Reg_2, false, true));
        values.add(new RegisterInfo("vp", RegisterType.Reg_2, false, true));
        values.add(new RegisterInfo("ah", RegisterType.Reg_High));
        values.add(new RegisterInfo("bh", RegisterType.Reg_High));
        values.add(new RegisterInfo("ch", RegisterType.Reg_High));
        values.add(new RegisterInfo("dh", RegisterType.Reg_High));
        values.add(new RegisterInfo("al", RegisterType.Reg_1));
        values.add(new RegisterInfo("bl", RegisterType.Reg_1));
        values.add(new RegisterInfo("cl", RegisterType.Reg_1));
        values.add(new RegisterInfo("dl", RegisterType.Reg_1));
        values.add(new RegisterInfo("tl", RegisterType.Reg_1, false, true));
        values.add(new RegisterInfo("ul", RegisterType.Reg_1, false, true));
        values.add(new RegisterInfo("vl", RegisterType.Reg_1, false, true));

        // Segment registers are 16-bit and visible.
        values.add(new RegisterInfo("cs", RegisterType.Reg_2, true, false));
        values.add(new RegisterInfo("ss", RegisterType.Reg_2, true, false));
        values.add(new RegisterInfo("ds", RegisterType.Reg_2, true, false));
        values.add(new RegisterInfo("es", RegisterType.Reg_2, true, false));
        values.add(new RegisterInfo("fs", RegisterType.Reg_2, true, false));
        values.add(new RegisterInfo("gs", RegisterType.Reg_2, true, false));

        values.add(new RegisterInfo("eflags_cf", RegisterType.Reg_Flag));
        values.add(new RegisterInfo("eflags_pf", RegisterType.Reg_Flag));
        values.add(new RegisterInfo("eflags_af", RegisterType.Reg_Flag));
        values.add(new RegisterInfo("eflags_zf", RegisterType.Reg_Flag));
        values.add(new RegisterInfo("eflags_sf", RegisterType.Reg_Flag));
        values.add(new RegisterInfo("eflags_if", RegisterType.Reg_Flag));
        values.add(new RegisterInfo("eflags_df", RegisterType.Reg_Flag));
        values.add(new RegisterInfo("eflags_of", RegisterType.Reg_Flag));
        values.add(new RegisterInfo("wf", RegisterType.Reg_Flag, false, true));

        // Adds 24 control, debug and test registers, all 32-bit in either mode.
        for (int reg = 0; reg < 8; ++reg) {
            values.add(new RegisterInfo("cr" + reg, RegisterType.Reg_4));
            values.add(new RegisterInfo("dr" + reg, RegisterType.Reg_4));
            values.add(new RegisterInfo("tr" + reg, RegisterType.Reg_4));
        }

        // tmpsrc0 and tmpsrc1 come in each of the three widths, visible and with no aliases in
        // regCopyMap.
        values.add(new RegisterInfo("tmpsrc0_1", RegisterType.Reg_1));
        values.add(new RegisterInfo("tmpsrc0_2", RegisterType.Reg_2));
        values.add(new RegisterInfo("tmpsrc0_4", RegisterType.Reg_4));
        values.add(new RegisterInfo("tmpsrc1_1", RegisterType.Reg_1));
        values.add(new RegisterInfo("tmpsrc1_2", RegisterType.Reg_2));
        values.add(new RegisterInfo("tmpsrc1_4", RegisterType.Reg_4));
        this.registers = new HashMap<>();

        for (int i = 0; i < values.size(); ++i) {
            RegisterInfo reg = (RegisterInfo) values.get(i);
            reg.suffix = VariableNames.variableName(i);
            // flag registers use their own name as suffix
            if (reg.type == RegisterType.Reg_Flag) {
                reg.suffix = reg.name;
            }

            // Keyed by name, so adding an existing name again would replace the earlier entry.
            this.registers.put(reg.name, reg);
        }

        this.regCopyMap = new HashMap<>();

        // For each of a, b, c and d, links the low byte, high byte and 16-bit register both ways,
        // and under Long also the 32-bit register: "ah" with Reg_4 gives "eax", and "eax" with
        // Reg_High gives "ah".
        for (String prefix : new String[]{"a", "b", "c", "d"}) {
            if (arch == OperandSize.Long) {
                this.regCopyMap.put(new RegisterCopyKey(this, 'e' + prefix + "x", RegisterType.Reg_2), prefix + "x");
                this.regCopyMap.put(new RegisterCopyKey(this, prefix + "x", RegisterType.Reg_4), 'e' + prefix + "x");
                this.regCopyMap.put(new RegisterCopyKey(this, 'e' + prefix + "x", RegisterType.Reg_1), prefix + 'l');
                this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'l', RegisterType.Reg_4), 'e' + prefix + "x");
                this.regCopyMap.put(new RegisterCopyKey(this, 'e' + prefix + "x", RegisterType.Reg_High), prefix + 'h');
                this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'h', RegisterType.Reg_4), 'e' + prefix + "x");
            }

            this.regCopyMap.put(new RegisterCopyKey(this, prefix + "x", RegisterType.Reg_1), prefix + 'l');
            this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'l', RegisterType.Reg_2), prefix + "x");
            this.regCopyMap.put(new RegisterCopyKey(this, prefix + "x", RegisterType.Reg_High), prefix + 'h');
            this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'h', RegisterType.Reg_2), prefix + "x");
            this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'l', RegisterType.Reg_High), prefix + 'h');
            this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'h', RegisterType.Reg_1), prefix + 'l');
        }

        // The scratch prefixes t, u and v follow the same scheme without high bytes: "tl" with
        // Reg_2 gives "tp", and under Long "etp" with Reg_1 gives "tl".
        for (String prefix : new String[]{"t", "u", "v"}) {
            if (arch == OperandSize.Long) {
                this.regCopyMap.put(new RegisterCopyKey(this, 'e' + prefix + 'p', RegisterType.Reg_2), prefix + 'p');
                this.regCopyMap.put(new RegisterCopyKey(this, prefix + "p", RegisterType.Reg_4), 'e' + prefix + "p");
                this.regCopyMap.put(new RegisterCopyKey(this, 'e' + prefix + 'p', RegisterType.Reg_1), prefix + 'l');
                this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'l', RegisterType.Reg_4), 'e' + prefix + 'p');
            }

            this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'p', RegisterType.Reg_1), prefix + 'l');
            this.regCopyMap.put(new RegisterCopyKey(this, prefix + 'l', RegisterType.Reg_2), prefix + 'p');
        }

        if (arch == OperandSize.Long) {
            // Index and pointer registers get only 16/32-bit aliases, and only under Long, so "si"
            // has no byte alias.
            for (String base : new String[]{"si", "di", "bp", "sp"}) {
                this.regCopyMap.put(new RegisterCopyKey(this, 'e' + base, RegisterType.Reg_2), base);
                this.regCopyMap.put(new RegisterCopyKey(this, base, RegisterType.Reg_4), 'e' + base);
            }
        }

        // Ranks eax, edx, ebx, ecx, esi and edi for sortByPreference; ebp, esp and all 16-bit
        // names are unlisted.
        this.preferredOrder = new ArrayList<>();
        this.preferredOrder.add("eax");
        this.preferredOrder.add("edx");
        this.preferredOrder.add("ebx");
        this.preferredOrder.add("ecx");
        this.preferredOrder.add("esi");
        this.preferredOrder.add("edi");
    }
}
