package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The size and type store behind the expression nodes. Every node is tracked in a class of nodes
 * known to hold the same value (union-find); the class carries the byte size, the signedness and
 * the C type found for the value. Expression2 records each size or link change here, the type
 * passes read the results. init() starts a fresh store for each render.
 */
public final class Context2
{
    private static final Logger log = Logger.forClass(Context2.class);

    /**
     * init() replaces this; anything holding the old instance keeps working on the old store.
     */
    public static Context2 instance = new Context2();

    public static void init()
    {
        instance = new Context2();
    }

    /** One class of equal nodes; only the root's fields count. */
    private static final class TraitClass
    {
        final int id;
        /**
         * Null on a root; on any other class it leads towards the root.
         */
        TraitClass parent;
        /**
         * 0 means the byte size is not known.
         */
        int size;
        boolean isVoid;
        Signedness3 sign = Signedness3.UNDEF;
        Type type;
        /** Recorded through addTrait, not inferred by the passes. */
        boolean declared;
        boolean stackAdjust;
        boolean complete;

        TraitClass(int id)
        {
            this.id = id;
        }
    }

    /** An array (count elements, or count unknown) or a single strided access off base. */
    private static final class ArrayAccess
    {
        final Expression2 base;
        final int stride;

        ArrayAccess(Expression2 base, int stride)
        {
            this.base = base;
            this.stride = stride;
        }
    }

    /**
     * Keyed by node identity, so two distinct nodes that are equal by equals still get separate
     * classes.
     */
    private final Map classes = new IdentityHashMap();
    private int nextId = 1;
    private final List accesses = new ArrayList();
    private final List pointers = new ArrayList();
    private MethodSource methodSource;
    /** The local stack area of the method and its size. */
    private Expression2 frame;
    private int frameSize;

    // --- recording ---------------------------------------------------------------------------

    public void track(Expression2 e)
    {
        // find also creates a class on demand, so tracking first only fixes the order of the ids.
        if (!classes.containsKey(e))
            classes.put(e, new TraitClass(nextId++));
    }

    public void register(Expression2 e)
    {
        track(e);
    }

    private TraitClass find(Expression2 e)
    {
        TraitClass c = (TraitClass) classes.get(e);
        if (c == null)
        {
            c = new TraitClass(nextId++);
            classes.put(e, c);
        }
        TraitClass root = c;
        while (root.parent != null)
            root = root.parent;
        // path compression
        while (c.parent != null)
        {
            TraitClass next = c.parent;
            c.parent = root;
            c = next;
        }
        // The map entry for e is pointed straight at the root, so the next lookup needs no walk.
        if (root != classes.get(e))
            classes.put(e, root);
        return root;
    }

    /**
     * Records that a and b hold the same value; what is known of either is known of both.
     */
    public void link(Expression2 a, Expression2 b)
    {
        TraitClass x = find(a);
        TraitClass y = find(b);
        if (x == y)
            return;
        // b's class goes under a's. Where both know a size, sign or type, a's value wins and the
        // conflict is dropped silently.
        y.parent = x;
        if (x.size == 0)
            x.size = y.size;
        x.isVoid |= y.isVoid;
        if (x.sign == Signedness3.UNDEF)
            x.sign = y.sign;
        // A declared type replaces an inferred one; between two of the same kind, x keeps its own.
        if (x.type == null || !x.declared && y.declared)
        {
            x.type = y.type;
            x.declared = y.declared;
        }
        x.stackAdjust |= y.stackAdjust;
        // The merged class is complete only if both were.
        x.complete &= y.complete;
    }

    /**
     * base + offset == node: only a zero offset makes the two one value; the analysis uses no
     * other offset.
     */
    public void linkWithOffset(Expression2 node, Expression2 base, int offset)
    {
        // A non-zero offset records nothing at all.
        if (offset == 0)
            link(node, base);
    }

    public void setSize(Expression2 e, Signedness3 sign, int size)
    {
        TraitClass c = find(e);
        // This overwrites even a known size, and 0 makes the size unknown again; an UNDEF sign
        // keeps the old sign.
        c.size = size;
        if (sign != Signedness3.UNDEF)
            c.sign = sign;
    }

    /**
     * Records that address points to value (a load or a store through it).
     */
    public void linkPointer(Expression2 address, Expression2 value)
    {
        // The pair is only queued here; update() turns it into a pointer type.
        pointers.add(new Expression2[] { address, value });
    }

    public void setVoid(Expression2 e)
    {
        find(e).isVoid = true;
    }

