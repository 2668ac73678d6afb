package game;

/** One scored entry of a ScoreSheet, in tenths of a point. */
public final class ScoreItem {
    public int points;
}
