/*
 * Holds the program-wide run configuration as one immutable object in the static field current.
 * parseArguments builds that object from the command line. It registers options on an
 * ArgumentParser and parses. It then creates the home directory and its bundled resources,
 * resolves library files and maps the -c value to a RunMode. Outside GUI mode it checks -e, and
 * only then does it replace current. Until that happens, current holds a default instance in
 * JUnitTest mode, with an empty library list and no info file.
 */
package obrilia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AppPaths {

	/**
	 * Each name here matches a signature file that installResources copies into the home
	 * directory, so the default list resolves on a fresh home.
	 */
	private static final String DEFAULT_LIBRARIES = "libc,libpthread,libstdc++";

	/**
	 * Built during class initialization, so defaultHomeDir() runs and a PrinterOptions is created
	 * as soon as AppPaths is first loaded; every flag is false and the executable is the relative
	 * path testExec.
	 */
	private static final AppPaths DEFAULT_OPTIONS = new AppPaths(
			defaultHomeDir(), 
			new File("testExec"), 
			null, 
			Collections.EMPTY_LIST,  
			false, false, false, false, false, false, false, false, false, false, 
			null, RunMode.JUnitTest, null);

	/**
	 * Mutable global read by the rest of the program; parseArguments replaces it with a whole new
	 * instance rather than changing fields.
	 */
	public static AppPaths current = DEFAULT_OPTIONS;

	public final File home;
	public final File executable;
	/**
	 * Either the file given with --info or, without it, a path derived from the executable; null
	 * in GUI mode when -e is absent.
	 */
	public final File infoFile;
	/**
	 * Files in the order given to --load-libs; a name listed twice appears twice.
	 */
	public final List<File> libraries;
	public final boolean treatUnknownAsDosCom;
	public final boolean printPrimitiveTypes;
	public final boolean printShortTypes;
	public final boolean printVerboseTypes;
	public final boolean printInfix;
	public final boolean typeAnalysis;
	public final boolean verboseProgress;
	public final boolean repeatable;
	public final boolean useFunctionNames;
	public final boolean hideAddresses;
	public final File logProfile;
	public final RunMode mode;
	/**
	 * The raw -c value, set only when mode is FunctionPattern and null for every other mode.
	 */
	public final String functionPattern;
	/**
	 * Derived from printInfix, printPrimitiveTypes and printVerboseTypes only; printShortTypes is
	 * not passed to it.
	 */
	public final PrinterOptions printerOptions;
	

	private AppPaths(File home, File executable, File infoFile, List<File> libraries,
			boolean treatUnknownAsDosCom, boolean printPrimitiveTypes,
			boolean printShortTypes, boolean printVerboseTypes, boolean printInfix,
			boolean typeAnalysis, boolean verboseProgress, boolean repeatable, 
			boolean useFunctionNames, boolean hideAddresses, File logProfile,
			RunMode mode, String functionPattern) {
		this.home = home;
		this.executable = executable;
		this.infoFile = infoFile;
		this.libraries = libraries;
		this.treatUnknownAsDosCom = treatUnknownAsDosCom;
		this.printPrimitiveTypes = printPrimitiveTypes;
		this.printShortTypes = printShortTypes;
		this.printVerboseTypes = printVerboseTypes;
		this.printInfix = printInfix;
		this.typeAnalysis = typeAnalysis;
		this.verboseProgress = verboseProgress;
		this.repeatable = repeatable;
		this.useFunctionNames = useFunctionNames;
		this.hideAddresses = hideAddresses;
		this.mode = mode;
		this.functionPattern = functionPattern;
		this.logProfile = logProfile;
		
		printerOptions = new PrinterOptions(printInfix, printPrimitiveTypes, printVerboseTypes);
	}
	
	/**
	 * Prints the option summary and then exits with status 1, so no caller ever continues after it
	 * and the trailing return is not reached. This holds for --help as well as for argument
	 * errors.
	 */
	private static void printUsage() {
		System.out.println("obrilia [options]");
		System.out.println("  -h/--help                     show this usage information");
		System.out.println("     --home <directory>         set the obrilia home (default '"+defaultHomeDir()+"'");
		System.out.println("     --info <filename>          path to the info file to use");
		System.out.println("     --load-libs <names>        specifies which libraries to load. Comma-separated list of names under OBRILIA_HOME/library_signatures/ or full filenames (default '"+DEFAULT_LIBRARIES+"')");
		System.out.println("     --repeatable               make the run repeatable e.g. no runtimes and date in the log");
		System.out.println("     --hide-addresses           do not include addresses in the output");		
		System.out.println("     --log-profile <filename>   undocumented");
		System.out.println();
		System.out.println("  -e/--executable <filename> [required except if '-c gui' or no '-c' is given]");
		System.out.println("     --treat-unknown-files-as-ms-dos-com");
		System.out.println();
		System.out.println("  -p/--print-primitive-types");
		System.out.println("  -t/--print-short-types");
		System.out.println("  -T/--print-verbose-types");
		System.out.println("  -i/--print-infix");
		System.out.println();
		System.out.println("  -a/--type-analysis");
		System.out.println();
		System.out.println("  -c/--command");
		System.out.println("     commands:");
		System.out.println("         gui (the default):       show the GUI");
		System.out.println("         testParser:              test the parser");
		System.out.println("         printCDP:                print code data problems");
		System.out.println("         printFunctionRelation:   create dot file with global function relations (exec 'dot -Tpdf -O __03_overview' to get PDF)");
		System.out.println();
		System.out.println("         activeFunctions:         decompile all functions from the 'activeFunctions' section in info file");
		System.out.println("         mostFunctions:           decompile all detected functions except functions which are library related, ctor/dtor or stubs");
		System.out.println("         allFunctions:            decompile all detected functions");
		System.out.println("         activeOrMostFunctions:   like 'activeFunctions' if there are active functions otherwise like 'allFunctions'");
		System.out.println("         <functionPattern>:       decompile all functions which match this regexp pattern");
		System.out.println("                                  The argument is either <includePattern> or <includePattern>,<excludePattern");
		System.out.println("                                  The patterns are matched against function name and the address.");
		System.exit(1);
		return;
	}
	
	/**
	 * Reads of current made before this call see DEFAULT_OPTIONS. A parse error, --help, or a
	 * missing or invalid -e outside GUI mode prints usage and ends the process. A library name
	 * that cannot be found throws RuntimeException instead.
	 */
	public static void parseArguments(String[] args) {
		// options
		ArgumentParser parser = new ArgumentParser();
		// All options are registered before parse(args) and are read back through these handles
		// after it.
		FileOption home = (FileOption) parser.fileOptions().option("home").withDefault(defaultHomeDir());
		FileOption logProfile = (FileOption) parser.fileOptions().option("log-profile").asOptional();
		FileOption loadInfo = (FileOption) parser.fileOptions().option("info");
		FileOption exe = (FileOption) parser.fileOptions().option('e',"executable");
		StringOption libraries = (StringOption) parser.stringOptions().option("load-libs").withDefault(DEFAULT_LIBRARIES);
		FlagOption comFiles = (FlagOption) parser.flagOptions().option("treat-unknown-files-as-ms-dos-com");
		FlagOption primitives = (FlagOption) parser.flagOptions().option('p',"print-primitive-types");
		FlagOption printShortTypes = (FlagOption) parser.flagOptions().option('t',"print-short-types");
		FlagOption printVerboseTypes = (FlagOption) parser.flagOptions().option('T',"print-verbose-types");
		FlagOption printInfix = (FlagOption) parser.flagOptions().option('i',"print-infix");
		FlagOption typeAnalysis = (FlagOption) parser.flagOptions().option('a',"type-analysis");
		FlagOption verboseProgress = (FlagOption) parser.flagOptions().option('v',"verbose-progress");
		FlagOption repeatable = (FlagOption) parser.flagOptions().option("repeatable");
		FlagOption hideAddress = (FlagOption) parser.flagOptions().option("hide-addresses");
		FlagOption help = (FlagOption) parser.flagOptions().option('h',"help");
		FlagOption useFunctionNames = (FlagOption) parser.flagOptions().option("use-function-names");
		StringOption command = (StringOption) parser.stringOptions().option('c',"command").withDefault("gui");
		try {
			parser.parse(args);
		}
		catch (ArgumentException ex) {
			// printUsage exits, so execution never continues with a half-parsed command line.
			System.err.println(ex.getMessage());
			printUsage();
		}
		
		// help
		if (help.getValue()) {
			printUsage();
		}
		
		// minimum options
		File executable = (File) exe.getValue();
		File homePath = (File) home.getValue();
		// Runs before resolveLibraries so that on a first run the default library names can
		// already be found under home/library_signatures.
		installResources(homePath);
		boolean treatUnknownFileAsComDosFiles = comFiles.getValue();
		boolean printPrimitiveTypes = primitives.getValue();
		boolean shortTypes = printShortTypes.getValue();
		boolean verboseTypes = printVerboseTypes.getValue();
		boolean printInfixNotation = printInfix.getValue();
		boolean typeAnalysisStage = typeAnalysis.getValue();
		boolean printVerboseProgress = verboseProgress.getValue();
		boolean repeatableRun = repeatable.getValue();
		boolean hideAddresses = hideAddress.getValue();
		boolean useFunctionDescription = useFunctionNames.getValue();
		File profile = (File) logProfile.getValue();
		File infoFile = (File) loadInfo.getValue();
		List libs = resolveLibraries(homePath, (String) libraries.getValue());
		String cmd = (String)command.getValue();
		RunMode runMode;
		String pattern = null;
		// Known command names map to fixed modes. Any other string becomes a FunctionPattern run
		// with that string as the pattern, e.g. -c parse.* gives pattern 'parse.*'.
		if ("testParser".equals(cmd)) {
			runMode = RunMode.TestParser;
		}
		else if ("printCDP".equals(cmd)) {
			runMode = RunMode.PrintCodeDataProblems;
		}
		else if ("methodcache".equals(cmd)) {
			runMode = RunMode.CreateMethodCache;
		}
		else if ("printFunctionRelation".equals(cmd)) {
			runMode = RunMode.PrintGlobalFunctionRelation;
		}
		else if ("gui".equals(cmd)) {
			runMode = RunMode.ShowGui;
		}
		else if ("activeFunctions".equals(cmd)) {
			runMode = RunMode.ActiveFunctions;
		}
		else if ("mostFunctions".equals(cmd)) {
			runMode = RunMode.MostFunctions;
		}
		else if ("allFunctions".equals(cmd)) {
			runMode = RunMode.AllFunctions;
		}
		else if ("activeOrMostFunctions".equals(cmd)) {
			runMode = RunMode.ActiveOrMostFunctions;
		}
		else {
			runMode = RunMode.FunctionPattern;
			pattern = cmd;
		}
		
		// Only the GUI may start without an executable. Each failing check exits, so executable is
		// non-null by the time exists() and isFile() are called.
		if (runMode != RunMode.ShowGui) {
			if (!exe.isPresent()) {
				System.err.println("You must specify -e");
				printUsage();
			}
			if (!executable.exists()) {
				System.err.println("Bad argument for -e: the path " + executable + " does not exist.");
				printUsage();
			}
			if (!executable.isFile()) {
				System.err.println("Bad argument for -e: the path " + executable + " is not a file");
				printUsage();
			}
		}

		// remaining args
		String[] remAsg = parser.remainingArgs();
		// Unconsumed arguments are only echoed; they do not cause an error.
		if (remAsg.length > 0) {
			System.out.println("remaining args: ");
			for (String arg : remAsg)
				System.out.println(arg);
		}
		// An explicit --info wins; otherwise the info file is derived from the executable path
		// through FileUtils.withSuffix, and without an executable it stays null.
		File usedInfoFile;
		if (infoFile != null)
			usedInfoFile = infoFile;
		else
			usedInfoFile = executable == null ? null : FileUtils.withSuffix(executable, ".info");
		
		// Replaces the global configuration in a single assignment, only after all validation has
		// passed.
		current = new AppPaths(
				homePath, 
				executable, 
				usedInfoFile, 
				libs,  
				treatUnknownFileAsComDosFiles, printPrimitiveTypes, shortTypes,
				verboseTypes, printInfixNotation, typeAnalysisStage, printVerboseProgress, 
				repeatableRun, useFunctionDescription, hideAddresses,
				profile, runMode, pattern);
	}

	/**
	 * Each comma-separated name is tried first as a path of its own, absolute or relative to the
	 * working directory, then as a file under home/library_signatures. Example: 'libc,libs/extra'
	 * with no ./libc gives [home/library_signatures/libc, libs/extra] when libs/extra is a file.
	 * The first name found in neither place throws RuntimeException, so a partial list is never
	 * returned.
	 */
	private static List resolveLibraries(File home, String libraryNames) {
		List libs = new ArrayList();
		String[] names = StringUtil2.splitOn(libraryNames, ',');
		File locations = new File(home, "library_signatures");
		for (String name : names) {
			File path = new File(name);
			File localizedPath = new File(locations, name);
			if (path.isFile()) {
				libs.add(path);
			}
			else if (localizedPath.isFile()) {
				libs.add(localizedPath);
			}
			else {
				throw new RuntimeException("Failed to locate the library named '" + name + "' at "+path+" or at "+localizedPath);
			}
		}
		return libs;
	}

	/**
	 * Creates home and home/library_signatures if needed and seeds the three bundled signature
	 * files. A signature file that is already present is left alone, so files in the home
	 * directory are kept; the font resource is copied on every call.
	 */
	private static void installResources(File home) {
		FileUtils.ensureDirectory(home);
		File signatureHome = new File(home, "library_signatures");
		FileUtils.ensureDirectory(signatureHome);
		List names = FileUtils.listOf(new String[] { "libc", "libstdc++",
				"libpthread" });
		Iterator iter = names.iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			File target = new File(signatureHome, name);
			if (!target.isFile()) {
				FileUtils.copyResource("/library_signatures/" + name, target);
			}
		}
		FileUtils.copyResource("/DroidSansMonoDotted.ttf", new File(home, "DroidSansMonoDotted.ttf"));
	}
	
	/**
	 * Resolves to .obrilia inside the user.home system property; the directory is not created
	 * here.
	 */
	private static File defaultHomeDir() {
		String path = System.getProperty("user.home");
		File dir = new File(path);
		return new File(dir, ".obrilia");
	}
}
