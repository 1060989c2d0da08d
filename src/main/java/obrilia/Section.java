package obrilia;

/**
 * Describes one loaded memory region: its type, name, start address, byte size and read-only flag.
 * All fields are fixed at construction.
 */
public final class Section
{

    /** Symbolic type */
    private final SectionType type;

    /** Name of section for reference by user */
    private final String name;

    /** Absolute starting address. */
    private final Address start;

    /** Size in bytes. */
    private final int size;

    /** Was this section read-only when loaded? */
    private final boolean readOnly;


    public Section(SectionType type, String name, Address start, int size, boolean readOnly)
    {
        this.type = type;
        this.name = name;
        this.start = start;
        this.size = size;
        this.readOnly = readOnly;
    }


    /** Test whether the given range is fully contained in this section. */
    public boolean containsRange(long location, int size )
    {
        return location >= start.address && location + size <= start.address + this.size;
    }


    public boolean isText()
    {
        return type == SectionType.TEXT;
    }


    public Address getStart()
    {
        return start;
    }


    public int getSize()
    {
        return size;
    }


    /** Build the data range enclosed by this section. */
    public DataRange getRange()
    {
        return new DataRange<Void>(start.address, size);
    }


    public String toString()
    {
        return "Section{" +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", start=" + start +
                ", size=" + size +
                ", end=" + AddressFactory.ofAddress(start.address + size) +
                ", readOnly=" + readOnly +
                '}';
    }


    public SectionType getType()
    {
        return type;
    }


    public String getName()
    {
        return name;
    }


    public boolean isReadOnly()
    {
        return readOnly;
    }

    public boolean isCode()
    {
        return isText();
    }


    public boolean isValidSection()
    {
        return isText();
    }
}
