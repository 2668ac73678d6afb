/*
 * Checks the start-up flow and the main menu of the running game: the logo and sound prompt, menu
 * cursor moves, the volume and help pages, and music stopping while the canvas is hidden. Each
 * test reads MainCanvas fields after Phone key presses. Tests that change soundLevel set it back
 * to 1, so later tests in the same JVM start with sound on.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class MenuTest {
    private static MainCanvas g() {
        return Phone.game();
    }

    /**
     * Works from either start: if the prompt (state 1) is showing, 1 and the left soft key must
     * give level 1. loadCover is then called through reflection to show the prompt again, where 1
     * and the right soft key must give 0.
     */
    @Test
    public void startPlaysTheLogoThenTheSoundPromptLeadsToTheMenu() throws Exception {
        Phone.await("the logo to end", 20, new Phone.Cond() {
            public boolean holds() {
                return g() != null && g().state != 0;
            }
        });
        long frames = MainCanvas.frameCount;
        Phone.pause(300);
        assertTrue("the game thread ticks", MainCanvas.frameCount > frames);
        if (g().state == 1) {
            Phone.press('1');
            Phone.press(Phone.LEFT_SOFT);
            Phone.awaitState(2, 5);
            assertEquals(1, g().soundLevel);
        }
        Phone.call("loadCover", new Class[0], new Object[0]);
        Phone.press('1');
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(2, 5);
        assertEquals(0, g().soundLevel);
        g().soundLevel = 1;
    }

    /**
     * From 0, DOWN lands on 2 because index 1 is skipped while nothing can be resumed, and UP from
     * 0 wraps to the last index, 5.
     */
    @Test
    public void menuCursorWrapsAndSkipsResumeWhenNothingToResume() throws Exception {
        Phone.toMenu();
        assertEquals(0, g().menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals("返回战场 skipped", 2, g().menuIndex);
        Phone.press('2');
        assertEquals(0, g().menuIndex);
        Phone.press(Phone.UP);
        assertEquals("wraps to 退伍", 5, g().menuIndex);
        Phone.press('6');
        assertEquals(0, g().menuIndex);
    }

    @Test
    public void volumePageStepsThroughTheLevelsAndGoesBack() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.awaitState(5, 3);
        int level = g().soundLevel;
        Phone.press(Phone.DOWN);
        // Levels run 0 to 3 and wrap: from 3, DOWN gives 0 and two UPs then give 2, which is (3 +
        // 3) % 4.
        assertEquals((level + 1) % 4, g().soundLevel);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals((level + 3) % 4, g().soundLevel);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(2, 3);
        g().soundLevel = 1;
    }

    @Test
    public void helpShowsPagesOfSevenLinesAndReturnsToTheMenu() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press('5');
        Phone.awaitState(6, 3);
        assertTrue(g().pageLines.length > 7);
        // pageCount is the last page index, for example 2 for 15 lines and 1 for 14.
        assertEquals(g().pageLines.length / 7 - (g().pageLines.length % 7 == 0 ? 1 : 0), g().pageCount);
        Phone.press(Phone.DOWN);
        assertEquals(1, g().pageIndex);
        Phone.press('2');
        assertEquals(0, g().pageIndex);
        Phone.press('5');
        Phone.awaitState(2, 3);
    }

    @Test
    public void hidingStopsTheMusicAndShowingRestartsIt() throws Exception {
        Phone.play(1);
        javax.microedition.media.Player music = (javax.microedition.media.Player) Phone.get("musicPlayer");
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        g().hideNotify();
        assertEquals(javax.microedition.media.Player.PREFETCHED, music.getState());
        g().showNotify();
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
    }
}
