/*
 * Maps assembly operand text and mnemonics to expression trees for one target, with subclasses
 * supplying the register, immediate, symbol and memory parsers. parseOperand is the central path:
 * it classifies the operand text, calls the matching parser and wraps memory accesses in a Load or
 * StoreUnknown by access kind. Condition handling relies on the protected tables baseCommands,
 * extraCommands, conditionCodes and allowedFlags, which nothing in this class assigns, so a
 * subclass must fill them before getCondition, getConditionCode, computeFreeFlags or
 * getFlagVariable run. Static helpers build sized integer and boolean constants, and a block of
 * alias methods forwards to the main members under other names.
 */
package obrilia;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

public abstract class InstructionEmitter {
    /**
     * Size range whose getSize gives the size passed to parseMemory for plain memory operands,
     * whatever size the caller asked for.
     */
    private final OperandSize leftRange;
    /**
     * Kept only for getRightRange; nothing else in this class reads it.
     */
    private final OperandSize rightRange;

    protected InstructionEmitter(OperandSize left, OperandSize right) {
        this.leftRange = left;
        this.rightRange = right;
    }

    /**
     * Resolves the role to a register name through the subclass, then looks that name up at the
     * given size.
     */
    public Register getRegister(OperandKind2 kind, int size) {
        String name = this.getRegisterNameFor(kind, size);
        return this.getRegister(name, size);
    }

    /**
     * Passes -1 as the size, the same value parseOperandAnySize uses for an operand of any size.
     */
    public Register getRegisterByName(String name) {
        return this.getRegister(name, -1);
    }

    /**
     * Requires the slot to live in a register; a mapping entry for that register name replaces it,
     * while a null mapping or a missing key keeps the original name. The register size comes from
     * the slot type's size with a null map.
     */
    public Register getSlotRegister(Slot slot, Map mapping) {
        assert slot.getLocation().getKind() == OperandKind3.REGISTER;
        String name = slot.getLocation().getName();
        if(mapping != null && mapping.containsKey(name)) {
            name = (String)mapping.get(name);
        }

        return this.getRegister(name, slot.getType().getSize((Map)null));
    }

    public abstract boolean isStackPointer(Expression2 register);

    public abstract boolean isRegisterName(String name);

    public abstract boolean isAddressable(Expression2 expr);

    /**
     * Any failure while extracting the base command is rethrown as a RuntimeException naming the
     * whole line and keeping the cause.
     */
    public String getBaseCommand(AsmLine line) {
        try {
            return this.extractBaseCommand(line.mnemonic);
        } catch (Exception e) {
            throw new RuntimeException("Can not get base command for " + line + '.', e);
        }
    }

    protected abstract String extractBaseCommand(String command);

    public Expression2 parseOperandAnySize(String name, AccessKind2 tag) {
        return this.parseOperand(name, tag, -1);
    }

    /**
     * The classification order matters: register text wins first, then a (loc)-relative operand
     * under LEA becomes a plain address, then immediates, then symbols, and only what remains is
     * treated as a memory access. An UNSPECIFIED tag is allowed only for registers, immediates and
     * symbols, as the first assertion checks.
     */
    public final Expression2 parseOperand(String name, AccessKind2 tag, int incomingSize) {
        assert(tag != AccessKind2.UNSPECIFIED || this.isRegisterOperand(name) || this.isImmediate(name) || this.isSymbol(name));

        if(this.isRegisterOperand(name)) {
            return this.parseRegister(name, incomingSize);
        } else {
            boolean hasOffsetToLoc = this.isLocRelative(name);
            if(hasOffsetToLoc && tag == AccessKind2.LEA) {
                return this.parseLocOperand(name, incomingSize, tag);
            } else if(this.isImmediate(name)) {
                return this.parseImmediate(name, incomingSize);
            } else if(this.isSymbol(name)) {
                return this.parseSymbol(name, incomingSize);
            } else {
                assert tag != AccessKind2.UNSPECIFIED;

                Object result;
                if(hasOffsetToLoc) {
                    result = this.parseLocOperand(name, incomingSize, tag);
                } else {
                    // Plain memory is parsed at the left range's size, not at incomingSize; the
                    // requested size is applied to the Load below.
                    result = this.parseMemory(name, tag, this.leftRange.getSize());
                }

                // LEA keeps the bare address; WRITE wraps it in a StoreUnknown with void size;
                // READ gives the address the default size and wraps it in a Load with a size trait
                // of incomingSize, so a read of size 2 yields a Load tagged 2 over a default-sized
                // address.
                if(tag != AccessKind2.LEA) {
                    if(tag == AccessKind2.WRITE) {
                        result = new StoreUnknown((Expression2)result);
                        ((Expression2)result).setVoidSize();
                    } else {
                        ((Expression2)result).setDefaultSize();
                        result = new Load((Expression2)result);
                        ((Expression2)result).addSizeTrait2(incomingSize);
                    }
                }

                return (Expression2)result;
            }
        }
    }

