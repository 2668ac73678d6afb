/*
 * Checks single game rules against the running MIDlet: the key-code-to-bit mapping, the script
 * interpreter's compare, jump and arithmetic steps, text wrapping, sprite sequence bounds and the
 * purchase count behind an unlock. Tests that touch the game call Phone.toMenu first so that
 * Phone.game() is live, and any that change the shared game put the value back before ending.
 */
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.action.ActionResource;
import game.util.GameUtil;

import static org.junit.Assert.*;

/** The rules the jobs rest on: keys, scripts, text pages, sprite files and the purchase count. */
@RunWith(MidletRunner.class)
public class RulesTest {
    /**
     * mapKey is private and static, so it is found by reflection and invoked with a null receiver;
     * the boxed Integer is unwrapped. A change to its name or parameter type makes this throw.
     */
    private static int key(int code) throws Exception {
        Method m = MainCanvas.class.getDeclaredMethod("mapKey", new Class[] {int.class});
        m.setAccessible(true);
        return ((Integer) m.invoke(null, new Object[] {Integer.valueOf(code)})).intValue();
    }

    @Test
    public void phoneKeysMapToTheBitsTheGameReads() throws Exception {
        // Every expected value is a single power of two (32768 is 1 << 15), so keys held together
        // can be ORed into one mask. Negative codes are device key codes and go through the same
        // method.
        assertEquals("5 fires", 32768, key('5'));
        assertEquals("the centre key fires too", 32768, key(-5));
        assertEquals(2, key('0'));
        assertEquals(8, key('2'));
        assertEquals(1024, key('9'));
        assertEquals(65536, key('*'));
        assertEquals(131072, key('#'));
        assertEquals(2048, key(-1));
        assertEquals(16384, key(-4));
        assertEquals(262144, key(-6));
        assertEquals(524288, key(-7));
    }

    @Test
    public void scriptComparesJumpsAndComputesIntoRegisters() throws Exception {
        Phone.toMenu();
        ScriptRunner runner = new ScriptRunner(Phone.game());
        runner.loadScript("/script/rules");
        // The assertions expect /script/rules to have done its compares, jumps and arithmetic
        // within these twelve step calls.
        for (int i = 0; i < 12; i++) {
            runner.step();
        }
        assertEquals("5 + 3 after a jump on equal passed the halt", 8, runner.registers[0]);
        assertEquals("2 - 7, never the skipped 1", -5, runner.registers[1]);
        assertEquals(1, runner.registers[5]);
        assertTrue("op 0x21 outside the briefing asks for the map script", Phone.game().mapInitPending);
        // Clears the flag the script raised on the shared game so that it does not carry into
        // later tests.
        Phone.game().mapInitPending = false;
    }

    @Test
    public void textPagesBreakAtBarsAndAtTheWidth() {
        // The bar forces a break, so the first line holds only the character before it. The run of
        // 21 characters after it must split into at least two more lines, each no wider than 60
        // pixels.
        String[] lines = GameUtil.wrapText(MainCanvas.font, "甲|乙乙乙乙乙乙乙乙乙乙乙乙乙乙乙乙乙乙乙乙乙", 60);
        assertEquals("甲", lines[0]);
        assertTrue(lines.length > 2);
        assertTrue(MainCanvas.font.stringWidth(lines[1]) <= 60);
    }

    @Test
    public void spriteFileAnswersNullAndFinishedOutsideItsSequences() {
        ActionResource logo = new ActionResource("/logo");
        assertNotNull(logo.getSequence(0));
        // Index 1 is past the file's sequences, so the lookup gives null and isFinished(5) gives
        // true rather than throwing.
        assertNull(logo.getSequence(1));
        assertTrue(logo.isFinished(5));
    }

    @Test
    public void anItemCountsAsBoughtOnlyWhenAllItsMessagesAreSent() throws Exception {
        Phone.toMenu();
        MainCanvas g = Phone.game();
        byte before = g.purchased[0];
        g.purchased[0] = 1;
        // One message sent of the two needed leaves the item locked; the count must reach 2.
        assertFalse("the full game takes two messages", g.isUnlocked(0));
        g.purchased[0] = 2;
        assertTrue(g.isUnlocked(0));
        g.purchased[0] = before;
    }
}
