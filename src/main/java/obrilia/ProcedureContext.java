/*
 * Procedure-wide bundle of the owning variable, the method signature, the stack layout and the
 * emitter that supplies the pointer size. Most getters read straight through to the layout, so
 * later changes to its public fields show up here. The signature is the only replaceable part:
 * getArgument looks up an argument slot by offset and, if it is absent, rebuilds the signature
 * with pointer-sized filler arguments up to that offset. It then returns a new Argument with the
 * slot's name and the requested size.
 */
package obrilia;

/** A procedure context contains procedure wide data. */
public class ProcedureContext
{

    private final VariableExpression owner;

    private MethodSignature graph;

    private final StackLayout layout;

    private final InstructionEmitter architecture;


    public ProcedureContext(VariableExpression owner, MethodSignature graph, StackLayout layout,
            InstructionEmitter architecture )
    {
        this.layout = layout;
        this.architecture = architecture;
        assert layout.maximumStackUsage >= 0;
        assert layout.savedRegistersSize >= 0;
        this.owner = owner;
        this.graph = graph;
    }


    public StackLayout getLayout()
    {
        return layout;
    }


    public int getMaximumStackUsage()
    {
        return layout.maximumStackUsage;
    }


    public int getSavedRegistersSize()
    {
        return layout.savedRegistersSize;
    }


    public VariableExpression getOwner()
    {
        return owner;
    }


    /** The local stack area, the base that negative frame offsets are rebased on. */
    public VariableExpression getStackPointer()
    {
        return owner;
    }


    /** The size of the local stack area. */
    public int getStackSize()
    {
        return getMaximumStackUsage();
    }


    public MethodSignature getGraph()
    {
        return graph;
    }


    public MethodSignature getSignature()
    {
        return getGraph();
    }


    public boolean hasFramePointer()
    {
        return layout.haveFramePointer;
    }


    public int getFramePointerOffset()
    {
        return layout.framePointerOffset;
    }


    /** Acquire the given argument for procedure read/write. If no such argument exists, it is appended to the
        signature.
    */
    public Argument getArgument(int offset, int size)
    {
        Slot slot = graph.getParams().getNonRegister(offset);
        if (slot == null)
        {
            RecordBuilder record = new RecordBuilder(graph, architecture);
            // Example: with 2 non-register parameters and offset 4, off runs 2, 3, 4 and appends
            // ARG_2, ARG_3 and ARG_4, so the lookup below finds offset 4.
            for (int off = graph.getParams().countNonRegister(); off < offset + 1; off++)
            {
                record.addPrimary(new IntType(Signedness3.UNDEF, architecture.getPointerSize()),
                        new VarRef(),
                        "ARG_" + off);
            }
            // Replaces the signature held here; anyone still holding the old signature keeps the
            // version without the new arguments.
            graph = record.build();
            slot = graph.getParams().getNonRegister(offset);
        }
        String name = slot.getName();
        Argument argument = new Argument(offset, name);
        argument.setSize(size);
        return argument;
    }
}
