package obrilia;

/**
 * An immutable piece of text with the offset at which it starts in its line.
 */
public class TextCursor
{
    private final String text;
    /**
     * Where the text starts within its line.
     */
    private final int offset;

    public TextCursor(String text, int offset)
    {
        this.text = text;
        this.offset = offset;
    }

    public String getText()
    {
        return text;
    }

    /**
     * Same as getText; both return the stored text.
     */
    public String getString()
    {
        return text;
    }

    public int getOffset()
    {
        return offset;
    }
}
