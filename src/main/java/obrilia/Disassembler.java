package obrilia;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nonnull;

public final class Disassembler {
	private static final Logger logger = Logger.forClass(Disassembler.class);

	private static final String asmLines0 = "asm_lines0";
	private static final String asmLinesBeforeMultiline = "asm_lines_before_multiline";
	private static final String asmLinesAfterMultiline = "asm_lines_after_multiline";

	/** Result of the standard asm block disassembling. */
	private static final String asmLines2 = "asm_lines2";

	/**
	 * Set by the constructor so that code without a reference, such as StringLiteralReplacer, can
	 * reach the last created instance.
	 */
	public static Disassembler instance;

	private final OutputFiles context;
	private final FileAccess storage;
	private final AsmProgram binaryImage;
	private final BinaryReader formatter;

	private final BinaryImage config;
	private final Context sections;
	private final MethodCache methodCache;
	private final SymbolTable functionMap;
	private final BuiltinRegistry builtins;
	private final MethodEmitter optimizer;
	/** In memory cache of the asm lines. */
	private List allLines;

	public Disassembler(File binary, File infoFile, OutputFiles dot, BinaryImage config) {
		// Assigned first because ensureDisassembled, the constructor's last step, reads the binary
		// file and its modification time.
		this.binary = binary;
		this.context = dot;
		storage = createStorage(binary);
		methodCache = new MethodCache(storage);
		instance = this;
		this.config = config;

		logger.info("Detected " + config.getFormatName());
		logger.info("Sections " + config.getSegments() + ", entry " + config.getEntryAddress());
		formatter = config.getImage();
		formatter.writeTo(storage.openOutput("image"));

		Type.checkCompatible(config.getDefaultAddressType().getKind(), config.getAddressWidth().getKind());

		// The symbol table must exist before InfoFileIO.load, which receives it, and the builtins
		// and sections must exist before createView, which receives both.
		functionMap = buildFunctionTable(config.getSymbols());
		binaryImage = InfoFileIO.load(binary, infoFile, functionMap);
		sections = new Context(config.getSegments());
		builtins = createBuiltins();
		this.optimizer = config.createView(binaryImage, sections, builtins);
		binaryImage.setBuiltins(builtins);
		// Needs the optimizer for its pointer size, so it runs after createView, and disassembling
		// runs last, once every field is set.
		verifyDataRanges();
		ensureDisassembled();
	}

	private BuiltinRegistry createBuiltins() {
		BuiltinRegistry builtins = new BuiltinRegistry();
		builtins.addBuiltin("bit opaqueTrue(){fixed}");
		builtins.addAll(config.getImports());
		return builtins;
	}

	private FileAccess createStorage(File binary) {
		return new DiskFileAccess();
	}

	/**
	 * Every rule here is an assert, so it is only checked with assertions enabled: each data range
	 * must start and end in the same code section, and no extra function may lie inside a data
	 * range. The address size is set regardless.
	 */
	private void verifyDataRanges() {
		for (AddressRangeInput range : (List<AddressRangeInput>) binaryImage.getDataRanges()) {
			// verify the given range is within one of our known sections
			Section sec1 = sections.sectionAt(range.getRange().getStart());
			Section sec2 = sections.sectionAt(range.getRange().getEnd());
			assert sec1 != null : "Data range " + range + " has no section.";
			assert sec1.equals(sec2) : "Data range " + range + " goes over section borders: " + sec1 + " vs "
					+ sec2;
			assert sec1.isCode() : "Data range " + range + " is not for a code section but " + sec1;
		}

		for (Address addr : (SortedSet<Address>) binaryImage.getExtraFunctions()) {
			assert !binaryImage.isExtraInDataRange(addr) : "Address " + addr
					+ " is an extra function in a data range";
		}

		binaryImage.setAddressSize(optimizer.context.getPointerSize());
	}

	@Nonnull
	public MethodDecompiler disassembleFunction(Address address, PassListener passes) {
		// An unknown address gets a new function symbol rather than failing, but its lines must
		// already be in the method cache or getCachedLines throws.
		AsmOwner sig = functionMap.findOrCreateSymbol(address, SymbolKind.FUNCTION);
		try {
			MethodDecompiler dis = new MethodDecompiler(sig, getCachedLines(address), binaryImage,
					optimizer, context, new VariableNameGenerator(), formatter);
			dis.decompile(passes);
			return dis;
		} catch (Exception e) {
			// The stack trace is printed only in verbose mode, and the exception is rethrown
			// either way.
			if (AppPaths.current.verboseProgress) {
				e.printStackTrace();
			}
			throw e;
		}
	}

