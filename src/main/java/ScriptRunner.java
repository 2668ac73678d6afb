/*
 * Interprets a loaded script of text lines, one line per step call, where each line's first
 * character is an opcode and the rest are its arguments. Operands are written as a type letter and
 * a value: L literal, M current stage, V variable, R register. Comparisons store a difference in
 * compareResult that the conditional jumps test, and arithmetic writes fixed registers. Opcodes
 * that hand control to the game set waiting, which halts step until outside code clears it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class ScriptRunner {

	public ScriptRunner(MainCanvas game) {
		this.game = game;
	}

	private int scriptPos = 0;
	private int jumpTarget;
	private String[] lines = null;
	public boolean waiting;
	public int[] registers = new int[20];
	public int[] variables = new int[10];
	private int compareResult;
	MainCanvas game;
	boolean textPending = false;
	
	public final synchronized void loadScript(String path) {
		if (path.indexOf(".scr") == -1)
			path += ".scr";
		DataInputStream dis = new DataInputStream(this.getClass()
				.getResourceAsStream(path));
		try {
			int scriptLen = dis.readShort();
			lines = new String[scriptLen];
			for (int i = 0; i < scriptLen; i++) {
				lines[i] = GameUtil.readString(dis);
			}
			scriptPos=0;
			waiting=false;
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int evalOperand(String raw) {
		char type = raw.charAt(0);
		String valStr = raw.substring(1);
		int value = 0;
		switch (type) {
		case 'L':// Literal
			// The literal is cut to 16 bits, so L70000 yields 4464.
			value = (short) Integer.parseInt(valStr);
			break;
		case 'M':// current stage
			value = MainCanvas.instance.stage;
			break;
		case 'V':
			int idx = Integer.parseInt(valStr);
			if (type >= 0 && idx < 10) {
				value = variables[idx];
			}
			break;
		case 'R':
			int idx2 = Integer.parseInt(valStr);
			if (type >= 0 && idx2 < registers.length) {
				value = registers[idx2];
			}
			break;
		// Unknown operand types evaluate to 0.
		default:
			break;
		}
		return value;
	}

	private void assignValue(String target, char op, int value) {
		char type = target.charAt(0);
		String idxStr = target.substring(1);
		switch (type) {
		case 'V':// var
			int vidx = Integer.parseInt(idxStr);

			if (type >= 0 && vidx < 10) {
				// Op 0x9 assigns, 0xC increments and 0xD decrements; other ops leave the variable
				// unchanged.
				switch (op) {
				case 0x9:
					variables[vidx] = value;// =
					break;
				case 0xC:
					variables[vidx]++;// ++
					break;

				case 0xD:
					variables[vidx]--;// --
					break;
				}
			}
			break;
		case 'R':// Reg
			int ridx = Integer.parseInt(idxStr);
			if (type >= 0 && ridx < registers.length) {
				switch (op) {
				case 0x9:
					registers[ridx] = value;// =
					break;
				case 0xC:
					registers[ridx]++;// ++
					break;

				case 0xD:
					registers[ridx]--;// --
					break;
				}
			}
			break;
		// N, H and B targets are accepted but change nothing.
		case 'N':
			break;
		case 'H':
			break;
		case 'B':
			break;
		default:
			break;
		}
	}

	private void calcOp(String target, char op) {
		// The target is the whole line, so the substring starting at 1 skips the opcode: for
		// opcode 0x08 followed by V3,L5, compareResult becomes variables[3] minus 5.
		int commaPos = target.indexOf(',');
		String leftSrc = target.substring(1, commaPos);
		String rightSrc = target.substring(commaPos + 1);
		int leftVal = evalOperand(leftSrc);
		int rightVal = evalOperand(rightSrc);
		switch (op) {
		case 0x8:
			compareResult = leftVal - rightVal;
			break;
		case 0xA:
			registers[0] = leftVal + rightVal;
			break;
		case 0xB:
			registers[1] = leftVal - rightVal;
			break;
		case 0xE:
			registers[2] = leftVal * rightVal;
			break;
		// A zero right operand makes this division throw ArithmeticException out of step.
		case 0xF:
			registers[3] = leftVal / rightVal;
			break;
		}
	}

	/**
	 * Runs one line; cases that break advance scriptPos by one at the end, while cases that return
	 * set scriptPos themselves or leave it so the same line runs again.
	 */
	public final synchronized void step() {
		if (waiting || lines == null || scriptPos >= lines.length)
			return;
		String line = lines[scriptPos];
		char op = line.charAt(0);
		// Any opcode other than 0x11 first closes text left open by an earlier 0x11.
		if (this.textPending && op != 0x11) {
			this.textPending = false;
			game.closeScrollText();
		}
		switch (op) {
		case 0x00:
			scriptPos++;
			return;
		case 0x01: // unconditional jump
			// Jump targets are absolute line indexes stored as the character code of the second
			// character.
			scriptPos = line.charAt(1);
			return;
		// conditional jumps on the last comparison result
		case 0x02:
			jumpTarget = line.charAt(1);
			if (compareResult == 0) {
				scriptPos = jumpTarget;
				return;
			}
			scriptPos++;
			return;
		case 0x03:
			jumpTarget = line.charAt(1);
			if (compareResult != 0) {
				scriptPos = jumpTarget;
				return;
			}
			scriptPos++;
			return;
		case 0x04:
			jumpTarget = line.charAt(1);
			if (compareResult > 0) {
				scriptPos = jumpTarget;
				return;
			}
			scriptPos++;
			return;
		case 0x05:
			jumpTarget = line.charAt(1);
			if (compareResult < 0) {
				scriptPos = jumpTarget;
				return;
			}
			scriptPos++;
			return;
		case 0x06:
			jumpTarget = line.charAt(1);
			if (compareResult <= 0) {
				scriptPos = jumpTarget;
				return;
			}
			scriptPos++;
			return;
		case 0x07:
			jumpTarget = line.charAt(1);
			if (compareResult >= 0) {
				scriptPos = jumpTarget;
				return;
			}
			scriptPos++;
			return;
		case 0x08:
			calcOp(line, op);
			break;
		case 0x09: {
			int commaPos = line.indexOf(',');
			int val = evalOperand(line.substring(1 + commaPos));
			assignValue(line.substring(1, commaPos), op, val);
			break;
		}
		case 0x0A:
			calcOp(line, op);
			break;
		case 0x0B:
			calcOp(line, op);
			break;
		case 0x0C:
			assignValue(line.substring(1), op, 0);
			break;
		case 0x0D:
			assignValue(line.substring(1), op, 0);
			break;
		case 0x0E:
			calcOp(line, op);
			break;
		case 0x0F:
			calcOp(line, op);
			break;
		case 0x10:
			// The next two character codes are passed to randomInt, whose result goes to
			// registers[4].
			registers[4] = GameUtil.randomInt(line.charAt(1), line.charAt(2));
			break;
		case 0x11: {
			textPending = true;
			String msg = line.substring(1);
			// Advances before waiting so the next step after the text runs the following line.
			game.showScrollText(msg, false);
			scriptPos++;
			waiting = true;
			return;
		}
		case 0x12:
			scriptPos++;
			return;
		case 0x13:
			game.moveCamera(line.charAt(1), line.charAt(2), line.charAt(3));
			waiting = true;
			break;
		case 0x14:
			game.showTextPage(line.substring(1), game.state, "");
			waiting = true;
			break;
		case 0x15: { // Portrait
			// Subtracting 48 turns a digit character into its value, so '3' gives 3; the image
			// path runs from index 2 to the first comma, and hyphens in the name after the comma
			// become spaces.
			int portraitId = line.charAt(1) - 48;
			int commaPos = line.indexOf(",", 1);
			String imagePath = line.substring(2, commaPos);
			Image portraitImg = GameUtil.loadImage(imagePath);
			String dispName = line.substring(commaPos + 1).replace('-', ' ');
			game.showStory(dispName, portraitId, true, portraitImg);
			waiting = true;
			break;
		}
		case 0x16:
			// Returns without advancing, so the runner stays on this line.
			return;
		case 0x17: { // Effect
			if (line.charAt(2) == 'c') {
				game.closeCurtain(line.charAt(1));
			} else {
				game.setStartData(line.charAt(1), line.charAt(2), line.charAt(3),
						line.charAt(4), line.charAt(5), line.charAt(6));
			}
			waiting = true;
			break;
		}
		case 0x18:
		case 0x19:
		case 0x1A:
		case 0x1B:
			scriptPos++;
			return;
		case 0x1C: // SpawnObj
			MainCanvas.spawnAlertMonster(line.substring(3), (short) line.charAt(1),
					(short) line.charAt(2));
			break;
		case 0x1D: // KillObj
			if (line.substring(1).equals("ALL")) {
				MainCanvas.removeMonsters();
			} else {
				MainCanvas.killMonsters(line.substring(1));
			}
			scriptPos++;
			return;
		case 0x1E:
			MainCanvas.player.setGoal(line.charAt(1), line.charAt(2));
			waiting = true;
			break;
		case 0x1F:
			waiting = true;
			break;
		case 0x20:
			game.setState(line.charAt(1));
			break;
		case 0x21:
			// In state 9 this switches to state 8; otherwise it flags a map init for the game.
			if (MainCanvas.instance.state == 9) {
				MainCanvas.instance.setState(8);
			} else {
				game.mapInitPending = true;
			}
			scriptPos++;
			return;
		case 0x22: {
			int commaPos = line.indexOf(',');
			String name = line.substring(4, commaPos);
			char x = line.charAt(1);
			char y = line.charAt(2);
			MainCanvas.moveNamed(name, x, y);
			break;
		}
		case 0x23:
			waiting = true;
			break;
		case 0x24:
			scriptPos++;
			waiting = true;
			return;
		case 0x25:
			registers[13] = -1;
			break;
		case 0x26:
			game.playOverlay((short) line.charAt(1), (short) line.charAt(2),
					(short) line.charAt(3), line.substring(4));
			scriptPos++;
			waiting = true;
			return;
		case 0x27:
			if ((short) line.charAt(1) == 1) {
				game.showMoreGames(1);
				break;
			}
			game.enterStage(game.stage);
			scriptPos = 0;
			return;
		case 0x28:
			scriptPos++;
			return;
		case 0x29:
			// Argument 0x05 also hides the message before the scroll text closes.
			if (line.charAt(1) == 0x05) {
				MainCanvas.instance.hideMessage();
			}
			game.closeScrollText();
			break;
		case 0x2A: // Message
			game.showMessage(line.substring(1), 1);
			waiting = true;
			break;
		case 0x2B:
			break;
		default:
			// Unknown opcodes return without advancing.
			return;
		}
		scriptPos++;
	}
}
