/*
 * Checks that ScoreSheet.formatTotal sums item points kept in tenths: 10 + 20 gives 30, shown as
 * "3", while 10 + 15 gives 25, shown as "2.5", and an empty sheet shows "".
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScoreSheetTest {
    /**
     * Builds a sheet with one ScoreItem per value, each holding its points in tenths.
     */
    private static ScoreSheet sheet(int[] tenths) {
        ScoreSheet sheet = new ScoreSheet();
        for (int i = 0; i < tenths.length; i++) {
            ScoreItem item = new ScoreItem();
            item.points = tenths[i];
            sheet.items.addElement(item);
        }
        return sheet;
    }

    @Test
    public void totalsWholeAndHalfPoints() {
        assertEquals("", sheet(new int[0]).formatTotal());
        assertEquals("3", sheet(new int[] {10, 20}).formatTotal());
        assertEquals("2.5", sheet(new int[] {10, 15}).formatTotal());
    }
}