	/**
	 * Will do multiple scans until a scan is done in which no new addresses are found, then break.
	 *
	 * @return the lines that were identified in the last scan.
	 */
	public List disassembleAndWrite() {
		methodCache.clear();

		// Block starts are kept as raw long values; the entry point, the program's labels, the
		// image's labels and the extra functions seed the first round.
		Set<Long> extraBlockStarts = new HashSet<>();
		extraBlockStarts.add(config.getEntryAddress().value);
		for (Address label : (SortedSet<Address>) binaryImage.getLabels()) {
			extraBlockStarts.add(label.value);
		}
		// The image's own labels (e.g. the function symbols of an ELF file) are block starts too.
		for (Address label : (Set<Address>) config.getLabels()) {
			extraBlockStarts.add(label.value);
		}
		for (Address a : (SortedSet<Address>) binaryImage.getExtraFunctions()) {
			extraBlockStarts.add(a.value);
		}
		// Each of these two intermediate files is written only in the first round, while
		// asm_lines_after_multiline is overwritten in every round. The local flag shadows the
		// constant of the same name, so the constant is reached through this.
		boolean asmLines0Written = false;
		boolean asmLinesBeforeMultiline = false;

		while (true) {
			logger.info("disassembleAndWrite: start a new loop with " + extraBlockStarts.size()
					+ " extra block starts");
			List<DataRange> allData = new ArrayList<>();
			for (AddressRangeInput range : (List<AddressRangeInput>) binaryImage.getDataRanges()) {
				allData.add(new DataRange(range.getRange()));
			}
			List lines = buildLines(allData, extraBlockStarts);

			if (!asmLines0Written) {
				writeLines(lines, asmLines0);
				asmLines0Written = true;
			}

			Set newAddresses = new HashSet();

			if (newAddresses.isEmpty()) {
				if (!asmLinesBeforeMultiline) {
					writeLines(lines, this.asmLinesBeforeMultiline);
					asmLinesBeforeMultiline = true;
				}
				logger.info("disassembleAndWrite: running multiline");
				// This processing may change control flow, so new references are collected from
				// the lines after it has run.
				optimizer.emitLines(lines, formatter, ProcessingKind.MAY_CHANGE_CONTROL_FLOW);
				writeLines(lines, this.asmLinesAfterMultiline);
				newAddresses = findNewAddresses(extraBlockStarts, lines);
			}

			// Stops when a round finds nothing new; otherwise the new addresses join
			// extraBlockStarts and the lines are built again from scratch.
			if (newAddresses.isEmpty()) {
				logger.info("disassembleAndWrite: found no new addresses. will stop now.");

				/* Last step: check the lines for gaps and process them once more before writing them. */
				LineUtils.checkGaps(lines, sections, false);
				// Processed between two gap checks so the written lines reflect what processing
				// changed.
				optimizer.emitLines(lines, formatter, ProcessingKind.SYNTAX_SUGAR);
				LineUtils.checkGaps(lines, sections, false);
				for (AsmLine line : (List<AsmLine>) lines) {
				}
				writeLines(lines, asmLines2);
				return lines;
			}
			logger.info("disassembleAndWrite: found " + newAddresses.size() + " new addresses");
			for (Address addr : (Set<Address>) newAddresses) {
				extraBlockStarts.add(addr.value);
			}
		}
	}

	/**
	 * A reference counts as new when it is neither the address of a line kept by
	 * collectFunctionStarts in this round nor a value already in oldStarts. The first test
	 * compares Address objects, while the second compares only their long values.
	 */
	private Set findNewAddresses(Set<Long> oldStarts, List lines) {
		Set<Address> allBlockStarts = collectFunctionStarts(lines);
		Set result = new HashSet();
		for (AsmLine line : (List<AsmLine>) lines) {
			for (Address ref : (List<Address>) line.getAddresses()) {
				if (!allBlockStarts.contains(ref) && !oldStarts.contains(ref.value)) {
					result.add(ref);
				}
			}
		}
		return result;
	}

	/**
	 * @return the addresses of all lines that are code or start at offset 0
	 */
	private Set collectFunctionStarts(List lines) {
		Set blockStarts = new HashSet();

		for (AsmLine line : (List<AsmLine>) lines) {
			Address address = line.getAddress();

			// Keeps lines of kind CODE and lines whose index is 0, and skips all others.
			if (address.getKind() != Kind.CODE && address.index != 0) {
				continue;
			}
			blockStarts.add(address);
		}
		return blockStarts;
	}

	private List buildLines(List allData, Set<Long> extraBlockStarts) {
		// The data ranges go into a RangeTree, which splits the section list into the pieces
		// handed to the line builder together with the extra block starts.
		RangeTree tree = new RangeTree(allData);
		List sectionList = sections.getSectionList();
		List dataList = DataRange.split(sectionList, tree);
		AsmLineBuilder lineBuilder = new AsmLineBuilder(config, dataList, extraBlockStarts);
		List lines = lineBuilder.build(Progress.none());
		lineBuilder.setInfo(binaryImage);

		// Section and data marker lines are inserted into the sorted result; a marker whose start
		// address already has a line makes insertLine throw.
		addSectionLines(lines);
		addDataLines(lines);

		for (AsmLine line : (List<AsmLine>) lines) {
			try {
				optimizer.processLine(line, true);
			} catch (Exception e) {
				line.invalidate(); // invalidate this line
			}
		}
		return lines;
	}

