package obrilia;

public class DecompileResult {
	private BlockContainer asmFunction;
	private BlockContainer decompiledFunction;
	private FlagContainer signature;
	private MethodDecompiler cfg;
	private Throwable exception;
	/**
	 * These int fields start at -1, which FunctionListPanel shows as an empty cell, so a count
	 * never set stays blank instead of reading as zero.
	 */
	private int signatureId = -1;
	private boolean loaded = false;
	private int asmCount = -1;
	private int loopCount = -1;
	private int stmtCount = -1;
	private int signatureSource = -1;
	
	public void setAsmFunction(final BlockContainer function) {
		asmFunction = function;
	}

	public BlockContainer getAsmFunction() {
		return asmFunction;
	}

	public void setDecompiledFunction(final BlockContainer decompiledfunction) {
		decompiledFunction = decompiledfunction;
	}

	public void setSignature(final FlagContainer signature) {
		this.signature = signature;
	}

	public BlockContainer getDecompiledFunction() {
		return decompiledFunction;
	}

	public FlagContainer getSignature() {
		return signature;
	}

	public void setCfg(final MethodDecompiler cfg) {
		this.cfg = cfg;
	}

	public MethodDecompiler getCfg() {
		return cfg;
	}



	/**
	 * A non-null exception makes the status column read "failed", whatever the other fields hold.
	 */
	public void setException(Throwable ex) {
		exception = ex;
	}
	
	public Throwable getException() {
		return exception;
	}

	public void setSignatureId(int signatureId) {
		this.signatureId = signatureId;
	}

	public int getSignatureId() {
		return signatureId;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setAsmCount(int asmCount) {
		this.asmCount = asmCount;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public int getAsmCount() {
		return asmCount;
	}

	public int getLoopCount() {
		return loopCount;
	}

	public void setStmtCount(int stmtCount) {
		this.stmtCount = stmtCount;
	}

	public void setSignatureSource(int signatureSource) {
		this.signatureSource = signatureSource;
	}

	public int getStmtCount() {
		return stmtCount;
	}

	public int getSignatureSource() {
		return signatureSource;
	}
}
