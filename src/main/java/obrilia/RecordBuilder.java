/*
 * Mutable editor for a MethodSignature. It copies the source's name, parameter list, result list,
 * callee-pop count and var-args flag, and lets callers change them. build then assembles a new
 * MethodSignature that also carries the source's owner, register map and fixed flag. Parameters
 * are edited through the primary ListEditor and results through the secondary one. Both editors
 * call back into this builder to parse locations and to pick fresh names, and they use the emitter
 * for the word size and register names.
 */
package obrilia;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class RecordBuilder {
    /**
     * Matches a bracketed decimal offset such as "[8]" and captures the digits.
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("^\\[(\\d+)\\]$");
    private final MethodSignature source;
    final InstructionEmitter context;
    private String name;
    private final ListEditor primary, secondary;
    private int size;
    private boolean strict;

    public RecordBuilder(@Nonnull MethodSignature source) {
        // Takes its emitter from the optimizer of the shared Disassembler instance.
        this(source, Disassembler.instance.getOptimizer().getContext());
    }

    public RecordBuilder(@Nonnull MethodSignature source, InstructionEmitter context) {
        this.context = context;
        assert source != null;
        this.source = source;
        this.name = source.getName();
        this.primary = new ListEditor(this, source.getParams());
        this.secondary = new ListEditor(this, source.getResults());
        this.size = source.getCalleePopsStack();
        this.strict = source.isVarArgs();
    }

    public MethodSignature build() {
        // Passes the results (secondary) before the params (primary), the reverse of the order in
        // which the constructor read them from the source.
        return new MethodSignature(source.getOwner(), name, secondary.getSlots(), primary.getSlots(), strict, size, source.getRegisterMap(), source.isFixed());
    }

    public RecordBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Replaces the parameter list with the given one rather than adding to it.
     */
    public RecordBuilder addSlots(SlotList slots) {
        primary.setSlots(slots);
        return this;
    }

    public RecordBuilder setSize(int size) {
        this.size = size;
        return this;
    }

    public boolean isValidName(String text) {
        return AsmOwner.isValidName(text);
    }

    public void setStrict(boolean flag) {
        strict = flag;
    }

    public boolean isEnabled() {
        return true;
    }

    public void updateSize(boolean byWords) {
        if (byWords) {
            // Builds a whole signature only to count its stack entries; for example, 3 entries
            // with a 4-byte word give 12.
            size = build().getStackCount() * context.getWordSize();
        } else {
            size = 0;
        }
    }

    public boolean isReservedName(String name) {
        return CSignatureParser.isType(name);
    }

    public boolean isSlotReference(String text) {
        // Accepts the same three forms that parseRef handles, so text that passes this check
        // parses without tripping that method's assertion.
        return text.isEmpty() || INDEX_PATTERN.matcher(text).matches() || context.isRegisterName(text);
    }

    // Empty text, a register name or "[offset]"
    VarRef parseRef(String text) {
        if (text.isEmpty()) {
            return new VarRef();
        }
        if (context.isRegisterName(text)) {
            return new VarRef(text);
        }
        assert INDEX_PATTERN.matcher(text).matches();
        // Strips the brackets, so "[16]" yields offset 16; digits beyond the int range make
        // parseInt throw NumberFormatException.
        int offset = Integer.parseInt(text.substring(1, text.length() - 1));
        return new VarRef(offset);
    }

    /**
     * Tries notSetYet1, notSetYet2 and so on, and returns the first name not already used in the
     * list; with notSetYet1 and notSetYet2 taken, it returns notSetYet3.
     */
    String freshName(SlotList slotList) {
        int index = 1;
        while (true) {
            String candidate = "notSetYet" + index;
            if (!slotList.hasName(candidate)) {
                return candidate;
            }
            index++;
        }
    }

    public void appendPrimary() {
        primary.appendDefault();
    }

    public void addPrimary(Type type, VarRef ref, String name) {
        primary.append(type, ref, name);
    }

    public void removePrimary(int index) {
        primary.remove(index);
    }

    public void movePrimaryEarlier(int index) {
        // Moving a slot earlier swaps it with its predecessor, so index 0 makes swapWithNext read
        // index -1 and throw.
        primary.swapWithNext(index - 1);
    }

    public void movePrimaryLater(int index) {
        primary.swapWithNext(index);
    }

    public void retypePrimary(int index, String typeText) {
        primary.retype(index, typeText);
    }

    public void renamePrimary(int index, String name) {
        primary.rename(index, name);
    }

    public void relocatePrimary(int index, String refText) {
        primary.relocate(index, refText);
    }

    public void appendSecondary() {
        secondary.appendDefault();
    }

    public void removeSecondary(int index) {
        secondary.remove(index);
    }

    public void moveSecondaryEarlier(int index) {
        secondary.swapWithNext(index - 1);
    }

    public void moveSecondaryLater(int index) {
        secondary.swapWithNext(index);
    }

    public void retypeSecondary(int index, String typeText) {
        secondary.retype(index, typeText);
    }

    public void renameSecondary(int index, String name) {
        secondary.rename(index, name);
    }

    public void relocateSecondary(int index, String refText) {
        secondary.relocate(index, refText);
    }
}
