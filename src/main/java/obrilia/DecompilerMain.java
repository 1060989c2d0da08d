/*
 * Program entry that parses the command line, sets up logging and then runs the chosen RunMode.
 * GUI mode installs an error handler and opens the main frame. Every other mode opens the
 * executable as a BinaryImage and builds a Disassembler and TaskRunner on it. One group of modes
 * then test-parses every line, prints code and data problems, prints the function relation
 * overview, or only fills the method cache. The other modes pick function addresses, sort them,
 * list them in the log, render each into a single C source file and write their symbol names to a
 * text file.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.MyEventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class DecompilerMain
{
	private static Logger log = Logger.forClass(DecompilerMain.class);

	public static final String VERSION = "1.3";
	public static final String VERSION_DATE = VERSION + " (2012-09-28)";
	public static final String COPYRIGHT = "Copyright 2003-2012 Chris Sample";
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");

	public DecompilerMain(final String[] args) throws IOException
	{
		// Ensure that the assertions are enabled.
		if (!DecompilerMain.class.desiredAssertionStatus()) {
			System.err.println("Please enable assertions");
			System.exit(1);
		}

		final Stopwatch stopwatch = new Stopwatch();

		// Everything below reads AppPaths.current, so the arguments must be parsed before logging
		// and mode selection.
		AppPaths.parseArguments(args);

		// A repeatable run uses the log configuration without times and also leaves out the
		// total-runtime line at the end.
		initLogging(!AppPaths.current.repeatable);
		Progress.useDefaultSupplier();

		// Load the system properties if any.
		if (AppPaths.current.logProfile != null)
			SystemProperties.load(AppPaths.current.logProfile);

		if (AppPaths.current.mode == RunMode.ShowGui) {
			final MyEventBus bus = new MyEventBus("mainFrame", new ErrorLogger());
			installErrorHandler(bus);
			new MainFrame(bus);
		} else {
			final ProgressFactory factory = Progress.getFactory();

			log.info("Using " + AppPaths.current.executable + " as executable");

			final File executable = AppPaths.current.executable;

			final OutputFiles outputFiles = new OutputFiles(executable);

			final File infoFile = AppPaths.current.infoFile;
			final RunMode mode = AppPaths.current.mode;

			final BinaryFormatRegistry imageFactory = new BinaryFormatRegistry();
			final BinaryImage binaryImage = imageFactory.openImage(executable, AppPaths.current.treatUnknownAsDosCom);

			final Disassembler disassembler = new Disassembler(executable, infoFile, outputFiles, binaryImage);
			final TaskRunner taskRunner = new TaskRunner(disassembler, outputFiles);

			// Each line is parsed on its own through a one-element subList. A failure is logged
			// and the loop moves on, so one bad line does not stop the run.
			if (mode == RunMode.TestParser) {
				// Go through the program line by line and see if each line
				// can be parsed on its own.
				final MethodEmitter parser = disassembler.getOptimizer();
				parser.setTestMode(true);
				final List lines = disassembler.readAllLines();
				final AsmProgram model = new AsmProgram(executable, infoFile, new SymbolTable());

				final ProfileSection progress = factory.createTracker(
						"parse asm " + lines.size() + " lines", lines.size());
				final int size = lines.size();
				for (int i = 0; i < size; i++) {
					progress.advance(1);
					final AsmLine line = (AsmLine) lines.get(i);
					final List statements = new ArrayList();
					final List ssaStatements = new ArrayList();
					taskRunner.finish();
					try {
						parser.parse(Progress.getFactory(), lines.subList(i, i + 1), statements, ssaStatements, null,
								model);
					} catch (final Throwable t) {
						log.warn("Failed to parse " + line, t);
					}
				}
				progress.finish();
				log.info("Done. Parsed the asm lines without a problem.");
			} else {
				final SymbolTable symbolTable = disassembler.getFunctionTable();

				// This mode and the next return from the constructor without writing the C source
				// or symbol files.
				if (mode == RunMode.PrintCodeDataProblems) {
					final ExitLinePredicate exitPredicate =
							new ExitLinePredicate(disassembler.getSections());
					final List lines = disassembler.readAllLines();
					final CodeProblemDetector codeProblemDetector =
							new CodeProblemDetector(lines, disassembler.getProgram(),
									disassembler.getConfig().getEntryAddress(), exitPredicate,
									symbolTable, outputFiles);
					codeProblemDetector.detect();
					for (final CodeProblem problem : (List<CodeProblem>) codeProblemDetector.getProblems())
						log.info("  " + problem);
					return;
				}

				// The analysis run must happen before the printer collects, since it reads the
				// disassembler's results.
				if (mode == RunMode.PrintGlobalFunctionRelation) {
					taskRunner.run();
					final GlobalRelationPrinter printer = new GlobalRelationPrinter(disassembler, outputFiles);
					printer.collect();
					printer.printCallers();
					printer.printCallees();
					printer.write(outputFiles.getOutputFile(3, "overview"));
					return;
				}

				List functions;

				taskRunner.run();
				// The analysis fills the method cache, which is all that this mode asks for.
				if (mode == RunMode.CreateMethodCache)
					return;

				if (mode == RunMode.ActiveFunctions) {
					functions = new ArrayList(disassembler.getProgram().getLabelAddresses());
					if (functions.isEmpty())
						log.warn("WARNING: there are no active functions");
				} else if (mode == RunMode.ActiveOrMostFunctions) {
					// An empty label list falls back to every cached address not excluded by the
					// configuration; ActiveFunctions above only warns and continues with no
					// functions.
					functions = new ArrayList(disassembler.getProgram().getLabelAddresses());
					if (functions.isEmpty()) {
						functions.addAll(filterExcluded(disassembler));
					}
				} else if (mode == RunMode.MostFunctions) {
					functions = new ArrayList(filterExcluded(disassembler));
				} else if (mode == RunMode.FunctionPattern) {
					// The pattern is split on commas into an include regex and an optional exclude
					// regex, so a regex cannot itself contain a comma.
					functions = new ArrayList();
					final List addresses = disassembler.getMethodCache().getAddresses();
					final String[] parts = COMMA_PATTERN.split(AppPaths.current.functionPattern);
					assert parts.length == 1 || parts.length == 2
							: "Expected <includePattern> or <includePattern>,<excludePattern>";
					final Pattern include = Pattern.compile(parts[0]);
					final Pattern exclude = parts.length == 2 ? Pattern.compile(parts[1]) : null;

					// An address is kept when its text or its function name fully matches include
					// and neither matches exclude. Example: include,exclude of abc.*,abcd.* keeps
					// abc1 but drops abcd1.
					for (final Address address : (List<Address>) addresses) {
						final boolean i = matchesFunction(address, include, symbolTable);
						final boolean e = exclude != null && matchesFunction(address, exclude, symbolTable);
						if (i && !e) {
							functions.add(address);
						}
					}
				} else if (mode == RunMode.AllFunctions) {
					functions = new ArrayList(disassembler.getMethodCache().getAddresses());
				} else {
					throw new RuntimeException("Unknown command " + mode);
				}

				disassembler.invalidateLines();

				// Sorting by the addresses' natural order fixes the order of both the log listing
				// and the output files.
				Collections.sort(functions);

				log.info("will decompile " + functions.size() + " functions:");
				final int size = functions.size();
				for (int i = 0; i < size; i++) {
					final Address address = (Address) functions.get(i);
					final AsmOwner function = symbolTable.findSymbol(address, SymbolKind.FUNCTION);
					// Example log line for the first of twelve: "  [   1/  12] " followed by the
					// address name and the function name, or nothing when no symbol is found.
					log.info(String.format("  [%4d/%4d] %s %s", i + 1, functions.size(), address.getName(),
							function == null ? "" : function.getName()));
				}

				// The file goes to the working directory, and the finally block closes it even
				// when a write throws.
				final PrintWriter writer = new PrintWriter(new FileWriter("all_decompiled_source_code.c"));
				try {
					writer.print("// Decompiled by obrilia" + " " + VERSION_DATE + "\n\n");
					for (final Address address : (List<Address>) functions) {
						decompileTo(taskRunner, disassembler, writer, address);
					}
				} finally {
					FileUtils.closeQuietly(writer);
				}
				// Only addresses that have a FUNCTION symbol get a line here.
				final PrintWriter symbolWriter = new PrintWriter(new FileWriter("symbol_table.txt"));
				try {
					for (final Address address : (List<Address>) functions) {
						final AsmOwner function = symbolTable.findSymbol(address, SymbolKind.FUNCTION);
						if (function != null)
							symbolWriter.printf("%s: %s\n", address, function.getName());
					}
				} finally {
					FileUtils.closeQuietly(symbolWriter);
				}

				if (!AppPaths.current.repeatable) {
					log.info("Total runtime is " + stopwatch.formatElapsed());
				}
			}
		}
	}

	/**
	 * Writes the rendered text of one function. On any Throwable it writes a comment instead,
	 * holding the address, the symbol name and the message, or the throwable itself when the
	 * message is null, so the remaining functions still get written. In verbose mode it also
	 * prints the stack trace and saves it in a file named from taskRunner.describe.
	 */
	private void decompileTo(
			final TaskRunner taskRunner, final Disassembler disassembler, final PrintWriter writer,
			final Address address)
	{
		try {
			writer.print(taskRunner.render(address, new FunctionVisitor()));
		} catch (final Throwable t) {
			final AsmOwner function = disassembler.getFunctionTable().findSymbol(address, SymbolKind.FUNCTION);
			final String name = function == null ? "" : function.getName();
			writer.print("/* The decompilation of 0x" + address.getHexAddress() + " / " + name +
						" failed: " + (t.getMessage() == null ? t : t.getMessage()) + " */\n\n");
			if (AppPaths.current.verboseProgress) {
				t.printStackTrace();
				final String baseName = taskRunner.describe(address);
				PrintWriter errorWriter;
				try {
					errorWriter = new PrintWriter(baseName + "%,error");
				} catch (final FileNotFoundException e) {
					throw new RuntimeException(e);
				}
				try {
					t.printStackTrace(errorWriter);
				} finally {
					FileUtils.closeQuietly(errorWriter);
				}
			}
		}
	}

	/**
	 * Installs the ErrorLogger as handler for uncaught exceptions.
	 */
	private void installErrorHandler(final EventBus bus)
	{
		// The static bus is set first, then ErrorLogger is registered for uncaught thread
		// exceptions and, by class name in the sun.awt.exception.handler property, for the AWT
		// event thread.
		ErrorLogger.eventBus = bus;
		Thread.setDefaultUncaughtExceptionHandler(new ErrorLogger());
		System.setProperty("sun.awt.exception.handler", ErrorLogger.class.getName());
	}

	private boolean matchesFunction(
			final Address address, final Pattern pattern, final SymbolTable symbolTable)
	{
		// matches requires the whole string to match; the address text is tried first and the
		// function name only when that fails.
		if (pattern.matcher(address.toString()).matches()) {
			return true;
		}

		final AsmOwner function = symbolTable.findSymbol(address, SymbolKind.FUNCTION);
		if (function != null && pattern.matcher(function.getName()).matches()) {
			return true;
		}
		return false;
	}

	/**
	 * Works on a copy of the cached addresses, so removing entries leaves the method cache
	 * untouched.
	 */
	private List filterExcluded(final Disassembler disassembler)
	{
		final List addresses =
				new ArrayList(disassembler.getMethodCache().getAddresses());
		final SymbolTable symbolTable = disassembler.getFunctionTable();
		for (final Iterator iterator = addresses.iterator(); iterator.hasNext();) {
			final Address address = (Address) iterator.next();
			final AsmOwner function =
					symbolTable.findSymbol(address, SymbolKind.FUNCTION, SymbolKind.UNKNOWN);
			// The lookup accepts FUNCTION or UNKNOWN symbols; an address with no symbol is always
			// kept.
			if (function != null && disassembler.getConfig().isExcluded(function.getName())) {
				iterator.remove();
			}
		}
		return addresses;
	}

	private static void initLogging(final boolean verbose)
	{
		LogConfigurator.configureLog4j((verbose ? "/log4j.xml" : "/log4j_without_times.xml"));
		// log is not final so it can be fetched again here, after Log4j has been configured.
		log = Logger.forClass(DecompilerMain.class);
		log.info("### obrilia " + VERSION + " " + COPYRIGHT);
	}
}