    /**
     * The first type recorded for a value stays; later ones are only logged when they differ.
     */
    public void addTrait(Expression2 e, Type type)
    {
        TraitClass c = find(e);
        // An inferred type is replaced by the first declared one; a declared one is never replaced
        // here.
        if (c.type == null || !c.declared)
        {
            c.type = type;
            c.declared = true;
        }
        else if (!c.type.equals(type) && log.isDebugEnabled())
            log.debug("type " + type + " of " + e + " differs from " + c.type);
    }

    /**
     * A call: e is the call, returnValue its result, args its arguments. The analysis types no
     * value from calls, so nothing is recorded.
     */
    public void addArgs(Expression2 e, Expression2 returnValue, List args, String name)
    {
    }

    public void finish(Expression2 e)
    {
        find(e).complete = true;
    }

    public void noteDuplicate(Expression2 e)
    {
        if (log.isDebugEnabled())
            log.debug("duplicate child dropped: " + e);
    }

    public void markStackAdjust(Expression2 e)
    {
        find(e).stackAdjust = true;
    }

    public void checkConstant(IntConst c)
    {
        c.validate();
    }

    public void check(Expression2 e)
    {
        e.validate();
    }

    // --- queries -----------------------------------------------------------------------------

    /**
     * A debug label naming the class of the node, e.g. "#12:".
     */
    public String getLabel(Expression2 e)
    {
        return "#" + find(e).id + ":";
    }

    /**
     * A zero that stands for a pointer is a null pointer.
     */
    public boolean isNullValue(IntConst c)
    {
        // Inferred pointer types count here, unlike in requiresReplacement.
        return c.getNumber().isZero() && find(c).type instanceof PointerType;
    }

    /**
     * A non-zero constant declared to be a pointer is an address: a replacer must turn it into
     * a reference to what is there, it must not be folded as a number. Types the passes only
     * inferred do not count.
     */
    public boolean requiresReplacement(IntConst c)
    {
        TraitClass k = find(c);
        return !c.getNumber().isZero() && k.declared && k.type instanceof PointerType;
    }

    /**
     * The byte size known for the register, 0 when none is known.
     */
    public int getRegisterSize(RegisterRef ref)
    {
        return find(ref).size;
    }

    public boolean isSame(Expression2 a, Expression2 b)
    {
        return find(a) == find(b);
    }

    /**
     * True when nothing known of the two values contradicts: sizes (the nodes' own, then the
     * recorded ones) and signedness agree where both are known.
     */
    public boolean isCompatible(Expression2 a, Expression2 b)
    {
        if (a.size != null && b.size != null && a.size != b.size)
            return false;
        TraitClass x = find(a);
        TraitClass y = find(b);
        if (x.size != 0 && y.size != 0 && x.size != y.size)
            return false;
        return x.sign == Signedness3.UNDEF || y.sign == Signedness3.UNDEF || x.sign == y.sign;
    }

    /**
     * The type recorded for the value, else "void" (FunctionType) for a value of void size, else
     * an integer type of its size and signedness; null when the size is not known either.
     */
    public Type getType(Expression2 e)
    {
        TraitClass c = find(e);
        if (c.type != null)
            return c.type;
        if (c.isVoid)
            return new FunctionType();
        if (c.size == 0)
            return null;
        return new IntType(c.sign, c.size);
    }

    // Other names the passes call.
    public Type typeOf(Expression2 e) { return getType(e); }
    public Type getSourceName(Expression2 e) { return getType(e); }
    public MethodSource getTypeOptions() { return getMethodSource(); }

    public boolean hasType(Expression2 e)
    {
        return getType(e) != null;
    }

    public Type getObservedType(Expression2 e)
    {
        return getType(e);
    }

    /**
     * Only a type that was recorded for the value, never one made up from its size.
     */
    public Type getSoughtType(Expression2 e)
    {
        return find(e).type;
    }

    /**
     * The type table by id, which the TypedefRef types of the values refer to; empty until the type
     * analysis has run.
     */
    public Map getTypeMap()
    {
        // Before the analysis each call returns a new empty map, so entries put into it are lost.
        return methodSource == null ? new HashMap() : methodSource.typesById;
    }

    /**
     * The table of the types declared so far; null until the type analysis has run.
     */
    public MethodSource getMethodSource()
    {
        return methodSource;
    }

    public MethodSource getGlobalTable()
    {
        return methodSource;
    }

    // --- passes ------------------------------------------------------------------------------

