package obrilia;

/**
 * Statistics of one function of the binary, computed from its asm blocks, and the result of its
 * decompilation once there is one. Also the row of the function list.
 */
public class FunctionStats {
    private final AsmOwner symbol;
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

    public int getUserCallCount() {
        return callBlockCount;
    }

    public void setMacroCount(int macroCount) {
        this.macroCount = macroCount;
    }

    public int getBuiltinCallCount() {
        return macroCount;
    }

    public void setJumpCount(int jumpCount) {
        this.jumpCount = jumpCount;
    }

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

    // The names the function list uses.

    public AsmOwner getFunction() {
        return symbol;
    }

    public DecompileResult getDecompileResult() {
        return result;
    }

    public int getAsmMcCabe() {
        return complexity;
    }

    public int getAsmBlockCount() {
        return blockCount;
    }

    public int getAsmExitBlockCount() {
        return jumpCount;
    }

    public int getAsmStmtCount() {
        return instructionCount;
    }

    public int getAsmCallCount() {
        return callBlockCount;
    }

    /**
     * The loops of the decompiled function, -1 while it is not decompiled.
     */
    public int getLoopCount() {
        return result == null ? -1 : result.getLoopCount();
    }

    /**
     * Calls to builtins and library functions.
     */
    public int getCallCount() {
        return macroCount + libCallCount;
    }
}
