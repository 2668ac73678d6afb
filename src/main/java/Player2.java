/*
 * Runs the player character for one game frame at a time: update() reads key state into a
 * direction code, applies combat and menu keys, then runs a large per-state switch (standing,
 * path-following, shooting, melee, grenade charge and throw, rocket, death, hurt, cursor and
 * vehicle modes, sniper scope, strike targeting). setState() is the single way to change state and
 * resets the fields each state relies on, so states chain by calling it rather than assigning
 * state directly. Much shared game state lives on MainCanvas.instance (tutorialStep, credits,
 * smokeTimer, bullets, actors), which this class both reads and writes. loadSprites() must run
 * before update() or draw(), since it picks the sprite resources for the stage type and loads
 * health and ammo through applyStageDefaults(); draw() then renders whatever frame and state
 * update() last set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.action.ActionResource;
import game.util.GameUtil;

/**
 * Direction codes follow move(): 0 is up (y falls), 1 down, 2 left, 3 right, 4 up-left, 5
 * up-right, 6 down-left, 7 down-right; aim codes 8 to 15 are finer in-between angles that
 * applyFacing() folds back onto 4 to 7.
 */
public final class Player2 extends PathMover {
	/**
	 * Left null when loadSprites() sees stage type 4 or 5, where only the aim image or vehicle
	 * sprite is loaded instead.
	 */
	ActionResource sprite;
	/**
	 * 是否拥有身体的完全控制权
	 */
	public boolean canAct = true;
	/**
	 * 是否易被攻击
	 */
	public boolean vulnerable = true;
	/**
	 * Set per stage in applyStageDefaults() and doubled when reviveCount is positive; heal() caps
	 * health at this value.
	 */
	public int maxHealth;
	public int health;

	/**
	 * 角色动作帧
	 */
	private int frame;
	/**
	 * 被击中的闪烁时间
	 */
	private int flashTimer = 0;
	/**
	 * 蓄力时间量
	 */
	private int charge;
	/**
	 * 当前武器代码
	 */
	public int weapon;
	/**
	 * 各武器子弹数，负数表示未获得
	 */
	public int[] ammo;
	/**
	 * 当前强效武器
	 */
	public int weaponType;
	/**
	 * 强效武器剩余量
	 */
	public int[] specials;
	/**
	 * 死亡动作剩余时间
	 */
	public int deathTimer;
	/**
	 * 增援数量
	 */
	public int airAmmo;

	/**
	 * 射击冷却时间
	 */
	int shotCooldown;
	/**
	 * 瞄准方向
	 */
	private int aimDir;
	/**
	 * 无敌时间
	 */
	private int invulnTimer;
	/**
	 * 准星图片
	 */
	private Image aimImage;
	/**
	 * 飞机
	 */
	private ActionResource vehicleSprite;
	/**
	 * Indexed with 3 - shotCooldown in state 9 while the cooldown is positive: cooldowns 3, 2, 1
	 * pick -2, -1, 1, nudging y each frame of the firing cycle.
	 */
	private final int[] bobOffsets = { -2, -1, 1, 1 };
	/**
	 * 连续射击开关
	 */
	private boolean autoFire = false;
	/**
	 * 是否乘坐战车
	 */
	private boolean inTank = false;
	/**
	 * 瞄准点
	 */
	public int aimX;
	/**
	 * aimX/aimY are a free cursor in map pixels, moved by moveAim() in states 13 and 14 and pinned
	 * to the vehicle in state 12; fire() traces line of sight to it.
	 */
	public int aimY;
	/**
	 * targetX/targetY are the lock point: setAimPoint() gives a default ahead of the player, and
	 * findTargetDir() overwrites it with the nearest monster's position.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Throttles turnFacing() and turnSideways(): after a turn it is 2, so the next two calls only
	 * count down and the third may turn again.
	 */
	private int switchCooldown;

	/**
	 * 放置在给定位置并朝给定方向
	 *
	 * @param tx
	 * @param ty
	 */
	protected final void place(int tx, int ty, int dir) {
		// Stage 0 places the player 24 pixels above the boss and stage type 4 fixes the point at
		// (88, 104); the tile arguments apply only otherwise.
		if (MainCanvas.instance.stage == 0) {
			x = MainCanvas.instance.boss.x;
			y = MainCanvas.instance.boss.y - 24;
			direction = 0;
		} else if (MainCanvas.instance.stageType == 4) {
			x = 88;
			y = 104;
			direction = 0;
		} else {
			// Tiles are 16 pixels, and +8 centres the player on the tile: tile 3 gives pixel 56.
			x = (tx << 4) + 8;
			y = (ty << 4) + 8;
			direction = dir;
		}
	}

	/**
	 * 召唤轰炸机或者炮火支援
	 */
	public final void callStrike() {
		// Strikes are unavailable in stage types 2, 4, 5 and 6, while another action holds
		// control, while a smoke timer still runs, or before any air support is picked up
		// (negative airAmmo).
		if (MainCanvas.instance.stageType == 2 || MainCanvas.instance.stageType == 4 || MainCanvas.instance.stageType == 5
				|| MainCanvas.instance.stageType == 6 || !canAct || MainCanvas.instance.smokeTimer > 0 || airAmmo < 0) {
			return;
		}
		if (MainCanvas.instance.tutorialActive && MainCanvas.instance.tutorialStep == 12) {
			return;
		}
		// Zero charges opens a dialog when credits exceed 1, otherwise only shows a message; no
		// targeting starts either way.
		if (airAmmo == 0) {
			if (MainCanvas.instance.credits > 1) {
				MainCanvas.instance.showDialog(7, 6);
			} else {
				MainCanvas.instance.showMessage("呼叫轰炸已经耗尽", 1);
			}
			return;
		} else if (MainCanvas.instance.tutorialStep == 11) {
			MainCanvas.instance.tutorialStep = 99;
			MainCanvas.instance.showMessage("用方向键选择轰炸中心，按5确定", 1);
		}
		// Charges are spent later, in state 14, when the fire key confirms the target;
		// setState(14) starts the cursor at the view centre.
		setState(14);
	}

	/**
	 * 瞄准并步枪射击
	 */
	private void shootAtTarget() {
		// Needs ammo for the current gun; weaponType 2 (scope mode) blocks normal shooting here.
		if (!canAct || shotCooldown > 0 || ammo[weapon] <= 0 || weaponType == 2) {
			return;
		}
		if (MainCanvas.instance.tutorialActive) {
			if (MainCanvas.instance.tutorialStep >= 0 && MainCanvas.instance.tutorialStep < 5
					|| MainCanvas.instance.tutorialStep == 11) {
				return;
			} else if (MainCanvas.instance.tutorialStep == 12) {
				return;
			}
		}
		// In state 12 the fire key starts the 50-tick smoke timer instead of spawning a bullet,
		// and only when no timer is already running.
		if (state == 12) {// 乘坐飞机
			if (MainCanvas.instance.smokeTimer > 0) {
				return;
			}
			MainCanvas.instance.smokeTimer = 50;
			return;
		}
		// Control stays off until state 0 turns canAct back on, which is what ends each attack.
		canAct = false;
		if (inTank) {
			// The tank fires a type 12, 30-damage bullet straight away with a 20-frame cooldown
			// and plays no shooting state.
			spawnBullet(12, 0, 30);
			shotCooldown = 20;
			return;
		}
		// A monster directly ahead turns the shot into a melee hit; monsterAhead() has already
		// applied its damage.
		if (monsterAhead()) {
			setState(3);// 近身攻击
		} else {
			setState(2);// 射击
			// The default label falls into case 1, so every weapon scans within 120 pixels.
			switch (weapon) {
			default:
			case 1:
				aimDir = findTargetDir(120);
				break;
			}
			// A found target turns the body toward it; with no target the current facing is kept.
			if (aimDir >= 0) {
				applyFacing(aimDir);
			}
		}
	}

