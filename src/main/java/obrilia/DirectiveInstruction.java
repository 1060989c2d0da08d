/*
 * Base for statements with the NORMAL effect kind whose simplify throws a RuntimeException unless
 * a subclass overrides it.
 */
package obrilia;

public abstract class DirectiveInstruction extends Statement{
    protected DirectiveInstruction() {
        super(EffectKind.NORMAL);
    }

    @Override
    public void simplify() {
        throw new RuntimeException();
    }
}
