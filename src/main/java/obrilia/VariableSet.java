/*
 * Groups the input, output and temporary registers that become one variable, keeping their union
 * in allRegisters and a register built from the name.
 */
package obrilia;

import java.util.HashSet;
import java.util.Set;

/**
 * Describes a set of locals that will get merged into a Java variable.
 *
 */
public class VariableSet {

    public final String name;
    public final Set inputs;
    public final Set outputs;
    public final Set temporaries;
    public final Set allRegisters;

    public final Expression2 register;
    private int nameCounter;

    public VariableSet(String name, Set inputs, Set outputs, Set temporaries) {
        this.name = name;
        this.inputs = inputs;
        this.outputs = outputs;
        this.temporaries = temporaries;

        this.register = new Register(name);

        this.allRegisters = new HashSet();
        this.allRegisters.addAll(inputs);
        this.allRegisters.addAll(outputs);
        this.allRegisters.addAll(temporaries);
    }

    /**
     * Appends a letter counting up from 'a': on name v the first call returns va and the second
     * vb.
     */
    public String nextName() {
        final char registerSuffix = (char) ('a' + nameCounter);
        nameCounter++;
        return name + registerSuffix;
    }

}
