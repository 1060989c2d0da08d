package obrilia;

public class MaxStackPass extends DecompilerPass {

  private static final Logger LOG = Logger.forClass(MaxStackPass.class);
  private final MethodEmitter context;

  public MaxStackPass(final MethodEmitter context) {
    super("max_stack", "calc max stack usage", PassRequirement.STATEMENTS_WITH_DEPS);
    this.context = context;
  }

  @Override
  public void runPass(ProgressFactory mInfo, MethodDecompiler rt) {
    // The stats object is attached to the method before analysis so the analyzer and later passes
    // see the same instance.
    final StackLayout ds = new StackLayout(context.getContext().getWordSize(), context.getContext().getWordSize());
    rt.setStats(ds);

    final StackOffsetAnalyzer sta = new StackOffsetAnalyzer(rt, ds);
    sta.computeStackOffsets();

    // The maximum is taken as the negated method size, so a size of -12 gives a maximumStackUsage of 12.
    ds.maximumStackUsage = -rt.getSize();
  }
}
