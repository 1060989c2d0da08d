/*
 * Copies every field of a source signature into a new MethodSignature and replaces only the name,
 * which starts as the source's name and can be changed by chained setName calls before build.
 */
package obrilia;

import javax.annotation.Nonnull;

/**
 * Creates copies of a method signature with a possibly changed name.
 */
public class SignatureBuilder {
    private final MethodSignature source;
    private String name;

    public SignatureBuilder(@Nonnull MethodSignature source) {
        assert source != null;
        this.source = source;
        this.name = source.getName();
    }

    /**
     * Each call constructs a new signature from the current name, so one builder can produce
     * several signatures.
     */
    public MethodSignature build() {
        return new MethodSignature(
                source.getOwner(),
                name,
                source.getResults(),
                source.getParams(),
                source.isVarArgs(),
                source.getCalleePopsStack(),
                source.getRegisterMap(),
                source.isFixed());
    }



    public SignatureBuilder setName(String name) {
        this.name = name;
        return this;
    }
}
