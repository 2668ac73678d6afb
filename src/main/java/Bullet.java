/*
 * Runs every projectile and short-lived hit effect in MainCanvas.instance.bullets, with the
 * numeric kind choosing sprite, speed, lifetime and behaviour. Each tick, update moves or animates
 * the bullet for its kind and takes the current frame's collision shape. It then applies damage,
 * either to every overlapping target (splash kinds 3 and 14) or to the first target hit, then
 * plays the frame and steps the timer. Straight movement goes through advance, which tests three
 * probe points against the map's logic layer before stepping. Within this class, retire ends a
 * bullet: it may queue a follow-up bullet such as a splash or hit effect, then removes itself from
 * the shared list.
 */
import game.action.ActionResource;
import game.util.GameUtil;
import javax.microedition.lcdui.Graphics;

// 子弹类，处理子弹的移动、碰撞与消失
public final class Bullet extends PathMover
{
	//子弹种类
	public int kind;
	//精灵资源
	private ActionResource sprite;
	//当前动画帧
	private int frame;
	//火焰持续时间
	private int duration;
	//发射方，0为玩家，其他为敌人
	private int fromPlayer;
	//计时器
	private int timer;
	//移动速度Y
	private int speedY;
	//子弹伤害值
	public int damage;

	/**
	 * Damage is stored doubled, so 5 becomes 10. retire passes damage/2 to follow-up bullets,
	 * which keeps their stored value equal to this one's.
	 */
	public Bullet(int kind, int x, int y, int damage, int direction, int fromPlayer, int duration) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.damage = damage*2;
		this.direction = direction;
		this.fromPlayer = fromPlayer;
		state = 0;
		// Called before the switch reads the effect sprite fields from MainCanvas.instance.
		MainCanvas.instance.loadWeaponEffect(this.kind);
		switch(this.kind) {
			case 3: // 玩家和敌人通用的溅射，区别在于damage
				speed = 0;
				timer = 10;
				this.sprite = MainCanvas.instance.boomFx;
				break;
			case 1: // 会爆炸的炮弹
				if (this.fromPlayer == 0) {
					// Player shells travel 12 px for 10 ticks and enemy shells 6 px for 20 ticks,
					// so both reach about 120 px.
					this.speed = 12;
					this.timer = 10;
					this.sprite = MainCanvas.instance.bulletFx;
				} else {
					this.speed = 6;
					this.timer = 20;
					this.sprite = MainCanvas.instance.bulletHFx;
				}
				break;
			case 7:// 会爆炸的炮弹
				if (this.fromPlayer == 0) {
					this.speed = 12;
					this.timer = 10;
					this.sprite = MainCanvas.instance.bulletFx;
				} else {
					this.speed = 6;
					this.timer = 20;
					this.sprite = MainCanvas.instance.bulletHFx;
				}
				break;
			case 16:
				this.speed = 12;
				this.timer = 10;
				this.sprite = MainCanvas.instance.bulletFx;
				break;
			case 12:
				this.speed = 12;
				this.timer = 10;
				this.sprite = MainCanvas.instance.rocketBFx;
				break;
			case 4:
				this.sprite = MainCanvas.instance.rocketBFx;
				if (this.fromPlayer == 0) {
					// Reach is 12 × 8 = 96 px for the player and 6 × 15 = 90 px for enemies.
					this.speed = 12;
					this.timer = 8;
				} else {
					this.speed = 6;
					this.timer = 15;
				}
				break;
			case 10: // 爆炸效果
				this.sprite = MainCanvas.instance.hitFx;
				this.speed = 0;
				this.timer = 3;
				break;
			case 9:
				this.sprite = MainCanvas.instance.bulletHFx;
				this.speed = 6;
				this.timer = 10;
				break;
			case 2: // 喷火效果
				this.sprite = MainCanvas.instance.bombBFx;
				this.speed = 4;
				// Kind 2 is the only kind whose timer counts up, from 0 to duration, and the only
				// one that stores duration.
				this.timer = 0;
				this.duration = duration;
				break;
			case 5: // 箭支
				this.sprite = MainCanvas.instance.grenadeFx;
				this.speed = 2;
				this.timer = 32;
				break;
			case 14: // 碎石小子弹
				this.sprite = MainCanvas.instance.boomFx;
				this.speed = 0;
				this.timer = 16;
				break;
			case 6: // 小飞镖
				this.sprite = MainCanvas.instance.airBombFx;
				this.speed = 0;
				this.timer = 14;
				break;
			case 13:
				this.sprite = MainCanvas.instance.airBombFx;
				this.speed = 0;
				this.timer = 7;
				break;
			case 11:// 地面追踪导弹，直线飞向玩家
				this.sprite = MainCanvas.instance.planeBFx;
				this.timer = 10;
				// The per-tick step is fixed from the player's position at launch. For example, a
				// player 95 px to the right gives 95 / 10 = 9 per tick, so integer truncation
				// leaves the bullet 5 px short after 10 ticks.
				this.speed = (MainCanvas.player.x - this.x) / this.timer;
				this.speedY = (MainCanvas.player.y - this.y) / timer;
				break;
			case 15:// 导弹
				this.sprite = MainCanvas.instance.rocketFx;
				this.speed = 2;
				this.timer = 12;
				break;
			case 8:// 炮弹，带随机抖动
				if (this.fromPlayer == 0) {
					this.speed = 12;
					this.timer = 10;
					this.sprite = MainCanvas.instance.bulletFx;
				} else {
					this.speed = 6;
					this.timer = 20;
					this.sprite = MainCanvas.instance.bulletHFx;
				}
				// Applied once at spawn, and only for kind 8.
				wobble();
				break;
			default:
				break;
		}
	}

	// 抖动效果
	private void wobble() {
		int a = 0;// 抖动值
		int r = 0;// 横纵交错
		// 沿垂直于飞行方向的轴随机偏移，斜向时随机选一个轴
		switch (direction) {
			case 0:
			case 1:
				x += GameUtil.randomInt(-4, 4);
				break;
			case 2:
			case 3:
				y += GameUtil.randomInt(-4, 4);
				break;
			default:
				// r = 1 offsets x and r = 2 offsets y, by the same random amount a.
				r = GameUtil.randomInt(1, 2);
				a = GameUtil.randomInt(-4, 4);
				if (r == 1) {
					x += a;
				} else {
					y += a;
				}
				break;
		}
	}

	// 伤害击中,对部分object进行碰撞检测
	private void hitTargets() {
		Monster monster;//怪兽对象
		MapItem mapItem;//地图物体对象
		Prop prop;//道具对象
		int i;
		// In stage type 4, splash bullets damage nothing at all.
		if(MainCanvas.instance.stageType == 4) return;
		// There is no early exit, so every overlapping monster is hit, and this repeats on each
		// update while the splash lives: 10 updates for kind 3 and 16 for kind 14.
		for (i = 0; i < MainCanvas.actors.size(); i++) {
			// 怪物状态不为5且矩形碰撞时造成伤害
			if (MainCanvas.actors.elementAt(i) instanceof Monster) {
				monster = (Monster) MainCanvas.actors.elementAt(i);
				if (monster.state != 5 && collidesWith(monster)) {
					monster.takeDamage(damage);
				}
			} else if (MainCanvas.actors.elementAt(i) instanceof MapItem) {
				mapItem = (MapItem) MainCanvas.actors.elementAt(i);
				// 地图物体碰撞检测
				mapItem.checkHit(this, 1);
			}else if(MainCanvas.instance.stageType == 5 && MainCanvas.actors.elementAt(i) instanceof Prop) {
				prop = (Prop) MainCanvas.actors.elementAt(i);
				if(prop.state == 0 && collidesWith(prop)) {
					// 打击道具，计数减1
					prop.state = 1;
					// The count is floored at zero.
					if(MainCanvas.instance.bombsLeft > 0) {
						MainCanvas.instance.bombsLeft -=1;
					}
				}
			}
		}
		// 阶段不为5且子弹不是玩家发出的,矩形碰撞
		if(MainCanvas.instance.stageType != 5 && this.fromPlayer != 0) {
			// Unlike tryHit, this hit on the player does not check player.vulnerable and passes 1
			// as the second argument.
			if(this.collidesWith(MainCanvas.player)) {
				MainCanvas.player.takeHit(damage, 1);
			}
		}
	}

	/**
	 * Returns true when the bullet should be consumed. A player bullet stops at the first monster
	 * or map item it hits, so it damages at most one target. An enemy bullet only tests the
	 * player.
	 */
	private boolean tryHit() {
		Monster monster; //怪兽对象
		MapItem mapItem; //地图物体对象
		int i;
		
		// 这些种类的子弹不在此处判定命中
		if (this.kind == 2 || this.kind == 5 || this.kind == 6 || this.kind == 10 || this.kind == 15 || this.kind == 11) return false;
		if (this.fromPlayer == 0) {
			for (i = 0; i < MainCanvas.actors.size(); i++) {
				if (MainCanvas.actors.elementAt(i) instanceof Monster) {
					monster = (Monster) MainCanvas.actors.elementAt(i);
					if (monster.state != 5 && collidesWith(monster)) {
						monster.takeDamage(this.damage);
						return true;
					}
				} else if (MainCanvas.actors.elementAt(i) instanceof MapItem) {
					mapItem = (MapItem) MainCanvas.actors.elementAt(i);
					if (mapItem.checkHit(this, 1)) return true;
				}
			}
		} else {
			// 阶段不为5时检测与玩家的碰撞
			if (MainCanvas.instance.stageType != 5 && this.collidesWith(MainCanvas.player)) {
				// 玩家在地面上时才受到伤害
				// 子弹类型为4或12时伤害为0
				if (MainCanvas.player.vulnerable) {
					if( (this.kind == 4) || (this.kind == 12) ) {
						MainCanvas.player.takeHit(0, 0);
					} else {
						MainCanvas.player.takeHit(this.damage, 0);
					}
				}
				// Returns true even when the player is not vulnerable, so the bullet is still
				// removed without dealing damage.
				return true;
			}
		}
		return false;
	}

	// 子弹出现在屏幕怎么显示
	public final void draw(Graphics g) {
		// Converts world coordinates to screen coordinates using the map scroll offsets.
		int cx = x - MainCanvas.mapView.scrollX;
		int cy = y - MainCanvas.mapView.scrollY;
		// Skips drawing when the bullet is more than 32 px outside the 176 × 208 area.
		if (cx < -32 || cx > 176 + 32 || cy < -32 || cy > 208 + 32)
			return;
		sprite.draw(frame, g, cx, cy);
	}


	/**
	 * The order matters: first movement and frame choice, then the frame's collision shape, then
	 * hit tests, then playback and timer. Every retire on this path is followed by return, except
	 * kind 2's, which is last. This stops a removed bullet from counting down again and queuing a
	 * second follow-up bullet.
	 */
	public final void update() {
		switch (kind) {
			case 3:
				// With timer 10, frame is (10 - 10) >> 1 = 0. With timer 1, it is 4. So a splash
				// shows frames 0 to 4.
				frame = (10 - timer) >> 1;
				break;
			case 8:
			case 1:
			case 7:
			case 9:
				// advance fails when the path ahead is blocked or a probe falls outside the map,
				// and the shell then retires into a hit effect.
				if (!advance()) {
					retire();
					return;
				}
				frame = direction;
				break;
			case 12:
			case 4:
				if (!advance()) {
					retire();
					return;
				}
				// Each direction owns a block of 5 frames. Kind 4 with enemy timer 15 shows (15 -
				// 15) / 3 = 0 up to 4. Kind 12 with timer 10 starts at (20 - 10) / 4 = 2.
				frame = kind == 4?((15 - timer) / 3 + direction * 5):(20 - timer)/4 +direction*5;
				break;
			case 10:
				frame = 3-timer;
				break;
			case 2:
				tryStep(false);
				// The frame rises then falls. With duration 10, timers 0–5 give frames 0–5 and
				// timers 6–10 give frames 4 down to 0.
				if (timer < duration >> 1) frame = timer;
				else frame = duration - timer;
				break;
			case 13:
				// The result is ignored, so a blocked step just leaves the position unchanged, and
				// the bullet still expires on its timer.
				advance();
				frame = (7 - timer);
				break;
			case 6:
				advance();
				frame = (14 - timer) >> 1;
				break;
			case 5:
				tryStep(false);
				frame = (32 - timer) >> 2;
				break;
			// 地面怪兽追踪导弹
			case 11:
				frame = (10-timer) >> 1;
				// Kind 11 moves by its own speed pair and never calls advance, so it skips map
				// probing.
				x += speed;
				y += speedY;
				// 超过指定范围就消失
				if(x < 0 || x > 176 || y < 0 || y > 208) {
					retire();
					return;
				}
				break;
			case 15:
				advance();
				frame = (12-timer)>>1;
				frame += 6 * direction;
				break;
			case 14: // 碎石小子弹
				frame = (16-timer)>>1;//帧
				break;
			default:
				break;
		}
		// 当前帧的碰撞框
		shape = sprite.getSequence(frame);
		// 溅射类子弹对所有碰到的目标造成伤害，其他子弹命中后消失
		if(this.kind == 3 || this.kind == 14) { 
		hitTargets();
		} else {
			if(tryHit()) {
				retire();
				return;
			}
		}
		switch(kind) {
			case 2:
				// Kind 2 counts its timer up and retires once it reaches duration.
				sprite.play(frame, -1);
				if(timer < duration){
					timer++;
				} else {
					retire();
				}
				break;
				default:
			sprite.play(frame, -1);
				// All other kinds count down and retire at zero. For example, kind 10 with timer 3
				// lives 3 updates.
				timer--;
				if (timer <= 0){
					retire();
					return;
				}
			break;
		}

	}

	// 支持x轴y轴方向(0-3),八方向(4-7)
	private void turn(int collideDir) {
		switch (kind) {
		case 2:
			if (timer < duration >> 1) timer = duration - timer;
			break;

		case 5:
			if (timer > 16) timer = 32 - timer;
			break;

		default:
			return;
		}

		// Directions 0–3 simply reverse. For diagonals 4–7, -1 flips the vertical component, -2
		// flips the horizontal one and -3 reverses both. Directions 8–15 are left unchanged.
		switch (direction) {
		case 0:
			direction = 1;
			break;
		case 1:
			direction = 0;
			break;
		case 2:
			direction = 3;
			break;
		case 3:
			direction = 2;
			break;
		case 4:
			if (collideDir == -1) direction = 6;
			else if (collideDir == -2) direction = 5;
			else if (collideDir == -3) direction = 7;
			break;
		case 5:
			if (collideDir == -1) direction = 7;
			else if (collideDir == -2) direction = 4;
			else if (collideDir == -3) direction = 6;
			break;
		case 6:
			if (collideDir == -1) direction = 4;
			else if (collideDir == -2) direction = 7;
			else if (collideDir == -3) direction = 5;
			break;
		case 7:
			if (collideDir == -1) direction = 5;
			else if (collideDir == -2) direction = 6;
			else if (collideDir == -3) direction = 4;
			break;
		}
	}

	/**
	 * Returns 1 when the way ahead is clear or there is no shape. It returns 0 when a probe
	 * indexes outside the logic layer. It returns -1, -2 or -3 to tell turn which way to bounce.
	 */
	private int probeCollision() {
		int result = 1;

		if (shape != null) {
			long bounds = shape.getNextBounds();
			// The bounds come packed as four signed 16-bit fields, from high to low: x offset, y
			// offset, width and height.
			int shapeX = (short)((bounds & 0xffff000000000000L) >> 48);
			int shapeY = (short)((bounds & 0x0000ffff00000000L) >> 32);
			int shapeW = (short)((bounds & 0x00000000ffff0000L) >> 16);
			int shapeH = (short)((bounds & 0x000000000000ffffL) >> 0);


			// 沿移动方向取碰撞框前缘的三个探测点
			int[][] probes = new int[3][2];

			// Each probe sits on the leading edge, moved one step ahead. For diagonals, probe 0 is
			// the leading corner, probe 1 the middle of the horizontal edge and probe 2 the middle
			// of the vertical edge.
			switch (direction) {
			case 0:
				// 向上移动
				probes[0][0] = x + shapeX;
				probes[0][1] = y + shapeY - speed;
				probes[1][0] = x + shapeX + (shapeW >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = x + shapeX + shapeW;
				probes[2][1] = probes[0][1];
				break;
			case 1:
				probes[0][0] = x + shapeX;
				probes[0][1] = y + shapeY + shapeH + speed;
				probes[1][0] = x + shapeX + (shapeW >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = x + shapeX + shapeW;
				probes[2][1] = probes[0][1];
				break;
			case 2:
				probes[0][0] = x + shapeX - speed;
				probes[0][1] = y + shapeY;
				probes[1][0] = probes[0][0];
				probes[1][1] = y + shapeY + (shapeH >> 1);
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY + shapeH;
				break;
			case 3:
				probes[0][0] = x + shapeX + shapeW + speed;
				probes[0][1] = y + shapeY;
				probes[1][0] = probes[0][0];
				probes[1][1] = y + shapeY + (shapeH >> 1);
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY + shapeH;
				break;
			case 4:
				probes[0][0] = x + shapeX - (speed >> 1);
				probes[0][1] = y + shapeY - (speed >> 1);
				probes[1][0] = x + shapeX - (speed >> 1) + (shapeW >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY - (speed >> 1) + (shapeH >> 1);
				break;
			case 5:
				probes[0][0] = x + shapeX + shapeW + (speed >> 1);
				probes[0][1] = y + shapeY - (speed >> 1);
				probes[1][0] = x + shapeX + (shapeW >> 1) + (speed >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY - (speed >> 1) + (shapeH >> 1);
				break;
			case 6:
				probes[0][0] = x + shapeX - (speed >> 1);
				probes[0][1] = y + shapeY + shapeH + (speed >> 1);
				probes[1][0] = x + shapeX - (speed >> 1) + (shapeW >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY + (speed >> 1) + (shapeH >> 1);
				break;
			case 7:
				probes[0][0] = x + shapeX + shapeW + (speed >> 1);
				probes[0][1] = y + shapeY + shapeH + (speed >> 1);
				probes[1][0] = x + shapeX + (shapeW >> 1) + (speed >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY + (speed >> 1) + (shapeH >> 1);
				break;
			// 斜向角度8-15
			case 8:
				probes[0][0] = x + shapeX - (speed * 2 / 3);
				probes[0][1] = y + shapeY - (speed / 3);
				probes[1][0] = x + shapeX - (speed * 2 / 3) + (shapeW >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY - (speed / 3) + (shapeH >> 1);
				break;
			case 9:
				probes[0][0] = x + shapeX - (speed / 3);
				probes[0][1] = y + shapeY - (speed * 2 / 3);
				probes[1][0] = x + shapeX - (speed / 3) + (shapeW >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY - (speed * 2 / 3) + (shapeH >> 1);
				break;
			case 10:
				probes[0][0] = x + shapeX + shapeW + (speed / 3);
				probes[0][1] = y + shapeY - (speed * 2 / 3);
				probes[1][0] = x + shapeX + (shapeW >> 1) + (speed / 3);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY - (speed * 2 / 3) + (shapeH >> 1);
				break;
			case 11:
				probes[0][0] = x + shapeX + shapeW + (speed * 2 / 3);
				probes[0][1] = y + shapeY - (speed / 3);
				probes[1][0] = x + shapeX + (shapeW >> 1) + (speed * 2 / 3);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY - (speed / 3) + (shapeH >> 1);
				break;
			case 12:
				probes[0][0] = x + shapeX - (speed * 2 / 3);
				probes[0][1] = y + shapeY + shapeH + (speed / 3);
				probes[1][0] = x + shapeX - (speed * 2 / 3) + (shapeW >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY + (speed / 3) + (shapeH >> 1);
				break;
			case 13:
				probes[0][0] = x + shapeX - (speed / 3);
				probes[0][1] = y + shapeY + shapeH + (speed * 2 / 3);
				probes[1][0] = x + shapeX - (speed / 3) + (shapeW >> 1);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY + (speed * 2 / 3) + (shapeH >> 1);
				break;
			case 14:
				probes[0][0] = x + shapeX + shapeW + (speed / 3);
				probes[0][1] = y + shapeY + shapeH + (speed * 2 / 3);
				probes[1][0] = x + shapeX + (shapeW >> 1) + (speed / 3);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY + (speed * 2 / 3) + (shapeH >> 1);
				break;
			case 15:
				probes[0][0] = x + shapeX + shapeW + (speed * 2 / 3);
				probes[0][1] = y + shapeY + shapeH + (speed / 3);
				probes[1][0] = x + shapeX + (shapeW >> 1) + (speed * 2 / 3);
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = y + shapeY + (speed / 3) + (shapeH >> 1);
				break;
			}
			boolean[] collision = new boolean[3];
			for (int i = 0; i < 3; i++) {
				byte attrib;
				try {
					// 获得地图的掩码常量
					attrib = MainCanvas.mapView.logicLayer[probes[i][1] >> 4][probes[i][0] >> 4][0];
				}
				catch(RuntimeException e) {
					// An out-of-map probe returns 0, which advance treats as blocked.
					return 0;
				}
					// 10为阻挡的格子
				if (attrib == 10) collision[i] = false;
				else collision[i] = true;
			}

			// A blocked middle of the horizontal edge means a horizontal wall, giving -1, unless
			// the side probe is blocked as well, which gives -3. A blocked side probe alone gives
			// -2. Only the corner blocked gives -3.
			if (!collision[1]) result = collision[2]?-1:-3;
			else if (!collision[2]) result = -2;
			else if (!collision[0]) result = -3;
		}
		return result;
	}

	/**
	 * Moves one step in direction only when probeCollision reports clear. On failure it returns
	 * false without moving, and only kinds 2 and 5 bounce.
	 */
	private boolean advance() {
		int collision = probeCollision();
		if (collision > 0) {
			switch (direction) {
				case 0:
					y -= this.speed;
					break;
				case 1:
					y += this.speed;
					break;
				case 2:
					x -= this.speed;
					break;
				case 3:
					x += this.speed;
					break;
				case 4:
					// Diagonals split the speed in half on each axis: speed 12 moves 6 px in x and
					// 6 px in y.
					x -= this.speed >> 1;
					y -= this.speed >> 1;
					break;
				case 5:
					x += this.speed >> 1;
					y -= this.speed >> 1;
					break;
				case 6:
					x -= this.speed >> 1;
					y += this.speed >> 1;
					break;
				case 7:
					x += this.speed >> 1;
					y += this.speed >> 1;
					break;
				case 8:
					// Directions 8–15 split the speed into 2/3 and 1/3 shares with integer
					// division: speed 12 gives 8 and 4, and speed 6 gives 4 and 2.
					x -= this.speed * 2 / 3;
					y -= this.speed / 3;
					break;
				case 9:
					x -= this.speed / 3;
					y -= this.speed * 2 / 3;
					break;
				case 10:
					x += this.speed / 3;
					y -= this.speed * 2 / 3;
					break;
				case 11:
					x += this.speed * 2 / 3;
					y -= this.speed / 3;
					break;
				case 12:
					x -= this.speed * 2 / 3;
					y += this.speed / 3;
					break;
				case 13:
					x -= this.speed / 3;
					y += this.speed * 2 / 3;
					break;
				case 14:
					x += this.speed / 3;
					y += this.speed * 2 / 3;
					break;
				case 15:
					x += this.speed * 2 / 3;
					y += this.speed / 3;
					break;
			}
			return true;
		}
		else {
			if (kind == 2 || kind == 5) turn(collision);
			return false;
		}
	}

	/**
	 * Always reports no contact; player hits are handled in tryHit and hitTargets.
	 */
	protected final boolean touchesPlayer() {
		return false;
	}

	/**
	 * Queues the follow-up bullet for this kind, then removes this one. Kinds 3, 10, 11, 13, 14
	 * and 16 vanish without leaving anything.
	 */
	private void retire() {
		switch (kind) {
			case 5:
			case 4:
			case 2:
				// Halving undoes the doubling in the constructor, so the splash's stored damage
				// equals this bullet's.
				MainCanvas.instance.bullets.addElement(new Bullet(3, x, y, this.damage/2, direction, fromPlayer, 0));
				break;
			case 15:
				// 导弹击中飞机，扣血
				MainCanvas.player.health -= 30;
				MainCanvas.instance.alarmMode = true;
				if(MainCanvas.player.health >0){
					MainCanvas.instance.animTick = 0;
				}
				if(MainCanvas.instance.tutorialStep == -1) {
					// Moving off -1 makes this message show only once.
					MainCanvas.instance.tutorialStep = 99;
					MainCanvas.instance.showMessage("飞机被击中受损 ，小心地面敌人的导弹兵，干掉他！", 1);
				}
				break;
			case 12:
				MainCanvas.instance.bullets.addElement(new Bullet(3, x, y, 8, direction, fromPlayer, 0));
				break;
			case 1:
			case 7:
			case 8:
			case 9:
				MainCanvas.instance.bullets.addElement(new Bullet(10, x, y, 0, direction, fromPlayer, 0));
				break;
			case 6:
				if (fromPlayer == 0) {
					MainCanvas.instance.bullets.addElement(new Bullet(14, x, y, this.damage/2, direction, fromPlayer, 0));
				} else {
					MainCanvas.instance.bullets.addElement(new Bullet(3, x, y, this.damage/2, direction, fromPlayer, 0));
				}
				break;
			default:
				break;
		}

		// Removal comes after queuing, so the follow-up bullet is added before this one leaves the
		// list.
		MainCanvas.instance.bullets.removeElement(this);
	}

}
