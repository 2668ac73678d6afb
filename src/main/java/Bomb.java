import game.action.ActionResource;
import game.util.GameUtil;
import javax.microedition.lcdui.Graphics;

public final class Bomb extends PathMover {
    private ActionResource sprite;
    public int kind;
    public int fuseTimer;

    public Bomb(int kind, int x, int y) {
        this.kind = kind;
        MainCanvas.player.setKind(this.kind);
        switch (this.kind) {
            case 0:
                this.x = x;
                this.y = y;
                this.sprite = MainCanvas.player.bombSprite0;
                return;
            case 1:
                this.x = x + 22;
                this.y = y + 32;
                this.sprite = MainCanvas.player.bombSprite1;
                return;
            case 2:
                this.x = x + 36;
                this.y = y + 32;
                this.sprite = MainCanvas.player.bombSprite2;
                return;
            case 3:
                this.x = x << 4;
                this.y = y << 4;
                this.direction = 0;
                this.sprite = MainCanvas.player.bombSprite3;
                return;
            case 4:
                this.x = x + 64;
                this.y = y + 93;
                this.sprite = MainCanvas.player.bombSprite4;
                return;
            case 5:
                this.x = x + 28;
                this.y = y + 64;
                this.sprite = MainCanvas.player.bombSprite5;
                return;
            case 6:
                this.x = x + 48;
                this.y = y + 80;
                this.sprite = MainCanvas.player.bombSprite6;
                return;
            case 7:
                this.x = x;
                this.y = y;
                this.sprite = MainCanvas.player.bombSprite0;
                return;
            default:
        }
    }

    protected final void draw(Graphics g) {
        int drawX = this.x - MainCanvas.view.scrollX;
        int drawY = this.y - MainCanvas.view.scrollY;
        if (((drawX >= -80) && (drawX <= 256)) && ((drawY >= -80) && (drawY <= 288))) {
            switch (this.kind) {
                case 0:
                    this.sprite.draw(0, g, drawX, drawY + MainCanvas.yOffset);
                    return;
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                    if (this.state == 3) {
                        break;
                    }
                    this.sprite.draw(0, g, drawX, drawY + MainCanvas.yOffset);
                    return;
                case 3:
                    this.sprite.draw(this.direction, g, drawX, drawY + MainCanvas.yOffset);
                    return;
                case 7:
                    break;
                default:
                    return;
            }
            this.sprite.draw(1, g, drawX, drawY + MainCanvas.yOffset);
        }
    }

