/*
 * Immutable node of a singly linked list of edit hunks built by the ChangeBuilder implementations;
 * each node holds a start position on each side, the deleted and inserted counts there, and the
 * next node.
 */
package obrilia;

public final class Change {

    public final Change next;
    public final int inserted;
    public final int deleted;
    public final int line0;
    public final int line1;

    public Change(int line0, int line1, int deleted, int inserted, Change next) {
        this.line0 = line0;
        this.line1 = line1;
        this.deleted = deleted;
        this.inserted = inserted;
        this.next = next;
    }

    /**
     * Prints only this node; the next link is not followed.
     */
    public final String toString() {
        //noinspection StringBufferReplaceableByString
        return new StringBuilder()
                .append("Change{")
                .append("inserted=").append(inserted)
                .append(", deleted=").append(deleted)
                .append(", line0=").append(line0)
                .append(", line1=").append(line1)
                .append('}')
                .toString();
    }
}
