/*
 * A SignatureInput with nothing added beyond its address and method signature.
 */
package obrilia;

public class LocalTypedEntry extends SignatureInput {

    public LocalTypedEntry(final String address, final MethodSignature signature) {
        super(address, signature);
    }
}
