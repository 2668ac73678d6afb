/*
 * Runs a map object whose behaviour depends on kind. Kind 0 moves the player onto itself when
 * triggered. Kinds 1, 2, 4, 5 and 6 run a timed fuse that spawns bullets and ends in state 3. Kind
 * 3 only animates, and kind 7 becomes a kind 0 when expired. The constructor offsets the spawn
 * point and picks the sprite for each kind, update advances the shared state field, draw picks a
 * frame from kind and state, touchesPlayer does the hit test, and expire takes the object out of
 * its list. Most steps read or write shared fields on MainCanvas.instance.
 */
import game.action.ActionResource;
import game.util.GameUtil;
import javax.microedition.lcdui.Graphics;

public final class Bomb extends PathMover {
    private ActionResource sprite;
    public int kind;
    /**
     * Counts down only while state is 2: above 40 it shows a countdown, from 40 to 1 it spawns
     * bullets, and at 0 the object moves to state 3.
     */
    public int fuseTimer;

    public Bomb(int kind, int x, int y) {
        this.kind = kind;
        // Loads this kind's effect before one of MainCanvas's effect sprites is taken in the
        // switch below.
        MainCanvas.instance.loadSceneEffect(this.kind);
        switch (this.kind) {
            case 0:
                this.x = x;
                this.y = y;
                this.sprite = MainCanvas.instance.clewFx;
                return;
            case 1:
                this.x = x + 22;
                this.y = y + 32;
                this.sprite = MainCanvas.instance.antennaFx;
                return;
            case 2:
                this.x = x + 36;
                this.y = y + 32;
                this.sprite = MainCanvas.instance.doorFx;
                return;
            case 3:
                // Kind 3 scales its coordinates by 16 instead of adding a pixel offset, so x = 5
                // gives 80, and it starts facing direction 0.
                this.x = x << 4;
                this.y = y << 4;
                this.direction = 0;
                this.sprite = MainCanvas.instance.decFx;
                return;
            case 4:
                this.x = x + 64;
                this.y = y + 93;
                this.sprite = MainCanvas.instance.fplaneFx;
                return;
            case 5:
                this.x = x + 28;
                this.y = y + 64;
                this.sprite = MainCanvas.instance.flakFx;
                return;
            case 6:
                this.x = x + 48;
                this.y = y + 80;
                this.sprite = MainCanvas.instance.submarineFx;
                return;
            case 7:
                this.x = x;
                this.y = y;
                this.sprite = MainCanvas.instance.clewFx;
                return;
            default:
        }
    }

    protected final void draw(Graphics g) {
        // Draws only while the screen position lies within -80..256 across and -80..288 down;
        // screenOffset shifts every frame vertically.
        int drawX = this.x - MainCanvas.mapView.scrollX;
        int drawY = this.y - MainCanvas.mapView.scrollY;
        if (((drawX >= -80) && (drawX <= 256)) && ((drawY >= -80) && (drawY <= 288))) {
            switch (this.kind) {
                case 0:
                    this.sprite.draw(0, g, drawX, drawY + MainCanvas.screenOffset);
                    return;
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                    // These kinds draw frame 0 until they reach state 3, then break out to draw
                    // frame 1 below, which kind 7 always uses.
                    if (this.state == 3) {
                        break;
                    }
                    this.sprite.draw(0, g, drawX, drawY + MainCanvas.screenOffset);
                    return;
                case 3:
                    // Kind 3 uses its direction as the frame index.
                    this.sprite.draw(this.direction, g, drawX, drawY + MainCanvas.screenOffset);
                    return;
                case 7:
                    break;
                default:
                    return;
            }
            this.sprite.draw(1, g, drawX, drawY + MainCanvas.screenOffset);
        }
    }

