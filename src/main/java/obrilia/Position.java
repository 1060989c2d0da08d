package obrilia;

/**
 * Line index and segment index of a cell inside the text panel.
 */
class Position {
    /**
     * A span index within the line, not a character offset.
     */
    final int line;
    final int column;

    Position(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
