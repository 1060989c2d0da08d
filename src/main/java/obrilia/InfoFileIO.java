/*
 * Loads and saves the sectioned text file of user-supplied information for an AsmProgram, and
 * parses C header text into struct, typedef and other statements. load() reads the sections,
 * handles structs in a pass of their own, hands every other section to a matching parse method,
 * adds the configured library header files, and then writes a canonical copy of what it read. Each
 * entry line is a body followed by an optional ';' comment, which splitEntry separates on read and
 * writeComment appends on write. Saving goes through writeAtomically, which writes all sections
 * into a ".new" file and then renames it over the target.
 */
package obrilia;

import static obrilia.StringUtil2.parseInt;
import static obrilia.StringUtil2.split;
import static obrilia.StringUtil2.splitLimit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// save and load of AsmProgram info
public class InfoFileIO {
	private static final Logger log = Logger.forClass(InfoFileIO.class);

	/**
	 * Every member is static, so no instance is ever needed.
	 */
	private InfoFileIO() {}

	/**
	 * Builds a program from the binary and info file, applies every recognised section to it, and
	 * returns it.
	 */
	public static AsmProgram load(File binaryFile, File infoFile, SymbolTable lookup) {
		// A missing info file yields a program with no section data, which is saved at once so the
		// next load finds a file in the written format.
		if (!infoFile.isFile()) {
			AsmProgram program1 = new AsmProgram(binaryFile, infoFile, lookup);
			save(program1, infoFile, lookup);
			return program1;
		}
		log.info("reading info from " + infoFile);

		Map<String, List<String>> sections = FileUtils.parseSections(FileUtils.readLinesWithoutComments(infoFile));
		AsmProgram program = new AsmProgram(binaryFile, infoFile, lookup);

		// Structs get a loop of their own before all other sections, whatever order the map
		// yields, so they are added before the signatures and globals that are parsed later.
		for (Entry<String, List<String>> entry : sections.entrySet()) {
			if ("structs".equals(entry.getKey())) {
				addStructs(program, entry.getValue());
			}
		}

		// Each known key consumes its lines and continues; an unknown key only trips the assert at
		// the end of the loop, so with assertions off that section is skipped.
		for (Entry<String, List<String>> entry : sections.entrySet()) {
			String key = entry.getKey();
			if ("libraryRanges".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseLibraryRange(line));
				}
				continue;
			}
			if ("libraryExpressions".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseLibraryExpression(line));
				}
				continue;
			}
			if ("interruptHint".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseInterruptHint(line));
				}
				continue;
			}
			// Per-function sections are keyed either by a hex address such as "[0x401000]" or by
			// "[func:name]"; the name is resolved through the symbol table, and the parsed entries
			// are then set for that address.
			if (key.startsWith("0x") || key.startsWith("func:")) {
				List<UserInput> entries = new ArrayList<UserInput>();
				for (String line : entry.getValue()) {
					entries.add(parseConfigEntry(line));
				}
				Address address;
				if (key.startsWith("0x")) {
					address = AddressFactory.parse(key);
				} else {
					String name = key.substring("func:".length());
					// A null result means no unique function carries that name, and loading stops
					// with an exception.
					AsmOwner function = lookup.findUniqueSymbol(SymbolFilter.create().withName(name).withKinds(SymbolKind.FUNCTION));
					if (function == null) {
						throw new RuntimeException("Failed to find a function named '" + name + "'.");
					}
					address = function.getAddress();
				}
				program.setEntries(address, entries);
				continue;
			}
			if ("commonRegisterValues".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseCommonRegisterValues(line));
				}
				continue;
			}
			if ("globals".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseGlobal(line));
				}
				continue;
			}
			if ("extraFunctions".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseExtraFunction(line));
				}
				continue;
			}
			if ("activeFunctions".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseActiveFunction(line));
				}
				continue;
			}
			if ("extraBlocks".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseExtraBlock(line));
				}
				continue;
			}
			if ("dataRanges".equals(key)) {
				for (String line : entry.getValue()) {
					// Ranges are added with false, and sortDataRanges then runs once after the
					// whole section.
					program.add(parseDataRange(line), false);
				}
				program.sortDataRanges();
				continue;
			}
			if ("transformations".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseTransformation(line), true);
				}
				continue;
			}
			if ("volatileRanges".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseVolatileRange(line));
				}
				continue;
			}
			if ("jumpTable".equals(key)) {
				for (String line : entry.getValue()) {
					program.add(parseJumpTable(line));
				}
				continue;
			}
			if ("structs".equals(key)) {
				// Already handled by the first pass; without this check the key would reach the
				// assert below.
				continue;
			}
			assert false : key;
		}
		// Library header files are read on every load, after the info sections, so their
		// signatures are added last.
		for (File file : AppPaths.current.libraries) {
			addLibraryFile(program, file);
		}
		// The copy goes to the info file's path with ".canonFormat" added, and the info file the
		// user edited is left unchanged.
		saveWithSuffix(program, infoFile, ".canonFormat", lookup);

		return program;
	}

	/**
	 * A line like "0x1000,8,4;table" gives address 0x1000, count 8, stride 4 and comment "table".
	 * Count and stride are decimal, as writeSections prints them with %d.
	 */
	private static JumpTableEntry parseJumpTable(String line) {
		String[] rest = splitEntry(line);
		String[] numbers = split(rest[0], ',');
		assert numbers.length == 3;
		Address address = AddressFactory.parse(numbers[0]);
		int count = Integer.parseInt(numbers[1]);
		int stride = Integer.parseInt(numbers[2]);
		return new JumpTableEntry(rest[1], address, count, stride);
	}

	private static void addStructs(AsmProgram program, List<String> list) {
		// Joining with spaces lets a struct spread over several lines reach the tokenizer as one
		// string; every token found here is expected to be a struct.
		String data = StringUtil2.join(list, " ");
		List<CHeaderToken> tokens = tokenize(data);
		for (CHeaderToken token : tokens) {
			assert token.kind == TokenKind.STRUCT;
			program.addStruct(CSignatureParser.parseStruct(token.text));
		}
	}

	/**
	 * Structs and typedefs go to CSignatureParser, and the struct result is not kept. Every other
	 * statement must end in ';', which is stripped before it is parsed as a function signature
	 * from a library file.
	 */
	private static void addLibraryFile(AsmProgram program, File libraryFile) {
		String data = FileUtils.readTrimmedText(libraryFile);
		List<CHeaderToken> tokens = tokenize(data);
		for (CHeaderToken token : tokens) {
			if (token.kind == TokenKind.STRUCT) {
				CSignatureParser.parseStruct(token.text);
				continue;
			}
			if (token.kind == TokenKind.TYPEDEF) {
				CSignatureParser.registerTypedef(token.text);
				continue;
			}
			String line = token.text;
			if (!line.endsWith(";")) {
				throw new RuntimeException("Missing a semicolon at the end of line " + StringUtil2.quote(line));
			}
			line = line.substring(0, line.length() - 1);
			try {
				MethodSignature signature = CSignatureParser.parseFunction(line, SymbolSource.FROM_LIBRARY_FILE);
				program.add(new SignatureInput(null, signature));
			} catch (Exception e) {
				// The message quotes the line that failed, so a bad header line can be found.
				throw new RuntimeException("Failed to parse function signature " + StringUtil2.quote(line));
			}
		}
	}

	/**
	 * Splits C header text into statements. Each struct statement is a STRUCT token, each typedef
	 * a TYPEDEF token, and anything else up to its ';' an OTHER token. The token text is the
	 * statement's words joined by single spaces.
	 */
	public static List<CHeaderToken> tokenize(String data) {
		data = data.replaceAll("\\s+", " ");
		data = data.replaceAll("/\\*.*?\\*/", "");
		// Padding ';', braces and the two keywords with spaces makes each one a word of its own
		// for the split below.
		data = data.replaceAll(";", " ; ");
		data = data.replaceAll("\\{", " { ");
		data = data.replaceAll("\\}", " } ");
		data = data.replaceAll("struct", " struct ");
		data = data.replaceAll("typedef", " typedef ");
		data = data.replaceAll("\\s+", " ");

		List<CHeaderToken> result = new ArrayList<CHeaderToken>();
		StringBuilder builder = new StringBuilder(60);
		// States: 0 is the start of a statement, 2 is inside an ordinary statement, 4 follows
		// "struct", 5 follows the struct's name, 1 is inside a struct body, 3 follows the closing
		// brace, and 6 is inside a typedef.
		int state = 0;
		for (String s : StringUtil2.split(data, ' ')) {
			if (s.length() == 0) {
				continue;
			}
			builder.append(s).append(" ");
			if (state == 0) {
				// For example, "struct point { int x ; } ;" runs through states 4, 5, 1 and 3, and
				// yields one STRUCT token at the final ';'.
				if ("struct".equals(s)) {
					state = 4;
				} else if ("typedef".equals(s)) {
					state = 6;
				} else {
					state = 2;
				}
			} else if (state == 1) {
				// The body ends at the first '}' seen in this state.
				if ("}".equals(s)) {
					state = 3;
				}
			} else if (state == 2) {
				if (";".equals(s)) {
					state = 0;
					String text = builder.toString().trim();
					result.add(new CHeaderToken(TokenKind.OTHER, text));
					builder = new StringBuilder();
				}
			} else if (state == 3) {
				// A struct body must be followed directly by ';'; a declarator such as "} p;"
				// throws here.
				if (!";".equals(s)) {
					throw new RuntimeException("Excepted a semicolon");
				}
				state = 0;
				String text = builder.toString().trim();
				result.add(new CHeaderToken(TokenKind.STRUCT, text));
				builder = new StringBuilder();
			} else if (state == 4) {
				state = 5;
			} else if (state == 5) {
				if ("{".equals(s)) {
					state = 1;
				} else if (";".equals(s)) {
					// A forward declaration, "struct name;", declares nothing to parse.
					state = 0;
					builder = new StringBuilder();
				} else {
					// "struct point p ;" is a declaration using the type, so it continues as an
					// ordinary statement and becomes an OTHER token.
					state = 2;
				}
			} else if (state == 6) {
				// A typedef ends at its first ';', and everything up to it becomes one TYPEDEF
				// token.
				if (";".equals(s)) {
					state = 0;
					String text = builder.toString().trim();
					result.add(new CHeaderToken(TokenKind.TYPEDEF, text));
					builder = new StringBuilder();
				}
			} else {
				throw new RuntimeException("Unknown state");
			}
		}
		// Text left in the builder means the last statement never reached its closing ';' or
		// brace, and that text is reported.
		if (builder.toString().trim().length() != 0) {
			throw new RuntimeException("Found unconverted input " + StringUtil2.quote(builder.toString()));
		}
		return result;
	}

	/**
	 * Reads array-type hints, creating the file with a commented template if it is missing. For
	 * example, "known:copy,para0,para2,4" gives a ValueListInput for copy with array type 0,
	 * parameter 2 and factor 4. An "unknown:" line gives only the name and the array type.
	 */
	private static void readArrayTypes(AsmProgram program, File arrayTypesFile) {
		List<String> lines = FileUtils.readOrCreateLines(arrayTypesFile, "#arraytype = result|para0|para1|...\n" +
				"#factor= 1|2|3|...|para0|para1|...\n" +
				"#\n" +
				"#\n" +
				"#known:func_name,arraytype,factor,factor,...\n" +
				"#unknown:func_name,arraytype\n");
		FileUtils.removeCommentLines(lines);
		for (String line : lines) {
			// A limit of 1 splits at the first colon only, so a line without a colon leaves
			// rest[1] absent.
			String[] rest = splitLimit(line, ':', 1);
			String kind = rest[0];
			String[] numbers = split(rest[1].trim(), ',');
			if ("known".equals(kind)) {
				int arrayType = parseReturnIndex(numbers[1]);
				ValueListInput func = new ValueListInput(null, numbers[0], arrayType);
				for (int i = 2; i < numbers.length; i++) {
					String s = numbers[i];
					if (s.startsWith("para")) {
						func.addParam(parseInt(s.substring("para".length())));
					} else {
						func.addFactor(parseInt(s));
					}
				}
				program.add(func);
				continue;
			}
			if ("unknown".equals(kind)) {
				int arrayType = parseReturnIndex(numbers[1]);
				TypedInput func = new TypedInput(null, numbers[0], arrayType);
				program.add(func);
				continue;
			}
			assert false : line;
		}
	}

	/**
	 * Maps "result" to -1 and "paraN" to N, so "para3" gives 3. Any other text trips the assert,
	 * or returns -2 when assertions are off.
	 */
	private static int parseReturnIndex(String s) {
		if ("result".equals(s)) {
			return -1;
		}
		if (s.startsWith("para")) {
			return parseInt(s.substring("para".length()));
		}
		assert false : s;
		return -2;
	}


	// last part after semicolon are comments
	private static String[] splitEntry(String line) {
		// Writers escape the comment with escapeComment, so a well-formed line has at most one
		// bare ';'. A line without one returns the whole line as the body and null as the comment,
		// and a line with more than one ';' trips the assert.
		String[] ss = split(line, ';');
		if (ss.length == 1) {
			return new String[] { line, null };
		}
		assert ss.length == 2 : line;
		return new String[] { ss[0], StringUtil2.unescape(ss[1]).trim() };
	}

	/**
	 * Only the first colon separates name from expression, so the expression may itself contain
	 * colons.
	 */
	private static LibraryExpressionEntry parseLibraryExpression(String line) {
		String[] rest;
		rest = splitEntry(line);
		String[] pieces = splitLimit(rest[0], ':', 1);
		String name = pieces[0];
		String expression = pieces[1];
		return new LibraryExpressionEntry(rest[1], name, expression);
	}

	/**
	 * A line like "0x401000:NAME" needs NAME to be an exact JumpKind constant; valueOf throws
	 * IllegalArgumentException for any other text.
	 */
	private static InputTransform parseTransformation(String line) {
		String[] rest = splitEntry(line);
		String[] pieces = splitLimit(rest[0], ':', 1);
		Address address = AddressFactory.parse(pieces[0]);
		String kind = pieces[1];
		JumpKind transformationKind = JumpKind.valueOf(kind);
		return new InputTransform(rest[1], address, transformationKind);
	}

	/**
	 * Five colon-separated fields are expected: an address and four decimal integers, in the order
	 * writeSections prints them with "0x%x:%d:%d:%d:%d".
	 */
	private static InterruptHintEntry parseInterruptHint(String line) {
		String[] rest = splitEntry(line);
		String[] numbers = split(rest[0], ':');
		String address = numbers[0];
		String param1 = numbers[1];
		String param2 = numbers[2];
		String param3 = numbers[3];
		String param4 = numbers[4];
		return new InterruptHintEntry(rest[1], AddressFactory.parse(address), Integer.parseInt(param1),
		                              Integer.parseInt(param2), Integer.parseInt(param3), Integer.parseInt(param4));
	}

	/**
	 * Accepts "start-end:library" or a single address, which becomes both start and end;
	 * writeSections always writes both ends.
	 */
	private static SymbolPair parseLibraryRange(String line) {
		String[] rest = splitEntry(line);
		String[] pieces = splitLimit(rest[0], ':', 1);
		String[] addresses = split(pieces[0], '-');
		Address start;
		Address end;
		if (addresses.length == 1) {
			start = AddressFactory.parse(addresses[0]);
			end = AddressFactory.parse(addresses[0]);
		} else {
			assert addresses.length == 2;
			start = AddressFactory.parse(addresses[0]);
			end = AddressFactory.parse(addresses[1]);
		}
		String libraryName = pieces[1];
		return new SymbolPair(rest[1], start, end, libraryName);
	}

	/**
	 * writeSections prints the range's start and its exclusive end, and those two numbers are what
	 * this parse reads back as from and to.
	 */
	private static AddressRangeInput parseDataRange(String line) {
		String[] rest = splitEntry(line);

		String[] addresses = split(rest[0], '-');
		assert addresses.length == 2;
		Address from = AddressFactory.parse(addresses[0]);
		Address to = AddressFactory.parse(addresses[1]);
		return new AddressRangeInput(rest[1], from, to);
	}

	/**
	 * Same "from-to" layout as a data range, with the same two-address requirement.
	 */
	private static AddressRange parseVolatileRange(String line) {
		String[] rest = splitEntry(line);

		String[] addresses = split(rest[0], '-');
		assert addresses.length == 2;
		Address from = AddressFactory.parse(addresses[0]);
		Address to = AddressFactory.parse(addresses[1]);
		return new AddressRange(rest[1], from, to);
	}

	/**
	 * The whole body is one address, as writeSections prints it with 0x%06x.
	 */
	private static CodeAddressInput parseExtraFunction(String line) {
		String[] rest = splitEntry(line);
		String address = rest[0];
		return new CodeAddressInput(rest[1], AddressFactory.parse(address));
	}

	/**
	 * The body is kept as text; writeSections later rewrites hex-looking names as padded
	 * addresses.
	 */
	private static LabeledInput parseActiveFunction(String line) {
		String[] rest = splitEntry(line);
		String name = rest[0];
		return new LabeledInput(rest[1], name);
	}

	private static AddressInput parseExtraBlock(String line) {
		String[] rest = splitEntry(line);
		String address = rest[0];
		return new AddressInput(rest[1], AddressFactory.parse(address));
	}

	/**
	 * A line like "0x602010:int counter" gives address 0x602010, and the declaration after the
	 * first colon is parsed into a type and name.
	 */
	private static GlobalSymbol parseGlobal(String line) {
		String[] rest = splitEntry(line);
		line = rest[0];
		String[] pieces = splitLimit(line, ':', 1);
		assert pieces.length == 2 : "Bad format for global in '" + line + '\'';
		TypedName type = CSignatureParser.parseDeclaration(pieces[1].trim());
		return new GlobalSymbol(rest[1], parseNumber(pieces[0]), type);
	}

	/**
	 * The layout is "register=value[(loc)]:reads:writes". For example, "sp=0x10(loc):*:0x401000,
	 * 0x401020" gives register sp, value 16, location true, reads [ANY] and two write addresses.
	 */
	private static AddressFilter2 parseCommonRegisterValues(String line) {
		String[] rest = splitEntry(line);

		// A limit of 2 splits at the first two colons, giving the value part, the reads and the
		// writes.
		String[] pieces = splitLimit(rest[0], ':', 2);
		String register;
		String[] parts = split(pieces[0], '=');
		register = parts[0].trim();
		parts[1] = parts[1].trim();
		boolean isLocation = false;
		if (parts[1].endsWith("(loc)")) {
			parts[1] = parts[1].replace("(loc)", "");
			isLocation = true;
		}
		int value = parseNumber(parts[1].trim());

		List<Address> reads = parseRegisterList(pieces[1]);
		List<Address> writes = parseRegisterList(pieces[2]);

		return new AddressFilter2(rest[1], register, value, isLocation, reads, writes);
	}

	/**
	 * A lone "*" becomes the single Address.ANY, which formatRegisters writes back as "*";
	 * anything else is a comma-separated list of addresses.
	 */
	private static List<Address> parseRegisterList(String s) {
		List<Address> reads = new ArrayList<Address>();
		if ("*".equals(s.trim())) {
			reads.add(Address.ANY);
		} else {
			for (String addr : split(s, ',')) {
				reads.add(AddressFactory.parse(addr.trim()));
			}
		}
		return reads;
	}

	/**
	 * "0x10" gives 16 and "16" gives 16. Integer.parseInt throws NumberFormatException for values
	 * above 0x7fffffff and for any other text.
	 */
	private static int parseNumber(String number) {
		int retval;
		if (number.startsWith("0x")) {
			retval = Integer.parseInt(number.substring(2), 16);
		} else {
			retval = Integer.parseInt(number, 10);
		}
		return retval;
	}

	/**
	 * Parses one "kind: fields" line of a per-function section. The fields are split on commas and
	 * trimmed, except for signatures, which parse the raw text after the colon because parameter
	 * lists contain commas.
	 */
	private static UserInput parseConfigEntry(String line) {
		String[] rest = splitEntry(line);
		line = rest[0];
		String[] pieces = splitLimit(line, ':', 1);
		String kind = pieces[0];
		String[] fields = split(pieces[1].trim(), ',');
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].trim();
		}

		if ("proposed-signature".equals(kind)) {
			MethodSignature signature = CSignatureParser.parseFunction(pieces[1], SymbolSource.FROM_INFO_FILE);
			return new LocalTypedEntry(rest[1], signature);
		}
		if ("signature".equals(kind)) {
			MethodSignature signature = CSignatureParser.parseFunction(pieces[1], SymbolSource.FROM_INFO_FILE);
			return new SignatureInput(rest[1], signature);
		}
		if ("local-variable".equals(kind)) {
			assert fields.length == 4;
			int offset = parseInt(fields[0]);
			int size = parseInt(fields[1]);
			// Only the exact word "default" sets this flag; writeEntry prints "default" or an
			// empty field to match.
			boolean isRegister = "default".equals(fields[2]);
			String name = fields[3];
			return new LocalVariableEntry(rest[1], offset, size, isRegister, name);
		}
		if ("name-register".equals(kind)) {
			assert fields.length == 2;
			String register = fields[0];
			String name = fields[1];
			return new NameRegisterEntry(rest[1], register, name);
		}
		if ("name-element".equals(kind)) {
			assert fields.length == 3;
			int register = parseInt(fields[0]);
			int offset = parseInt(fields[1]);
			String name = fields[2];
			return new NamedOffset(rest[1], register, offset, name);
		}
		if ("name-type".equals(kind)) {
			assert fields.length == 2;
			int register = parseInt(fields[0]);
			String name = fields[1];
			return new IndexedName(rest[1], register, name);
		}
		if ("array2mem".equals(kind)) {
			assert fields.length == 1;
			int parameter = parseInt(fields[0]);
			return new NumberInput(rest[1], parameter);
		}
		if ("mem2array".equals(kind)) {
			assert fields.length == 4;
			int index_register = parseInt(fields[0]);
			int array_register = parseInt(fields[1]);
			int len_register = parseInt(fields[2]);
			int scale = parseInt(fields[3]);
			return new Mem2ArrayEntry(rest[1], index_register, array_register, len_register, scale);
		}
		if ("mem2mem".equals(kind)) {
			assert fields.length == 3;
			int array_register = parseInt(fields[0]);
			int len_register = parseInt(fields[1]);
			int scale = parseInt(fields[2]);
			return new OffsetSlot(rest[1], array_register, len_register, scale);
		}

		// With assertions off, an unknown kind returns null.
		assert false : "Unknown config section '" + kind + '\'';
		return null;
	}

	/**
	 * Writes the program to the given file by way of the temporary file and rename in
	 * writeAtomically.
	 */
	public static void save(AsmProgram program, File file, SymbolTable lookup) {
		writeAtomically(program, file, lookup);
	}

	private static void saveWithSuffix(AsmProgram program, File infoFile, String suffix, SymbolTable lookup) {
		// The suffix is added to the info file's path, so the canonical copy sits beside it.
		File plain = FileUtils.withSuffix(infoFile, suffix);

		writeAtomically(program, plain, lookup);
	}

	private static void writeAtomically(AsmProgram program, @Nullable File file, SymbolTable lookup) {
		// All output goes first to a ".new" file beside the target; if writeSections throws, the
		// printer is still closed and the target is not touched.
		File tempFile = FileUtils.withSuffix(file, ".new");
		PrintWriter printer;
		try {
			printer = new PrintWriter(tempFile);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		try {
			writeSections(program, printer, lookup);
		} finally {
			FileUtils.closeQuietly(printer);
		}
		// Syncing before the rename means the new contents are on disk before they replace the old
		// file.
		FileUtils.syncFile(tempFile);
		// renameTo fails on some platforms when the target exists, so on failure the old file is
		// removed and the rename tried again; the result of delete is not checked because the
		// file may not exist yet.
		boolean renamed = tempFile.renameTo(file);
		if (!renamed) {
			file.delete();
			renamed = tempFile.renameTo(file);
		}
		if (!renamed) {
			throw new RuntimeException("Can not rename " + tempFile + " to " + file);
		}
		log.info("wrote " + file);
	}

	/**
	 * Sections are written in a fixed order, each only when it holds data and each followed by a
	 * blank line. Every line uses the layout its parse method expects, so load can read the output
	 * back.
	 */
	private static void writeSections(AsmProgram program, PrintWriter printer, SymbolTable lookup) {
		// Write out structs
		if (!program.getStructs().isEmpty()) {
			printer.println("[structs]");
			IndentedWriter writer = new IndentedWriter(printer);
			TypeDeclarationWriter declarationWriter = new TypeDeclarationWriter(writer, null);
			for (StructType struct : program.getStructs()) {
				// Structs with a size of zero are emitted with false as the last argument; each
				// declaration is closed with ';' so the tokenizer sees a complete statement.
				declarationWriter.emitStruct(struct, 0, false, struct.getSize() != 0);
				writer.printlnIndented(0, ";");
			}
			printer.println();
		}
		// Write out function entries
		if (!program.getEntries().isEmpty()) {
			for (Address address : program.getEntries().keySet()) {
				assert address.isConcrete();
				// Only function symbols from the binary scope name a section. When several match,
				// the first one the iterator returns is used; when none match, the address is
				// written padded to six hex digits, for example "[0x001234]".
				Set<AsmOwner> owners = lookup.filterSymbols(SymbolFilter.create().withAddress(address).withKinds(SymbolKind.FUNCTION).withScopes(SymbolScope.BINARY));
				if (owners.isEmpty()) {
					printer.printf("[0x%06x]\n", address.value);
				} else {
					printer.printf("[func:%s]\n", owners.iterator().next().getName());
				}
				for (UserInput entry : program.getEntries().get(address)) {
					writeEntry(printer, entry);
				}
				printer.println();
			}
		}
		// Write out globals
		if (!program.getGlobals().isEmpty()) {
			printer.println("[globals]");
			for (GlobalSymbol global : program.getGlobals()) {
				// The type, if any, is printed followed by a space before the name, matching the
				// declaration parseGlobal reads after the colon.
				printer.printf("0x%06x:%s%s", global.getAddress(), global.getType() == null ? "" : new MethodDescriber(null).describeType(global.getType()) + " ", global.getName());
				writeComment(printer, global);
				printer.println();
			}
			printer.println();
		}
		// Write out data ranges
		List<AddressRangeInput> dataRanges = program.getDataRanges();
		if (!dataRanges.isEmpty()) {
			printer.println("[dataRanges]");
			Collections.sort(dataRanges, new OffsetComparator());
			for (AddressRangeInput entry : dataRanges) {
				// The second number is the exclusive end, which parseDataRange reads back as the
				// range's end.
				printer.printf("0x%06x-0x%06x", entry.getRange().getStart(), entry.getRange().getExclusiveEnd());
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out volatile ranges
		List<AddressRange> volatileRanges = program.getVolatileRanges();
		if (!volatileRanges.isEmpty()) {
			printer.println("[volatileRanges]");
			Collections.sort(volatileRanges, new SectionComparator());
			for (AddressRange entry : volatileRanges) {
				printer.printf("0x%06x-0x%06x", entry.getRange().getStart(), entry.getRange().getExclusiveEnd());
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out jump tables
		List<JumpTableEntry> jumpTables = new ArrayList<JumpTableEntry>(program.getJumpTables());
		if (!jumpTables.isEmpty()) {
			printer.println("[jumpTable]");
			Collections.sort(jumpTables, new ValueComparator());
			for (JumpTableEntry entry : jumpTables) {
				printer.printf("0x%06x,%d,%d", entry.getAddress().value, entry.getCount(), entry.getStride());
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out extra functions
		List<CodeAddressInput> functions = program.getCodeAddressList();
		if (!functions.isEmpty()) {
			printer.println("[extraFunctions]");
			Collections.sort(functions, new PositionComparator());
			for (CodeAddressInput entry : functions) {
				assert entry.getAddress().isConcrete();
				printer.printf("0x%06x", entry.getAddress().value);
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out active functions
		List<LabeledInput> activeFunctions = program.getActiveFunctions();
		if (!activeFunctions.isEmpty()) {
			printer.println("[activeFunctions]");
			Collections.sort(activeFunctions, new NameComparator());
			for (LabeledInput entry : activeFunctions) {
				// Names that read as hex are normalised to padded addresses, so "0x1a2b" is
				// written as "0x001a2b"; other names are written as they are.
				if (AddressFactory.isHex(entry.getName())) {
					Address address = AddressFactory.parse(entry.getName());
					assert address.isConcrete();
					printer.printf("0x%06x", address.value);
				} else {
					printer.print(entry.getName());
				}
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out extra blocks
		if (!program.getExtraBlocks().isEmpty()) {
			printer.println("[extraBlocks]");
			for (AddressInput entry : program.getExtraBlocks()) {
				assert entry.getAddress().isConcrete();
				printer.printf("0x%06x", entry.getAddress().value);
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out transformations
		if (!program.getTransformations().isEmpty()) {
			printer.println("[transformations]");
			for (InputTransform entry : program.getTransformations()) {
				assert entry.getAddress().isConcrete() : entry;
				// The kind is written by its enum name, which is what JumpKind.valueOf in
				// parseTransformation expects.
				printer.printf("0x%06x:%s", entry.getAddress().value, entry.getKind().name());
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out library expressions
		if (!program.getLibraryExpressions().isEmpty()) {
			printer.println("[libraryExpressions]");
			for (LibraryExpressionEntry entry : program.getLibraryExpressions()) {
				printer.printf("%s:%s", entry.getName(), entry.getExpression());
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out library ranges
		if (!program.getLibraryRanges().isEmpty()) {
			printer.println("[libraryRanges]");
			for (SymbolPair entry : program.getLibraryRanges()) {
				assert entry.getStart().isConcrete();
				assert entry.getEnd().isConcrete();
				// Both ends are always written, even when they are equal, and parseLibraryRange
				// accepts this form as well.
				printer.printf("0x%06x-0x%06x:%s", entry.getStart().value, entry.getEnd().value, entry.getLibraryName());
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out interrupt hints
		if (!program.getInterruptHints().isEmpty()) {
			printer.println("[interruptHint]");
			for (InterruptHintEntry entry : program.getInterruptHints()) {
				// Unlike the other sections, the address here is not padded.
				printer.printf("0x%x:%d:%d:%d:%d", entry.getAddress().value,
						entry.getParam1(), entry.getParam2(), entry.getParam3(), entry.getParam4());
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
		// Write out common register values
		if (!program.getCommonRegisterValues().isEmpty()) {
			printer.println("[commonRegisterValues]");
			// The values are copied before sorting so the program's own collection is not
			// reordered.
			List<AddressFilter2> commonRegisterValues = new ArrayList<AddressFilter2>(program.getCommonRegisterValues());
			Collections.sort(commonRegisterValues, new KeyedComparator());
			for (AddressFilter2 entry : commonRegisterValues) {
				// The value is written in decimal, such as "sp=16(loc):*:0x401000, 0x401020",
				// which parseNumber accepts just as well as hex.
				printer.printf("%s=%d%s:%s:%s", entry.getRegister(), entry.getOffset(), entry.isLocation() ? "(loc)" : "", formatRegisters(entry.getReads()), formatRegisters(entry.getWrites()));
				writeComment(printer, entry);
				printer.println();
			}
			printer.println();
		}
	}

	private static String formatRegisters(List<Address> addresses) {
		// The single wildcard maps back to "*"; every other address is printed as 0x plus its hex
		// string, and the addresses are joined with ", ".
		if (addresses.size() == 1 && addresses.get(0).equals(Address.ANY)) {
			return "*";
		}
		List<String> items = new ArrayList<String>();
		for (Address address : addresses) {
			assert address.isConcrete();
			items.add("0x" + address.hexString());
		}
		return StringUtil2.join(items, ", ");
	}

	/**
	 * Writes each kind of per-function entry in the form parseConfigEntry reads; any other class
	 * throws.
	 */
	private static void writeEntry(PrintWriter printer, @Nonnull UserInput infoEntry) {
		// LocalTypedEntry must be tested before SignatureInput, as the cast shows it is a
		// subtype and would otherwise be written as a plain signature.
		if (infoEntry instanceof LocalTypedEntry) {
			SignatureInput signature = (SignatureInput) infoEntry;
			printer.print("proposed-signature: ");
			IndentedWriter writer = new IndentedWriter(printer);
			TypeDeclarationWriter declarationWriter = new TypeDeclarationWriter(writer, null);
			declarationWriter.emitFunctionDecl(signature.getSignature(), 0);
			writeComment(printer, signature);
			printer.println();
		} else if (infoEntry instanceof SignatureInput) {
			// A plain signature uses the "signature" kind, which parseConfigEntry turns back into
			// a SignatureInput.
			SignatureInput signature = (SignatureInput) infoEntry;
			printer.print("signature: ");
			IndentedWriter writer = new IndentedWriter(printer);
			TypeDeclarationWriter declarationWriter = new TypeDeclarationWriter(writer, null);
			declarationWriter.emitFunctionDecl(signature.getSignature(), 0);
			writeComment(printer, signature);
			printer.println();
		} else if (infoEntry instanceof NameRegisterEntry) {
			NameRegisterEntry registerEntry = (NameRegisterEntry) infoEntry;
			// Register comes before name, as parseConfigEntry reads it.
			printer.printf("name-register: %s, %s", registerEntry.getRegister(), registerEntry.getName());
			writeComment(printer, infoEntry);
			printer.println();
		} else if (infoEntry instanceof LocalVariableEntry) {
			LocalVariableEntry entry = (LocalVariableEntry) infoEntry;
			// An entry that is not a register is written with an empty third field, which reads
			// back as false because only "default" sets the flag.
			printer.printf("local-variable: %d,%d,%s,%s", entry.getOffset(), entry.getSize(), entry.isDefault() ? "default" : "", entry.getName());
			writeComment(printer, infoEntry);
			printer.println();
		} else if (infoEntry instanceof NamedOffset) {
			NamedOffset entry = (NamedOffset) infoEntry;
			printer.printf("name-element: %d,%d,%s", entry.getOffset(), entry.getSize(), entry.getName());
			writeComment(printer, infoEntry);
			printer.println();
		} else if (infoEntry instanceof IndexedName) {
			IndexedName entry = (IndexedName) infoEntry;
			printer.printf("name-type: %d,%s", entry.getIndex(), entry.getName());
			writeComment(printer, infoEntry);
			printer.println();
		} else if (infoEntry instanceof NumberInput) {
			// The single number is the parameter that parseConfigEntry reads for "array2mem".
			printer.printf("array2mem: %d", ((NumberInput) infoEntry).getValue());
			writeComment(printer, infoEntry);
			printer.println();
		} else if (infoEntry instanceof Mem2ArrayEntry) {
			Mem2ArrayEntry entry = (Mem2ArrayEntry) infoEntry;
			printer.printf("mem2array: %d,%d,%d,%d", entry.getIndexRegister(), entry.getArrayRegister(), entry.getLengthRegister(), entry.getScale());
			writeComment(printer, infoEntry);
			printer.println();
		} else if (infoEntry instanceof OffsetSlot) {
			OffsetSlot entry = (OffsetSlot) infoEntry;
			printer.printf("mem2mem: %d,%d,%d", entry.getOffset(), entry.getSize(), entry.getSlot());
			writeComment(printer, infoEntry);
			printer.println();
		} else {
			throw new RuntimeException("Unknown case " + infoEntry.getClass() + ' ' + infoEntry);
		}
	}

	// The comment is escaped and comes at the end of the line.
	private static void writeComment(PrintWriter printer, UserInput entry) {
		if (hasText(entry.getComment())) {
			// The ';' marks where the body ends for splitEntry on reload; a null or blank comment
			// writes nothing and reads back as null.
			printer.print(';' + StringUtil2.escapeComment(entry.getComment()));
		}
	}

	private static boolean hasText(String value) {
		// A value that is null, empty or only whitespace counts as having no text.
		return value != null && value.trim().length() > 0;
	}
}
