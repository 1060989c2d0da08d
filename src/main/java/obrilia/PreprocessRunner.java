/*
 * Applies pattern rules to a line list in order. All lines are processed before and after the
 * rules, and the registers are committed at the end. While enabledChecks is set,
 * LineUtils.checkGaps runs on the lines before the rules and after each rule.
 */
package obrilia;

import java.util.List;

public class PreprocessRunner {
	/**
	 * Static, so it affects every runner.
	 */
	static boolean enabledChecks = true;
	protected final AsmProgram registers;
	protected final MethodEmitter emitter;
	protected final Context options;

	private final boolean verbose;
	public PreprocessRunner(AsmProgram registers, MethodEmitter protocol, Context options, boolean verbose) {
		emitter=protocol;
		this.options=options;
		this.registers=registers;
		this.verbose=verbose;
	}
	public void run(List lines, List scanners) {
		emitter.processAll(lines);
		checkIfEnabled(lines, options);
		runAll(lines, scanners);
		emitter.processAll(lines);
		registers.commit();
	}

	private void applyPreprocessor(List result, PatternPreprocessor preprocessor, ProgressFactory info){
		preprocessor.preprocess(result, emitter, info);
		if(enabledChecks) {
			assert options!=null;
			checkIfEnabled(result, options);
		}
	}

	private void checkIfEnabled(List result, Context options) {
		if (enabledChecks) {
			LineUtils.checkGaps(result, options, false);
		}
	}

	private void runAll(List result, List preprocessors) {
		// Verbose mode uses no progress tracker. Otherwise the tracker advances once per rule, and
		// in both modes each rule reports to NoOpProgressFactory.
		if(verbose) {
			Progress.getFactory();
			for (PatternPreprocessor preprocessor : (List<PatternPreprocessor>)preprocessors) {
				applyPreprocessor(result, preprocessor, NoOpProgressFactory.INSTANCE);
			}
		} else {
			ProfileSection section = Progress.getFactory().createTracker("Preprocessing " + result.size() + " asm lines", preprocessors.size());
			for (PatternPreprocessor preprocessor : (List<PatternPreprocessor>)preprocessors) {
				applyPreprocessor(result, preprocessor, NoOpProgressFactory.INSTANCE);
				section.advance(1);
			}

			section.finish();
		}
	}

}