    protected final void update() {
        int drawX = this.x - MainCanvas.mapView.scrollX;
        int drawY = this.y - MainCanvas.mapView.scrollY;
        // Uses the same window as draw, but also runs in state 2 or 3, so a lit fuse keeps
        // counting while scrolled away; any other off-screen object drops to state 0 at the
        // bottom.
        if (((((drawX >= -80) && (drawX <= 256)) && ((drawY >= -80) && (drawY <= 288))) || (this.state == 2)) || (this.state == 3)) {
            switch (this.kind) {
                case 0:
                    this.sprite.play(0, -1);
                    this.shape = this.sprite.getSequence(0);
                    // State is recomputed from overlap on every update: 1 while touching the
                    // player, 0 otherwise.
                    if (collidesWith(MainCanvas.player)) {
                        this.state = 1;
                    } else {
                        this.state = 0;
                    }
                    if (this.state == 1) {
                        MainCanvas.instance.hintIndex = 0;
                        // With script register 15 at 2 on stage 3 and no tutorial step active
                        // (-1), touching triggers at once. The player is snapped onto this object
                        // and set to state 8, a timed mission with missionTimer 600 starts,
                        // tutorial step 10 begins, and the object expires.
                        if ((MainCanvas.instance.scriptRunner.registers[15] == 2) && (MainCanvas.instance.stage == 3) && (MainCanvas.instance.tutorialStep == -1)) {
                            MainCanvas.instance.tutorialStep = 10;
                            MainCanvas.instance.tutorialActive = true;
                            MainCanvas.clearKeys();
                            MainCanvas.player.x = this.x;
                            MainCanvas.player.y = this.y;
                            MainCanvas.player.setState(8);
                            MainCanvas.instance.timedMission = true;
                            MainCanvas.instance.missionTimer = 600;
                            expire();
                            MainCanvas.instance.hintIndex = -1;
                            return;
                        }
                        // Otherwise key code 2 triggers the same move; if tutorial step 10 is
                        // running, this ends it by jumping to step 99.
                        if (MainCanvas.isKeyDown(2)) {
                            MainCanvas.clearKeys();
                            MainCanvas.player.x = this.x;
                            MainCanvas.player.y = this.y;
                            MainCanvas.player.setState(8);
                            if (MainCanvas.instance.tutorialStep == 10) {
                                MainCanvas.instance.tutorialActive = false;
                                MainCanvas.instance.tutorialStep = 99;
                                MainCanvas.instance.timedMission = true;
                                MainCanvas.instance.missionTimer = 600;
                            }
                            expire();
                            MainCanvas.instance.hintIndex = -1;
                            return;
                        }
                    }
                    break;
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                    switch (this.state) {
                        case 0:
                        case 1:
                            this.sprite.play(0, -1);
                            this.shape = this.sprite.getSequence(0);
                            // Leaving resets to state 0. Overlap enters state 1 only while
                            // alertShown is false, so while any fuse shows its countdown, touching
                            // another does not open its prompt.
                            if (!collidesWith(MainCanvas.player)) {
                                this.state = 0;
                            } else if (!MainCanvas.instance.alertShown) {
                                this.state = 1;
                            }
                            // In state 1, with the player not already in state 7, hint 1 shows;
                            // key mask 131072 puts the player in state 7, clears the hint and
                            // advances tutorial step 8 to 9. Nothing here moves the object to
                            // state 2.
                            if ((this.state == 1) && (MainCanvas.player.state != 7)) {
                                MainCanvas.instance.hintIndex = 1;
                                if (MainCanvas.isKeyDown(131072)) {
                                    MainCanvas.clearKeys();
                                    MainCanvas.player.setState(7);
                                    MainCanvas.instance.hideMessage();
                                    MainCanvas.instance.hintIndex = -1;
                                    if (MainCanvas.instance.tutorialStep == 8) {
                                        MainCanvas.instance.tutorialStep = 9;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            break;
                        case 2:
                            this.sprite.play(0, -1);
                            this.shape = this.sprite.getSequence(0);
                            // Above 40 the timer only counts down and shows (fuseTimer - 40) / 20
                            // + 1 seconds: 100 gives 60 / 20 + 1 = 4 and 41 gives 0 + 1 = 1.
                            if (this.fuseTimer > 40) {
                                this.fuseTimer--;

                                MainCanvas.instance.alertShown = true;
                                MainCanvas.instance.alertText = (this.fuseTimer - 40) / 20 + 1 + "秒后爆破";
                                return;
                            } else if (this.fuseTimer > 0) {
                                // From 40 down to 1 the alert is hidden and alarm mode is raised
                                // for every kind but 2.
                                if (this.kind != 2) {
                                    MainCanvas.instance.alarmMode = true;
                                }
                                MainCanvas.instance.alertShown = false;
                                // A type-14 bullet spawns at 40, 30, 20 and 10, each at its own
                                // offset around the object, so there are four bursts per fuse.
                                switch (this.fuseTimer) {
                                    case 10:
                                        MainCanvas.instance.bullets.addElement(new Bullet(14, this.x, this.y - 32, 10, this.direction, 0, 0));
                                        break;
                                    case 20:
                                        MainCanvas.instance.bullets.addElement(new Bullet(14, this.x - 16, this.y - 24, 10, this.direction, 0, 0));
                                        break;
                                    case 30:
                                        MainCanvas.instance.bullets.addElement(new Bullet(14, this.x, this.y - 8, 10, this.direction, 0, 0));
                                        break;
                                    case 40:
                                        MainCanvas.instance.bullets.addElement(new Bullet(14, this.x + 16, this.y - 16, 10, this.direction, 0, 0));
                                        break;
                                }
                                this.fuseTimer--;
                                return;
                            } else {
                                // At 0 the alarm and alert clear, the object enters state 3 (drawn
                                // with frame 1 and ignored by touchesPlayer), and bombsLeft drops
                                // by one but never below zero.
                                MainCanvas.instance.alarmMode = false;
                                MainCanvas.instance.alertShown = false;
                                this.state = 3;
                                if (MainCanvas.instance.bombsLeft > 0) {
                                    MainCanvas.instance.bombsLeft--;
                                }
                            }
                            break;
                    }
                    return;
                case 3:
                    // Kind 3 only plays its animation and sets no shape; kind 7 matches no case
                    // and does nothing here.
                    this.sprite.play(this.direction, -1);
                    return;
            }
            return;
        }
        // An off-screen object in state 0 or 1 loses any touch state.
        this.state = 0;
    }

    protected final boolean touchesPlayer() {
        int drawX = this.x - MainCanvas.mapView.scrollX;
        int drawY = this.y - MainCanvas.mapView.scrollY;
        // Uses a narrower window than draw and update: -32..208 across, -32..240 down.
        if ((drawX >= -32) && (drawX <= 208) && (drawY >= -32) && (drawY <= 240)) {
            // Only kinds 2, 5 and 6 can hit the player, and only until they reach state 3.
            if (((this.kind != 2) && (this.kind != 5) && (this.kind != 6)) || (this.state == 3)) {
                return false;
            }
            // Sharing the player's tile counts as a hit without the box test.
            if ((tileX() == MainCanvas.player.tileX()) && (tileY() == MainCanvas.player.tileY())) {
                return true;
            }
            // bounds are packed as four 16-bit fields: x, y, width, height
            long bounds = this.shape.getNextBounds();
            // x comes from the top 16 bits through a sign-extending shift and y is cast to short,
            // so both offsets can be negative; width and height below are read unsigned.
            int bombX = ((int) (((bounds & ~0xFFFFFFFFFFFFL) >> 48))) + this.x + 8;
            int bombY = ((short) ((bounds & 281470681743360L) >> 32)) + this.y + 8;
            // The object's box is inset by 8 on every side, so a 48-wide box at offset 0 starts at
            // x + 8 and is 32 wide.
            int bombWidth = ((int) ((bounds & 4294901760L) >> 16)) - 16;
            int bombHeight = ((int) ((bounds & 65535L) >> 0)) - 16;
            // Without a player shape there is nothing to test, so no hit is reported.
            if (MainCanvas.player.shape != null) {
                bounds = MainCanvas.player.shape.getNextBounds();
                int heroX = ((int) (((bounds & ~0xFFFFFFFFFFFFL) >> 48))) + MainCanvas.player.x;
                int heroY = ((short) ((bounds & 281470681743360L) >> 32)) + MainCanvas.player.y;
                int heroWidth = (int) ((bounds & 4294901760L) >> 16);
                int heroHeight = (int) ((bounds & 65535L) >> 0);
                return GameUtil.intersects(bombX, bombY, bombWidth, bombHeight, heroX, heroY, heroWidth, heroHeight);

            }
            return false;
        }
        return false;

    }

    protected final void expire() {
        // Kinds 3 and 6 are removed from effects. Other kinds leave actors, and each removal from
        // actors also decrements actorIndex to match the shorter list.
        if ((this.kind == 3) || (this.kind == 6)) {
            MainCanvas.instance.effects.removeElement(this);
        } else if (this.kind == 7) {
            // Kind 7 removes itself and appends a kind 0 at the same point, since kind 0 keeps x
            // and y as given, so the actor count stays the same.
            MainCanvas.actors.removeElement(this);
            MainCanvas.actorIndex--;
            MainCanvas.actors.addElement(new Bomb(0, x, y));
        } else {
            MainCanvas.actors.removeElement(this);
            MainCanvas.actorIndex--;
        }
    }
}
