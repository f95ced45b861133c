import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleLogic implements Updatable, Constants, Drawable {
	public World world;
	private int phase = 1;
	public byte[] flags;
	public Dialog menu;
	private int flashColor;
	public int textIndex = 0, cursor;
	public String[] options = null;
	public int faceIndexA = -1;
	public int faceIndexB = -1;
	public static String[] animNames;
	private byte pendingAction2 = 0;
	public byte portraitMode;
	public byte showText = 1;
	public Image effectImage;
	public byte alpha = 0;
	private int pauseTimer;
	private Actor hero;
	public static String[] dialogTexts;
	private ImageBank group5;
	public byte[][] flagGrid;
	public short[][] tileMap;
	private short[] itemCounts;
	public ImageBank group2;
	private byte autoTalk = 0;
	private Menu transition;
	public int coins;
	private short keyCode ;
	private short keyCooldown;
	public ImageBank dialogPanel;
	private byte actionId, actionType2, actionStage, bonusFlag, exitCode,
			actionTicks, actionCount, actionParam, fullCharge, itemKind, 
			dropRate, spawnRate, comboStep;

	public static final int BUTTON_H = MathUtil.randomRange(4, 500) * speedUnit >> 6;
	public static final int panelHeight = (GameCanvas.screenHeight - ROW_H) * 11 / 12;
	public static final int rowHeight = panelHeight / 10;
	public static final int LEFT_Y = CENTER_X, ANCHOR_Y = CENTER_Y,
			screenWidth = GameCanvas.screenWidth, iconSize = ArrayUtil.lineSpacing * MathUtil.randomRange(1 + 1, 500) >> 6,
			BOTTOM_Y = 0 + GameCanvas.screenHeight - iconSize, tenthHeight = 0 + GameCanvas.screenHeight / 10;
	public static final int[][] itemBonus = { { 80, 120, 180 }, { 500, 800, 1200 }, { 90, 90, 90 } };
	public final void draw(Graphics graphics) {
		// While a transition exists, only it is drawn on black, and nothing else runs this frame.
		if (transition != null) {
			GameCanvas.clearScreen(graphics, 0xff000000);
			transition.draw(graphics);
			return;
		}
		if (GameCanvas.state == 8) {
			if (menu != null) {
				menu.draw(graphics, 0, 0);
			} else {
				for (int i = 0; i < GameCanvas.actors.length; ++i) {
					GameCanvas.actors[i].visible = false;
				}
				pendingAction2 = 8;
				actionId = 62;
				int color = flashColor;
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.setColor(0xffffff);
				flashColor = color;
				runTalk();
				world.units[3][0].hp = 0;
			}
			return;
		}
		graphics.setColor(flashColor);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (world.map.topOffset > 0) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, world.map.topOffset);
		}
		world.draw(graphics);
		GameCanvas.drawHud(graphics);
		int item = 0;
		if (hero != null) {
			if (hero.hp > 0) {
				switch (hero.kind) {
				case 1:
					item = 10;
					break;
				case 2:
					{
					item = 8;
					break;
					}
				case 3:
					{
					item = 9;
					break;
					}
				case 11:
				case 12:
					item = 11;
					break;

				}
				byte fix = 0;
				if (actionId < 20) {
					fix = 0;
				} else if (actionId < 51) {
					fix = 1;
				} else {
					fix = 2;
				}

				// Row comes from hero.stats[18] and column from the actionId band: below 20 gives
				// 0, 20 to 50 gives 1, 51 and up gives 2. For example, stats[18] 1 and actionId 30
				// give 800.
				int maxNumber = itemBonus[hero.stats[18]][fix];
				group2.drawFrame(graphics, 7, 0, 4 + group2.height(item) - group2.height(7) + 2, GameCanvas.screenWidth,
						GameCanvas.screenHeight, 0, Graphics.RIGHT | Graphics.TOP);
				// w2 is the empty part of the bar and w1 the filled part, e.g. width 60, max 120,
				// gauge[0] 90 gives w1 45 and w2 15. The filled image is cut from x = w2, so it
				// stays right-aligned.
				int w2 = group2.width(6) * (maxNumber - hero.gauge[0]) / maxNumber;
				int w1 = group2.width(6) * hero.gauge[0] / maxNumber;
				int barh = group2.height(6);
				int barx = 0 + GameCanvas.screenWidth - group2.width(7) + w2;
				int lossx = 0 + GameCanvas.screenWidth - group2.width(7) + group2.width(6) * (maxNumber - hero.gauge[2]) / maxNumber;
				int bary = 4 + group2.height(item) - group2.height(7) + 6;
				int h2 = group2.width(6) * hero.gauge[2] / maxNumber;
				// The red gauge[2] bar is drawn first, so the filled gauge[0] region covers it
				// wherever they overlap.
				graphics.setColor(0xff0000);
				graphics.fillRect(lossx, bary, h2, barh);
				ArrayUtil.drawRegion(graphics, group2.images[6], w2, 0, w1, barh, barx, bary);
				group2.drawFrame(graphics, item, 0, 4, GameCanvas.screenWidth,
						GameCanvas.screenHeight, 2, Graphics.RIGHT | Graphics.TOP);
				// hp counts down on every drawn frame. At 0 the next draw clears hero, and hp % 4
				// makes the cross show one frame in four.
				hero.hp--;
				if (hero.gauge[2] <= 0) {
					// blinking red cross over the portrait
					if (hero.hp % 4 == 0) {
						int left = 0 + GameCanvas.screenWidth - group2.width(item);
						// The cross uses the smaller side of the portrait, then 10/11 of it, e.g.
						// 44x33 gives 30. Three offset lines per diagonal give a stroke three
						// pixels thick.
						int pw = (group2.width(item) > group2.height(item)) ? group2.height(item) : group2.width(item);
						int size = pw * 10 / 11;
						int dh = ArrayUtil.alignOffset(size, left, group2.width(item), 3);
						int dv = ArrayUtil.alignOffset(size, 4, group2.height(item), 3);
						ArrayUtil.drawLine(graphics, dh, dv, dh + size, dv + size, 0xff0000);
						ArrayUtil.drawLine(graphics, dh + 1, dv, dh + size, dv + size - 1, 0xff0000);
						ArrayUtil.drawLine(graphics, dh, dv + 1, dh + size - 1, dv + size, 0xff0000);
						ArrayUtil.drawLine(graphics, dh + size, dv, dh, dv + size, 0xff0000);
						ArrayUtil.drawLine(graphics, dh + size - 1, dv, dh, dv + size - 1, 0xff0000);
						ArrayUtil.drawLine(graphics, dh + size, dv + 1, dh + 1, dv + size, 0xff0000);
					}
				}
			} else {
				hero = null;
			}
		}
		ArrayUtil.selectFont(8);
		// Walks backwards because removing entry i shifts the later entries down; going downwards
		// keeps every unvisited index valid. flags must stay the same length as dialogTexts, since
		// flags[i] is the remaining lifetime of text i. It drops by one per drawn frame, and the
		// text is removed once it reaches 0.
		for (int i = dialogTexts.length - 1; i >= 0; i--) {
			ArrayUtil.drawText(graphics, dialogTexts[i], 0xffffff00, 0, 0, tenthHeight + (1 + ArrayUtil.lineSpacing) * i
					+ ArrayUtil.lineSpacing, GameCanvas.screenWidth, 0, 0, Graphics.RIGHT | Graphics.TOP);
			if (flags[i] > 0) {
				flags[i]--;
			}
			if (flags[i] == 0) {
				dialogTexts = ArrayUtil.removeAt(dialogTexts, i, -1);
				flags = ArrayUtil.removeByteAt(flags, i, -1);
			}
		}
		switch (GameCanvas.state) {
		case 0:
			drawStatus(graphics);
			
			break;
		case 1:
			drawStatus(graphics);
			break;
		case 4:
			drawStatus(graphics);
			drawScorePanel(graphics);
			break;

		}
		graphics.setColor(0x402d2d);
		// coins 1 or 2 draw fade bars, 0 draws nothing, and any other value advances the
		// transition.
		switch (coins) {
		case 1:
		case 2:
			drawFadeBars(graphics);
			break;

		case 0:
			break;
		default:
			updateTransition();
			break;
		}
		if (GameCanvas.overlay != null) {
			GameCanvas.drawOverlay(graphics);
		} else if (!(GameCanvas.state == 10 || GameCanvas.state == 11 || GameCanvas.state == 12
				|| GameCanvas.state == 13)) {
			drawWarnings(graphics);
		} 		
		// The dialog is drawn only when autoTalk is 0. Kinds 0, 5, 6, 7 and 9 use the bottom
		// panel, 2 and 3 are centred, and 8 is drawn at the origin.
		if (menu != null && autoTalk == 0) {
			switch (pendingAction2) {
			case 0:
			case 5:
			case 6:
			case 7:
			case 9:
				{
				int boxY = BOTTOM_Y - (dialogPanel.height(0) << 1);
				int dy = boxY + dialogPanel.height(0) + 1;
				int by = iconSize + (dialogPanel.height(0) << 1);
				switch (portraitMode) {
				case 0:
					drawFramedBox(graphics, dialogPanel, 1, 0, 0 + (screenWidth >> 1), boxY + (by >> 1), screenWidth, by); 
					if (effectImage != null) {
						int iy = 0 + GameCanvas.screenHeight - effectImage.getHeight() - by;
						if (showText == 1) {
							drawTiledImage(graphics, effectImage, alpha, 10, 6, 0, iy);
						} else {
							drawTiledImage(graphics, effectImage, alpha, 10, 6, 0 + GameCanvas.screenWidth - effectImage.getWidth(), iy);
						}
					}
					break;
				case 2:
					drawFramedBox(graphics, dialogPanel, 1, 0, 0 + (screenWidth >> 1), boxY + (by >> 1), screenWidth, by);
					if (effectImage != null) {
						int iy = 0 + GameCanvas.screenHeight - effectImage.getHeight() - by;
						// The order decides stacking: with the portrait on the left the text
						// covers it, and on the right the portrait covers the text.
						if (showText == 1) {
							drawTiledImage(graphics, effectImage, alpha, 10, 6, 0, iy);
							menu.draw(graphics, 5, dy);
						} else {
							menu.draw(graphics, 5, dy);
							drawTiledImage(graphics, effectImage, alpha, 10, 6, 0 + GameCanvas.screenWidth - effectImage.getWidth(), iy);
						}
					} else {
						menu.draw(graphics, 5, dy);
					}
					break;
				default:
					break;
				}
				break;
				}
			case 2:
				menu.draw(graphics, LEFT_Y - (menu.width >> 1), ANCHOR_Y - (menu.height >> 1));
				break;
			case 3:
				menu.draw(graphics, LEFT_Y - (menu.width >> 1), ANCHOR_Y - (menu.height >> 1));
				break;
			case 8:
				menu.draw(graphics, 0, 0);
				break;
			default:
				break;
			}
		}
		if (pauseTimer > 0) {
			int[] p = ArrayUtil.layoutRow(GameCanvas.screenWidth, 9, 8, 1);
			// Icon k (image 12 + k) appears below 20*(6-k)/6, i.e. thresholds 20, 16, 13, 10 and
			// 6. Icons are spaced p[1]+p[2] apart, starting two spacings in from p[0].
			for (int i = 12; i < 17; ++i) {
				// more icons appear as the timer runs down
				if (pauseTimer < 20 * (6 - (i - 12)) / 6) {
					group2.drawFrameAt(graphics, i, 0 + p[0] + (p[1] + p[2] << 1)
							+ (p[1] + p[2]) * (i - 12), 60);
				}
			}
		}
		if (GameCanvas.state == 11) {		
			short i = GameCanvas.actors[2].top;
			ArrayUtil.drawImageArea(graphics, group5.images[10], 0, i, GameCanvas.screenWidth, GameCanvas.screenHeight - i, 0, 3);
			// Image index is 9*cursor/200: cursor 0 gives image 0, 100 gives 4, 200 gives 9.
			ArrayUtil.drawImageArea(graphics, group5.images[9 * cursor / 200], 0, i, GameCanvas.screenWidth, GameCanvas.screenHeight - i, 0, 3);
		} 
	}
	
	private void advanceFrame() {
		if (spriteFrames[actionId].length == 1) {
			return;
		}
		int fid = actionId + 1;

		int data[] = spriteFrames[actionId][1];
		if (ArrayUtil.hasFlag(data[0], 1)) {
			startAction(fid);

		}
		// Flag 8 replaces tileMap with an empty array rather than null.
		if (ArrayUtil.hasFlag(data[0], 8)) {
			tileMap = new short[0][];
		}
	}
	/**
	 * Bounds are strict, so a point on an edge counts as outside.
	 */
	private static boolean isInside(int x, int y, int x1, int y1, int x2, int y2) {
		if (x > x1 && x < x2) {
			if (y > y1 && y < y2) {
				return true;
			}
		}
		return false;
	}
	private static int distance(int l1, int r1, int l2, int r2) {
		return MathUtil.sqrt((l1 - l2) * (l1 - l2) + (r1 - r2) * (r1 - r2) << 6) >> 6;
	}
	private static boolean isLastFrame(Actor actor) {
		if (actor.frameNo == actor.frames[actor.animIndex].length - 1) {
			return true;
		} else {
			return false;
		}

	}
	private void snapAbove(Actor a, Actor b) {		
		// Compares the bottom edges of frame 0. When a's bottom is not below b's, b moves so its
		// bottom ends 2 units above a's. The shift by 6 converts to the fixed-point step units.
		int delta = a.posY + a.sprite.offsetY(0) + a.sprite.height(0) - (b.posY + b.sprite.offsetY(0) + b.sprite.height(0));
		if (delta <= 0) {
			stepPhysicsBy(b, 0, delta - 2 << 6, 0);
		}
	}
	private boolean isOutsideY(Actor actor, int n) {
		if (actor.posX + (actor.sprite.width(0) >> 1) >= world.map.left - n
				&& actor.posX - (actor.sprite.width(0) >> 1) <= world.map.left + world.map.height + n) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Touching 0 or worldWidth exactly counts as outside.
	 */
	private boolean isOutsideX(Actor a) {
		if (a.posX + (a.sprite.width(0) >> 1) > 0
				&& a.posX - (a.sprite.width(0) >> 1) < world.worldWidth) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Per axis, overlapping spans give [max start, min end] and disjoint spans give the gap [min
	 * end, max start]. Each result is cast to short.
	 */
	private static short[] overlapRanges(Actor a, int af, Actor b, int bf) {
		int p[] = new int[2];
		short[] results = new short[3];
		int l1 = a.posX + a.sprite.offsetX(af), r1 = l1 + a.sprite.width(af), l2 = b.posX + b.sprite.offsetX(bf),
				r2 = l2 + b.sprite.width(bf);
		int y1 = a.posY + a.sprite.offsetY(af), b1 = y1 + a.sprite.height(af), d1 = b.posY + b.sprite.offsetY(bf),
				b2 = d1 + b.sprite.height(bf);
		int z1 = a.posZ + a.sprite.offsetZ(af), f1 = z1 + a.sprite.depth(af), z2 = b.posZ + b.sprite.offsetZ(bf),
				f2 = z2 + b.sprite.depth(bf);
		if (Math.max(l1, l2) < Math.min(r1, r2)) {
			p[0] = Math.max(l1, l2);
			p[1] = Math.min(r1, r2);
		} else {
			p[0] = Math.min(r1, r2);
			p[1] = Math.max(l1, l2);
		}
		p[0] = ArrayUtil.clampRange(p[0], p[1]);
		results[0] = (short) p[0];
		if (Math.max(y1, d1) < Math.min(b1, b2)) {
			p[0] = Math.max(y1, d1);
			p[1] = Math.min(b1, b2);
		} else {
			p[0] = Math.min(b1, b2);
			p[1] = Math.max(y1, d1);
		}
		p[0] = ArrayUtil.clampRange(p[0], p[1]);
		results[1] = (short) p[0];
		if (Math.max(z1, z2) < Math.min(f1, f2)) {
			p[0] = Math.max(z1, z2);
			p[1] = Math.min(f1, f2);
		} else {
			p[0] = Math.min(f1, f2);
			p[1] = Math.max(z1, z2);
		}
		p[0] = ArrayUtil.clampRange(p[0], p[1]);
		results[2] = (short) p[0];
		return results;
	}
	private static void placeAtOffset(Actor a, Actor dest, int af, int bf, int space) {
		// x and z line up a's frame af with dest's frame bf. y is dest.baseY, already in shifted
		// units, plus space shifted by 6.
		int blockposx = dest.posX + dest.sprite.offsetX(bf) - a.sprite.offsetX(af) << 6;
		space = dest.baseY + (space << 6);
		int blockposz = dest.posZ + dest.sprite.offsetZ(bf) - a.sprite.offsetZ(af) << 6;
		a.setPos(blockposx, space, blockposz);
	}
	private void saveCounters() {
		// Pixel position of unit [3][0] converted to tile coordinates by integer division, e.g.
		// posX 100 with tileWidth 16 gives 6.
		keyCode = (short) (world.units[3][0].posX / world.tileWidth);
		keyCooldown = (short) (world.units[3][0].posY / world.tileHeight);
		// itemCounts must have at most 8 entries, or its counters overwrite slots 8 and 9 written
		// below.
		for (int i = 0; i < itemCounts.length; ++i) {
			GameCanvas.setCounter(i, itemCounts[i]);
		}
		GameCanvas.setCounter(8, keyCode);
		GameCanvas.setCounter(9, keyCooldown);
		GameCanvas.storeByte(0, actionId);
		GameCanvas.storeByte(1, actionType2);
		GameCanvas.storeByte(2, actionStage);
		GameCanvas.storeByte(3, bonusFlag);
		GameCanvas.storeByte(4, exitCode);
		GameCanvas.storeByte(5, actionTicks);
		GameCanvas.storeByte(6, actionCount);
		GameCanvas.storeByte(7, actionParam);
		GameCanvas.storeByte(8, fullCharge);
		GameCanvas.storeByte(9, itemKind);
		GameCanvas.storeByte(10, dropRate);
		GameCanvas.storeByte(11, spawnRate);
		GameCanvas.storeByte(12, comboStep);
		// Bytes 13 onward hold flagGrid row by row, sized by linkTable. loadCounters reads back in
		// exactly this order, so both methods must change together.
		int slot = 13;
		for (int i = 0; i < linkTable.length; i++) {
			for (int k = 0; k < linkTable[i].length; k++) {
				GameCanvas.storeByte(slot, flagGrid[i][k]);
				slot++;
			}
		}
		GameCanvas.commitSave(1);
	}
	private void loadCounters() {
		for (int i = 0; i < itemCounts.length; ++i) {
			itemCounts[i] = GameCanvas.getCounter(i);
		}
		keyCode = GameCanvas.getCounter(8);
		keyCooldown = GameCanvas.getCounter(9);
		actionId = GameCanvas.loadByte(0);
		actionType2 = GameCanvas.loadByte(1);
		actionStage = GameCanvas.loadByte(2);
		bonusFlag = GameCanvas.loadByte(3);
		exitCode = GameCanvas.loadByte(4);
		actionTicks = GameCanvas.loadByte(5);
		actionCount = GameCanvas.loadByte(6);
		actionParam = GameCanvas.loadByte(7);
		fullCharge = GameCanvas.loadByte(8);
		itemKind = GameCanvas.loadByte(9);
		dropRate = GameCanvas.loadByte(10);
		spawnRate = GameCanvas.loadByte(11);
		comboStep = GameCanvas.loadByte(12);
		int slot = 13;
		for (int i = 0; i < linkTable.length; i++) {
			for (int k = 0; k < linkTable[i].length; k++) {
				flagGrid[i][k] = GameCanvas.loadByte(slot);
				slot++;
			}
		}
		// phase is derived rather than stored: 0 once actionId is 3 or more, otherwise 1.
		phase = actionId >= 3 ? 0 : 1;
	}
}
