package unnamed;

import com.nokia.mid.ui.DeviceControl;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet {

	public static ManagerEngine instance;

	public static int[][] pointPairs = new int[4][2];

	public static int[] sharedValues;

	public static final int[] slotValues = new int[30];

	public static int[] scratchValues;

	public static int[] extraValues;

	public static int currentMode;

	public static int currentLevel;

	public static int[] statusValues = new int[70];

	public static int selectedIndex;

	public static boolean gameActive;

	public static boolean[] flagSlots = new boolean[10];

	public static boolean optionEnabled;

	public static boolean dispatchActive;

	public static int stepCount = 0;

	public static int[] gameHistory = new int[135];

	public static int statusCode;

	public static int eventOutcome = 0;

	public static int[][] statsTable = new int[6][30];

	public static int cardCount = 0;

	public static int markerX;

	public static int markerY = 0;

	public static int markerDepth = 0;

	public static int levelIndex = 0;

	public static int[] commandBuffer;

	public static int menuOffset = 0;

	public static Vector pendingEvents;

	public static boolean atTop;

	public static boolean atBottom;

	public static int returnScreen;

	public static int returnSubScreen;

	public static int deadline;

	public static int[] keyCommands = new int[8];

	public static int cursorPos = 0;

	public static int[] frameData = new int[120];

	public static int itemIndex;

	public static int clipLeft;

	public static int clipTop;

	public static int clipRight;

	public static int clipBottom;

	public static int itemCount;

	public static int itemOffset;

	public static int commandIndex;

	public static int areaWidth;

	public static int areaHeight;

	public static int[] defaultRows;

	public static int unitCount;

	public static short[][] buildingGrid;

	public static int shopCount;

	public static int selectedShop = -1;

	public static int animFrame = 0;

	public static int animDelay = 0;

	public static int repeatCount = 0;

	public static int cameraX;

	public static int gamePhase;

	private static int scrollX = 0;

	private static int scrollY = 0;

	public static boolean canBuild;

	public static int[] cooldowns = new int[10];

	public static int foreColor;

	public static int backColor;

	public static boolean loadingDone;

	public static int gameState;

	public static GameRenderer renderer;

	public static boolean stateChanged;

	public static int subState;

	public static boolean isBusy = false;

	public static int introStage = 0;

	public static int gameTime;

	public static int globalTick;

	public static SoundManager menuScreen;

	public static int logoX;

	public static byte[] settings;

	public int dirtyFlag;

	public static boolean[] itemFlags = new boolean[66];

	public static Graphics drawContext;

	public static int[] cache;

	public static int pendingCommand = -1;

	public static int[] primaryRow;

	public static int activeUnit;

	public static int[] unitDelays = new int[10];

	public static boolean[] flagValues = new boolean[10];

	public static boolean attackMode;

	public static int selectedUnit;

	public static int keyBuffer;

	public static int lastKeyCode;

	public static int pendingKey;

	public static int nextAction;

	public static int pendingMenuId = -5;

	public static int cooldownTicks = 0;

	public static boolean needsBackdrop;

	public static boolean frozen;

	public static Class gameClass;

	public static int maxInstructions = 1;

	public static boolean isLoadingGame;

	public static int instructionIndex;

	public static void dispatchEvent(int action, int first, int second, int third, int[] track, int position) {
		switch (action) {
		default:
			return;
		}
	}

	public static int evaluateCondition(int condition, int first, int second, int third, int[] track, int position) {
		switch (condition) {
		case 153:
			if (eventOutcome == 1) {
				return first;
			}
			return second;

		case 154:
			if (selectedUnit >= 0 && dispatchActive) {
				return 0;
			}
			return 1;

		case 131:
			if (flagValues[first] == (second == 0)) {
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
					if (buildingGrid[2][5] > 0) {
						return 0;
					}
					break;

				case 2:
					if (buildingGrid[4][5] > 0) {
						return 0;
					}
					break;

				case 3:
					if (buildingGrid[4][5] > 0) {
						return 0;
					}
					break;

				case 4:
					if (buildingGrid[3][5] > 0) {
						return 0;
					}
					break;

				case 5:
					if (buildingGrid[3][5] > 1) {
						return 0;
					}
					break;

				case 7:
					if (buildingGrid[6][5] > 0) {
						return 0;
					}
					break;

				case 9:
					if (buildingGrid[5][5] > 0) {
						return 0;
					}
					break;

				case 20:
					if (buildingGrid[6][5] > 0) {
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
			if (selectRows(first, second) != defaultRows) {
				return third + 1;
			}
			return 0;

		case 156:
			if (selectRows(first, second) == defaultRows) {
				return third + 1;
			}
			return 0;

		case 139:
			if (gameActive) {
				return 1;
			}
			return 0 + first;

		case 134:
			if (gameActive) {
				return 0;
			}
			return 1 + first;

		case 129:
			if (buildingGrid[2][2] == 1 || buildingGrid[3][2] == 1 || buildingGrid[4][2] == 1
					|| buildingGrid[5][2] == 1 || buildingGrid[6][2] == 1 || buildingGrid[8][2] == 1) {
				return 0;
			}
			return 1;

		case 127:
			int num = 0;

			for (int k = 0; k < 5; k++) {
				// History holds 5 records of 27 ints; offset 2 of each is compared with 8.
				if (gameHistory[2 + k * 27] == 8) {
					num++;
				}
			}

			if (num == 0) {
				return 1;
			}
			return 0;

		case 128:
			if (cardCount < first) {
				return 1;
			}
			return 0;

		case 141:
			if (unitDelays[first] > 0) {
				return 0;
			}
			return 1;

		case 108:
			if (buildingGrid[first][2] == second) {
				return 1;
			}
			return 0;

		case 107:
			if (buildingGrid[first][2] != second) {
				return 1;
			}
			return 0;

		case 112:
			if (cooldowns[activeUnit] < 0) {
				return 0;
			}
			return 1;

		case 113:
			if (cooldowns[activeUnit] < 0) {
				return 1;
			}
			return 0;

		case 109:
			if (buildingGrid[2][2] != 0 && buildingGrid[3][2] != 0 && buildingGrid[4][2] != 0
					&& buildingGrid[5][2] != 0 && buildingGrid[6][2] != 0 && buildingGrid[7][2] != 0
					&& buildingGrid[8][2] != 0) {
				return 1;
			}
			return 0;

		case 110:
			if (buildingGrid[first][5] == second || buildingGrid[first][2] != 1) {
				if (third > 0) {
					return third;
				}
				return 1;
			}
			return 0;

		case 157:
			if (!attackMode && primaryRow != defaultRows && defaultRows[21] != 0) {
				return 0;
			}
			return second + 1;

		case 144:
			int[] creature = selectRows(first, second);
			if (third == 111) {
				// Bits 23..29 of word 10 are compared with 50, in opposite directions depending on
				// whether third is 111.
				if ((creature[10] >> 23 & 0x7f) < 50) {
					return 1;
				}
			} else if ((creature[10] >> 23 & 0x7f) > 50) {
				return 1;
			}
			if ((creature[11] >> 7 & 0x7f) > gameTime) {
				return 1;
			}
			return 0;

		case 160:
			int[] creature2 = selectRows(first, second);
			// The top bit of word 15 is masked off so only the kind value is compared.
			if (creature2 != null && (creature2[15] & 0x7fffffff) == 82) {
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
		dirtyFlag = 0;
		gameClass = getClass();
		instance = this;

		System.out.println("Compiled on 07-07-2006");

		int result = readFlags();

		exitOnError(result);

		String locale = System.getProperty("microedition.locale");

		if (locale != null) {
			locale = locale.toUpperCase();
		}

		result = loadLanguage(locale);

		exitOnError(result);

		gameState = -1;
		subState = 200;
		menuOffset = 0;

		loadResources();

		// When checkSettings fails, defaults are written and saved before settings is read below.
		if (checkSettings() != 0) {
			// create default settings
			settings = new byte[5];
			settings[0] = 1;
			settings[1] = 1;
			settings[3] = 1;
			settings[2] = 0;
			settings[4] = 10;

			loadSettings();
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

		menuScreen = new SoundManager();
	}

	private static final void updateState() {
		logoX = 0;

		if (stateChanged) {
			switch (gameState) {
			case 2:
			case 5:
				showPanel(54, 63);
				resetSlots();
				resetView();
				break;

			case 12:
				introStage = 2;
				try {
					Thread.sleep(50L);
				} catch (Exception e) {}
				showPanel(0, 65);
				resetSlots();

				refreshState();

				if (isLoadingGame == true) {
					prepareCards();
					for (int i = 0; i < shopCount; i++) {
						GameRenderer.reloadShop(i, false);
					}
				}

				setRows(defaultRows);

				scrollX = 88;
				scrollY = 104;

				refreshView();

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
					initLayout();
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

			subState = 301;

			renderer.scheduleCommand(3000, 1029, true);

			if ((settings[3] == 1) && (settings[2] != 1)) {
				pendingCommand = -9;
				setPendingCommand(15, 0);
			}
			break;

		case 12:
			GameRenderer.inGame = true;

			switch (subState) {
			case 311:
				if (settings[3] == 1) {
					SoundManager.stopAll();
					setPendingCommand(19, 0);
				}
				return;

			case 312:
				if (settings[3] == 1) {
					SoundManager.stopAll();
					setPendingCommand(20, 0);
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

		synchronized (frameData) {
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

						// The first entry whose applyCommand returns true consumes the whole
						// command, so nothing below runs for this menu id.
						if (applyCommand((menu & 0x3FF), condition, first,
								second, third, commandBuffer, i)) {
							return;
						}
						// Skips the words the matched entry occupies beyond its own pair, so the
						// next entry is decoded from its header word rather than from its payload.
						i += 2 * commandLength(condition, first, second, third, commandBuffer, i);
					}
				}

				if ((menu & 0x3FF) == 501) {
					for (int i = 0; i <= controlId; i++) {
						resetFrameSlots();
						// Steps cursorPos back through a ring of 20 frame records; adding 20
						// before the modulo keeps the result in 0..19 when cursorPos is 0, and
						// controlId+1 records are popped.
						cursorPos = (cursorPos - 1 + 20) % 20;
					}

					// Each frame record is 6 ints: [0] item position, [1..3] the screen arguments
					// to reopen, [5] a pixel scroll offset, so record 3 starts at frameData[18].
					openScreen(
							frameData[6 * cursorPos + 1],
							frameData[6 * cursorPos + 2],
							frameData[6 * cursorPos + 3], false);
				} else if ((commandIndex > 1) && (commandIndex < commandBuffer.length - 1)) {
					final int direction = commandBuffer[commandIndex] & 0xf;

					switch (direction) {
					case 0x02:
					case 0x03:
						// Only menu 500 activates the focused control, and only when bits 21..22
						// of its header are 2 or more.
						if (((menu & 0x3FF) == 500)
								&& (((commandBuffer[commandIndex] >> 21) & 0x3) >= 2)) {
							if (direction == 0x03) {
								if (((commandBuffer[commandIndex] >> 20) & 0x1) == 1) {
								}

								openScreen(
										((commandBuffer[commandIndex] >> 4) & 0xFFFF) - 1,
										(commandBuffer[(commandIndex + 1) + 2] >> 16) & 0xFFFF,
										(commandBuffer[(commandIndex + 1) + 2]) & 0xFFFF, false);
							} else {
								queueCommand(
										(commandBuffer[commandIndex] >> 4) & 0xFFFF,
										(commandBuffer[(commandIndex + 1) + 2]) & 0xFFFF,
										(commandBuffer[(commandIndex + 1) + 2] >>> 16) & 0xFFFF,
										(commandBuffer[commandIndex + 2] >>> 16) & 0xFFFF);
							}

							return;
						}
						break;

					case 0x0b:
						if ((menu & 0x3FF) == 500) {
							final int group = (commandBuffer[commandIndex] >> 4) & 0xff;
							if ((commandBuffer[group] >> 12 & 0x3) >= 2) {
								final int current = (commandBuffer[group] >> 4) & 0xff;
								// Group entries follow the group header in pairs, so the option
								// number is half the word distance, e.g. commandIndex 14 with
								// group 8 gives option 3.
								final int selected = (commandIndex - group) >> 1;

								if (current != selected) {
									// Clears bits 4..11 before storing the new option, so the old
									// selection cannot leak through the OR.
									commandBuffer[group] &= ~0xff0;
									commandBuffer[group] |= (((selected) << 4));

									// The handler id sits in bits 12..23 of the option word and is
									// fired only when the selection actually changed.
									queueCommand((commandBuffer[commandIndex] >> 12) & 0xFFF, 0, 0, 0);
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
							int v = (commandBuffer[commandIndex + 2] >> 4) & 0xffff;
							final int max = (commandBuffer[commandIndex] >> 4) & 0xffff;
							final int min = (commandBuffer[commandIndex + 3]) & 0xffff;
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
							commandBuffer[commandIndex + 2] &= ~(0xffff0);
							commandBuffer[commandIndex + 2] |= (((v) << 4));

							queueCommand(
									((commandBuffer[commandIndex + 1]) & 0xfff & 0x3ff), v, 0, 0);
							return;
						}
						break;
					}
				}

				if (commandBuffer != null) {
					final int selection = (commandBuffer[0] >> 23) & 0xff;
					final int step = (commandBuffer[1] >> 20) & 0xf;
					final int max = itemCount;

					switch (menu & 0x3FF) {
					case 0x01f6:
						// Selection 2 moves by whole items (step from bits 20..23 of word 1);
						// otherwise the list scrolls 34 pixels until atTop allows moving the item
						// index instead.
						if (selection == 2) {
							int v = frameData[6 * cursorPos + 0];
							v -= step;
							// A step that would pass index 0 is dropped rather than clamped, so
							// the position stays put.
							if (v >= 0) {
								frameData[6 * cursorPos + 0] = v;
							}
						} else {
							if (atTop) {
								frameData[6 * cursorPos + 0]--;
								if (frameData[6 * cursorPos + 0] < 0) {
									frameData[6 * cursorPos + 0] = 0;
								}
							} else {
								frameData[6 * cursorPos + 5] -= 34;
							}
						}
						return;

					case 0x01f7:
						if (selection == 2) {
							int v = frameData[6 * cursorPos + 0];
							v += step;

							// Likewise a move reaching itemCount or beyond is ignored; positions
							// stay in 0..itemCount-1.
							if (v < max) {
								frameData[6 * cursorPos + 0] = v;
							}
						} else {
							if (atBottom) {
								frameData[6 * cursorPos + 0]++;
								if (frameData[6 * cursorPos + 0] >= itemCount) {
									frameData[6 * cursorPos + 0] = itemCount - 1;
								}
							} else {
								frameData[6 * cursorPos + 5] += 34;
							}
						}
						return;

					case 0x01f8:
						if (selection == 2) {
							int v = frameData[6 * cursorPos + 0];
							v--;

							if (v >= 0) {
								frameData[6 * cursorPos + 0] = v;
							}

						}
						return;

					case 0x01f9:
						if (selection == 2) {
							int v = frameData[6 * cursorPos + 0];
							v++;

							if (v < max) {
								frameData[6 * cursorPos + 0] = v;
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
				cache[i] = 0;
			}
			clearSlots();

			queueCommand(501, 0, 0, 0);
			break;

		case 7:
			closeGame();
			openScreen(5, 301, 0, false);
			break;

		case 14:
			settings[2] = 1;
			settings[3] = 0;
			SoundManager.stopAll();
			break;

		case 15:
			settings[2] = 0;
			settings[3] = 1;
			SoundManager.stopAll();
			break;

		case 16:
			settings[2] = 0;
			settings[3] = 0;
			SoundManager.stopAll();
			break;

		case 17:
			// scaledVolume is never read; only the raw controlId is stored in settings[4].
			int scaledVolume = controlId * 10;
			settings[4] = (byte) controlId;
			SoundManager.stopAll();
			break;

		case 18:
			isBusy = true;
			loadingDone = false;
			(new ResetThread()).start();
			break;

		case 19:
			resetFrameSlots();
			queueCommand(returnScreen, returnSubScreen, 0, 0);
			break;

		case 20:
			setText(512, lookupStringId(controlId));
			returnScreen = action;
			returnSubScreen = param;
			openScreen(-1, 202, 2, false);
			break;

		case 21:
			final String l = lookupStringId(controlId);
			final String r = lookupStringId(action);
			setText(512, l);
			setText(513, r);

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
			if (isLoaded(2)) {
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
			setPanelVisible(3, false);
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
			nextAction = 0;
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
			if (nextAction != 0) {
				final boolean allReleased = pendingKey == 0;

				actionChanged = allReleased;

				pendingKey = nextAction;
			}

			if (pendingKey != 0) {
				// A held key fires again only once more than 2 ticks have passed since the
				// deadline, unless a fresh key arrived; deadline MAX_VALUE disables the repeat.
				if ((deadline + 2 < globalTick) || (nextAction != 0)) {
					int event = 0;

					switch (pendingKey) {

					case -5:
					case '5':
						event = keyCommands[3];
						break;

					case -4:
					case '6':
						event = keyCommands[5];
						break;

					case -7:
						event = keyCommands[1];
						break;

					case -6:
						event = keyCommands[2];
						break;

					case -3:
					case '4':
						event = keyCommands[4];
						break;

					case -2:
					case '8':
						event = keyCommands[7];
						break;

					case -1:
					case '2':
						event = keyCommands[6];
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
							nextAction = 0;
							deadline = Integer.MAX_VALUE;
						} else {
							deadline = globalTick;
							nextAction = 0;
						}
						break;

					default:
						pendingKey = 0;
						nextAction = 0;
						deadline = Integer.MAX_VALUE;
						break;
					}

					if (event != 0) {
						// Bit 0x400 means the event opens a screen: bits 0..9 give the screen,
						// bits 12..21 the sub-state, bits 22..31 the third argument, and bit 0x800
						// the final flag.
						if ((event & 0x400) > 0) {
							boolean fp = false;
							if ((event & 0x800) > 0) {
								fp = true;
							}

							openScreen(
									event & 0x3FF,
									(event >> 12) & 0x3FF,
									((event >> 22) & 0x3FF), fp);
						} else {
							// Otherwise the low 16 bits are a menu command and the high 16 bits
							// its controlId argument.
							queueCommand(
									(event & 0xffff),
									event >> 16, 0, 0);
						}

						return;
					} else {
						nextAction = 0;
					}
				}
			}

			// The game logic may run maxInstructions times per frame, but key shortcuts below are
			// handled only on the first pass so one press acts once.
			for (instructionIndex = 0; instructionIndex < maxInstructions; instructionIndex++) {
				if (gameState == 12 && subState == 201) {
					gameTime += 1;

					updateGame();
					updateInput();
					if (gamePhase == 0 || gamePhase == 1) {
						GameRenderer.processInput(keyBuffer);
					}

					GameRenderer.updateWorld();

					GameRenderer.updateEffects();
					updateUnits();
					updateFinance();
					runRandomEvents();
					updateBoard();

					if (gamePhase != 0 && gamePhase != 1) {
						GameRenderer.setMessageMode(1);
						GameRenderer.showMessage(lookupStringId(346), 1, 0, 0, 0);

						// Outside phases 0 and 1, any key sets a 5-tick cooldown, which holds off
						// the shortcuts below until it reaches 0.
						if (lastKeyCode != 0) {
							cooldownTicks = 5;

							repeatCount = 0;

							cameraX = 0;

							setRows(defaultRows);
						}
					}

					if (cooldownTicks == 0) {
						if (instructionIndex == 0) {
							int keyState = lastKeyCode;

							switch (keyState) {
							case -6:
								if (canBuild) {
									setText(512, popMessage());

									openScreen(12, 301, 108, false);
								}
								break;

							case -5:
							case '5':
								if (defaultRows[3] == 2) {
									break;
								}

								// Attack is refused when defaultRows[3] is 2, the owning
								// building's column 2 is not 1, defaultRows[4] is 5, or the kind
								// in defaultRows[15] is 7.
								if (buildingGrid[defaultRows[21]][2] != 1) {
									break;
								} else if (defaultRows[4] == 5) {
									break;
								} else if ((defaultRows[15] & 0x7fffffff) == 7) {
									break;
								}

								int[] attackTarget = findNearest(
										defaultRows[0],
										defaultRows[1],
										defaultRows, 2, 900);

								// With no target in range the command falls back to 106 acting on
								// defaultRows itself.
								if (attackTarget != null) {
									if ((attackTarget[15] & 0x7fffffff) != 7) {
										primaryRow = attackTarget;
										attackMode = false;

										openScreen(12, 306, 101, false);
									}
								} else {
									primaryRow = defaultRows;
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
			nextAction = 0;
			keyBuffer = 0;
			lastKeyCode = 0;
			// -5 marks no pending menu; the id is reset after opening so the menu opens once.
			if (pendingMenuId != -5) {
				openMenu(pendingMenuId);
				pendingMenuId = -5;
			}
		}
	}

}
