/*
 * Holds the four numbers of one mem2array entry: each is fixed in the constructor and returned
 * unchanged by its getter, and the comment is passed up to UserInput.
 */
package obrilia;

/**
 * Per-function user input "mem2array: index,array,length,scale" (register numbers and a scale).
 */
public final class Mem2ArrayEntry extends UserInput {
    private final int indexRegister;
    private final int arrayRegister;
    private final int lengthRegister;
    /**
     * The scale is stored as given, with no range check, so zero or negative values pass through.
     */
    private final int scale;

    public Mem2ArrayEntry(final String comment, final int indexRegister, final int arrayRegister, final int lengthRegister, final int scale) {
        super(comment);
        this.indexRegister = indexRegister;
        this.arrayRegister = arrayRegister;
        this.lengthRegister = lengthRegister;
        this.scale = scale;
    }

    public int getIndexRegister() {
        return indexRegister;
    }

    public int getArrayRegister() {
        return arrayRegister;
    }

    public int getLengthRegister() {
        return lengthRegister;
    }

    public int getScale() {
        return scale;
    }
}
