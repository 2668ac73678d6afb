final class PurchaseThread extends Thread {
	private final MainCanvas game;
	int sentCount;

	public PurchaseThread(MainCanvas game, int index) {
		this.game = game;
		game.prepare();
		this.itemCode = 100 + index;
		this.totalCount = game.catalog.priceOf(this.itemCode);
		this.sentCount = game.ownedCounts[index];

	}

	public final synchronized void run() {
		boolean sendSuccess;
		try {
			int i = 0;
			while (this.sentCount < this.totalCount) {
				if (game.spent >= 10) {
					this.sentCount = this.totalCount;
					if (this.itemCode > 102) {
						int index = this.itemCode;
						if (this.itemCode > 109)
							index -= 7;
						game.ownedCounts[index - 100] = (byte) this.totalCount;
						game.ownedCounts[index + 7 - 100] = (byte) this.totalCount;
					} else {
						game.ownedCounts[this.itemCode - 100] = (byte) this.totalCount;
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
					if (Runtime.getRuntime().totalMemory() >> 20 > 6) {
						sendSuccess = false;
					} else {
						sendSuccess = game.catalog.tryBuy(this.itemCode,
								this.sentCount + 1, true);
					}
					if (!sendSuccess)
						throw new Exception();
					this.sentCount = this.sentCount + 1;
					if (this.itemCode > 102) {
						int index = this.itemCode;
						if (this.itemCode > 109)
							index -= 7;
						game.ownedCounts[index - 100]++;
						game.ownedCounts[index + 7 - 100]++;
					} else {
						game.ownedCounts[this.itemCode - 100]++;
					}
					game.spent += game.catalog.unitCost(this.itemCode,
							this.sentCount - 1);
					game.refresh();
				}
			}
		} catch (Exception e) {
			if (this.itemCode == 100)
				game.openMenu(2, 0);
			MainCanvas.endPurchase();
			game.showMessage("\u8d2d\u4e70\u5931\u8d25", 1);
			return;
		}
		if (this.sentCount >= this.totalCount) {
			switch (this.itemCode - 100) {
			case 0:
				game.shopState = 2;
				game.scriptRunner.waiting = false;
				break;
			case 1:
				game.shopPhase = 1;
				game.shopLevel = 1;
				if (game.mode == 2) {
					game.enterStage(game.stage);
				} else {
					MainCanvas.player.reset();
				}
				game.ownedCounts[1] = 0;
				break;
			case 2:
				game.finished = true;
				break;
			case 3:
			case 10:
				MainCanvas.player.counterA[0] = 999;
				game.capA[0] = 999;
				break;
			case 4:
			case 11:
				MainCanvas.player.counterA[1] = 999;
				game.capA[1] = 999;
				break;
			case 5:
			case 12:
				MainCanvas.player.counterA[2] = 999;
				game.capA[2] = 999;
				break;
			case 6:
			case 13:
				MainCanvas.player.counterB[2] = 99;
				game.capB[2] = 99;
				break;
			case 7:
			case 14:
				MainCanvas.player.counterB[0] = 99;
				game.capB[0] = 99;
				break;
			case 8:
			case 15:
				MainCanvas.player.counterB[1] = 99;
				game.capB[1] = 99;
				break;
			case 9:
			case 16:
				MainCanvas.player.level = 9;
				game.capC = 9;
				break;
			}
			game.refresh();
			MainCanvas.endPurchase();
			game.showMessage("\u8d2d\u4e70\u6210\u529f", 2);
			return;
		} else {
			if (this.itemCode == 100)
				game.openMenu(2, 0);
			MainCanvas.endPurchase();
			game.showMessage("\u8d2d\u4e70\u5931\u8d25", 1);
		}
	}
	int itemCode;
	int totalCount;
}
