/*
 * Strategy that turns both sides' modified-flag arrays and sizes into a linked Change list.
 */
package obrilia;

public interface ChangeBuilder {

    public abstract Change buildChanges(boolean arrangeds[], int arrangedSize, boolean others[],
            int otherSize);
}
