/*
 * Immutable record for a named local variable at an address, holding its offset, size,
 * default-variable flag and name, with a toString that lists these fields.
 */
package obrilia;

public final class LocalVariableEntry extends UserInput {

    private final int offset;
    private final int size;
    private final boolean defaultVariable;
    private final String name;

    public LocalVariableEntry(final String address, final int offset, final int size, final boolean defaultVariable, final String name) {
        super(address);
        // These checks run only with assertions enabled: offset at least 0, size positive, and a
        // name that passes StringUtil2.isIdentifier.
        assert offset >= 0;
        assert size > 0;
        assert StringUtil2.isIdentifier(name);

        this.offset = offset;
        this.size = size;
        this.defaultVariable = defaultVariable;
        this.name = name;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public boolean isDefaultVariable() {
        return defaultVariable;
    }

    public String getName() {
        return name;
    }

    /**
     * The address kept by UserInput is left out, and the name is shown in single quotes.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LocalVariableEntry");
        sb.append("{offset=").append(offset);
        sb.append(", size=").append(size);
        sb.append(", defaultVariable=").append(defaultVariable);
        sb.append(", name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Same flag as isDefaultVariable, under a shorter name.
     */
    public boolean isDefault() { return defaultVariable; }
}