	/**
	 * 投掷手雷
	 */
	private void throwGrenade() {
		// specials[0] below zero means grenades were never picked up.
		if (!canAct || state == 12 || MainCanvas.instance.stageType == 6 || specials[0] < 0) {
			return;
		}
		if (MainCanvas.instance.tutorialActive) {
			if (MainCanvas.instance.tutorialStep >= 0 && MainCanvas.instance.tutorialStep < 5
					|| MainCanvas.instance.tutorialStep == 11) {
				return;
			} else if (MainCanvas.instance.tutorialStep == 12) {
				// At tutorial step 12, throwing a grenade moves the tutorial to step 13 and ends
				// it.
				MainCanvas.instance.tutorialStep = 13;
				MainCanvas.instance.tutorialActive = false;
			}
		}
		// With no grenades left and credits above 1 a dialog opens; with credits 1 or less the
		// throw goes ahead, and state 5 refills the stock to 6.
		if (specials[0] == 0 && MainCanvas.instance.credits > 1) {
			MainCanvas.instance.showDialog(7, 4);
			return;
		}
		canAct = false;
		setState(4);// 投掷
	}

	/**
	 * 发射火箭
	 */
	private void fireRocket() {
		// specials[1] below zero means the launcher was never picked up.
		if (!canAct || state == 12 || MainCanvas.instance.stageType == 6 || specials[1] < 0) {
			return;
		}
		if (MainCanvas.instance.tutorialActive) {
			if (MainCanvas.instance.tutorialStep == 11) {
				return;
			}
		}
		// As with grenades, an empty stock opens a dialog only when credits exceed 1; state 6
		// keeps the count from going below zero.
		if (specials[1] == 0 && MainCanvas.instance.credits > 1) {
			MainCanvas.instance.showDialog(7, 5);
			return;
		}
		canAct = false;
		setState(6);// 发射
	}

	/**
	 * 生成子弹
	 */
	private void spawnBullet(int type, int speed, int damage) {
		// Picks the muzzle point from the facing, with larger offsets for the tank body: facing 3
		// on foot at (100, 80) fires from (116, 64).
		int originX = 0;
		int originY = 0;
		switch (direction) {
		case 0:
			originX = x;
			if (inTank) {
				originY = y - 64;
			} else {
				originY = y - 32;
			}
			break;
		case 1:
			originX = x;
			originY = y;
			break;
		case 2:
			if (inTank) {
				originX = x - 32;
				originY = y - 36;
			} else {
				originX = x - 16;
				originY = y - 16;
			}
			break;
		case 3:
			if (inTank) {
				originX = x + 32;
				originY = y - 36;
			} else {
				originX = x + 16;
				originY = y - 16;
			}
			break;
		case 4:
			if (inTank) {
				originX = x - 24;
				originY = y - 64;
			} else {
				originX = x - 8;
				originY = y - 24;
			}
			break;
		case 5:
			if (inTank) {
				originX = x + 24;
				originY = y - 64;
			} else {
				originX = x + 8;
				originY = y - 24;
			}
			break;
		case 6:
			if (inTank) {
				originX = x - 24;
				originY = y - 16;
			} else {
				originX = x - 8;
				// In state 8 the side-diagonal muzzle sits 8 pixels lower than when standing.
				if (state == 8)
					originY = y - 4;
				else
					originY = y - 12;
			}
			break;
		case 7:
			if (inTank) {
				originX = x + 24;
				originY = y - 16;
			} else {
				originX = x + 8;
				if (state == 8)
					originY = y - 4;
				else
					originY = y - 12;
			}
			break;
		}
		// Only types 1, 7, 8 and 9 use the 16-way aimDir when a target is set; all other types,
		// and any type with no target, travel along the body facing.
		if (aimDir >= 0 && (type == 1 || type == 7 || type == 8 || type == 9)) {
			MainCanvas.instance.bullets
					.addElement(new Bullet(type, originX, originY, damage, aimDir, 0, speed));
		} else {
			MainCanvas.instance.bullets
					.addElement(new Bullet(type, originX, originY, damage, direction, 0, speed));
		}
	}

	/**
	 * 设置准星目标点
	 *
	 * @param distance
	 */
	private void setAimPoint(int distance) {
		// Diagonals move distance/2 on each axis: distance 120 facing 5 from (100, 100) gives
		// (160, 40).
		switch (direction) {
		case 0:
			targetX = x;
			targetY = y - distance;
			break;
		case 1:
			targetX = x;
			targetY = y + distance;
			break;
		case 2:
			targetX = x - distance;
			targetY = y;
			break;
		case 3:
			targetX = x + distance;
			targetY = y;
			break;
		case 4:
			targetX = x - distance / 2;
			targetY = y - distance / 2;
			break;
		case 5:
			targetX = x + distance / 2;
			targetY = y - distance / 2;
			break;
		case 6:
			targetX = x - distance / 2;
			targetY = y + distance / 2;
			break;
		case 7:
			targetX = x + distance / 2;
			targetY = y + distance / 2;
			break;
		}
		// 限制在屏幕内
		if (targetX - MainCanvas.mapView.scrollX < 0) {
			targetX = MainCanvas.mapView.scrollX;
		}
		if (targetX - MainCanvas.mapView.scrollX > 176) {
			targetX = MainCanvas.mapView.scrollX + 176;
		}
		if (targetY - MainCanvas.mapView.scrollY + MainCanvas.screenOffset < 0) {
			targetY = MainCanvas.mapView.scrollY - MainCanvas.screenOffset;
		}
		if (targetY - MainCanvas.mapView.scrollY + MainCanvas.screenOffset > 208) {
			targetY = MainCanvas.mapView.scrollY + 208 - MainCanvas.screenOffset;
		}
	}

	/**
	 * 扫描最近的可见怪物并返回射击方向
	 *
	 * @param distance
	 * @return
	 */
	private int findTargetDir(int distance) {
        // These locals shadow the targetX/targetY fields; targetX stays -1 when nothing is locked,
        // which the check below turns into a -1 result.
        int returnValue;
        int targetX = -1;
        int targetY = 0;
        int actorIndex = -1;
		returnValue = -1;
		// Clears the lock flag and sets the default aim point first, so with no target the marker
		// rests ahead of the player.
		MainCanvas.instance.aimLocked = false;
		setAimPoint(distance);
		// Each monster's targeted flag is cleared, and the search radius shrinks to each closer
		// match, so the loop ends on the nearest visible, on-screen monster whose state is not 5
		// and whose distance is below the limit.
		for (int i = 0; i < MainCanvas.actors.size(); i++) {
			if (MainCanvas.actors.elementAt(i) instanceof Monster) {
				Monster monster = (Monster) MainCanvas.actors.elementAt(i);
				monster.targeted = false;
				// 在卷轴画面内
				if (monster.state != 5 && monster.onScreen && monster.distance >= 0
						&& monster.distance < distance) {
					if (monster.inView) {
						distance = monster.distance;
						actorIndex = i;
					}
				}
			}
		}
		// 置准星点到目标点
		if (actorIndex >= 0 && actorIndex < MainCanvas.actors.size()) {
			Monster monster = (Monster) MainCanvas.actors.elementAt(actorIndex);
			monster.targeted = true;
			targetX = monster.x;
			targetY = monster.y;
			this.targetX = monster.x;
			this.targetY = monster.y;

			MainCanvas.instance.aimLocked = true;
		}
		// Returns -1 with no lock, and also when the locked monster has a negative coordinate.
		if (targetX < 0 || targetY < 0) {
			return returnValue;
		}
		// 根据目标相对位置决定射击方向
		int differenceX = targetX - x;
		int differenceY = targetY - y;
		int absDifferenceX = Math.abs(differenceX);
		int absDifferenceY = Math.abs(differenceY);
		// Since both gaps are whole pixels, dif is a multiple of 100, so the ±10 bands only
		// separate exact 45-degree lines from the rest: dx 30, dy 40 gives dif -1000, the steeper
		// code.
		int dif = absDifferenceX * 100 - absDifferenceY * 100;
		// A target within 16 pixels horizontally is shot straight up or down, and within 16
		// vertically straight sideways.
		if (absDifferenceX <= 16)// 瞄准纵向
		{
			if (differenceY > 0) {
				returnValue = 1;
			} else {
				returnValue = 0;
			}
		} else if (absDifferenceY <= 16)// 瞄准横向
		{
			if (differenceX > 0) {
				returnValue = 3;
			} else {
				returnValue = 2;
			}
		} else if (differenceX > 0) {
			if (differenceY > 0)// 右下
			{
				// Down-right: wider than tall gives 15, taller than wide gives 14, exactly
				// diagonal gives 7; applyFacing() maps 14 and 15 onto 7.
				if (dif > 10) {
					returnValue = 15;
				} else if (dif < -10) {
					returnValue = 14;
				} else {
					returnValue = 7;
				}
			} else// 右上
			{
				if (dif > 10) {
					returnValue = 11;
				} else if (dif < -10) {
					returnValue = 10;
				} else {
					returnValue = 5;
				}
			}
		} else {
			if (differenceY > 0)// 左下
			{
				if (dif > 10) {
					returnValue = 12;
				} else if (dif < -10) {
					returnValue = 13;
				} else {
					returnValue = 6;
				}
			} else// 左上
			{
				if (dif > 10) {
					returnValue = 8;
				} else if (dif < -10) {
					returnValue = 9;
				} else {
					returnValue = 4;
				}
			}
		}
		return returnValue;
	}

