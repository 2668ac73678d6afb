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
        if (MainCanvas.player.hideWorld) {
            return;
        }
        int screenX = this.x - MainCanvas.view.scrollX;
        int screenY = this.y - MainCanvas.view.scrollY;
        int n = ((screenX >= -32 && screenX <= 208) && (screenY >= -32) && (screenY <= 240)) ? 1 : 0;
        if (n != 0) {
            MainCanvas.player.itemSprites.draw(this.kind, g, screenX, screenY + MainCanvas.yOffset);
        }
    }

    protected final void update() {
        int n;
        int screenX = this.x - MainCanvas.view.scrollX;
        int screenY = this.y - MainCanvas.view.scrollY;
        n = ((((screenX >= -32) && (screenX <= 208)) && (screenY >= -32) ? 1 : 0) & ((screenY <= 240) ? 1 : 0)) != 0 ? 1 : 0;
        if (n != 0) {
            MainCanvas.player.itemSprites.play(this.kind, -1);
            this.shape = MainCanvas.player.itemSprites.getSequence(this.kind);
            if (this.collidesWith(MainCanvas.hero)) {
                this.applyEffect();
                this.removeSelf();
            }
        }

    }

    private void applyEffect() {
        switch (this.kind) {
            case 0:
                MainCanvas.hero.heal(60);
                MainCanvas.player.showMessage("血量得到补充", 4);
                return;
            case 1:
                MainCanvas.hero.heal(20);
                if (MainCanvas.player.messageState == 3) {
                    MainCanvas.player.messageState = 4;
                    MainCanvas.player.showMessage("血量得到补充", 4);
                    return;
                }
                return;
            case 2:
                MainCanvas.hero.give(GameUtil.randomInt(1, 2), 60);
                return;
            case 3:
                MainCanvas.hero.give(GameUtil.randomInt(1, 2), 30);
                return;
            case 4:
                MainCanvas.hero.dropWeapon();
                if (MainCanvas.player.weapon == 4) {
                    MainCanvas.player.useCode = 11;
                    MainCanvas.player.useFlag = true;
                    MainCanvas.player.showMessage("前方敌人火力猛烈，按*或左软呼叫空中支援", 3);
                    MainCanvas.player.tipShown = false;
                    return;
                }
                return;
            case 5:
                MainCanvas.hero.give(0);
                if (MainCanvas.player.weapon == 1) {
                    MainCanvas.player.showMessage("获得手雷，按0可投掷，长按0可蓄力", 3);
                    MainCanvas.player.useCode = 12;
                    MainCanvas.player.useFlag = true;
                    MainCanvas.player.tipShown = false;
                    MainCanvas.hero.reloadTimer = 0;
                    return;
                }
                return;
            case 6:
                MainCanvas.hero.give(0, 60);
                return;
            case 7:
                MainCanvas.hero.give(1, 60);
                if (MainCanvas.player.weapon == 0) {
                    MainCanvas.player.showMessage("你已经装备冲锋枪，可随时按左软键切换军械", 3);
                    MainCanvas.player.tipShown = false;
                    return;
                }
                return;
            case 8:
                MainCanvas.hero.give(2, 60);
                if (MainCanvas.player.weapon == 2) {
                    MainCanvas.player.showMessage("获得轻机枪，长按5连续射击，已经自动装备，可按左软键切换", 3);
                    MainCanvas.player.tipShown = false;
                    return;
                }
                return;
            case 9:
                MainCanvas.hero.give(1);
                return;
        }
    }

    private void removeSelf() {
        MainCanvas.actors.removeElement(this);
        --MainCanvas.actorCount;
    }

    protected final boolean touchesPlayer() {
        return false;
    }

}
