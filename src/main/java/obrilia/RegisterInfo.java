/*
 * Holds one register's name, width type and hidden and segment flags; suffix starts as null and is
 * set afterwards by RegisterTable when it numbers the registers.
 */
package obrilia;

class RegisterInfo {
    final String name;
    final RegisterType type;
    final boolean hidden;
    boolean isSegment;
    String suffix;


    RegisterInfo(String name, RegisterType regType) {
        this(name, regType, false, false);
    }


    /**
     * The flags come in the order segment then hidden, the reverse of the field declarations.
     */
    RegisterInfo(String name, RegisterType regType, boolean isSegment, boolean hidden) {
        this.name = name;
        this.type = regType;
        this.isSegment = isSegment;
        this.hidden = hidden;
    }


    @Override
    public String toString() {
        return "RegisterInfo{name='" + this.name + '\'' + ", regType=" + this.type + ", isSegment=" + this.isSegment + ", suffix='" + this.suffix + '\'' + '}';
    }
}
