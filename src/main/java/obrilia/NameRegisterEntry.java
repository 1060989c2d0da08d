/*
 * Immutable entry holding two strings beside the one given to UserInput; getRegister and getName
 * return the same values as getLeft and getRight.
 */
package obrilia;

public final class NameRegisterEntry extends UserInput {

    private final String left;
    private final String right;

    public NameRegisterEntry(final String s, final String left, final String right) {
        super(s);
        this.left = left;
        this.right = right;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public String getRegister() { return left; }

    public String getName() { return right; }

}