	/**
	 * 将瞄准方向转换为朝向
	 *
	 * @param dir
	 */
	private void applyFacing(int dir) {
		// Folds each pair of fine aim codes onto its diagonal facing (8 and 9 to 4, up to 14 and
		// 15 to 7); codes 0 to 7 pass through unchanged.
		switch (dir) {
		case 8:
		case 9:
			direction = 4;
			break;
		case 10:
		case 11:
			direction = 5;
			break;
		case 12:
		case 13:
			direction = 6;
			break;
		case 14:
		case 15:
			direction = 7;
			break;
		default:
			direction = dir;
			break;
		}
	}

	/**
	 * 侧向转身，按住开火键时同时射击
	 *
	 * @param dir
	 */
	private void turnSideways(int dir) {
		// Used by state 8; only codes 1 to 3 are accepted, so an up key never turns here.
		if (dir < 1 || dir > 3) {
			return;
		}
		if (direction == dir) {
			return;
		}
		if (switchCooldown > 0) {
			switchCooldown--;
			return;
		}
		switchCooldown = 2;
		// Each turn moves one 45-degree step toward the requested side and also sets aimDir; if a
		// fire key is held, a type 8 bullet goes out along that aim at the same moment.
		switch (direction) {
		case 1:
			switch (dir) {
			case 3:
				direction = 7;// 右下
				aimDir = 14;
				if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
					spawnBullet(8, 0, 8);
				}
				break;
			default:
				direction = 6;// 左下
				aimDir = 13;
				if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
					spawnBullet(8, 0, 8);
				}
				break;
			}
			break;
		case 6:
			switch (dir) {
			case 1:
			case 3:
				direction = 1;
				aimDir = 13;
				if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
					spawnBullet(8, 0, 8);
				}
				break;
			case 0:
			case 2:
				direction = 2;
				aimDir = 12;
				if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
					spawnBullet(8, 0, 8);
				}
				break;
			}
			break;
		case 2:
			direction = 6;
			aimDir = 12;
			if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
				spawnBullet(8, 0, 8);
			}
			break;
		case 7:
			switch (dir) {
			case 1:
			case 2:
				direction = 1;
				aimDir = 14;// 右下
				if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
					spawnBullet(8, 0, 8);
				}
				break;
			case 0:
			case 3:
				direction = 3;
				aimDir = 15;
				if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
					spawnBullet(8, 0, 8);
				}
				break;
			}
			break;
		case 3:
			direction = 7;
			aimDir = 15;
			if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
				spawnBullet(8, 0, 8);
			}
			break;
		}
	}

	/**
	 * 基本朝向转动
	 *
	 * @param dir
	 */
	private void turnFacing(int dir) {
		// Turns one 45-degree step toward the requested cardinal per allowed call: facing 0 asked
		// for 3 becomes 5, then 3 on the next allowed call; a reverse from 0 to 1 goes 5, 3, 7, 1
		// over four steps.
		if (dir < 0 || dir > 3) {
			return;
		}
		if (direction == dir) {
			return;
		}

		if (switchCooldown > 0) {
			switchCooldown--;
			return;
		}
		switchCooldown = 2;
		switch (direction) {
		case 0:
			switch (dir) {
			case 2:
				direction = 4;
				break;
			default:
				direction = 5;
				break;
			}
			break;
		case 1:
			switch (dir) {
			case 3:
				direction = 7;
				break;
			default:
				direction = 6;
				break;
			}
			break;
		case 2:
			switch (dir) {
			case 1:
				direction = 6;
				break;
			default:
				direction = 4;
				break;
			}
			break;
		case 3:
			switch (dir) {
			case 0:
				direction = 5;
				break;
			default:
				direction = 7;
				break;
			}
			break;
		case 4:
			switch (dir) {
			case 1:
			case 2:
				direction = 2;
				break;
			case 0:
			case 3:
				direction = 0;
				break;
			}
			break;
		case 5:
			switch (dir) {
			case 1:
			case 3:
				direction = 3;
				break;
			case 0:
			case 2:
				direction = 0;
				break;
			}
			break;
		case 6:
			switch (dir) {
			case 1:
			case 3:
				direction = 1;
				break;
			case 0:
			case 2:
				direction = 2;
				break;
			}
			break;
		case 7:
			switch (dir) {
			case 1:
			case 2:
				direction = 1;
				break;
			case 0:
			case 3:
				direction = 3;
				break;
			}
			break;
		}
	}

	/**
	 * 移动
	 */
	private void move(int dir) {
		// Used in state 9; diagonals move the full speed on both axes, unlike checkAndStep() which
		// halves it.
		if (dir < 0 || dir > 7) {
			return;
		}
		switch (dir) {
		case 0:
			y -= speed;
			break;
		case 2:
			x -= speed;
			break;
		case 1:
			y += speed;
			break;
		case 3:
			x += speed;
			break;
		case 4:// 西北
			x -= speed;
			y -= speed;
			break;
		case 7:// 东南
			x += speed;
			y += speed;
			break;
		case 5:// 东北
			x += speed;
			y -= speed;
			break;
		case 6:// 西南
			x -= speed;
			y += speed;
			break;
		}
		// 限制位置
		if (x < 0) {
			x = 0;
		}
		if (x > 176) {
			x = 176;
		}
		if (y < 0) {
			y = 0;
		}
		if (y > 180) {
			y = 180;
		}
	}

	// -----------------------------绘制----------------------------
	/**
	 * 绘制阴影、角色及蓄力条
	 */
	public final void draw(Graphics g) {
		// Skipping every third frame while invulnerable makes the player blink.
		if (invulnTimer > 0 && invulnTimer % 3 == 0) {// 无敌闪
			return;
		}
		int sx = x - MainCanvas.mapView.scrollX;
		int sy = y - MainCanvas.mapView.scrollY + MainCanvas.screenOffset;
		// Stage types 4, 5 and 6 draw no ground shadow.
		if (MainCanvas.instance.stageType != 4 && MainCanvas.instance.stageType != 5 && MainCanvas.instance.stageType != 6) {
			MainCanvas.instance.shadowFx.draw(0, g, sx, sy);// 阴影
		}
		switch (state) {
		case 0:
		case 2:
		case 8:
		case 10:
			sprite.draw(frame, g, sx, sy);
			break;
		case 1:
			// The walk sequences are indexed by facing directly, matching sprite.play(direction)
			// in state 1.
			sprite.draw(direction, g, sx, sy);
			// 移动姿态保持方向帧直接绘制0-7
			break;
		case 3:
		case 5:
		case 6:
		case 7:
		case 11:
		case 13:
		case 14:
			sprite.draw(frame, g, sx, sy);
			break;
		case 4:
			sprite.draw(frame, g, sx, sy);
			// The charge bar resets the clip to the full screen; charge tops out at 11, so the
			// fill reaches 22 pixels, the width of the outline.
			g.setClip(0, 0, 176, 208);
			g.setColor(0xffffff);
			g.drawRect(sx - 11, sy - 33, 22, 3);
			g.setColor(0x00ff00);
			g.fillRect(sx - 10, sy - 32, charge * 2, 2);
			break;
		case 9:
			// In the cursor state only the aim image is drawn, centred on the position.
			g.drawImage(aimImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 12:
			vehicleSprite.draw(direction, g, sx, sy);
			break;
		}
	}

	/**
	 * During tutorial steps 1 to 4, only the direction that step asks for gives control back; step
	 * 8 gives it only in stage 0.
	 */
	private static boolean matchesMenuDir(int key) {
		switch (MainCanvas.instance.tutorialStep) {
		case 1:
			if (key == 0) {
				return true;
			}
			break;
		case 2:
			if (key == 2) {
				return true;
			}
			break;
		case 3:
			if (key == 1) {
				return true;
			}
			break;
		case 4:
			if (key == 3) {
				return true;
			}
			break;
		case 8:
			if (MainCanvas.instance.stage == 0) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * 检测与怪物的碰撞并造成伤害
	 *
	 * @param monster
	 */
	public final void checkAutoFireHit(Monster monster) {
		// Runs only on odd cooldown counts with auto-fire on, which fall between the even counts
		// on which state 9 spawns its bullets.
		if (shotCooldown % 2 == 0 || !autoFire) {// 每2帧一检
			return;
		}
		if (!monster.onScreen || monster.state == 5) {
			return;
		}
		boolean collides = false;
		int aw = 12;// 检测范围
		int ah = 12;
		// Hit box is 12 by 12, centred on x and one pixel above y.
		int ax = x - (aw >> 1);
		int ay = y - (ah >> 1) - 1;
		long bounds = 0;
		if (monster.shape != null) {
			bounds = monster.shape.getNextBounds();
			// The shape bounds pack four 16-bit fields, high to low: x offset, y offset, width,
			// height; both offsets come out signed and are added to the monster's position.
			collides = GameUtil.intersects(ax, ay, aw, ah, (int) ((bounds & 0xffff000000000000L) >> 48) + monster.x,
					(short) ((bounds & 0x0000ffff00000000L) >> 32) + monster.y, (int) ((bounds & 0x00000000ffff0000L) >> 16),
					(int) ((bounds & 0x000000000000ffffL) >> 0));// to offset the bounds of shape
		}
		if (collides) {
			// Each overlap on a checked frame deals a fixed 20 damage.
			monster.takeDamage(20);
		}
	}

	public final void update() {
		// While the screen flash runs the player is frozen, timers included.
		if (MainCanvas.instance.screenFlash > 0) {
			return;
		}
		// 计时器递减
		if (flashTimer > 0) {
			flashTimer--;
		}
		if (shotCooldown > 0) {
			shotCooldown--;
		}
		// 确定方向控制
		int dir = -1;
		// Each cardinal direction has two key codes; the diagonal checks below run afterward and
		// override it, either from two cardinal codes held together or from a dedicated code.
		if (MainCanvas.isKeyDown(2048) || MainCanvas.isKeyDown(8)) {
			dir = 0;
		} else if (MainCanvas.isKeyDown(4096) || MainCanvas.isKeyDown(512)) {
			dir = 1;
		} else if (MainCanvas.isKeyDown(8192) || MainCanvas.isKeyDown(32)) {
			dir = 2;
		} else if (MainCanvas.isKeyDown(16384) || MainCanvas.isKeyDown(128)) {
			dir = 3;
		}
		if (MainCanvas.isKeyDown(8192) && MainCanvas.isKeyDown(2048) || MainCanvas.isKeyDown(4)) {
			dir = 4;
		} else if (MainCanvas.isKeyDown(16384) && MainCanvas.isKeyDown(2048) || MainCanvas.isKeyDown(16)) {
			dir = 5;
		} else if (MainCanvas.isKeyDown(8192) && MainCanvas.isKeyDown(4096) || MainCanvas.isKeyDown(256)) {
			dir = 6;
		} else if (MainCanvas.isKeyDown(16384) && MainCanvas.isKeyDown(4096)
				|| MainCanvas.isKeyDown(1024)) {
			dir = 7;
		}
		// Combat keys work only when script register 10 is 1; states 8, 9, 13 and 14 read the fire
		// keys themselves, so they are skipped here.
		if (MainCanvas.instance.scriptRunner.registers[10] == 1) {// 战斗按键可用
			if (state != 8 && state != 14 && state != 9 && state != 13) {
				// 开火
				if (weapon == 0) {
					if (MainCanvas.isKeyPressed(32768) || MainCanvas.isKeyPressed(64)) {
						shootAtTarget();
					}
				} else if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(64)) {
					shootAtTarget();
				}
				// 武器释放
				if (MainCanvas.isKeyPressed(2)) {
					switch (weaponType) {
					case 0:
						throwGrenade();
						break;
					case 1:
						fireRocket();
						break;
					case 2:
						MainCanvas.clearKeys();
						setState(13);// 开关狙击模式
						MainCanvas.instance.hideMessage();
						MainCanvas.instance.showMessage("0键可开关狙击模式", 5);
						break;
					}
				} else if (MainCanvas.isKeyPressed(65536)) {
					MainCanvas.clearKeys();
					callStrike();
				}
			}
		}
		// The menu keys are ignored while walking a path or while skipSorting is set.
		if (state != 1 && !MainCanvas.instance.skipSorting) {
			if (MainCanvas.isKeyPressed(524288)) {
				if (MainCanvas.instance.credits > 1) {
					MainCanvas.instance.showDialog(4, 0);
				} else {
					MainCanvas.instance.closeCurtain(2);
				}
			} else if (MainCanvas.isKeyPressed(262144)) {
				MainCanvas.instance.enableWeaponMenu();
			}
		}
		// vulnerable is recomputed every frame; the hurt and death states clear it again later in
		// the same frame.
		if (invulnTimer > 0) {
			invulnTimer--;
			vulnerable = false;
		} else {
			vulnerable = true;
		}
		switch (state) {
		case 0:// 站立
			// Control returns unless the tutorial is at step 1 to 4, 8, 11 or 12, where it waits
			// for matchesMenuDir() to accept the pressed direction.
			if (!(MainCanvas.instance.tutorialStep > 0 && MainCanvas.instance.tutorialStep < 5) && MainCanvas.instance.tutorialStep != 8
					&& MainCanvas.instance.tutorialStep != 11 && MainCanvas.instance.tutorialStep != 12
					|| matchesMenuDir(dir)) {
				canAct = true;// 主动权恢复
				// At tutorial steps 5 and 6 the player is held facing up; step 6 moves to 7 once
				// no monsters of the named kind and no type 3 bullets remain.
				if (MainCanvas.instance.tutorialStep > 4 && MainCanvas.instance.tutorialStep < 7) {
					dir = -1;
					direction = 0;
					if (MainCanvas.countMonsters(Monster.findIndex("油桶")) == 0 && MainCanvas.instance.countBullets(3) == 0
							&& MainCanvas.instance.tutorialStep == 6) {
						MainCanvas.instance.tutorialStep = 7;
						MainCanvas.instance.showMessage("干的好！现在开始战斗，祝你好运！", 1);
					}
				}
				if (dir > -1 && dir < 8 && MainCanvas.instance.scriptRunner.registers[10] == 1) {
					if (inTank) {
						turnFacing(dir);
						frame = direction;
					} else {
						direction = dir;
						if (direction < 4) {
							frame = direction;
						} else {
							// Diagonal animations sit 33 frames after their cardinal set: facing 4
							// uses frame 37.
							frame = direction + 33;
						}
					}
					// shape must follow the frame so collision uses the current pose;
					// checkAndStep() then moves only if no actor blocks the step.
					shape = sprite.getSequence(frame);
					sprite.play(frame, -1);
					checkAndStep(true);// 前进一步
				}
				else {
					if (inTank) {
						frame = direction;
						shape = sprite.getSequence(frame);
					} else {
						if (direction < 4) {
							frame = direction;
						} else {
							frame = direction + 33;// 沿用当前方向
						}
						shape = sprite.getSequence(frame);
						// Standing still pins the walk sequence to frame 3.
						shape.current = 3;
					}
				}
				if (!inTank) {
					// Retargets every idle frame so the lock marker and aimLocked stay current.
					findTargetDir(120);// 找个目标
				}
			}
			break;
		case 1:// 沿路径移动
			canAct = false;// 无主动权
			shape = sprite.getSequence(direction);
			// Arrival is judged in whole tiles; reaching the goal also releases the script that
			// waits on it.
			if ((tileX() == goalX) && (tileY() == goalY)) {
				setState(0);
				MainCanvas.instance.scriptRunner.waiting = false;// 脚本位置到达
			} else {
				// Consumes one queued step per frame; when the list runs out advanceWaypoint()
				// supplies the next leg.
				if (stepProgress >= moveSteps.length) {
					advanceWaypoint();
				} else {
					direction = moveSteps[stepProgress++];// 移动路线方向
					sprite.play(direction, -1);
					tryStep(false);
				}
			}
			break;
		case 2:// 射击
			// Animation blocks per state are shoot +4/+37, melee +8/+41, grenade charge +12/+45,
			// throw +16/+49, rocket +20/+53, state 8 +28/+57 and hurt +32/+61, each diagonal base
			// being its cardinal base plus 33; the scoped rifle uses direction + 69.
			if (weapon == 2) {// 狙击
				frame = direction + 69;
			} else {
				if (direction < 4) {
					frame = direction + 4;
				} else {
					frame = direction + 37;
				}
			}
			shape = sprite.getSequence(frame);
			switch (weapon) {
			case 1:
				// Weapon 1 fires as its animation reaches frame 2; each shot costs one round
				// unless unlock 4 is set, and an emptied gun opens a dialog when credits exceed 1
				// or refills to 100.
				if (sprite.getSequence(frame).current == 2) {
					MainCanvas.instance.areaAttack(6);
					spawnBullet(7, 0, 0);// 生成子弹
					if (ammo[weapon] > 0 && !MainCanvas.instance.isUnlocked(4)) {
						ammo[weapon]--;
						if (ammo[weapon] == 0) {
							if (MainCanvas.instance.credits > 1) {
								MainCanvas.instance.showDialog(7, 1);
							} else {
								ammo[weapon] = 100;
							}
						}
					}
				}
				sprite.play(frame, 5);
				if (sprite.isFinished(frame)) {
					shotCooldown = 8;// 射击冷却时间
					setState(0);
				}
				break;
			case 2:// 狙击
				// Weapon 2 holds no cooldown and loops its animation, firing each frame it sits on
				// frame 2 until a fire key is released.
				shotCooldown = 0;
				sprite.play(frame, -1);
				if (sprite.getSequence(frame).current == 2) {
					MainCanvas.instance.areaAttack(16);
					spawnBullet(8, 0, 0);// 生成子弹
					// 处理弹药
					if (ammo[weapon] > 0 && !MainCanvas.instance.isUnlocked(5)) {
						ammo[weapon]--;
						if (ammo[weapon] == 0) {
							if (MainCanvas.instance.credits > 1) {
								MainCanvas.instance.showDialog(7, 2);
							} else {
								ammo[weapon] = 100;
							}
						}
					}
				}
				if (MainCanvas.isKeyReleased(32768) || MainCanvas.isKeyReleased(64)) {
					setState(0);
				}
				break;
			default:
				// The default weapon fires once when its short animation ends, then cools down for
				// 8 frames.
				sprite.play(frame, 1);
				if (sprite.isFinished(frame)) {
					MainCanvas.instance.areaAttack(10);
					spawnBullet(1, 0, 0);// 生成子弹
					if (ammo[weapon] > 0 && !MainCanvas.instance.isUnlocked(3)) {
						ammo[weapon]--;
						if (ammo[weapon] == 0) {
							if (MainCanvas.instance.credits > 1) {
								MainCanvas.instance.showDialog(7, 0);
							} else {
								ammo[weapon] = 100;
							}
						}
					}
					shotCooldown = 8;// 射击冷却时间
					setState(0);
				}
				break;
			}
			break;
		case 3:// 近身攻击
			if (direction < 4) {
				frame = direction + 8;
			} else {
				frame = direction + 41;
			}
			shape = sprite.getSequence(frame);
			sprite.play(frame, 1);
			if (sprite.isFinished(frame)) {
				setState(0);// 返回状态
			}
			break;
		case 4:// 手雷蓄力
			if (direction < 4) {
				frame = direction + 12;
			} else {
				frame = direction + 45;
			}
			shape = sprite.getSequence(frame);
			// Charge grows one per frame to 11; releasing the key sooner throws at once.
			if (charge < 11)// 蓄力中
			{
				charge++;
				if (MainCanvas.isKeyReleased(2)) {
					setState(5);// 发射
				}
			} else {
				setState(5);
			}
			break;
		case 5:// 发射手雷
			if (direction < 4) {
				frame = direction + 16;
			} else {
				frame = direction + 49;
			}
			shape = sprite.getSequence(frame);
			sprite.play(frame, 1);
			if (sprite.isFinished(frame)) {
				if (!MainCanvas.instance.isUnlocked(7)) {
					// Unlock 7 makes throws free; an empty stock with credits 1 or less refills to
					// 6.
					specials[weaponType]--;
				}
				if (specials[weaponType] < 0) {
					specials[weaponType] = 0;
				}
				if (specials[weaponType] == 0 && MainCanvas.instance.credits <= 1) {
					specials[weaponType] = 6;// 没有剩余机会时自动补充
				}
				// Throw speed is (charge >> 2) * 5 + 15: full charge 11 gives 25, charge 3 gives
				// 15.
				spawnBullet(2, (charge >> 2) * 5 + 15, 10);
				setState(0);
			}
			break;
		case 6:// 发射火箭
			if (direction < 4) {
				frame = direction + 20;
			} else {
				frame = direction + 53;
			}
			shape = sprite.getSequence(frame);
			sprite.play(frame, 1);
			if (sprite.isFinished(frame)) {
				if (!MainCanvas.instance.isUnlocked(8)) {
					specials[weaponType]--;
				}
				if (specials[weaponType] < 0) {
					specials[weaponType] = 0;
				}
				spawnBullet(4, 0, 20);// 生成火箭
				setState(0);
			}
			break;
		case 7:// 死亡动作
			canAct = false;
			// Death frames are 24 to 27 for cardinals; left-leaning diagonals reuse 26 and
			// right-leaning ones 27.
			switch (direction) {
			case 0:
			case 1:
			case 2:
			case 3:
				frame = direction + 24;
				break;
			case 4:
			case 6:
				frame = 26;
				break;
			case 5:
			case 7:
				frame = 27;
				break;
			}
			shape = sprite.getSequence(frame);
			sprite.play(frame, -1);
			// deathTimer starts at 60 in setState(7); when it runs out the player returns to state
			// 0 and igniteBomb() is called.
			if (deathTimer > 0) {
				deathTimer--;
			} else {
				setState(0);
				MainCanvas.instance.igniteBomb();
			}
			break;
		case 8:
			// Key 2 leaves this state and drops a Bomb at the player, except in stage 3.
			if (MainCanvas.isKeyPressed(2) && MainCanvas.instance.stage != 3) {
				MainCanvas.clearKeys();
				setState(0);
				MainCanvas.actors.addElement(new Bomb(0, x, y));
				break;
			}
			// A held side key turns the body, and aimDir is cleared after turnSideways() has
			// already fired along it; otherwise the nearest target sets aim and facing.
			if (dir > -1 && dir < 4) {
				turnSideways(dir);
				aimDir = -1;// 复位准星
			} else {
				aimDir = findTargetDir(120);
				if (aimDir >= 0) {
					applyFacing(aimDir);
				}
			}
			if (direction < 4) {
				frame = direction + 28;
			} else {
				frame = direction + 57;
			}
			shape = sprite.getSequence(frame);
			// A fire press shows the firing pose (sequence frame 2) and spawns one type 8 bullet.
			if (MainCanvas.isKeyPressed(32768) || MainCanvas.isKeyPressed(64)) {
				sprite.getSequence(frame).current = 2;
				MainCanvas.instance.areaAttack(16);
				spawnBullet(8, 0, 0);// 生成子弹
			} else {
				sprite.getSequence(frame).current = 0;
			}
			break;
		case 9:// 准星模式
			move(dir);
			if (MainCanvas.isKeyPressed(32768) || MainCanvas.isKeyPressed(64)) {
				autoFire = !autoFire;
			}
			// With auto-fire on, the cooldown cycles 4, 3, 2, 1, 0 after the top-of-frame
			// decrement, so a type 11 bullet spawns at counts 2 and 0, two per four frames.
			if (shotCooldown % 2 == 0 && autoFire) {
				MainCanvas.instance.bullets.addElement(new Bullet(11, 40, 180, 20, direction, 0, 0));
			}
			if (shotCooldown <= 0) {
				if (autoFire) {
					shotCooldown = 4;
				}
			} else {
				y += bobOffsets[3 - shotCooldown];
			}
			// Once health is gone, explosions spawn whenever animTick ends in 5 and the life is
			// lost once animTick reaches 100; while alive, alarmMode is cleared from tick 10.
			if (health <= 0) {
				if (MainCanvas.instance.animTick % 10 == 5) {
					MainCanvas.instance.bullets.addElement(new Bullet(14, 88, 104, 0, 0, 0, 0));
				}
				if (MainCanvas.instance.animTick >= 100) {
					loseLife();
				}
			} else if (MainCanvas.instance.animTick >= 10) {
				MainCanvas.instance.alarmMode = false;
			}
			break;
		case 10:// 受伤
			if (direction < 4) {
				frame = direction + 32;
			} else {
				frame = direction + 61;
			}
			canAct = false;// 过渡过程
			vulnerable = false;
			shape = sprite.getSequence(frame);
			sprite.play(frame, 1);
			if (sprite.isFinished(frame)) {
				setState(0);
			}
			break;
		case 11:// 死亡
			// The tank wreck uses direction + 8; on foot a single frame 36 is used.
			if (inTank) {
				frame = direction + 8;
			} else {
				frame = 36;
			}
			vulnerable = false;
			canAct = false;
			shape = sprite.getSequence(frame);
			sprite.play(frame, 1);
			if (sprite.isFinished(frame)) {
				loseLife();
			}
			break;
		case 12:// 乘坐飞机
			// The vehicle turns in 45-degree steps, moves, is clamped to the map, and carries the
			// aim point with it.
			turnFacing(dir);
			tryStep(false);
			if (x < 0) {
				x = 0;
			}
			if (x > MainCanvas.mapView.mapPixelWidth) {
				x = MainCanvas.mapView.mapPixelWidth;
			}
			if (y < 0) {
				y = 0;
			}
			if (y > MainCanvas.mapView.mapPixelHeight) {
				y = MainCanvas.mapView.mapPixelHeight;
			}
			aimX = x;
			aimY = y;
			MainCanvas.instance.callAimFx.play(0, -1);
			if (health <= 0) {
				if (MainCanvas.instance.animTick % 10 == 5) {
					MainCanvas.instance.bullets.addElement(new Bullet(14, 88, 104, 0, 0, 0, 0));
				}
				if (MainCanvas.instance.animTick >= 100) {
					loseLife();
				}
			} else if (MainCanvas.instance.animTick >= 10) {
				MainCanvas.instance.alarmMode = false;
			}
			break;
		case 13:// 狙击模式
			if (direction < 4) {
				frame = direction;
			} else {
				frame = direction + 33;
			}
			// Frame is set only for the standing pose; the cursor moves while the player stays
			// put, and key 2 leaves the scope.
			moveAim(dir);
			if (MainCanvas.isKeyPressed(32768) || MainCanvas.isKeyPressed(64)) {
				fire();
			}
			if (MainCanvas.isKeyPressed(2)) {
				setState(0);
				MainCanvas.instance.hideMessage();
				MainCanvas.instance.showMessage("0键可开关狙击模式", 5);
			}
			break;
		case 14:// 选择轰炸中心
			if (direction < 4) {
				frame = direction;
			} else {
				frame = direction + 33;
			}
			// The cursor freezes while a strike's smoke timer runs.
			if (MainCanvas.instance.smokeTimer <= 0) {
				moveAim(dir);
			}
			MainCanvas.instance.callAimFx.play(0, -1);
			if (MainCanvas.isKeyPressed(65536)) {
				MainCanvas.clearKeys();
				setState(0);
				break;
			}
			if (MainCanvas.isKeyPressed(32768) || MainCanvas.isKeyPressed(64)) {
				// canAct allows one strike per entry into this state, since only state 0 restores
				// it; key 65536 cancels back to state 0.
				if (canAct) {
					canAct = false;
					if (!MainCanvas.instance.isUnlocked(9)) {
						airAmmo--;
					}
					MainCanvas.instance.smokeTimer = 50;
					MainCanvas.clearKeys();
				}
			}
			break;
		}
		// The camera follows the player after every state, including cursor modes.
		MainCanvas.mapView.followPlayer();
	}

	/**
	 * 移动准星视图
	 *
	 * @param dir
	 */
	private void moveAim(int dir) {
		// Only cardinal codes move the cursor; it is clamped to the map, then to 250 pixels of the
		// player on each axis.
		switch (dir) {
		case 0:
			aimY -= speed;
			break;
		case 2:
			aimX -= speed;
			break;
		case 1:
			aimY += speed;
			break;
		case 3:
			aimX += speed;
			break;
		}
		// 目标点上下限值
		if (aimX < 0) {
			aimX = 0;
		}
		if (aimX > MainCanvas.mapView.mapPixelWidth) {
			aimX = MainCanvas.mapView.mapPixelWidth;
		}
		if (aimY < 0) {
			aimY = 0;
		}
		if (aimY > MainCanvas.mapView.mapPixelHeight) {
			aimY = MainCanvas.mapView.mapPixelHeight;
		}
		// 限制在角色周围
		if (aimX < x - 250) {
			aimX = x - 250;
		}
		if (aimX > x + 250) {
			aimX = x + 250;
		}
		if (aimY < y - 250) {
			aimY = y - 250;
		}
		if (aimY > y + 250) {
			aimY = y + 250;
		}
	}

	/**
	 * 狙击射击
	 */
	private void fire() {
		// Scope rounds live in specials[2]; an empty count opens a dialog instead of firing.
		if (specials[2] <= 0) {
			MainCanvas.instance.showDialog(7, 3);// 狙击子弹耗尽
			return;
		}
		// 射线检测
		if (MainCanvas.mapView.hasLineOfSight(x, y - 8, aimX, aimY)) {
			if (!MainCanvas.instance.isUnlocked(6)) {
				specials[2]--;
			}
			MainCanvas.instance.snipeShot();
		} else {
			MainCanvas.instance.showMessage("视线被遮挡", 1);
		}
	}

	/**
	 * 检测前方一步是否碰到其他对象，没有则前进
	 *
	 * @param setupOnly
	 */
	private void checkAndStep(boolean setupOnly) {
		// For each actor the player is shifted to the next step's position so the actor's
		// touchesPlayer() can test it, then restored before the next actor.
		boolean collided = false;
		for (int i = 0; i < MainCanvas.actors.size(); i++) {
			Actor a = (Actor) MainCanvas.actors.elementAt(i);
			int x0 = x;
			int y0 = y;
			// 暂时移动到下一步位置进行检测
			switch (direction) {
			case 0:
				y -= speed;
				break;
			case 1:
				y += speed;
				break;
			case 2:
				x -= speed;
				break;
			case 3:
				x += speed;
				break;
			case 4:
				// Diagonal probes use half speed per axis: speed 4 probes 2 pixels each way.
				x -= speed >> 1;
				y -= speed >> 1;
				break;
			case 5:
				x += speed >> 1;
				y -= speed >> 1;
				break;
			case 6:
				x -= speed >> 1;
				y += speed >> 1;
				break;
			case 7:
				x += speed >> 1;
				y += speed >> 1;
				break;
			}
			collided = a.touchesPlayer();// 对象碰触检测
			x = x0;
			y = y0;
			// Only check for one possible high priority collision.
			if (collided) {
				break;
			}
		}
		// Terrain is checked by tryStep() only when no actor blocked the step.
		if (!collided) {
			tryStep(setupOnly);// 环境
		}
	}

	/**
	 * 检测前方近身的怪物并攻击
	 *
	 * @return
	 */
	private boolean monsterAhead() {
		// The reach box is 16 pixels deep up or down and 8 sideways, combined for diagonals; only
		// monsters on screen and not in state 5 count.
		boolean found = false;
		// 检测碰触
		for (int i = 0; i < MainCanvas.actors.size(); i++) {
			if (MainCanvas.actors.elementAt(i) instanceof Monster) {
				Monster monster = (Monster) MainCanvas.actors.elementAt(i);
				if (!monster.onScreen || monster.state == 5) {
					continue;
				}
				switch (direction) {
				case 0:
					if (monster.y <= y && monster.y > y - 16 && Math.abs(monster.x - x) < 16) {
						found = true;
					}
					break;
				case 1:
					if (monster.y >= y && monster.y < y + 16 && Math.abs(monster.x - x) < 16) {
						found = true;
					}
					break;
				case 2:
					if (monster.x <= x && monster.x > x - 8 && Math.abs(monster.y - y) < 16) {
						found = true;
					}
					break;
				case 3:
					if (monster.x >= x && monster.x < x + 8 && Math.abs(monster.y - y) < 16) {
						found = true;
					}
					break;
				case 4:
					if (monster.y <= y && monster.y > y - 16 && monster.x <= x && monster.x > x - 8) {
						found = true;
					}
					break;
				case 5:
					if (monster.y <= y && monster.y > y - 16 && monster.x >= x && monster.x < x + 8) {
						found = true;
					}
					break;
				case 6:
					if (monster.x <= x && monster.x > x - 8 && monster.y >= y && monster.y < y + 16) {
						found = true;
					}
					break;
				case 7:
					if (monster.x >= x && monster.x < x + 8 && monster.y >= y && monster.y < y + 16) {
						found = true;
					}
					break;
				}
				if (found) {
					// The first monster found takes damage equal to its kind's full entry in
					// monsterHealths, and the scan stops there.
					monster.takeDamage(Monster.monsterHealths[monster.kind]);
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * The three-slot arrays are filled from the saved arrays by applyStageDefaults().
	 */
	public Player2() {
		ammo = new int[3];
		specials = new int[3];
	}

	/**
	 * 开始沿路径移动
	 */
	public final void onPathReady() {
		// Path following restarts at waypoint index 1 before entering state 1.
		pathIndex = 1;
		advanceWaypoint();
		setState(1);
	}

	/**
	 * 修改状态
	 *
	 * @param state
	 */
	public final void setState(int state) {
		// The previous state is kept in reserved; leaving state 13 restores the camera scroll
		// saved when it was entered.
		reserved = this.state;// reserved memory the last state
		if (reserved == 13) {
			MainCanvas.mapView.scrollX = MainCanvas.instance.lastCamX;
			MainCanvas.mapView.scrollY = MainCanvas.instance.lastCamY;
		}
		switch (state) {
		case 0:// 攻击间复位
			// Returning to state 0 clears aim and auto-fire and restores walking speed 4.
			aimDir = -1;
			speed = 4;
			autoFire = false;
			break;
		case 4:
			charge = 0;
			break;
		case 7:
			deathTimer = 60;
			break;
		case 8:
			aimDir = -1;
			direction = 1;
			break;
		case 9:
			speed = 6;
			autoFire = false;
			break;
		case 12:// 乘坐飞机
			speed = 4;
			break;
		case 13:
			MainCanvas.instance.lastCamX = MainCanvas.mapView.scrollX;
			MainCanvas.instance.lastCamY = MainCanvas.mapView.scrollY;
			aimX = x;
			aimY = y;
			break;
		case 14:
			// The strike cursor starts at the view's horizontal centre (half of 176) and 69 pixels
			// down.
			aimX = MainCanvas.mapView.scrollX + 88;
			aimY = MainCanvas.mapView.scrollY + 69;
			break;
		}
		this.state = state;
	}

	/**
	 * 设置默认属性
	 *
	 * @param combatTransition
	 */
	private void applyStageDefaults(boolean combatTransition) {
		// Each stage sets maxHealth and a starting state: stage 11 starts in cursor state 9,
		// stages 12 and 13 in vehicle state 12, the rest in state 0.
		switch (MainCanvas.instance.stage) {
		case 0:
		case 1:
		case 2:
		case 3:
			maxHealth = 100;
			setState(0);
			break;
		case 4:
		case 5:
		case 6:
		case 10:
			maxHealth = 100;
			setState(0);
			break;
		case 7:
			maxHealth = 100;
			// Stage 7 writes 8 scope rounds into the saved array, which the copy below then loads.
			MainCanvas.instance.specialAmmoSaved[2] = 8;
			weapon = 0;
			weaponType = 2;// 狙击
			setState(0);
			break;
		case 8:
			maxHealth = 100;
			weapon = 0;
			weaponType = 2;// 狙击
			setState(0);
			break;
		case 9:
			maxHealth = 100;
			selectWeapon(0);
			setState(0);
			break;
		case 11:
			maxHealth = 300;
			setState(9);
			break;
		case 12:
		case 13:
			maxHealth = 500;
			setState(12);
			break;
		case 14:
		case 15:
		case 16:
			maxHealth = 500;
			setState(0);
			break;
		case 17:
		case 18:
		case 19:
			maxHealth = 100;
			setState(0);
			break;
		}
		if (MainCanvas.instance.reviveCount > 0) {
			maxHealth *= 2;
		}
		// The listed stages always start at full health; other stages restore moneySaved unless
		// called after losing a life.
		switch (MainCanvas.instance.stage) {
		case 0:
		case 4:
		case 7:
		case 9:
		case 11:
		case 12:
		case 14:
		case 17:
			health = maxHealth;
			break;
		default:
			if (combatTransition) {
				health = maxHealth;
			} else {
				health = MainCanvas.instance.moneySaved;
			}
			break;
		}
		for (int i = 0; i < ammo.length; i++) {
			ammo[i] = MainCanvas.instance.gunAmmoSaved[i];
		}
		for (int i = 0; i < specials.length; i++) {
			specials[i] = MainCanvas.instance.specialAmmoSaved[i];
		}
		airAmmo = MainCanvas.instance.supportAmmoSaved;
	}

	/**
	 * 加载角色资源并设置默认属性
	 */
	protected final void loadSprites() {
		// Clears every resource first, so only the one chosen for this stage type is kept and
		// inTank matches it.
		aimImage = null;
		vehicleSprite = null;
		sprite = null;
		inTank = false;
		switch (MainCanvas.instance.stageType) {
		default:
			sprite = new ActionResource("/hero/role.bin");
			break;
		case 4:
			aimImage = GameUtil.loadImage("/other/aim.png");
			break;
		case 5:// 飞机
			vehicleSprite = new ActionResource("/enemy/plane.bin");
			break;
		case 6:// 战车
			inTank = true;
			sprite = new ActionResource("/enemy/tank.bin");
			break;
		}
		applyStageDefaults(false);
	}

	/**
	 * 设置寻路目标（格子坐标）
	 */
	public final void setGoal(int goalX, int goalY) {
		// The path is computed by the worker queue; onPathReady() then starts state 1.
		startX = tileX();
		startY = tileY();
		this.goalX = goalX;
		this.goalY = goalY;
		MainCanvas.worker.enqueue(this);
	}

	/**
	 * Handles taking damage from a monster or projectile.
	 *
	 * @param damage
	 */
	public final void takeHit(int damage, int kind) {
		// Damage is ignored when vulnerability is off, invincible is set, skipSorting is on, or
		// script register 15 is 3.
		if (!vulnerable || MainCanvas.instance.invincible || damage <= 0) {
			return;
		}
		if (MainCanvas.instance.skipSorting) {
			return;
		}
		if (MainCanvas.instance.scriptRunner.registers[15] == 3) {// 不可碰撞
			return;
		}
		if (kind == 1)// 常规撞
		{
			// Kind 1 hits share a 16-frame cooldown through flashTimer, which also drives the hit
			// flash.
			if (flashTimer > 0) {
				return;
			}
			flashTimer = 16;
		}
		if (inTank) {
			// The tank ignores hits below 10 damage and on death spawns a type 14 bullet at its
			// position.
			if (damage >= 10) {
				health -= damage;
				if (health <= 0) {
					MainCanvas.instance.bullets.addElement(new Bullet(14, x, y, 0, direction, 0, 0));
					setState(11);
				}
			}
		} else {
			health -= damage;
			if (health <= 0) {
				// With no credits, a lethal hit is undone: health 5 hit for 10 drops to -5 and is
				// restored to 5.
				if (MainCanvas.instance.credits <= 0) {
					health += damage;// 锁血预防
					return;
				}
				// Dying in state 8 also drops a Bomb at the player.
				if (state == 8) {
					MainCanvas.actors.addElement(new Bomb(0, x, y));
				}
				setState(11);
			} else {
				// The first survivable hit shows a one-time hint, moving hintStep from 0 to 1.
				if (MainCanvas.instance.hintStep == 0) {
					MainCanvas.instance.hintStep = 1;// 0->1
					MainCanvas.instance.showMessage("要注意躲避敌人的子弹，击中会损血，", 3);
				}
				// State 8 is not interrupted by the hurt animation.
				if (state != 8) {
					setState(10);
				}
			}
		}
	}

	/**
	 * 恢复指定的生命值
	 */
	public final void heal(int healAmount) {
		// Adds the amount and caps at maxHealth; there is no lower bound.
		health += healAmount;
		if (health > maxHealth) {
			health = maxHealth;
		}
	}

	/**
	 * Adds additional ammo of a particular weapon type.
	 */
	public final void addAmmo(int type, int amount) {
		// The first pickup ignores amount: it gives 60 rounds, or 999 for types 1 and 2 when
		// unlocked, and equips the gun at once.
		if (ammo[type] < 0) {
			ammo[type] = 60;
			switch (type) {
			case 1:
				if (MainCanvas.instance.isUnlocked(4)) {
					ammo[type] = 999;
				}
				break;
			case 2:
				if (MainCanvas.instance.isUnlocked(5)) {
					ammo[type] = 999;
				}
				break;
			}
			weapon = type;
		} else {
			// Later pickups add and cap at 999, then show the refill message for that type.
			ammo[type] += amount;
			if (ammo[type] > 999) {
				ammo[type] = 999;
			}
			switch (type) {
			case 0:
				MainCanvas.instance.showMessage("步枪弹药得到补充", 4);
				break;
			case 1:
				MainCanvas.instance.showMessage("冲锋枪弹药得到补充", 4);
				break;
			case 2:
				MainCanvas.instance.showMessage("轻机枪弹药得到补充", 4);
				break;
			}
		}
	}

	/**
	 * Adds additional ammo of a special weapon type.
	 */
	public final void addSpecial(int type) {
		// The first pickup gives 6, or 99 with the matching unlock, and equips the item; later
		// pickups add 6 and cap at 99.
		if (specials[type] < 0) {
			specials[type] = 6;
			switch (type) {
			case 0:// 手雷
				if (MainCanvas.instance.isUnlocked(7)) {
					specials[type] = 99;
				}
				break;
			case 1:// 火箭
				MainCanvas.instance.showMessage("获得火箭筒，已自动装备，按0发射，按左软可随时切换", 3);
				if (MainCanvas.instance.isUnlocked(8)) {
					specials[type] = 99;
				}
				break;
			}
			weaponType = type;
		} else {
			specials[type] += 6;
			if (specials[type] > 99) {
				specials[type] = 99;
			}
			switch (type) {
			case 0:// 手雷
				MainCanvas.instance.showMessage("手雷得到补充", 4);
				break;
			case 1:// 火箭
				MainCanvas.instance.showMessage("火箭筒得到补充", 4);
				break;
			}
		}
	}

	/**
	 * 空投支援
	 */
	public final void addAirSupport() {
		// The first pickup gives 3 charges, or 9 with unlock 9; later ones add 3 and cap at 9, so
		// 8 becomes 9.
		if (airAmmo < 0) {
			airAmmo = 3;
			if (MainCanvas.instance.isUnlocked(9)) {
				airAmmo = 9;
			}
		} else {
			airAmmo += 3;
			if (airAmmo > 9) {
				airAmmo = 9;
			}
			MainCanvas.instance.showMessage("增加空中支援", 4);
		}
	}

	/**
	 * Changes the player's active weapon without adding ammo.
	 */
	public final void selectWeapon(int type) {
		// Choosing a gun leaves scope mode by putting weaponType 2 back to 0.
		weapon = type;
		if (weaponType == 2) {
			weaponType = 0;
		}
	}

	/**
	 * 设置当前强效武器
	 *
	 * @param type
	 */
	public final void selectGunType(int type) {
		weaponType = type;
		if (weaponType == 2) {
			MainCanvas.instance.showMessage("按0可开关狙击镜", 4);
		}
	}

	/**
	 * Loses one player life and sets up restart screen.
	 */
	public final void loseLife() {
		// Lives below zero open a dialog; otherwise the stage defaults reload with full health.
		MainCanvas.instance.lives--;
		if (MainCanvas.instance.lives < 0) {
			MainCanvas.instance.showDialog(6, 0);
		} else {
			applyStageDefaults(true);
			// Invulnerability for 100 frames is granted only when the reset left the player in
			// state 0, not in the cursor or vehicle stages.
			if (state == 0) {
				invulnTimer = 100;
			}
			canAct = true;
		}
	}

	/**
	 * The player never reports itself as blocking, so checkAndStep() is not stopped by this
	 * object.
	 */
	protected final boolean touchesPlayer() {
		return false;
	}
}
