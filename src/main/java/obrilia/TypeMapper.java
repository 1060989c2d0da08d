package obrilia;

/**
 * Maps one type to another; Type.remap applies it to every type a type is made of.
 */
public interface TypeMapper
{
    /**
     * The result takes the place of the given type in the copy remap builds.
     */
    Type map(Type type);
}
