/**
 * Runs a multi-step paid item request in the background. Each step calls priceTable.tryBuy, bumps
 * the item's count in game.purchased, adds that step's price to game.spentTotal and saves the
 * record, so a later thread resumes from the stored count. Once the count reaches the item's
 * total, the item's effect is applied to the game and player. Any failed step or exception ends
 * the run with a failure message.
 */
final class PurchaseThread extends Thread {
	private final MainCanvas game;
	int sentCount;

	public PurchaseThread(MainCanvas game, int index) {
		this.game = game;
		// Loads the saved counts before reading purchased, so sentCount resumes where a previous
		// run stopped.
		game.loadSmsRecord();
		this.itemCode = 100 + index;
		this.totalCount = game.priceTable.getSmsCount(this.itemCode);
		this.sentCount = game.purchased[index];

	}

	public final synchronized void run() {
		boolean sendSuccess;
		try {
			int i = 0;
			while (this.sentCount < this.totalCount) {
				// Once spentTotal reaches 10, every remaining step is marked done without calling
				// tryBuy.
				if (game.spentTotal >= 10) {
					this.sentCount = this.totalCount;
					// Codes 103 to 116 share a pair of slots: 112 gives index 105, updating slots
					// 5 and 12, and 105 updates the same pair.
					if (this.itemCode > 102) {
						int index = this.itemCode;
						if (this.itemCode > 109)
							index -= 7;
						game.purchased[index - 100] = (byte) this.totalCount;
						game.purchased[index + 7 - 100] = (byte) this.totalCount;
					} else {
						game.purchased[this.itemCode - 100] = (byte) this.totalCount;
					}
				} else {
					StringBuffer buffer = new StringBuffer();
					buffer.append("\u73b0\u5728\u53d1\u9001\u7b2c");
					buffer.append(this.sentCount + 1);
					buffer.append("\u6761\uff0c\u5171");
					buffer.append(this.totalCount);
					buffer.append("\u6761");
					game.showMessage(buffer.toString(), 0);
					Thread.sleep(1000L);
					// A runtime total memory of 7 MiB or more counts as a failed step.
					if (Runtime.getRuntime().totalMemory() >> 20 > 6) {
						sendSuccess = false;
					} else {
						sendSuccess = game.priceTable.tryBuy(this.itemCode,
								this.sentCount + 1, true);
					}
					if (!sendSuccess)
						throw new Exception();
					this.sentCount = this.sentCount + 1;
					if (this.itemCode > 102) {
						int index = this.itemCode;
						if (this.itemCode > 109)
							index -= 7;
						game.purchased[index - 100]++;
						game.purchased[index + 7 - 100]++;
					} else {
						game.purchased[this.itemCode - 100]++;
					}
					game.spentTotal += game.priceTable.getSmsPrice(this.itemCode,
							this.sentCount - 1);
					game.saveSmsRecord();
				}
			}
		} catch (Exception e) {
			if (this.itemCode == 100)
				game.showDialog(2, 0);
			MainCanvas.clearKeys();
			game.showMessage("\u8d2d\u4e70\u5931\u8d25", 1);
			return;
		}
		if (this.sentCount >= this.totalCount) {
			switch (this.itemCode - 100) {
			case 0:
				// Clearing waiting lets ScriptRunner.step resume the script it halted.
				game.credits = 2;
				game.scriptRunner.waiting = false;
				break;
			case 1:
				game.reviveCount = 1;
				game.lives = 1;
				if (game.stageType == 2) {
					game.enterStage(game.stage);
				} else {
					MainCanvas.player.loadSprites();
				}
				// Resetting slot 1 makes the next thread for code 101 start its count from zero.
				game.purchased[1] = 0;
				break;
			case 2:
				game.invincible = true;
				break;
			case 3:
			case 10:
				MainCanvas.player.ammo[0] = 999;
				game.gunAmmoSaved[0] = 999;
				break;
			case 4:
			case 11:
				MainCanvas.player.ammo[1] = 999;
				game.gunAmmoSaved[1] = 999;
				break;
			case 5:
			case 12:
				MainCanvas.player.ammo[2] = 999;
				game.gunAmmoSaved[2] = 999;
				break;
			case 6:
			case 13:
				MainCanvas.player.specials[2] = 99;
				game.specialAmmoSaved[2] = 99;
				break;
			case 7:
			case 14:
				MainCanvas.player.specials[0] = 99;
				game.specialAmmoSaved[0] = 99;
				break;
			case 8:
			case 15:
				MainCanvas.player.specials[1] = 99;
				game.specialAmmoSaved[1] = 99;
				break;
			case 9:
			case 16:
				MainCanvas.player.airAmmo = 9;
				game.supportAmmoSaved = 9;
				break;
			}
			game.saveSmsRecord();
			MainCanvas.clearKeys();
			game.showMessage("\u8d2d\u4e70\u6210\u529f", 2);
			return;
		} else {
			if (this.itemCode == 100)
				game.showDialog(2, 0);
			MainCanvas.clearKeys();
			game.showMessage("\u8d2d\u4e70\u5931\u8d25", 1);
		}
	}
	int itemCode;
	int totalCount;
}
