/*
 * Records a user request to apply a JumpKind transformation at one address, and keeps the entered
 * text in the superclass. Equality and hashing use the address and the kind but not the text.
 */
package obrilia;

public final class InputTransform extends UserInput {
    private final Address address;
    private final JumpKind transformation;

    public InputTransform(String text, Address address, JumpKind jumpKind) {
        super(text);
        this.address = address;
        this.transformation = jumpKind;
        // Checked only with assertions enabled; the failure message shows this object through
        // toString.
        assert getAddress().isDefault() : this;
    }

    public Address getAddress() {
        return address;
    }

    public JumpKind getTransformation() {
        return transformation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        InputTransform that = (InputTransform) o;

        if (address != null ? !address.equals(that.address) : that.address != null) {
            return false;
        }
        // Enum constants are singletons, so identity comparison is enough here.
        if (transformation != that.transformation) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UserInputTransform{" +
                "address=" + address +
                ", transformation=" + transformation +
                '}';
    }

    public static final String AUTO_MODE = "auto";

    /**
     * Returns the same field as getTransformation.
     */
    public JumpKind getKind() {
        return transformation;
    }
}
