/*
 * Base type for every pass. It holds a name used in output files and timing keys, a description
 * used in log lines, and a PassRequirement that decides what PassRunner dumps after the pass runs.
 */
package obrilia;

public abstract class DecompilerPass {
    private final String name;
    private final String description;
    private final PassRequirement type;

    protected DecompilerPass(String name, String description, PassRequirement type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    /**
     * The single-argument form stores its argument as the description, leaves the name null and
     * asks for no dump.
     */
    protected DecompilerPass(String name) {
        this(null, name, PassRequirement.NONE);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PassRequirement getType() {
        return type;
    }

    protected abstract void runPass(ProgressFactory info, MethodDecompiler decompiler);
}
