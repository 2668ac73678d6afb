/*
 * Drives the running game with key presses and timed waits to check damage, lives and the revive
 * offer, the in-play shop, the out-of-ammo offer, a pause menu opened by a script, and the "sms"
 * and "Normandy" record stores. Each scenario starts with fullGame, which clears the purchases and
 * rewrites the sms record, so the outcome does not hang on the order the tests run in. A dialog is
 * recognised by state 21 together with the private dialogKind field. Every purchase attempt ends
 * in the failure message because PriceTable.tryBuy returns false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Damage, lives, the offers the billing stand-in answers unpaid, the pause menu and the purchase record. */
@RunWith(MidletRunner.class)
public class ShopTest {
    private static MainCanvas g() {
        return Phone.game();
    }

    /**
     * Outside state 21 this returns 0, so dialogIs(0) also holds when no dialog is open.
     */
    private static int dialog() throws Exception {
        return g().state == 21 ? ((Integer) Phone.get("dialogKind")).intValue() : 0;
    }

    private static Phone.Cond dialogIs(final int kind) {
        return new Phone.Cond() {
            public boolean holds() throws Exception {
                return dialog() == kind;
            }
        };
    }

    /** An enemy bullet fired up at the hero from just below him. */
    private static void enemyShot(int damage) {
        // The bullet gets damage / 2, which is 10 for enemyShot(20), and the first test shows that
        // shot taking 20 HP, from 50 to 30. The 400 ms pause gives the bullet time to reach the
        // hero before any assertion.
        g().bullets.addElement(new Bullet(1, Phone.hero().x, Phone.hero().y + 20, damage / 2, 0, 1, 0));
        Phone.pause(400);
    }

    /** The "sms" record as a purchase of the full game would leave it, or as a free player has it. */
    private static void fullGame(boolean bought) throws Exception {
        Phone.toMenu();
        // Credits 2 stand for a bought game and 0 for a free one. saveSmsRecord writes that state
        // to the sms record so later loads see it.
        for (int i = 0; i < g().purchased.length; i++) {
            g().purchased[i] = 0;
        }
        g().invincible = false;
        g().credits = (byte) (bought ? 2 : 0);
        g().saveSmsRecord();
        g().moneySaved = 100;
    }

