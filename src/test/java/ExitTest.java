import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Ends the MIDlet, so it runs alone in its own JVM (surefire does not reuse forks). */
@RunWith(MidletRunner.class)
public class ExitTest {
    private static MainCanvas g() {
        return Phone.game();
    }

    @Test
    public void exitOffersMoreGamesAtThisMachineThenEndsTheMidlet() throws Exception {
        Phone.toMenu();
        // UP from the first entry wraps to the last one, the exit entry.
        Phone.press(Phone.UP);
        Phone.press('5');
        Phone.awaitState(20, 3);
        assertTrue(((String) Phone.get("gameUrl")).startsWith("http://localhost"));
        Phone.press('5');
        assertEquals("5 does nothing", 20, g().state);
        Phone.press(Phone.RIGHT_SOFT);
        // The MIDlet is finished after this, which is why this test needs its own JVM.
        assertTrue(g().quit);
    }
}