	private void addDataLines(List lines) {
		for (AddressRangeInput range : (List<AddressRangeInput>) binaryImage.getDataRanges()) {
			// Example: a range with start text S and size 16 yields the line S+16 data by_binary.
			insertLine(lines, new AsmLine(String.format("%s+%d data by_binary", range.getStartText(),
					range.getRange().getSize())));
		}
	}

	private void insertLine(List lines, AsmLine line) {
		// Requires lines sorted by the AsmLine ordering. A hit means the start address is taken,
		// so the conflict is reported and an exception is thrown. A miss returns -(insertion
		// point) - 1, so for example -3 gives insertPos 2.
		int index = Collections.binarySearch(lines, line);
		if (index >= 0) {
			LineUtils.reportConflict(lines, index);
			throw new IllegalArgumentException(
					"There is already a line with this start address. new line=" + line
							+ " existing line=" + lines.get(index));
		}
		int insertPos = -index - 1;
		// The line before the insertion point must lie strictly before the new one, or the insert
		// is rejected.
		if (insertPos > 0 && !((AsmLine) lines.get(insertPos - 1)).getAddress()
				.isBefore(line.getAddress())) {
			throw new IllegalArgumentException(); // lines[p-1] < line
		}
		if (insertPos < lines.size() - 1) {
			assert ((AsmLine) lines.get(insertPos)).getAddress().isAfter(line.getAddress()); // lines[p] > line
		}
		lines.add(insertPos, line);
	}

	private void addSectionLines(List lines) {
		for (Section section : (List<Section>) sections.getSections()) {
			// Code sections and empty sections get no marker line.
			if (!section.isCode() && section.getSize() > 0) {
				insertLine(lines, new AsmLine(String.format("%s+%d section", section.getStart(),
						section.getSize())));
			}
		}
	}

	public IntConst createOperand(NamedItem item, int infoLine) {
		throw new RuntimeException();
	}

	public String formatAddress(long address) {
		return formatter.readCString(address);
	}

	public List readAllLines() {
		// The file is read only once until invalidateLines clears the field, but processAll and
		// the gap check run on every call, cached lines included.
		if (allLines == null) {
			allLines = new ArrayList();
			logger.info("reading all asm lines ...");
			InputStream source = storage.openInput(asmLines2);
			allLines = LineUtils.read(new ProgressInputStream("Reading all asm lines", source));
			logger.info("... read " + allLines.size() + " asm lines");
		}
		optimizer.processAll(allLines);
		LineUtils.checkGaps(allLines, sections, false);
		return allLines;
	}

	public void invalidateLines() {
		allLines = null;
	}

	public AsmProgram getProgram() {
		assert binaryImage != null;
		return binaryImage;
	}

	public void clearCache() {
		// Without the stored result, ensureDisassembled no longer skips disassembling.
		storage.delete(asmLines2);
	}

	public MethodEmitter getOptimizer() {
		return optimizer;
	}

	public BinaryImage getConfig() {
		return config;
	}

	public final File binary;

	private void ensureDisassembled() {
		assert binary.isFile() : "Can't find binary " + binary;
		// Skips disassembling when the result file exists and the binary's modification time is
		// not greater than the stored file's.
		if (storage.exists(asmLines2) && binary.lastModified() <= storage.lastModified(
				asmLines2)) {
			logger.info("asm for binary is up-to date");
			return;
		}
		disassembleAndWrite();
	}

	/**
	 * Lines come from the method cache, keyed by the function start, and are run through
	 * processLine again before use; a missing entry is an error.
	 */
	private List getCachedLines(Address address) {
		List lines = methodCache.get(address);
		if (lines == null) {
			throw new RuntimeException("No lines cached for " + address);
		}
		for (AsmLine l : (List<AsmLine>) lines) {
			optimizer.processLine(l, true);
		}
		return lines;
	}

	private void writeLines(List lines, String name) {
		LineUtils.write(lines, storage.openOutput(name));
	}

	private SymbolTable buildFunctionTable(List inInfo) {
		SymbolTable table = new SymbolTable();
		for (AsmOwner method : (List<AsmOwner>) inInfo) {
			table.addSymbol(method);
		}
		return table;
	}

	public SymbolTable getFunctionTable() {
		return functionMap;
	}

	public MethodCache getMethodCache() {
		assert methodCache != null;
		return methodCache;
	}

	public Context getSections() {
		return sections;
	}
}
