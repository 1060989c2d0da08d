/*
 * Copies a span with replaced text, keeping its style, tooltip, action and clickable flag; the
 * selected flag is not carried over.
 */
package obrilia;

public class SpanBuilder {
    private final Span span;

    private String text;

    public SpanBuilder(Span span) {
        this.span = span;
        this.text = span.toString();
    }

    public SpanBuilder withText(String text) {
        this.text = text;
        return this;
    }

    public Span build() {
        return new Span(text, span.getStyle(), span.getTooltip(), span.getAction(), span.isClickable());
    }
}
