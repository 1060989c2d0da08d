/*
 * Union type whose alternatives are typed names held in a FieldLocationList sorted by
 * FieldLocationOrder, with an optional fallback type. Its size is the largest alternative size.
 * Containment looks into each alternative and then into the fallback. findMatch, getMatch and
 * findMatchAt choose the alternative a given type can be read as: directly, through the first
 * member of a struct, or at an offset inside a struct alternative.
 */
package obrilia;

import java.util.Comparator;
import java.util.Map;

public final class UnionType extends CompositeType {
    private static final Logger LOG = Logger.forClass(UnionType.class);
    private final FieldLocationList alternatives;
    private Type fallback;
    private static final Comparator ORDER = new FieldLocationOrder();

    public UnionType(FieldLocationList alternatives) {
        this.alternatives = alternatives;
        // Sorts the passed list in place, so the caller's list is reordered too.
        this.alternatives.sort(ORDER);
    }

    public FieldLocationList getAlternatives() {
        return alternatives;
    }

    public Type getFallback() {
        return fallback;
    }

    public String toString() {
        return "union(" + alternatives + ')';
    }

    @Override
    public Type remap(TypeMapper mapper) {
        FieldLocationList result = new FieldLocationList();
        for (int i = 0; i < alternatives.size(); i++) {
            result.add(alternatives.get(i).remap(mapper));
        }
        // The rebuilt union starts with no fallback.
        return new UnionType(result);
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UnionType)) return false;
        if (!super.equals(other)) return false;

        UnionType union = (UnionType) other;
        if (!alternatives.equals(union.alternatives)) return false;
        if (fallback != null ? !fallback.equals(union.fallback) : union.fallback != null) return false;

        return true;
    }

    public int hashCode() {
        return 29 * (29 * super.hashCode() + alternatives.hashCode()) + (fallback != null ? fallback.hashCode() : 0);
    }

    protected boolean containsInner(Type other, Map context) {
        for (int i = 0; i < alternatives.size(); ++i) {
            TypedName option = alternatives.get(i);
            if (option.getType().contains(other, context)) {
                return true;
            }
        }
        return fallback != null && fallback.contains(other, context);
    }

    @Override
    public int computeSize(Map context) {
        // Starts at -1, so a union with no alternatives reports size -1; alternatives of sizes 4
        // and 8 give 8.
        int maxSize = -1;
        for (int i = 0; i < alternatives.size(); ++i) {
            TypedName option = alternatives.get(i);
            Type alternative = option.getType();
            maxSize = Math.max(maxSize, alternative.computeSize(context));
        }
        return maxSize;
    }

    public TypedName findMatch(Type target) {
        for (int i = 0; i < alternatives.size(); ++i) {
            TypedName option = alternatives.get(i);
            Type optionType = option.getType();
            // Each alternative gets three tests, and the first success wins: the types match
            // directly; both are pointers and the option's pointee is a struct whose member at
            // offset 0 matches the target's pointee; or the option is a struct whose member at
            // offset 0 matches the target.
            if (Type.matches(optionType, target)) {
                return option;
            }
            if (optionType instanceof PointerType && target instanceof PointerType) {
                PointerType optionPtr = (PointerType) optionType;
                PointerType targetPtr = (PointerType) target;
                if (matchesFirstMember(optionPtr.getInner(), targetPtr.getInner())) {
                    return option;
                }
            }
            if (optionType instanceof StructType) {
                StructType struct = (StructType) optionType;
                MemberEntry member0 = struct.getMemberAt(0);
                if (member0 != null && Type.matches(member0.getType(), target)) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * True only when optionInner is a struct with a member at offset 0 whose type matches
     * targetInner.
     */
    private boolean matchesFirstMember(Type optionInner, Type targetInner) {
        if (optionInner instanceof StructType) {
            StructType struct = (StructType) optionInner;
            MemberEntry member0 = struct.getMemberAt(0);
            if (member0 != null && Type.matches(member0.getType(), targetInner)) {
                return true;
            }
        }
        return false;
    }

    public TypedName getMatch(Type target) {
        TypedName match = findMatch(target);
        // Callers must already know that a match exists; with assertions disabled, null is
        // returned.
        assert match != null;
        return match;
    }

    public TypedName findMatchAt(Type target, int offset, Map context) {
        // At offset 0 the plain matching rules are tried first. For any other offset, or when
        // those rules find nothing, every alternative must be a struct, after a typedef reference
        // is resolved against the context.
        if (offset == 0) {
            TypedName match = findMatch(target);
            if (match != null) {
                return match;
            }
        }

        for (int i = 0; i < alternatives.size(); ++i) {
            TypedName option = alternatives.get(i);
            Type optionType = option.getType();
            if (optionType instanceof TypedefRef) {
                TypedefRef typeRef = (TypedefRef) optionType;
                optionType = typeRef.resolve(context);
            }

            if (!(optionType instanceof StructType)) {
                // An alternative that is not a struct at this point ends the search with a
                // RuntimeException, even if a later alternative would have matched.
                throw new RuntimeException("assertion error");
            }

            StructType struct = (StructType) optionType;
            // canAssign needs a member that starts exactly at offset in this struct.
            if (struct.canAssign(target, offset)) {
                return option;
            }
        }
        // Reached only when no alternative fits the target at this offset.
        throw new RuntimeException("assertion error");
    }
}
