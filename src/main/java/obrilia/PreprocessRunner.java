package obrilia;

import java.util.List;

/**
 * Applies preprocessors in list order, checking the lines after each one while enabledChecks is
 * set.
 */
public class PreprocessRunner {
	static boolean enabledChecks = true;
	protected final InfoModel registers;
	protected final MethodEmitter emitter;
	protected final Context options;

	private final boolean verbose;
	public PreprocessRunner(InfoModel registers, MethodEmitter protocol, Context options, boolean verbose) {
		emitter=protocol;
		this.options=options;
		this.registers=registers;
		this.verbose=verbose;
	}
	/**
	 * Lines are processed before and after the passes so line data matches the rewritten text when
	 * registers commit.
	 */
	public void run(List lines, List scanners) {
		emitter.processAll(lines);
		checkIfEnabled(lines, options);
		runAll(lines, scanners);
		emitter.processAll(lines);
		registers.commit();
	}

	private void applyPreprocessor(List result, PatternPreprocessor preprocessor, MethodInfo info){
		preprocessor.preprocess(result, emitter, info);
		if(enabledChecks) {
			assert options!=null;
			checkIfEnabled(result, options);
		}
	}

	private void checkIfEnabled(List result, Context options) {
		if (enabledChecks) {
			AsmChecker.check(result, options, verbose);
		}
	}

	private void runAll(List result, List preprocessors) {
		if(verbose) {
			Profiler.get();
			for (PatternPreprocessor preprocessor : (List<PatternPreprocessor>)preprocessors) {
				applyPreprocessor(result, preprocessor, NullMethodInfo.INSTANCE);
			}
		} else {
			ProfileSection section = Profiler.get().begin("Preprocessing " + result.size() + " asm lines", preprocessors.size());
			for (PatternPreprocessor preprocessor : (List<PatternPreprocessor>)preprocessors) {
				applyPreprocessor(result, preprocessor, NullMethodInfo.INSTANCE);
				section.advance(1);
			}

			section.end();
		}
	}

}
