/*
 * Holds a line as a list of Span segments together with their joined text and its length, both
 * computed once in the constructor. The varargs constructor wraps the array with Arrays.asList,
 * giving a fixed-size list backed by that array.
 */
package obrilia;

import java.util.Arrays;
import java.util.List;

public class TextLine
{
    private final List segments;
    private final TextCursor text;
    private final int length;

    public TextLine(Span... segments)
    {
        this(Arrays.asList(segments));
    }

    public TextLine(List segments)
    {
        this.segments = segments;
        String text = buildText();
        this.text = new TextCursor(text, 0);
        this.length = text.length();
    }

    private String buildText()
    {
        StringBuilder buff = new StringBuilder();

        for (Span s : (List<Span>) getSegments())
        {
            buff.append(s.getText());
        }

        return buff.toString();
    }

    public List getSegments()
    {
        return segments;
    }

    public TextCursor getText()
    {
        return text;
    }

    public int getLength()
    {
        return length;
    }
}
