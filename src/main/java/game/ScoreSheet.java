/*
 * Sums the points of every item and formats the total, stored in tenths, as whole units with an
 * optional ".5" suffix.
 */
package game;

import java.util.Vector;

public final class ScoreSheet {
    public Vector items;
    public int extra;

    public ScoreSheet() { this.items = new Vector(); }

    public final String formatTotal() {
        int sum = 0;
        for (int i = 0; i < this.items.size(); i++) sum += ((ScoreItem) this.items.elementAt(i)).points;
        // An empty sheet, or items whose points cancel out, yield an empty string instead of "0".
        if (sum == 0) return "";
        // Any nonzero remainder is shown as ".5"; for example a sum of 25 gives 2 from 25 / 10
        // plus ".5", so "2.5".
        if (sum % 10 != 0) return new StringBuffer(String.valueOf(sum / 10)).append(".5").toString();
        return new StringBuffer(String.valueOf(sum / 10)).toString();
    }

    public final int getItemPoints(int i) { return ((ScoreItem) this.items.elementAt(i)).points / 10; }
}
