import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class PlayTest {
    private static MainCanvas g() {
        return Phone.game();
    }

    private static Player2 hero() {
        return MainCanvas.player;
    }

    private static Phone.Cond step(final int step) {
        return new Phone.Cond() {
            public boolean holds() {
                return g().tutorialStep == step;
            }
        };
    }

    @Test
    public void stageZeroLandsTheHeroAndRunsTheTutorial() throws Exception {
        Phone.play(0);
        Phone.await("the landing craft to walk the hero to (12,41)", 30, step(1));
        assertEquals(12, hero().tileX());
        assertEquals(41, hero().tileY());
        Phone.closeMessage();
        Phone.hold(Phone.LEFT, 500);
        assertEquals("only the asked direction moves the hero", 12, hero().tileX());
        Phone.walk(Phone.UP, "step 2", 10, step(2));
        Phone.closeMessage();
        Phone.walk('4', "step 3", 10, step(3));
        Phone.closeMessage();
        Phone.walk(Phone.DOWN, "step 4", 10, step(4));
        Phone.closeMessage();
        Phone.walk('6', "step 5", 10, step(5));
        Phone.closeMessage();
        assertEquals(6, g().tutorialStep);
        for (int i = 0; i < 60 && g().tutorialStep == 6; i++) {
            Phone.press('5');
        }
        assertEquals("the drums are shot", 7, g().tutorialStep);
        Phone.closeMessage();
        Phone.walk(Phone.UP, "weapon1.scr at row 27", 20, step(8));
    }
}