    protected final void update() {
        int drawX = this.x - MainCanvas.view.scrollX;
        int drawY = this.y - MainCanvas.view.scrollY;
        if (((((drawX >= -80) && (drawX <= 256)) && ((drawY >= -80) && (drawY <= 288))) || (this.state == 2)) || (this.state == 3)) {
            switch (this.kind) {
                case 0:
                    this.sprite.play(0, -1);
                    this.shape = this.sprite.getSequence(0);
                    if (collidesWith(MainCanvas.hero)) {
                        this.state = 1;
                    } else {
                        this.state = 0;
                    }
                    if (this.state == 1) {
                        MainCanvas.player.interact = 0;
                        if ((MainCanvas.player.map.blocks[15] == 2) && (MainCanvas.player.weapon == 3) && (MainCanvas.player.useCode == -1)) {
                            MainCanvas.player.useCode = 10;
                            MainCanvas.player.useFlag = true;
                            MainCanvas.resetInput();
                            MainCanvas.hero.x = this.x;
                            MainCanvas.hero.y = this.y;
                            MainCanvas.hero.setAnim(8);
                            MainCanvas.player.invuln = true;
                            MainCanvas.player.invulnTimer = 600;
                            expire();
                            MainCanvas.player.interact = -1;
                            return;
                        }
                        if (MainCanvas.isKeyHeld(2)) {
                            MainCanvas.resetInput();
                            MainCanvas.hero.x = this.x;
                            MainCanvas.hero.y = this.y;
                            MainCanvas.hero.setAnim(8);
                            if (MainCanvas.player.useCode == 10) {
                                MainCanvas.player.useFlag = false;
                                MainCanvas.player.useCode = 99;
                                MainCanvas.player.invuln = true;
                                MainCanvas.player.invulnTimer = 600;
                            }
                            expire();
                            MainCanvas.player.interact = -1;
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
                            if (!collidesWith(MainCanvas.hero)) {
                                this.state = 0;
                            } else if (!MainCanvas.player.blocked) {
                                this.state = 1;
                            }
                            if ((this.state == 1) && (MainCanvas.hero.state != 7)) {
                                MainCanvas.player.interact = 1;
                                if (MainCanvas.isKeyHeld(131072)) {
                                    MainCanvas.resetInput();
                                    MainCanvas.hero.setAnim(7);
                                    MainCanvas.player.finishThrow();
                                    MainCanvas.player.interact = -1;
                                    if (MainCanvas.player.useCode == 8) {
                                        MainCanvas.player.useCode = 9;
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
                            if (this.fuseTimer > 40) {
                                this.fuseTimer--;

                                MainCanvas.player.blocked = true;
                                MainCanvas.player.countdownText = (this.fuseTimer - 40) / 20 + 1 + "秒后爆破";
                                return;
                            } else if (this.fuseTimer > 0) {
                                if (this.kind != 2) {
                                    MainCanvas.player.hideWorld = true;
                                }
                                MainCanvas.player.blocked = false;
                                switch (this.fuseTimer) {
                                    case 10:
                                        MainCanvas.player.bullets.addElement(new Bullet(14, this.x, this.y - 32, 10, this.direction, 0, 0));
                                        break;
                                    case 20:
                                        MainCanvas.player.bullets.addElement(new Bullet(14, this.x - 16, this.y - 24, 10, this.direction, 0, 0));
                                        break;
                                    case 30:
                                        MainCanvas.player.bullets.addElement(new Bullet(14, this.x, this.y - 8, 10, this.direction, 0, 0));
                                        break;
                                    case 40:
                                        MainCanvas.player.bullets.addElement(new Bullet(14, this.x + 16, this.y - 16, 10, this.direction, 0, 0));
                                        break;
                                }
                                this.fuseTimer--;
                                return;
                            } else {
                                MainCanvas.player.hideWorld = false;
                                MainCanvas.player.blocked = false;
                                this.state = 3;
                                if (MainCanvas.player.pickupCount > 0) {
                                    MainCanvas.player.pickupCount--;
                                }
                            }
                            break;
                    }
                    return;
                case 3:
                    this.sprite.play(this.direction, -1);
                    return;
            }
            return;
        }
        this.state = 0;
    }

    protected final boolean touchesPlayer() {
        int drawX = this.x - MainCanvas.view.scrollX;
        int drawY = this.y - MainCanvas.view.scrollY;
        if ((drawX >= -32) && (drawX <= 208) && (drawY >= -32) && (drawY <= 240)) {
            if (((this.kind != 2) && (this.kind != 5) && (this.kind != 6)) || (this.state == 3)) {
                return false;
            }
            if ((tileX() == MainCanvas.hero.tileX()) && (tileY() == MainCanvas.hero.tileY())) {
                return true;
            }
            // bounds are packed as four 16-bit fields: x, y, width, height
            long l = this.shape.bounds();
            int i = ((int) (((l & ~0xFFFFFFFFFFFFL) >> 48))) + this.x + 8;
            int j = ((int) ((l & 281470681743360L) >> 32)) + this.y + 8;
            int k = ((int) ((l & 4294901760L) >> 16)) - 16;
            int n = ((int) ((l & 65535L) >> 0)) - 16;
            if (MainCanvas.hero.shape != null) {
                l = MainCanvas.hero.shape.bounds();
                int heroX = ((int) (((l & ~0xFFFFFFFFFFFFL) >> 48))) + MainCanvas.hero.x;
                int heroY = ((int) ((l & 281470681743360L) >> 32)) + MainCanvas.hero.y;
                int heroWidth = (int) ((l & 4294901760L) >> 16);
                int heroHeight = (int) ((l & 65535L) >> 0);
                return GameUtil.intersects(i, j, k, n, heroX, heroY, heroWidth, heroHeight);

            }
            return false;
        }
        return false;

    }

    protected final void expire() {
        if ((this.kind == 3) || (this.kind == 6)) {
            MainCanvas.player.extraActors.removeElement(this);
        } else if (this.kind == 7) {
            MainCanvas.actors.removeElement(this);
            MainCanvas.actorCount--;
            MainCanvas.actors.addElement(new Bomb(0, x, y));
        } else {
            MainCanvas.actors.removeElement(this);
            MainCanvas.actorCount--;
        }
    }
}
