/*
 * Draws range tracks as vertical lines in a grid of fixed-height rows, with one column per lane.
 * The constructor gives each track a lane and an order number in a sweep over endpoints sorted by
 * position, then fixes the panel's size at lane count times column width by row count times row
 * height. Painting redraws only the rows near the clip area. For each track on each row it asks
 * for the track's state, then draws a dot at an end, a coloured line where active and a grey line
 * in a gap. Colours cycle through six hues by order number.
 */
package obrilia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public class TrackGridPanel extends JPanel {

    private final int rowHeight;
    private final int rowCount;
    private final int columnWidth;
    private final List ranges;

    /**
     * Parallel palettes indexed by a track's order number modulo their size; every inactive entry
     * is gray.
     */
    private final List activeColors = new ArrayList();
    private final List inactiveColors = new ArrayList();

    public TrackGridPanel(int rowHeight, int rowCount, int columnWidth, List ranges) {

        this.rowHeight = rowHeight;
        this.rowCount = rowCount;
        this.columnWidth = columnWidth;
        this.ranges = ranges;

        final int laneCount = assignLanes();

        // 3 lanes of 12-pixel columns and 40 rows of 16 pixels give a panel of 36 by 640.
        final Dimension size = new Dimension(columnWidth * laneCount, rowHeight * rowCount);

        // Setting minimum, maximum and preferred to the same size asks layouts neither to stretch
        // nor to shrink the panel.
        setMinimumSize(size);
        setMaximumSize(size);
        setPreferredSize(size);
        setSize(size);

        initColors();

        setBackground(Color.white);
    }

    private void initColors() {

        // Consecutive hues differ by at least 120 degrees; hue 30 becomes 30/360, about 0.083, at
        // 80% saturation and full brightness.
        for (int hue : new int[]{30, 150, 270, 90, 330, 210}) {
            activeColors.add(Color.getHSBColor(hue / 360f, 0.8f, 1));
            inactiveColors.add(Color.gray);
        }
    }

    /**
     * Sweeps the sorted endpoints: each start takes the lowest free lane and each end frees its
     * lane, so tracks whose bounds do not overlap can share a lane. Order numbers follow the order
     * of start positions.
     */
    private int assignLanes() {

        final List ep = new ArrayList(); // endpoints

        for (RangeTrack r : (List<RangeTrack>) ranges) {
            ep.add(new RangeEndpoint(r.getBounds().getStart(), true, r));
            ep.add(new RangeEndpoint(r.getBounds().getEnd(), false, r));
            // Lane -1 marks a track not yet placed, and the asserts below rely on it.
            r.setLane(-1);
        }

        // Positions alone decide order, and the sort is stable, so on a tie the endpoint added
        // earlier comes first. If the first track ends at 10 and the second starts at 10, the end
        // is handled first and the second track can reuse its lane.
        Collections.sort(ep);
        int order = 0;

        // At most 100 tracks can be open at once; findFreeLane throws when every slot is taken.
        final RangeTrack[] lanes = new RangeTrack[100];

        for (RangeEndpoint p : (List<RangeEndpoint>) ep) {

            final RangeTrack r = p.range;

            if (p.start) {

                final int lane = findFreeLane(lanes);

                assert r.getLane() == -1;
                r.setLane(lane);
                r.setOrder(order);
                order++;
                lanes[lane] = r;

            } else {

                assert r.getLane() != -1;
                assert lanes[r.getLane()] == r;
                lanes[r.getLane()] = null;
            }
        }

        int maxLane = -1;

        for (RangeTrack r : (List<RangeTrack>) ranges) {
            assert r.getLane() != -1;
            maxLane = Math.max(maxLane, r.getLane());
        }

        // The lane count is the highest lane used plus one; with no tracks it is 0, which gives
        // zero width.
        return maxLane + 1;
    }

    private int findFreeLane(RangeTrack[] lanes) {

        for (int i = 0; i < lanes.length; i++)
            if (lanes[i] == null)
                return i;

        throw new RuntimeException();
    }

    public void paint(Graphics graphics) {

        super.paint(graphics);

        final Rectangle rectangle = graphics.getClipBounds();
        final Graphics2D graphics2D = (Graphics2D) graphics;

        // Rows come from the clip's y range with two rows of slack on each side: clip y 100 to 200
        // with 16-pixel rows gives rows 4 to 14 before clamping.
        final int firstRow = (int) (rectangle.getMinY() / rowHeight - 2);
        final int lastRow = (int) (rectangle.getMaxY() / rowHeight + 2);

        drawRows(graphics2D, firstRow, lastRow);
    }

    private void drawRows(Graphics2D graphics2D, int row1, int row2) {

        // Clamps to rows 0 through rowCount - 1; if the clip lies wholly outside that range, the
        // loop does not run.
        if (row1 < 0)
            row1 = 0;
        if (row2 >= rowCount)
            row2 = rowCount - 1;

        // Round caps soften the joins where the segments of adjacent rows meet.
        graphics2D.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        for (int row = row1; row <= row2; row++) {
            for (RangeTrack t : (List<RangeTrack>) ranges) {

                final RangeState state = t.getStateAt(row);
                if (state == RangeState.NONE)
                    continue;

                final int x1 = t.getLane() * columnWidth;
                // x2 is the lane's horizontal middle plus one pixel; lane 2 with 12-pixel columns
                // gives x1 24 and x2 31.
                final int x2 = t.getLane() * columnWidth + columnWidth / 2 + 1;
                final int y1 = row * rowHeight;

                final Color activeColor = (Color) activeColors.get(t.getOrder() % activeColors.size());
                final Color inactiveColor = (Color) inactiveColors.get(t.getOrder() % inactiveColors.size());

                graphics2D.setColor(activeColor);

                // The dot is 80% of the column width and is offset by width minus diameter on both
                // axes; 12-pixel columns give a 9-pixel dot shifted 3 pixels right.
                final int ovalDiameter = (int) (columnWidth * 0.8);

                if (state == RangeState.ACTIVE_START) {
                    graphics2D.fillOval(x1 + (columnWidth - ovalDiameter), y1 + (rowHeight - ovalDiameter), ovalDiameter, ovalDiameter);
                    // A start draws the dot and a line from the row's middle to its bottom, which
                    // meets the next row's line.
                    graphics2D.drawLine(x2, y1 + rowHeight / 2, x2, y1 + rowHeight);
                } else if (state == RangeState.ACTIVE_END) {
                    graphics2D.fillOval(x1 + (columnWidth - ovalDiameter), y1 + (rowHeight - ovalDiameter), ovalDiameter, ovalDiameter);
                    // An end draws the dot and a line from the row's top to its middle, which
                    // meets the previous row's line.
                    graphics2D.drawLine(x2, y1, x2, y1 + rowHeight / 2);
                } else if (state == RangeState.ACTIVE) {
                    graphics2D.drawLine(x2, y1, x2, y1 + rowHeight);
                } else if (state == RangeState.INACTIVE) {
                    graphics2D.setColor(inactiveColor);
                    graphics2D.drawLine(x2, y1, x2, y1 + rowHeight);
                    // The active colour is put back after the gray segment.
                    graphics2D.setColor(activeColor);
                } else {
                    // Reached by no enum value, since NONE is skipped above and the other four are
                    // handled.
                    throw new RuntimeException();
                }
            }
        }
    }
}
