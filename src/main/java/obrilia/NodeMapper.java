/*
 * Maps a text line to a range, or returns null when none applies.
 */
package obrilia;

import javax.annotation.Nullable;

public interface NodeMapper {
    @Nullable Range mapNode(TextLine node);
}
