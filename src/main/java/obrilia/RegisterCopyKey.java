package obrilia;

/**
 * Key of RegisterTable's copy map: a register name and the register type of the wanted copy.
 */
final class RegisterCopyKey {
    private final String name;
    private final RegisterType type;

    /**
     * The table is not stored, so keys with the same name and type are equal whatever table built
     * them.
     */
    RegisterCopyKey(RegisterTable table, String name, RegisterType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegisterCopyKey)) {
            return false;
        }
        RegisterCopyKey other = (RegisterCopyKey) o;
        // type is compared with ==, so equal types must be the same instance.
        return name.equals(other.name) && type == other.type;
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + type.hashCode();
    }
}