    /**
     * Starts the type analysis: creates the type table, types the local stack area as a pointer
     * to a struct of its size (its variables are declared apart), and moves the composite
     * types that declared pointers point to (such as the method's signature) into the table. The
     * hints (the method's sections) add nothing to that.
     */
    public void addHints(List newHints)
    {
        // Runs once per store; later calls change nothing.
        if (methodSource != null)
            return;
        methodSource = new MethodSource(1);
        for (Iterator it = roots().iterator(); it.hasNext();)
        {
            TraitClass c = (TraitClass) it.next();
            if (c.declared && c.type instanceof PointerType
                    && ((PointerType) c.type).getInner() instanceof CompositeType)
                c.type = pointerToTable(((PointerType) c.type).getInner());
        }
        if (frame != null)
        {
            TraitClass c = find(frame);
            // The frame type replaces whatever type the area had, declared or not.
            c.type = pointerToTable(new StructType(frameSize, new MemberList(), "frame"));
            c.declared = true;
        }
    }

    private Type pointerToTable(Type type)
    {
        int id = methodSource.allocateId();
        methodSource.typesById.put(Integer.valueOf(id), type);
        return new PointerType(new TypedefRef(id));
    }

    /**
     * Registers a memory area of the given byte size. LocalRecognitionPass registers the local
     * stack area of the method first, the variables found in it after; only the first is typed.
     */
    public void registerVariable(Expression2 area, int size)
    {
        // Only the first area is kept; later calls are ignored whatever their size.
        if (frame == null)
        {
            frame = area;
            frameSize = size;
        }
    }

    public void addArray(Expression2 base, int stride, int count)
    {
        // The count is dropped; update() uses only the base and the stride.
        accesses.add(new ArrayAccess(base, stride));
    }

    public void addDynArray(Expression2 base, int stride, Expression2 count)
    {
        accesses.add(new ArrayAccess(base, stride));
    }

    public void addAccess(Expression2 base, int stride)
    {
        accesses.add(new ArrayAccess(base, stride));
    }

    /** Nothing is marked as visited between passes, so there is nothing to reset. */
    public void resetVisited()
    {
    }

    /**
     * Forgets the array accesses of the last analysis.
     */
    public void reset()
    {
        // The queued pointer links stay; only the array accesses are cleared.
        accesses.clear();
    }

    /**
     * Drops integer types that contradict the size of their value.
     */
    public void clean(MethodSignature signature)
    {
        for (Iterator it = roots().iterator(); it.hasNext();)
        {
            TraitClass c = (TraitClass) it.next();
            // A 4-byte IntType on a value of size 2 is dropped here, and finish() later gives the
            // value a 2-byte type.
            if (c.type instanceof IntType && c.size != 0 && ((IntType) c.type).getSize() != c.size)
                c.type = null;
        }
    }

    /**
     * Gives each sized value without a type the integer type of its size.
     */
    public void finish()
    {
        for (Iterator it = roots().iterator(); it.hasNext();)
        {
            TraitClass c = (TraitClass) it.next();
            // Void values stay untyped.
            if (c.type == null && c.size != 0 && !c.isVoid)
                c.type = new IntType(c.sign, c.size);
        }
    }

    /**
     * A base that is indexed with a stride points to elements of that size; an address that is
     * loaded or stored through points to the type of the value.
     */
    public void update()
    {
        // Pointer links run first; the access loop below keeps their pointer types and replaces
        // any other type, declared ones included.
        for (Iterator it = pointers.iterator(); it.hasNext();)
        {
            Expression2[] link = (Expression2[]) it.next();
            TraitClass address = find(link[0]);
            Type target = getType(link[1]);
            if (address.type == null && target != null)
                address.type = new PointerType(target);
        }
        for (Iterator it = accesses.iterator(); it.hasNext();)
        {
            ArrayAccess access = (ArrayAccess) it.next();
            TraitClass c = find(access.base);
            if (!(c.type instanceof PointerType))
                c.type = new PointerType(new IntType(Signedness3.UNDEF, access.stride));
        }
    }

    /**
     * No integer type disagrees with the size of its value.
     */
    public boolean isConsistent(MethodSignature signature)
    {
        for (Iterator it = roots().iterator(); it.hasNext();)
        {
            TraitClass c = (TraitClass) it.next();
            // This is the same test as in clean, so right after clean it returns true.
            if (c.type instanceof IntType && c.size != 0 && ((IntType) c.type).getSize() != c.size)
                return false;
        }
        return true;
    }

    private Set roots()
    {
        Set roots = new HashSet();
        // Walking every node here also compresses every path.
        for (Iterator it = classes.keySet().iterator(); it.hasNext();)
            roots.add(find((Expression2) it.next()));
        return roots;
    }
}
