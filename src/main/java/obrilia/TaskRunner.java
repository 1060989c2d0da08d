/*
 * Drives disassembly. run fills the method cache by building functions from the program's entry
 * address when the cache is empty, and render disassembles one function and returns its text.
 * render resets the shared type context through finish before each function, so no type state
 * carries over between functions.
 */
package obrilia;

import javax.annotation.Nonnull;

public class TaskRunner {
    private static final Logger LOG = Logger.forClass(TaskRunner.class);

    private final Disassembler context;
    private final OutputFiles settings;

    public TaskRunner(@Nonnull Disassembler context, @Nonnull OutputFiles settings) {
        assert context != null;
        assert settings != null;
        this.context = context;
        this.settings = settings;
    }

    public void run() {
        // An empty cache is the only trigger, so once entries exist, later calls do nothing.
        if (context.getMethodCache().getEntries().isEmpty()) {
            ExitLinePredicate exit = new ExitLinePredicate(context.getSections());
            FunctionBuilder walker = new FunctionBuilder(context.readAllLines(), context.getProgram(), context.getConfig().getEntryAddress(), exit, context.getFunctionTable(), null);
            walker.build();
            walker.setDumpDir(settings);
            walker.writeToCache(context.getMethodCache());
        }
    }

    /**
     * Resets shared state before a new render: the type context. The emitters keep no state
     * between functions.
     */
    public void finish() {
        Context2.init();
    }

    public String render(Address address, PassListener listener) {
        finish();
        System.currentTimeMillis();

        describe(address);
        return context.disassembleFunction(address, listener).render(AppPaths.current.printerOptions);
    }

    public String describe(Address address) {
        String what;
        if (AppPaths.current.useFunctionNames) {
            AsmOwner name = context.getFunctionTable().find(address, SymbolKind.FUNCTION);
            // Falls back to the address text when names are turned off or no function symbol
            // matches the address.
            what = name == null ? address.toString() : name.getName();
        } else {
            what = address.toString();
        }
        return what;
    }

    /**
     * Another name for render.
     */
    public String run(Address address, PassListener listener) {
        return render(address, listener);
    }
}
