/*
 * Runs stages 0 to 3, 5 and 6 in the running game with Phone key presses. The tests cover tutorial
 * steps, movement and the camera, firing and grenades, pickups, charges, the weapon menu, saving
 * and resuming, and the stage-3 purchase check. Each test starts its stage with Phone.play, then
 * waits on tutorialStep, stage, state or actor counts that the game updates on its own thread.
 * step and the local advance wrap those waits. Tests write hero and game fields directly to reach
 * a case faster than play would.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class PlayTest {
    private static MainCanvas g() {
        return Phone.game();
    }

    /**
     * Holds when tutorialStep equals the number, so each tutorial walk releases its key as soon as
     * the game moves to that step.
     */
    private static Phone.Cond step(final int step) {
        return new Phone.Cond() {
            public boolean holds() {
                return g().tutorialStep == step;
            }
        };
    }

    /**
     * The landing craft alone brings the hero to tile (12,41), which marks step 1, and holding
     * LEFT there must not move him. Steps 2 to 5 come from walking with UP, 4, DOWN and 6 in turn.
     * Step 6 needs 5 pressed until the drums are shot. He then walks to row 27 for step 8, takes
     * the SMG in column 6, and advances to rows 10 and 1, where state 8 comes with stage 1 next.
     */
    @Test
    public void stageZeroLandsTheHeroAndRunsTheTutorial() throws Exception {
        Phone.play(0);
        Phone.await("the landing craft to walk the hero to (12,41)", 30, step(1));
        assertEquals(12, Phone.hero().tileX());
        assertEquals(41, Phone.hero().tileY());
        Phone.closeMessage();
        Phone.hold(Phone.LEFT, 500);
        assertEquals("only the asked direction moves the hero", 12, Phone.hero().tileX());
        Phone.walk(Phone.UP, "step 2", 10, step(2));
        Phone.closeMessage();
        Phone.walk('4', "step 3", 10, step(3));
        Phone.closeMessage();
        Phone.walk(Phone.DOWN, "step 4", 10, step(4));
        Phone.closeMessage();
        Phone.walk('6', "step 5", 10, step(5));
        Phone.closeMessage();
        // Closing step 5's message is expected to move the tutorial on to 6 at once.
        assertEquals(6, g().tutorialStep);
        // Presses 5 at most 60 times and stops as soon as the step changes.
        for (int i = 0; i < 60 && g().tutorialStep == 6; i++) {
            Phone.press('5');
        }
        assertEquals("the drums are shot", 7, g().tutorialStep);
        Phone.closeMessage();
        Phone.walk(Phone.UP, "weapon1.scr at row 27", 20, step(8));
        Phone.press('5');
        Phone.walk(Phone.LEFT, "the SMG's column", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().tileX() == 6;
            }
        });
        advance(10);
        Phone.awaitMessage("你已经装备冲锋");
        Phone.closeMessage();
        advance(1);
        Phone.awaitState(8, 10);
        assertEquals("stage 0 ends at the top", 1, g().stage);
    }

    /**
     * Steps UP through Phone.advance, at most 80 steps of 300 ms, firing at anything in the
     * sights, until the hero's tile row is at or above the given one.
     */
    private static void advance(final int row) throws Exception {
        Phone.advance(Phone.UP, "row " + row, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().tileY() <= row;
            }
        });
    }

    /**
     * Records the start position and scroll; 8 must raise y, 3 must raise x, and UP is held until
     * scrollY drops below its start. Holding 4 for 3 seconds must leave him in tile column 1, next
     * to the wall.
     */
    @Test
    public void heroMovesInEightDirectionsWallsStopHimAndTheCameraFollows() throws Exception {
        Phone.play(5);
        final int x = Phone.hero().x, y = Phone.hero().y, scroll = MainCanvas.mapView.scrollY;
        Phone.hold('8', 500);
        assertTrue("down", Phone.hero().y > y);
        Phone.hold('3', 500);
        assertTrue("up-right", Phone.hero().x > x);
        Phone.walk(Phone.UP, "the camera to follow", 10, new Phone.Cond() {
            public boolean holds() {
                return MainCanvas.mapView.scrollY < scroll;
            }
        });
        Phone.hold('4', 3000);
        assertEquals("the wall in column 0 stops him", 1, Phone.hero().tileX());
    }

    /**
     * The two enemy kinds are counted together and start at 2. The loop fires while aimLocked and
     * otherwise steps up 200 ms, at most 60 times, until the sum drops.
     */
    @Test
    public void fireHitsTheNearestEnemyInFrontUntilItDies() throws Exception {
        Phone.play(5);
        for (int i = 0; i < 60 && Phone.count("士兵") + Phone.count("党卫军") == 2; i++) {
            if (g().aimLocked) {
                Phone.press('5');
            } else {
                Phone.hold(Phone.UP, 200);
            }
        }
        assertEquals("an enemy died", 1, Phone.count("士兵") + Phone.count("党卫军"));
    }

    /**
     * With 3 grenades and weaponType 0, eight drums are lined up in column 5, rows 19 to 26. A 300
     * ms hold of 0 must throw a type-2 bullet, leaving 2 grenades, and its blast must remove at
     * least one drum.
     */
    @Test
    public void grenadeChargesWhileZeroIsHeldAndItsBlastHurtsWhatItCovers() throws Exception {
        Phone.play(5);
        Phone.hero().specials[0] = 3;
        Phone.hero().weaponType = 0;
        for (int row = 19; row < 27; row++) {
            MainCanvas.spawnMonster("油桶", 5, row);
        }
        Phone.hold('0', 300);
        Phone.await("the throw", 3, new Phone.Cond() {
            public boolean holds() {
                return g().countBullets(2) > 0;
            }
        });
        assertEquals(2, Phone.hero().specials[0]);
        Phone.await("the blast to take drums", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.count("油桶") < 8;
            }
        });
    }

    /**
     * Each pickup is dropped on the hero, so he takes it at once, and its wait ends when it leaves
     * actors. Health starts at 10, so the asserted 70 shows the medkit's effect. The other kinds
     * are checked only by the totals after the loop, and these asserts use at least because the
     * hero may already hold some.
     */
    @Test
    public void pickupsGiveTheirEffectAndSayIt() throws Exception {
        Phone.play(5);
        int[] kinds = {0, 6, 7, 8, 5, 4};
        Phone.hero().health = 10;
        for (int i = 0; i < kinds.length; i++) {
            final ItemPickup item = new ItemPickup(kinds[i], Phone.hero().x, Phone.hero().y);
            MainCanvas.actors.addElement(item);
            Phone.await("pickup " + kinds[i], 3, new Phone.Cond() {
                public boolean holds() {
                    return !MainCanvas.actors.contains(item);
                }
            });
            if (i == 0) {
                Phone.awaitMessage("血量得到补充");
                assertEquals("medkit", 70, Phone.hero().health);
            }
        }
        assertTrue("SMG", Phone.hero().ammo[1] >= 60);
        assertTrue("LMG", Phone.hero().ammo[2] >= 60);
        assertTrue("grenades", Phone.hero().specials[0] >= 6);
        assertTrue("air support", Phone.hero().airAmmo >= 3);
    }

    /**
     * Stage 1 starts with one charge, and # plants it at once (state 7, step 9). After the fuse
     * alert, the hero moves up for a second, and the blast must bring bombsLeft to 0. At row 38
     * the weapon script's text box opens. Column 7 and row 19 then give the grenades at step 12,
     * and the first throw must move to step 13.
     */
    @Test
    public void stageOneChargeAndGrenadeTutorialsWithTheWeaponScriptText() throws Exception {
        Phone.play(1);
        assertEquals(1, g().bombsLeft);
        Phone.hold('#', 200);
        assertEquals("planting", 7, Phone.hero().state);
        assertEquals(9, g().tutorialStep);
        Phone.closeMessage();
        Phone.await("the fuse countdown", 10, new Phone.Cond() {
            public boolean holds() {
                return g().alertShown;
            }
        });
        assertTrue(g().alertText.endsWith("秒后爆破"));
        Phone.hold(Phone.UP, 1000);
        Phone.await("the blast", 15, new Phone.Cond() {
            public boolean holds() {
                return g().bombsLeft == 0;
            }
        });
        advance(38);
        Phone.await("weapon2.scr's text", 3, new Phone.Cond() {
            public boolean holds() {
                return g().scrollActive;
            }
        });
        int y = Phone.hero().y;
        Phone.hold('2', 300);
        // An unchanged y after holding 2 shows movement is held while scrollActive is set.
        assertEquals("the world waits while the text shows", y, Phone.hero().y);
        Phone.press('5');
        Phone.await("the text box to close", 3, new Phone.Cond() {
            public boolean holds() {
                return !g().scrollActive;
            }
        });
        Phone.walk(Phone.RIGHT, "the grenades' column", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().tileX() == 7;
            }
        });
        advance(19);
        Phone.awaitMessage("获得手雷");
        assertEquals(12, g().tutorialStep);
        Phone.closeMessage();
        Phone.hold('0', 300);
        assertEquals("the first throw ends the tutorial", 13, g().tutorialStep);
    }

    /**
     * Credits 0 makes the final purchase fail. The gunner is shot from range, and the charge
     * planted to the right starts the mission when register 15 reaches 2. Walking up in column 5
     * mounts the gun (state 8) with missionTimer above 550. A bullet 20 pixels below the hero, at
     * 1 health and 1 life, brings him down; he rises with 0 lives, and 0 remounts.
     */
    @Test
    public void stageThreeEndsAtTheMachineGunThenThePurchaseCheckHolds() throws Exception {
        Phone.play(3);
        g().credits = 0;
        Phone.walk(Phone.UP, "the gunner in range", 10, new Phone.Cond() {
            public boolean holds() {
                return g().aimLocked;
            }
        });
        for (int i = 0; i < 60 && Phone.count("重机枪") > 0; i++) {
            Phone.press('5');
        }
        assertEquals("the gunner is shot", 0, Phone.count("重机枪"));
        Phone.walk(Phone.RIGHT, "the charge target", 10, Phone.touchingTarget());
        Phone.hold('#', 200);
        Phone.await("the mission to start", 15, new Phone.Cond() {
            public boolean holds() {
                return g().scriptRunner.registers[15] == 2;
            }
        });
        Phone.walk(Phone.LEFT, "the gun's column", 10, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().tileX() == 5;
            }
        });
        Phone.walk(Phone.UP, "the machine gun to mount", 15, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().state == 8;
            }
        });
        assertTrue("30 s at the gun", g().missionTimer > 550);
        int dir = Phone.hero().direction;
        Phone.hold('4', 200);
        assertTrue("4 sweeps", Phone.hero().direction != dir);
        int shots = g().bullets.size();
        Phone.press('5');
        assertTrue("5 fires", g().bullets.size() > shots);
        // Credits are raised only for the fall and set back to 0 before the timer ends, so the
        // offer still appears.
        g().credits = 2;
        g().lives = 1;
        Phone.hero().health = 1;
        g().bullets.addElement(new Bullet(1, Phone.hero().x, Phone.hero().y + 20, 10, 0, 1, 0));
        Phone.awaitMessage("按0使用或放");
        Phone.closeMessage();
        Phone.await("the hero to fall at the gun and get up", 10, new Phone.Cond() {
            public boolean holds() {
                return g().lives == 0 && Phone.hero().state == 0;
            }
        });
        Phone.hold('0', 200);
        assertEquals("the gun he fell at stands to be manned again", 8, Phone.hero().state);
        g().credits = 0;
        g().missionTimer = 20;
        Phone.awaitState(21, 15);
        // dialogKind 1 is the offer; pressing 5 with credits 0 must turn it into kind 2 and show
        // the failure message, and the left soft key then returns to the menu with stage 3 kept.
        assertEquals("the full-game offer", 1, ((Integer) Phone.get("dialogKind")).intValue());
        Phone.press('5');
        Phone.await("the unpaid answer", 5, new Phone.Cond() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.get("dialogKind")).intValue() == 2;
            }
        });
        Phone.awaitMessage("购买失败");
        Phone.closeMessage();
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(2, 5);
        assertEquals(3, g().stage);
        assertEquals(0, g().credits);
    }

    /**
     * ammo[1] 60 gives the SMG rounds, so DOWN and 5 in the menu opened by the left soft key equip
     * weapon 1 and close it. After a 1.2 s pause, the menu is reopened, UP is moved, and the right
     * soft key closes it with the weapon unchanged.
     */
    @Test
    public void weaponMenuEquipsTheChosenWeaponAndASoftKeyClosesIt() throws Exception {
        Phone.play(5);
        Phone.hero().ammo[1] = 60;
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get("weaponMenuOpen"));
        Phone.press(Phone.DOWN);
        Phone.press('5');
        assertEquals("the SMG", 1, Phone.hero().weapon);
        assertFalse((Boolean) Phone.get("weaponMenuOpen"));
        Phone.pause(1200);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get("weaponMenuOpen"));
        assertEquals(1, Phone.hero().weapon);
    }

    /**
     * The LMG walk ends once ammo[2] is non-negative. A soldier spawned in the hero's column at
     * row 0 keeps stage 2 going at the top for 500 ms, and 5 is pressed until it changes. Record 1
     * of the Normandy store must then begin with the int 3, the next stage.
     */
    @Test
    public void stageTwoEndsAtTheTopOnceNoEnemyIsLeftAndSavesTheNextStage() throws Exception {
        Phone.play(2);
        Phone.awaitMessage("敌机即将来袭");
        Phone.closeMessage();
        Phone.walk(Phone.UP, "the light machine gun", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().ammo[2] >= 0;
            }
        });
        Phone.awaitMessage("获得轻机枪");
        Phone.closeMessage();
        advance(3);
        MainCanvas.spawnMonster("士兵", Phone.hero().tileX(), 0);
        Phone.walk(Phone.UP, "the top", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().tileY() < 2;
            }
        });
        Phone.pause(500);
        assertEquals("an enemy in sight is left", 2, g().stage);
        for (int i = 0; i < 30 && g().stage == 2; i++) {
            Phone.press('5');
        }
        Phone.awaitState(8, 10);
        assertEquals(3, g().stage);
        javax.microedition.rms.RecordStore record = javax.microedition.rms.RecordStore.openRecordStore("Normandy", false);
        assertEquals("saved", 3, new java.io.DataInputStream(new java.io.ByteArrayInputStream(record.getRecord(1))).readInt());
        record.closeRecordStore();
        Phone.awaitState(3, 20);
    }

    /**
     * After nextStage(6), the hero is moved 16 pixels. The right soft key opens the menu at index
     * 1, and 5 must resume with that x. From the menu with stage set to 0, DOWN and 5 must load
     * the saved stage, 6.
     */
    @Test
    public void historyReplayLoadsTheSaveAndReturnToBattlefieldResumes() throws Exception {
        Phone.play(5);
        g().nextStage(6);
        Phone.awaitPlay();
        Phone.hero().x += 16;
        int x = Phone.hero().x;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(2, 5);
        assertEquals("返回战场 offered", 1, g().menuIndex);
        Phone.press('5');
        Phone.awaitState(3, 5);
        assertEquals("resumed where it was left", x, Phone.hero().x);
        Phone.toMenu();
        g().stage = 0;
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.awaitState(3, 20);
        assertEquals("the saved stage", 6, g().stage);
    }
}
