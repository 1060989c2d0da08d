package obrilia;

import java.util.Comparator;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/** A label in assembly code has an address and a name. Labels without a given name can be created with a
    default name derived from their address.
*/
public final class AsmOwner
{
    /**
     * A name must start with a letter or underscore. Anything may follow.
     */
    private final static Pattern NAME_PATTERN = Pattern.compile("^[_a-zA-Z].*$");

    public static final Comparator ADDRESS_ORDER = new AddressOrderComparator();
    public static final Comparator ORDER = ADDRESS_ORDER;

    public static final Comparator NAME_ORDER = new SymbolNameComparator();

    /** Address this label refers to. */
    public final Address address;
    /** The address under its other name. */
    public final Address entryAddress;

    /** Label's name, determines what you see and get in the assembly output. */
    private final String name;

    /** What type this label points to */
    private final SymbolKind kind;

    /** Who was responsible for this label. */
    private final SymbolScope origin;


    /**
     * The "F_" prefix makes the name start with a letter, so it passes isValidName whatever the
     * hex digits are.
     */
    public static AsmOwner createDefault(Address address)
    {
        String name = "F_" + address.getHexAddress();
        return new AsmOwner(address, name, SymbolKind.FUNCTION, SymbolScope.DECOMPILER);
    }


    /**
     * origin is not asserted like the other arguments.
     */
    public AsmOwner(@Nonnull Address address,
            @Nonnull String name,
            @Nonnull SymbolKind kind,
            @Nonnull SymbolScope origin)
    {
        assert address != null;
        assert name != null;
        assert kind != null;
        // Only checked when assertions are enabled. Without them an invalid name is accepted.
        assert isValidName(name) : "Bad name '" + name + "'";
        this.address = address;
        this.entryAddress = address;
        this.name = name;
        this.kind = kind;
        this.origin = origin;
    }


    public String toString()
    {
        return address + " " + name;
    }


    public String getName()
    {
        return name;
    }


    public Address getAddress()
    {
        return address;
    }


    public SymbolKind getKind()
    {
        return kind;
    }


    public SymbolScope getOrigin()
    {
        return origin;
    }


    /**
     * Equality and hashCode use address, name and kind; origin is ignored, so labels that differ
     * only in origin count as equal.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AsmOwner asmOwner = (AsmOwner) o;

        if (name != null ? !name.equals(asmOwner.name) : asmOwner.name != null) return false;
        if (kind != asmOwner.kind) return false;
        if (address != null ? !address.equals(asmOwner.address) : asmOwner.address != null)
            return false;

        return true;
    }


    public int hashCode()
    {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        return result;
    }


    public static boolean isValidName(String name)
    {

        return NAME_PATTERN.matcher(name).matches();
    }

    public SymbolScope getScope()
    {
        return getOrigin();
    }


    public static AsmOwner forAddress(Address address)
    {
        return createDefault(address);
    }
}
