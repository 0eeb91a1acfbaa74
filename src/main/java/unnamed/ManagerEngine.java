package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ManagerEngine extends MIDlet
{
	public static ManagerEngine instance;
	public static int[][] cornerPoints = new int[4][2];
	public static int[] tileMap;
	public static int[] tileFlags;
	public static final int[] statValues = new int[30];
	public static int[] buildingTypes;
	public static int[] buildingLevels;
	public static int mapWidth;
	public static int mapHeight;
	public static int[] districtValues = new int[70];
	public static int cursorX;
	public static int cursorY;
	public static int viewX;
	public static int viewY;
	public static int selectedTool;
	public static int selectedItem;
	public static boolean paused;
	public static boolean[] unlockedTools = new boolean[10];
	public static boolean menuOpen;
	public static boolean redrawMap;
	public static int screenState;
	public static int previousState;
	public static int menuIndex = 0;
	public static int menuCount;
	public static boolean soundOn;
	public static int frameCounter = 0;
	public static int pendingKey = -1;
	public static int[] population;
	public static int[] statistics = new int[135];
	public static int residents;
	public static int jobs;
	public static int income;
	public static int expenses;
	public static int taxRate;
	public static int[] districtLevels = new int[70];
	public static int[] costTable;
	public static int[] incomeTable;
	public static int eventTimer = 0;
	public static int eventType = 0;
	public static boolean eventActive = false;
	public static final int[] categoryLimits = { 30, 50, 8, 12, 30, 50 };
	public static int[][] categoryHistory = new int[6][30];
	public static int[] recordValues = new int[25];
	public static long[] recordTimes = new long[25];
	public static int recordCount = 0;
	public static int recordIndex = 0;
	public static int scrollOffset;
	public static int scrollTarget = 0;
	public static int[] highScores = new int[10];
	public static boolean cheatsEnabled = false;
	public static int cheatIndex = 0;
	public static String statusMessage = null;
	public static int[] messageQueue;
	public static int messageCount = 0;
	public static short[] mapData;
	public static int[] mapOverlay;
	public static int overlayMode = 0;
	public static boolean overlayVisible = false;
	public static Vector pendingEvents;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static int touchX;
	public static int touchY;
	public static int touchState;
	public static int[] keyStates = new int[8];
	public static int keyCount = 0;
	public static int[] graphValues = new int[120];
	public static int[] graphPoints = new int[40];
	public static int graphLeft;
	public static int graphTop;
	public static int graphWidth;
	public static int graphHeight;
	public static int graphMin;
	public static int graphMax;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int listTop;
	public static int listBottom;
	public static int listScroll;
	public static int listSelection;
	public static int[] listItems;
	public static int[][] spriteFrames = new int[130][30];
	public static int[] spriteFrameCounts = new int[130];
	public static int spriteCount;
	public static byte[] resourceData;
	public static int[] resourceOffsets;
	public static int[] resourceSizes;
	public static int[] resourceIds;
	public static short[][] animationData;
	public static long[] timestamps;
	public static byte[] saveData;
	public static String[] stringTable;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static boolean dialogVisible = false;
	public static int dialogResult = -1;
	public static int dialogSelection = 0;
	public static short[][] layoutData;
	public static int layoutIndex = 0;
	public static int[] buttonX = new int[2];
	public static int[] buttonY = new int[2];
	public static String[] buttonLabels = new String[2];
	public static int[] buttonActions = new int[2];
	public static int[][] tabRects = new int[3][4];
	public static int tabIndex = 0;
	public static int tabCount = 0;
	public static int targetX;
	public static int targetY;
	public static int targetWidth;
	public static int targetHeight;
	public static int targetType;
	public static int targetState;
	public static int[] targetList;
	public static int scrollX;
	public static int scrollY;
	public static int scrollMinX;
	public static int scrollMinY;
	public static int scrollMaxX;
	public static int scrollMaxY;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	private static int inputDelay = 0;
	private static int inputRepeat = 0;
	public static String[] menuItems = new String[5];
	public static boolean menuChanged;
	public static int[] menuIds = new int[10];
	public static String[] newsLines = new String[20];
	public static int[] newsTypes = new int[10];
	public static int[] advisorMoods = new int[9];
	private static int[][] intTable;
	public static final Random random = new Random();
	public static int busyBarFrame;
	public static int progressBarColor;
	public static int progressTextColor;
	public static boolean progressBarReady;
	public static int loadingStep;
	public static GameView view;
	public static boolean running;
	public static int loadingTotal;
	public static boolean exitRequested = false;
	public static int textLineCount = 0;
	public static String[] textLines = new String[64];
	public static int timeTicks;
	public static int gameSpeed;
	public static InputHandler inputHandler;
	public static int soundVolume;
	public static int musicTrack;
	public static byte[] fileBuffer;
	public static byte languageIndex = 0;
	public static String inputText = "";
	public static String[][] localizedTexts = (String[][])null;
	public static byte[] backupData;
	public int dirtyFlag;
	private static char[] wordSeparators = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!' };
	public static int textLimit;
	public static int textY;
	public static int textX;
	public static final Font[] fonts = new Font[3];
	public static boolean outlineText;
	public static int fontIndex = 0;
	public static Font currentFont = null;
	public static Image[] images = new Image[66];
	public static boolean[] imageLoaded = new boolean[66];
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	private static boolean[] imageRequested = new boolean[66];
	public static byte[] imageGroups = new byte[66];
	public static short[] imageWidths = new short[66];
	public static short[] imageHeights = new short[66];
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static int bufferWidth;
	public static int bufferHeight;
	private static int fpsFrames;
	private static int fpsTime;
	private static int frameTime;
	private static int lastFrameTime;
	private static int sleepTime;
	private static int frameDelay;
	public static int fps;
	public static int[] softKeys = new int[8];
	public static int score;
	public static int rating;
	public static int cash;
	public static int debt;
	public static int[] monthlyIncome;
	public static boolean bankrupt;
	public static int selectedBuilding = -1;
	public static int[] buildingCounts;
	public static int buildingCount;
	public static int buildingLimit;
	public static int[] loanAmounts = new int[10];
	public static boolean[] loanTaken = new boolean[10];
	public static boolean loanOffered;
	public static final int[] prices = { 0, 1500, 2500, 20000, 8000, 2000, 1500, 1500, 30000, 0, 0, 0 };
	public static int priceIndex;
	public static int[] upgradeLevels = new int[45];
	public static int missionId;
	public static int missionGoal;
	public static int missionProgress;
	public static int missionTime;
	public static int missionState = 0;
	public static int bonusX;
	public static int bonusY;
	public static int bonusValue;
	public static int bonusTimer;
	public static int messageTimer = -5;
	public static int messageScroll = 0;
	public static boolean tutorialActive;
	public static boolean tutorialDone;
	public static Class cachedClass;
	public static int difficulty = 1;
	public static boolean gameOver;
	public static int gameOverReason;
	private boolean initialized;

	// Reads up to paramInt bytes in chunks of at most 500 bytes; returns the number read.
	public static final int readStream(InputStream paramInputStream, byte[] paramArrayOfByte, int paramInt)
	{
		int remaining = paramInt;
		int i = 0;
		try {
			int read;
			do {
				if (i >= paramInt) {
					return i;
				}
				int chunk;
				if (remaining < 500) {
					chunk = remaining;
				} else {
					chunk = 500;
				}
				read = paramInputStream.read(paramArrayOfByte, i, chunk);
				if (read < 0) {
					break;
				}
				i += read;
				remaining -= read;
			}
			while (read != 0);
		}
		catch (Exception localException1)
		{
		}
		return i;
	}

	public void onInit()
	{
	}

	/**
	 * Returns 0 if the backup was read and -1 if not, in which case backupData becomes null.
	 */
	public int loadBackup() {
		backupData = readBackup(1);
		return dirtyFlag;
	}

	/**
	 * Returns the writeBackup result code through dirtyFlag.
	 */
	public int saveBackup() {
		writeBackup(1, backupData);
		return dirtyFlag;
	}

	/**
	 * Layout is a row count, then for each row a length followed by that many ints, all in
	 * DataInputStream big-endian order.
	 */
	private static void readIntTable(DataInputStream stream) throws Exception {
		int rows = stream.readInt();
		intTable = new int[rows][];
		for (int row = 0; row < rows; row++) {
			int length = stream.readInt();
			intTable[row] = new int[length];
			for (int col = 0; col < length; col++) {
				intTable[row][col] = stream.readInt();
			}
		}
	}

	/**
	 * Layout is an int count followed by that many shorts; a negative count throws.
	 */
	private static short[] readShortArray(DataInputStream stream) throws Exception {
		int length = stream.readInt();
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = stream.readShort();
		}
		return values;
	}

	private static int[] readIntArray(DataInputStream stream) throws Exception {
		int length = stream.readInt();
		int[] values = new int[length];
		for (int i = 0; i < length; i++) {
			values[i] = stream.readInt();
		}
		return values;
	}

	/**
	 * Only the first occurrence is replaced; if target is not found, the same text is returned.
	 */
	public static final String replaceFirst(String text, String target, String replacement) {
		int index = text.indexOf(target);
		if (index >= 0) {
			String head = text.substring(0, index);
			String tail = text.substring(index + target.length(), text.length());
			return new StringBuffer().append(head).append(replacement).append(tail).toString();
		}
		return text;
	}

	// Mixes two RGB colours; percent is the share of the second colour.
	public static final int blendColor(int percent, int from, int to) {
		int rest = 100 - percent;
		return ((from & 0xff) * rest + (to & 0xff) * percent) / 100 | ((from >> 8 & 0xff) * rest + (to >> 8 & 0xff) * percent) / 100 << 8
				| ((from >> 16 & 0xff) * rest + (to >> 16 & 0xff) * percent) / 100 << 16;
	}

	public static final int randomInt(int bound) {
		if (bound <= 0) {
			return 0;
		}
		// Masking the sign bit keeps the value non-negative, so the result is in 0..bound-1; a
		// bound of zero or less returns 0 instead of dividing by zero.
		return (random.nextInt() & 0x7fffffff) % bound;
	}

	public static final int randomPositive() {
		return random.nextInt() & 0x7fffffff;
	}

	public static final int distanceSquared(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		return dx * dx + dy * dy;
	}

	/**
	 * Checks each axis separately against a square, with a strict bound: for range 3, a distance
	 * of 2 on both axes is near, but 3 on either axis is not.
	 */
	public static final boolean isNear(int x1, int y1, int x2, int y2, int range) {
		return (x1 - x2 < 0 ? -(x1 - x2) : x1 - x2) < range && (y1 - y2 < 0 ? -(y1 - y2) : y1 - y2) < range;
	}

	// Draws a filled bar with a percentage label whose colour inverts over the filled part.
	private static final void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int value, int max, int barColor, int textColor) {
		int filled = value * width / max;
		graphics.setColor(1);
		graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
		graphics.setColor(barColor);
		graphics.fillRect(x, y, filled, height);
		graphics.setColor(textColor);
		// The label is drawn twice under different clips: in textColor over the empty part, then
		// in colour 1 over the filled part, so it stays readable where the bar passes under it.
		// Anchor 20 is TOP|LEFT.
		graphics.setClip(x + filled, y, width - filled, height);
		String label = new StringBuffer().append(Integer.toString(value * 100 / max)).append("%").toString();
		graphics.setColor(textColor);
		graphics.drawString(label, x + (width - graphics.getFont().stringWidth(label) >> 1),
				y + (height >> 1) - (graphics.getFont().getHeight() >> 1) + 0, 20);
		graphics.setColor(1);
		graphics.setClip(x, y, filled, height);
		graphics.drawString(label, x + (width - graphics.getFont().stringWidth(label) >> 1),
				y + (height >> 1) - (graphics.getFont().getHeight() >> 1) + 0, 20);
	}

	// Draws a moving block for loading without a known total.
	private static final void drawBusyBar(Graphics graphics, int x, int y, int width, int height, int color, int textColor) {
		busyBarFrame++;
		// The block moves width/15 pixels per frame and starts over once it passes 60 pixels
		// beyond the width; it is 30 pixels wide and ends at position.
		int position = busyBarFrame * width / 15;
		if (position > 60 + width) {
			busyBarFrame = 0;
		}
		graphics.setColor(1);
		graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
		graphics.setColor(color);
		graphics.setClip(x, y, width, height);
		graphics.fillRect(position - 30, y, 30, height);
	}

	public static final void drawLoading(Graphics graphics, int progress, int total) {
		// Progress is clamped to the total before total is forced to at least 1, so a zero total
		// with positive progress shows a full bar.
		if (progress > total) {
			progress = total;
		}
		if (total <= 0) {
			total = 1;
		}
		// the first call only arms the bar
		if (!progressBarReady) {
			progressBarReady = true;
			return;
		}
		graphics.setFont(fonts[1]);
		graphics.getFont().getHeight();
		graphics.getFont().getHeight();
		outlineText = true;
		graphics.setFont(fonts[0]);
		// A progress of zero or less means nothing is known yet, so the busy bar is drawn instead
		// of a percentage.
		if (progress > 0) {
			drawProgressBar(graphics, 21, 123 + graphics.getFont().getHeight(), 134, graphics.getFont().getHeight(), progress, total, progressBarColor, progressTextColor);
		} else {
			drawBusyBar(graphics, 21, 123 + graphics.getFont().getHeight(), 134, graphics.getFont().getHeight(), progressBarColor, progressTextColor);
		}
	}

	public static final void drawStatusBar(Graphics graphics) {
		drawBackground(graphics);
		clipX = 0;
		clipY = 0;
		clipWidth = 176;
		clipHeight = 208;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		outlineText = true;
		graphics.setFont(fonts[1]);
		String cashText;
		// Large amounts are shortened: 250000 shows as "250K" and 150000000 as "150M"; amounts up
		// to 100000 show in full with "$".
		if (cash > 100000000) {
			cashText = new StringBuffer().append(Integer.toString(cash / 1000000)).append("M").toString();
		} else if (cash > 100000) {
			cashText = new StringBuffer().append(Integer.toString(cash / 1000)).append("K").toString();
		} else {
			cashText = new StringBuffer().append(Integer.toString(cash)).append("$").toString();
		}
		// negative cash blinks red
		int cashColor;
		if (cash < 0 && (timeTicks & 1) == 0) {
			cashColor = 16711680;
		} else {
			cashColor = 16580352;
		}
		// Anchor 24 is TOP|RIGHT, so the cash text is right-aligned at x 175; the day label uses
		// 20, TOP|LEFT.
		drawLabel(graphics, cashText, 175, 1, 24, 1, cashColor);
		int dayColor = 16580352;
		// One day lasts 300 ticks, and the label shows timeTicks/300 + 1. At the start of every
		// day after the first, the label flashes red on ticks 0, 2 and 4.
		int dayTick = timeTicks % 300;
		if (timeTicks > 4 && (dayTick == 0 || dayTick == 2 || dayTick == 4)) {
			dayColor = 16711680;
		}
		drawLabel(graphics, new StringBuffer().append(getText(119)).append(" ").append(timeTicks / 300 + 1).toString(), 1, 1, 20, 1, dayColor);
	}

	public static final void drawMessagePanel(Graphics graphics) {
		String title = getText(329);
		graphics.setFont(fonts[2]);
		int height = graphics.getFont().getHeight();
		if (graphics.getFont().stringWidth(title) < 132) {
			graphics.getFont().stringWidth(title);
		}
		// The panel is two title-font lines plus 10 pixels high, with its top one line and 5
		// pixels above y 69; the hint line sits at its bottom edge.
		int top = 69 - height - 5;
		int panelSize = height * 2 + 10;
		outlineText = true;
		drawTextBlock(graphics, title, 22, 154, top + 5, top + panelSize - 5, 16580352, true, 1);
		String hint = new StringBuffer().append(getText(330)).append(" ").append(getText(202)).toString();
		graphics.setFont(fonts[1]);
		drawTextBlock(graphics, hint, 22, 154, top + panelSize - 5 - graphics.getFont().getHeight(), top + panelSize - 5, 16580352, true, 1);
	}

	/**
	 * Opens without creating, so a missing store gives false; a failed close still counts as
	 * existing.
	 */
	public static final boolean hasRecordStore(int slot) {
		RecordStore rstore = null;
		try {
			rstore = RecordStore.openRecordStore("ByteStorage" + slot, false);
		} catch (Exception ex) {
			return false;
		}

		if (rstore != null) {
			try {
				rstore.closeRecordStore();
			} catch (Exception exnull) {
				rstore = null;
			}
		}
		return true;
	}

	/**
	 * Returns record 1 of the slot's store, or null if the store or the record cannot be read.
	 */
	public static final byte[] readRecord(int slot)
	{
		RecordStore rstore = null;
		byte[] arrayOfByte = null;
		try {
			rstore = RecordStore.openRecordStore("ByteStorage" + slot, false);
			arrayOfByte = rstore.getRecord(1);
		}
		catch (Exception ex) {
		}
		if (rstore != null) {
			try {
				rstore.closeRecordStore();
			} catch (Exception exnull) {
				rstore = null;
			}
		}
		return arrayOfByte;
	}

	public static final boolean writeRecord(byte[] paramArrayOfByte, RecordStore paramRecordStore, int paramInt1, int paramInt2) throws Exception {
		boolean bool = false;

		// A record must exist before setRecord can target it, so a one-byte placeholder (the first
		// data byte) is added when the store has fewer than paramInt1 records.
		if (paramRecordStore.getNumRecords() < paramInt1)
		{
			paramRecordStore.addRecord(paramArrayOfByte, 0, 1);
			bool = true;
		}

		// only overwrite when twice the data size is still free
		if (paramRecordStore.getSizeAvailable() >= paramInt2 * 2) {
			paramRecordStore.setRecord(paramInt1, paramArrayOfByte, 0, paramInt2);

			bool = false;
		}

		// True only when the placeholder was added and the real data was not written over it, so
		// the record then holds just one byte.
		return bool;
	}

	public static final void saveRecordStore(byte[] paramArrayOfByte, int paramInt)
	{
		RecordStore localRecordStore = null;

		String str = "ByteStorage" + paramInt;
		try
		{
			RecordStore.deleteRecordStore(str);
		} catch (Exception exnull) {
		}
		try {
			localRecordStore = RecordStore.openRecordStore(str, true);
			writeRecord(paramArrayOfByte, localRecordStore, 1, paramArrayOfByte.length);
		}
		catch (Exception localException) {
		}
		if (localRecordStore != null)
			try {
				localRecordStore.closeRecordStore();
			} catch (Exception exnull) {
				localRecordStore = null;
			}
	}

	private boolean hasBackupStore(int slot)
	{
		RecordStore localRecordStore = null;
		try {
			localRecordStore = RecordStore.openRecordStore("BS" + slot, false);
		}
		catch (Exception ex) {
			return false;
		}
		if (localRecordStore != null)
			try {
				localRecordStore.closeRecordStore();
			} catch (Exception ex) {
				localRecordStore = null;
			}
		return true;
	}

	private void deleteBackupStore(int slot)
	{
		if (!hasBackupStore(slot)) {
			return;
		}
		try {
			RecordStore localRecordStore = RecordStore.openRecordStore("BS" + slot, false);

			// The record is removed before the store itself is deleted; any failure is ignored and
			// leaves the store in place.
			if (localRecordStore.getNumRecords() == 1) {
				localRecordStore.deleteRecord(1);
			}

			localRecordStore.closeRecordStore();

			RecordStore.deleteRecordStore("BS" + slot);
		}
		catch (Exception localException) {
		}
	}

	private byte[] readBackup(int slot) {
		RecordStore localRecordStore = null;
		byte[] arrayOfByte = null;
		// Stays -1 unless record 1 is read, so loadBackup returns 0 only on a successful read.
		this.dirtyFlag = -1;
		try
		{
			localRecordStore = RecordStore.openRecordStore("BS" + slot, false);
			arrayOfByte = localRecordStore.getRecord(1);

			this.dirtyFlag = 0;
		} catch (Exception localException) {
			arrayOfByte = null;
			this.dirtyFlag = -1;
		}

		if (localRecordStore != null) {
			try {
				localRecordStore.closeRecordStore();
			} catch (Exception exnull) {
				localRecordStore = null;
			}
		}
		return arrayOfByte;
	}

	// Result: 0 saved, 2 out of space, -2 store not found, -1 other error.
	private int writeBackup(int slot, byte[] paramArrayOfByte) {
		boolean bool = false;
		RecordStore localRecordStore = null;
		this.dirtyFlag = 0;
		try {
			localRecordStore = RecordStore.openRecordStore("BS" + slot, true);

			if (localRecordStore.getNumRecords() < 1) {
				localRecordStore.addRecord(paramArrayOfByte, 0, 1);
				bool = true;
			}

			// Too little space leaves the record as it was (or as the one-byte placeholder) and
			// reports 2.
			if (localRecordStore.getSizeAvailable() < paramArrayOfByte.length * 2) {
				this.dirtyFlag = 2;
			}
			else {
				localRecordStore.setRecord(1, paramArrayOfByte, 0, paramArrayOfByte.length);
				bool = false;
			}
		}
		catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
			this.dirtyFlag = -2;
		}
		catch (Exception localException) {
			this.dirtyFlag = -1;
		}
		if (localRecordStore != null) {
			try {
				localRecordStore.closeRecordStore();
				// drop a store that only holds the placeholder record
				if (bool)
					deleteBackupStore(slot);
			}
			catch (Exception localException1)
			{
			}
		}
		return this.dirtyFlag;
	}
}
