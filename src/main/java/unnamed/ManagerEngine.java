package unnamed;

import app.AppMain;
import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
	public static final Random random = new Random();
	public static int busyBarFrame;
	public static int progressBarColor;
	public static int progressTextColor;
	public static String[] pageLabels = new String[64];


  public static short[] spriteMetrics;


  public static int[] commandBuffer;
  public static int frameId = 0;
  public static Vector textBlocks;
  public static int deadline;
  public static int[] keyEvents = new int[8];
  public static int pageRecordIndex = 0;
  public static int pageRecords[] = new int[120];


  public static int rowHeight;
  public static int rowGap;


  public static int cursorX;
  public static int cursorY;


  public static int clipLeft;
  public static int clipTop;
  public static int clipRight;
  public static int clipBottom;


  public static int itemCounter;
  public static int blockIndex;


  public static int foreColor;
  public static int backColor;


  private static int[][] pageScripts;


  public static int gameState;
  public static int subScreen;


  public static byte langData[];


  public static byte languageMode = 0;
  public static String defaultLang = "";


  private static char[] punctuation = {
      '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '\"', '!'};


  public static final Font fonts[] = new Font[3];


  public static byte[] spriteFrames = new byte[66];
  public static short[] spriteX = new short[66];
  public static short[] spriteY = new short[66];


  public static int pressedKey;


  /*
   * Classe Principal do Jogo, Herda as Características da MIDlet,
   * MIDLET : Mobile Information Device Profile applet
   *
   */


  public static long[] unitRoutes = new long[25];


  public static int[][] unitRecords = new int[130][30];


  public static int[] slotOrder = new int[130];


  public static int spotCount;


  public static byte[] spotUsers;


  public static int[] mapData;


  public static int[] doorRooms;


  public static short[][] roomRecords;


  public static int mapWidth;


  public static int mapHeight;


  public static int roomCount;


  public static short[][] spriteTable;


  public static int[][] cameraQueue = new int[3][4];


  public static int cameraQueueLength = 0;


  public static int queueDelay = 0;


  public static int cameraQueueIndex;


  public static int focusX;


  public static int focusY;


  public static int screenX;


  public static int screenY;


  public static int[] cameraTarget;


  public static int glideTargetX;


  public static int glideTargetY;


  public static int moveSteps;


  public static int moveSpeed;


  public static int nextX;


  public static int nextY;


  public static int prevFocusX;


  public static int prevFocusY;


  private static int anchorX = 0;


  private static int anchorY = 0;


  public static String[] messages = new String[5];


  public static boolean hasMessages;


  public static int[] messageTimes = new int[10];


  public static String[] messageLog = new String[20];


  public static int[] logContracts = new int[10];


  public static int[] nextMessageTime = new int[9];


  public static int gameTime;


  public static SoundManager soundManager;


  public static String[][] languageAliases = null;


  public static byte[] settings;


  public static Image[] images = new Image[66];


  public static Image backgroundImage;


  public static int mapTileCount;


  private static int tileOriginX;


  private static int tileOriginY;


  private static int scrollCol;


  private static int scrollRow;


  private static int scrollDX;


  private static int scrollDY;


  public static int achievementFlags;


  public static int cheatCode;


  public static boolean frozen;


    public static int[][] slotPairs = new int[4][2];
    public static int currentScene;
    public static boolean filmInProgress;
    public static boolean[] sceneStarted = new boolean[10];
    public static int activeId = -1;
    public static int[] filmRecords = new int[135];
    public static int bestScore;
    public static boolean forceFilmOfYear = false;
    public static int[][] candidateRows = new int[6][30];
    public static int[] activeIndices = new int[25];
    public static int candidateCount = 0;
    public static int staffCount = 0;
    public static int nextCandidateRefresh = 0;
    public static int[] playerUnit;
    public static int[] spotTable;
    public static long[] waypointTable;
    public static int waypointCount = 0;
    public static int[] keyHistory = new int[8];
    public static int keyHead;
    public static int cash;
    public static int totalEarnings;
    public static int ticksPerFrame = 1;
    public static final int[] titleUseCounts = new int[30];
    public static int maxRatingSum;
    public static int lastSceneRating;
    public static int lastSceneMaxRating;
    public static int castPosition;
    public static int gameMode;
    public static int frameCount;
    public static boolean autoPlaying;
    public static boolean filmForContract;
    public static int currentFilmCode;
    public static int shootingStep;
    public static int lastReleasedRecord;
    public static int stepCounter = 0;
    public static int[] slotLimits;
    public static int finishedFilms;
    public static int bestFilmCode;
    public static int bestCount;
    public static int[] genreRoomQuality;
    public static boolean locked = false;
    public static String[] roomNames;
    public static int spriteCount = 0;
    public static int[] pendingPair = new int[2];
    public static boolean isBusy = false;
    public static int globalTick;
    public static int[] highScores;
    public static int[] slotData = new int[45];
    public static int acceptedContract;
    public static boolean needsBackdrop;
    public static Class gameClass;


    public static boolean dirty;
    public static int pendingSound = -1;
    public static int tax;
    public static int[] setDeliveryDays = new int[10];
    public static boolean[] ownedSets = new boolean[10];
    public static int lastSeenTime;
    public static int round;


    public static int[] prefixIds;
    public static int[] nameSuffixIds;
    public static int[] filmTitleIds;
    public static int ratingSum;
    public static int[] sceneData = new int[70];
   public static int[] genreStats = new int[70];
   public static int[] baseGenreStats;
   public static int candidateIndex;
   public static int[] pageUnit;


   // === Slot system ===
   private static final int MAX_SLOTS = 5;
   private static final int SLOT_STRIDE = 9;
   // earliest time for the next contract
   public static int nextSpawnTime;
   // once passed, a new contract surely comes
   public static int deadlineTime;


    public static int idleTicks = 0;
    public static boolean paused;
    public static int chartRank = 0;
    public static final int[] roomPrices = { 0, 1500, 2500, 20000, 8000, 2000, 1500, 1500, 30000, 0, 0, 0 };
    public static int randomStaffIndex = 0;


    public static int chartQuality = 0;


    public static final int[] eventChances = { 30, 50, 8, 12, 30, 50 };
    private static final byte MAX_GENRES = 10;
    private static final int ROLE_PRODUCER = 1;
    public static int[] setPrices;
    public static int sceneCount;
    public static int currentRelease;
    public static int[] genreOrder = new int[10];
    public static int[] detailsUnit;
    public static int clipWidth = 0;
    public static int currentBuilding = -1;
    public static int widestLabelWidth = 0;
    public static Font defaultFont = null;


	public static ManagerEngine instance;


	public static boolean atTop;


	public static boolean atBottom;


	public static int confirmCommand;


	public static int confirmControlId;


	public static int cameraMode;


	public static boolean loadingDone;


	public static GameRenderer renderer;


	public static boolean stateChanged;


	public static int busyScreenStage = 0;


	public static int loadingProgress;


	public int backupResult;


	public static Graphics drawContext;


	public static int selectedLogEntry;


	public static boolean attackMode;


	public static int keyBuffer;


	public static int lastKeyCode;


	public static int pendingKey;


	public static int pausedKeyCode = -5;


	public static int cooldownTicks = 0;


	public static boolean isLoadingGame;


	public static int tickPass;
    public static int labelColumnWidth = 0;
    public static String hintText = null;
    public static boolean ready = false;
    public static int[] lineHeights = new int[40];
    public static int drawIndex;
    public static int highlightPos;
    public static int loadingTotal;
    public static boolean outlineText;
    public static int clipX;
    public static int clipY;
    public static int clipHeight;


	// Reads up to byteCount bytes in chunks of at most 500 bytes; returns the number read.
	public static final int readStream(InputStream source, byte[] readBuffer, int byteCount)
	{
		int remaining = byteCount;
		int i = 0;
		try {
			int read;
			do {
				if (i >= byteCount) {
					return i;
				}
				int chunk;
				if (remaining < 500) {
					chunk = remaining;
				} else {
					chunk = 500;
				}
				read = source.read(readBuffer, i, chunk);
				if (read < 0) {
					break;
				}
				i += read;
				remaining -= read;
			}
			while (read != 0);
		}
		catch (Exception e)
		{
		}
		return i;
	}


	public void onInit()
	{
	}


	/**
	 * Returns 0 if the backup was read and -1 if not, in which case settings becomes null.
	 */
	public int loadBackup() {
		settings = readBackup(1);
		return backupResult;
	}


	/**
	 * Returns the writeBackup result code through backupResult.
	 */
	public int saveBackup() {
		writeBackup(1, settings);
		return backupResult;
	}


	/**
	 * Layout is a row count, then for each row a length followed by that many ints, all in
	 * DataInputStream big-endian order.
	 */
	private static void readIntTable(DataInputStream stream) throws Exception {
		int rows = stream.readInt();
		pageScripts = new int[rows][];
		for (int row = 0; row < rows; row++) {
			int length = stream.readInt();
			pageScripts[row] = new int[length];
			for (int col = 0; col < length; col++) {
				pageScripts[row][col] = stream.readInt();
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
		graphics.fillRect(x + position - 30, y, 30, height);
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
		if (!loadingDone) {
			loadingDone = true;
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
		drawMessages(graphics);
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
		if (cash < 0 && (gameTime & 1) == 0) {
			cashColor = 16711680;
		} else {
			cashColor = 16580352;
		}
		// Anchor 24 is TOP|RIGHT, so the cash text is right-aligned at x 175; the day label uses
		// 20, TOP|LEFT.
		drawTextLine(graphics, cashText, 175, 1, 24, 1, cashColor);
		int dayColor = 16580352;
		// One day lasts 300 ticks, and the label shows gameTime/300 + 1. At the start of every
		// day after the first, the label flashes red on ticks 0, 2 and 4.
		int dayTick = gameTime % 300;
		if (gameTime > 4 && (dayTick == 0 || dayTick == 2 || dayTick == 4)) {
			dayColor = 16711680;
		}
		drawTextLine(graphics, new StringBuffer().append(lookupStringId(119)).append(" ").append(gameTime / 300 + 1).toString(), 1, 1, 20, 1, dayColor);
	}


	public static final void drawMessagePanel(Graphics graphics) {
		String title = lookupStringId(329);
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
		drawTextRect(graphics, title, 22, 154, top + 5, top + panelSize - 5, 16580352, true, 1);
		String hint = new StringBuffer().append(lookupStringId(330)).append(" ").append(lookupStringId(202)).toString();
		graphics.setFont(fonts[1]);
		drawTextRect(graphics, hint, 22, 154, top + panelSize - 5 - graphics.getFont().getHeight(), top + panelSize - 5, 16580352, true, 1);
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
		byte[] recordBytes = null;
		try {
			rstore = RecordStore.openRecordStore("ByteStorage" + slot, false);
			recordBytes = rstore.getRecord(1);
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
		return recordBytes;
	}


	public static final boolean writeRecord(byte[] recordData, RecordStore saveStore, int recordId, int dataLength) throws Exception {
		boolean onlyPlaceholder = false;

		// A record must exist before setRecord can target it, so a one-byte placeholder (the first
		// data byte) is added when the store has fewer than recordId records.
		if (saveStore.getNumRecords() < recordId)
		{
			saveStore.addRecord(recordData, 0, 1);
			onlyPlaceholder = true;
		}

		// only overwrite when twice the data size is still free
		if (saveStore.getSizeAvailable() >= dataLength * 2) {
			saveStore.setRecord(recordId, recordData, 0, dataLength);

			onlyPlaceholder = false;
		}

		// True only when the placeholder was added and the real data was not written over it, so
		// the record then holds just one byte.
		return onlyPlaceholder;
	}


	public static final void saveRecordStore(byte[] saveData, int storeSlot)
	{
		RecordStore slotStore = null;
		boolean placeholder = false;

		// The old save is written over in place, so a failed write leaves it as it was; a new
		// store that holds only the placeholder is deleted.
		String storeName = "ByteStorage" + storeSlot;
		try {
			slotStore = RecordStore.openRecordStore(storeName, true);
			placeholder = writeRecord(saveData, slotStore, 1, saveData.length);
		}
		catch (Exception e) {
		}
		if (slotStore != null)
			try {
				slotStore.closeRecordStore();
			} catch (Exception exnull) {
				slotStore = null;
			}
		if (placeholder) {
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception exnull) {
			}
		}
	}


	private boolean hasBackupStore(int slot)
	{
		RecordStore probedStore = null;
		try {
			probedStore = RecordStore.openRecordStore("BS" + slot, false);
		}
		catch (Exception ex) {
			return false;
		}
		if (probedStore != null)
			try {
				probedStore.closeRecordStore();
			} catch (Exception ex) {
				probedStore = null;
			}
		return true;
	}


	private void deleteBackupStore(int slot)
	{
		if (!hasBackupStore(slot)) {
			return;
		}
		try {
			RecordStore doomedStore = RecordStore.openRecordStore("BS" + slot, false);

			// The record is removed before the store itself is deleted; any failure is ignored and
			// leaves the store in place.
			if (doomedStore.getNumRecords() == 1) {
				doomedStore.deleteRecord(1);
			}

			doomedStore.closeRecordStore();

			RecordStore.deleteRecordStore("BS" + slot);
		}
		catch (Exception e) {
		}
	}


	private byte[] readBackup(int slot) {
		RecordStore backupStore = null;
		byte[] backupRecord = null;
		// Stays -1 unless record 1 is read, so loadBackup returns 0 only on a successful read.
		this.backupResult = -1;
		try
		{
			backupStore = RecordStore.openRecordStore("BS" + slot, false);
			backupRecord = backupStore.getRecord(1);

			this.backupResult = 0;
		} catch (Exception e) {
			backupRecord = null;
			this.backupResult = -1;
		}

		if (backupStore != null) {
			try {
				backupStore.closeRecordStore();
			} catch (Exception exnull) {
				backupStore = null;
			}
		}
		return backupRecord;
	}


	// Result: 0 saved, 2 out of space, -2 store not found, -1 other error.
	private int writeBackup(int slot, byte[] backupBytes) {
		boolean onlyPlaceholder = false;
		RecordStore targetStore = null;
		this.backupResult = 0;
		try {
			targetStore = RecordStore.openRecordStore("BS" + slot, true);

			if (targetStore.getNumRecords() < 1) {
				targetStore.addRecord(backupBytes, 0, 1);
				onlyPlaceholder = true;
			}

			// Too little space leaves the record as it was (or as the one-byte placeholder) and
			// reports 2.
			if (targetStore.getSizeAvailable() < backupBytes.length * 2) {
				this.backupResult = 2;
			}
			else {
				targetStore.setRecord(1, backupBytes, 0, backupBytes.length);
				onlyPlaceholder = false;
			}
		}
		catch (RecordStoreNotFoundException e) {
			this.backupResult = -2;
		}
		catch (Exception e) {
			this.backupResult = -1;
		}
		if (targetStore != null) {
			try {
				targetStore.closeRecordStore();
				// drop a store that only holds the placeholder record
				if (onlyPlaceholder)
					deleteBackupStore(slot);
			}
			catch (Exception e)
			{
			}
		}
		return this.backupResult;
	}


  /**
   * Splits text into lines that fit into the given width, optionally
   * indenting every line by a number of spaces.
   */
  public static String[] wrapIfRequired(String text, Font font, int maxWidth,
                                        int indent) {
    text.length();
    int lineWidth = 0;
    int lineCount = 0;
    String line = "";
    String result = "";
    if (indent > 0) {
      // The indent reduces the usable width by that many space widths, and the same spaces are
      // prefixed to each row at the end.
      maxWidth -= indent * font.charWidth(' ');
    }
    while (text.length() > 0) {
      // find the nearest break character
      int breakPos = text.length();
      for (int p = 0; p < punctuation.length; p++) {
        int indexOf = text.indexOf(punctuation[p]);
        if (indexOf < breakPos && indexOf != -1) {
          breakPos = indexOf;
        }
      }
      String word;
      if (breakPos == text.length()) {
        word = text.substring(0, breakPos);
        text = "";
      } else {
        word = text.substring(0, breakPos + 1);
        text = text.substring(breakPos + 1, text.length());
      }
      int wordWidth;
      if (word.length() <= 1) {
        wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
      } else {
        wordWidth = font.charsWidth(word.trim().toCharArray(), 0,
                                    word.trim().length());
      }
      int spaceWidth = 0;
      if (word.trim().length() != word.length()) {
        spaceWidth = font.charWidth(' ');
      }
      // A word is added only while the line stays strictly under the width and the line holds no
      // newline; a line ending in a newline always forces a break.
      if (lineWidth + wordWidth < maxWidth && line.indexOf('\n') == -1) {
        line = line + word;
        lineWidth += wordWidth + spaceWidth;
      } else {
        int charIndex = 0;
        // Only words wider than the whole line are split by character; others start a new line.
        if (wordWidth > maxWidth) {
          // the word itself is too wide: split it by characters
          while (charIndex < word.length()) {
            if (lineWidth + font.charWidth(word.charAt(charIndex)) < maxWidth) {
              lineWidth += font.charWidth(word.charAt(charIndex));
              charIndex++;
              continue;
            }
            // The character that overflowed is also moved to the next line, so at least one
            // character of slack is kept.
            if (charIndex > 1) {
              line = line + word.substring(0, charIndex - 1);
              word = word.substring(charIndex - 1, word.length());
              wordWidth = font.charsWidth(word.trim().toCharArray(), 0,
                                          word.trim().length());
            }
            if (wordWidth < maxWidth) {
              if (line.indexOf('\n') == 0) {
                lineCount++;
              }
              result = result + line;
              if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                result = result + '\n';
              }
              line = word;
              lineWidth = wordWidth + spaceWidth;
              lineCount++;
              break;
            }
            if (line.indexOf('\n') == 0) {
              lineCount++;
            }
            result = result + line;
            if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
              result = result + '\n';
            }
            line = "";
            lineCount++;
            lineWidth = 0;
            charIndex = 0;
          }
        } else {
          if (line.length() > 0) {
            result = result + line;
            if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
              result = result + '\n';
            }
            if (word.indexOf('\n') != 0 ||
                text.indexOf('\n') == 0 && word.indexOf('\n') == 0 ||
                line.indexOf('\n') != -1) {
              lineCount++;
            }
          }
          line = word;
          lineWidth = wordWidth + spaceWidth;
        }
      }
      if (text.length() == 0 && word.length() > 0) {
        result = result + line;
      }
    }
    // Rows are filled until the newline-separated text runs out; unused trailing entries stay
    // null.
    String[] lines = new String[lineCount + 1];
    String prefix = "";
    if (indent > 0) {
      for (int i = 0; i < indent; i++) {
        prefix = prefix + ' ';
      }
    }
    int newlinePos = 0;
    int row;
    for (row = 0; newlinePos != -1 && lineCount + 1 != row; row++) {
      newlinePos = result.indexOf("\n");
      String rowText;
      if (newlinePos == -1) {
        rowText = result.substring(0, result.length());
      } else {
        rowText = result.substring(0, newlinePos);
      }
      lines[row] = rowText.trim();
      if (indent > 0) {
        lines[row] = prefix + lines[row];
      }
      if (newlinePos >= result.length() || newlinePos == -1) {
        result = "";
        break;
      }
      result = result.substring(newlinePos + 1, result.length());
    }
    if (lineCount > 0 && result.length() > 0) {
      if (indent > 0) {
        lines[row] = prefix + result;
      } else {
        lines[row] = result;
      }
    }
    return lines;
  }


  public static int textWidth(String text, Font font) {
    int width = 0;
    if (text == null) {
      return 0;
    }
    for (int i = 0; i < text.length(); i++) {
      width += font.charWidth(text.charAt(i));
    }
    return width;
  }


  /**
   * Reads the language descriptor resource: mode, default language and,
   * for mode 3, the list of language aliases.
   */
  public int loadLanguageList() {
    InputStream in;
    try {
      in = getClass().getResourceAsStream("/ldf");
    } catch (Exception e) {
      return -1;
    }
    if (in == null) {
      return -1;
    }
    try {
      in.read();
      // The first byte is skipped; the second selects how loadLanguage picks a file: 0 none, 1 the
      // default name, 2 the code itself, 3 a lookup in the alias table read below.
      languageMode = (byte) in.read();
      // Lengths are read as signed bytes, so a length byte of 128 or more becomes negative and the
      // array allocation throws, which is reported as -1.
      byte[] nameBytes = new byte[(byte) in.read()];
      in.read(nameBytes);
      defaultLang = new String(nameBytes);
      if (languageMode == 3) {
        byte count = (byte) in.read();
        languageAliases = new String[count][2];
        for (int i = 0; i < count; i++) {
          byte[] keyBytes = new byte[(byte) in.read()];
          in.read(keyBytes);
          languageAliases[i][0] = new String(keyBytes);
          byte[] valueBytes = new byte[(byte) in.read()];
          in.read(valueBytes);
          languageAliases[i][1] = new String(valueBytes);
        }
      }
    } catch (Exception e) {
      return -1;
    }
    try {
      in.close();
    } catch (Exception e) {
      return -1;
    }
    System.gc();
    return 0;
  }


  private int loadLanguage(String code) {
    int status = 0;
    try {
      String name = null;
      switch (languageMode) {
        case 0:
          status = -1;
          break;
        case 1:
          name = defaultLang;
          break;
        case 2:
          name = code;
          break;
        case 3: {
          boolean searching = true;
          for (int i = 0; i < languageAliases.length && searching; i++) {
            if (languageAliases[i][0].compareTo(code) == 0) {
              name = languageAliases[i][1];
              searching = false;
            }
          }
          break;
        }
        default:
          break;
      }
      if (status == -1) {
        return status;
      }
      if (name == null) {
        name = defaultLang;
      }
      InputStream in = getClass().getResourceAsStream(
          "/lang/" + name + "." + "lng");
      // If the chosen file is absent, fall back once to the default language file; a missing
      // default file ends with -1.
      if (in == null && name.compareTo(defaultLang) != 0) {
        in = getClass().getResourceAsStream(
            "/lang/" + defaultLang + "." + "lng");
      }
      if (in == null) {
        return -1;
      }
      byte[] header = new byte[2];
      in.read(header, 0, 2);
      // The two header bytes are a little-endian unsigned 16-bit total length that counts the
      // header itself, hence the minus 2; bytes 0x10,0x00 give 16 - 2 = 14 bytes of data.
      int size = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
      if (size < 0) {
        return -1;
      }
      byte[] data = new byte[size];
      readStream(in, data, size);
      langData = data;
      try {
        in.close();
        return status;
      } catch (Exception e) {}
      return -1;
    } catch (Exception e) {
      return -1;
    }
  }


  public void checkResult(int result) {
    if (result < 0) {
      destroyApp(true);
    }
  }


  /**
   * Reads entry i of the loaded language table
   */
  public static String readLangString(int i) {
    String value = null;
    // In mode 0 no language file is loaded and langData may be null, so a fixed marker string is
    // returned instead of reading the table.
    if (languageMode == 0) {
      return "BAADFOOD";
    }
    // Offsets begin at byte 1 because byte 0 holds the encoding mode, so entry 0 reads offsets at
    // bytes 3..6 after this shift.
    i++;
    int offsetPos = i * 2;
    // Only offsetPos is range-checked; the reads at offsetPos+1 through offsetPos+4 still need the table to hold one
    // more offset past the requested entry.
    if (offsetPos >= 0 && offsetPos < langData.length) {
      // Entry i (after the increment) reads two little-endian 16-bit offsets at offsetPos+1 and offsetPos+3: the
      // start of this string and the start of the next, so the string spans [stringStart, stringEnd).
      int stringEnd = (langData[offsetPos + 4] + 256) % 256 << 8 | (langData[offsetPos + 3] + 256) %
          256;
      int stringStart = (langData[offsetPos + 2] + 256) % 256 << 8 | (langData[offsetPos + 1] + 256) % 256;
      byte rawbytes[] = new byte[stringEnd - stringStart];
      System.arraycopy(langData, stringStart, rawbytes, 0, rawbytes.length);
      // Byte 0 of the table selects the encoding: 0 uses the platform default charset, 1 is UTF-16
      // little-endian pairs, 2 is modified UTF-8 decoded through readUTF; any other value yields
      // null.
      switch (langData[0]) {
        case 0:
          value = (new String(rawbytes, 0, rawbytes.length)).replace('\r',
              '\n');
          break;
        case 1: {
          StringBuffer utf16Text = new StringBuffer(rawbytes.length / 2);
          // Stopping at length - 1 drops a trailing odd byte instead of reading past the array.
          for (int bi = 0; bi < rawbytes.length - 1; bi += 2) {
            utf16Text.append((char) ( (rawbytes[bi + 1] + 256) % 256 << 8 | (
                rawbytes[bi] + 256) % 256));
          }
          value = utf16Text.toString().replace('\r', '\n');
          break;
        }
        case 2: {
          // prefix with the length so that readUTF can decode it
          byte[] utfBytes = new byte[rawbytes.length + 2];
          // readUTF expects a big-endian unsigned 16-bit length before the bytes, so strings of
          // 65536 bytes or more would have the length truncated.
          utfBytes[0] = (byte) (rawbytes.length >>> 8);
          utfBytes[1] = (byte) rawbytes.length;
          System.arraycopy(rawbytes, 0, utfBytes, 2, rawbytes.length);
          try {
            value = new DataInputStream(new ByteArrayInputStream(utfBytes))
                .readUTF().replace('\r', '\n');
          } catch (Exception e) {
          }
          break;
        }
        default:
          break;
      }
      return value;
    }
    return "";
  }


  /**
   * sets to appropiate defaults for the current page
   */
  public static final void resetFrameSlots() {
    for (int i = 0; i < 6; i++) {
      pageRecords[ 6 * pageRecordIndex + i ] = 0;

    }
    for (int i = 0; i < 40; i++) {
      lineHeights[ i ] = 0;
    }
  }


  public static final void drawMenuItem(Graphics g, String label, int img,
                                        int imgFrame, boolean isInFocus,
                                        int type) {
    int color;
    if (type == 1) {
      if (isInFocus) {
        color = blendColor(50, backColor, foreColor);
      } else {
        color = blendColor(30, backColor, foreColor);
      }
    } else {
      // Type 0 and negative types draw nothing and do not advance cursorY.
      if (type < 2) {
        return;
      }
      if (isInFocus) {
        color = foreColor;
      } else {
        color = blendColor(50, backColor, foreColor);
      }
    }
    int cy = cursorY + clipTop - pageRecords[6 * pageRecordIndex + 4];
    if ( (cy > clipTop - (rowHeight + rowGap)) &&
        (cy < clipBottom)) {
      int x = 0;
      // Only icon indices 0..65 are drawn; each has 10 metric shorts, where +2 is width, +3 height
      // and +4/+5 drawing offsets, and icons narrower than 24 px are right-aligned in a 24 px
      // cell.
      if ( (img >= 0) && (img < 66)) {
        short iconWidth = spriteMetrics[ img * 10 + 2 ] > 24 ?
            spriteMetrics[ img * 10 + 2 ] : (short) 24;
        spriteFrames[ img ] = (byte) imgFrame;
        spriteX[ img ] = (short) (cursorX + clipLeft -
                                  spriteMetrics[ img * 10 + 4 ] + iconWidth -
                                  spriteMetrics[ img * 10 + 2 ]);
        spriteY[ img ] = (short) (cy - (spriteMetrics[ img * 10 + 3 ] -
                                        rowHeight - rowGap) / 2 -
                                  spriteMetrics[ img * 10 + 5 ]);
        drawSprite(g, img, 0, 0, 1, 1);

        x = iconWidth + (rowGap + 2);

        g.setClip(clipLeft, clipTop, clipRight - clipLeft,
                  clipBottom - clipTop);
      }
      int textX = cursorX + clipLeft + x;
      int textY = cy + (rowGap + rowHeight - g.getFont().getHeight()) / 2 + 2;
      drawTextRect(g, label, textX, clipRight, textY, textY + rowHeight,
                   color, isInFocus, 4);
    }
    // The cursor advances even when the item is outside the clip, so later items keep their
    // position while scrolling.
    cursorY += rowHeight + rowGap;
  }


  public static final void addTextBlock(String text, Font font) {
    if (textBlocks == null) {
      textBlocks = new Vector();
    }

    String[] wrappedLines = wrapIfRequired(text, font, (clipRight - clipLeft), 0);
    textBlocks.addElement(wrappedLines);
  }


  public static final void drawTextBlocks(Graphics g,
                                          boolean isPaged) {
    if (textBlocks != null) {
      if (blockIndex < textBlocks.size()) {
        Object o = textBlocks.elementAt(blockIndex);
        if (o != null) {
          String[] blockLines = (String[])o;
          for (int iRow = 0; iRow < blockLines.length; iRow++) {
            cursorY += rowGap / 2;

            // cursor position in buffered viewport
            int cy = cursorY - pageRecords[6 * pageRecordIndex + 4];

            if ( (cy > -g.getFont().getHeight()) &&
                (cy < clipBottom - clipTop)) {
              drawTextLine(g,
                           blockLines[iRow],
                           clipLeft, cy + clipTop,
                           Graphics.TOP | Graphics.LEFT, backColor,
                           foreColor);
            }
            cursorY += rowGap / 2 + g.getFont().getHeight();
          }
        }
      }
    }
    // The block index advances even when there is no block to draw, keeping it in step with the
    // script's text commands.
    blockIndex++;
    if (isPaged) {
      itemCounter++;
    }

  }


  public static final void applyPendingCommands() {
    if (commandBuffer != null) {
      int[] currentScript = commandBuffer;
      // The buffer is cleared first so that dispatchEvent cannot see or re-enter the script being
      // executed.
      commandBuffer = null;
      int length = currentScript.length;
      // Commands are pairs of ints starting after the two header words; a type-1 event may carry
      // extra pairs, skipped using evaluateCondition.
      for (int pc = 2; pc < length; pc += 2) {
        if ( (currentScript[ pc ] & 0xF) == 1) {
          int eventType =
              (currentScript[ pc ] >> 4) & 0x000000FF; // command subtype
          int slotIndex =
              currentScript[ pc + 1 ] & 0x0000FFFF;
          int slotOffset =
              (currentScript[ pc + 1 ] >> 16) & 0x0000FFFF;
          int eventParam = // additional arguments
              (currentScript[ pc ] >> 16) & 0x0000FFFF;
          dispatchEvent(eventType, slotIndex, slotOffset, eventParam,
                       currentScript, pc);
          pc += 2 * evaluateCondition(eventType, slotIndex, slotOffset,
                              eventParam, currentScript, pc);
        }
      }
    }

    for (int iSlot = 0; iSlot < 8; iSlot++) {
      keyEvents[ iSlot ] = 0;
    }
    textBlocks = null;
  }


  public static final int[] insertSpace(int[] src, int len, int pos) {
    int[] expandedScript = new int[src.length + (len << 1)];
    // The first pos + 2 ints (the header pair plus everything before pos) stay in place; the rest
    // shift right by len pairs, leaving a gap of 2 * len ints.
    for (int nPos = 0; nPos < pos + 2; nPos++) {
      expandedScript[ nPos ] = src[ nPos ];
    }
    for (int nPos = pos + 2; nPos < src.length; nPos++) {
      expandedScript[ nPos + (len << 1) ] = src[ nPos ];
    }
    return expandedScript;
  }


  public static final int[] insertCommands(int[] targetScript,
                                           int[] part, int pos) {
    int[] replacement = insertSpace(targetScript, part.length >> 1, pos);
    for (int nPos = 0; nPos < part.length; nPos++) {
      // Inserted commands land right after the first pos + 2 ints, matching the gap left by
      // insertSpace; part should hold whole pairs, since an odd length loses its last int to the
      // gap.
      replacement[ pos + nPos + 2 ] = part[ nPos ];
    }
    return replacement;
  }


  public static final void layoutPage() {
    deadline = Integer.MAX_VALUE;
    pressedKey = 0;
    if (commandBuffer != null) {

      // Header word 0 bits 23..30 give the menu type; word 1 holds two 10-bit sizes used for the
      // grid column width.
      int menuKind = (commandBuffer[ 0 ] >> 23) & 0x000000FF;
      int itemHeight = commandBuffer[ 1 ] & 0x000003FF;
      int itemGap = (commandBuffer[ 1 ] >> 10) & 0x000003FF;

      switch (menuKind) {
        case 1:
          keyEvents[ 6 ] = 502;
          keyEvents[ 7 ] = 503;
          keyEvents[ 3 ] = 500;
          break;
        case 2:
          keyEvents[ 6 ] = 502;
          keyEvents[ 7 ] = 503;
          keyEvents[ 4 ] = 504;
          keyEvents[ 5 ] = 505;
          keyEvents[ 3 ] = 500;
          break;
        default:
          break;
      }
      clipLeft = 0;
      clipTop = 0;
      // The default clip is the full 176 x 208 screen until a type-6 command sets margins.
      clipRight = 176;
      clipBottom = 208;
      itemCounter = 0;

      int entryCount = 0;
      int groupHeader = -1;

      for (int i = 2; i < commandBuffer.length; i += 2) {
        switch (commandBuffer[ i ] & 0xF) {
          case 1: {
            int eventType =
                (commandBuffer[ i ] >> 4) & 0x000000FF;
            int slotIndex =
                commandBuffer[ i + 1 ] & 0x0000FFFF;
            int slotOffset =
                (commandBuffer[ i + 1 ] >> 16) & 0x0000FFFF;
            int eventParam =
                (commandBuffer[ i ] >> 16) & 0x0000FFFF;
            applyCommand(eventType, slotIndex, slotOffset, eventParam,
                        commandBuffer, i);
            i += 2 * evaluateCondition(eventType, slotIndex, slotOffset,
                               eventParam, commandBuffer, i);

            if (i >= commandBuffer.length - 1) {

            }
            break; //end case
          }
          case 11:
            commandBuffer[ i ] &= ~0xFF0;
            // A type-11 command records the index of the last type-10 command in bits 4..11, and
            // that type-10 command gets the current item count in bits 14..21, linking the pair.
            commandBuffer[ i ] |= (groupHeader << 4);

            commandBuffer[ groupHeader ] &= ~0x3FC000;
            commandBuffer[ groupHeader ] |= itemCounter << 14;

            if (menuKind == 2) {
              break;
            }
            // fall through
          case 2:
          case 3:
            itemCounter++;

            if (
                ( (commandBuffer[ i ] >> 21) & 0x00000003) == 3) {
              pageRecords[6 * pageRecordIndex + 0] = itemCounter;
            }
            entryCount++;
            break;

          case 4:
            if (
                ( (commandBuffer[ i + 1 ] >> 12) & 0x00000003) >= 2) {
              int value = commandBuffer[ i + 1 ] & 0x000007FF;

              keyEvents[ (commandBuffer[ i ] >> 4) & 0x000000FF ] =
                  value |
                  ( (commandBuffer[ i ] >> 12) & 0x000003FF) << 16;
            }
            break;
          case 5:
            if (
                ( (commandBuffer[ i + 1 ] >> 12) & 0x00000003) >= 2) {
              int value = (commandBuffer[ i + 1 ] & 0x000007FF) - 1;
              int marker = 0;
              if (
                  ( (commandBuffer[ i + 1 ] >> 11) & 0x00000001) == 1) {
                marker = (1 << 11);
              }

              keyEvents[ (commandBuffer[ i ] >> 4) & 0x000000FF ] =
                  ( (value | 0x400) | marker) |
                  (( (commandBuffer[ i ] >> 12) & 0x000003FF) << 12) |
                  ( (commandBuffer[ i ] >> 22) & 0x000003FF) << 22;
            }
            break;
          case 6:
            clipLeft = (commandBuffer[ i ] >> 14) & 0x000003FF;
            clipRight = 176 -
                ( (commandBuffer[ i + 1 ] >> 10) & 0x000003FF);

            clipTop = (commandBuffer[ i ] >> 4) & 0x000003FF;
            clipBottom = 208 - (commandBuffer[ i + 1 ] & 0x000003FF);

            break;
          case 9:
            addTextBlock(lookupStringId(commandBuffer[ i + 1 ] & 0x0000FFFF),
                         fonts[(commandBuffer[ i ] >> 4) & 0x0000003F]);

            break;
          case 10:
            // Type 10 remembers its position and saves the item count so far in its top byte; a
            // type 11 before any type 10 would use -1 as the index.
            groupHeader = i;
            commandBuffer[ i ] &= 0x00FFFFFF;
            commandBuffer[ i ] |= itemCounter << 24;
            break;
          default:

            break;

        }
      } // end for

      if (menuKind == 2) {
        // Grid mode packs columns into bits 20..23 and rows into 24..27 of header word 1; for
        // example 176 px over 20 + 24 px columns gives 4 columns, so 10 items need 3 rows. A zero
        // width sum divides by zero.
        int cols = (clipRight - clipLeft) / (itemGap + itemHeight);
        int rows = (entryCount + (cols - 1)) / cols;
        commandBuffer[ 1 ] &= ~0xF00000;
        commandBuffer[ 1 ] |= (cols << 20);

        commandBuffer[ 1 ] &= 0xF0FFFFFF;
        commandBuffer[ 1 ] |= (rows << 24);
      } else {
        commandBuffer[ 1 ] &= 0xF0FFFFFF;
        // Outside grid mode only the item count is stored, limited to 4 bits.
        commandBuffer[ 1 ] |= ((entryCount & 0xF) << 24);
      }
    } // if commandBuffer
  }


  public static final void setCommands(int[] pageScript) {
    dirty = false;
    // Pending commands of the previous script run and its text blocks are dropped before the new
    // script is laid out, so blocks never mix between pages.
    applyPendingCommands();

    // When the state differs from the stored one, move to a fresh slot
    if ( (pageRecords[6 * pageRecordIndex + 1] != gameState ||
          pageRecords[6 * pageRecordIndex + 2] != subScreen ||
          pageRecords[6 * pageRecordIndex + 3] != frameId)) {
      if ( (pageRecords[6 * pageRecordIndex + 1] != 0) ||
          (pageRecords[6 * pageRecordIndex + 2] != 0) ||
          (pageRecords[6 * pageRecordIndex + 3] != 0)) {
        // Frame records form a ring of 20 entries of 6 ints each; a record still all zero is
        // reused rather than advancing, so the first page does not skip slot 0.
        pageRecordIndex = (pageRecordIndex + 1 + 20) % 20;
      }
      resetFrameSlots();

      pageRecords[6 * pageRecordIndex + 1] = gameState;
      pageRecords[6 * pageRecordIndex + 2] = subScreen;
      pageRecords[6 * pageRecordIndex + 3] = frameId;
    }

    commandBuffer = pageScript;
    layoutPage();
  }


  public static final boolean dispatchToSaved(int state, int wantedSub,
                                              int wantedFrame) {
    if (pageScripts == null) {
      return false;
    }
    // The first stored script whose state, sub screen and frame each match, or hold the
    // wildcard value, wins; -1, 200 and 0 act as wildcards.
    for (int[] candidateScript : pageScripts) {
      if (candidateScript != null) {
        if ( ( (candidateScript[ 0 ] >> 7) & 0x000000FF) - 1 ==
            state || (
            (candidateScript[ 0 ] >> 7) & 0x000000FF) - 1
            == -1) {
          if ( ( (candidateScript[ 0 ] & 0x0000007F) + 200) == wantedSub ||
              (
              (candidateScript[ 0 ] & 0x0000007F) + 200) == 200) {
            if ( ( (candidateScript[ 0 ] >> 15) & 0x000000FF) == wantedFrame ||
                ( (candidateScript[ 0 ] >> 15) & 0x000000FF) == 0) {
              // Matching the script already active returns false so the page is not laid out
              // again.
              if (candidateScript != commandBuffer) {
                setCommands(candidateScript);
                return true;
              }
              return false;
            }
          }
        }
      }
    }
    // With no match the active script is cleared, which still counts as a change.
    if (commandBuffer != null) {
      setCommands(null);
      return true;
    }
    return false;
  }


  public static final void stepCamera() {
    prevFocusX = focusX;
    prevFocusY = focusY;
    // While a queued delay counts down nothing else in this block runs, but the scroll values
    // below are still not recomputed because of the early return.
    if (!frozen && queueDelay > 0) {
      queueDelay--;
      return;
    }
    if (!frozen) {
      switch (cameraMode) {
        case 1:
          focusOnUnit(cameraTarget);
          break;
        case 2:
          glideTargetX = cameraTarget[0];
          glideTargetY = cameraTarget[1];
        // Case 2 falls through into case 3 on purpose: it latches the target point from
        // cameraTarget, then runs the same stepping code.
        case 3:
          if (moveSteps < 6) {
            moveSteps++;
          }
          moveSpeed = 1;
          if (((focusX - glideTargetX < 0) ? -(focusX - glideTargetX) : (focusX - glideTargetX))
              <= 2) {
            nextX = glideTargetX;
          } else {
            if (((focusX - glideTargetX < 0) ? -(focusX - glideTargetX) : (focusX - glideTargetX))
                <= 20) {
              moveSpeed = 2;
            }
            // The step is moveSteps / moveSpeed times the sign of the difference, so movement
            // slows to half once within 20 units. Example: focusX 100, glideTargetX 90, moveSteps 6
            // gives speed 2 and nextX 97.
            nextX =
                focusX
                    - moveSteps / moveSpeed * ((focusX - glideTargetX) /
                        ((focusX - glideTargetX < 0) ? -(focusX - glideTargetX) : (focusX - glideTargetX)));
          }
          moveSpeed = 1;
          if (((focusY - glideTargetY < 0) ? -(focusY - glideTargetY) : (focusY - glideTargetY))
              <= 2) {
            nextY = glideTargetY;
          } else {
            if (((focusY - glideTargetY < 0) ? -(focusY - glideTargetY) : (focusY - glideTargetY))
                <= 20) {
              moveSpeed = 2;
            }
            nextY =
                focusY
                    - moveSteps / moveSpeed * ((focusY - glideTargetY) /
                        ((focusY - glideTargetY < 0) ? -(focusY - glideTargetY) : (focusY - glideTargetY)
                            ));
          }
          moveTo(nextX, nextY);
          break;
        default:
          break;
      }
      // A step has finished when the point is within 2 units of the target on both axes, or when
      // focus did not move this frame; only then is the next entry of cameraQueue consumed.
      if (((nextX - glideTargetX < 0) ? -(nextX - glideTargetX) : (nextX - glideTargetX))
          <= 2
          && ((nextY - glideTargetY < 0) ? -(nextY - glideTargetY) : (nextY - glideTargetY))
              <= 2
          || focusX == prevFocusX && focusY == prevFocusY) {
        // cameraQueueIndex is advanced before it is used as the index, so the entry read is the one after
        // the current index; the bound cameraQueueLength - 1 keeps it inside the first cameraQueueLength rows of
        // cameraQueue.
        if (cameraQueueIndex < cameraQueueLength - 1 && cameraQueueLength > 0) {
          queueDelay = cameraQueue[cameraQueueIndex][3];
          cameraQueueIndex++;
          switch (cameraQueue[cameraQueueIndex][0]) {
            case 0:
              followUnit(unitRecords[cameraQueue[cameraQueueIndex][1]]);
              break;
            case 1:
              setTarget(cameraQueue[cameraQueueIndex][1], cameraQueue[cameraQueueIndex][2]);
              break;
            default:
              break;
          }
        } else if (cameraMode == 2) {
          cameraMode = 1;
        }
      }
    }
    scrollDX = focusX - ManagerEngine.anchorX;
    scrollDY = focusY - anchorY;
    scrollCol = scrollDX / 24;
    scrollRow = scrollDY / 24;
    // The view origin is aligned to the 24-pixel grid: the remainder of the scroll distance is
    // subtracted so whole tiles are drawn from scrollCol and scrollRow.
    tileOriginX = screenX - (focusX - scrollDX) - scrollDX % 24;
    tileOriginY = screenY - (focusY - scrollDY) - scrollDY % 24;
  }


  private static final void drawSpriteAt(
      Graphics graphics, int mapIndex, int x, int y, int wallPiece, int pieceShift) {
    spriteFrames[0] = (byte) ((mapData[mapIndex] >>> 11 & 0x7f) - 1);
    spriteX[0] = (short) x;
    spriteY[0] = (short) y;
    drawSprite(graphics, 0, wallPiece, pieceShift, 1, 2);
  }


  private static final void drawDoor(Graphics graphics, int x, int y, int doorIndex) {
    int frame = 6;
    if (!isDoorClosed(doorIndex)) {
      short typeA = roomRecords[doorRooms[doorIndex] >> 12 & 0xf][2];
      short typeB = roomRecords[doorRooms[doorIndex] >> 8 & 0xf][2];
      if (typeA != 0 && typeB != 0) {
        if (typeA != 7 && typeB != 7) {
          if (typeA == 1 && typeB == 1) {
            frame = 4;
          } else {
            frame = 8;
          }
        } else {
          frame = 7;
        }
      } else {
        frame = 5;
      }
    }
    spriteFrames[0] = (byte) frame;
    spriteX[0] = (short) x;
    spriteY[0] = (short) (y - 24);
    drawSprite(graphics, 0, 0, 0, 1, 2);
  }


  /* Draws a wall cell, picking its corner pieces from the four neighbouring cells. */
  private static final void drawWallTile(Graphics graphics, int cellX, int cellY, int screenX,
      int screenY) {
    int up = -1;
    int down = -1;
    int left = -1;
    int right = -1;
    if (cellX > 0) {
      left = mapData[cellY * mapWidth + (cellX - 1)] & 0xf;
    }
    if (cellX < mapWidth - 1) {
      right = mapData[cellY * mapWidth + (cellX + 1)] & 0xf;
    }
    if (cellY > 0) {
      up = mapData[(cellY - 1) * mapWidth + cellX] & 0xf;
    }
    if (cellY < mapHeight - 1) {
      down = mapData[(cellY + 1) * mapWidth + cellX] & 0xf;
    }
    int index = cellY * mapWidth + cellX;
    // The side-facing wall pieces are skipped entirely when cheatCode equals this value.
    if (cheatCode != -550272700) {
      if ((down & 1) == 0) {
        if ((right & 1) == 1 && (left & 1) == 1) {
          drawSpriteAt(graphics, index, screenX, screenY - 24, 0, 0);
        } else if ((left & 1) == 0 && (right & 1) == 1) {
          drawSpriteAt(graphics, index + 1, screenX, screenY - 24, 2, 5);
        } else if ((right & 1) == 0 && (left & 1) == 1) {
          drawSpriteAt(graphics, index - 1, screenX, screenY - 24, 1, 5);
        }
      } else if ((right & 1) == 1 && (left & 1) == 1) {
        drawSpriteAt(graphics, index - 1, screenX, screenY - 24, 1, -5);
        drawSpriteAt(graphics, index + 1, screenX, screenY - 24, 2, -5);
      } else if ((right & 1) == 0 && (left & 1) == 1) {
        drawSpriteAt(graphics, index - 1, screenX, screenY - 24, 1, -5);
      } else if ((left & 1) == 0 && (right & 1) == 1) {
        drawSpriteAt(graphics, index + 1, screenX, screenY - 24, 2, -5);
      }
    }
    // A missing lower neighbour at the map edge is treated as a wall so the corner pieces close
    // off the bottom row.
    if (down < 0) {
      down = 1;
    }
    int topLeft = -1;
    int topRight = -2;
    int bottomLeft = -3;
    int bottomRight = -4;
    if ((left & 1) == 0) {
      if ((up & 1) == 1) {
        if ((down & 1) == 1) {
          topLeft = 13;
        } else {
          topLeft = 1;
        }
      } else if ((down & 1) == 1) {
        topLeft = 2;
      }
    } else if ((up & 1) == 1) {
      if ((down & 1) == 1) {
        topLeft = 3;
      } else {
        topLeft = 15;
      }
    } else if ((down & 1) == 1) {
      topLeft = 14;
    } else {
      topLeft = 0;
    }
    if ((right & 1) == 0) {
      if ((up & 1) == 1) {
        if ((down & 1) == 1) {
          topRight = 13;
        } else {
          topRight = 15;
        }
      } else if ((down & 1) == 1) {
        topRight = 14;
      }
    } else if ((up & 1) == 1) {
      if ((down & 1) == 1) {
        topRight = 3;
      } else {
        topRight = 1;
      }
    } else if ((down & 1) == 1) {
      topRight = 2;
    } else {
      topRight = 0;
    }
    if ((up & 1) == 0) {
      if ((right & 1) == 0) {
        if ((left & 1) == 1) {
          bottomLeft = 14;
        }
      } else if ((left & 1) == 0) {
        bottomLeft = 2;
      } else {
        bottomLeft = 0;
      }
    } else if ((right & 1) == 0) {
      if ((left & 1) == 0) {
        bottomLeft = 13;
      } else {
        bottomLeft = 15;
      }
    } else if ((left & 1) == 0) {
      bottomLeft = 1;
    } else {
      bottomLeft = 3;
    }
    if ((down & 1) == 0) {
      if ((right & 1) == 0) {
        if ((left & 1) == 1) {
          bottomRight = 15;
        }
      } else if ((left & 1) == 0) {
        bottomRight = 1;
      } else {
        bottomRight = 0;
      }
    } else if ((right & 1) == 0) {
      if ((left & 1) == 0) {
        bottomRight = 13;
      } else {
        bottomRight = 14;
      }
    } else if ((left & 1) == 0) {
      bottomRight = 2;
    } else {
      bottomRight = 3;
    }
    spriteX[0] = (short) screenX;
    spriteY[0] = (short) (screenY - 24);
    // When both top corners match, a single full piece is drawn, unless the bottom corners differ,
    // in which case the two bottom halves are drawn instead.
    if (topLeft == topRight) {
      if (bottomLeft != bottomRight && bottomLeft >= 0) {
        spriteFrames[0] = (byte) bottomLeft;
        drawSprite(graphics, 0, 3, 0, 1, 1);
        spriteFrames[0] = (byte) bottomRight;
        drawSprite(graphics, 0, 4, 0, 1, 1);
      } else if (topLeft > 0) {
        spriteFrames[0] = (byte) topLeft;
        drawSprite(graphics, 0, 0, 0, 1, 1);
      }
    } else {
      spriteFrames[0] = (byte) topLeft;
      drawSprite(graphics, 0, 1, 0, 1, 1);
      spriteFrames[0] = (byte) topRight;
      drawSprite(graphics, 0, 2, 0, 1, 1);
    }
  }


  public static final void drawWorld(Graphics graphics, int viewWidth, int viewHeight) {
    int unitIndex = 0;
    // Units are drawn row by row in order of increasing y, so slotOrder must be sorted first for
    // later rows to overlap earlier ones.
    sortSlotsByY();
    if (viewWidth > 88) {
      viewWidth = 88;
    }
    if (viewHeight > 104) {
      viewHeight = 104;
    }
    // The visible area is capped to 88 by 104 before counting tiles; the extra rows let tall
    // sprites above the view still be painted.
    int colCount = (viewWidth + screenX - tileOriginX) / 24 + 1;
    int rowCount = (viewHeight + screenY - tileOriginY) / 24 + 2;
    graphics.drawImage(backgroundImage, tileOriginX, tileOriginY, 0);
    graphics.drawImage(backgroundImage, tileOriginX + mapTileCount * 24, tileOriginY, 0);
    for (int row = scrollRow - 1 - 0; row < scrollRow + rowCount + 2 + 0; row++) {
      if (row >= -1 && row < mapHeight) {
        for (int col = scrollCol - 0; col < scrollCol + colCount + 0; col++) {
          if (col >= 0 && col < mapWidth) {
            int drawX = tileOriginX + (col - scrollCol) * 24;
            int drawY = tileOriginY + (row - scrollRow) * 24;
            if (row == mapHeight - 2
                && (mapData[(row + 1) * mapWidth + col] & 0xf) == 1) {
              spriteFrames[0] = (byte) 13;
              spriteX[0] = (short) drawX;
              spriteY[0] = (short) (drawY + 0);
              drawSprite(graphics, 0, 0, 0, 1, 1);
              spriteX[0] = (short) drawX;
              spriteY[0] = (short) (drawY + 24);
              drawSprite(graphics, 0, 0, 0, 1, 1);
            }
            // Walls are drawn one row late (row - 1) and kind-3 cells two rows late, so objects
            // standing on a row are painted after the tiles in front of them.
            if (row > 0
                && (mapData[(row - 1) * mapWidth + col] & 0xf) == 1) {
              drawWallTile(graphics, col, row - 1, drawX, drawY - 24);
            }
            if (row > 1
                && (mapData[(row - 2) * mapWidth + col] & 0xf) == 3) {
              drawDoor(
                  graphics, drawX, drawY - 48, mapData[(row - 2) * mapWidth + col] >>> 4 & 0x7f);
            }
          }
        }
      }
      if (row > 0) {
        // unitIndex persists across rows: each row resumes where the previous row stopped and
        // breaks at the first unit below it, which relies on the sort done above.
        for (; unitIndex < 130; unitIndex++) {
          int[] unit = unitRecords[slotOrder[unitIndex]];
          int cellRow = unit[1] / 24;
          // Units are only drawn when within -20..196 pixels horizontally of the screen; kind-3
          // units with unit[12] set are skipped here and drawn after all tiles below.
          if (cellRow == row - 1 && screenX - (focusX - unit[0]) > -20
              && screenX - (focusX - unit[0]) < 196
              && (unit[3] != 3 || (unit[3] == 3 && unit[12] == 0))) {
            drawUnit(graphics, unit, scrollDX, scrollDY);
          }
          if (cellRow > row - 1) {
            break;
          }
        }
      }
    }
    for (int slotIndex = 0; slotIndex < spotCount; slotIndex++) {
      if (spotUsers[slotIndex] >= 0) {
        drawUnitEffects(graphics, unitRecords[spotUsers[slotIndex]]);
      }
    }
    for (int slotIndex = 0; slotIndex < 130; slotIndex++) {
      int[] unit = getSlot(slotIndex);
      if (unit[3] == 3 && unit[12] == 1 && screenX - (focusX - unit[0]) > -20
          && screenX - (focusX - unit[0]) < 196
          && screenY - (focusY - unit[1]) > -40
          && screenY - (focusY - unit[1]) < 216) {
        drawUnit(graphics, unit, scrollDX, scrollDY);
      }
    }
    graphics.setClip(0, 0, 176, 208);
  }


  public static final void clearMessages() {
    for (int i = 0; i < 10; i++) {
      messageLog[i * 2 + 0] = null;
      messageLog[i * 2 + 1] = null;
      messageTimes[i] = 0;
      logContracts[i] = -1;
    }
  }


  public static final void addLogEntry(String text, String key, int contractSlot) {
    // A negative contractSlot first clears every entry that was also added with a negative contractSlot,
    // so at most one such entry survives.
    if (contractSlot < 0) {
      for (int i = 0; i < 10; i++) {
        if (logContracts[i] < 0 && messageLog[i * 2] != null) {
          messageLog[i * 2] = null;
        }
      }
    }
    int slot = -1;
    for (int i = 0; i < 10; i++) {
      if (messageLog[i * 2] == null) {
        slot = i;
        break;
      }
    }
    // When every slot is used, the first slot whose time is below Integer.MAX_VALUE is reused;
    // gameTime stays below that, so this is the first slot in practice.
    if (slot < 0) {
      for (int i = 0; i < 10; i++) {
        if (messageTimes[i] < Integer.MAX_VALUE) {
          slot = i;
          break;
        }
      }
    }
    if (messageLog[slot * 2] == null) {
      messageLog[slot * 2] = null;
    }
    messageLog[slot * 2 + 0] = key;
    messageLog[slot * 2 + 1] =
        text
            + " ("
            + lookupStringId(119)
            + " "
            + gameTime / 300
            + ")";
    messageTimes[slot] = gameTime;
    logContracts[slot] = contractSlot;
    // The log message is only announced as a popup once the 419 flag was already claimed; the
    // first call claims it and shows its own text instead.
    if (!claimFlag(419)) {
      pushMessage(lookupStringId(401) + ": " + text);
    }
  }


  public static final void resetMessages() {
    for (int i = 0; i < 5; i++) {
      messages[i] = null;
    }
    hasMessages=false;
    for (int i = 0; i < 9; i++) {
      nextMessageTime[i] = -9999;
    }
  }


  public static final void pushMessage(String text) {
    if (commandBuffer == null&& settings[3] ==1) {
      if (messages[4] != null) {
        SoundManager.play(9);
      } else {
        SoundManager.play(8);
      }
    }
    // Messages shift toward index 4 and the oldest falls off; the sound differs when the list was
    // already full.
    for (int i = 4; i > 0; i--) {
      messages[i] = messages[i - 1];
    }
    messages[0] = text;
    hasMessages=true;
  }


  /**
   * Each flag id maps to one bit of achievementFlags; unlisted ids map to bit 0, which is never
   * set, so they announce their text on every call.
   */
  public static final boolean claimFlag(int flag) {
    int bit = 0;
    switch (flag) {
      case 184:
        bit = 64;
        break;
      case 418:
        bit = 4;
        break;
      case 419:
        bit = 32;
        break;
      case 420:
        bit = 1;
        break;
      case 421:
        bit = 2;
        break;
      case 422:
        bit = 16;
        break;
      case 423:
        bit = 8;
        break;
      default:
        break;
    }
    // Returns true only the first time a given bit is set.
    if ((achievementFlags & bit) == 0) {
      achievementFlags |= bit;
      pushMessage(lookupStringId(flag));
      return true;
    }
    return false;
  }


  public static final void showTimedMessage(String text, int index, boolean force) {
    // A timed message repeats at most once every 600 ticks per index unless forced; index must be
    // below 9.
    if (nextMessageTime[index] < gameTime || force) {
      pushMessage(text);
      nextMessageTime[index] = gameTime + 600;
    }
  }


  /**
   * Removes the oldest message, the highest non-null index; hasMessages is cleared only when the last
   * one goes.
   */
  public static final String popMessage() {
    int last = -1;
    for (int i = 0; i < 5; i++) {
      if (messages[i] != null) {
        last = i;
      }
    }
    String text = null;
    if (last >= 0) {
      if (last == 0) {
        hasMessages=false;
      }
      text = messages[last];
      messages[last] = null;
    }
    return text;
  }


  public static final void drawMessages(Graphics graphics) {
    if (!hasMessages) {
      return;
    }
    int x = 5;
    int y = 208 - (spriteMetrics[553] + 5);
    short messageIconWidth = spriteMetrics[552];
    spriteFrames[55] = (byte) 18;
    for (int i = 0; i < 5; i++) {
      if (messages[i] != null) {
        // Messages are laid out left to right; the newest one blinks on alternate two-tick periods
        // and the rest stay visible.
        if (x <= 176 - messageIconWidth && ((gameTime >> 1 & 1) == 0 || i > 0)) {
          spriteX[55] = (short) x;
          spriteY[55] = (short) y;
          drawSprite(graphics, 55, 0, 0, 1, 1);
        }
        x += messageIconWidth + 2;
      }
    }
  }


  // Takes the byte selected by the unit's bitmask row, minus one, as the unit's new low byte.
  public static final boolean advanceWaypoint(int[] unit) {
    // Java's >>> binds looser than +, so the shift amount is 32 + (selector * 8): bits 0-1 of the
    // bitmask row pick one of four bytes above bit 32, or 24 (bits 24-31) when the row's top six
    // bits are zero. Example: row low bits 2 gives a shift of 48.
    int value =
        (int)
                (waypointTable[unit[13] & 0xff]
                    >>> 32
                        + (int)
                            (
                                (
                                        unitRoutes[unit[12]]
                                            >>> 58
                                        > 0L)
                                    ? (unitRoutes[unit[12]]
                                        & 3L)
                                    : -1L)
                            * 8
                    & 0xffL)
            - 1;
    // A selected byte of 0 yields -1 and is rejected, so the low byte of unit[13] only changes
    // when the stored value was 1..255; the return value tells the caller whether it changed.
    if (value >= 0 && value < 255) {
      unit[13] = unit[13] & ~0xff | value & 0xff;
      return true;
    }
    return false;
  }


  public static final void resetSlot(int[] slot) {
    for (int i = 0; i < 30; i++) {
      slot[i] = 0;
    }
    // Slots 18 and 19 hold indices where -1 means none, so a reset slot must not point at slot 0.
    slot[19] = -1;
    slot[18] = -1;
  }


  public static final void resetUnitSlots() {
    for (int i = 0; i < 130; i++) {
      resetSlot(unitRecords[i]);
      slotOrder[i] = i;
    }
    for (int i = 0; i < roomCount; i++) {
      GameRenderer.refreshRoomWalls(i, false);
    }
  }


  public static final void sortSlotsByY() {
    int inOrder = 0;
    // Bubble sort over all 130 slots, repeated until a pass makes no swap; empty slots are sorted
    // too.
    while (inOrder == 0) {
      inOrder = 1;
      for (int j = 0; j < 129; j++) {
        if (unitRecords[slotOrder[j]][1]
            > unitRecords[slotOrder[j + 1]][1]) {
          int tmp = slotOrder[j];
          slotOrder[j] = slotOrder[j + 1];
          slotOrder[j + 1] = tmp;
          inOrder = 0;
        }
      }
    }
  }


  /* Closest active slot other than skip, optionally of one kind and within maxDist. */
  public static final int[] findNearest(int x, int y, int[] skip, int type, int maxDist) {
    int best = Integer.MAX_VALUE;
    int bestIndex = -1;
    // A negative maxDist means no distance limit; the result is null when no slot qualifies.
    if (maxDist < 0) {
      maxDist = Integer.MAX_VALUE;
    }
    for (int idx = 0; idx < 130; idx++) {
      int[] unit = unitRecords[idx];
      if (unit != skip && unit[3] > 0 && (type <= 0 || type == unit[3])) {
        int dist = distanceSquared(x, y, unit[0], unit[1]);
        if (dist < best && dist <= maxDist) {
          best = dist;
          bestIndex = idx;
        }
      }
    }
    return getSlot(bestIndex);
  }


  public static final int[] getSlot(int index) {
    if (index >= 0 && index < 130) {
      return unitRecords[index];
    }
    return null;
  }


  public static final int indexOfSlot(int[] slot) {
    for (int i = 0; i < 130; i++) {
      if (unitRecords[i] == slot) {
        return i;
      }
    }
    return -1;
  }


  /**
   * Takes the first empty slot (kind 0); if none, the last kind-3 slot is overwritten. When
   * neither exists a fresh array is returned that is not part of unitRecords, so it is never drawn
   * or found.
   */
  public static final int[] allocSlot(int kind, int x, int y) {
    int freeIdx = -1;
    int fallbackIdx = -1;
    for (int idx = 0; idx < 130; idx++) {
      if (unitRecords[idx][3] == 0) {
        freeIdx = idx;
        break;
      }
      if (unitRecords[idx][3] == 3) {
        fallbackIdx = idx;
      }
    }
    int[] slot;
    if (freeIdx < 0) {
      if (fallbackIdx < 0) {
        return new int[30];
      }
      slot = unitRecords[fallbackIdx];
    } else {
      slot = unitRecords[freeIdx];
    }
    resetSlot(slot);
    slot[3] = kind;
    slot[0] = x;
    slot[1] = y;
    return slot;
  }


  /**
   * The slot is placed at the centre of its 24-pixel cell: cell column 3 gives x 84.
   */
  public static final int[] allocTileSlot(int kind, int roomIndex) {
    int[] slot =
        allocSlot(
            kind, roomRecords[roomIndex][0] * 24 + 12, roomRecords[roomIndex][1] * 24 + 12);
    slot[21] = roomIndex;
    return slot;
  }


  public static final int[] createUnit(
      int x,
      int y,
      int drawOffsetY,
      int spriteId,
      int lifeTicks,
      int frame,
      int target,
      int power,
      int hits,
      int cost,
      int animFrame,
      boolean active) {
    // Parameter order differs from slot order: animFrame goes to slot 7 and target to slot 9.
    int[] slot = allocSlot(3, x, y);
    slot[2] = drawOffsetY;
    slot[4] = spriteId;
    slot[5] = lifeTicks;
    slot[6] = frame;
    slot[7] = animFrame;
    slot[8] = cost;
    slot[9] = target;
    slot[10] = power;
    slot[11] = hits;
    slot[12] = active ? 1 : 0;
    return slot;
  }


  public static final void spawnRandomUnit(int x, int y, int drawOffsetY, int lifeTicks) {
    // roll is 1..3 assuming randomInt(3) returns 0..2, and it is stored as the unit's kind-specific
    // spriteId; all three branches create the same unit apart from that value.
    int roll = 1 + randomInt(3);
    if (roll == 1) {
      createUnit(
          x + randomInt(20) - 10,
          y + randomInt(20) - 10,
          drawOffsetY,
          roll,
          lifeTicks,
          1,
          0,
          0,
          0,
          0,
          0,
          true);
    } else if (roll == 2) {
      createUnit(
          x + randomInt(20) - 10,
          y + randomInt(20) - 10,
          drawOffsetY,
          roll,
          lifeTicks,
          1,
          0,
          0,
          0,
          0,
          0,
          true);
    } else if (roll == 3) {
      createUnit(
          x + randomInt(20) - 10,
          y + randomInt(20) - 10,
          drawOffsetY,
          roll,
          lifeTicks,
          1,
          0,
          0,
          0,
          0,
          0,
          true);
    }
  }


  public static final int[] createEffect(
      int x,
      int y,
      int spriteId,
      int effectFrame,
      int propIndex,
      int frame,
      int driftX,
      int driftY,
      int driftTicks,
      int value10,
      boolean force) {
    int[] slot = null;
    // The effect is only created when its image is loaded or force is set; otherwise null is
    // returned and callers must handle it.
    if (images[spriteMetrics[spriteTable[propIndex][3] * 10 + 0]] != null || force) {
      slot = allocSlot(4, x, y);
      slot[4] = spriteId;
      slot[5] = effectFrame;
      slot[11] = propIndex;
      slot[6] = frame;
      slot[7] = driftX / 1;
      slot[8] = driftY / 1;
      slot[9] = driftTicks / 1;
      slot[10] = value10 / 1;
    }
    return slot;
  }


    /**
     * Returns 0 for +y, 1 for +x, 2 for -y, 3 for -x. An axis counts only when its distance is
     * above minDistance. If neither does, the result is -1.
     */
    public static final int pickDirection(int fromX, int fromY, int toX, int toY, int minDistance, int prob) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        int dirX = -1;
        int dirY = -1;
        if (absDx > minDistance) {
            if (dx > 0) {
                dirX = 1;
            } else {
                dirX = 3;
            }
        }
        if (absDy > minDistance) {
            if (dy > 0) {
                dirY = 0;
            } else {
                dirY = 2;
            }
        }
        // When only one axis is past r, both choices take that axis, so the random draws below
        // cannot pick a dead axis.
        if (dirX == -1) {
            dirX = dirY;
        }
        if (dirY == -1) {
            dirY = dirX;
        }
        // prob is compared with a random byte, 0..255. A low prob mostly takes the x direction,
        // then the y direction. A prob of 255 or more always falls through to the axis with the
        // larger distance. Example: dx=50, dy=-10, r=12 gives dirX=1 and dirY=1, so the result is
        // 1 whatever the draws.
        if ((randomPositive() & 0x000000FF) > prob) {
            return dirX;
        } else if ((randomPositive() & 0x000000FF) > prob) {
            return dirY;
        } else if (absDx > absDy) {
            return dirX;
        } else {
            return dirY;
        }
    }



    /**
     * Pixel corners map to 24-pixel tiles, and each tile is tested at its centre, +12. Two
     * L-shaped paths between the corners are checked. startColumnPathClear follows the start column and then the end
     * row. endColumnPathClear follows the end column and then the start row. The area counts as walkable only when
     * both L paths are clear.
     */
    public static final boolean isAreaWalkable(int x1, int y1, int x2, int y2, int[] movingUnit) {
        boolean endColumnPathClear = true;
        boolean startColumnPathClear = true;
        int startY, endY;
        if (y2 < y1) {
            startY = y2 / 24;
            endY = y1 / 24;
        } else {
            startY = y1 / 24;
            endY = y2 / 24;
        }
        int startX, endX;
        if (x2 < x1) {
            startX = x2 / 24;
            endX = x1 / 24;
        } else {
            startX = x1 / 24;
            endX = x2 / 24;
        }
        // The column loop takes both ends of its column, so each path's bend tile is tested too.
        // Corners in the same tile column give zero iterations on the row axis; two corners in one
        // tile test that tile alone.
        for (int i = 0; i <= (endY - startY); i++) {
            if (isTileWalkable(startX * 24 + 12, (startY + i) * 24 + 12, movingUnit) == false) {
                startColumnPathClear = false;
            }
            if (isTileWalkable(endX * 24 + 12, (endY - i) * 24 + 12, movingUnit) == false) {
                endColumnPathClear = false;
            }
        }
        for (int i = 0; i < (endX - startX); i++) {
            if (isTileWalkable((startX + i) * 24 + 12, startY * 24 + 12, movingUnit) == false) {
                endColumnPathClear = false;
            }
            if (isTileWalkable((endX - i) * 24 + 12, endY * 24 + 12, movingUnit) == false) {
                startColumnPathClear = false;
            }
        }
        return endColumnPathClear && startColumnPathClear;
    }



    public static final long findRouteToRoom(int fromX, int fromY, int building, int[] movingUnit) {
        return GameRenderer.findRoute(fromX, fromY, roomRecords[building][0], roomRecords[building][1], movingUnit);
    }



    /**
     * The stored route is followed only when its mask is neither empty nor all ones and the low
     * byte of movingUnit[13] differs from its top byte. The route is cleared once advanceWaypoint
     * reports false.
     */
    public static final boolean updateUnitPath(int[] movingUnit, boolean needMove) {
        if (unitRoutes[movingUnit[12]] != 0L && unitRoutes[movingUnit[12]] != 0xFFFFFFFFFFFFFFFFL && ((movingUnit[13] >> 0) & 0xFF) != ((movingUnit[13] >> 24) & 0xFF)) {
            if (advanceWaypoint(movingUnit) == false) {
                unitRoutes[movingUnit[12]] = 0L;
            } else {
                followPath(movingUnit);
            }
        } else if (needMove) {
            // A new target is picked at random from the first waypointCount entries of waypointTable.
            // Bits 24 to 31 give the x coordinate and bits 16 to 23 give the y coordinate. The
            // method returns true only when this yields a non-zero route.
            int idx = randomInt(waypointCount);
            unitRoutes[movingUnit[12]] = GameRenderer.findRoute(movingUnit[0], movingUnit[1], (int) ((waypointTable[idx] >>> 24) & 0xFF), (int) ((waypointTable[idx] >>> 16) & 0xFF), movingUnit);
            if (unitRoutes[movingUnit[12]] != 0L) {
                return true;
            }
        } else {
            unitRoutes[movingUnit[12]] = 0L;
        }
        return false;
    }


    public static final void activateRoom(int roomIndex) {
        roomRecords[roomIndex][2] = 8;
        roomRecords[roomIndex][6] = 7;
        activeId = sceneData[currentScene * 7 + 6];
        // The layers are cleared and the camera recentred only for a room other than the
        // player unit's room. Field 2 and field 6 are set for every room.
        if (roomIndex != playerUnit[21]) {
            GameRenderer.clearLayer(0);
            GameRenderer.clearLayer(1);
            cameraQueueLength = 0;
            cameraQueueIndex = 0;
            queueCameraStep(1, roomRecords[roomIndex][0] * 24, roomRecords[roomIndex][1] * 24, 0);
            queueCameraStep(0, indexOfSlot(playerUnit), 0, 0);
            startCameraQueue();
        }
    }


    public static final void markRoomIdle(int roomIndex) {
        roomRecords[roomIndex][2] = 8;
        roomRecords[roomIndex][6] = 1;
    }



    public static final boolean isSceneLightOn(int building, int propIndex) {
        if (filmInProgress) {
            return (currentScene >= 0 && sceneData[currentScene * 7 + 0] > 0 && sceneData[currentScene * 7 + 6] >= 0 && sceneData[currentScene * 7 + 0] == building && sceneStarted[currentScene]) && ((spriteTable[propIndex][5] >> 4) & 1) == 1;
        } else {
            return false;
        }
    }


    public static final void spawnPropEffect(int roomIndex, int propIndex) {
        if (roomIndex == 8 && spriteTable[propIndex][10] == 100 && roomRecords[roomIndex][5] > 0 && randomInt(2) == 0) {
            createEffect(spriteTable[propIndex][0], spriteTable[propIndex][1], spriteTable[propIndex][3], spriteTable[propIndex][4], propIndex, spriteTable[propIndex][5] & 1, spriteTable[propIndex][6], spriteTable[propIndex][7], spriteTable[propIndex][8], spriteTable[propIndex][9], false);
        }
    }


    public static final boolean isCalledToSet(int[] slot) {
        // The player unit, unless its state is 82 and while it fills one of the four cast
        // entries of the current scene, never counts as called. Instead it warns once its
        // slot[11] stat is below 20.
        if (slot == playerUnit && (slot[15] & 0x7FFFFFFF) != 82 && (getSlot(sceneData[currentScene * 7 + 2]) == slot || getSlot(sceneData[currentScene * 7 + 3]) == slot || getSlot(sceneData[currentScene * 7 + 4]) == slot || getSlot(sceneData[currentScene * 7 + 5]) == slot)) {
            if (((slot[11] >> 0) & 0x7F) < 20) {
                GameRenderer.showMessage(lookupStringId(306), 30, 0, 2, 0);
                claimFlag(422);
            }
            return false;
        }
        return (slot[15] & 0x7FFFFFFF) == 82;
    }


    public static final void refreshStaffUnits() {
        // Index 0 of activeIndices is skipped.
        for (int i = 1; i < 25; i++) {
            if (activeIndices[i] >= 0) {
                GameRenderer.refresh(unitRecords[activeIndices[i]], false);
            }
        }
    }


    /**
     * Later rows move up one place to close the gap. Rows from the new candidateCount to the end are
     * then reset, so no stale copy stays past the live items. A slot past the last item only
     * decrements the count.
     */
    private static final void removeCandidate(int candidateRow) {
        if (ManagerEngine.candidateCount > 0) {
            if (candidateRow < ManagerEngine.candidateCount - 1) {
                for (int i = candidateRow; i < candidateRows.length - 1; i++) {
                    for (int j = 0; j < 30; j++) {
                        candidateRows[i][j] = candidateRows[i + 1][j];
                    }
                }
                resetSlot(candidateRows[candidateRows.length - 1]);
            }
            ManagerEngine.candidateCount--;
            for (int m = ManagerEngine.candidateCount; m < candidateRows.length; m++) {
                resetSlot(candidateRows[m]);
            }
        }
    }


    public static final void releaseUnitSlot(int idx) {
        // Index 0 of unitRecords is treated as free here, so a unit stored there is never released
        // by this method.
        if (activeIndices[idx] > 0) {
            resetSlot(unitRecords[activeIndices[idx]]);
            activeIndices[idx] = -1;
            staffCount--;
        }
    }


    /**
     * The new unit starts at the centre of building 0's tile. Its fresh stats are 70..89 in the
     * slot[10] field, 40..69 in slot[11] and 80..99 in slot[9].
     */
    public static final int[] spawnUnit(int candidateRow) {
        int[] hiredUnit = allocSlot(0, 0, 0);
        System.arraycopy(candidateRows[candidateRow], 0, hiredUnit, 0, 30);
        hiredUnit[0] = roomRecords[0][0] * 24 + 12;
        hiredUnit[1] = roomRecords[0][1] * 24 + 12;
        hiredUnit[21] = 0;
        int randomStat = 70 + randomInt(20);
        hiredUnit[10] &= 0xC07FFFFF;
        hiredUnit[10] |= ((randomStat & 0x7F) << 23);
        randomStat = 40 + randomInt(30);
        hiredUnit[11] &= 0xFFFFFF80;
        hiredUnit[11] |= ((randomStat & 0x7F) << 0);
        randomStat = 80 + randomInt(20);
        hiredUnit[9] &= 0xFFF01FFF;
        hiredUnit[9] |= ((randomStat & 0x7F) << 13);
        hiredUnit[17] = -1;
        hiredUnit[18] = -1;
        hiredUnit[19] = -1;
        // hiredUnit takes the first free entry of activeIndices and stores that entry in field 12. If
        // all 25 entries are taken, field 12 keeps the value copied from the template row, yet
        // staffCount still increases.
        for (int idx = 0; idx < 25; idx++) {
            if (activeIndices[idx] == -1) {
                activeIndices[idx] = indexOfSlot(hiredUnit);
                hiredUnit[12] = idx;
                break;
            }
        }
        staffCount++;
        // The template row is removed only after it has been copied into hiredUnit, because
        // removeCandidate shifts the rows of candidateRows.
        removeCandidate(candidateRow);
        GameRenderer.refresh(hiredUnit, false);
        return hiredUnit;
    }


    // Stats are packed as 7-bit fields in slots 9, 10 and 11 of the unit array.
    public static void driftUnitStats(int[] slot, int foodLevel, int energyLevel, int moodLevel) {
        // The slot[9] stat drops by one every 40 ticks. The slot[10] stat drops every tick while
        // the slot[9] stat is below 10, otherwise every 50 ticks. The slot[11] stat rises every 40
        // ticks only while the slot[10] stat is at least 30, or always for the player unit.
        if (gameTime % 40 == 0) {
            foodLevel--;
        }
        if (foodLevel < 10) {
            moodLevel--;
        } else if (gameTime % 50 == 0) {
            moodLevel--;
        }
        if ((moodLevel >= 30 || slot == playerUnit) && gameTime % 40 == 0) {
            energyLevel++;
        }
        energyLevel = Math.min(105, energyLevel > 0 ? energyLevel : 0);
        slot[11] &= 0xFFFFFF80;
        slot[11] |= (energyLevel & 0x7F) << 0;
        foodLevel = Math.min(100, foodLevel > 0 ? foodLevel : 0);
        // This mask clears bits 13 to 19, the field that spawnUnit also writes.
        slot[9] &= 0xFFF01FFF;
        slot[9] |= (foodLevel & 0x7F) << 13;
        moodLevel = Math.min(100, moodLevel > 0 ? moodLevel : 0);
        // This mask clears bits 23 to 29 and keeps bit 22, while the value goes into bits
        // 23 to 29.
        slot[10] &= 0xC07FFFFF;
        slot[10] |= (moodLevel & 0x7F) << 23;
    }


    public static final void drawUnitEffects(Graphics g, int[] slot) {
        // Units whose screen x is more than 20 pixels left of the view, or past 196, are skipped.
        if (screenX - (focusX - slot[0]) < -20 || screenX - (focusX - slot[0]) > 196 || slot == null) {
            return;
        }
        int headSprite = slot[6];
        int x;
        int y;
        switch (slot[15] & 0x7FFFFFFF) {
            case 2:
                if (slot[20] == 0 || slot[20] == 6) {
                    break;
                }
                spriteFrames[headSprite] = 0;
                spriteX[headSprite] = (short) (screenX - (focusX - (short) (spotTable[slot[18] * 2 + 1] >>> 16)));
                spriteY[headSprite] = (short) (screenY - (focusY - (short) (spotTable[slot[18] * 2 + 1] & 0xFFFF)));
                drawSprite(g, headSprite, 0, 0, 1, 1);
                break;
            case 10:
                spriteFrames[55] = 38;
                // gameTime % 16 - 8, made positive, forms a triangle wave from 0 to 8 with a
                // period of 16 ticks. It makes the marker bob from side to side.
                x = slot[0] - spriteMetrics[552] / 2 + (gameTime % 16 - 8 < 0 ? -(gameTime % 16 - 8) : gameTime % 16 - 8);
                spriteX[55] = (short) (screenX - (focusX - x));
                y = slot[1] - spriteMetrics[slot[8] * 10 + 3] * 2;
                spriteY[55] = (short) (screenY - (focusY - y));
                drawSprite(g, 55, 0, 0, 1, 1);
                // falls through to also draw the linked building markers
            case 5:
                for (int i = 0; i < 4; i++) {
                    // Only the slotPairs entries whose first value equals this unit's slot[18] are
                    // drawn, at the sprite from their second value.
                    if (slotPairs[i][0] != slot[18]) {
                        continue;
                    }
                    short[] info = spriteTable[slotPairs[i][1]];
                    if (info != null) {
                        spriteFrames[40] = 3;
                        spriteX[40] = (short) (screenX - (focusX - info[0]));
                        spriteY[40] = (short) (screenY - (focusY - info[1]));
                        drawSprite(g, 40, 0, 0, 1, 1);
                        spriteFrames[headSprite] = 0;
                        spriteX[headSprite] = (short) (screenX - (focusX - info[0]));
                        spriteY[headSprite] = (short) (screenY - (focusY - (info[1] - 40)));
                        drawSprite(g, headSprite, 0, 0, 1, 1);
                        spriteFrames[55] = 76;
                        x = info[0] + (gameTime % 16 - 8 < 0 ? -(gameTime % 16 - 8) : gameTime % 16 - 8);
                        spriteX[55] = (short) (screenX - (focusX - x));
                        y = info[1] - 80;
                        spriteY[55] = (short) (screenY - (focusY - y));
                        drawSprite(g, 55, 0, 0, 1, 1);
                    }
                }
                break;
            default:
                break;
        }
    }


    public static final void drawUnit(Graphics g, int[] slot, int bufIdx, int subIdx) {
        int centerX = screenX - (focusX - slot[0]);
        int centerY = screenY - (focusY - slot[1]);
        int drawOffsetY = slot[2];
        int effectFrame = slot[5];
        switch (slot[3]) {
            default:
                return;
            case 1:
                break;
            case 2:
                if (slot[4] != 2) {
                    int markerFrame = -1;
                    boolean calledToSet = false;
                    int blinkShift = 1;
                    if (filmInProgress && currentScene >= 0 && sceneStarted[currentScene] && (slot[15] & 0x7FFFFFFF) == 82) {
                        calledToSet = true;
                        if ((slot[15] & 0x7FFFFFFF) == 82) {
                            blinkShift = 0;
                        }
                    }
                    // The blinking marker alternates every tick when the unit's state is 82.
                    // Otherwise it would alternate every two ticks. It takes priority over the
                    // stat warnings that follow, and it never shows for the player unit.
                    if (((gameTime >> blinkShift) & 0x1) == 0 && calledToSet == true && playerUnit != slot) {
                        markerFrame = 88;
                    } else if (((slot[11] >> 0) & 0x7F) > 95) {
                        markerFrame = 72;
                    } else if (((slot[10] >> 23) & 0x7F) < 20) {
                        markerFrame = 87;
                    } else if (((slot[9] >> 13) & 0x7F) < 20) {
                        markerFrame = 38;
                    }
                    if (markerFrame != -1) {
                        spriteFrames[55] = (byte) markerFrame;
                        spriteX[55] = (short) (centerX - spriteMetrics[552] / 2);
                        spriteY[55] = (short) (centerY - spriteMetrics[(slot[5] >> 0 & 0xFFFF) * 10 + 3] + drawOffsetY - spriteMetrics[553] * 2);
                        drawSprite(g, 55, 0, 0, 1, 1);
                    }
                }
                break;
            case 4:
                spriteFrames[slot[4]] = (byte) effectFrame;
                spriteX[slot[4]] = (short) centerX;
                spriteY[slot[4]] = (short) centerY;
                drawSprite(g, slot[4], 0, 0, 1, 1);
                return;
            case 3:
                spriteFrames[slot[4]] = (byte) slot[7];
                spriteX[slot[4]] = (short) centerX;
                spriteY[slot[4]] = (short) (centerY + drawOffsetY);
                drawSprite(g, slot[4], 0, 0, 1, 1);
                return;
        }
        int bodySprite = slot[5] >> 0 & 0xFFFF;
        int headSprite = slot[6];
        int step = slot[8];
        int direction = slot[7];
        boolean bodyVisible = false;
        // Type-2 units in states 70, 2, 80 and 81 draw their body only in some phases of slot[20].
        // State 5 never draws it here, because drawUnitEffects covers that state.
        switch (slot[4]) {
            case 2:
                switch (slot[15] & 0x7FFFFFFF) {
                    case 70:
                        if (slot[20] <= 1) {
                            bodyVisible = true;
                        }
                        break;
                    case 2:
                        if (slot[20] == 0 || slot[20] == 6) {
                            bodyVisible = true;
                        }
                        break;
                    case 80:
                    case 81:
                        if (slot[20] == 0 || slot[20] == 4) {
                            bodyVisible = true;
                        }
                        break;
                    case 5:
                        break;
                    default:
                        bodyVisible = true;
                        break;
                }
                break;
            default:
                bodyVisible = true;
                break;
        }
        if (bodyVisible == false) {
            return;
        }
        // The frame index is direction + step * 4, so each walk step holds four direction frames.
        spriteFrames[bodySprite] = (byte) (direction + step * 4);
        spriteX[bodySprite] = (short) centerX;
        spriteY[bodySprite] = (short) (centerY + drawOffsetY);
        short bodyHeight = spriteMetrics[bodySprite * 10 + 3];
        int dx = 0;
        int dy = 0;
        // These offsets move the second sprite, indexed by slot[6], on steps 1 and 3 to follow the
        // body's walk. Sideways directions also add a fixed one-pixel shift toward the facing
        // side.
        switch (direction) {
            default:
                break;
            case 1:
                if (step == 1) {
                    dx++;
                }
                if (step == 3) {
                    dx++;
                }
                ++dx;
                break;
            case 3:
                if (step == 1) {
                    --dx;
                }
                if (step == 3) {
                    --dx;
                }
                --dx;
                break;
            case 0:
                if (step == 1) {
                    dx = -1;
                    dy = 1;
                }
                if (step == 3) {
                    dx = 1;
                    dy = 1;
                }
                break;
            case 2:
                if (step == 1) {
                    dx = 1;
                }
                if (step == 3) {
                    dx = -1;
                }
                break;
        }
        spriteFrames[headSprite] = (byte) direction;
        spriteX[headSprite] = (short) (centerX + dx);
        spriteY[headSprite] = (short) (centerY - bodyHeight + dy + drawOffsetY);
        // When the direction is 0, the second sprite is drawn after the body so it appears on top.
        // In every other direction it is drawn first, behind the body.
        if (direction != 0) {
            drawSprite(g, headSprite, 0, 0, 1, 1);
        }
        drawSprite(g, bodySprite, 0, 0, 1, 1);
        if (direction == 0) {
            drawSprite(g, headSprite, 0, 0, 1, 1);
        }
    }


    // Keeps rolling hashes of the recent key presses; a matching hash triggers a cheat.
    public static final void handleKey(int key) {
        keyHead = (keyHead + 1) % 8;
        keyHistory[keyHead] = 0x000D93FF;
        for (int i = 0; i < 8; i++) {
            int digit;
            switch (key) {
                case -4:
                    digit = 0xC;
                    break;
                case -3:
                    digit = 0xB;
                    break;
                case -2:
                    digit = 0xA;
                    break;
                case -1:
                    digit = 0x9;
                    break;
                case 49:
                    digit = 0x0;
                    break;
                case 50:
                    digit = 0x1;
                    break;
                case 51:
                    digit = 0x2;
                    break;
                case 52:
                    digit = 0x3;
                    break;
                case 53:
                    digit = 0x4;
                    break;
                case 54:
                    digit = 0x5;
                    break;
                case 55:
                    digit = 0x6;
                    break;
                case 56:
                    digit = 0x7;
                    break;
                case 57:
                    digit = 0x8;
                    break;
                default:
                    return;
            }
            // Each recognised key shifts its hash four bits left and mixes in a digit from 0x0 to
            // 0xC, with bit 29 masked off. Any other key returns above, after the head entry was
            // already reset, so the other hashes keep their state.
            keyHistory[i] = (keyHistory[i] << 4 ^ digit) & 0xDFFFFFFF;
            boolean cheatFound = true;
            switch (keyHistory[i]) {
                case -751757482:
                    nextCandidateRefresh = 0;
                    bestScore = 95;
                    break;
                case -751754928:
                    placePlayerInRoom(1);
                    break;
                case -751754927:
                    placePlayerInRoom(2);
                    break;
                case -751754926:
                    placePlayerInRoom(3);
                    break;
                case -751754925:
                    placePlayerInRoom(4);
                    break;
                case -751754924:
                    placePlayerInRoom(5);
                    break;
                case -751754923:
                    placePlayerInRoom(6);
                    break;
                case -751754922:
                    placePlayerInRoom(7);
                    break;
                case -751754921:
                    placePlayerInRoom(8);
                    break;
                case -751672733:
                    for (int idx = 0; idx < 25; idx++) {
                        int[] actor = getSlot(activeIndices[idx]);
                        if (actor != null) {
                            actor[10] &= 0xC07FFFFF;
                            actor[10] |= 0x28000000;
                            actor[11] &= 0xFFFFFF80;
                            actor[11] |= 0x50;
                            actor[9] &= 0xFFF01FFF;
                            actor[9] |= 0xA0000;
                        }
                    }
                    break;
                case -751610280:
                    for (int idx = 0; idx < 25; idx++) {
                        int[] actor = getSlot(activeIndices[idx]);
                        if (actor != null) {
                            actor[11] &= 0xFFFFFF80;
                            actor[11] |= 0x7E;
                        }
                    }
                    break;
                case -751478999:
                    playerUnit[1] -= 48;
                    break;
                case -751478998:
                    playerUnit[1] += 48;
                    break;
                case -751478997:
                    playerUnit[0] -= 48;
                    break;
                case -751478996:
                    playerUnit[0] += 48;
                    break;
                case -751478990:
                    for (int idx = 0; idx < 5; idx++) {
                        filmRecords[0 + idx * 27] = randomInt(70) + 15;
                        filmRecords[1 + idx * 27] = allocateCode();
                        filmRecords[2 + idx * 27] = 8;
                        int randCount = randomInt(9) + 1;
                        for (int j = 0; j < 10; j++) {
                            if (j >= randCount) {
                                filmRecords[7 + j * 2 + 0 + idx * 27] = -1;
                            } else {
                                filmRecords[7 + j * 2 + 0 + idx * 27] = randomInt(10);
                            }
                            filmRecords[7 + j * 2 + 1 + idx * 27] = randomInt(30) - 15 + filmRecords[0 + idx * 27];
                        }
                    }
                    break;
                case -751476458:
                    forceFilmOfYear = true;
                    bestScore = 99;
                    break;
                case -751418556:
                    for (int idx = 0; idx < 25; idx++) {
                        int[] actor = getSlot(activeIndices[idx]);
                        if (actor != null) {
                            actor[10] &= 0xFFFFFF80;
                            actor[10] |= 0x50;
                            actor[9] &= 0xF80FFFFF;
                            actor[9] |= 0x5000000;
                            actor[11] &= 0xFFE03FFF;
                            actor[11] |= 0x140000;
                            for (int j = 0; j < MAX_GENRES; j++) {
                                GameRenderer.setSkill(actor, j, 79 + randomInt(20));
                            }
                        }
                    }
                    break;
                case -751413930:
                    for (int idx = 0; idx < roomRecords.length; idx++) {
                        if (roomRecords[idx][5] == 0) {
                            roomRecords[idx][2] = 1;
                            roomRecords[idx][4] = 0;
                            roomRecords[idx][5] = 1;
                            GameRenderer.refreshRoomWalls(idx, false);
                        }
                    }
                    break;
                case -751406489:
                    offerFirstContract();
                    break;
                case -550301341:
                    addCash(1999999);
                    break;
                case -550279648:
                    ticksPerFrame = 1;
                    break;
                case -550279647:
                    ticksPerFrame = 2;
                    break;
                case -550279646:
                    ticksPerFrame = 3;
                    break;
                case -550279645:
                    ticksPerFrame = 4;
                    break;
                case -550279644:
                    ticksPerFrame = 5;
                    break;
                case -550279643:
                    ticksPerFrame = 8;
                    break;
                case -550279642:
                    ticksPerFrame = 16;
                    break;
                case -550279641:
                    ticksPerFrame = 32;
                    break;
                case -550279640:
                    ticksPerFrame = 64;
                    break;
                case -550272700:
                    break;
                case 323311142:
                    handleTick(123456789);
                    break;
                default:
                    cheatFound = false;
                    break;
            }
            if (cheatFound == false) {
                continue;
            }
            // Only the first matching hash in index order takes effect. The loop breaks right
            // after it.
            cheatCode = keyHistory[i];
            // After a match every hash goes back to the seed, so keys typed after a code cannot
            // complete a second code that overlaps it.
            for (int clearIdx = 0; clearIdx < 8; clearIdx++) {
                keyHistory[clearIdx] = 0x000D93FF;
            }
            break;
        }
    }


    /**
     * Sets cash to 1000 and clears totalEarnings.
     */
    public static final void resetFinances() {
        cash = 1000;
        totalEarnings = 0;
    }


    /**
     * loadStats runs first. If highScores is still null afterward, a three-entry table of zeros is
     * created.
     */
    public static final void initHighScores() {
        if (highScores == null) {
            loadStats();
        }
        if (highScores == null) {
            highScores = new int[3];
            for (int i = 0; i < 3; i++) {
                highScores[i] = 0;
            }
        }
    }


    /**
     * Adds cash above 1000 to totalEarnings, then, if the result beats the top entry, stores it as
     * a 3-int record (value, clamped best score, time) and saves. Only index 0 is checked, and the
     * inner shift loop never runs because n starts at 0 and must be greater than i.
     */
    public static final void recordFinalScore()
    {
        initHighScores();
        totalEarnings += cash - 1000;

        for (int i = 0; i < 1; ++i)
        {
            if (highScores[i] < totalEarnings)
            {
                for (int n = 0; n > i; --n)
                {
                    highScores[n * 3 + 0] = highScores[(n - 1) * 3 + 0];
                    highScores[n * 3 + 2] = highScores[(n - 1) * 3 + 2];
                    highScores[n * 3 + 1] = highScores[(n - 1) * 3 + 1];
                }

                highScores[i * 3 + 0] = totalEarnings;
                highScores[i * 3 + 2] = bestScoreClamped();
                highScores[i * 3 + 1] = gameTime;
                saveStats();
                break;
            }        }
    }


    public static final void addCash(int c)
    {
        cash += c;
        totalEarnings += c;
    }


    public static final boolean canAfford(int c)
    {
        if (cash - c < 0)
        {
            return false;
        }

        return true;
    }


    public static final void spendCash(int c)
    {
        cash -= c;
    }


    /**
     * Writes the three highScores ints as record 1. Errors are swallowed, so a failed save leaves
     * the stored record as it was.
     */
    public static final void saveStats()
    {
        ByteArrayOutputStream stream = null;
        DataOutputStream output = null;
        byte[] s;

        try
        {
            stream = new ByteArrayOutputStream();
            output = new DataOutputStream(stream);

            for (int i = 0; i < 3; ++i)
            {
                output.writeInt(highScores[i]);
            }

            s = stream.toByteArray();

            saveRecordStore(s, 1);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                stream.close();
                output.close();
            }
            catch (Exception e)
            {
            }
        }
    }


    /**
     * A record under 8 bytes is ignored. Because 3 ints take 12 bytes, a record of 8 to 11 bytes
     * throws inside the read loop, and the entries filled before the throw are kept.
     */
    public static final void loadStats()
    {
        byte[] b;
        try
        {
            b = readRecord(1);

            if (b.length < 8)
            {
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }

        ByteArrayInputStream stream = null;
        DataInputStream dis = null;

        try
        {
            stream = new ByteArrayInputStream(b);
            dis = new DataInputStream(stream);

            if (highScores == null)
            {
                highScores = new int[3];
            }

            for (int j = 0; j < 3; j++)
            {
                highScores[j] = dis.readInt();
            }
        }
        catch (Exception e2)
        {
        }
        finally
        {
            try
            {
                stream.close();
                dis.close();
            }
            catch (Exception e2)
            {
            }
        }
    }


    public static final void writeInts(DataOutputStream dos, int[] values) throws Exception
    {
        writeInts(dos, values, values.length);
    }


    public static final void readInts(DataInputStream dis, int[] values) throws Exception
    {
        readInts(dis, values, values.length);
    }


    public static final void writeInts(DataOutputStream dos, int[] values, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
        {
            dos.writeInt(values[i]);
        }
    }


    /**
     * Reads count ints and zeroes the rest of the array, so a shorter stored array still leaves no
     * stale data.
     */
    public static final void readInts(DataInputStream dis, int[] values, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
        {
            values[i] = dis.readInt();
        }

        if (count < values.length)
        {
            for (int i = count; i < values.length; i++)
            {
                values[i] = 0;
            }
        }
    }


    public static final void writeShorts(DataOutputStream dos, short[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            dos.writeShort(values[i]);
        }
    }


    public static final void readShorts(DataInputStream dis, short[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = dis.readShort();
        }
    }


    public static final void writeBytes(DataOutputStream dos, byte[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            dos.writeByte(values[i]);
        }
    }


    public static final void readBytes(DataInputStream dis, byte[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = dis.readByte();
        }
    }


    public static final void writeBooleans(DataOutputStream dos, boolean[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            dos.writeBoolean(values[i]);
        }
    }


    public static final void readBooleans(DataInputStream dis, boolean[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = dis.readBoolean();
        }
    }


    /**
     * Each entry is a flag byte (1 or 0) and then, only for non-null entries, a UTF string, so
     * null entries survive a round trip.
     */
    public static final void writeStrings(DataOutputStream dos, String[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null)
            {
                dos.writeByte(1);
                dos.writeUTF(values[i]);
            }
            else
            {
                dos.writeByte(0);
            }
        }
    }


    public static final void readStrings(DataInputStream dis, String[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            if (dis.readByte() == 1)
            {
                values[i] = dis.readUTF();
            }
            else
            {
                values[i] = null;
            }
        }
    }


    public static final void saveGame()
    {
        ByteArrayOutputStream stream = null;
        DataOutputStream dos = null;
        byte[] s;
        int n;
        int[] row;
        int[] next;
        int end;

        try
        {
            stream = new ByteArrayOutputStream();
            dos = new DataOutputStream(stream);

            // rows whose state is not 1 or 2 are stored only as a run length
            for (int i = 0; i < 130; i++)
            {
                // Each of the 130 rows is written either as a zero marker followed by its 30 ints,
                // or as one short giving how many consecutive rows in a row (this one included)
                // have a state other than 1 or 2; loadGame relies on exactly this pairing.
                row = unitRecords[i];
                n = 0;

                if (row[3] == 1 || row[3] == 2)
                {
                    dos.writeShort(0);
                    writeInts(dos, row, 30);
                    continue;
                }

                // The scan starts at the current row, so n is at least 1 here, because row i
                // already failed the state test above.
                end = i;

                while (true)
                {
                    if (end >= 130)
                    {
                        break;
                    }

                    next = unitRecords[end];

                    if (next[3] == 1 || next[3] == 2)
                    {
                        break;
                    }
                    else
                    {
                        end++; n++;
                    }
                }

                // Skips the rest of the run; together with the loop's own increment, i lands on
                // the first row whose state is 1 or 2. Example: rows 5 to 8 idle gives n = 4, i
                // becomes 8, then 9 after the increment.
                i += (n - 1);
                // A run length is never zero, so the value 0 stays free to mark a fully stored
                // row. Runs cannot exceed 130, so the short cast does not truncate.
                dos.writeShort((short)n);
            }

            writeInts(dos, genreStats);
            writeInts(dos, activeIndices);
            writeInts(dos, filmRecords);

            // lastReleasedRecord and bestCount are stored as single bytes; values outside -128..127 come back
            // wrapped, because loadGame reads them with readByte.
            dos.writeByte(lastReleasedRecord);
            dos.writeInt(currentRelease);
            dos.writeInt(finishedFilms);
            dos.writeInt(bestScore);
            dos.writeByte(bestCount);
            dos.writeInt(bestFilmCode);
            dos.writeInt(ratingSum);
            dos.writeInt(maxRatingSum);

            writeInts(dos, sceneData);

            dos.writeInt(currentScene);
            dos.writeInt(lastSceneRating);
            dos.writeInt(lastSceneMaxRating);
            dos.writeInt(castPosition);
            dos.writeInt(gameMode);
            dos.writeInt(frameCount);
            dos.writeBoolean(filmInProgress);

            writeBooleans(dos, sceneStarted);

            dos.writeBoolean(autoPlaying);
            dos.writeBoolean(filmForContract);

            dos.writeInt(currentFilmCode);
            dos.writeInt(shootingStep);
            dos.writeInt(activeId);

            writeStrings(dos, messageLog);
            writeInts(dos, logContracts);
            writeInts(dos, messageTimes);
            writeInts(dos, titleUseCounts);
            writeInts(dos, slotData);

            dos.writeInt(acceptedContract);
            dos.writeInt(round);

            writeBytes(dos, spotUsers);
            dos.writeBoolean(locked);
            // Written as a byte that decides how many candidateRows rows follow, and written again as
            // an int further down; loadGame reads both copies and the later int wins.
            dos.writeByte(candidateCount);

            // Only the first candidateCount rows of candidateRows are written; more than 6 would index past
            // the table.
            for (int i = 0; i < candidateCount; i++)
            {
                writeInts(dos, candidateRows[i]);
            }

            writeInts(dos, activeIndices);

            dos.writeInt(candidateCount);
            dos.writeInt(staffCount);
            dos.writeInt(nextCandidateRefresh);
            dos.writeInt(tax);

            writeInts(dos, setDeliveryDays);
            writeBooleans(dos, ownedSets);

            dos.writeInt(gameTime);
            dos.writeInt(cash);
            dos.writeInt(totalEarnings);

            // The number of roomRecords rows is not stored; loading assumes roomCount is
            // unchanged and each row keeps its length.
            for (int i = 0; i < roomCount; i++)
            {
                writeShorts(dos, roomRecords[i]);
            }

            writeStrings(dos, messages);

            dos.writeBoolean(hasMessages);
            // The row is saved as its index and turned back into a row with getSlot on load.
            dos.writeInt(indexOfSlot(playerUnit));

            dos.writeInt(achievementFlags);
            dos.writeInt(sceneCount);

            s = stream.toByteArray();

            saveRecordStore(s, 2);
        }
        catch (Exception exception)
        {
            // Any failure while building or writing the record queues this command; a partial
            // stream is never written, because saveRecordStore is reached only after every field has
            // been serialized.
            queueCommand(21, 58, 135, 99);
        }
        finally
        {
            try
            {
                stream.close();
                dos.close();
            }
            catch (Exception e)
            {
            }
        }
    }


    public static final void loadGame()
    {
        byte[] b;
        try
        {
            b = readRecord(2);

            // An empty or missing record leaves all state unchanged.
            if (b.length < 1)
            {
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }

        ByteArrayInputStream stream = null;
        DataInputStream dis = null;
        int index;
        int[] slotRow;
        short run;

        try
        {
            stream = new ByteArrayInputStream(b);
            dis = new DataInputStream(stream);

            // Mirrors the run-length encoding in saveGame: 0 means 30 stored ints follow, while
            // any other value n resets n rows in a row, starting at i.
            for (int i = 0; i < 130; i++)
            {
                run = dis.readShort();

                if (run == 0)
                {
                    int[] row = unitRecords[i];
                    readInts(dis, row, 30);
                    continue;
                }

                // A corrupt run length that goes past row 129 throws here, and the load stops at
                // the catch with the earlier rows already overwritten.
                for (int n = 0; n < run; ++n)
                {
                    resetSlot(unitRecords[i + n]);
                }

                i += (run - 1);
            }

            readInts(dis, genreStats);
            readInts(dis, activeIndices);
            readInts(dis, filmRecords);

            // Fields must be read in exactly the order and width saveGame writes them; any change
            // on one side shifts every later field.
            lastReleasedRecord = dis.readByte();
            currentRelease = dis.readInt();
            finishedFilms = dis.readInt();
            bestScore = dis.readInt();
            bestCount = dis.readByte();
            bestFilmCode = dis.readInt();
            ratingSum = dis.readInt();
            maxRatingSum = dis.readInt();

            readInts(dis, ManagerEngine.sceneData);

            currentScene = dis.readInt();
            lastSceneRating = dis.readInt();
            lastSceneMaxRating = dis.readInt();
            castPosition = dis.readInt();
            gameMode = dis.readInt();
            frameCount = dis.readInt();
            filmInProgress = dis.readBoolean();

            readBooleans(dis, sceneStarted);

            autoPlaying = dis.readBoolean();
            filmForContract = dis.readBoolean();

            currentFilmCode = dis.readInt();
            shootingStep = dis.readInt();
            activeId = dis.readInt();

            readStrings(dis, messageLog);
            readInts(dis, logContracts);
            readInts(dis, messageTimes);
            readInts(dis, titleUseCounts);
            readInts(dis, ManagerEngine.slotData);

            acceptedContract = dis.readInt();
            round = dis.readInt();

            readBytes(dis, spotUsers);
            locked = dis.readBoolean();
            candidateCount = dis.readByte();

            // Rows at or beyond the stored count are zeroed, so stale entries never survive a
            // load.
            for (index = 0; index < 6; ++index)
            {
                slotRow = candidateRows[index];

                if (index < candidateCount)
                {
                    readInts(dis, slotRow);
                }
                else
                {
                    for (int ii = 0; ii < slotRow.length; ++ii)
                    {
                        slotRow[ii] = 0;
                    }
                }
            }

            readInts(dis, activeIndices);

            // This int overrides the byte count read above, which has already been used for
            // candidateRows.
            candidateCount = dis.readInt();
            staffCount = dis.readInt();
            nextCandidateRefresh = dis.readInt();
            tax = dis.readInt();

            readInts(dis, setDeliveryDays);
            readBooleans(dis, ownedSets);

            gameTime = dis.readInt();
            cash = dis.readInt();
            totalEarnings = dis.readInt();

            for (index = 0; index < roomCount; ++index)
            {
                readShorts(dis, roomRecords[index]);
            }

            readStrings(dis, messages);
            hasMessages = dis.readBoolean();

            playerUnit = getSlot(dis.readInt());

            achievementFlags = dis.readInt();
            sceneCount = dis.readInt();
        }
        catch (Exception exception)
        {
            // A load failure queues this command, and the fields read before the failure keep
            // their new values.
            queueCommand(21, 58, 133, 99);
        }
        finally
        {
            try
            {
                stream.close();
                dis.close();
            }
            catch (Exception e)
            {
            }
        }
    }


    /**
     * Clears the pending sound and the dirty flag after calling the reset hook.
     */
    public static final void resetSelection()
    {
        pendingSound = -1;
        reset();
        dirty = false;
    }


    /**
     * Music state machine driven each tick. pendingSound counts down below -1 while idle. A
     * value of SoundManager.pendingTrack below -8 means the wait has run out and a new track
     * starts: a random track 1 to 3 in state 12, track 0 elsewhere once globalTick passes 20.
     */
    public static final void updateAudio()
    {
        if (needsBackdrop || isBusy || dirty)
        {
            return;
        }

        if (gameState <= 2)
        {
            SoundManager.pendingTrack = -1;
            SoundManager.stopAll();
            return;
        }

        if (pendingSound > -1)
        {
            SoundManager.pendingTrack = -1;
            SoundManager.play(pendingSound);
            pendingSound = -1;
        }
        else if (settings[2] == 1)
        {
            pendingSound = -1;

            if (gameState == 12 && (!SoundManager.playing || SoundManager.pendingTrack < 1 || SoundManager.pendingTrack > 3))
            {
                if (SoundManager.pendingTrack < -8)
                {
                    SoundManager.playing = true;
                    SoundManager.mediaTime = 0L;
                    SoundManager.pendingTrack = 1 + randomInt(3);
                    SoundManager.play(SoundManager.pendingTrack);
                }
                else
                {
                    SoundManager.playing = false;

                    if (SoundManager.pendingTrack >= 0)
                    {
                        SoundManager.stopAll();
                        SoundManager.pendingTrack = -1;
                    }
                    else
                    {
                        // A negative track value counts down one per tick until it falls below -8.
                        SoundManager.pendingTrack--;
                    }
                }
            }

            if (globalTick > 20 && gameState != 12)
            {
                if (!SoundManager.playing || (SoundManager.pendingTrack != 0))
                {
                    if (SoundManager.pendingTrack < -8)
                    {
                        SoundManager.playing = true;
                        SoundManager.mediaTime = 0L;
                        SoundManager.pendingTrack = 0;
                        SoundManager.play(SoundManager.pendingTrack);
                    }
                    else
                    {
                        SoundManager.playing = false;

                        if (SoundManager.pendingTrack >= 0)
                        {
                            SoundManager.stopAll();
                            SoundManager.pendingTrack = -1;
                        }
                        else
                        {
                            SoundManager.pendingTrack--;
                        }
                    }
                }
            }
        }
        else
        {
            pendingSound--;
        }
    }


    /**
     * Only accepts a new sound once the idle countdown has gone below -8; the second argument is
     * ignored.
     */
    public static final void requestSound(int soundId, int f)
    {
        if (pendingSound < -8)
        {
            pendingSound = soundId;
        }
    }


    public static final void placePlayerInRoom(int roomIndex)
    {
        // Converts grid cells to pixel centers with 24-pixel cells; for example, cell 3 gives
        // 3*24+12 = 84.
        playerUnit[0] = roomRecords[roomIndex][0] * 24 + 12;
        playerUnit[1] = roomRecords[roomIndex][1] * 24 + 12;
        playerUnit[21] = roomIndex;
    }


    public static final int bestScoreClamped()
    {
        // Clamps bestScore to the range 0..100; for example, -5 becomes 0 and 150 becomes 100.
        return 100 < (bestScore > 0 ? bestScore : 0) ? 100 : bestScore > 0 ? bestScore : 0;
    }


    /**
     * Reads resource "r" in a fixed order. Any read error is swallowed, and the fields after the
     * failure point keep their previous values.
     */
    public static final void loadResources()
    {
        int idx;
        int slotIndex;
        int row;
        int pairedUnit;
        foreColor = 0x00ffffff;
        backColor = 0x00002255;

        InputStream stream = null;

        try
        {
            stream = gameClass.getResourceAsStream("r");

            DataInputStream input = new DataInputStream(stream);

            readWorld(input);
            spriteMetrics = readShortArray(input);

            prefixIds = readIntArray(input);
            nameSuffixIds = readIntArray(input);

            filmTitleIds = readIntArray(input);
            genreRoomQuality = readIntArray(input);
            baseGenreStats = readIntArray(input);
            slotLimits = readIntArray(input);
            setPrices = readIntArray(input);

            readIntTable(input);

            roomNames[0] = lookupStringId(355);
            roomNames[1] = lookupStringId(360);
            roomNames[2] = lookupStringId(358);
            roomNames[3] = lookupStringId(361);
            roomNames[4] = lookupStringId(363);
            roomNames[5] = lookupStringId(362);
            roomNames[6] = lookupStringId(354);
            roomNames[7] = lookupStringId(359);
            roomNames[8] = lookupStringId(364);

            readSpots(input);

            // Consumes one trailing byte; if it is missing, the read throws and the exception is
            // ignored.
            input.readByte();
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        int pairCount = 0;

        for (int i = 0; i < spriteCount; ++i)
        {
            if (spriteTable[i][3] == 40 && spriteTable[i][4] == 0)
            {
                createEffect(spriteTable[i][0], spriteTable[i][1], spriteTable[i][3], spriteTable[i][4], i, spriteTable[i][5] & 1, spriteTable[i][6], spriteTable[i][7], spriteTable[i][8],
                             spriteTable[i][9], true);
            }
        }

        for (int i = 0; i < spotUsers.length; ++i)
        {
            slotIndex = i * 2;
            idx = i * 2 + 1;
            row = spotTable[slotIndex];

            // Only entries whose bits 16..23 equal 4 are paired. The partner entry packs two
            // shorts (high and low halves), and at most 4 pairs are recorded.
            if ((row >>> 16 & 255) == 4)
            {
                pairedUnit = findEffectUnitAt((short)(spotTable[idx] >>> 16), (short)(spotTable[idx] & 65535));

                if (pairedUnit >= 0)
                {
                    if (pairCount < 4)
                    {
                        slotPairs[pairCount][0] = i;
                        slotPairs[pairCount][1] = unitRecords[pairedUnit][11];

                        pairCount++;
                    }
                }
            }
        }
    }


    public static final void initTexts()
    {
        setLabel(512, lookupStringId(417));
        openScreen(12, 301, 108, false);

        pushMessage(lookupStringId(424));

        achievementFlags = 0;
    }


    public static final void resetAll()
    {
        resetUnitSlots();
        resetMessages();
        clearMessages();
        resetSlots();
        resetProduction();
        resetGameState();
        clearTitleUseCounts();

        playerUnit = allocTileSlot(1, 1);
        playerUnit[5] = 5;
        playerUnit[6] = 14;
        // Masks clear a bit field before setting it. For example, 0xc07fffff clears bits 23..29,
        // and 838860800 (0x32000000) sets the value 100 in that field.
        playerUnit[10] &= 0xc07fffff;
        playerUnit[10] |= 838860800;
        // -128 clears the low 7 bits, and 50 is then placed there.
        playerUnit[11] &= -128;
        playerUnit[11] |= 50;
        // -1040385 clears bits 13..19 for the value 819200 (100 << 13). Then -8191 clears bits
        // 1..12 for the value 1320.
        playerUnit[9] &= -1040385;
        playerUnit[9] |= 819200;
        playerUnit[9] &= -8191;
        playerUnit[9] |= 1320;

        GameRenderer.setSkill(playerUnit, 0, 10);
        GameRenderer.setSkill(playerUnit, 1, 10);
        GameRenderer.setSkill(playerUnit, 6, 10);
        GameRenderer.setSkill(playerUnit, 2, 10);

        for (int i = 1; i < 25; ++i)
        {
            activeIndices[i] = -1;
        }

        activeIndices[0] = indexOfSlot(playerUnit);
        staffCount = 1;

        refreshStaffUnits();
        resetFinances();

        bestScore = 0;
        gameTime = 0;
        candidateCount = 0;
        nextCandidateRefresh = 100;
        pendingPair[0] = -1;
        pendingPair[1] = -1;
        tax = 100;
        stepCounter = 0;

        for (int i = 0; i < MAX_GENRES; ++i)
        {
            setDeliveryDays[i] = 0;
            ownedSets[i] = false;
        }

        GameRenderer.refresh(playerUnit, false);

        subScreen = 201;
        screenX = 88;
        screenY = 104;

        for (int i = 0; i < spotUsers.length; ++i)
        {
            spotUsers[i] = -1;
        }
    }


    public static final String getGenreName(int type)
    {
        switch (type)
        {
            case 0:
                return lookupStringId(162);
            case 1:
                return lookupStringId(161);
            case 2:
                return lookupStringId(160);
            case 3:
                return lookupStringId(157);
            case 4:
                return lookupStringId(156);
            case 5:
                return lookupStringId(154);
            case 6:
                return lookupStringId(159);
            case 7:
                return lookupStringId(153);
            case 8:
                return lookupStringId(158);
            case 9:
                return lookupStringId(155);
            default:
                return lookupStringId(315);
        }
    }


    public static final String getChannelName(int type)
    {
        switch (type)
        {
            case 0:
                return lookupStringId(375);
            case 1:
                return lookupStringId(374);
            case 2:
                return lookupStringId(383);
            case 3:
                return lookupStringId(381);
            case 4:
                return lookupStringId(376);
            case 5:
                return lookupStringId(382);
            case 6:
                return lookupStringId(379);
            default:
                return "";
        }
    }


    public static final void updateAmbientSound()
    {
        // Rate limit: the method acts at most once every 20 time units, unless gameTime has gone
        // back below lastSeenTime.
        if (lastSeenTime + 20 > gameTime && gameTime >= lastSeenTime)
        {
            return;
        }

        lastSeenTime = gameTime;

        if (settings[3] == 1)
        {
            switch (randomInt(4))
            {
                case 0:
                    requestSound(15, 0);
                    break;
                case 1:
                    requestSound(16, 0);
                    break;
                case 2:
                    requestSound(17, 0);
                    break;
                case 3:
                    requestSound(18, 0);
                    break;
                default:
                    break;
            }
        }
    }


    public static final void reset()
    {
    }


    public static final void handleTick(int id)
    {

    }


    public static final void handleFlag(int p)
    {
    }


    public static final void clearTitleUseCounts()
    {
        for (int i = 0; i < titleUseCounts.length; ++i)
        {
            titleUseCounts[i] = 0;
        }
    }
   
   public static final String describeEntry(int entry) {
  	 int titleIndex, count;

       // Entry packs an index into filmTitleIds in the bits above 6 and a count in the low 6 bits,
       // so count is 0..63; 0x85 gives index 2, count 5.
       titleIndex = entry >>> 6;
       count = entry & 0x3f;

       // A count of 0 or 1 yields the bare name with no count suffix.
       if (count > 1) {
           return new StringBuffer().append(lookupStringId(filmTitleIds[titleIndex])).append(" ").append(lookupStringId(266)).append(" ").append(count).toString();
       }

       return lookupStringId(filmTitleIds[titleIndex]);
  }


  public static final int allocateCode() {
      // Code is the per-title use count in the low 6 bits and the title above them; after 64 uses
      // of one title the count spills into the title bits.
      int titleIndex = randomInt(30);
      titleUseCounts[titleIndex]++;
      return titleUseCounts[titleIndex] | titleIndex << 6;
  }

  
  public static final String buildFullName(int index) {
		 // The index holds a prefix row in the bits above 5 and a name in the low 5 bits, so name
		 // is 0..31; 0x43 gives prefix 2, name 3.
		 int prefixIndex = index >>> 5;
      int name = index & 0x1f;

      String prefix = lookupStringId(prefixIds[prefixIndex]);
      String suffix = lookupStringId(nameSuffixIds[name]);

      // A part of 2 characters or fewer counts as missing; with both missing the prefix is
      // returned as it is, possibly null or short.
      if (suffix != null && suffix.length() > 2) {
          if (prefix != null && prefix.length() > 2) {
              return new StringBuffer().append(prefix).append(" ").append(suffix).toString();
          }
          return suffix;
      }

      return prefix;
 }

	
	public static final int pickUniqueCode(int type) {
      int prefixIndex, suffixIndex, i;

      boolean ok;
      int code;

      // Loops until the code is unused, so it never returns if all 100 codes in the chosen half
      // are taken.
      do {
          // Type 1 draws both parts from 10..19 and other types from 0..9, so the two ranges never
          // collide.
          if (type == 1) {
              prefixIndex = randomInt(10) + 10;
              suffixIndex = randomInt(10) + 10;
          } else {
              prefixIndex = randomInt(10);
              suffixIndex = randomInt(10);
          }

          // Same layout as buildFullName: row in the bits above 5, name in the low 5; row 12 and
          // index 15 give 399.
          code = prefixIndex << 5 | suffixIndex;
          ok = true;

          // Entry 0 of activeIndices is skipped; negative entries are empty.
          for (i = 1; i < 25; i++) {
              // Stored codes live in bits 1..12 of column 9, above the flag in bit 0.
              if (activeIndices[i] >= 0 && (unitRecords[activeIndices[i]][9] >> 1 & 0xfff) == code) {
                  ok = false;
                  break;
              }
          }

          // Only the first candidateCount rows of candidateRows are live.
          for (i = 0; i < candidateCount; i++) {
              if ((candidateRows[i][9] >> 1 & 0xfff) == code) {
                  ok = false;
                  break;
              }
          }
      } while (!ok);

      return code;
  }

	
	public static final int[] selectUnit(int index, int unitSlotIndex) {
      switch (index) {
          case 0:
              return pageUnit;
          case 1:
              return getSlot(candidateIndex);
          case 2:
              return candidateRows[candidateIndex];
          case 3:
              return getSlot(unitSlotIndex);
          case 4:
              return playerUnit;
          default:
              return null;
      }
  }

	
	// Tiles the screen border sprites along the edges and draws the four corners
	public static final void drawBorders(Graphics g) {
    clipX = 0;
    clipY = 0;
    clipWidth = 176;
    clipHeight = 208;
    spriteFrames[62] = (byte)0;
    // Each edge starts after the leading corner's size and stops before the trailing corner, so
    // the corners drawn below are not overdrawn.
    for (int pos = spriteMetrics[612]; pos < 176 - spriteMetrics[632]; pos += spriteMetrics[622]) {
      spriteX[62] = (short) pos;
      spriteY[62] = 0;
      drawSprite(g, 62, 0, 0, 1, 1);
    }
    spriteFrames[59] = (byte)0;
    for (int pos = spriteMetrics[613]; pos < 208 - spriteMetrics[563]; pos += spriteMetrics[593]) {
      spriteX[59] = 0;
      spriteY[59] = (short) pos;
      drawSprite(g, 59, 0, 0, 1, 1);
    }
    spriteFrames[60] = (byte)0;
    for (int pos = spriteMetrics[633]; pos < 208 - spriteMetrics[583]; pos += spriteMetrics[603]) {
      spriteX[60] = (short) (176 - spriteMetrics[602]);
      spriteY[60] = (short) pos;
      drawSprite(g, 60, 0, 0, 1, 1);
    }
    spriteFrames[57] = (byte)0;
    for (int pos = spriteMetrics[562]; pos < 176 - spriteMetrics[582]; pos += spriteMetrics[572]) {
      spriteX[57] = (short) pos;
      spriteY[57] = (short) (208 - spriteMetrics[573]);
      drawSprite(g, 57, 0, 0, 1, 1);
    }
    // Corners go last so they sit above the edge tiles.
    spriteFrames[61] = (byte)0;
    spriteX[61] = 0;
    spriteY[61] = 0;
    drawSprite(g, 61, 0, 0, 1, 1);
    spriteFrames[63] = (byte)0;
    // Right corners are placed inset by their width from the 176-pixel screen width, bottom ones
    // by their height from 208.
    spriteX[63] = (short) (176 - spriteMetrics[632]);
    spriteY[63] = 0;
    drawSprite(g, 63, 0, 0, 1, 1);
    spriteFrames[56] = (byte)0;
    spriteX[56] = 0;
    spriteY[56] = (short) (208 - spriteMetrics[563]);
    drawSprite(g, 56, 0, 0, 1, 1);
    spriteFrames[58] = (byte)0;
    spriteX[58] = (short) (176 - spriteMetrics[582]);
    spriteY[58] = (short) (208 - spriteMetrics[583]);
    drawSprite(g, 58, 0, 0, 1, 1);
}

	                                                                             
	// Clears all contract slots and resets the contract state
 public static final void resetSlots() {
     // Slots are cleared through clearSlot so their queued messages are dropped too.
     for(int i=0;i<MAX_SLOTS;i++) { clearSlot(i); }
     round = 0;
     acceptedContract = -1;
     filmForContract = false;
     nextSpawnTime = 0;
     deadlineTime = 0;
 }

 
 	public static final boolean beginSlot(int idx) {
     // Only one contract can be accepted at a time; its budget is charged once here, and a second
     // call returns false without charging.
     if(acceptedContract<0) { addCash(slotData[idx*SLOT_STRIDE+1]); acceptedContract = idx; return true; }
     return false;
 }

   
    public static final void clearSlot(int idx) {
        for(int i=0;i<10;i++) {
            // Each of the 10 message entries owns two messageLog cells, 2i and 2i+1.
            if(logContracts[i]==idx) { messageLog[i*2+0]=null; messageLog[i*2+1]=null; logContracts[i]=-1; }
        }
        int base=idx*SLOT_STRIDE;
        // Only the remaining time is zeroed; a slot with time 0 or less counts as free, and the
        // other fields are left in place.
        slotData[base+2]=0;
    }


    // Posts the first contract if none has been offered yet
    public static final void offerFirstContract() {
        // Runs once: round stays 1 or more after the first contract.
        if(round>0) return;
        claimFlag(184);
        // Field layout per slot: 0 penalty, 1 budget, 2 remaining time, 3 genre, 4 quality %, 5
        // scenes, 6 offer lifetime, 7 required room, 8 famous %. A day is 300 ticks.
        slotData[3] = 0;
        slotData[6] = 9*2000;
        slotData[2] = 9*300;
        slotData[4] = 7;
        slotData[5] = 2;
        // Budget is 900 + 7*500*2 = 7900 and penalty 8000, so penalty stays above budget.
        slotData[1] = 900 + slotData[4]*500*slotData[5];
        slotData[0] = slotData[1]+100;
        slotData[8] = 0;
        slotData[7] = 7;
        // The next contract may come after 5 days and is forced after 10.
        nextSpawnTime = gameTime + 5*300;
        deadlineTime = gameTime + 10*300;
        round=1;
        addLogEntry(new StringBuffer().append(lookupStringId(283)).append(" ").append(round).toString(), describeSlot(0,true), 0);
    }


    // Fills the first free slot with a new random contract; returns the slot index or -1
    public static final int generateContract() {
        int i, base;
        // A slot whose time has run out but is the accepted one is not reused until finishSlot
        // clears it.
        for(i=0;i<MAX_SLOTS;i++) if(slotData[i*SLOT_STRIDE+2]<=0 && acceptedContract!=i) {
            base=i*SLOT_STRIDE;
            round++;
            clearSlot(i);
            nextSpawnTime = gameTime + 1500;
            deadlineTime = gameTime + 3000;
            int contractGenre = randomInt(10);
            
            // About 20 in 128 contracts set genre 10, which lies outside the 0..9 genre range and
            // so accepts any genre.
            if ((randomPositive() & 127) < 20) {
            	   contractGenre = 10;
           	}
            
            slotData[base+3]=contractGenre;
            slotData[base+6]=randomInt(9000)+4500;

            // Scenes are min(round+1, 2..6), so round 1 asks for 2.
            int sceneDraw = 2 + randomInt(5);
            int scenes = round + 1 < sceneDraw ? round + 1 : sceneDraw;
            // Quality is max(8, random below 2*round plus 2*round) capped at 80.
            int qualityDraw = randomInt(round * 2) + round * 2;
            int quality = 80 < (qualityDraw > 8 ? qualityDraw : 8) ? 80
                    : qualityDraw > 8 ? qualityDraw : 8;
            int time = randomInt(1500) + 750 + scenes * (randomInt(300) + 150);
            // Budget is at least 2000; with scenes 1 the product is 0, so it is 2000.
            int budgetDraw = (randomInt(500) + quality * 500) * (scenes - 1);
            int baseBudget = 2000 > budgetDraw ? 2000 : budgetDraw;
            int requiredRoom = 9;
            // After round 5, about 57 in 128 contracts ask for a room number of 1..9 capped at
            // round-3; 9 means no requirement.
            if (round > 5 && (randomPositive() & 127) > 70) {
                int roomDraw = randomInt(9) + 1;
                requiredRoom = roomDraw < 2 + round - 5 ? roomDraw : 2 + round - 5;
            }

            int fameDraw = randomInt(75 < 5 * round ? 75 : 5 * round) + 5;
            // About 70 in 128 contracts need no famous level; early rounds lower it by 7, which
            // the clamp below can bring to 0.
            if ((randomPositive() & 127) < 70) {
                fameDraw = 0;
            } else if (round < 5) {
                fameDraw -= 7;
            }
            // Famous is clamped to 0..100 and each point adds 80 to the budget.
            int famous = 100 < (fameDraw > 0 ? fameDraw : 0) ? 100 : fameDraw > 0 ? fameDraw : 0;
            int budget = baseBudget + 80 * famous;
            // Penalty is the largest of budget, 2200, and budget plus twice the time beyond half
            // the standard duration.
            int penalty = budget > (2200 > budget + (time - (1500 + scenes * 300) / 2) * 2 ? 2200
                    : budget + (time - (1500 + scenes * 300) / 2) * 2) ? budget
                    : 2200 > budget + (time - (1500 + scenes * 300) / 2) * 2 ? 2200 : budget + (time - (1500 + scenes * 300) / 2) * 2;
            
            // Looser contracts pay 10% less and cost 10% more to fail.
            if (requiredRoom >= 9) {
	            budget = budget * 90 / 100;
	            penalty = penalty * 110 / 100;
            }

            if (contractGenre >= 10) {
	            budget = budget * 90 / 100;
	            penalty = penalty * 110 / 100;
            }
            
            // early contracts are easier: fewer genres, more time
            if (round < 5) {
	            // Genre becomes 0..2; genre 10 becomes 1, so early rounds always ask for a fixed
	            // genre.
	            slotData[base+3] = slotData[base+3] % 3;
	            time += 600;
	            budget += 200;
	            // Penalty is lowered by 300 but kept at least 2200 and above the budget.
	            penalty = budget + 1 > (2200 > penalty - 300 ? 2200 : penalty - 300) ? budget + 1
	                    : 2200 > penalty - 300 ? 2200 : penalty - 300;
            }

            if (quality>80) quality = 80;
            slotData[base+2]=time;
            slotData[base+4]=quality;
            slotData[base+5]=scenes;
            slotData[base+1]=budget;
            // Keeps failing always costlier than the budget paid.
            if (penalty < budget) penalty = budget + 100;
            slotData[base+0]=penalty;
            slotData[base+8]=famous;
            slotData[base+7]=requiredRoom;
            return i;
        }
        return -1;
    }


    // Evaluates the accepted contract against the produced films and reports the outcome
    public static final void finishSlot() {
        if(acceptedContract<0) return;
        int base=acceptedContract*SLOT_STRIDE;
        int reqGenre=slotData[base+3];
        int scenesRequired=slotData[base+5];
        int reqFamous=slotData[base+8];
        int i;
        int count=0;
        int roomMatches=0;
        int genreMatches=0;
        int roomRequired=slotData[base+7];
        int famousOk=1;
        int famousMin=999;
        int famousMax=0;
        for(i=0;i<10;i++) {
            int sceneGenre= sceneData[i*7+6];
            // Only scenes with a genre of 0..9 are counted; the others are empty.
            if(sceneGenre>=0 && sceneGenre<10) {
                count++;
                // A required genre outside 0..9 is met by every scene.
                if(sceneGenre==reqGenre || reqGenre<0||reqGenre>=10) genreMatches++;
                if (sceneData[i*7 + 0]==roomRequired||roomRequired<0||roomRequired>=9)
                roomMatches++;
                int famous=0;
                for (int j=0;j<4;j++) {
                    int[] row = getSlot(sceneData[i*7 + (2 + j)]);
                    // Bits 14..20 of column 11 hold a 0..127 famous value; the highest of the four
                    // entries counts for the scene.
                    if(row!=null) { int f=((row[11]>>14)&127); if(f>famous) famous=f; }
                }
                if(famous<reqFamous) famousOk=0;
                famousMin=famous<famousMin?famous:famousMin;
                famousMax=famous>famousMax?famous:famousMax;
            }
        }
        // Divides by maxRatingSum, so it must be nonzero here.
        int quality= (ratingSum*100)/(maxRatingSum);
        int reqQuality=slotData[base+4];
        // A room requirement outside 0..8 shows the generic text.
        String requiredRoomName = (roomRequired<9 && roomRequired>=0)? roomNames[roomRequired]:lookupStringId(125);
        String genreName = (reqGenre>=0 && reqGenre<10)?getGenreName(reqGenre):lookupStringId(125);
        String extra = new StringBuffer().append("\n").append(lookupStringId(267)).append(": ").append(quality).append("% / ").append(reqQuality)
        .append("%\n").append(lookupStringId(370)).append(": ").append(count).append(" / ").append(scenesRequired)
        .append("\n").append(lookupStringId(152)).append(": ").append(genreName).append(" (")
        .append(genreMatches).append(" / ").append(scenesRequired).append(")").append("\n").append(lookupStringId(142)).append(": ").append(famousMin).append("% / ").append(reqFamous).
        append("%\n").append(lookupStringId(353)).append(": ").append(requiredRoomName).append(" (").append(roomMatches)
        .append(" / ").append(scenesRequired).append(")").toString();
        
        String pn = new StringBuffer().append("\n").append(lookupStringId(331)).append(": ").append(slotData[base+0]).append("$").toString();
        String msg;
        // Checks are ordered: famous first, then quality or scene count, genre, room number; only
        // the first failure is reported, and any failure pays the penalty.
        if(famousOk==0) { msg = new StringBuffer().append(replaceFirst(lookupStringId(97), "<penalty>", Integer.toString(slotData[base+0]))).append(pn).append(extra).toString(); spendCash(slotData[base+0]); }
        else if(quality< reqQuality || count<scenesRequired) {msg = new StringBuffer().append(replaceFirst(lookupStringId(96), "<penalty>", Integer.toString(slotData[base+0]))).append(pn).append(extra).toString(); spendCash(slotData[base+0]);}
        else if(genreMatches<scenesRequired){msg = new StringBuffer().append(replaceFirst(lookupStringId(99), "<penalty>", Integer.toString(slotData[base+0]))).append(pn).append(extra).toString(); spendCash(slotData[base+0]);}
        else if(roomMatches<scenesRequired&&roomRequired<9&&roomRequired>=0){msg = new StringBuffer().append(replaceFirst(lookupStringId(100), "<penalty>", Integer.toString(slotData[base+0]))).append(pn).append(extra).toString(); spendCash(slotData[base+0]);}
        else msg = new StringBuffer().append(lookupStringId(98)).append(extra).toString();
        
        pushMessage(msg);
        // Frees the slot and lets a new contract be accepted.
        clearSlot(acceptedContract);
        acceptedContract=-1;
        filmForContract = false;
    }


    // Describes a contract slot; big selects the full text with its placeholders filled in
    public static final String describeSlot(int idx,boolean big) {
        int base=idx*SLOT_STRIDE;
        int timeLeft=slotData[base+2];
        int genre=slotData[base+3];
        int budget=slotData[base+1];
        int pen=slotData[base+0];
        int quality=slotData[base+4];
        int requiredScenes=slotData[base+5];
        int contractRoom=slotData[base+7];
        int reqFamous=slotData[base+8];
        // Only the upper bound is checked here, so a negative field 7 would fail the array lookup.
        String contractRoomName= (contractRoom<9)?roomNames[contractRoom]:lookupStringId(125);
        String genreName = (genre<0 || genre>=10)?lookupStringId(125):getGenreName(genre);
        if(big){
            return 
         replaceFirst(replaceFirst(replaceFirst(replaceFirst(replaceFirst(replaceFirst(replaceFirst(replaceFirst(    
             lookupStringId(284),
         "<days>", Integer.toString(timeLeft/300)), 
         "<quality>", new StringBuffer().append(Integer.toString(quality)).append("%").toString()), 
         "<genre>", genreName), 
         "<budget>", Integer.toString(budget)), 
         "<famous>", new StringBuffer().append(Integer.toString(reqFamous)).append("%").toString()), 
         "<scenes>", Integer.toString(requiredScenes)), 
         "<penalty>", Integer.toString(pen)), 
         "<room>", contractRoomName);
        }else{
            return new StringBuffer().append(lookupStringId(411)).append(": ").append(Integer.toString(timeLeft/300)).append(" ").append(lookupStringId(120)).append("\n").append(lookupStringId(267)).append(": ").append(quality).append("%\n").append(lookupStringId(152)).append(": ").append(genreName).append("\n").append(lookupStringId(142)).append(": ").append(reqFamous).append("%\n").append(lookupStringId(353)).append(": ").append(contractRoomName).append("\n").append(lookupStringId(370)).append(": ").append(requiredScenes).toString();
        }
        
    }


 public static final void updateTick(){
 int driftedStat;
 int i, j;
 
 // every 8 ticks the genre stats drift toward the 30..70 range
 if((gameTime&7)==0) {
   // Each stat is clamped to 1..99, then above 70 may drop by 1 and below 30 may rise by 1.
   for(i=0;i<10;i++) { for(j=0;j<7;j++) { driftedStat=(genreStats[i*7+j]>1?genreStats[i*7+j]:1); driftedStat=driftedStat>99?99:driftedStat; if (driftedStat>70) driftedStat -= randomInt(2); if (driftedStat < 30) driftedStat += randomInt(2); genreStats[i*7+j]=driftedStat; } }
 }
 // Every 15 days of 4500 ticks, stats are shown and lastReleasedRecord is reset to -1.
 if((gameTime % 4500)==0) 
 {
   showStats(lastReleasedRecord);
   lastReleasedRecord=-1;
 }
 // --- slot ticking ---
 if(acceptedContract>=0) {
     int base=acceptedContract*SLOT_STRIDE;
     // The accepted contract loses one tick each call; running out pays the penalty and frees
     // acceptance, but the slot stays filled.
     slotData[base+2]--;
     if(slotData[base+2]<=0) {
         int pn=slotData[base+0]; pushMessage(replaceFirst(lookupStringId(412),"<penalty>",Integer.toString(pn))); 
         spendCash(pn);
         acceptedContract=-1; 
         filmForContract = false;
     }
 }

 if((gameTime % 300)==0) { // once per day
     // update slots availability deadlines
     for(i=0;i<MAX_SLOTS;i++) {
         int base=i*SLOT_STRIDE;
         // Unaccepted offers lose a day of lifetime and are withdrawn at 0.
         if(slotData[i*SLOT_STRIDE+2]>0 && acceptedContract!=i) {
             slotData[base+6]-=300;
             if(slotData[base+6]<=0) { slotData[base+6]=0; clearSlot(i); }
         }
     }
     // decide when to spawn next
     if(round>0 && gameTime>=(3000)) {
         // After nextSpawnTime, a contract comes with chance 12 in 128 each day, or surely once
         // deadlineTime has passed.
         if (((randomPositive() & 127)<=11) || (gameTime>=deadlineTime))
         if(gameTime>=nextSpawnTime) {
             int newContractSlot=generateContract();
             // A -1 return means all slots are busy and nothing is logged.
             if(newContractSlot>=0) addLogEntry(new StringBuffer().append(lookupStringId(283)).append(" ").append(round).toString(), describeSlot(newContractSlot,true), newContractSlot);
         }
     }
 }

}

	
 public static final String getStatusMessage(int i) {
    return buildStatusText(i,false);
 }

 
  // Returns why the films of the given scene cannot be used, or null if they can
  public static final String buildStatusText(int index,boolean brief) {
     int genre, room, roomOk, ok, castCount;
 
     genre = sceneData[index*7 + 6];
     room = sceneData[index*7 + 0];
     roomOk = 1;
     ok = 1;
     boolean canUse = true;
     castCount = 0;
     int plainCount = 0;
     int flaggedCount = 0;
     String s = lookupStringId(291);
 
     for(int slot = 0; slot < 4; slot++) {
         // Entries past the room's slot limit are cleared, but the first slot is always kept.
         if (slot < roomCastSize(room) || slot < 1) {
             int entry = sceneData[index*7 + (2 + slot)];
             if (entry >= 0) {
                 int[] castRecord = unitRecords[entry];
                 if (castRecord != null) {
                     int flags = castRecord[9] >> 0;
                     // One entry that cannot be used with this genre makes the whole scene
                     // unusable.
                     if (GameRenderer.getSkill(castRecord, genre) <= 0) { canUse = false; }
                     castCount++;
                     if ((flags & 1) != 1) {
                         plainCount++;
                     } else {
                         flaggedCount++;
                     }
                 }
             }
         } else
             sceneData[index*7 + (2 + slot)] = -1;
     }
     
     // Room 8 needs the genre's flag to be set.
     if(room==8 && genre >= 0 && (!ownedSets[genre])) roomOk = 0;

     String prefix;
     if(brief) prefix="";
     else prefix = new StringBuffer().append("\n\n").append(lookupStringId(369)).append(" ").append(index+1).append(": ").
     toString();
     
     // Case -1 means no genre chosen; 0 and 6 have no film rule; 1 allows one film; 3 forbids
     // mixing flagged and plain films; 5 needs four; others need both kinds and at least two.
     switch (genre) {
         case -1:
             return lookupStringId(288);
         case 0:
         case 6:
             break;
         case 1:
             if (castCount > 1) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(297)).toString();
             }
             break;
         default:
             if(!brief) {
             if (plainCount <= 0 || flaggedCount <= 0) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(294)).toString();
             }
             
             if (castCount < 2 && ok != 0) {
                     ok = 0;
                     s = new StringBuffer().append(s).append(prefix).append(lookupStringId(292)).toString();
                 }
             
             }
             break;
         case 3:
             if (plainCount > 0 && flaggedCount > 0) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(295)).toString();
             }
             if (castCount < 2 && !brief) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(292)).toString();
             }
             break;
         case 5:
             if(castCount<4 && !brief) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(293)).toString();
             }
             break;
     }
 
     if(castCount<=0 && ok!=0 && !brief){
         ok = 0;
         s = new StringBuffer().append(s).append(prefix).append(lookupStringId(296)).toString();
     }
     
     // Room errors take precedence over film errors; in brief mode an invalid room is reported
     // only through a zero quality when room is above -1.
     if(room<0 && !brief || room>=9 && !brief || computeQuality(genre,room)<=0 && (!brief || room>-1)) return lookupStringId(298);
     if(!canUse) return lookupStringId(289);
     if(roomOk == 0) return lookupStringId(287);
 
     // Null means the scene is usable.
     return ok == 0 ? s : null;

 }

  
  public static final int computeQuality(int genre, int room) {
        int fullQuality, id;
        
        fullQuality = 0;
        if (room < 0) {
 					return 0;
 			}
 			
 			if(genre<0) {
      	return 0;
      }
  
        // Column 2 of a room row at 0 makes the room give 0 quality.
        if (roomRecords[room][2] == 0)
            return 0;
        
        if(room==8) {
        	if(ownedSets[genre]) fullQuality=100;
	      }else {
        	id = room - 1;
        	// Rooms 1..7 map to columns 0..6 of the genre's 7 values; room 0 would index column
        	// -1.
        	fullQuality = genreRoomQuality[genre*7+id];
        }
        // Column 5 scales quality by 30%, 65% or 100%; any other value leaves it at full value
        // before the divide below, which is not the 100% case: 80 becomes 0.
        switch (roomRecords[room][5]) {
            case 1:
                fullQuality *= 30;
                break;

            case 2:
                fullQuality *= 65;
                break;

            case 3:
                fullQuality *= 100;
                break;
        }
        fullQuality = fullQuality / 100;
        // The result is capped at 100.
        if (fullQuality > 100)
            fullQuality = 100;

        return fullQuality;
    }


	
   public static final void resetGameState() 
   {
      int i;

      lastReleasedRecord = -1;
      finishedFilms = 0;
      for(int historyIndex = 0; historyIndex < 135; historyIndex++) 
         filmRecords[historyIndex] = 0;
      for(int historyIndex = 0; historyIndex < 5; historyIndex++)
         filmRecords[2+historyIndex*27] = 9;

      // start from the base genre stats with a random offset of -5..5 each
      System.arraycopy(baseGenreStats, 0, genreStats, 0, 70);
      for(i = 0; i < genreStats.length; i++)
         genreStats[i] += randomInt(0xb) - 0x5;
   }


    /**
     * Finds the genre row and the distribution column with the highest summed popularity. Only a
     * strictly greater sum replaces the leader, so ties keep the lower index and an all-zero table
     * reports index 0.
     */
    public static final void showStats(int reportRecord) {
        int genreId = 0;
        int max = 0;
        for (int i = 0; i < 10; i++) {
            int score = 0;
            for (int j = 0; j < 7; j++) {
                score += genreStats[i * 7 + j];
            }
            if (score > max) {
                max = score;
                genreId = i;
            }
        }
        int distId = 0;
        max = 0;
        for (int i = 0; i < 7; i++) {
            int score = 0;
            for (int j = 0; j < 10; j++) {
                score += genreStats[j * 7 + i];
            }
            if (score > max) {
                max = score;
                distId = i;
            }
        }
        String s = (new StringBuffer()).append(lookupStringId(227)).append("\n\n").toString();
        s = (new StringBuffer()).append((new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(81)).toString()).append(": ").toString()).append(getChannelName(distId)).append("\n\n").toString();
        s = (new StringBuffer()).append((new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(82)).toString()).append(": ").toString()).append(getGenreName(genreId)).append("\n").toString();
        // A negative record shows only the overall leaders. Records whose status is 8 or 9 also skip
        // the per-genre breakdown.
        if (reportRecord >= 0) {
            int reportChannel = filmRecords[2 + reportRecord * 27];
            if (reportChannel >= 0 && reportChannel != 8 && reportChannel != 9) {
                s = (new StringBuffer()).append(s).append("\n").toString();
                s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(57)).toString()).append(":\n\n").toString();
                s = (new StringBuffer()).append((new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(124)).toString()).append(": ").toString()).append(getChannelName(reportChannel)).append("\n").toString();
                // Each genre is listed once, even if several entries of the record share it.
                int[] seen = new int[10];
                for (int i = 0; i < 10; i++) {
                    int entryGenre = filmRecords[7 + (0 + i * 2) + reportRecord * 27];
                    if (entryGenre >= 0 && seen[entryGenre] < 1) {
                        seen[entryGenre]++;
                        s = (new StringBuffer()).append(s).append(getGenreName(entryGenre)).toString();
                        // The shown percentage is 100 minus the popularity, so a popularity of 30
                        // prints as 70%.
                        s = (new StringBuffer()).append((new StringBuffer()).append(s).append(" = ").toString()).append(100 - genreStats[entryGenre * 7 + reportChannel]).toString();
                        s = (new StringBuffer()).append(s).append("%\n").toString();
                    }
                }
            }
        }
        addLogEntry(lookupStringId(226), s, -1);
    }


    public static final int estimateProfit(int recordIndex, int channelIndex) {
        return computeProfit(recordIndex, channelIndex, false, true);
    }


    /**
     * Each history record holds 27 ints. Word 0 is the quality, word 1 the title and word 2 the
     * status (8 is finished, 9 is fresh). Words 7+2i and 8+2i hold the genre and rating of entry
     * i. When neutralMarket is set, a neutral popularity of 50 is used instead of the table, so no market
     * data affects the estimate.
     */
    public static final int computeProfit(int filmRecord, int releaseChannel, boolean applyToMarket, boolean neutralMarket) {
        int profit = 0;
        int quality = filmRecords[0 + filmRecord * 27];
        int filled = 0;
        for (int i = 0; i < 10; i++) {
            if (filmRecords[7 + (0 + i * 2) + filmRecord * 27] >= 0) {
                filled++;
            }
        }

        if (quality < 1) {
            quality = 1;
        }
        // Returns nothing unless the record has at least the channel's minimum entry count (limit
        // word 0) and at least its minimum quality (limit word 2).
        if (filled < slotLimits[releaseChannel * 3 + 0] || quality < slotLimits[releaseChannel * 3 + 2]) {
            return 0;
        }
        int minScenes = slotLimits[releaseChannel * 3 + 0];
        for (int i = 0; i < 10; i++) {
            int genre = filmRecords[7 + (0 + i * 2) + filmRecord * 27];
            int entryRating = filmRecords[7 + (1 + i * 2) + filmRecord * 27];
            if (genre >= 0 && genre < 10) {
                int stat;
                if (neutralMarket) {
                    stat = 50;
                } else {
                    stat = genreStats[genre * 7 + releaseChannel];
                }
                if (stat < 1) {
                    stat = 1;
                }
                if (stat > 100) {
                    stat = 100;
                }
                int countedScenes = filled;
                if (filled > minScenes + 2) {
                    countedScenes = minScenes + 2;
                }
                // Worked example with minScenes 3, filled 4, rating 60, limit word 2 of 5 and
                // popularity 50: (50 + 4*350 + 60*100 + 100*2) * 50 / 100 = 3825 for that entry.
                // Filled entries beyond minScenes+2 add nothing further.
                profit += ((50 + countedScenes * 350) + entryRating * 100 + 100 * (slotLimits[releaseChannel * 3 + 2] / 2)) * stat / 100;
            }
        }

        // Profit above the channel cap counts only a quarter. For example, a cap of 10000 and a raw
        // profit of 14000 yield 11000.
        int limit = slotLimits[releaseChannel * 3 + 1];
        if (profit > limit) {
            profit = limit + (profit - limit) / 4;
        }
        // The real payout changes the market. Each released genre adds 2 to 17 random cells and
        // takes 2 from its own row and from the channel's column. Afterwards every cell is clamped to
        // 1..99.
        if (applyToMarket) {
            for (int i = 0; i < 10; i++) {
                int genre = filmRecords[7 + (0 + i * 2) + filmRecord * 27];
                if (genre >= 0) {
                    for (int j = 0; j < 17; j++) {
                        genreStats[randomInt(70)] += 2;
                    }
                    for (int j = 0; j < 7; j++) {
                        genreStats[genre * 7 + j] -= 2;
                    }
                    for (int j = 0; j < 10; j++) {
                        genreStats[j * 7 + releaseChannel] -= 2;
                    }
                }
            }
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 7; j++) {
                    int val = genreStats[i * 7 + j];
                    if (val < 1) {
                        val = 1;
                    }
                    if (val > 99) {
                        val = 99;
                    }
                    genreStats[i * 7 + j] = val;
                }
            }
        }
        return profit;
    }


    public static final void clearScene(int idx) {
        for (int i = 0; i < 7; i++) {
            sceneData[idx * 7 + i] = -1;
        }
    }


    public static final void resetProduction() {
        ratingSum = 0;
        maxRatingSum = 0;
        currentScene = -1;
        castPosition = -1;
        filmInProgress = false;
        for (int i = 0; i < 10; i++) {
            clearScene(i);
        }
    }


    /**
     * Finds the first of the four newest records that is not finished (status 8) and shifts the
     * records before it one place older, overwriting it. Record 0 is then blanked and marked fresh
     * (status 9).
     */
    public static final void shiftHistory() {
        int base = 4;
        for (int i = 0; i < 4; i++) {
            if (filmRecords[2 + i * 27] != 8) {
                base = i;
                break;
            }
        }

        for (int e = base; e > 0; e--) {
            for (int d = 0; d < 27; d++) {
                filmRecords[d + e * 27] = filmRecords[d + (e - 1) * 27];
            }
        }
        for (int i = 0; i < 27; i++) {
            filmRecords[i] = -1;
        }
        filmRecords[2] = 9;
    }


    public static final void beginScene() {
        if (currentScene >= 0 && sceneStarted[currentScene]) {
            activateRoom(sceneData[currentScene * 7 + 0]);
            refreshStaffUnits();
        }
        shootingStep = 0;
        autoPlaying = false;
    }


    /**
     * Each card can add at most 475 quality points. Worked example: four cards worth 950 out of
     * 1900 give 50 + 4*2 = 58. With a computeQuality of 70, the result is (58*2 + 70) / 3 = 62,
     * capped at 100.
     */
    public static final int rateSlot(int sceneIndex) {
        int sceneRoom = sceneData[sceneIndex * 7 + 0];
        int cardQuality = 0;
        int maxQuality = 0;
        int count = 0;
        int ratedGenre = sceneData[sceneIndex * 7 + 6];
        for (int j = 2; j <= 5; j++) {
            int[] card = getSlot(sceneData[sceneIndex * 7 + j]);
            if (card == null) {
                continue;
            }
            count++;
            int quality = GameRenderer.getSkill(card, ratedGenre) + (card[9] >> 20 & 0x7f) + (card[10] >> 0 & 0x7f) + 10 + (card[10] >> 23 & 0x7f) + (card[11] >> 14 & 0x7f);
            if (quality < 1) {
                quality = 1;
            }
            cardQuality += quality;
            maxQuality += 475;
        }

        int quality = 100 * cardQuality / maxQuality + count * 2;
        int roomQuality = computeQuality(ratedGenre, sceneRoom);
        int result = (quality * 2 + roomQuality) / 3;
        if (result > 100) {
            result = 100;
        }
        return result;
    }


    public static final void accumulateScore() {
        if (currentScene < 0)
            return;
        lastSceneRating = rateSlot(currentScene);
        lastSceneMaxRating = 100;
        ratingSum += lastSceneRating;
        maxRatingSum += lastSceneMaxRating;
    }


    public static final void releaseScene(boolean sceneShot) {
        if (currentScene < 0)
            return;
        // Room 8 is not marked idle like the other rooms here, so its state word is
        // set back to 1.
        if (sceneData[currentScene * 7 + 0] != 8) {
            markRoomIdle(sceneData[currentScene * 7 + 0]);
        } else {
            roomRecords[sceneData[currentScene * 7 + 0]][2] = 1;
        }
        for (int i = 2; i <= 5; i++) {
            int[] card = getSlot(sceneData[currentScene * 7 + i]);
            if (card == null) {
                continue;
            }
            if (sceneShot) {
                // Bits 14..20 of card[11] rise by 2. They are masked back to 7 bits, so a value
                // above 127 wraps.
                int fameValue = (card[11] >> 14 & 0x7f) + 2;
                card[11] &= ~0x1fc000;
                card[11] |= (fameValue & 0x7f) << 14;
                GameRenderer.raiseSkill(card, sceneData[currentScene * 7 + 6], 1);
            }
            GameRenderer.setAssigned(card, false);
        }

        idleTicks = 0;
    }


    /**
     * Returns the first eligible scene that has already been started. Without one, it returns the last
     * eligible scene, or -1 if none has a positive room, a genre of 0 or more and no rating yet in
     * record 0.
     */
    public static final int findNextSlot() {
        int result = -1;
        for (int i = 0; i < 10; i++) {
            if (sceneData[i * 7 + 0] > 0 && sceneData[i * 7 + 6] >= 0 && filmRecords[7 + (1 + i * 2) + 0] < 0) {
                result = i;
                if (sceneStarted[i]) {
                    return i;
                }
            }
        }
        return result;
    }


    public static final void submitResult() {
        if (currentScene < 0) {
            return;
        }
        // The scene's genre and rating are stored in record 0 before the cards are released,
        // because releaseScene changes card stats that rateSlot reads.
        filmRecords[7 + (0 + currentScene * 2) + 0] = sceneData[currentScene * 7 + 6];
        filmRecords[7 + (1 + currentScene * 2) + 0] = rateSlot(currentScene);
        releaseScene(true);
        currentScene = findNextSlot();
        if (currentScene < 0) {
            ratingSum = 0;
            maxRatingSum = 0;
            int ratedScenes = 0;
            for (int i = 0; i < 10; i++) {
                if (filmRecords[7 + (0 + i * 2) + 0] >= 0) {
                    int sceneRating = filmRecords[7 + (1 + i * 2) + 0];
                    ratingSum += sceneRating;
                    maxRatingSum += 100;
                    ratedScenes++;
                }
            }

            // The final score is the average rating of the rated entries. For example, ratings of
            // 80 and 60 give 140*100/200 = 70. At least the entry just written counts, so the
            // divisor is nonzero.
            ratingSum = 100 * ratingSum / maxRatingSum;
            maxRatingSum = 100;
            filmRecords[0] = ratingSum;
            filmRecords[2] = 8;
            filmRecords[1] = currentFilmCode;
            // The film is finished: the rooms it used (state 8) are built rooms again.
            for (int i = 0; i < roomCount; i++) {
                if (roomRecords[i][2] == 8) {
                    roomRecords[i][2] = 1;
                }
            }
            if (filmForContract) {
                finishSlot();
                filmForContract = false;
            }
            String s = (new StringBuffer()).append(lookupStringId(235)).append("\n").toString();
            s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(282)).toString()).append(": ").toString();
            s = (new StringBuffer()).append(s).append(describeEntry(currentFilmCode)).append("\n").toString();
            s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(267)).toString()).append(": ").toString();
            s = (new StringBuffer()).append(s).append(ratingSum).append("%\n").toString();
            // Using >= lets a later equal score replace the earlier best film.
            if (ratingSum >= bestScore) {
                bestScore = ratingSum;
                bestFilmCode = currentFilmCode;
                bestCount = ratedScenes;
            }
            pushMessage(s);
            claimFlag(421);
            offerFirstContract();
            // finishedFilms advances only once every slot of the record is done. resetProduction then clears all
            // slot assignments.
            finishedFilms++;
            resetProduction();
        } else if (currentScene >= 0 && sceneStarted[currentScene]) {
            beginScene();
        } else if (!paused) {
            showTimedMessage(lookupStringId(303), 3, true);
        }
    }


    public static final void updateShooting() {
        if (!filmInProgress)
            return;
        if (currentScene < 0) {
            showTimedMessage(lookupStringId(302), 3, false);
        } else if (!sceneStarted[currentScene]) {
            if (!paused)
                showTimedMessage(lookupStringId(303), 3, false);
        } else if ((playerUnit[15] & 0x7fffffff) == 82 && playerUnit[4] != 5) {
            showTimedMessage(replaceFirst(lookupStringId(301), "<room>", roomNames[sceneData[currentScene * 7 + 0]]), 3, false);
        } else if (autoPlaying) {
            // Autoplay advances every 5 game ticks. Steps 1..7 spawn effects and drain 4 from the
            // low 7 bits of card[11], floored at 0. Step 8 submits the result. The sound plays on
            // shootingStep 0, 2 and 4.
            if (gameTime % 5 == 0) {
                if ((shootingStep & 1) == 0 && shootingStep < 5 && settings[3] == 1) {
                    requestSound(7, 0);
                }
                shootingStep++;
                if (shootingStep < 8) {
                    for (int i = 2; i <= 5; i++) {
                        int[] card = getSlot(sceneData[currentScene * 7 + i]);
                        if (card != null) {
                            spawnRandomUnit(card[0], card[1], 0, randomInt(4) + 10);
                            int orig = card[11] >> 0 & 0x7f;
                            int dec = orig - 4;
                            if (dec < 0) {
                                dec = 0;
                            }
                            if (dec > 100) {
                                dec = 100;
                            }
                            card[11] &= ~0x7f;
                            card[11] |= (dec & 0x7f) << 0;
                        }
                    }

                } else {
                    submitResult();
                    autoPlaying = false;
                    resetSelection();
                }
            }
        } else if (isReadyToFinish()) {
            autoPlaying = true;
            accumulateScore();
        }
    }


    public static final boolean isCastInRoom() {
        for (int i = 2; i <= 5; i++) {
            int[] card = getSlot(sceneData[currentScene * 7 + i]);
            if (card != null && card[21] != sceneData[currentScene * 7 + 0]) {
                return false;
            }
        }

        return true;
    }


    /**
     * idleTicks counts only calls made while a slot is selected, so at least 10 such calls must
     * pass. Every card must then have state 5 and stand in the scene's room.
     */
    public static final boolean isReadyToFinish() {
        if (currentScene < 0) {
            return false;
        }
        if (++idleTicks < 10) {
            return false;
        }
        for (int i = 2; i <= 5; i++) {
            int[] card = getSlot(sceneData[currentScene * 7 + i]);
            if (card != null && (card[4] != 5 || card[21] != sceneData[currentScene * 7 + 0])) {
                return false;
            }
        }

        return true;
    }


    public static final int computeHireFee(int[] actorRecord) {
        // playerUnit is the player rather than staff for hire and is worth nothing.
        if (actorRecord == playerUnit) {
            return 0;
        }
        int val = 100;
        val += (actorRecord[9] >> 20 & 0x7f) * 10 + (actorRecord[10] >> 0 & 0x7f) * 10 + (actorRecord[11] >> 14 & 0x7f) * 15;
        for (int i = 0; i < 10; i++) {
            val += GameRenderer.getSkill(actorRecord, i) * 5;
        }
        return val;
    }


    /**
     * Each built room of type 2..6 or 8 costs 1% of its room price plus 5000. For type 3 that is
     * (20000+5000)/100 = 250 per finance tick.
     */
    public static final int computeRoomUpkeep() {
        int upkeepTotal = 0;
        for (int i = 0; i < roomCount; i++) {
            if (roomRecords[i][2] == 0) {
                continue;
            }
            switch (i) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                upkeepTotal = upkeepTotal + roomPrices[i] + 5000;
                break;
            case 7:
            default:
                break;
            }
        }

        upkeepTotal = 1 * upkeepTotal / 100;
        return upkeepTotal;
    }


    /**
     * Each active unit contributes 3% of the 16-bit field at bits 7..22 of word 10. A value of
     * 1000 gives 30.
     */
    public static final int computeWages() {
        int wageTotal = 0;
        for (int i = 0; i < 25; i++) {
            int uid = activeIndices[i];
            int[] unit = getSlot(uid);
            if (unit != null) {
                int hireFee = unit[10] >> 7 & 0xffff;
                wageTotal += 3 * hireFee / 100;
            }
        }

        return wageTotal;
    }


    /**
     * This is positive only when cash is negative: 10% of the debt, so -2000 gives 200. The caller
     * adds it to the amount passed to spendCash.
     */
    public static final int computeDebtInterest() {
        int interest = 0;
        interest = 10 * (0 - cash) / 100;
        return interest;
    }


    public static final void updateFinance() {
        // Finances settle once every 300 game ticks.
        if (gameTime % 300 != 0) {
            return;
        }
        int dailyCosts = computeRoomUpkeep() + computeWages();
        // The film in production adds the day's upkeep and wages to its production cost.
        if (filmInProgress) {
            filmRecords[3] += dailyCosts;
        }
        if (cash < 0) {
            dailyCosts += computeDebtInterest();
        }
        spendCash(dailyCosts);
        // A warning appears below 50 cash. Below -5000 the loss dialog also opens.
        if (cash < 50) {
            String s = (new StringBuffer()).append(lookupStringId(229)).append("\n").toString();
            s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(112)).toString()).append(": ").toString();
            s = (new StringBuffer()).append(s).append(dailyCosts).append("$\n").toString();
            s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(3)).toString()).append(": ").toString();
            s = (new StringBuffer()).append(s).append(cash).append("$").toString();
            showTimedMessage(s, 0, false);
            if (cash < -5000) {
                if (settings[3] == 1) {
                    SoundManager.play(20);
                }
                openScreen(12, 312, 0, false);
            }
        }
    }


    public final void updateChart() {
        // The chart runs at tick 150 of every 9000-tick cycle, but not on the very first one.
        if (gameTime % 9000 != 150 || gameTime <= 150) {
            return;
        }
        if (bestScore >= 1) {
            chartQuality = bestScore;
            if (forceFilmOfYear) {
                chartRank = 1;
                forceFilmOfYear = false;
            } else if (bestScore >= 98 && bestCount >= 3) {
                if (bestScore >= 100) {
                    chartRank = 1;
                } else {
                    chartRank = 1 + randomInt(100 - (bestScore - 1));
                }
            } else {
                int chartPlace = 50 - bestScore / 2 + randomInt(10);
                if (chartPlace < 2) {
                    chartPlace = 2;
                }
                if (chartPlace > 60) {
                    chartPlace = 60;
                }
                chartRank = chartPlace;
            }
            if (chartRank == 1 && settings[3] == 1) {
                SoundManager.play(19);
            }
            openScreen(12, 311, 0, false);
        }
    }


    public static final void runRandomEvents() {
        // Events start after tick 5100 and roll every 300 ticks. Each of the six fires
        // independently when randomInt(chance) returns 0, so smaller entries in eventChances fire
        // more often.
        if (gameTime < 5100 || gameTime % 300 != 0) {
            return;
        }
        // Resetting the index lets pickRandomActor choose a card at most once per roll, because it
        // draws only while the index is negative.
        randomStaffIndex = -1;
        for (int i = 0; i < 6; i++) {
            int chance = eventChances[i];
            if (randomInt(chance) == 0) {
                runEvent(i);
            }
        }
    }


    public static final int[] pickRandomActor(String announcement) {
        int[] card = null;
        // A card is drawn only when more than one is active. Index 0 of activeIndices is never
        // chosen.
        if (randomStaffIndex < 0 && staffCount > 1) {
            for (; randomStaffIndex < 0; randomStaffIndex = randomInt(24) + 1) {
                ;
            }
            int cardId = activeIndices[randomStaffIndex];
            card = getSlot(cardId);
            if (card != null) {
                pushMessage(replaceFirst(announcement, "<name>", buildFullName(card[9] >> 1 & 0xfff)));
            }
        }
        return card;
    }


    public static final void runEvent(int event) {
        switch (event) {
        case 0:
            int genre = randomInt(10);
            int dist = randomInt(7);
            String s = replaceFirst(lookupStringId(140), "<genre>", getGenreName(genre));
            s = replaceFirst(s, "<dist>", getChannelName(dist));
            for (int i = 0; i < genreStats.length; i++) {
                int d = genreStats[i] + (2 + randomInt(5));
                if (d < 0) {
                    d = 0;
                }
                genreStats[i] = d;
            }

            for (int i = 0; i < 7; i++) {
                int d = genreStats[genre * 7 + i] - (20 + randomInt(20));
                if (d < 0) {
                    d = 0;
                }
                genreStats[genre * 7 + i] = d;
            }

            for (int i = 0; i < 10; i++) {
                int d = genreStats[i * 7 + dist] - (20 + randomInt(20));
                if (d < 0) {
                    d = 0;
                }
                genreStats[i * 7 + dist] = d;
            }

            pushMessage(s);
            break;

        case 1:
            // The tax is cleared only while building 2 exists.
            if (tax > 0 && roomRecords[2][2] != 0) {
                pushMessage(lookupStringId(138));
                tax = 0;
            }
            break;

        case 2:
            int[] card = pickRandomActor(lookupStringId(137));
            if (card != null) {
                // These masks set three 7-bit fields to 100: bits 13..19 of word 9, bits 0..6 of
                // word 11 and bits 23..29 of word 10.
                card[9] &= ~0xfe000;
                card[9] |= 0xc8000;
                card[11] &= ~0x7f;
                card[11] |= 0x64;
                card[10] &= 0xc07fffff;
                card[10] |= 0x32000000;
            }
            break;

        case 3:
            card = pickRandomActor(lookupStringId(136));
            if (card != null) {
                // These are the same three fields as the previous case, each set to 20.
                card[9] &= ~0xfe000;
                card[9] |= 0x28000;
                card[11] &= ~0x7f;
                card[11] |= 0x14;
                card[10] &= 0xc07fffff;
                card[10] |= 0xa000000;
            }
            break;

        case 4:
            for (int i = 0; i < genreStats.length; i++) {
                int d = genreStats[i] - (2 + randomInt(5));
                if (d < 0) {
                    d = 0;
                }
                genreStats[i] = d;
            }

            genre = randomInt(10);
            dist = randomInt(7);
            s = replaceFirst(lookupStringId(139), "<genre>", getGenreName(genre));
            s = replaceFirst(s, "<dist>", getChannelName(dist));
            for (int i = 0; i < 7; i++) {
                int d = genreStats[genre * 7 + i] + (20 + randomInt(20));
                if (d > 100) {
                    d = 100;
                }
                genreStats[genre * 7 + i] = d;
            }

            for (int i = 0; i < 10; i++) {
                int d = genreStats[i * 7 + dist] + (20 + randomInt(20));
                if (d > 100) {
                    d = 100;
                }
                genreStats[i * 7 + dist] = d;
            }

            pushMessage(s);
            break;

        case 5:
            boolean any = false;
            // This checks that at least one flag is set, so the retry loop below terminates.
            // Exactly one set flag is cleared.
            for (int i = 0; i < ownedSets.length; i++) {
                if (ownedSets[i] || any) {
                    any = true;
                }
            }

            if (!any) {
                break;
            }
            do {
                genre = randomInt(10);
            } while (!ownedSets[genre]);
            pushMessage(replaceFirst(lookupStringId(141), "<set>", String.valueOf(getGenreName(genre))));
            ownedSets[genre] = false;
            break;
        }
    }


    public static void applyCommand(int elementKind, int elementFirst, int elementSecond, int elementThird, int[] cmds,
            int cmdsOffset) {
        int[] args;
        switch (elementKind) {
            case 102: {
                // The price is the full listed amount, and upkeep is 1% of it. For a price of
                // 2500, upkeep is 25.
                int price = roomPrices[currentBuilding] * 100 / 100;
                int upkeep = roomPrices[currentBuilding] * 1 / 100;
                addTextBlock(lookupStringId(62) + "\n" + lookupStringId(353) + ": " + roomNames[currentBuilding]
                        + "\n" + lookupStringId(112) + ": " + price + "$\n" + lookupStringId(350)
                        + ": " + upkeep + "$", fonts[1]);
                break;
            }
            case 103: {
                // regenerate the candidates once the timer passes the next refresh point
                if (gameTime > nextCandidateRefresh) {
                    // The next regeneration happens 150 time units later. Until then, reopening
                    // this menu re-lists the same candidateRows entries without rerolling them.
                    nextCandidateRefresh = gameTime + 150;
                    // With no best score there are no candidates, and the menu falls through to
                    // the empty-list entry 25/310.
                    if (bestScore > 0) {
                        candidateCount = randomInt(4) + 2;
                        // Keeps staffCount + candidateCount below 25. For example, with
                        // staffCount 22 and 5 rows drawn, candidateCount becomes 2. If
                        // staffCount is 25 or more the value goes negative, and the next check
                        // clamps it to 0.
                        if (staffCount + candidateCount >= 25) {
                            candidateCount = 24 - staffCount;
                        }

                        if (candidateCount < 0) {
                            candidateCount = 0;
                        }

                    } else {
                        candidateCount = 0;
                    }

                    for (int i = 0; i < candidateRows.length; i++) {
                        resetSlot(candidateRows[i]);
                    }

                    // candidateCount is at most 5, so it never exceeds the 6 rows of candidateRows. All
                    // rows are reset first so that stale candidates do not survive.
                    for (int i = 0; i < candidateCount; i++) {
                        int[] candidateRecord = candidateRows[i];
                        candidateRecord[3] = 2;
                        int flags = randomInt(2);
                        // Forcing the flag to the slot index guarantees that when at least two
                        // slots are generated, one of each kind appears.
                        if (i < 2) {
                            flags = i;
                        }

                        int fameDraw = randomInt(5 + bestScore);

                        // About 10 in 128 draws get an extra fame boost, scaled by bestScore.
                        if ((randomPositive() & 0x7f) < 10) {
                            fameDraw += randomInt(bestScore + 1) + 5;
                        }

                        // values are packed into bit fields of the record
                        int candidateFame = 90 < (fameDraw > 0 ? fameDraw : 0) ? 90 : fameDraw > 0 ? fameDraw : 0;
                        candidateRecord[11] &= ~0x1fc000;
                        candidateRecord[11] |= (candidateFame & 0x7f) << 14;

                        // Each arm of this clamp calls randomInt again, so the value that is
                        // tested and the value that is stored are separate draws. The result is
                        // still always between 0 and 90.
                        int candidateTalent = 90 < (randomInt(20) + candidateFame > 0 ? randomInt(20) + candidateFame : 0) ? 90
                                : randomInt(20) + candidateFame > 0 ? randomInt(20) + candidateFame : 0;
                        // The mask 0xf80fffff clears bits 20..26, matching the 7-bit talent
                        // field shifted by 20.
                        candidateRecord[9] &= 0xf80fffff;
                        candidateRecord[9] |= (candidateTalent & 0x7f) << 20;

                        // As with talent, every reference draws a fresh random number, so the
                        // stored appeal is not the value that was compared against 90 or 0. It
                        // stays within 0..90 and fits the 7-bit field at bits 0..6 of word 10.
                        int candidateAppeal = 90 < (randomInt(20 + candidateFame) > 0 ? randomInt(20 + candidateFame) : 0) ? 90
                                : randomInt(20 + candidateFame) > 0 ? randomInt(20 + candidateFame) : 0;
                        candidateRecord[10] &= ~0x7f;
                        candidateRecord[10] |= (candidateAppeal & 0x7f) << 0;

                        int bonus = randomInt(6) * 2;
                        if (flags == 1) {
                            candidateRecord[5] = 6;
                            candidateRecord[6] = 15 + bonus;
                        } else {
                            candidateRecord[5] = 10 + randomInt(2) + 0;
                            candidateRecord[6] = 16 + bonus;
                        }

                        for (int j = 0; j < MAX_GENRES; j++) {
                            int rating = randomInt(5 + (candidateFame / 2));

                            // Ratings below 5 are zeroed, so most genres start unrated unless
                            // candidateFame is high.
                            if (rating < 5) {
                                rating = 0;
                            }

                            GameRenderer.setSkill(candidateRecord, j, rating);
                        }

                        // The loop runs candidateFame/20 + 3 times, overwriting random genres with
                        // higher ratings. For example, candidateFame 45 gives 5 overwrites. The same
                        // genre may be hit more than once.
                        for (int j = candidateFame / 20 + 2; j >= 0; j--) {
                            GameRenderer.setSkill(candidateRecord, randomInt(MAX_GENRES), 10 + randomInt(20 + (candidateFame / 2)));
                        }

                        // Bit 0 of word 9 is the flag also read by cases 105 and 146. Only 0 or 1
                        // is kept here.
                        candidateRecord[9] &= ~1;
                        candidateRecord[9] |= (flags & 1) << 0;
                        // The code is chosen from the flag, so the flag must be stored before or
                        // alongside it. The flag for the first two slots is forced to 0 and 1.
                        int code = pickUniqueCode(flags);
                        // Bits 1..12 of word 9 hold a 12-bit code. Every reader extracts it with
                        // (x >> 1 & 0xfff) and passes it to buildFullName, so moving this field
                        // would break all name labels.
                        candidateRecord[9] &= ~0x1ffe;
                        candidateRecord[9] |= (code & 0xfff) << 1;
                        int v = 25 + randomInt(50);
                        // The mask 0xc07fffff clears bits 23..29 for a value in 25..74, which
                        // always fits in 7 bits.
                        candidateRecord[10] &= 0xc07fffff;
                        candidateRecord[10] |= (v & 0x7f) << 23;
                        v = 25 + randomInt(50);
                        candidateRecord[11] &= ~0x7f;
                        candidateRecord[11] |= (v & 0x7f) << 0;
                        v = 25 + randomInt(50);
                        candidateRecord[9] &= ~0xfe000;
                        candidateRecord[9] |= (v & 0x7f) << 13;
                        // The record is evaluated only after every other field is written, because
                        // computeHireFee reads the finished record. Its result goes in bits 7..22 of
                        // word 10, which case 161 reads back as the cash figure.
                        v = computeHireFee(candidateRecord);
                        // ~0x7fff80 clears bits 7..22, the 16-bit field. A value above 0xffff
                        // would be truncated by the mask.
                        candidateRecord[10] &= ~0x7fff80;
                        candidateRecord[10] |= (v & 0xffff) << 7;
                    }
                }

                if (candidateCount > 0) {
                    for (int i = 0; i < candidateCount; i++) {
                        setLabel(512 + i, buildFullName(candidateRows[i][9] >> 1 & 0xfff));
                        args = new int[] { 4195938, ((512 + i) << 16) | (candidateRows[i][6] << 8) | 0, 0, 0 | i };

                        commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                    }

                    break;
                }

                args = new int[] { 25, 310 };
                commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);

                break;
            }
            case 104: {
                int sceneGenre = -1;

                if (currentScene >= 0) {
                    // Each slot takes 7 ints in sceneData: [0] is the building, [2..5] the four
                    // cast unit indices, [6] the genre. sceneData holds 10 slots.
                    sceneGenre = sceneData[(currentScene * 7) + 6];
                }

                // Two identical passes decide the state for each entry. The first pass lists
                // state-1 entries and the second lists state-2 ones, so disabled and enabled rows
                // stay grouped. The state logic must stay identical in both loops.
                for (int i = 0; i < 25; i++) {
                    if (activeIndices[i] >= 0) {
                        int staffIndex = activeIndices[i];
                        int[] staffRecord = ManagerEngine.unitRecords[staffIndex];
                        int state = 1;

                        // Outside the producer role, every entry is state 2. In the producer role,
                        // an entry also needs a skill of at least 1 in the scene's genre field.
                        if ((elementSecond != ROLE_PRODUCER) || (sceneGenre < 0) || GameRenderer.getSkill(staffRecord, sceneGenre) >= 1) {
                            state = 2;
                        }

                        if (elementSecond == ROLE_PRODUCER) {
                            for (int j = 0; j < 4; j++) {
                                int castIndex = sceneData[(currentScene * 7) + (2 + j)];

                                // A member already assigned to another cast position of the same
                                // scene is forced back to state 1, which prevents duplicate
                                // assignment. The member's own position is exempt.
                                if ((castPosition != j) && (castIndex == staffIndex)) {
                                    state = 1;
                                }
                            }
                        }

                        if (state == 1) {
                            args = new int[] { 0 | (state << 21) | 0 | (elementFirst << 4) | 2,
                                    ((512 + i) << 16) | (staffRecord[6] << 8) | 0, 0, 0 | staffIndex };

                            commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                            setLabel(512 + i, buildFullName(staffRecord[9] >> 1 & 0xfff));
                        }
                    }
                }

                for (int i = 0; i < 25; i++) {
                    if (activeIndices[i] >= 0) {
                        int staffIndex = activeIndices[i];
                        int[] staffRecord = ManagerEngine.unitRecords[staffIndex];
                        int state = 1;

                        if ((elementSecond != ROLE_PRODUCER) || (sceneGenre < 0) || GameRenderer.getSkill(staffRecord, sceneGenre) >= 1) {
                            state = 2;
                        }

                        if (elementSecond == ROLE_PRODUCER) {
                            for (int j = 0; j < 4; j++) {
                                int castIndex = sceneData[(currentScene * 7) + (2 + j)];

                                if ((castPosition != j) && (castIndex == staffIndex)) {
                                    state = 1;
                                }
                            }
                        }

                        if (state == 2) {
                            args = new int[] { 0 | (state << 21) | 0 | (elementFirst << 4) | 2,
                                    ((512 + i) << 16) | (staffRecord[6] << 8) | 0, 0, 0 | staffIndex };

                            commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                            setLabel(512 + i, buildFullName(staffRecord[9] >> 1 & 0xfff));
                        }
                    }
                }

                // Only the producer variant gets the extra trailing command.
                if (elementSecond == ROLE_PRODUCER) {
                    args = new int[] { 0x400000 | (elementFirst << 4) | 2, 20264706, 0, 130 };

                    commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                }

                break;
            }
            case 105:
                detailsUnit = selectUnit(elementFirst, elementSecond);
                clipWidth = clipRight - clipLeft;

                wrapIfRequired(buildFullName(detailsUnit[9] >> 1 & 0xfff), fonts[0], clipWidth, 0);

                widestLabelWidth = 0;
                defaultFont = fonts[1];

                measureLabel(lookupStringId(365) + ":");
                measureLabel(lookupStringId(189) + ":");
                measureLabel(lookupStringId(220) + ":");

                if ((detailsUnit[9] >> 0 & 1) == 0) {
                    measureLabel(lookupStringId(400) + ":");
                } else {
                    measureLabel(lookupStringId(399) + ":");
                }

                measureLabel(lookupStringId(142) + ":");
                measureLabel(lookupStringId(230) + ":");
                measureLabel(lookupStringId(223) + ":");
                measureLabel(lookupStringId(130) + ":");

                // labelColumnWidth keeps the width of the widest label, so drawPage can place the stat
                // bars to the right of the label column.
                labelColumnWidth = widestLabelWidth;

                for (int j = 0; j < MAX_GENRES; j++) {
                    genreOrder[j] = j;
                }

                // When flag 0x10 is set, genreOrder is bubble-sorted so that genres with higher
                // ratings come first. Equal ratings keep their order.
                if ((elementThird & 0x10) != 0) {
                    boolean swapped = true;

                    while (swapped) {
                        swapped = false;

                        for (int j = 0; j < 9; j++) {
                            if (GameRenderer.getSkill(detailsUnit, genreOrder[j]) < GameRenderer.getSkill(detailsUnit,
                                    genreOrder[j + 1])) {
                                int temp = genreOrder[j];
                                genreOrder[j] = genreOrder[j + 1];
                                genreOrder[j + 1] = temp;
                                swapped = true;
                            }
                        }
                    }
                }

                break;
            case 106:
                setLabel(elementThird, buildFullName(selectUnit(elementFirst, elementSecond)[9] >> 1 & 0xfff));

                break;
            case 111: {
                int count = 0;
                int lastListedTime = -1;

                // list the log entries in ascending order of their times
                for (int i = 0; i < 10; i++) {
                    // If no larger time remains, nextListedTime stays at MAX_VALUE. Later passes then
                    // match nothing unless an entry's time equals MAX_VALUE.
                    int nextListedTime = Integer.MAX_VALUE;

                    for (int j = 0; j < 10; j++) {
                        int entryTime = messageTimes[j];

                        // messageLog holds pairs: the even index is the presence marker and the odd
                        // index is the text shown.
                        if ((messageLog[j * 2] != null) && (entryTime > lastListedTime) && (entryTime < nextListedTime)) {
                            nextListedTime = entryTime;
                        }
                    }

                    lastListedTime = nextListedTime;

                    for (int j = 0; j < 10; j++) {
                        if ((messageLog[j * 2] != null) && (lastListedTime == messageTimes[j])) {
                            setLabel(512 + j, messageLog[j * 2 + 1]);
                            args = new int[] { 0x400000 | (elementFirst << 4) | 2,
                                    (512 + j) << 16 | 0x3700 | 0x2a,
                                    0, 0 | j };

                            commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                            count++;
                        }
                    }
                }

                // An empty log still produces one placeholder entry.
                if (count == 0) {
                    args = new int[] { 25, 313 };
                    commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                }

                break;
            }
            case 114:
                for (int i = 9; i >= 0; i--) {
                    // A slot is listed only when it has a building id above 0 and a genre of 0 or
                    // more. The loop runs from 9 down, since insertCommands places
                    // each new command at the same offset, so the final order comes out reversed.
                    if ((sceneData[(i * 7) + 0] > 0) && (sceneData[(i * 7) + 6] >= 0)) {
                        int sceneRoom = sceneData[(i * 7) + 0];
                        int genre = sceneData[(i * 7) + 6];

                        setLabel(512 + i, lookupStringId(369) + " " + (i + 1) + ": "
                                + roomNames[sceneRoom] + ", " + getGenreName(genre));

                        args = new int[] { 0x400000 | (elementFirst << 4) | 2,
                                (512 + i) << 16 | 0x3700 | 0x1c,
                                0, 0 | i };

                        commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                    }
                }

                break;
            case 115: {
                int genre = sceneData[(currentScene * 7) + 6];

                if (genre >= 0) {
                    setLabel(512, lookupStringId(152) + ": " + getGenreName(genre));
                } else {
                    setLabel(512, getGenreName(genre));
                }

                int sceneRoom = sceneData[(currentScene * 7) + 0];

                if (sceneRoom >= 0) {
                    setLabel(513, lookupStringId(353) + ": " + roomNames[sceneRoom]);
                } else {
                    setLabel(513, lookupStringId(318));
                }

                for (int i = 0; i < 4; i++) {
                    String label;

                    int staffIndex = sceneData[(currentScene * 7) + (2 + i)];

                    if (staffIndex >= 0) {
                        int[] staffRecord = unitRecords[staffIndex];
                        label = lookupStringId(4) + ": " + buildFullName(staffRecord[9] >> 1 & 0xfff);
                    } else {
                        label = lookupStringId(309);
                    }

                    setLabel(514 + i, label);
                }

                setLabel(575, lookupStringId(369) + " " + (currentScene + 1));

                break;
            }
            case 116: {
                // These are pairs of building type and string id. Only building types whose grid
                // column 2 is non-zero are offered.
                int[] roomChoices = { 8, 364, 1, 360, 7, 359, 2, 358, 3, 361, 4, 363, 5, 362, 6, 354 };

                for (int i = roomChoices.length / 2 - 1; i >= 0; i--) {
                    int buildingType = roomChoices[(i * 2) + 0];

                    if (roomRecords[buildingType][2] != 0) {
                        int quality = computeQuality(sceneData[(currentScene * 7) + 6], buildingType);
                        int castSize = roomCastSize(buildingType);

                        setLabel(elementFirst + i,
                                lookupStringId(roomChoices[(i * 2) + 1]) + " (" + quality + "%, " + castSize + " "
                                + lookupStringId(6) + ")");
                        args = new int[] { 4196290,
                                (elementFirst + i) << 16 | 0x3700 | 0x13,
                                0, 0 | buildingType };

                        commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                    }
                }

                break;
            }
            case 117: {
                // These are triples of genre number, string id and frame. The loop index i is used
                // as the genre field index when skilled records are counted, so the table order
                // must match the field order.
                int[] genreChoices = { 0, 162, 53, 1, 161, 54, 2, 160, 55, 3, 157, 56, 4, 156, 57, 5, 154, 58, 6, 159,
                        59, 7, 153, 60, 8, 158, 61, 9, 155, 62 };

                // first pass adds the disabled entries, second pass the enabled ones
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = genreChoices.length / 3 - 1; i >= 0; i--) {
                        int offeredGenre = genreChoices[i * 3];
                        int frame = genreChoices[i * 3 + 2];
                        int building = sceneData[(currentScene * 7) + 0];
                        boolean usable = false;

                        // A genre entry is shown only if it has a non-zero quality for at least
                        // one of building types 1..7.
                        for (int j = 1; j < 8; j++) {
                            if (computeQuality(offeredGenre, j) > 0) {
                                usable = true;
                            }
                        }

                        if (usable) {
                            if (building >= 0) {
                                int quality = computeQuality(offeredGenre, building);
                                setLabel(elementFirst + i, lookupStringId(genreChoices[i * 3 + 1]) + " (" + quality + "%)");
                            } else {
                                setLabel(elementFirst + i, lookupStringId(genreChoices[i * 3 + 1]));
                            }

                            int skilled = 0;

                            for (int j = 0; j < 25; j++) {
                                int[] record = getSlot(activeIndices[j]);

                                if (record != null && GameRenderer.getSkill(record, i) >= 1) {
                                    skilled++;
                                }
                            }

                            boolean enabled = true;

                            switch (i) {
                                case 0:
                                case 1:
                                case 6:
                                    break;
                                // Index 5 needs at least 4 skilled records. It falls through into
                                // the general rule of at least 2, which is then redundant for it.
                                // Indices 0, 1 and 6 are always enabled.
                                case 5:
                                    if (skilled < 4) {
                                        enabled = false;
                                    }
                                    // falls through
                                default:
                                    if (skilled < 2) {
                                        enabled = false;
                                    }
                                    break;
                            }

                            int state = enabled ? 2 : 1;

                            // Adds the entry only in its own pass: disabled entries in pass 0,
                            // enabled ones in pass 1.
                            if ((pass == 1) == enabled) {
                                args = new int[] { 0 | (state << 21) | 0 | 0x7b0 | 2,
                                        (elementFirst + i) << 16 | 0x3700 | frame << 0, 0, 0 | offeredGenre };

                                commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                            }
                        }
                    }
                }

                break;
            }
            case 118: {
                int amount = 0;

                // Levels other than 1 and 2 leave the amount at 0.
                if (roomRecords[currentBuilding][5] == 1) {
                    amount = 4000;
                }

                if (roomRecords[currentBuilding][5] == 2) {
                    amount = 10000;
                }

                addTextBlock(lookupStringId(76) + "\n" + lookupStringId(353) + ": " + roomNames[currentBuilding]
                        + "\n" + lookupStringId(112) + ": " + amount, fonts[1]);

                break;
            }
            case 119: {
                int amount = 0;

                // Levels other than 2 and 3 leave the amount at 0.
                if (roomRecords[currentBuilding][5] == 2) {
                    amount = 2000;
                }

                if (roomRecords[currentBuilding][5] == 3) {
                    amount = 5000;
                }

                addTextBlock(lookupStringId(67) + "\n" + lookupStringId(353) + ": " + roomNames[currentBuilding]
                        + "\n" + lookupStringId(147) + ": " + amount + "$", fonts[1]);

                break;
            }
            case 121: {
                String s;

                if (filmInProgress && sceneCount > 0) {
                    int filmed = 0;

                    for (int i = 0; i < 10; i++) {
                        if (sceneData[(i * 7) + 0] > 0 && sceneData[(i * 7) + 6] >= 0
                                && filmRecords[7 + (1 + i * 2) + 0] >= 0) {
                            filmed++;
                        }
                    }

                    String s1 = describeEntry(currentFilmCode) + "\n" + lookupStringId(234) + ": "
                            + filmed + "/" + sceneCount + "\n" + lookupStringId(267) + ": ";
                    String s2;

                    // Guards the percentage against division by zero. With 3 of 8 done, 3*100/8
                    // shows as 37%.
                    if (maxRatingSum > 0) {
                        s2 = s1 + ratingSum * 100 / maxRatingSum;
                    } else {
                        s2 = s1 + "0";
                    }

                    s = s2 + "%";

                    if (filmForContract && acceptedContract >= 0) {
                        s = s + "\n\n" + lookupStringId(95) + ":\n" + describeSlot(acceptedContract, false) + "\n";
                    }
                } else {
                    s = lookupStringId(317);
                }

                addTextBlock(s, fonts[1]);

                break;
            }
            case 122: {
                int count = 0;

                for (int i = 4; i >= 0; i--) {
                    // filmRecords holds 5 records of 27 ints each, which is 135 in total. Index 2
                    // is the category, and only category 8 is listed.
                    if (filmRecords[2 + i * 27] == 8) {
                        setLabel(512 + i, describeEntry(filmRecords[1 + i * 27]));
                        args = new int[] { 0x400000 | (elementFirst << 4) | 2, (512 + i) << 16 | 0x3700 | 0x18, 0, 0 | i };

                        commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                        count++;
                    }
                }

                if (count == 0) {
                    args = new int[] { 25, 314 };
                    commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                }

                break;
            }
            case 123: {
                String name = buildFullName(selectUnit(elementFirst, elementSecond)[9] >> 1 & 0xfff);

                setLabel(elementThird, lookupStringId(68) + "\n" + lookupStringId(4) + ": " + name);

                break;
            }
            case 124: {
                int entry = filmRecords[1 + currentRelease * 27];
                int progress = filmRecords[0 + currentRelease * 27];
                String s = lookupStringId(282) + ": " + describeEntry(entry) + "\n"
                        + lookupStringId(267) + ": " + progress + "%\n" + lookupStringId(370) + ":\n";

                for (int i = 0; i < 10; i++) {
                    int genre = filmRecords[7 + (0 + i * 2) + currentRelease * 27];
                    int rating = filmRecords[7 + (1 + i * 2) + currentRelease * 27];

                    if (genre >= 0) {
                        s = s + "  " + (i + 1) + " " + getGenreName(genre) + " " + rating + "%\n";
                    }
                }

                setLabel(elementFirst, s);

                break;
            }
            case 125: {
                for (int i = 0; i < 7; i++) {
                    int cost = estimateProfit(currentRelease, i);
                    int total = 0;
                    int counted = 0;

                    if (cost > 0) {
                        for (int j = 0; j < 10; j++) {
                            int filmSceneGenre = filmRecords[7 + (0 + j * 2) + currentRelease * 27];

                            // Only pair values in 0..9 count as genres, since genreStats holds
                            // 10 genres with 7 channels each.
                            if (filmSceneGenre >= 0 && filmSceneGenre < MAX_GENRES) {
                                counted++;
                                total += 100 - genreStats[filmSceneGenre * 7 + i];
                            }
                        }

                        // cost > 0 needs a pair whose genre is 0..9, so counted is at least 1.
                        total /= counted;
                    }

                    // The percentage is clamped to 0..100.
                    int percent = 100 < (total > 0 ? total : 0) ? 100 : total > 0 ? total : 0;

                    setLabel(elementFirst + i, getChannelName(i) + ": " + cost + "$ / " + percent + "%");

                    if (cost > 0) {
                        // Bits 21..22 of the command word hold the entry state. Each menu entry
                        // takes 4 ints after a 2-int header, so entry i is at offset 2 + 4*i.
                        commandBuffer[cmdsOffset + 2 + 4 * i] &= ~0x600000;
                        commandBuffer[cmdsOffset + 2 + 4 * i] |= 0x400000;
                    } else {
                        commandBuffer[cmdsOffset + 2 + 4 * i] &= ~0x600000;
                        commandBuffer[cmdsOffset + 2 + 4 * i] |= 0x200000;
                    }
                }

                break;
            }
            case 126: {
                String s = lookupStringId(378) + ":\n\n";
                int entry = filmRecords[1 + currentRelease * 27];
                int progress = filmRecords[0 + currentRelease * 27];
                int category = filmRecords[2 + currentRelease * 27];
                int spent = filmRecords[3 + currentRelease * 27];
                int earned = filmRecords[4 + currentRelease * 27];
                int share = filmRecords[6 + currentRelease * 27];

                setLabel(elementFirst, s + lookupStringId(282) + ": " + describeEntry(entry) + "\n"
                        + lookupStringId(267) + ": " + progress + "%\n" + lookupStringId(124) + ": "
                        + getChannelName(category) + "\n\n" + lookupStringId(233) + ": " + earned + "$\n"
                        + lookupStringId(228) + ": " + share + "%\n" + lookupStringId(232) + ": "
                        + spent + "$");

                break;
            }
            case 130: {
                // The refund is 60% of the price, plus bonuses for level 2 or higher and level 3
                // or higher. For building 8 it also adds half the value of each owned item. For
                // example, a price of 2500 at level 3 gives 1500 + 2000 + 5000 = 8500.
                int refund = roomPrices[currentBuilding] * 60 / 100;
                short level = roomRecords[currentBuilding][5];

                if (level >= 2) {
                    refund += 2000;
                }

                if (level >= 3) {
                    refund += 5000;
                }

                if (currentBuilding == 8) {
                    for (int i = 0; i < 10; i++) {
                        if (ownedSets[i]) {
                            refund += setPrices[i] / 2;
                        }
                    }
                }

                addTextBlock(lookupStringId(74) + "\n" + lookupStringId(353) + ": " + roomNames[currentBuilding]
                        + "\n" + lookupStringId(147) + ": " + refund + "$", fonts[1]);

                break;
            }
            case 132: {
                boolean allOwned = true;

                for (int i = 0; i < 10; i++) {
                    if (!ownedSets[i]) {
                        allOwned = false;
                    }
                }

                if (allOwned) {
                    args = new int[] { 25, 320 };
                    commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                }

                break;
            }
            case 133:
                setLabel(elementFirst, describeSlot(acceptedContract, false));

                break;
            case 136:
                for (int i = 9; i >= 0; i--) {
                    if (sceneData[(i * 7) + 0] > 0 && sceneData[(i * 7) + 6] >= 0) {
                        int building = sceneData[(i * 7) + 0];
                        int genre = sceneData[(i * 7) + 6];
                        String s = lookupStringId(353) + ": " + roomNames[building] + "\n"
                                + lookupStringId(152) + ": " + getGenreName(genre) + "\n" + lookupStringId(6) + ": ";

                        for (int j = 0; j < 4; j++) {
                            int[] record = getSlot(sceneData[(i * 7) + (2 + j)]);

                            if (record != null) {
                                s = s + "\n" + buildFullName(record[9] >> 1 & 0xfff);
                            }
                        }

                        setLabel(elementFirst + i + 10, lookupStringId(369) + " " + Integer.toString(i + 1));
                        setLabel(elementFirst + i, replaceFirst(lookupStringId(406), "<scene>", Integer.toString(i + 1)));
                        setLabel(elementFirst + i + 20, s);

                        int state = 2;

                        // Filmed scenes are given state 0 instead of 2.
                        if (sceneStarted[i]) {
                            state = 0;
                        }

                        // This inserts two commands, a heading and a detail, ahead of the
                        // selectable entry. It uses three label ranges: elementFirst+i, elementFirst+i+10 and
                        // elementFirst+i+20.
                        args = new int[] { 8, 0x58370000 | elementFirst + i + 10, 25, elementFirst + i + 20,
                                0 | (state << 21) | 0 | 0x910 | 2, (elementFirst + i) << 16 | 0x3700 | 0x20, 0, 0 | i };

                        commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                    }
                }

                break;
            case 140: {
                int index = cmdsOffset + 2;
                int state;

                if (hasRecordStore(2)) {
                    state = 2;
                } else {
                    state = 0;
                }

                commandBuffer[index] &= ~0x600000;
                commandBuffer[index] |= state << 21;

                break;
            }
            case 142: {
                boolean nonePending = true;

                for (int i = 0; i < 10; i++) {
                    if (setDeliveryDays[i] > 0) {
                        nonePending = false;
                    }
                }

                if (nonePending) {
                    args = new int[] { 25, 416 };
                    commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                }

                break;
            }
            case 143:
                pageUnit = selectUnit(elementFirst, elementSecond);

                break;
            case 145: {
                String text = lookupStringId(elementSecond);

                // Message 71 uses 15000 as the cash figure, and all others use 5000. The increase
                // is 10 in both.
                if (elementSecond == 71) {
                    text = replaceFirst(text, "<cash>", Integer.toString(15000));
                    text = replaceFirst(text, "<increase>", Integer.toString(10));
                } else {
                    text = replaceFirst(text, "<cash>", Integer.toString(5000));
                    text = replaceFirst(text, "<increase>", Integer.toString(10));
                }

                setLabel(elementFirst, text);

                break;
            }
            case 146: {
                int[] record = selectUnit(elementFirst, elementSecond);
                int buttonFrame = 66;

                // Bit 0 of word 9 chooses button frame 65 or 66. The frame sits in the low byte of
                // the second command word.
                if ((record[9] >> 0 & 1) == 1) {
                    buttonFrame = 65;
                }

                commandBuffer[cmdsOffset + 2 + 1] &= ~0xff;
                commandBuffer[cmdsOffset + 2 + 1] |= buttonFrame;

                break;
            }
            case 148: {
                String str = lookupStringId(433) + " " + describeEntry(bestFilmCode) + "\n"
                        + lookupStringId(267) + ": " + chartQuality + "%\n";

                // An outcome of 1 gets its own message. Every other outcome is shown as a rank
                // number.
                if (chartRank == 1) {
                    str = str + lookupStringId(326);
                } else {
                    str = str + replaceFirst(lookupStringId(325), "<rank>", String.valueOf(chartRank));
                }

                setLabel(elementFirst, str);

                break;
            }
            case 151: {
                int count = 0;

                for (int i = 9; i >= 0; i--) {
                    if (sceneStarted[i] && sceneData[(i * 7) + 0] > 0 && sceneData[(i * 7) + 6] >= 0) {
                        String s = replaceFirst(lookupStringId(408), "<scene>", Integer.toString(i + 1));
                        int quality = filmRecords[7 + (1 + i * 2) + 0];
                        String qualityText = "?";

                        if (quality >= 0) {
                            qualityText = Integer.toString(quality);
                        }

                        setLabel(elementFirst + i, replaceFirst(s, "<quality>", qualityText));
                        args = new int[] { 4196722, (elementFirst + i) << 16 | 0x3700 | 0x1e, 0, 0 | i };

                        commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                        count++;
                    }
                }

                if (count <= 0) {
                    args = new int[] { 25, 319 };
                    commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                }

                break;
            }
            case 155: {
                boolean noneOwned = true;

                for (int i = 0; i < 10; i++) {
                    if (ownedSets[i]) {
                        noneOwned = false;
                    }
                }

                if (noneOwned) {
                    args = new int[] { 25, 321 };
                    commandBuffer = insertCommands(commandBuffer, args, cmdsOffset);
                }

                break;
            }
            case 159: {
                int building = sceneData[(currentScene * 7) + 0];
                int index = cmdsOffset + 2;
                int state;

                // The entry stays enabled only while elementFirst is below the length returned by
                // roomCastSize for the scene's room. A scene with no room disables it.
                if (building >= 0 && elementFirst < roomCastSize(building)) {
                    state = 2;
                } else {
                    state = 1;
                }

                commandBuffer[index] &= ~0x600000;
                commandBuffer[index] |= state << 21;

                // This case returns, while every other case breaks. No code follows the switch, so
                // the effect is the same.
                return;
            }
            case 161: {
                int[] record = selectUnit(elementFirst, elementSecond);

                setLabel(elementThird, replaceFirst(lookupStringId(69), "<cash>",
                        Integer.toString(record[10] >> 7 & 0xffff)));

                break;
            }
            case 162:
                setLabel(elementThird, buildFullName(selectUnit(elementFirst, elementSecond)[9] >> 1 & 0xfff));

                break;
            case 163: {
                int state = 1;

                // The entry is enabled as soon as one filmed scene has a valid building and genre.
                for (int i = 9; i >= 0; i--) {
                    if (sceneStarted[i] && sceneData[(i * 7) + 0] > 0 && sceneData[(i * 7) + 6] >= 0) {
                        state = 2;
                        break;
                    }
                }

                commandBuffer[cmdsOffset + 2] &= ~0x600000;
                commandBuffer[cmdsOffset + 2] |= state << 21;

                break;
            }
            default:
                break;
        }
    }


	public static void dispatchEvent(int action, int first, int second, int third, int[] track, int position) {
		switch (action) {
		default:
			return;
		}
	}


	public static int evaluateCondition(int condition, int first, int second, int third, int[] track, int position) {
		switch (condition) {
		case 153:
			if (chartRank == 1) {
				return first;
			}
			return second;

		case 154:
			if (acceptedContract >= 0 && filmForContract) {
				return 0;
			}
			return 1;

		case 131:
			if (ownedSets[first] == (second == 0)) {
				return 1;
			}
			return 0;

		case 152:
			int startId = first;
			int endId = first;
			// Ids 99 and above test every id from 0 to 99; any matching building with a positive
			// level in column 5 makes the result 0.
			if (first >= 99) {
				startId = 0;
				endId = 99;
			}
			for (int i = startId; i <= endId; i++) {
				switch (i) {
				case 1:
					if (roomRecords[2][5] > 0) {
						return 0;
					}
					break;

				case 2:
					if (roomRecords[4][5] > 0) {
						return 0;
					}
					break;

				case 3:
					if (roomRecords[4][5] > 0) {
						return 0;
					}
					break;

				case 4:
					if (roomRecords[3][5] > 0) {
						return 0;
					}
					break;

				case 5:
					if (roomRecords[3][5] > 0) {
						return 0;
					}
					break;

				case 7:
					if (roomRecords[6][5] > 0) {
						return 0;
					}
					break;

				case 9:
					if (roomRecords[5][5] > 0) {
						return 0;
					}
					break;

				case 20:
					if (roomRecords[6][5] > 0) {
						return 0;
					}
					break;

				default:
					break;
				}
			}

			// Success returns second+1 so that a second of 0 still yields a nonzero value.
			return second + 1;

		case 158:
			if (selectUnit(first, second) != playerUnit) {
				return third + 1;
			}
			return 0;

		case 156:
			if (selectUnit(first, second) == playerUnit) {
				return third + 1;
			}
			return 0;

		case 139:
			if (filmInProgress) {
				return 1;
			}
			return 0 + first;

		case 134:
			if (filmInProgress) {
				return 0;
			}
			return 1 + first;

		case 129:
			if (roomRecords[2][2] == 1 || roomRecords[3][2] == 1 || roomRecords[4][2] == 1
					|| roomRecords[5][2] == 1 || roomRecords[6][2] == 1 || roomRecords[8][2] == 1) {
				return 0;
			}
			return 1;

		case 127:
			int num = 0;

			for (int k = 0; k < 5; k++) {
				// History holds 5 records of 27 ints; offset 2 of each is compared with 8.
				if (filmRecords[2 + k * 27] == 8) {
					num++;
				}
			}

			if (num == 0) {
				return 1;
			}
			return 0;

		case 128:
			if (staffCount < first) {
				return 1;
			}
			return 0;

		case 141:
			if (setDeliveryDays[first] > 0) {
				return 0;
			}
			return 1;

		case 108:
			if (roomRecords[first][2] == second) {
				return 1;
			}
			return 0;

		case 107:
			if (roomRecords[first][2] != second) {
				return 1;
			}
			return 0;

		case 112:
			if (logContracts[selectedLogEntry] < 0) {
				return 0;
			}
			return 1;

		case 113:
			if (logContracts[selectedLogEntry] < 0) {
				return 1;
			}
			return 0;

		case 109:
			if (roomRecords[2][2] != 0 && roomRecords[3][2] != 0 && roomRecords[4][2] != 0
					&& roomRecords[5][2] != 0 && roomRecords[6][2] != 0 && roomRecords[7][2] != 0
					&& roomRecords[8][2] != 0) {
				return 1;
			}
			return 0;

		case 110:
			if (roomRecords[first][5] == second || roomRecords[first][2] != 1) {
				if (third > 0) {
					return third;
				}
				return 1;
			}
			return 0;

		case 157:
			if (!attackMode && pageUnit != playerUnit && playerUnit[21] != 0) {
				return 0;
			}
			return second + 1;

		case 144:
			int[] moodUnit = selectUnit(first, second);
			if (third == 111) {
				// Bits 23..29 of word 10 are compared with 50, in opposite directions depending on
				// whether third is 111.
				if ((moodUnit[10] >> 23 & 0x7f) < 50) {
					return 1;
				}
			} else if ((moodUnit[10] >> 23 & 0x7f) > 50) {
				return 1;
			}
			if ((moodUnit[11] >> 7 & 0x7f) > gameTime) {
				return 1;
			}
			return 0;

		case 160:
			int[] setCallUnit = selectUnit(first, second);
			// The top bit of word 15 is masked off so only the kind value is compared.
			if (setCallUnit != null && (setCallUnit[15] & 0x7fffffff) == 82) {
				return 0;
			}
			return 1;

		default:
			return 0;
		}
	}


	public static boolean testConditionAt(int command, int kind, int first, int second, int third, int[] track,
			int position) {
		switch (kind) {
		default:
			return false;
		}
	}


	public void initGame() {
		backupResult = 0;
		gameClass = getClass();
		instance = this;

		System.out.println("Compiled on 07-07-2006");

		int result = loadLanguageList();

		checkResult(result);

		String locale = System.getProperty("microedition.locale");

		if (locale != null) {
			locale = locale.toUpperCase();
		}

		result = loadLanguage(locale);

		checkResult(result);

		gameState = -1;
		subScreen = 200;
		frameId = 0;

		loadResources();

		// When loadBackup fails, defaults are written and saved before settings is read below.
		if (loadBackup() != 0) {
			// create default settings
			settings = new byte[5];
			settings[0] = 1;
			settings[1] = 1;
			settings[3] = 1;
			settings[2] = 0;
			settings[4] = 10;

			saveBackup();
		}

		// Byte 0 not equal to 1 switches the backlight off; failures are only printed so startup
		// goes on.
		if (settings[0] != 1) {
			try {
				DeviceControl.setLights(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		soundManager = new SoundManager();
	}


	private static final void updateState() {
		loadingProgress = 0;

		if (stateChanged) {
			switch (gameState) {
			case 2:
			case 5:
				loadSpriteImages(54, 63);
				resetSlots();
				releaseResources();
				break;

			case 12:
				busyScreenStage = 2;
				try {
					Thread.sleep(50L);
				} catch (Exception e) {}
				loadSpriteImages(0, 65);
				resetSlots();

				resetAll();

				if (isLoadingGame == true) {
					loadGame();
					for (int i = 0; i < roomCount; i++) {
						GameRenderer.refreshRoomWalls(i, false);
					}
				}

				followUnit(playerUnit);

				anchorX = 88;
				anchorY = 104;

				resetSelection();

				// Holding drawContext keeps the frame flush from running at the same time as a
				// draw that locks the same object.
				synchronized (drawContext) {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}

					flushFrame();
				}

				// A new game gets its initial layout; a loaded game keeps the reloaded shops.
				if (isLoadingGame == false) {
					initTexts();
				}

				frozen = false;
				break;

			default:
				break;
			}

			stateChanged = false;
		}

		switch (gameState) {
		case 1:
			foreColor = 14540253;
			backColor = 16777215;
			needsBackdrop = true;
			renderer.scheduleCommand(3000, 25, true);
			break;

		case 2:
		case 5:
			GameRenderer.inGame = false;
			frozen = false;
			break;

		case 3:
			needsBackdrop = true;

			subScreen = 301;

			renderer.scheduleCommand(3000, 1029, true);

			if ((settings[3] == 1) && (settings[2] != 1)) {
				pendingSound = -9;
				requestSound(15, 0);
			}
			break;

		case 12:
			GameRenderer.inGame = true;

			switch (subScreen) {
			case 311:
				if (settings[3] == 1) {
					SoundManager.stopAll();
					requestSound(19, 0);
				}
				return;

			case 312:
				if (settings[3] == 1) {
					SoundManager.stopAll();
					requestSound(20, 0);
				}
				return;

			default:
				return;
			}

		default:
			break;
		}
	}


	private static final void releaseResources() {
	}


	public static final void queueCommand(int menu, int controlId, int action, int param) {
		// Bit 0x400 routes to runEvent with the low 10 bits as the event id; menu ids are
		// otherwise masked to 10 bits throughout.
		if ((menu & 0x400) != 0) {
			runEvent(menu & 0x3FF);
			return;
		}

		synchronized (pageRecords) {
			if ((commandBuffer != null)) {
				final int sz = commandBuffer.length;

				clipLeft = clipTop = 0;
				clipRight = 176;
				clipBottom = 208;

				// Entries start at index 2 and are read in pairs: word i holds the kind in its low
				// 4 bits, the condition in bits 4..11 and the third argument in the high 16 bits;
				// word i+1 packs first (low 16) and second (high 16).
				for (int i = 2; i < sz; i += 2) {
					if ((commandBuffer[i] & 0x0f) == 0x1) {
						final int condition = (commandBuffer[i] >> 4) & 0xff;
						final int first = commandBuffer[i + 1] & 0xffff;
						final int second = (commandBuffer[i + 1] >> 16) & 0xffff;
						final int third = (commandBuffer[i] >> 16) & 0xffff;

						// The first entry whose testConditionAt returns true consumes the whole
						// command, so nothing below runs for this menu id.
						if (testConditionAt((menu & 0x3FF), condition, first,
								second, third, commandBuffer, i)) {
							return;
						}
						// Skips the words the matched entry occupies beyond its own pair, so the
						// next entry is decoded from its header word rather than from its payload.
						i += 2 * evaluateCondition(condition, first, second, third, commandBuffer, i);
					}
				}

				if ((menu & 0x3FF) == 501) {
					for (int i = 0; i <= controlId; i++) {
						resetFrameSlots();
						// Steps pageRecordIndex back through a ring of 20 frame records; adding 20
						// before the modulo keeps the result in 0..19 when pageRecordIndex is 0, and
						// controlId+1 records are popped.
						pageRecordIndex = (pageRecordIndex - 1 + 20) % 20;
					}

					// Each frame record is 6 ints: [0] item position, [1..3] the screen arguments
					// to reopen, [5] a pixel scroll offset, so record 3 starts at pageRecords[18].
					openScreen(
							pageRecords[6 * pageRecordIndex + 1],
							pageRecords[6 * pageRecordIndex + 2],
							pageRecords[6 * pageRecordIndex + 3], false);
				} else if ((highlightPos > 1) && (highlightPos < commandBuffer.length - 1)) {
					final int entryType = commandBuffer[highlightPos] & 0xf;

					switch (entryType) {
					case 0x02:
					case 0x03:
						// Only menu 500 activates the focused control, and only when bits 21..22
						// of its header are 2 or more.
						if (((menu & 0x3FF) == 500)
								&& (((commandBuffer[highlightPos] >> 21) & 0x3) >= 2)) {
							if (entryType == 0x03) {
								if (((commandBuffer[highlightPos] >> 20) & 0x1) == 1) {
								}

								openScreen(
										((commandBuffer[highlightPos] >> 4) & 0xFFFF) - 1,
										(commandBuffer[(highlightPos + 1) + 2] >> 16) & 0xFFFF,
										(commandBuffer[(highlightPos + 1) + 2]) & 0xFFFF, false);
							} else {
								queueCommand(
										(commandBuffer[highlightPos] >> 4) & 0xFFFF,
										(commandBuffer[(highlightPos + 1) + 2]) & 0xFFFF,
										(commandBuffer[(highlightPos + 1) + 2] >>> 16) & 0xFFFF,
										(commandBuffer[highlightPos + 2] >>> 16) & 0xFFFF);
							}

							return;
						}
						break;

					case 0x0b:
						if ((menu & 0x3FF) == 500) {
							final int group = (commandBuffer[highlightPos] >> 4) & 0xff;
							if ((commandBuffer[group] >> 12 & 0x3) >= 2) {
								final int current = (commandBuffer[group] >> 4) & 0xff;
								// Group entries follow the group header in pairs, so the option
								// number is half the word distance, e.g. highlightPos 14 with
								// group 8 gives option 3.
								final int selected = (highlightPos - group) >> 1;

								if (current != selected) {
									// Clears bits 4..11 before storing the new option, so the old
									// selection cannot leak through the OR.
									commandBuffer[group] &= ~0xff0;
									commandBuffer[group] |= (((selected) << 4));

									// The handler id sits in bits 12..23 of the option word and is
									// fired only when the selection actually changed.
									queueCommand((commandBuffer[highlightPos] >> 12) & 0xFFF, 0, 0, 0);
								}
							}

							return;
						}
						break;

					case 0x0d:
						if (((menu & 0x3FF) == 0x01f8) || ((menu & 0x3FF) == 0x01f9)) {
							// For a slider, the value lives in bits 4..19 of word +2, the maximum
							// in bits 4..19 of the header and the minimum in the low 16 bits of
							// word +3; 0x1f8 decrements and 0x1f9 increments, clamped to that
							// range.
							int v = (commandBuffer[highlightPos + 2] >> 4) & 0xffff;
							final int max = (commandBuffer[highlightPos] >> 4) & 0xffff;
							final int min = (commandBuffer[highlightPos + 3]) & 0xffff;
							if ((menu & 0x3FF) == 0x01f8) {
								v--;
								if (v < min) {
									v = min;
								}
							} else {
								v++;
								if (v > max) {
									v = max;
								}
							}

							// Only bits 4..19 are replaced, so the low 4 kind bits of the word
							// survive the update.
							commandBuffer[highlightPos + 2] &= ~(0xffff0);
							commandBuffer[highlightPos + 2] |= (((v) << 4));

							queueCommand(
									((commandBuffer[highlightPos + 1]) & 0xfff & 0x3ff), v, 0, 0);
							return;
						}
						break;
					}
				}

				if (commandBuffer != null) {
					final int pageType = (commandBuffer[0] >> 23) & 0xff;
					final int step = (commandBuffer[1] >> 20) & 0xf;
					final int max = itemCounter;

					switch (menu & 0x3FF) {
					case 0x01f6:
						// pageType 2 moves by whole items (step from bits 20..23 of word 1);
						// otherwise the list scrolls 34 pixels until atTop allows moving the item
						// index instead.
						if (pageType == 2) {
							int v = pageRecords[6 * pageRecordIndex + 0];
							v -= step;
							// A step that would pass index 0 is dropped rather than clamped, so
							// the position stays put.
							if (v >= 0) {
								pageRecords[6 * pageRecordIndex + 0] = v;
							}
						} else {
							if (atTop) {
								pageRecords[6 * pageRecordIndex + 0]--;
								if (pageRecords[6 * pageRecordIndex + 0] < 0) {
									pageRecords[6 * pageRecordIndex + 0] = 0;
								}
							} else {
								pageRecords[6 * pageRecordIndex + 5] -= 34;
							}
						}
						return;

					case 0x01f7:
						if (pageType == 2) {
							int v = pageRecords[6 * pageRecordIndex + 0];
							v += step;

							// Likewise a move reaching itemCounter or beyond is ignored; positions
							// stay in 0..itemCounter-1.
							if (v < max) {
								pageRecords[6 * pageRecordIndex + 0] = v;
							}
						} else {
							if (atBottom) {
								pageRecords[6 * pageRecordIndex + 0]++;
								if (pageRecords[6 * pageRecordIndex + 0] >= itemCounter) {
									pageRecords[6 * pageRecordIndex + 0] = itemCounter - 1;
								}
							} else {
								pageRecords[6 * pageRecordIndex + 5] += 34;
							}
						}
						return;

					case 0x01f8:
						if (pageType == 2) {
							int v = pageRecords[6 * pageRecordIndex + 0];
							v--;

							if (v >= 0) {
								pageRecords[6 * pageRecordIndex + 0] = v;
							}

						}
						return;

					case 0x01f9:
						if (pageType == 2) {
							int v = pageRecords[6 * pageRecordIndex + 0];
							v++;

							if (v < max) {
								pageRecords[6 * pageRecordIndex + 0] = v;
							}
						}
						return;

					default:
						break;
					}
				}
			}
		}

		switch (menu & 0x3FF) {
		case 1:
			instance.destroyApp(true);
			break;

		case 2:
			isLoadingGame = false;
			openScreen(12, 201, 1, true);
			break;

		case 6:
			for (int i = 0; i < 3; i++) {
				highScores[i] = 0;
			}
			saveStats();

			queueCommand(501, 0, 0, 0);
			break;

		case 7:
			saveGame();
			openScreen(5, 301, 0, false);
			break;

		case 14:
			settings[2] = 1;
			settings[3] = 0;
			SoundManager.stopAll();
			instance.saveBackup();
			break;

		case 15:
			settings[2] = 0;
			settings[3] = 1;
			SoundManager.stopAll();
			instance.saveBackup();
			break;

		case 16:
			settings[2] = 0;
			settings[3] = 0;
			SoundManager.stopAll();
			instance.saveBackup();
			break;

		case 17:
			settings[4] = (byte) controlId;
			SoundManager.stopAll();
			instance.saveBackup();
			break;

		case 18:
			isBusy = true;
			loadingDone = false;
			(new ResetThread()).start();
			break;

		case 19:
			resetFrameSlots();
			queueCommand(confirmCommand, confirmControlId, 0, 0);
			break;

		case 20:
			setLabel(512, lookupStringId(controlId));
			confirmCommand = action;
			confirmControlId = param;
			openScreen(-1, 202, 2, false);
			break;

		case 21:
			final String l = lookupStringId(controlId);
			final String r = lookupStringId(action);
			setLabel(512, l);
			setLabel(513, r);

			// Param 99 first opens screens 5 and 12 underneath, so the dialog opened after them
			// has a game screen to return to.
			if (param == 99) {
				openScreen(5, 200, 0, false);
				openScreen(12, 202, 3, false);
			}

			openScreen(-1, 202, 3, false);
			break;

		case 22:
			isLoadingGame = true;
			openScreen(12, 201, 1, true);
			break;

		case 23:
			// A loaded slot 2 means starting anew would overwrite it, so a confirmation dialog
			// (menu 20, string 72) is shown instead of going straight to command 2.
			if (hasRecordStore(2)) {
				queueCommand(20, 72, 2, 0);
				break;
			}
			queueCommand(2, 0, 0, 0);
			break;

		case 24:
			if (controlId == 0) {
				settings[2] = 0;
				settings[3] = 0;
			}

			// Settings 2 and 3 are treated as mutually exclusive; if both are 1, setting 3 is
			// cleared.
			if (settings[3] == 1 && settings[2] == 1) {
				settings[3] = 0;
			}
			enterState(3, false);
			break;

		case 25:
			// isBusy guards against starting a second StartupThread while one is already running.
			if (isBusy == false) {
				isBusy = true;
				loadingDone = false;
				(new StartupThread()).start();
			}
			break;

		default:
			GameRenderer.handleCommand(menu, controlId, action, param);
			break;
		}
	}


	private static final void resetTimers() {
	}


	private static final void clearHandlers() {
	}


	public void updateFrame() {
		globalTick++;

		if (isBusy) {
			pressedKey = 0;
			pendingKey = 0;
			keyBuffer = 0;
			lastKeyCode = 0;
			return;
		}

		if (cooldownTicks > 0) {
			cooldownTicks--;
		}

		if (frozen) {
			SoundManager.stopAll();
			SoundManager.playing = false;
		} else {
			updateTick();
		}

		if ((frozen == false) || (gameState != 12) || (commandBuffer != null)) {
			if (commandBuffer != null) {
				keyBuffer = 0;
				lastKeyCode = 0;
			} else {
				pendingKey = 0;
			}

			boolean actionChanged = false;

			// a newly pressed key replaces the repeating one
			if (pressedKey != 0) {
				final boolean allReleased = pendingKey == 0;

				actionChanged = allReleased;

				pendingKey = pressedKey;
			}

			if (pendingKey != 0) {
				// A held key fires again only once more than 2 ticks have passed since the
				// deadline, unless a fresh key arrived; deadline MAX_VALUE disables the repeat.
				if ((deadline + 2 < globalTick) || (pressedKey != 0)) {
					int event = 0;

					switch (pendingKey) {

					case -5:
					case '5':
						event = keyEvents[3];
						break;

					case -4:
					case '6':
						event = keyEvents[5];
						break;

					case -7:
						event = keyEvents[1];
						break;

					case -6:
						event = keyEvents[2];
						break;

					case -3:
					case '4':
						event = keyEvents[4];
						break;

					case -2:
					case '8':
						event = keyEvents[7];
						break;

					case -1:
					case '2':
						event = keyEvents[6];
						break;

					default:
						break;
					}

					// only the scroll commands 502..505 repeat while the key is held
					switch (event & 0xffff) {
					case 502:
					case 503:
					case 504:
					case 505:
						// For a key that was just pressed after all keys were released, the scroll
						// fires once with repeat disabled; later presses set the deadline to now
						// so holding keeps scrolling.
						if (actionChanged) {
							pendingKey = 0;
							pressedKey = 0;
							deadline = Integer.MAX_VALUE;
						} else {
							deadline = globalTick;
							pressedKey = 0;
						}
						break;

					default:
						pendingKey = 0;
						pressedKey = 0;
						deadline = Integer.MAX_VALUE;
						break;
					}

					if (event != 0) {
						// Bit 0x400 means the event opens a screen: bits 0..9 give the screen,
						// bits 12..21 the sub-state, bits 22..31 the third argument, and bit 0x800
						// the final flag.
						if ((event & 0x400) > 0) {
							boolean finalScreen = false;
							if ((event & 0x800) > 0) {
								finalScreen = true;
							}

							openScreen(
									event & 0x3FF,
									(event >> 12) & 0x3FF,
									((event >> 22) & 0x3FF), finalScreen);
						} else {
							// Otherwise the low 16 bits are a menu command and the high 16 bits
							// its controlId argument.
							queueCommand(
									(event & 0xffff),
									event >> 16, 0, 0);
						}

						return;
					} else {
						pressedKey = 0;
					}
				}
			}

			// The game logic may run ticksPerFrame times per frame, but key shortcuts below are
			// handled only on the first pass so one press acts once.
			for (tickPass = 0; tickPass < ticksPerFrame; tickPass++) {
				if (gameState == 12 && subScreen == 201) {
					gameTime += 1;

					updateShooting();
					updateAmbientSound();
					if (cameraMode == 0 || cameraMode == 1) {
						GameRenderer.processInput(keyBuffer);
					}

					GameRenderer.updateWorld();

					GameRenderer.updateEffects();
					updateUnits();
					updateFinance();
					runRandomEvents();
					updateChart();

					if (cameraMode != 0 && cameraMode != 1) {
						GameRenderer.setMessageMode(1);
						GameRenderer.showMessage(lookupStringId(346), 1, 0, 0, 0);

						// Outside cameraMode 0 and 1, any key sets a 5-tick cooldown, which holds off
						// the shortcuts below until it reaches 0.
						if (lastKeyCode != 0) {
							cooldownTicks = 5;

							cameraQueueLength = 0;

							cameraQueueIndex = 0;

							followUnit(playerUnit);
						}
					}

					if (cooldownTicks == 0) {
						if (tickPass == 0) {

							switch (lastKeyCode) {
							case -6:
								if (hasMessages) {
									setLabel(512, popMessage());

									openScreen(12, 301, 108, false);
								}
								break;

							case -5:
							case '5':
								if (playerUnit[3] == 2) {
									break;
								}

								// Attack is refused when playerUnit[3] is 2, the owning
								// building's column 2 is not 1, playerUnit[4] is 5, or the kind
								// in playerUnit[15] is 7.
								if (roomRecords[playerUnit[21]][2] != 1) {
									break;
								} else if (playerUnit[4] == 5) {
									break;
								} else if ((playerUnit[15] & 0x7fffffff) == 7) {
									break;
								}

								int[] nearbyUnit = findNearest(
										playerUnit[0],
										playerUnit[1],
										playerUnit, 2, 900);

								// With no target in range the command falls back to 106 acting on
								// playerUnit itself.
								if (nearbyUnit != null) {
									if ((nearbyUnit[15] & 0x7fffffff) != 7) {
										pageUnit = nearbyUnit;
										attackMode = false;

										openScreen(12, 306, 101, false);
									}
								} else {
									pageUnit = playerUnit;
									queueCommand(106, 0, 0, 0);
								}
								break;

							case '*':
								if (commandBuffer == null) {
									openScreen(12, 306, 140, false);
								}

								break;

							default:
								break;
							}
						}
					}
				}

				// A command issued this pass may start a background thread; further passes stop so
				// the game does not advance while it runs.
				if (isBusy) {
					return;
				}
			}
		} else {
			pendingKey = 0;
			pressedKey = 0;
			keyBuffer = 0;
			lastKeyCode = 0;
			// -5 marks no waiting key; the code is reset after handleKey so the key acts once.
			if (pausedKeyCode != -5) {
				handleKey(pausedKeyCode);
				pausedKeyCode = -5;
			}
		}
	}


    /**
     * Key handling in priority order: ignored while busy, then the soft key and '0' in play, then
     * any open menu, then the pause overlay, and only then movement in play.
     */
    public void keyPressed(int keyCode) {
        if (isBusy) {
            return;
        }
        // Key code -7 in play (state 12) opens menu 13, but only when no menu is already open.
        if (keyCode == -7 && gameState == 12 && commandBuffer == null) {
            openScreen(13, 301, 0, false);
            return;
        }
        // '0' toggles the pause overlay
        if (keyCode == 48 && gameState == 12 && commandBuffer == null) {
            if (frozen) {
                frozen = false;
                dirty = false;
            } else if (gameState == 12) {
                frozen = true;
                SoundManager.stopAll();
            }
            return;
        }
        // While a menu is open, every key is stored as both pendingKey and pressedKey, and
        // deadline drops to 0 so the key is acted on at once. keyReleased sets deadline back to
        // Integer.MAX_VALUE.
        if (commandBuffer != null) {
            deadline = 0;
            pendingKey = keyCode;
            pressedKey = keyCode;
            return;
        }
        // While paused, the key is stored in pausedKeyCode instead of moving the player. Its
        // initial value of -5 means no key is waiting.
        if (frozen && gameState == 12 && commandBuffer == null) {
            pausedKeyCode = keyCode;
            return;
        }
        switch (gameState) {
            case 12:
                // Shift the held-direction buffer left, append the new direction nibble
                keyBuffer <<= 4;
                switch (keyCode) {
                    case -4:
                    case 54:
                        keyBuffer |= 2;
                        break;
                    case -3:
                    case 52:
                        keyBuffer |= 4;
                        break;
                    case -2:
                    case 56:
                        keyBuffer |= 1;
                        break;
                    case -1:
                    case 50:
                        keyBuffer |= 3;
                        break;
                    default:
                        // Any other key clears every held direction, not just the newest.
                        keyBuffer = 0;
                        break;
                }
                // Keeps only two nibbles, so a third direction pushes out the oldest.
                keyBuffer &= 0xFF;
                lastKeyCode = keyCode;
                break;
        }
    }


    /**
     * Releasing a key clears pendingKey and sets deadline to its maximum. While paused in play,
     * releases are ignored so the held state survives the overlay.
     */
    public void keyReleased(int keyCode) {
        if (isBusy) {
            return;
        }
        if (frozen && gameState == 12 && commandBuffer == null) {
            return;
        }
        pendingKey = 0;
        deadline = Integer.MAX_VALUE;

        switch (gameState) {
            case 12:
                // Uses the same code mapping as keyPressed. dir stays 0 for non-direction keys,
                // and keyBuffer is then left as it is.
                int dir = 0;
                switch (keyCode) {
                    case -4:
                    case 54:
                        dir = 2;
                        break;
                    case -3:
                    case 52:
                        dir = 4;
                        break;
                    case -2:
                    case 56:
                        dir = 1;
                        break;
                    case -1:
                    case 50:
                        dir = 3;
                        break;
                }
                if (dir > 0) {
                    // If the released direction is the newest one, the older held direction
                    // becomes current again. Example: 0x32 with right released becomes 0x3.
                    if ((keyBuffer & 0xF) == dir) {
                        // Drop the released direction and any empty nibbles behind it
                        while (keyBuffer > 0) {
                            keyBuffer >>>= 4;
                            if ((keyBuffer & 0xF) > 0) {
                                break;
                            }
                        }
                    } else {
                        // Otherwise the nibble that holds the released code is cleared, leaving the
                        // newer direction current.
                        for (int b = 0; b < 8; b++) {
                            if ((keyBuffer & (0xF << b * 4)) == (dir << b * 4)) {
                                keyBuffer &= ~(0xF << b * 4);
                            }
                        }
                    }
                }
                // lastKeyCode is zeroed on any release in play, even one that does not match a
                // held direction.
                lastKeyCode = 0;
                break;
        }
    }


    /**
     * Draws one frame of play or of the current menu. Locks on drawContext, so that field must be
     * set before the first paint; isBusy is checked again inside the lock because it can change
     * while another thread holds the lock.
     */
    private void drawPage(Graphics graphics) {
        synchronized (drawContext) {
            if (isBusy) {
                return;
            }
            switch (gameState) {
                case 12:
                    // Only layout 201 has a world view: a black 176x208 screen, with the world
                    // anchored at its centre (88,104) and drawn before the scene and the HUD.
                    switch (subScreen) {
                        case 0xC9: // 201
                            graphics.setColor(0x000000);
                            graphics.fillRect(0, 0, 176, 208);
                            anchorX = 88;
                            anchorY = 104;
                            clipX = 0;
                            clipY = 0;
                            clipWidth = 176;
                            clipHeight = 208;
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            stepCamera();
                            drawWorld(graphics, anchorX, anchorY);
                            GameRenderer.drawMessage(graphics);
                            drawStatusBar(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // === Menu overlay on top ===
            if (commandBuffer != null) {
                if (ready) {
                    rowHeight = commandBuffer[1] & 0x3FF;
                    rowGap = commandBuffer[1] >> 10 & 0x3FF;
                    // Layout state is rebuilt on every frame. cursorX and cursorY are offsets
                    // inside the content rectangle clipLeft..clipRight by clipTop..clipBottom,
                    // which starts as the full 176x208 screen and can be narrowed by command 6.
                    cursorX = 0;
                    cursorY = 0;
                    clipLeft = 0;
                    clipTop = 0;
                    clipRight = 176;
                    clipBottom = 208;
                    // itemCounter numbers only the selectable entries, in drawing order.
                    // pageRecords[pageRecordIndex*6] is the focused number, [+4] is the current scroll
                    // offset and [+5] is the target scroll.
                    itemCounter = 0;
                    blockIndex = 0;
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 176, 208);
                    int menuType = commandBuffer[0] >> 23 & 0xFF;
                    outlineText = false;
                    clipX = 0;
                    clipY = 0;
                    clipWidth = 176;
                    clipHeight = 208;
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    int bufferSize = commandBuffer.length;
                    // cursorTopY stays -1 until the focused entry is reached. It and cursorBottomY
                    // give the focused entry's vertical extent for auto-scroll.
                    int cursorTopY = -1;
                    int cursorBottomY = 0;
                    int cursorHeaderPos = 0;
                    // backgroundPainted makes sure only the first colour command in a buffer paints
                    // the background.
                    int backgroundPainted = 0;
                    for (int itemCursor = 2; itemCursor < bufferSize; itemCursor += 2) {
                        // highlightPos keeps the word index of the focused entry. The corner
                        // sprite command reads its type from there.
                        if (pageRecords[pageRecordIndex * 6] == itemCounter) {
                            highlightPos = itemCursor;
                            if (cursorTopY < 0) {
                                cursorTopY = cursorY;
                            }
                        }
                        int itemStart = itemCounter;
                        int commandType = commandBuffer[itemCursor] & 0xF;
                        switch (menuType) {
                            case 1:
                                // List menu
                                switch (commandType) {
                                    case 2:
                                    case 3: {
                                        // Bits 21-22 give the entry state. State 0 hides the
                                        // entry: the continue skips drawing, numbering and extent
                                        // tracking, so hidden entries can never take focus.
                                        int itemState = commandBuffer[itemCursor] >> 21 & 0x3;
                                        if (itemState == 0) {
                                            continue;
                                        }
                                        graphics.setFont(fonts[1]);
                                        boolean cursorHere = pageRecords[pageRecordIndex * 6] == itemCounter;
                                        if (cursorHere) {
                                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                            outlineText = true;
                                            graphics.setColor(0x55B6);
                                            // The highlight bar spans from the indent to the right
                                            // margin and is shifted by the scroll offset. Half the
                                            // gap is added so the bar sits centred on the text
                                            // row.
                                            graphics.fillRect(cursorX + clipLeft, cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4] + rowGap / 2, clipRight - clipLeft - cursorX, rowHeight);
                                        }
                                        int commandLabelId = commandBuffer[itemCursor + 1] >> 16 & 0xFFFF;
                                        drawMenuItem(graphics,
                                                lookupStringId(commandLabelId),
                                                commandBuffer[itemCursor + 1] >> 8 & 0xFF,
                                                commandBuffer[itemCursor + 1] & 0xFF,
                                                cursorHere, itemState);
                                        itemCounter++;
                                        outlineText = false;
                                        break;
                                    }
                                    case 10: {
                                        graphics.setFont(fonts[1]);
                                        // Bits 24-31 and 14-21 give the range of values this entry
                                        // covers. The entry counts as highlighted while focus
                                        // falls anywhere inside that range.
                                        int rangeStart = commandBuffer[itemCursor] >> 24 & 0xFF;
                                        int rangeEnd = commandBuffer[itemCursor] >> 14 & 0xFF;
                                        boolean highlighted = pageRecords[pageRecordIndex * 6] >= itemCounter && pageRecords[pageRecordIndex * 6] <= itemCounter + (rangeEnd - rangeStart);
                                        if (highlighted) {
                                            outlineText = true;
                                        }
                                        // Bits 4-11 hold the chosen option's number. The pair at
                                        // itemCursor + 2*chosenOption supplies the currently shown
                                        // value, so the label reads "name: value".
                                        int chosenOption = commandBuffer[itemCursor] >> 4 & 0xFF;
                                        int chosenEntry = itemCursor + 2 * chosenOption;
                                        if (chosenEntry > itemCursor) {
                                            int groupLabelId = commandBuffer[itemCursor + 1] & 0xFFFF;
                                            int chosenLabelId = commandBuffer[chosenEntry + 1] & 0xFFFF;
                                            drawMenuItem(graphics,
                                                    new StringBuffer().append(lookupStringId(groupLabelId)).append(": ")
                                                            .append(lookupStringId(chosenLabelId)).toString(),
                                                    commandBuffer[itemCursor + 1] >> 16 & 0xFF,
                                                    commandBuffer[itemCursor + 1] >> 24 & 0xFF,
                                                    highlighted, commandBuffer[itemCursor] >> 12 & 0x3);
                                        } else {
                                            drawMenuItem(graphics,
                                                    lookupStringId(commandBuffer[itemCursor + 1] & 0xFFFF),
                                                    commandBuffer[itemCursor + 1] >> 16 & 0xFF,
                                                    commandBuffer[itemCursor + 1] >> 24 & 0xFF,
                                                    highlighted, commandBuffer[itemCursor] >> 12 & 0x3);
                                        }
                                        outlineText = false;
                                    }
                                    break;
                                    case 11: {
                                        // Indented entry whose state is read from another entry
                                        int groupHeader = commandBuffer[itemCursor] >> 4 & 0xFF;
                                        graphics.setFont(fonts[0]);
                                        int linkState = commandBuffer[groupHeader] >> 12 & 0x3;
                                        if (linkState == 0) {
                                            continue;
                                        }
                                        // Indents by 30 px for this entry only. The change is
                                        // undone below so later entries are not shifted.
                                        cursorX += 30;
                                        boolean linkCursor = pageRecords[pageRecordIndex * 6] == itemCounter;
                                        if (linkCursor) {
                                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                            outlineText = true;
                                            graphics.setColor(0x55B6);
                                            graphics.fillRect(cursorX + clipLeft, cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4] + rowGap / 2, clipRight - clipLeft - cursorX, rowHeight);
                                        }
                                        int optionIcon = commandBuffer[itemCursor + 1] >> 16 & 0xFF;
                                        drawMenuItem(graphics,
                                                lookupStringId(commandBuffer[itemCursor + 1] & 0xFFFF),
                                                optionIcon,
                                                commandBuffer[itemCursor + 1] >> 24 & 0xFF,
                                                linkCursor, linkState);
                                        cursorX -= 30;
                                        outlineText = false;
                                        itemCounter++;
                                    }
                                    break;
                                    case 13: {
                                        // Slider with a label above the bar
                                        int sliderState = commandBuffer[itemCursor + 1] >> 12 & 0x3;
                                        if (sliderState == 0) {
                                            continue;
                                        }
                                        boolean highlighted = pageRecords[pageRecordIndex * 6] == itemCounter;
                                        int barColor = 0x000000;
                                        if (sliderState == 1) {
                                            if (highlighted) {
                                                barColor = blendColor(50, backColor, foreColor);
                                            } else {
                                                barColor = blendColor(30, backColor, foreColor);
                                            }
                                        } else if (sliderState >= 2) {
                                            if (highlighted) {
                                                barColor = foreColor;
                                            } else {
                                                barColor = blendColor(50, backColor, foreColor);
                                            }
                                        }
                                        graphics.setFont(fonts[1]);
                                        if (highlighted) {
                                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                            outlineText = true;
                                            graphics.setColor(0x55B6);
                                            // The highlight covers both the label row and the bar
                                            // below it, so it is rowGap + 2*rowHeight tall.
                                            graphics.fillRect(cursorX + clipLeft, cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4], clipRight - cursorX, rowGap + rowHeight * 2);
                                        }
                                        drawMenuItem(graphics,
                                                lookupStringId(commandBuffer[itemCursor + 1] >> 16 & 0xFFFF),
                                                commandBuffer[itemCursor + 3] >> 16 & 0xFF,
                                                commandBuffer[itemCursor + 3] >> 24 & 0xFF,
                                                highlighted, (commandBuffer[itemCursor + 1] >> 12 & 0x3));
                                        // The filled part of the bar is barWidth - barValue.
                                        // Example: with a width field of 100 and a value of 30, 70
                                        // is passed as the fill.
                                        int barWidth = commandBuffer[itemCursor] >> 4 & 0xFFFF;
                                        int barValue = commandBuffer[itemCursor + 3] & 0xFFFF;
                                        drawProgressBar(graphics, cursorX + clipLeft, cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                clipRight - clipLeft - cursorX - 2,
                                                rowHeight / 2,
                                                commandBuffer[itemCursor + 2] >> 4 & 0xFFFF,
                                                barWidth - barValue,
                                                blendColor(80, backColor, barColor), barColor);
                                        // Moves past the bar only. The label row itself was
                                        // advanced by drawMenuItem.
                                        cursorY += rowGap / 2 + rowHeight;
                                        outlineText = false;
                                        itemCounter++;
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                break;
                            case 2: {
                                // Icon grid
                                switch (commandType) {
                                    case 2:
                                    case 3: {
                                        int slotEnabled = commandBuffer[itemCursor] >> 21 & 0x3;
                                        if (slotEnabled == 0) {
                                            continue;
                                        }
                                        int iconSprite = commandBuffer[itemCursor + 1] >> 8 & 0xFF;
                                        int cellTop = cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4];
                                        // Cells are rowHeight+rowGap square. gridIndent is half the
                                        // width left over after the columns, which centres the
                                        // grid. Example: a 176-wide area with 3 columns of 40
                                        // gives (176-120)/2 = 28.
                                        int cols = commandBuffer[1] >> 20 & 0xF;
                                        int gridIndent = (clipRight - clipLeft - (rowHeight + rowGap) * cols) / 2;
                                        boolean isSelected = pageRecords[pageRecordIndex * 6] == itemCounter;
                                        int cellSize = rowHeight + rowGap;
                                        if (isSelected) {
                                            clipX = clipLeft;
                                            clipY = clipTop;
                                            clipWidth = clipRight - clipLeft;
                                            clipHeight = clipBottom - clipTop;
                                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                            graphics.setColor(0x55B6);
                                            graphics.fillRect(cursorX + clipLeft + gridIndent, cellTop, cellSize, cellSize);
                                            // Remembers the focused cell's word index so that a
                                            // later caption command (type 12) can label it.
                                            cursorHeaderPos = itemCursor;
                                        }
                                        // Sprite slots must lie in 0..65 to fit the spriteFrames,
                                        // spriteX and spriteY arrays.
                                        if (iconSprite >= 0 && iconSprite < 66) {
                                            clipX = clipLeft;
                                            clipY = clipTop;
                                            clipWidth = clipRight - clipLeft;
                                            clipHeight = clipBottom - clipTop;
                                            spriteFrames[iconSprite] = (byte) (commandBuffer[itemCursor + 1] & 0xFF);
                                            // spriteMetrics holds 10 shorts per sprite: [2] width,
                                            // [3] height, [4] and [5] the draw offset. Centring
                                            // subtracts the offset after halving the spare space.
                                            spriteX[iconSprite] = (short) (cursorX + clipLeft + gridIndent + (cellSize - spriteMetrics[iconSprite * 10 + 2]) / 2 - spriteMetrics[iconSprite * 10 + 4]);
                                            spriteY[iconSprite] = (short) (cellTop + (cellSize - spriteMetrics[iconSprite * 10 + 3]) / 2 - spriteMetrics[iconSprite * 10 + 5]);
                                            // Sprite centered in its cell
                                            drawSprite(graphics, iconSprite, 0, 0, 1, 1);
                                        }
                                        cursorX += cellSize;
                                        // Wraps to the next row when the next cell would cross the
                                        // right edge of the content area.
                                        if (cursorX + cellSize > clipRight - clipLeft) {
                                            cursorX = 0;
                                            cursorY += cellSize;
                                        }
                                        itemCounter++;
                                    }
                                    break;
                                    case 12: {
                                        // Caption bar for the selected grid entry
                                        int focusedType = commandBuffer[cursorHeaderPos] & 0xF;
                                        outlineText = true;
                                        graphics.setFont(fonts[1]);
                                        clipX = 0;
                                        clipY = 0;
                                        clipWidth = 176;
                                        clipHeight = 208;
                                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                        graphics.setColor(blendColor(10, backColor, foreColor));
                                        graphics.fillRect(clipLeft - 2, clipBottom - 2 - graphics.getFont().getHeight() - rowGap / 2,
                                                clipRight + 2 + 2 - clipLeft, graphics.getFont().getHeight() + 2 + 2 + rowGap / 2);
                                        graphics.setColor(foreColor);
                                        String tipLabel;
                                        if (focusedType == 3 || focusedType == 2) {
                                            boolean tipGreyed = (commandBuffer[cursorHeaderPos] >> 21 & 0x3) == 1;
                                            if (tipGreyed) {
                                                graphics.setColor(blendColor(50, backColor, foreColor));
                                            }
                                            tipLabel = lookupStringId(commandBuffer[cursorHeaderPos + 1] >> 16 & 0xFFFF);
                                        } else {
                                            tipLabel = "---";
                                        }
                                        drawTextRect(graphics, tipLabel,
                                                clipLeft, clipRight,
                                                clipBottom - graphics.getFont().getHeight() - rowGap / 4,
                                                clipBottom, foreColor, true, 4);
                                        // The caption takes a strip from the bottom of the content
                                        // area, so entries and scrolling that follow stop above
                                        // it.
                                        clipBottom -= graphics.getFont().getHeight() + rowGap;
                                        // Closes a partly filled grid row so the next entry starts
                                        // on a new line.
                                        if (cursorX > 0) {
                                            cursorX = 0;
                                            cursorY += rowHeight + rowGap;
                                        }
                                        outlineText = false;
                                        clipX = clipLeft;
                                        clipY = clipTop;
                                        clipWidth = clipRight - clipLeft;
                                        clipHeight = clipBottom - clipTop;
                                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                            break;
                            default:
                                break;
                        }
                        // ===== Commands shared by all menu types =====
                        switch (commandType) {
                            case 1: {
                                int elementType = commandBuffer[itemCursor + 1] & 0xFFFF;
                                int elementArg = commandBuffer[itemCursor + 1] >> 16 & 0xFFFF;
                                // In a type-1 element, bits 16-31 of the first word hold flags
                                // (elementFlags) and bits 4-11 the element kind (bl). The second word holds
                                // two 16-bit arguments.
                                int elementFlags = commandBuffer[itemCursor] >> 16 & 0xFFFF;
                                int bl = commandBuffer[itemCursor] >> 4 & 0xFF;
                                switch (bl) {
                                    case 2:
                                        graphics.setFont(fonts[1]);
                                        drawTextBlocks(graphics, true);
                                        break;
                                    case 5:
                                        graphics.setFont(fonts[1]);
                                        drawTextBlocks(graphics, true);
                                        break;
                                    case 7: {
                                        graphics.setFont(fonts[1]);
                                        // Layout for the result page. The text is indented by the
                                        // width of "8" in the large font, and each row is two half
                                        // lines tall.
                                        int halfLine = graphics.getFont().getHeight() >> 1;
                                        int textWidth = clipRight - clipLeft;
                                        graphics.setFont(fonts[2]);
                                        int textLeft = graphics.getFont().stringWidth("8") + clipLeft;
                                        int textRight = textWidth + clipLeft;
                                        // The loop runs for a single stats row. A non-positive
                                        // first stat means nothing is shown.
                                        for (int row = 0; row < 1; row++) {
                                            int statValue = highScores[row * 3 + 0];
                                            if (statValue <= 0) {
                                                break;
                                            }
                                            cursorY += halfLine;
                                            graphics.setFont(fonts[1]);
                                            int top = cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4];
                                            cursorY += halfLine << 1;
                                            int bottom = cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4];
                                            drawTextRect(graphics,
                                                    new StringBuffer().append(lookupStringId(372)).append(": ")
                                                            .append(Integer.toString(statValue)).toString(),
                                                    textLeft, textRight, top, bottom, foreColor, true, 4);
                                            top = cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4];
                                            cursorY += halfLine << 1;
                                            bottom = cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4];
                                            drawTextRect(graphics,
                                                    new StringBuffer().append(lookupStringId(186)).append(": ")
                                                            .append(Integer.toString(highScores[row * 3 + 2])).append("%")
                                                            .toString(),
                                                    textLeft, textRight, top, bottom, foreColor, true, 4);
                                            top = cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4];
                                            cursorY += halfLine << 1;
                                            bottom = cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4];
                                            drawTextRect(graphics,
                                                    new StringBuffer().append(lookupStringId(187)).append(": ")
                                                            .append(Integer.toString(highScores[row * 3 + 1] / 300)).toString(),
                                                    textLeft, textRight, top, bottom, foreColor, true, 4);
                                        }
                                        break;
                                    }
                                    case 101:
                                        drawBorders(graphics);
                                        break;
                                    case 102:
                                    case 118:
                                    case 119:
                                    case 130:
                                        graphics.setFont(fonts[1]);
                                        drawTextBlocks(graphics, true);
                                        break;
                                    // --- Unit details page ---
                                    case 105: {
                                        outlineText = false;
                                        graphics.setFont(fonts[1]);
                                        // In the unit-details page, each elementFlags bit turns on one
                                        // section: 0x2 portraits, 0x40 description, 0x80 prices,
                                        // 0x4/0x800/0x1000 the first stat group, 0x20/0x100/0x200
                                        // the attribute bars, 0x10/0x8 icon counters.
                                        if ((elementFlags & 0x2) != 0) {
                                            cursorY += 0;
                                            int bodySprite = detailsUnit[5] >> 0 & 0xFFFF;
                                            int headSprite = detailsUnit[6];
                                            // The second avatar is drawn one portrait height above
                                            // the first. Both take the first avatar's height, and
                                            // both are shifted down by detailsUnit[2].
                                            short portraitH = spriteMetrics[bodySprite * 10 + 3];
                                            cursorY += portraitH;
                                            int cx = (clipRight - clipLeft) / 2 + clipLeft;
                                            int portraitY = cursorY + portraitH + clipTop - pageRecords[pageRecordIndex * 6 + 4];
                                            spriteFrames[bodySprite] = 0;
                                            spriteX[bodySprite] = (short) cx;
                                            spriteY[bodySprite] = (short) (portraitY + detailsUnit[2]);
                                            spriteFrames[headSprite] = 0;
                                            spriteX[headSprite] = (short) cx;
                                            spriteY[headSprite] = (short) (portraitY - portraitH + detailsUnit[2]);
                                            drawSprite(graphics, bodySprite, 0, 0, 1, 1);
                                            drawSprite(graphics, headSprite, 0, 0, 1, 1);
                                            // Restore full-screen clip after image draw
                                            clipX = 0;
                                            clipY = 0;
                                            clipWidth = 176;
                                            clipHeight = 208;
                                            graphics.setClip(0, 0, 176, 208);
                                            cursorY += portraitH + graphics.getFont().getHeight() / 2;
                                        }
                                        // --- Description line — bit 6 (0x40) ---
                                        if ((elementFlags & 0x40) != 0 && detailsUnit != playerUnit) {
                                            hintText = lookupStringId(8);
                                            switch (detailsUnit[4]) {
                                                case 4:
                                                    hintText = lookupStringId(13);
                                                    break;
                                                default:
                                                    // Bit 31 is masked off, so the same category matches
                                                    // whether or not the top bit is set. Categories
                                                    // without a case keep the default text.
                                                    switch (detailsUnit[15] & 0x7FFFFFFF) {
                                                        case 0x02: // 2
                                                            hintText = lookupStringId(11);
                                                            break;
                                                        case 0x05: // 5
                                                            hintText = lookupStringId(12);
                                                            break;
                                                        case 0x0A: // 10
                                                            hintText = lookupStringId(7);
                                                            break;
                                                        case 0x50: // 80
                                                        case 0x51: // 81
                                                            hintText = lookupStringId(10);
                                                            break;
                                                        case 0x46: // 70
                                                            hintText = lookupStringId(14);
                                                            break;
                                                        case 0x52: // 82
                                                            hintText = lookupStringId(9);
                                                            break;
                                                    }
                                                    break;
                                            }
                                            cursorY += graphics.getFont().getHeight() / 2;
                                            drawTextRect(graphics, hintText,
                                                    clipLeft, clipRight,
                                                    cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                    cursorY + graphics.getFont().getHeight() + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                    foreColor, true, 1);
                                            cursorY += graphics.getFont().getHeight();
                                        }
                                        // --- Price section — bit 7 (0x80) ---
                                        if ((elementFlags & 0x80) != 0 && detailsUnit != playerUnit) {
                                            cursorY += graphics.getFont().getHeight() / 2;
                                            String wageText = new StringBuffer()
                                                    .append((detailsUnit[10] >> 7 & 0xFFFF) * 3 / 100)
                                                    .append(" $ ").toString();
                                            int wageWidth = textWidth(wageText, fonts[1]);
                                            int wageOffset = 0;
                                            // Put the value on its own line when label and value don't fit together
                                            if (clipLeft + textWidth(new StringBuffer()
                                                    .append(lookupStringId(0x16D))
                                                    .append(": ").toString(), fonts[1]) > clipRight - wageWidth) {
                                                wageOffset = graphics.getFont().getHeight();
                                            }
                                            drawTextRect(graphics, new StringBuffer()
                                                            .append(lookupStringId(0x16D)).append(":").toString(),
                                                    5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                    cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                    cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4] + graphics.getFont().getHeight(),
                                                    foreColor, true, 4);
                                            cursorY += wageOffset;
                                            drawTextLine(graphics, wageText,
                                                    clipRight - clipLeft - wageWidth + clipLeft,
                                                    cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                    20, backColor, foreColor);
                                            cursorY += graphics.getFont().getHeight() + wageOffset;
                                            String valueText = new StringBuffer()
                                                    .append(detailsUnit[10] >> 7 & 0xFFFF)
                                                    .append(" $ ").toString();
                                            int valueWidth = textWidth(valueText, fonts[1]);
                                            int valueOffset = 0;
                                            if (clipLeft + textWidth(new StringBuffer()
                                                    .append(lookupStringId(0xBD))
                                                    .append(": ").toString(), fonts[1]) > clipRight - valueWidth) {
                                                valueOffset = graphics.getFont().getHeight();
                                            }
                                            drawTextRect(graphics, new StringBuffer()
                                                            .append(lookupStringId(0xBD)).append(":").toString(),
                                                    5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                    cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                    cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4] + graphics.getFont().getHeight(),
                                                    foreColor, true, 4);
                                            cursorY += valueOffset;
                                            drawTextLine(graphics, valueText,
                                                    clipRight - clipLeft - valueWidth + clipLeft,
                                                    cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                    20, backColor, foreColor);
                                            cursorY += graphics.getFont().getHeight() + valueOffset;
                                        }
                                        // Column of the stat bars; moves below the label when too narrow
                                        int barColumnX = labelColumnWidth + 5 + 5 + clipLeft;
                                        int verticalOff = 0;
                                        // Five stat icons plus a quarter spacing each must fit to
                                        // the right of the label column. If they do not, the bars
                                        // start from the right edge instead, and verticalOff
                                        // pushes them one text line lower.
                                        if (labelColumnWidth + 5 + 5 > clipRight - (spriteMetrics[532] + spriteMetrics[532] / 4) * 5) {
                                            verticalOff = 0 + graphics.getFont().getHeight();
                                            barColumnX = clipRight - (spriteMetrics[532] + spriteMetrics[532] / 4) * 5;
                                        }
                                        if ((elementFlags & 0x4) != 0 || (elementFlags & 0x800) != 0 || (elementFlags & 0x1000) != 0) {
                                            int firstStat = detailsUnit[9] >> 20 & 0x7F;
                                            int secondStat = detailsUnit[10] >> 0 & 0x7F;
                                            // && binds before ||, so bit 0x4 always shows this
                                            // line, while 0x800 shows it only when 0x1000 is
                                            // clear.
                                            if ((elementFlags & 0x4) != 0 || (elementFlags & 0x800) != 0 && (elementFlags & 0x1000) == 0) {
                                                drawTextRect(graphics, new StringBuffer()
                                                                .append(lookupStringId(220)).append(":").toString(),
                                                        5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                        cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                        cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4] + graphics.getFont().getHeight(),
                                                        foreColor, true, 4);
                                                GameRenderer.drawStatLine(graphics, barColumnX,
                                                        cursorY + verticalOff + clipTop - pageRecords[pageRecordIndex * 6 + 4], firstStat);
                                                cursorY += graphics.getFont().getHeight() + verticalOff + 0;
                                            }
                                            if ((elementFlags & 0x4) != 0 || (elementFlags & 0x1000) != 0 && (elementFlags & 0x800) == 0) {
                                                String statLabel;
                                                // Bit 0 of detailsUnit[9] chooses which of two labels
                                                // the second stat gets.
                                                if ((detailsUnit[9] >> 0 & 1) == 0) {
                                                    statLabel = lookupStringId(400);
                                                } else {
                                                    statLabel = lookupStringId(399);
                                                }
                                                drawTextRect(graphics, new StringBuffer()
                                                                .append(statLabel).append(":").toString(),
                                                        5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                        cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                        cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4] + graphics.getFont().getHeight(),
                                                        foreColor, true, 4);
                                                GameRenderer.drawStatLine(graphics, barColumnX,
                                                        cursorY + verticalOff + clipTop - pageRecords[pageRecordIndex * 6 + 4], secondStat);
                                                cursorY += graphics.getFont().getHeight() + verticalOff + 0;
                                            }
                                            if ((elementFlags & 0x800) == 0 && (elementFlags & 0x1000) == 0) {
                                                drawTextRect(graphics, new StringBuffer()
                                                                .append(lookupStringId(142)).append(":").toString(),
                                                        5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                        cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                        cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4] + graphics.getFont().getHeight(),
                                                        foreColor, true, 4);
                                                GameRenderer.drawStatLine(graphics, barColumnX,
                                                        cursorY + verticalOff + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                        detailsUnit[11] >> 14 & 0x7F);
                                                cursorY += graphics.getFont().getHeight() + verticalOff + 0;
                                            }
                                        }
                                        // --- Attribute stat bars ---
                                        if ((elementFlags & 0x20) != 0 || (elementFlags & 0x100) != 0 || (elementFlags & 0x200) != 0) {
                                            // Limits the first attribute to 0..100 before the
                                            // +/-20 adjustment. The adjusted values, including moodLevel
                                            // and foodLevel, are not limited again.
                                            int energyLevel = 100 < (detailsUnit[11] >> 0 & 0x7F)
                                                    ? 100 : (detailsUnit[11] >> 0 & 0x7F)
                                                    > 0 ? detailsUnit[11] >> 0 & 0x7F : 0;
                                            int moodLevel = detailsUnit[10] >> 23 & 0x7f;
                                            int foodLevel = detailsUnit[9] >> 13 & 0x7f;
                                            // Flag 0x100 lowers the first two attributes by 20 and
                                            // 0x200 raises them. 0x100 wins when both are set.
                                            if ((elementFlags & 0x100) != 0) {
                                                energyLevel -= 20;
                                                moodLevel -= 20;
                                            } else if ((elementFlags & 0x200) != 0) {
                                                energyLevel += 20;
                                                moodLevel += 20;
                                            }
                                            drawTextLine(graphics, new StringBuffer()
                                                            .append(lookupStringId(223)).append(":").toString(),
                                                    5 + clipLeft, cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                    20, backColor, foreColor);
                                            GameRenderer.drawStatLine(graphics, barColumnX,
                                                    cursorY + verticalOff + clipTop - pageRecords[pageRecordIndex * 6 + 4], energyLevel);
                                            cursorY += graphics.getFont().getHeight() + verticalOff;
                                            drawTextLine(graphics, new StringBuffer()
                                                            .append(lookupStringId(230)).append(":").toString(),
                                                    5 + clipLeft, cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                    20, backColor, foreColor);
                                            GameRenderer.drawStatLine(graphics, barColumnX,
                                                    cursorY + verticalOff + clipTop - pageRecords[pageRecordIndex * 6 + 4], moodLevel);
                                            cursorY += graphics.getFont().getHeight() + verticalOff;
                                            if ((elementFlags & 0x20) != 0 && (elementFlags & 0x400) == 0) {
                                                drawTextLine(graphics, new StringBuffer()
                                                                .append(lookupStringId(130)).append(":").toString(),
                                                        5 + clipLeft, cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                        20, backColor, foreColor);
                                                GameRenderer.drawStatLine(graphics, barColumnX,
                                                        cursorY + verticalOff + clipTop - pageRecords[pageRecordIndex * 6 + 4], foodLevel);
                                                cursorY += graphics.getFont().getHeight() + verticalOff;
                                            }
                                        }
                                        // --- Icon counters, two per row ---
                                        int maxItems = 0;
                                        // 0x10 limits the check to the first 3 selection ids and
                                        // 0x8 allows all 10. The 0x10 flag takes priority.
                                        if ((elementFlags & 0x10) != 0) {
                                            maxItems = 3;
                                        } else if ((elementFlags & 0x8) != 0) {
                                            maxItems = MAX_GENRES;
                                        }
                                        cursorY += 5;
                                        int displayedCount = 0;
                                        for (int si = 0; si < maxItems; si++) {
                                            if (GameRenderer.getSkill(detailsUnit, genreOrder[si]) > 0) {
                                                spriteFrames[55] = (byte) (53 + genreOrder[si]);
                                                // Icons go in two columns. Even positions are at the
                                                // left margin and odd positions half the area width
                                                // to the right.
                                                spriteX[55] = (short) (5 + clipLeft + displayedCount % 2 * ((clipRight - clipLeft) / 2));
                                                spriteY[55] = (short) (cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4]);
                                                drawSprite(graphics, 55, 0, 0, 1, 1);
                                                // The icon draw changes the clip, so it is widened
                                                // to the full screen again before the count text is
                                                // drawn.
                                                graphics.setClip(0, 0, 176, 208);
                                                // Count right of icon
                                                drawTextLine(graphics,
                                                        String.valueOf(GameRenderer.getSkill(detailsUnit, genreOrder[si])),
                                                        5 + clipLeft + (displayedCount % 2 * ((clipRight - clipLeft) / 2)
                                                                + spriteMetrics[552] + 5),
                                                        cursorY + spriteMetrics[553] / 2
                                                                - fonts[1].getHeight() / 2
                                                                + 0 + clipTop - pageRecords[pageRecordIndex * 6 + 4],
                                                        20, backColor, foreColor);
                                                // The row advances only after the right-hand icon,
                                                // by whichever is taller, the text or the icon.
                                                if ((1 + displayedCount) % 2 == 0) {
                                                    short iconH = spriteMetrics[553];
                                                    cursorY += graphics.getFont().getHeight() > iconH ? graphics.getFont().getHeight() : (int) iconH;
                                                }
                                                displayedCount++;
                                            }
                                        }
                                        // An odd count leaves a half row open, which is closed
                                        // here by one icon height.
                                        if (displayedCount % 2 != 0) {
                                            cursorY += spriteMetrics[553];
                                        }
                                        itemCounter++;
                                        break;
                                    }
                                    case 121:
                                        graphics.setFont(fonts[1]);
                                        drawTextBlocks(graphics, false);
                                        break;
                                    case 147:
                                        // The banner sprite is drawn only when chartRank is 1
                                        // or the element argument is 1. Its frame is the argument
                                        // itself.
                                        if (chartRank != 1 && elementType != 1) {
                                            break;
                                        }
                                        cursorY += spriteMetrics[643] / 2;
                                        spriteFrames[64] = (byte) elementType;
                                        spriteX[64] = (short) ((clipRight - clipLeft) / 2 + clipLeft);
                                        spriteY[64] = (short) (cursorY + clipTop - pageRecords[pageRecordIndex * 6 + 4]);
                                        drawSprite(graphics, 64, 0, 0, 1, 1);
                                        cursorY += spriteMetrics[643] / 2 + 0;
                                        break;
                                    default:
                                        break;
                                }
                                // A type-1 element may use more entries than its own pair.
                                // evaluateCondition returns how many extra pairs to skip, and the loop
                                // then adds its usual 2.
                                int skippedPairs = evaluateCondition(bl, elementType, elementArg, elementFlags, commandBuffer, itemCursor);
                                itemCursor += 2 * skippedPairs;
                                // When the element uses the rest of the buffer, the clip reset is
                                // skipped because nothing follows.
                                if (itemCursor >= bufferSize - 1) {
                                    continue;
                                }
                                clipX = clipLeft;
                                clipY = clipTop;
                                clipWidth = clipRight - clipLeft;
                                clipHeight = clipBottom - clipTop;
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                            break;
                            // === 4/5 — sprite in a bottom screen corner ===
                            case 4:
                            case 5: {
                                // In a corner sprite, bits 24-31 of the second word give the
                                // sprite slot and bits 16-23 its frame. Bits 4-11 of the first
                                // word choose the corner: 2 is bottom left, 1 is bottom right, and
                                // anything else draws nothing.
                                int spriteIdx = commandBuffer[itemCursor + 1] >> 24 & 0xFF;
                                if (spriteIdx >= 0 && spriteIdx < 66) {
                                    int spriteFrame = commandBuffer[itemCursor + 1] >> 16 & 0xFF;
                                    int keySlot = commandBuffer[itemCursor] >> 4 & 0xFF;
                                    int bindingState = commandBuffer[itemCursor + 1] >> 12 & 0x3;
                                    if (bindingState != 2 && bindingState != 3) {
                                        break;
                                    }
                                    // With event 500 the sprite shows only while a selectable entry is focused
                                    if (keyEvents[keySlot] == 500) {
                                        int curItemType = commandBuffer[highlightPos] & 0xF;
                                        boolean suppress = true;
                                        switch (curItemType) {
                                            case 2:
                                            case 3:
                                            case 11:
                                            case 13:
                                                suppress = false;
                                                break;
                                        }
                                        if (suppress) {
                                            break;
                                        }
                                    }
                                    clipX = 0;
                                    clipY = 0;
                                    clipWidth = 176;
                                    clipHeight = 208;
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    short scrH = 208;
                                    // Sits 3 px above the bottom screen edge. The corners are 14
                                    // px in from each side, ignoring the content margins.
                                    int yPos = scrH - spriteMetrics[spriteIdx * 10 + 3] - 3;
                                    if (keySlot == 2) {
                                        spriteX[spriteIdx] = 14;
                                        spriteY[spriteIdx] = (short) yPos;
                                    } else if (keySlot == 1) {
                                        spriteX[spriteIdx] = (short) (176 - spriteMetrics[spriteIdx * 10 + 2] - 14);
                                        spriteY[spriteIdx] = (short) yPos;
                                    } else {
                                        break;
                                    }
                                    if (!isBusy) {
                                        spriteFrames[spriteIdx] = (byte) spriteFrame;
                                        drawSprite(graphics, spriteIdx, 0, 0, 1, 1);
                                    }
                                    // Restore area clip after unclipped sprite draw
                                    clipX = clipLeft;
                                    clipY = clipTop;
                                    clipWidth = clipRight - clipLeft;
                                    clipHeight = clipBottom - clipTop;
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                }
                            }
                            break;
                            // === 6 — content area margins ===
                            case 6:
                                // Margins are 10-bit fields. Left and top are distances from the
                                // origin, while right and bottom are subtracted from 176 and 208.
                                // Example: margins of 8 on each side give the rectangle 8..168 by
                                // 8..200.
                                clipLeft = commandBuffer[itemCursor] >> 14 & 0x3FF;
                                clipRight = 176 - (commandBuffer[itemCursor + 1] >> 10 & 0x3FF);
                                clipTop = commandBuffer[itemCursor] >> 4 & 0x3FF;
                                clipBottom = 208 - (commandBuffer[itemCursor + 1] & 0x3FF);
                                clipX = clipLeft;
                                clipY = clipTop;
                                clipWidth = clipRight - clipLeft;
                                clipHeight = clipBottom - clipTop;
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                break;
                            case 7:
                                // Type 7 is a half-row vertical spacer.
                                cursorY += rowHeight / 2;
                                break;
                            case 8: {
                                // Leaves no gap above a heading that is first on the page.
                                if (cursorY > 0) {
                                    cursorY += rowHeight / 2;
                                }
                                int bl = commandBuffer[itemCursor + 1] >> 16 & 0xFF;
                                graphics.setFont(fonts[2]);
                                outlineText = true;
                                drawMenuItem(graphics, lookupStringId(commandBuffer[itemCursor + 1] & 0xFFFF),
                                        bl, commandBuffer[itemCursor + 1] >> 24 & 0xFF, true, 2);
                                cursorY += rowGap / 2;
                                outlineText = false;
                                break;
                            }
                            case 9:
                                // Bits 4-9 index fonts, which has only 3 entries, so values 0..2
                                // are valid.
                                graphics.setFont(fonts[commandBuffer[itemCursor] >> 4 & 0x3F]);
                                drawTextBlocks(graphics, true);
                                break;
                            case 14:
                                // Bits 4-27 give the 24-bit background colour. The second word
                                // gives the text colour, and every later type-14 entry still
                                // changes both colours.
                                backColor = commandBuffer[itemCursor] >> 4 & 0xFFFFFF;
                                foreColor = commandBuffer[itemCursor + 1] & 0xFFFFFF;
                                if (backgroundPainted == 0) {
                                    graphics.setClip(0, 0, 176, 208);
                                    graphics.setColor(backColor);
                                    // Fills 2 px beyond the content area on the left and top. The
                                    // width and height are the right and bottom edges plus 2.
                                    graphics.fillRect(clipLeft - 2, clipTop - 2,
                                            clipRight + 2, clipBottom + 2);
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    backgroundPainted = 1;
                                }
                                break;
                            default:
                                break;
                        }

                        // Track the vertical extent of the focused entry
                        if (pageRecords[pageRecordIndex * 6 + 0] == itemStart) {
                            cursorBottomY = cursorY;
                            // Zero-height entries still get one row
                            if (cursorBottomY == cursorTopY) {
                                cursorBottomY += rowHeight + rowGap;
                            }
                        }
                    }

                    // atTop and atBottom tell whether the focused entry lies fully inside the
                    // visible area at the current scroll.
                    atTop = cursorTopY - pageRecords[pageRecordIndex * 6 + 4] >= 0;
                    atBottom = cursorBottomY - pageRecords[pageRecordIndex * 6 + 4] <= clipBottom - clipTop;

                    // Clamp cursor position
                    if (pageRecords[pageRecordIndex * 6 + 0] < 0) {
                        atTop = false;
                        pageRecords[pageRecordIndex * 6 + 0] = 0;
                    }
                    if (pageRecords[pageRecordIndex * 6 + 0] >= itemCounter) {
                        atBottom = false;
                        pageRecords[pageRecordIndex * 6 + 0] = itemCounter - 1;
                    }

                    // Ensure cursor is visible
                    if (cursorBottomY - cursorTopY <= clipBottom - clipTop - 26 * 2) {
                        if (cursorBottomY + 26 > pageRecords[pageRecordIndex * 6 + 4] + (clipBottom - clipTop)) {
                            pageRecords[pageRecordIndex * 6 + 5] =
                                    clipTop + cursorBottomY + 26 - clipBottom;
                        }
                        if (cursorTopY - 26 < pageRecords[pageRecordIndex * 6 + 4]) {
                            pageRecords[pageRecordIndex * 6 + 5] = cursorTopY - 26;
                        }
                    }

                    // Scroll bounds
                    boolean scrollDown;
                    boolean scrollUp;
                    // Content that fits needs no scroll. Otherwise the target is limited to
                    // 0..(content height - area height), and each arrow shows whether there is
                    // more content in that direction.
                    if (cursorY <= clipBottom - clipTop) {
                        scrollDown = false;
                        pageRecords[pageRecordIndex * 6 + 5] = 0;
                        scrollUp = false;
                    } else {
                        if (pageRecords[pageRecordIndex * 6 + 5] >= cursorY - (clipBottom - clipTop)) {
                            scrollDown = false;
                            pageRecords[pageRecordIndex * 6 + 5] = cursorY - (clipBottom - clipTop);
                        } else {
                            scrollDown = true;
                        }
                        if (pageRecords[pageRecordIndex * 6 + 5] <= 0) {
                            scrollUp = false;
                            pageRecords[pageRecordIndex * 6 + 5] = 0;
                        } else {
                            scrollUp = true;
                        }
                    }

                    // Smooth scroll interpolation
                    pageRecords[pageRecordIndex * 6 + 4] += pageRecords[pageRecordIndex * 6 + 5]
                            - pageRecords[pageRecordIndex * 6 + 4] >> 1;

                    // Scroll indicator arrows
                    short arrUpW = spriteMetrics[542];
                    short arrUpH = spriteMetrics[543];
                    if (scrollUp) {
                        spriteFrames[54] = 4;
                        spriteX[54] = (short) (clipRight - arrUpW - 1);
                        spriteY[54] = (short) (clipTop + 1);
                        drawSprite(graphics, 54, 0, 0, 1, 1);
                    }
                    if (scrollDown) {
                        spriteFrames[54] = 5;
                        spriteX[54] = (short) (clipRight - arrUpW - 1);
                        spriteY[54] = (short) (clipBottom - arrUpH - 1);
                        drawSprite(graphics, 54, 0, 0, 1, 1);
                    }
                } else {
                    // Menu data not ready yet
                    drawLoading(graphics, loadingProgress, loadingTotal);
                }
            }
        }
    }


    public void paint(Graphics graphics) {
        // drawIndex counts how many lineHeights entries this frame fills. Entries past it are
        // zeroed after drawing, so old rows do not linger.
        drawIndex = 0;

        switch (gameState) {
            // States -1, 1 and 3 are full-screen splash screens. For 1 and 3 the image is drawn
            // only once per needsBackdrop request and is not redrawn on later paints.
            case -1:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 208);
                return;

            case 1:
                try {
                    if (needsBackdrop) {
                        needsBackdrop = false;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(Image.createImage("/65000.png"),
                                88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } catch (Exception missingBackdrop) {
                }
                return;

            case 3:
                try {
                    if (needsBackdrop) {
                        needsBackdrop = false;
                        progressBarColor = 0xFFF720;
                        progressTextColor = 0xFFCC00;
                        graphics.setColor(0xFF29BD);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(Image.createImage("/65001.png"),
                                88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } catch (Exception missingBackdrop) {
                }
                return;

            default:
                break;
        }

        if (isBusy) {
            graphics.setClip(0, 0, 176, 208);
            // Stage 2 draws the frame and then drops to stage 1, so the frame is drawn once while
            // the message and logo are redrawn every paint.
            if (busyScreenStage >= 2) {
                graphics.setColor(0x2255);
                graphics.fillRect(15, 18, 146, 167);
                drawBorders(graphics);
                busyScreenStage = 1;
            }
            if (busyScreenStage >= 1) {
                graphics.setColor(0x2255);
                graphics.fillRect(17, 87 - graphics.getFont().getHeight(),
                        142, 3 * graphics.getFont().getHeight());
                drawTextRect(graphics, lookupStringId(0x153),
                        17, 17 + 142, 87, 183,
                        progressTextColor, true, 1);
            }
            drawLoading(graphics, loadingProgress, loadingTotal);
        } else {
            // Both colours are reset to white whenever normal drawing resumes, undoing the values
            // set by splash state 3.
            progressBarColor = 0xFFFFFF;
            progressTextColor = 0xFFFFFF;
            drawPage(graphics);

            // The pause overlay is drawn after the page, over the whole screen, and only in play
            // with no menu open.
            if (frozen && gameState == 12 && commandBuffer == null) {
                graphics.setClip(0, 0, 176, 208);
                drawMessagePanel(graphics);
            }
            for (int iw = drawIndex; iw < 40; iw++) {
                lineHeights[iw] = 0;
            }
        }
    }


    public static void runMainStep() { updateState(); }

    /**
     * Each step wrapper only forwards to its routine, so the four can be called from outside
     * without exposing those routines.
     */
    public static void runEventStep() { releaseResources(); }

    /**
     * Forwards one script step.
     */
    public static void runScriptStep() { resetTimers(); }

    /**
     * Forwards one timer step.
     */
    public static void runTimerStep() { clearHandlers(); }


    /**
     * Startup is handed to AppMain, which must already have an instance here.
     */
    public void startApp() { AppMain.instance.launch(); }


    public ManagerEngine() {
        // The MIDlet registers itself with AppMain on construction, before startApp runs.
        AppMain.midlet = this;
    }


    /**
     * Ids below 512 are language strings; 512..575 are the page labels set by setLabel.
     */
    public static final String lookupStringId(int id) {
        if (id >= 512 && id < 512 + pageLabels.length) {
            return pageLabels[id - 512];
        }
        return readLangString(id);
    }


    public static final void setLabel(int id, String text) {
        if (id >= 512 && id < 512 + pageLabels.length) {
            pageLabels[id - 512] = text;
        }
    }


    /**
     * Widens the label column of the details page to the widest label added so far.
     */
    public static final void measureLabel(String text) {
        int width = textWidth(text, defaultFont);
        if (width > widestLabelWidth) {
            widestLabelWidth = width;
        }
    }


    /**
     * Draws frame spriteFrames[sprite] of a sprite at (spriteX, spriteY). Part 0 is the whole
     * frame, 1 and 2 its left and right halves, 3 and 4 its bottom-left and bottom-right quarters;
     * dx shifts the piece sideways. Nothing is drawn outside clipX..clipHeight.
     */
    public static final void drawSprite(Graphics g, int sprite, int part, int dx, int a, int b) {
        int base = sprite * 10;
        Image image = images[spriteMetrics[base]];
        int frame = spriteFrames[sprite];
        if (image == null || frame < 0) {
            return;
        }
        int w = spriteMetrics[base + 2];
        int h = spriteMetrics[base + 3];
        int columns = Math.max(1, image.getWidth() / Math.max(1, w));
        int x = spriteX[sprite] + spriteMetrics[base + 4] + dx;
        int y = spriteY[sprite] + spriteMetrics[base + 5];
        int left = part == 2 || part == 4 ? w / 2 : 0;
        int top = part >= 3 ? h / 2 : 0;
        int width = part == 0 ? w : part == 1 || part == 3 ? w / 2 : w - w / 2;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(x + left, y + top, width, h - top);
        g.drawImage(image, x - frame % columns * w, y - frame / columns * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * Text inside a box, wrapped to its width: hAnchor 1 centres each line, 4 aligns it left.
     */
    public static final void drawTextRect(Graphics g, String s, int left, int right, int top, int bottom, int color,
            boolean outline, int hAnchor) {
        if (s == null) {
            return;
        }
        boolean outlined = outlineText;
        outlineText = outline;
        String[] lines = wrapIfRequired(s, g.getFont(), right - left, 0);
        int y = top;
        for (int i = 0; i < lines.length && y < bottom; i++) {
            if (lines[i] != null) {
                drawTextLine(g, lines[i], hAnchor == Graphics.HCENTER ? (left + right) / 2 : left, y,
                        hAnchor | Graphics.TOP, backColor, color);
            }
            y += g.getFont().getHeight();
        }
        outlineText = outlined;
    }


    /**
     * One line at an anchor point, outlined in outlineColor while outlineText is set.
     */
    public static final void drawTextLine(Graphics g, String s, int x, int y, int anchor, int outlineColor, int color) {
        if (s == null) {
            return;
        }
        if (outlineText) {
            g.setColor(outlineColor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }


    /**
     * Opens the screen (state, sub, frame): a state of -1 keeps the current one. The page script
     * is picked by dispatchToSaved. A final screen (new game, continue, the menus after loading
     * or a reset) is entered anew by updateState and starts the page ring anew, so back cannot
     * return behind it; other screens only change the state, so the game menu (state 13) goes
     * back to play without entering it again.
     */
    public static final void openScreen(int state, int sub, int frame, boolean isFinal) {
        synchronized (pageRecords) {
            ready = false;
            if (state >= 0) {
                gameState = state;
            }
            subScreen = sub;
            frameId = frame;
            if (isFinal) {
                stateChanged = true;
                for (int i = 0; i < pageRecords.length; i++) {
                    pageRecords[i] = 0;
                }
                pageRecordIndex = 0;
            }
            dispatchToSaved(gameState, subScreen, frameId);
            ready = true;
        }
    }


    /**
     * Goes to a state with no page, as after the sound question.
     */
    public static final void enterState(int state, boolean visible) {
        synchronized (pageRecords) {
            gameState = state;
            if (!visible) {
                setCommands(null);
            }
        }
    }


    /**
     * Loads the images of sprites first..last and releases every other one.
     */
    public static final void loadSpriteImages(int first, int last) {
        boolean[] wanted = new boolean[images.length];
        for (int s = first; s <= last && s * 10 < spriteMetrics.length; s++) {
            wanted[spriteMetrics[s * 10]] = true;
        }
        for (int i = 0; i < images.length; i++) {
            if (!wanted[i]) {
                images[i] = null;
            } else if (images[i] == null) {
                try {
                    images[i] = Image.createImage("/" + i + ".png");
                } catch (Exception e) {
                    images[i] = null;
                }
            }
        }
    }


    /**
     * Pushes a frame out without waiting for paint, which takes the lock the caller holds.
     */
    public static final void flushFrame() {
        if (renderer != null) {
            renderer.repaint();
        }
    }


    /**
     * How many cast members a scene in the room takes (roomRecords column 3, from "r"); none
     * while no room is chosen.
     */
    public static final int roomCastSize(int room) {
        return room >= 0 && room < roomCount ? roomRecords[room][3] : 0;
    }


    /**
     * Index of the effect unit standing at (x, y), -1 if none.
     */
    public static final int findEffectUnitAt(short x, short y) {
        for (int i = 0; i < 130; i++) {
            if (unitRecords[i][3] == 4 && unitRecords[i][0] == x && unitRecords[i][1] == y) {
                return i;
            }
        }
        return -1;
    }


    /**
     * A wall, a tile off the map or a closed door blocks the way.
     */
    public static final boolean isTileWalkable(int x, int y, int[] unit) {
        int col = x / 24;
        int row = y / 24;
        if (x < 0 || y < 0 || col >= mapWidth || row >= mapHeight) {
            return false;
        }
        int tile = mapData[row * mapWidth + col];
        if ((tile & 0xf) == 1) {
            return false;
        }
        return (tile & 0xf) != 3 || !isDoorClosed(tile >>> 4 & 0x7f);
    }


    /**
     * A door is closed while a room it joins is not built, or while a scene is shot in it with
     * the whole cast inside.
     */
    public static final boolean isDoorClosed(int door) {
        int roomA = doorRooms[door] >> 12 & 0xf;
        int roomB = doorRooms[door] >> 8 & 0xf;
        return roomRecords[roomA][2] == 0 || roomRecords[roomB][2] == 0
                || (roomRecords[roomA][6] == 7 || roomRecords[roomB][6] == 7) && currentScene >= 0 && isCastInRoom();
    }


    /**
     * Takes the step that advanceWaypoint chose: the direction leaves the route and the unit
     * heads for its new node.
     */
    public static final void followPath(int[] unit) {
        long route = unitRoutes[unit[12]];
        long steps = (route >>> 58) - 1;
        unitRoutes[unit[12]] = steps <= 0 ? 0xFFFFFFFFFFFFFFFFL : steps << 58 | (route & 0x03FFFFFFFFFFFFFFL) >>> 2;
        long node = waypointTable[unit[13] & 0xff];
        unit[7] = pickDirection(unit[0], unit[1], (int) (node >>> 24 & 0xff) * 24 + 12, (int) (node >>> 16 & 0xff) * 24 + 12, 0, 255);
    }


    /**
     * Queues a camera step: type 0 follows unit a, type 1 moves to (a, b); delay ticks follow it.
     */
    public static final void queueCameraStep(int type, int a, int b, int delay) {
        if (cameraQueueLength < cameraQueue.length) {
            cameraQueue[cameraQueueLength][0] = type;
            cameraQueue[cameraQueueLength][1] = a;
            cameraQueue[cameraQueueLength][2] = b;
            cameraQueue[cameraQueueLength][3] = delay;
            cameraQueueLength++;
        }
    }


    /**
     * Starts the camera queue with its first step; stepCamera takes the next ones.
     */
    public static final void startCameraQueue() {
        if (cameraQueueLength > 0) {
            cameraQueueIndex = 0;
            queueDelay = 0;
            if (cameraQueue[0][0] == 0) {
                followUnit(unitRecords[cameraQueue[0][1]]);
            } else {
                setTarget(cameraQueue[0][1], cameraQueue[0][2]);
            }
        }
    }


    /**
     * The camera follows the unit.
     */
    public static final void followUnit(int[] unit) {
        cameraMode = 1;
        cameraTarget = unit;
        focusOnUnit(unit);
    }


    public static final void focusOnUnit(int[] unit) {
        moveTo(unit[0], unit[1]);
    }


    public static final void moveTo(int x, int y) {
        focusX = x;
        focusY = y;
    }


    /**
     * The camera glides to the point (cameraMode 2).
     */
    public static final void setTarget(int x, int y) {
        cameraMode = 2;
        moveSteps = 0;
        cameraTarget = new int[] {x, y};
    }


    /**
     * The stat drift of every active unit (driftUnitStats).
     */
    public static final void updateUnits() {
        for (int i = 0; i < 25; i++) {
            if (activeIndices[i] >= 0) {
                int[] unit = unitRecords[activeIndices[i]];
                driftUnitStats(unit, unit[9] >> 13 & 0x7f, unit[11] & 0x7f, unit[10] >> 23 & 0x7f);
            }
        }
    }


    /**
     * The world: map, doors, rooms, decorations, waypoints and the background.
     */
    private static void readWorld(DataInputStream stream) throws Exception {
        mapWidth = stream.readInt();
        mapHeight = stream.readInt();
        mapData = readIntArray(stream);
        doorRooms = readIntArray(stream);
        roomCount = stream.readInt();
        roomRecords = new short[roomCount][];
        for (int i = 0; i < roomCount; i++) {
            roomRecords[i] = readShortArray(stream);
        }
        roomNames = new String[roomCount];
        spriteCount = stream.readInt();
        spriteTable = new short[spriteCount][];
        for (int i = 0; i < spriteCount; i++) {
            spriteTable[i] = readShortArray(stream);
        }
        waypointCount = stream.readInt();
        waypointTable = new long[waypointCount];
        for (int i = 0; i < waypointCount; i++) {
            waypointTable[i] = stream.readLong();
        }
        mapTileCount = stream.readInt();
        backgroundImage = Image.createImage("/" + stream.readInt() + ".png");
    }


    /**
     * The spot table: per spot, a user slot (spotUsers) and two packed position words.
     */
    private static void readSpots(DataInputStream stream) throws Exception {
        spotTable = readIntArray(stream);
        spotUsers = new byte[spotTable.length / 2];
        spotCount = spotUsers.length;
    }


    public void destroyApp(boolean unconditional) {
        if (renderer != null) {
            renderer.stop();
        }
        SoundManager.stopAll();
        notifyDestroyed();
    }


    public void pauseApp() {
    }
}
