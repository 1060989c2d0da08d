/*
 * Wraps AsmLine construction in a raw Guava Function, turning each string into one AsmLine.
 */
package obrilia;

import com.google.common.base.Function;

import javax.annotation.Nullable;

final class AsmLineParser implements Function {
    public AsmLine parse(@Nullable String line) {
        return new AsmLine(line);
    }

    @Override
    public Object apply(Object line) {
        return parse((String) line);
    }
}
