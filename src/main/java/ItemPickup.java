/*
 * A collectible animates while inside the view window and, once the player overlaps it, applies an
 * effect chosen by kind and then removes itself from actors. applyEffect restores health, adds
 * ammunition, or grants air support or special items. On certain stages it also shows a message
 * and sets tutorial fields on MainCanvas.instance.
 */
import game.util.GameUtil;
import javax.microedition.lcdui.Graphics;

public final class ItemPickup extends PathMover {
    public int kind;

    public ItemPickup(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    protected final void draw(Graphics g) {
        // Hidden during alarm mode, but update still runs, so the item can be picked up unseen.
        if (MainCanvas.instance.alarmMode) {
            return;
        }
        int screenX = this.x - MainCanvas.mapView.scrollX;
        int screenY = this.y - MainCanvas.mapView.scrollY;
        if ((screenX >= -32 && screenX <= 208) && (screenY >= -32) && (screenY <= 240)) {
            MainCanvas.instance.goodsFx.draw(this.kind, g, screenX, screenY + MainCanvas.screenOffset);
        }
    }

    protected final void update() {
        int screenX = this.x - MainCanvas.mapView.scrollX;
        int screenY = this.y - MainCanvas.mapView.scrollY;
        if ((screenX >= -32 && screenX <= 208) && (screenY >= -32) && (screenY <= 240)) {
            MainCanvas.instance.goodsFx.play(this.kind, -1);
            // The collision test just below needs this frame's shape, so the shape is refreshed
            // first.
            this.shape = MainCanvas.instance.goodsFx.getSequence(this.kind);
            if (this.collidesWith(MainCanvas.player)) {
                // The effect is applied before removal; an unknown kind applies nothing but is
                // still removed.
                this.applyEffect();
                this.removeSelf();
            }
        }

    }

    private void applyEffect() {
        switch (this.kind) {
            case 0:
                MainCanvas.player.heal(60);
                MainCanvas.instance.showMessage("血量得到补充", 4);
                return;
            case 1:
                MainCanvas.player.heal(20);
                // Kind 1 shows its message only at hint step 3, which it advances to 4.
                if (MainCanvas.instance.hintStep == 3) {
                    MainCanvas.instance.hintStep = 4;
                    MainCanvas.instance.showMessage("血量得到补充", 4);
                    return;
                }
                return;
            case 2:
                // Kinds 2 and 3 differ only in amount, 60 against 30, with the slot picked by
                // GameUtil.randomInt(1, 2).
                MainCanvas.player.addAmmo(GameUtil.randomInt(1, 2), 60);
                return;
            case 3:
                MainCanvas.player.addAmmo(GameUtil.randomInt(1, 2), 30);
                return;
            case 4:
                MainCanvas.player.addAirSupport();
                // On stage 4 air support also starts tutorial step 11 and clears newWeaponPending.
                if (MainCanvas.instance.stage == 4) {
                    MainCanvas.instance.tutorialStep = 11;
                    MainCanvas.instance.tutorialActive = true;
                    MainCanvas.instance.showMessage("前方敌人火力猛烈，按*或左软呼叫空中支援", 3);
                    MainCanvas.instance.newWeaponPending = false;
                    return;
                }
                return;
            case 5:
                MainCanvas.player.addSpecial(0);
                // On stage 1 the special item starts tutorial step 12 and resets the player's
                // shotCooldown to 0.
                if (MainCanvas.instance.stage == 1) {
                    MainCanvas.instance.showMessage("获得手雷，按0可投掷，长按0可蓄力", 3);
                    MainCanvas.instance.tutorialStep = 12;
                    MainCanvas.instance.tutorialActive = true;
                    MainCanvas.instance.newWeaponPending = false;
                    MainCanvas.player.shotCooldown = 0;
                    return;
                }
                return;
            case 6:
                MainCanvas.player.addAmmo(0, 60);
                return;
            case 7:
                MainCanvas.player.addAmmo(1, 60);
                // Kinds 7 and 8 fill slots 1 and 2 with 60 each, and show their message only on
                // stages 0 and 2 respectively.
                if (MainCanvas.instance.stage == 0) {
                    MainCanvas.instance.showMessage("你已经装备冲锋枪，可随时按左软键切换军械", 3);
                    MainCanvas.instance.newWeaponPending = false;
                    return;
                }
                return;
            case 8:
                MainCanvas.player.addAmmo(2, 60);
                if (MainCanvas.instance.stage == 2) {
                    MainCanvas.instance.showMessage("获得轻机枪，长按5连续射击，已经自动装备，可按左软键切换", 3);
                    MainCanvas.instance.newWeaponPending = false;
                    return;
                }
                return;
            case 9:
                MainCanvas.player.addSpecial(1);
                return;
        }
    }

    private void removeSelf() {
        // actorIndex is decremented to match the one-element shrink of actors.
        MainCanvas.actors.removeElement(this);
        --MainCanvas.actorIndex;
    }

    protected final boolean touchesPlayer() {
        return false;
    }

}
