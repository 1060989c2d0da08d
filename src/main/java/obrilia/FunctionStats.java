package obrilia;

/**
 * Statistics of one function of the binary, computed from its asm blocks, and the result of its
 * decompilation once there is one. Also the row of the function list.
 */
public class FunctionStats {
    /**
     * Fixed at construction; getSymbol and getFunction both return it.
     */
    private final AsmOwner symbol;
    /**
     * Every count is 0 until its setter is called; nothing here computes them.
     */
    private int complexity;
    private int instructionCount;
    private int blockCount;
    private int callBlockCount;
    private int macroCount;
    private int jumpCount;
    private int libCallCount;
    private DecompileResult result;

    public FunctionStats(AsmOwner symbol) {
        this.symbol = symbol;
    }

    public AsmOwner getSymbol() {
        return symbol;
    }

    public void setComplexity(int complexity) {
        this.complexity = complexity;
    }

    /**
     * The McCabe complexity: 1 plus branches plus the extra compares of indexed jumps.
     */
    public int getMcCabe() {
        return complexity;
    }

    public void setInstructionCount(int instructionCount) {
        this.instructionCount = instructionCount;
    }

    /**
     * Same value as getAsmBlockCount, which fills the asm stmts column.
     */
    public int getAsmCount() {
        return instructionCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setCallBlockCount(int callBlockCount) {
        this.callBlockCount = callBlockCount;
    }

    /**
     * Same value as getAsmExitBlockCount, which fills the asm calls column.
     */
    public int getUserCallCount() {
        return callBlockCount;
    }

    public void setMacroCount(int macroCount) {
        this.macroCount = macroCount;
    }

    /**
     * Same value as getAsmStmtCount, which fills the asm builtins column.
     */
    public int getBuiltinCallCount() {
        return macroCount;
    }

    public void setJumpCount(int jumpCount) {
        this.jumpCount = jumpCount;
    }

    /**
     * Same value as getAsmMcCabe, which fills the asm exit blocks column.
     */
    public int getExitBlockCount() {
        return jumpCount;
    }

    public void setLibCallCount(int libCallCount) {
        this.libCallCount = libCallCount;
    }

    public int getLibraryCallCount() {
        return libCallCount;
    }

    public void setResult(DecompileResult result) {
        this.result = result;
    }

    /**
     * Null until the function has been decompiled.
     */
    public DecompileResult getResult() {
        return result;
    }

    // The names the function list uses; FunctionListPanel.getColumnValue(8..14) puts them in the
    // columns asm McCabe, asm blocks, asm exit blocks, asm stmts, asm calls, asm builtins and
    // asm libcalls, in this order.

    public AsmOwner getFunction() {
        return symbol;
    }

    public DecompileResult getDecompileResult() {
        return result;
    }

    /** Column "asm McCabe". */
    public int getLoopCount() {
        return complexity;
    }

    /** Column "asm blocks". */
    public int getCallCount() {
        return blockCount;
    }

    /** Column "asm exit blocks". */
    public int getAsmMcCabe() {
        return jumpCount;
    }

    /** Column "asm stmts". */
    public int getAsmBlockCount() {
        return instructionCount;
    }

    /** Column "asm calls". */
    public int getAsmExitBlockCount() {
        return callBlockCount;
    }

    /** Column "asm builtins". */
    public int getAsmStmtCount() {
        return macroCount;
    }

    /** Column "asm libcalls". */
    public int getAsmCallCount() {
        return libCallCount;
    }
}
