/*
 * Drives the running game through stages 4, 7, 8, 10, 11, 12, 14 and 19 with simulated key presses
 * through Phone, and asserts the hero state, ammunition, stage and message values the game
 * computes. Before each test, fullGameBought returns to the menu and sets the fields a bought full
 * game leaves. Each test then loads its stage with Phone.play. The helpers stageIs, plantChargeAt,
 * walkIntoSights and snipe supply shared wait conditions and key sequences; walkIntoSights returns
 * the monster that snipe then takes down. All tests share the one game through g() and the static
 * MainCanvas.actors list, so a value set in one step carries into the next.
 */
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Stages 4 to 19: each begins behind the stage-3 purchase check, with what a bought full game leaves. */
@RunWith(MidletRunner.class)
public class CampaignTest {
    /**
     * Returns MainCanvas.instance afresh on every call, so conditions polled later see the current
     * game.
     */
    private static MainCanvas g() {
        return Phone.game();
    }

    /**
     * Condition for Phone.await or Phone.walk that holds once the game's stage field equals the
     * number; tests use it to detect the switch to the next stage, e.g. stageIs(8) after walking
     * off the top of stage 7.
     */
    private static Phone.Cond stageIs(final int stage) {
        return new Phone.Cond() {
            public boolean holds() {
                return g().stage == stage;
            }
        };
    }

