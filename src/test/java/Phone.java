import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.fail;

/** Test helper: drives the running NorMidlet with the phone's keys and waits for what the game computes. */
final class Phone {
    /**
     * Negative codes are the emulator's arrow and soft keys. Digits, '*' and '#' are sent as their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Cond {
        boolean holds() throws Exception;
    }

    static MainCanvas game() {
        return MainCanvas.instance;
    }

    static Player2 hero() {
        return MainCanvas.player;
    }

    /** How many monsters of the named kind are in play. */
    static int count(String name) {
        return MainCanvas.countMonsters(Monster.findIndex(name));
    }

    static void press(int key) {
        game().keyPressed(key);
        // The 120 ms gaps let the game thread see the press and the release on separate ticks.
        pause(120);
        game().keyReleased(key);
        pause(120);
    }

    static void hold(int key, int ms) {
        game().keyPressed(key);
        pause(ms);
        game().keyReleased(key);
        pause(120);
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls every 50 ms, seconds × 20 times, and a condition already true returns at once. Time
     * spent in holds() adds to the wait.
     */
    static void await(String what, int seconds, Cond cond) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            if (cond.holds()) {
                return;
            }
            pause(50);
        }
        fail("timed out waiting for " + what);
    }

    static void awaitState(final int state, int seconds) throws Exception {
        await("state " + state, seconds, new Cond() {
            public boolean holds() {
                return game().state == state;
            }
        });
    }

    /** Holds a key until the game reaches what the test waits for. */
    static void walk(int key, String what, int seconds, Cond until) throws Exception {
        game().keyPressed(key);
        try {
            await(what, seconds, until);
        } finally {
            game().keyReleased(key);
            pause(120);
        }
    }

    /** Waits for the message box to show the given text (its first line: seven characters at most). */
    static void awaitMessage(final String text) throws Exception {
        // Matches only the start of the first line, so text longer than that line never matches.
        await("the message " + text, 5, new Cond() {
            public boolean holds() throws Exception {
                String[] lines = (String[]) get("messageLines");
                return ((Boolean) get("messageOpen")).booleanValue() && lines != null && lines[0].startsWith(text);
            }
        });
    }

    /** Walks with the key in short steps, firing at whatever the hero has in his sights, until the game reaches what the test waits for. */
    static void advance(int key, String what, Cond until) throws Exception {
        // At most 80 steps of 300 ms each. It fires for 500 ms when a target is locked, or when
        // the hero is in state 0 on a stage of type 6.
        for (int i = 0; i < 80 && !until.holds(); i++) {
            hold(key, 300);
            if (game().aimLocked || MainCanvas.player.state == 0 && game().stageType == 6) {
                hold('5', 500);
            }
        }
        // Checked again because the last step may have reached it.
        if (!until.holds()) {
            fail("could not reach " + what);
        }
    }

    /** The demolition target the hero touches, if any. */
    static Cond touchingTarget() {
        return new Cond() {
            public boolean holds() {
                for (int i = 0; i < MainCanvas.actors.size(); i++) {
                    Object a = MainCanvas.actors.elementAt(i);
                    // A Bomb of kind above 0 in state 1 is a target the hero touches.
                    if (a instanceof Bomb && ((Bomb) a).kind > 0 && ((Bomb) a).state == 1) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** Reads through the message box the game shows, until it closes. */
    static void closeMessage() throws Exception {
        await("a message box", 5, new Cond() {
            public boolean holds() throws Exception {
                return ((Boolean) get("messageOpen")).booleanValue();
            }
        });
        // At most 10 presses of '5', one per page, in case the box never closes.
        for (int i = 0; i < 10 && ((Boolean) get("messageOpen")).booleanValue(); i++) {
            press('5');
        }
    }

    /** The private member of the game that a test reads to see what the game computed. */
    static Object get(String field) throws Exception {
        // Only fields declared on MainCanvas itself are found, not inherited ones.
        Field f = MainCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(game());
    }

    static Object call(String method, Class[] types, Object[] args) throws Exception {
        Method m = MainCanvas.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(game(), args);
    }

    /** Past the logo and the sound prompt (sound on), then the main menu with nothing to resume. */
    static void toMenu() throws Exception {
        await("the MIDlet", 20, new Cond() {
            public boolean holds() {
                return game() != null && game().state != 0;
            }
        });
        // Two presses of '5' leave the prompt with sound on.
        if (game().state == 1) {
            press('5');
            press('5');
        } else {
            // Otherwise it waits out any stage change under way (states 8 and 9, a pending map
            // set-up, or play still fading in). Without this, the change could finish after the
            // menu opens and replace it.
            await("a stage change under way to settle", 30, new Cond() {
                public boolean holds() throws Exception {
                    int state = game().state;
                    return state != 8 && state != 9 && !game().mapInitPending
                            && (state != 3 || ((Boolean) get("fadeDone")).booleanValue());
                }
            });
            // With false, the menu opens with nothing to resume.
            call("openMenu", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        }
        awaitState(2, 5);
    }

    /** Starts the given stage through the game's own loading path and waits until it is in play. */
    static void play(int stage) throws Exception {
        toMenu();
        // Back to weapon 0, so a weapon chosen in an earlier test does not carry over. player is
        // null before the first stage.
        if (MainCanvas.player != null) {
            MainCanvas.player.selectWeapon(0);
        }
        game().stage = stage;
        // State 9 loads the stage set just above.
        game().setState(9);
        awaitPlay();
    }

    /** Waits until the stage is loaded and its curtain open. */
    static void awaitPlay() throws Exception {
        awaitState(3, 30);
        await("the curtain to open", 10, new Cond() {
            public boolean holds() throws Exception {
                // The fade alone is not enough: the stage script must also have set register 15 to
                // 0 or more.
                return ((Boolean) get("fadeDone")).booleanValue() && game().scriptRunner.registers[15] >= 0;
            }
        });
    }
}