    @Test
    public void enemyFireHurtsAFreeHeroWhoCannotDieOnFootAndABoughtOneLosesLivesThenIsOfferedARevive() throws Exception {
        fullGame(false);
        Phone.play(5);
        Phone.hero().health = 50;
        enemyShot(20);
        assertEquals(30, Phone.hero().health);
        enemyShot(40);
        assertEquals("a free hero keeps his HP on foot", 30, Phone.hero().health);
        // Switches to a bought game with one life left and 10 HP, so the next 40-damage shot
        // kills.
        g().credits = 2;
        g().lives = 1;
        Phone.hero().health = 10;
        enemyShot(40);
        Phone.await("the life lost", 5, new Phone.Cond() {
            public boolean holds() {
                return g().lives == 0;
            }
        });
        assertEquals("back with the stage's start kit", Phone.hero().maxHealth, Phone.hero().health);
        // The next shot waits until the hero is vulnerable and back in state 0; a shot fired
        // during the grace time would not cost the second life.
        Phone.await("the hero's grace time after the life lost", 15, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().vulnerable && Phone.hero().state == 0;
            }
        });
        Phone.hero().health = 10;
        enemyShot(40);
        // With no lives left, death opens dialog 6. Fire tries to buy the revive and fails, and
        // the right soft key declines it, which restarts stage 5 from its save.
        Phone.await("the revive offer", 5, dialogIs(6));
        Phone.press('5');
        Phone.awaitMessage("购买失败");
        Phone.closeMessage();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitPlay();
        assertEquals("the stage restarts from its save", 5, g().stage);
    }

    @Test
    public void shopListsItemsOffersThemAndTheStandInAnswersUnpaid() throws Exception {
        fullGame(true);
        // Marks item 2 as already on, so choosing it shows the already-enabled message. DOWN then
        // moves to item 3, which is still unbought and opens offer dialog 5.
        g().purchased[2] = 1;
        Phone.play(5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the list", 3, dialogIs(4));
        Phone.press('5');
        Phone.awaitMessage("该功能已开启");
        Phone.closeMessage();
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.await("the offer", 3, dialogIs(5));
        Phone.press('5');
        Phone.awaitMessage("购买失败");
        Phone.closeMessage();
        assertEquals("nothing bought", 0, g().purchased[3]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the list again", 3, dialogIs(4));
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key closes the list back to play (state 3) and opens it again. UP and
        // fire then choose the entry that leads to state 2, the main menu.
        Phone.awaitState(3, 3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the list", 3, dialogIs(4));
        Phone.press(Phone.UP);
        Phone.press('5');
        Phone.awaitState(2, 5);
    }

    @Test
    public void aWeaponRunningDryOffersAmmoThenTheWeaponMenu() throws Exception {
        fullGame(true);
        Phone.play(5);
        // One round left means the shot fired below empties the rifle. The soldier three tiles
        // above gives that shot a target, and the 300 ms pause gives it time to appear.
        Phone.hero().ammo[0] = 1;
        MainCanvas.spawnMonster("士兵", Phone.hero().tileX(), Phone.hero().tileY() - 3);
        Phone.pause(300);
        Phone.press('5');
        Phone.await("the out-of-ammo offer", 5, dialogIs(7));
        // Declining ammo leads to dialog 3, which asks whether to switch weapons. Accepting with
        // the left soft key returns to play with the weapon menu open, and the final right soft
        // key closes that menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("switch weapons?", 3, dialogIs(3));
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(3, 3);
        assertTrue((Boolean) Phone.get("weaponMenuOpen"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void pauseMenuThatAScriptOpensLeadsToTheCheatsThePlayAndTheMainMenu() throws Exception {
        fullGame(true);
        Phone.play(5);
        // Waits for register 15 to reach 2 so the mission's camera script has run before pause.scr
        // is loaded into the same runner.
        Phone.await("the mission's camera script to run", 5, new Phone.Cond() {
            public boolean holds() {
                return g().scriptRunner.registers[15] == 2;
            }
        });
        g().scriptRunner.loadScript("/script/pause.scr");
        // State 4 is the pause menu. The first entry opens the cheats list, DOWN then fire goes
        // back to play, and UP then fire goes to the main menu with menuIndex at 1.
        Phone.awaitState(4, 5);
        Phone.press('5');
        Phone.await("游戏秘技", 3, dialogIs(4));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(3, 3);
        g().scriptRunner.loadScript("/script/pause.scr");
        Phone.awaitState(4, 5);
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.awaitPlay();
        g().scriptRunner.loadScript("/script/pause.scr");
        Phone.awaitState(4, 5);
        Phone.press(Phone.UP);
        Phone.press('5');
        Phone.awaitState(2, 5);
        assertEquals("返回战场 offered", 1, g().menuIndex);
    }

    @Test
    public void purchaseRecordReadAtStartGivesWhatItCountsAsBought() throws Exception {
        Phone.toMenu();
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(saved);
        // Writes a ten-int save into Normandy so the menu entry below has a save to load.
        int[] progress = {5, 2, 100, 100, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < progress.length; i++) {
            out.writeInt(progress[i]);
        }
        RecordStore normandy = RecordStore.openRecordStore("Normandy", true);
        normandy.addRecord(saved.toByteArray(), 0, saved.size());
        normandy.closeRecordStore();
        // A 21-byte sms record with three item flags and credits of 2 in byte 17. The assertions
        // after loading show that these flags give invincibility, 999 rifle rounds and 9 air
        // strikes.
        byte[] record = new byte[21];
        record[2] = 1;
        record[3] = 1;
        record[9] = 1;
        record[17] = 2;
        RecordStore sms = RecordStore.openRecordStore("sms", true);
        // setRecord overwrites record 1 and throws if that record does not already exist in the
        // store.
        sms.setRecord(1, record, 0, record.length);
        sms.closeRecordStore();
        g().loadSmsRecord();
        assertEquals(2, g().credits);
        // DOWN and fire take the menu entry that loads the saved game.
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.awaitPlay();
        assertTrue("invincible", g().invincible);
        assertEquals("unlimited rifle", 999, Phone.hero().ammo[0]);
        assertEquals("air support", 9, Phone.hero().airAmmo);
        int hp = Phone.hero().health;
        // An invincible hero loses no HP to the shot.
        enemyShot(20);
        assertEquals(hp, Phone.hero().health);
        g().saveSmsRecord();
        sms = RecordStore.openRecordStore("sms", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sms.getRecord(1)));
        // Skips the 17 bytes before the credits byte.
        in.skip(17);
        assertEquals("credits kept", 2, in.readByte());
        sms.closeRecordStore();
    }
}