    /**
     * The register behind a (loc) operand gets a size trait only when the value is accessed; under
     * LEA it stays unsized, and the wrapping AddressExpression takes the default size either way.
     */
    protected Expression2 parseLocOperand(String name, int size, AccessKind2 tag) {
        RegisterRef child = this.parseLocRegister(name, size);
        if(tag != AccessKind2.LEA) {
            child.addSizeTrait2(size);
        }

        AddressExpression result = new AddressExpression(child);
        result.setDefaultSize();
        return result;
    }

    public abstract Expression2 parseRegister(String name, int size);

    protected abstract Expression2 parseMemory(String name, AccessKind2 tag, int size);

    public abstract Register getRegister(String name, int size);

    protected abstract boolean isImmediate(String name);

    public abstract Expression2 parseImmediate(String name, int size);

    protected abstract Expression2 parseSymbol(String name, int size);

    protected abstract RegisterRef parseLocRegister(String name, int size);

    protected abstract boolean isSymbol(String name);

    protected abstract boolean isRegisterOperand(String name);

    protected abstract boolean isIndirect(String name);

    public abstract int getPointerSize();

    public abstract int getWordSize();

    public abstract void initialize();

    protected abstract List splitOperands(String operands);

    /**
     * An operand counts as loc-relative only when its text ends with (loc), as in $10(loc).
     */
    protected boolean isLocRelative(String name) {
        return name.endsWith("(loc)");
    }

    /**
     * Looks the code up in conditionCodes; with assertions off, an unknown code returns null
     * instead of failing.
     */
    public BinaryOperator getConditionCode(String code) {
        BinaryOperator op = (BinaryOperator)this.conditionCodes.get(code);
        assert op != null : "Don't know the condition code \'" + code + '\'';

        return op;
    }

    /**
     * Rebuilds freeFlags from scratch: a code is free when its operator has no label and hasFlag
     * is false. Until this runs, getFreeFlags and getCmpNames return null.
     */
    protected void computeFreeFlags() {
        this.freeFlags = new TreeSet();
        Iterator it = this.conditionCodes.entrySet().iterator();

        while(it.hasNext()) {
            Entry entry = (Entry)it.next();
            BinaryOperator binOp = (BinaryOperator)entry.getValue();
            if(binOp.label == null && !binOp.hasFlag) {
                this.freeFlags.add(entry.getKey());
            }
        }

    }

    public Set getFreeFlags() {
        return this.freeFlags;
    }

    /**
     * Strips a leading two-character size prefix l., w. or b., checks that the base command
     * appears in baseCommands or extraCommands, and returns what follows the base command up to
     * the first dot. With a base command db, the mnemonic dbne.w leaves ne.w and yields ne. Both
     * checks are only assertions, so with assertions off an unknown command still returns a
     * result.
     */
    public String getCondition(AsmLine line) {
        String command = line.mnemonic;
        String baseCommand = this.getBaseCommand(line);
        if(command.startsWith("l.") || command.startsWith("w.") || command.startsWith("b.")) {
            command = command.substring(2);
        }

        assert command.startsWith(baseCommand) : line;

        boolean known = false;
        String[] commands = this.baseCommands;
        int count = commands.length;

        int i;
        String data;
        for(i = 0; i < count; ++i) {
            data = commands[i];
            if(data.equals(baseCommand)) {
                known = true;
                break;
            }
        }

        if(!known) {
            String[] extra = this.extraCommands;
            i = extra.length;

            for(int j = 0; j < i; ++j) {
                data = extra[j];
                if(data.equals(baseCommand)) {
                    known = true;
                    break;
                }
            }
        }

        assert known : "unknown command " + baseCommand;
        String[] parts = StringUtil2.split(command.substring(baseCommand.length()), '.');
        return parts[0];
    }

    /**
     * Maps operand sizes 1, 2 and 4 to the suffixes b, w and l; any other size throws.
     */
    public String getSizeSuffix(AsmLine line) {
        int size = this.getOperandSize(line);
        if(size == 1) {
            return "b";
        } else if(size == 2) {
            return "w";
        } else if(size == 4) {
            return "l";
        } else {
            throw new RuntimeException("assertion error");
        }
    }

    public Register getFlag(String flag) {
        return this.getFlagVariable(flag, false);
    }

    /**
     * Builds a fresh boolean Register on each call, named from the prefix, an underscore, an
     * optional shadow_, the flag and f; with prefix p and flag z that is p_zf or p_shadow_zf.
     * Names outside allowedFlags fail the assertion.
     */
    public Register getFlagVariable(String name, boolean shadow) {
        assert this.allowedFlags.contains(name) : "Flag " + name + " isn\'t allowed: " + this.allowedFlags;

        Register result = new Register(this.getPrefix() + '_' + (shadow?"shadow_":"") + name + 'f');
        result.setBoolSize();
        return result;
    }

    public abstract int getOperandSize(AsmLine line);

    protected abstract SortedMap sortedRegisterNames();

    protected abstract String getPrefix();

    public OperandSize getLeftRange() {
        return this.leftRange;
    }