    /** Walks to the target up the given column and plants a charge there. */
    private static void plantChargeAt(final int column, String target) throws Exception {
        // LEFT is held until the hero's tile column equals the given one, failing after 5 seconds;
        // the key never turns right, so the column must lie to the left of where the stage puts
        // him.
        Phone.walk(Phone.LEFT, target + "'s column", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().tileX() == column;
            }
        });
        // Steps up in 300 ms holds, firing whenever something is in the sights, until a Bomb of
        // kind above 0 is in state 1; the target name only labels the failure message.
        Phone.advance(Phone.UP, target, Phone.touchingTarget());
        // A 200 ms hold of # starts planting; callers expect hero state 7 and one charge in
        // bombsLeft.
        Phone.hold('#', 200);
    }

    /** Credits 2 as the "sms" record holds them after the purchase, and the HP and lives a saved campaign carries. */
    @Before
    public void fullGameBought() throws Exception {
        Phone.toMenu();
        g().credits = 2;
        // moneySaved and lives are assigned after this call, so the save sees only the new credits
        // value.
        g().saveSmsRecord();
        g().moneySaved = 100;
        g().lives = 2;
    }

    /**
     * An ItemPickup of kind 4 placed on the hero is collected at once and opens the air-support
     * tutorial, which holds at step 11. * enters state 14 with a marker the arrows move, and 5
     * spends one charge and drops type-6 bullets. After the strike the hero is back in state 0,
     * and a later * toggles state 14 on and off without spending a charge.
     */
    @Test
    public void airSupportTutorialThenStarMarkerAndFiveDropTheBombs() throws Exception {
        Phone.play(4);
        MainCanvas.actors.addElement(new ItemPickup(4, Phone.hero().x, Phone.hero().y));
        Phone.awaitMessage("前方敌人火力猛");
        Phone.closeMessage();
        assertEquals("frozen until the strike", 11, g().tutorialStep);
        Phone.press('*');
        Phone.closeMessage();
        assertEquals(14, Phone.hero().state);
        // Saved so that a 300 ms hold of UP can be shown to lower aimY, moving the marker up the
        // screen.
        int aimY = Phone.hero().aimY;
        Phone.hold(Phone.UP, 300);
        assertTrue("the arrows move the marker", Phone.hero().aimY < aimY);
        Phone.press('5');
        assertEquals(2, Phone.hero().airAmmo);
        // countBullets(6) counts live bullets of type 6, which this test treats as the bombs.
        Phone.await("the bombs", 3, new Phone.Cond() {
            public boolean holds() {
                return g().countBullets(6) > 0;
            }
        });
        Phone.await("the strike to end", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().state == 0;
            }
        });
        Phone.awaitMessage("可随时按*或左");
        Phone.closeMessage();
        // Outside the tutorial, * opens the marker and a second * closes it; airAmmo staying at 2
        // shows that cancelling costs nothing.
        Phone.press('*');
        assertEquals(14, Phone.hero().state);
        Phone.press('*');
        assertEquals("* cancels", 0, Phone.hero().state);
        assertEquals(2, Phone.hero().airAmmo);
    }

    /** Walks with the key until a monster stands in the hero's sights, and returns it. */
    private static Monster walkIntoSights(int key) throws Exception {
        // Holds the key for up to 10 seconds until aimLocked is set.
        Phone.walk(key, "a monster in the sights", 10, new Phone.Cond() {
            public boolean holds() {
                return g().aimLocked;
            }
        });
        // Returns the first Monster in list order whose targeted flag is set, or null when none is
        // flagged.
        for (int i = 0; i < MainCanvas.actors.size(); i++) {
            Object a = MainCanvas.actors.elementAt(i);
            if (a instanceof Monster && ((Monster) a).targeted) {
                return (Monster) a;
            }
        }
        return null;
    }

    /** Opens the scope, moves it with the arrows onto the target, shoots, and waits for the target to fall. */
    private static void snipe(final Monster target) throws Exception {
        Phone.press('0');
        assertEquals("0 opens the scope", 13, Phone.hero().state);
        // The side is fixed from where the scope opens. If aimX is right of target.x, LEFT is held
        // until aimX <= target.x; otherwise RIGHT is held until aimX >= target.x - 8. For example,
        // aimX 40 and target.x 100 walk right until aimX reaches 92.
        final boolean left = Phone.hero().aimX > target.x;
        Phone.walk(left ? Phone.LEFT : Phone.RIGHT, "the scope over the target's column", 5, new Phone.Cond() {
            public boolean holds() {
                return left ? Phone.hero().aimX <= target.x : Phone.hero().aimX >= target.x - 8;
            }
        });
        // Only UP is used, so the scope must open below the target; it stops once aimY is within 4
        // pixels below target.y.
        Phone.walk(Phone.UP, "the scope over the target", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().aimY <= target.y + 4;
            }
        });
        // specials[2] is the round count that one shot must lower by exactly one.
        int ammo = Phone.hero().specials[2];
        Phone.press('5');
        assertEquals(ammo - 1, Phone.hero().specials[2]);
        // The target counts as down in state 5 or once it is removed from actors, whichever the
        // game does first.
        Phone.await("the target to fall", 5, new Phone.Cond() {
            public boolean holds() {
                return target.state == 5 || !MainCanvas.actors.contains(target);
            }
        });
        Phone.press('0');
        assertEquals("0 closes it", 0, Phone.hero().state);
        assertFalse("unseen", g().detected);
    }

    /**
     * Checks the map's sight blocking between two pixel points straight down, then finds the
     * sentry up the first corridor. The scope is swung left for 700 ms to a blocked sight, where 5
     * only shows a message and spends no round. After closing it, snipe opens the scope afresh. In
     * stage 8, the monster in tile column 3 is re-pathed to tile (9,19), and every step of the
     * path must be free.
     */
    @Test
    public void sniperScopeShootsWhereTheSightIsClearAndStageSevenEndsAtTheTop() throws Exception {
        Phone.play(7);
        assertFalse("a sight straight down crosses the sight-blocking tiles", MainCanvas.mapView.hasLineOfSight(56, 392, 56, 472));
        Monster sentry = walkIntoSights(Phone.UP);
        assertEquals("the map's sentry", Monster.findIndex("士兵"), sentry.kind);
        // A distance above 100 is taken as outside the sentry's view.
        assertTrue("out of its sight", sentry.distance > 100);
        Phone.press('0');
        Phone.hold(Phone.LEFT, 700);
        int ammo = Phone.hero().specials[2];
        Phone.press('5');
        Phone.awaitMessage("视线被遮挡");
        Phone.closeMessage();
        assertEquals(ammo, Phone.hero().specials[2]);
        // Closing the scope here lets snipe's first 0 open it, so its state-13 assert holds.
        Phone.press('0');
        snipe(sentry);
        Phone.walk(Phone.RIGHT, "the right wall", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().x >= 148;
            }
        });
        Phone.walk(Phone.UP, "stage 7's end at the top, past the other sentry", 15, stageIs(8));
        Phone.awaitPlay();
        Monster first = null;
        // Keeps the last Monster found in tile column 3, and the test treats it as the officer.
        for (int i = 0; i < MainCanvas.actors.size(); i++) {
            if (MainCanvas.actors.elementAt(i) instanceof Monster && ((Monster) MainCanvas.actors.elementAt(i)).tileX() == 3) {
                first = (Monster) MainCanvas.actors.elementAt(i);
            }
        }
        final Monster officer = first;
        // Clearing path first lets the wait below see only the path that moveNamed computes.
        officer.path = null;
        MainCanvas.moveNamed("军官", 9, 19);
        Phone.await("the officer's path across, past the sentry's post", 5, new Phone.Cond() {
            public boolean holds() {
                return officer.path != null;
            }
        });
        for (int i = 0; i < officer.path.length; i++) {
            // Each entry packs the second moveNamed coordinate in the high 16 bits and the first
            // in the low 16, and << 2 turns a tile into a collision-grid index, four cells per
            // tile; (19 << 16) + 9 checks grid cell [76][36], and 0 means free.
            assertEquals("a free tile", 0, MainCanvas.mapView.collisionGrid[(officer.path[i] >> 16) << 2][(officer.path[i] & 0xFFFF) << 2]);
        }
        // The last step must be the requested tile, packed as 19 * 65536 + 9 = 1245193.
        assertEquals((19 << 16) + 9, officer.path[officer.path.length - 1]);
    }

    /**
     * Walking up until detected shows the failure message, and 5 restarts stage 8 with both
     * officers and both sentries back. The test snipes the sentry ahead, walks left to pixel x 64
     * to pass its post, then snipes the next two targets in the sights, each checked to be an
     * officer. With no officer left, stage 9 must start within 10 seconds.
     */
    @Test
    public void sentryThatSeesTheHeroFailsTheMissionAndFiveRestartsIt() throws Exception {
        Phone.play(8);
        Phone.walk(Phone.UP, "the sentry ahead to see the hero", 20, new Phone.Cond() {
            public boolean holds() {
                return g().detected;
            }
        });
        Phone.awaitMessage("你被哨兵发现");
        Phone.press('5');
        Phone.awaitPlay();
        assertEquals(8, g().stage);
        assertEquals("the map's two officers again", 2, Phone.count("军官"));
        assertEquals("and its two sentries", 2, Phone.count("士兵"));
        snipe(walkIntoSights(Phone.UP));
        Phone.walk(Phone.LEFT, "the way round the sentry's post", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.hero().x <= 64;
            }
        });
        for (int officer = 0; officer < 2; officer++) {
            Monster target = walkIntoSights(Phone.UP);
            assertEquals(Monster.findIndex("军官"), target.kind);
            snipe(target);
        }
        Phone.await("stage 8 to end with no officer left", 10, stageIs(9));
    }

    @Test
    public void flakGunChargeEndsStageTen() throws Exception {
        Phone.play(10);
        assertEquals(1, g().bombsLeft);
        plantChargeAt(4, "the flak gun");
        assertEquals("planting", 7, Phone.hero().state);
        Phone.await("stage 10 to end", 20, stageIs(11));
    }

    /**
     * Stage 11 starts the hero in state 9, where the arrows move his x as a crosshair. Once planes
     * appear, 5 fires. The wait pins the hero 12 pixels below the last added actor on every 50 ms
     * poll, so the crosshair follows it until it leaves actors or reaches state 5. A low
     * missionTimer then lets the stage's time run out inside the wait.
     */
    @Test
    public void antiAircraftGunShootsPlanesDownAndStageElevenEndsOnTime() throws Exception {
        Phone.play(11);
        assertEquals(9, Phone.hero().state);
        int x = Phone.hero().x;
        Phone.hold(Phone.LEFT, 300);
        assertTrue("the arrows move the crosshair", Phone.hero().x < x);
        Phone.await("planes", 10, new Phone.Cond() {
            public boolean holds() {
                return Phone.count("战斗机") > 0;
            }
        });
        Phone.press('5');
        // The last actor added is taken to be a plane, because planes have just appeared.
        final Monster plane = (Monster) MainCanvas.actors.elementAt(MainCanvas.actors.size() - 1);
        Phone.await("a plane shot down", 10, new Phone.Cond() {
            public boolean holds() {
                Phone.hero().x = plane.x;
                Phone.hero().y = plane.y + 12;
                return !MainCanvas.actors.contains(plane) || plane.state == 5;
            }
        });
        g().missionTimer = 20;
        Phone.await("stage 11 to end", 10, stageIs(12));
    }

    /**
     * The bomber is hero state 12, and LEFT changes its direction from 0. The last Prop in actors
     * is taken as the tank. Each run places the hero 24 pixels below it and presses 5, then waits
     * for smokeTimer to reach 0.
     */
    @Test
    public void bomberSteersAndBombsTheParkedTanksWhileMissilesHitIt() throws Exception {
        Phone.play(12);
        assertEquals(12, Phone.hero().state);
        Phone.hold(Phone.LEFT, 300);
        assertTrue("the arrows steer", Phone.hero().direction != 0);
        Phone.hold(Phone.UP, 600);
        Prop tank = null;
        for (int i = 0; i < MainCanvas.actors.size(); i++) {
            if (MainCanvas.actors.elementAt(i) instanceof Prop) {
                tank = (Prop) MainCanvas.actors.elementAt(i);
            }
        }
        // At most ten runs, stopping early once bombsLeft reaches 0; the assert after the loop
        // fails if ten were not enough.
        for (int run = 0; run < 10 && g().bombsLeft > 0; run++) {
            Phone.hero().x = tank.x;
            Phone.hero().y = tank.y + 24;
            Phone.press('5');
            Phone.await("the bombing run", 5, new Phone.Cond() {
                public boolean holds() throws Exception {
                    // Any message box a run opens is closed while polling, so the wait can
                    // continue.
                    if (((Boolean) Phone.get("messageOpen")).booleanValue()) {
                        Phone.closeMessage();
                    }
                    return g().smokeTimer == 0;
                }
            });
        }
        assertEquals("the tank is bombed", 0, g().bombsLeft);
        final int hp = Phone.hero().health;
        Phone.await("the rocket troopers' missiles to hit the plane", 15, new Phone.Cond() {
            public boolean holds() throws Exception {
                if (((Boolean) Phone.get("messageOpen")).booleanValue()) {
                    Phone.closeMessage();
                }
                // The plane must lose at least 30; for example, health 100 must fall to 70 or
                // below.
                return Phone.hero().health <= hp - 30;
            }
        });
        if (((Boolean) Phone.get("messageOpen")).booleanValue()) {
            Phone.closeMessage();
        }
        // Moving the hero to pixel y 40 puts him at the top, where stage 12 ends.
        Phone.hero().y = 40;
        Phone.await("stage 12 to end at the top", 10, stageIs(13));
    }

    /**
     * The tank starts at direction 0, and UP lowers its y. One press of 5 leaves exactly one
     * type-12 bullet. A soldier is spawned two tiles ahead, and the drive ends once one soldier is
     * counted. Then advance runs until stage 15.
     */
    @Test
    public void tankDrivesFiresShellsAndRunsOverInfantry() throws Exception {
        Phone.play(14);
        assertEquals(0, Phone.hero().direction);
        int y = Phone.hero().y;
        Phone.hold(Phone.UP, 500);
        assertTrue("drives", Phone.hero().y < y);
        Phone.press('5');
        assertEquals("a shell", 1, g().countBullets(12));
        MainCanvas.spawnMonster("士兵", Phone.hero().tileX(), Phone.hero().tileY() - 2);
        Phone.walk(Phone.UP, "the soldier run over", 5, new Phone.Cond() {
            public boolean holds() {
                return Phone.count("士兵") == 1;
            }
        });
        Phone.advance(Phone.UP, "stage 14's end at the top", stageIs(15));
    }

    @Test
    public void stageNineteenEndsInTheEndingAndTheContinueScreen() throws Exception {
        Phone.play(19);
        assertEquals(1, g().bombsLeft);
        plantChargeAt(4, "the door");
        Phone.await("the ending", 20, new Phone.Cond() {
            public boolean holds() {
                // Either state ends this wait, so a state 10 passed between polls is not missed;
                // awaitState then requires state 20, and the right soft key must lead to the menu,
                // state 2.
                return g().state == 10 || g().state == 20;
            }
        });
        Phone.awaitState(20, 5);
        assertTrue(((String) Phone.get("gameUrl")).startsWith("http://localhost"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(2, 5);
    }
}
