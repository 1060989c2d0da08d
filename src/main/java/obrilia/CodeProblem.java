package obrilia;

import java.util.Collections;
import java.util.List;

/**
 * A problem found by the CodeProblemDetector: its kind, the asm line where it was found, the ids
 * of the blocks concerned (may be empty) and a message.
 */
public final class CodeProblem {
    private final ProblemKind kind;
    private final AsmLine location;
    private final List blockIds;
    private final String message;

    public CodeProblem(ProblemKind kind, AsmLine location, String message) {
        // Without block ids the list is an immutable empty one.
        this(kind, location, Collections.emptyList(), message);
    }

    public CodeProblem(ProblemKind kind, AsmLine location, List blockIds, String message) {
        this.kind = kind;
        this.location = location;
        // The caller's list is kept, not copied, so later changes to it show here.
        this.blockIds = blockIds;
        this.message = message;
    }

    public ProblemKind getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }

    public AsmLine getLocation() {
        return location;
    }

    /**
     * The line where the problem was found, the same as getLocation.
     */
    public AsmLine getSource() {
        return location;
    }

    public List getBlockIds() {
        return blockIds;
    }

    public String toString() {
        // Needs a non-null location, or this throws a NullPointerException.
        return kind + " at " + location.getAddress() + ": " + message;
    }
}