    public OperandSize getRightRange() {
        return this.rightRange;
    }

    public static BoolConst boolConst(boolean b) {
        BoolConst result = new BoolConst(b);
        result.setBoolSize();
        return result;
    }

    /**
     * Stores the value in a BitVector of the given width and tags the constant with that same
     * size.
     */
    public static IntConst intConst(long value, int size) {
        BitVector b = BitVector.ofWidth(size, value);
        IntConst result = new IntConst(b);
        result.addSizeTrait2(size);
        return result;
    }

    /**
     * Takes the width from the other expression's size, so the new constant matches it.
     */
    public static IntConst intConstFor(long value, Expression2 expr) {
        return intConst(value, expr.size.getWidth());
    }

    // Other names the callers use for the constant factories above.
    public static IntConst constant(long value, int size) { return intConst(value, size); }
    public static IntConst constant(long value, Expression2 sizeLike) { return intConstFor(value, sizeLike); }
    public static BoolConst constant(boolean b) { return boolConst(b); }
    public static IntConst constantLike(long value, Expression2 sizeLike) { return intConstFor(value, sizeLike); }
    public static IntConst immediate(long value, Expression2 sizeLike) { return intConstFor(value, sizeLike); }
    public static IntConst makeImmediate(long value, int size) { return intConst(value, size); }
    public static BoolConst bool(boolean b) { return boolConst(b); }
    public static BoolConst flagConstant(boolean b) { return boolConst(b); }
    public static Expression2 signBit(int size) { return signBitConst(size); }
    public static IntConst constantOf(long value, int size) { return intConst(value, size); }
    public static IntConst constantOf(long value, Expression2 sizeLike) { return intConstFor(value, sizeLike); }
    public static IntConst createExpression(long value, int size) { return intConst(value, size); }
    public static IntConst makeConst(long value, Expression2 sizeLike) { return intConstFor(value, sizeLike); }
    public static IntConst createOperand(long value, Expression2 sizeLike) { return intConstFor(value, sizeLike); }

    /**
     * Like intConst, but uses the default expression size for both the vector width and the size
     * tag.
     */
    public static IntConst defaultIntConst(long value) {
        BitVector b = BitVector.ofWidth(Expression2.getDefaultSize(), value);
        IntConst result = new IntConst(b);
        result.setDefaultSize();
        return result;
    }

    /**
     * Returns a constant with only the top bit set for sizes 1, 2 and 4: 128, 32768 and, for 4,
     * the long -2147483648, which is 0x80000000 as a signed 32-bit value; size 3 and any other
     * size throw.
     */
    public static Expression2 signBitConst(int size) {
        long constant;
        switch(size) {
            case 1:
                constant = 128L;
                break;
            case 2:
                constant = 32768L;
                break;
            case 3:
            default:
                throw new RuntimeException();
            case 4:
                constant = -2147483648L;
        }

        return intConst(constant, size);
    }

    // Other names the MethodEmitters use for the members above.
    public BinaryOperator getOperator(String code) { return getConditionCode(code); }
    public Register getFlagRegister(String flag) { return getFlag(flag); }
    public Expression2 accessOperand(String name, AccessKind2 tag, int size) { return parseOperand(name, tag, size); }
    public Register register(String name, int size) { return getRegister(name, size); }
    public Register operandOf(OperandKind2 kind, int size) { return getRegister(kind, size); }
    public Register slotRegister(Slot slot, Map mapping) { return getSlotRegister(slot, mapping); }
    /**
     * Answers with the word size, not the pointer size.
     */
    public int defaultSize() { return getWordSize(); }
    /**
     * Same set object as getFreeFlags.
     */
    public Set getCmpNames() { return getFreeFlags(); }
    public Register getSlotValue(Slot slot, Map mapping) { return getSlotRegister(slot, mapping); }
    public Register getRegisterValue(String name, int size) { return getRegister(name, size); }
    public List listRegisters(Set registers) { return orderRegisters(registers); }

    public abstract boolean isFlagRegister(Register register);

    public abstract String getName();

    public abstract String getRegisterName(int index);

    public abstract int getRegisterCount();

    public abstract String formatRegister(Register register);

    public abstract List orderRegisters(Set registers);

    public abstract String getRegisterNameFor(OperandKind2 kind, int size);

    public abstract Register resizeRegister(Register register, int size);

    public abstract int getRegisterSize(String name);

    public abstract String defaultRegisterName();

    /**
     * Base mnemonics getCondition checks first; extraCommands is searched only when nothing here
     * matches.
     */
    protected String[] baseCommands;
    protected String[] extraCommands;
    /**
     * Flag names getFlagVariable accepts.
     */
    protected Set<String> allowedFlags;
    /**
     * Codes whose operator has no label and no flag, built by computeFreeFlags.
     */
    protected Set freeFlags;
    /**
     * Maps condition code strings to their BinaryOperator and is read by getConditionCode and
     * computeFreeFlags.
     */
    protected Map conditionCodes;
}
