/*
 * Loads stages through the running game and checks what each one places, counting by class in the
 * shared MainCanvas.actors vector. One test follows a new campaign from the menu through the
 * briefing and loading into stage 0. The other saves credits of 2 before playing all twenty
 * stages, then checks the player's start tile, the demolition targets and that enemies appear.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class StageTest {
    /**
     * isInstance also counts subclasses of the given kind.
     */
    private static int count(Class kind) {
        int n = 0;
        for (int i = 0; i < MainCanvas.actors.size(); i++) {
            if (kind.isInstance(MainCanvas.actors.elementAt(i))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void newCampaignGoesThroughTheBriefingAndLoadingIntoStageZero() throws Exception {
        Phone.toMenu();
        Phone.press('5');
        Phone.awaitState(3, 30);
        assertEquals(0, Phone.game().stage);
        assertNotNull("the landing craft", Phone.game().boss);
        assertEquals("three soldiers and three drums", 6, count(Monster.class));
        assertEquals("two crates", 2, count(MapItem.class));
    }

    /** Demolition targets each map holds; stage 11 has no map and keeps the count it had. */
    private static final int[] TARGETS = {0, 1, 0, 1, 0, 0, 0, 0, 0, 2, 1, -1, 1, 1, 0, 0, 0, 0, 0, 1};

    @Test
    public void everyStageLoadsIntoPlayWithThePlayerPlacedAndTheMapSpawned() throws Exception {
        Phone.toMenu();
        // Saving credits of 2 gives the sms record a bought game before every stage is played.
        Phone.game().credits = 2;
        Phone.game().saveSmsRecord();
        for (int stage = 0; stage < 20; stage++) {
            Phone.play(stage);
            MainCanvas g = Phone.game();
            assertEquals(stage, g.stage);
            // startData[3] holds the start tile column the player must stand on.
            assertEquals("player on the start tile in stage " + stage, g.startData[3], MainCanvas.player.tileX());
            // A -1 entry skips the target check, as it does for stage 11.
            if (TARGETS[stage] >= 0) {
                assertEquals("targets in stage " + stage, TARGETS[stage], g.bombsLeft);
            }
            // Enemies can appear after loading ends, so this polls for up to 10 rather than
            // counting at once.
            Phone.await("enemies in stage " + stage, 10, new Phone.Cond() {
                public boolean holds() {
                    return count(Monster.class) > 0;
                }
            });
        }
    }
}
