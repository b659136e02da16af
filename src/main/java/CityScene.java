/*
 * Runs the turn-based city phase of a strategy game on a javax.microedition.lcdui Graphics screen.
 * Cities are visited in table order: a city the player owns gets its actionCount actions through
 * menus, and any other city gets an automatic turn before goToCity moves on. render() draws the
 * current state and advances its frame timer, onKey() changes state, and update() stops the
 * held-key gold and grain transfers; all three share cursor, subMode, stateTime, targetCity and
 * the general lists, which each transition resets. Passing the last city wraps to city 1 and
 * advances the phase, adding farming to grain, or commerce to gold with a new year. generals and
 * cities must be loaded by loadResources or loadGame before render runs, and saveGame and loadGame
 * keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * City turn screen driven by `state`: render() draws the current state each frame and onKey()
 * moves between states. `phase` holds the current phase (0, 1 or 2), and the phase's own
 * state number equals it.
 */
public final class CityScene extends GameScreen {
   /**
    * Owning view: it supplies the Graphics, fonts, the images on startScreen, the text tables in
    * gameData, randomInt, and the loading screen used for every scene switch.
    */
   private GameView view;
   /**
    * Selection index shared by most states; its meaning depends on the state. It is the yes/no
    * choice (0 or 1) in dialogues, the list row in general lists, the index into targetCities in
    * target pickers, the menu row in state 35 and the faction row in the intro. Nearly every
    * transition resets it to 0, so a new state starts at its first entry.
    */
   private byte cursor;
   /**
    * 1-based city number, so the city's record is cities[currentCity - 1]. It starts at 0, and the
    * intro's goToCity(++currentCity) makes it 1 once a faction is chosen.
    */
   public byte currentCity;
   /**
    * 1-based screen row of the list highlight arrow; it follows cursor but never goes past
    * visibleRows or the list length.
    */
   public int listRow = 1;
   /**
    * Index in the action bar under a list or map screen, wrapped between 0 and maxIndex. State 28
    * also stores the chosen candidate's position here for state 29, and in state 24 the key hook
    * in goToCity counts '4' presses in it.
    */
   private byte subMode;
   /**
    * One flag per entry of availableGenerals, marking the generals chosen in states 4 and 33.
    * loadAvailable replaces the array, which clears every flag.
    */
   private boolean[] selectedFlags;
   /**
    * General ids for the current troop screen or battle: either the generals flagged in state 4,
    * or those picked by startBattle.
    */
   public byte[] subList;
   /**
    * General ids that collectGenerals found in targetCity. It is null after state 24 finds none,
    * which drawGeneralList shows as an empty city.
    */
   private byte[] candidates;
   /**
    * Number of entries collectGenerals put in candidates, capped at 5 in mode 0.
    */
   private int candidateCount;
   /**
    * Number of flagged generals copied into subList in state 4; it bounds the cursor in state 5.
    */
   private int selectedCount;
   /**
    * Troops summed over the affiliated generals of the city last passed to loadAvailable, shown on
    * the city panel.
    */
   private int totalStrength;
   /**
    * Amount produced by the last confirmed dialogue action, shown by the result state that follows
    * it.
    */
   private int gainAmount;
   /**
    * Actions the current player city has left in this phase. goToCity reloads it from the city's
    * actionCount, and when it reaches 0 render hands the turn to the next city.
    */
   public int actionsLeft;
   /**
    * Set once describeCityStatus returns a status. Nothing in this class clears it, so from then
    * on render forces state 38 on every frame.
    */
   private boolean messagePending;
   /**
    * When true, the next loadResources skips loadDataIfNeeded and clears this flag.
    */
   public boolean needsReload;
   /**
    * Direction of the state 13 exchange: 0 turns gold into grain, 1 turns grain into gold, and 2
    * stops it. onKey sets it and update resets it to 2.
    */
   private byte resourceMode;
   /**
    * Direction of the state 34 gold transfer: 1 sends gold to the target city, 0 takes offered
    * gold back, and 2 stops it.
    */
   private byte tradeMode;
   /**
    * Working copies of the current city's gold and grain for the state 13 exchange. They are
    * written back only when that dialogue is confirmed, so declining leaves the city unchanged.
    */
   public int gold;
   public int grain;
   /**
    * Gold already moved to the target city in state 34; transferGold never takes back more than
    * this.
    */
   public int offerAmount;
   /**
    * Set when a menu choice is refused; render shows the matching notice for 6 frames and then
    * clears it.
    */
   public boolean showNoGoldMsg;
   /**
    * Set together with message by a target picker; render shows the message and then returns to
    * the phase state.
    */
   public boolean showWarning;
   public boolean showNoGeneralsMsg;
   /**
    * Set by onKey in state 37 after the city changes hands; render then shows the outcome before
    * returning to state 14.
    */
   public boolean confirmed;
   /**
    * Set by the random event; it keeps state 23 showing its result until render consumes an
    * action.
    */
   public boolean resultPending;
   /**
    * Shows gameData.infoLines over the target picker. The key hook in goToCity sets it on the 44th
    * '4' press in state 24.
    */
   public boolean listVisible;
   /**
    * Game year. It starts at 209 and goes up when phase 2 wraps to 0.
    */
   public short year;
   /**
    * Current phase, 0, 1 or 2. It rises each time the turn passes the last city, and states return
    * to it after an action.
    */
   public byte phase;
   /**
    * Label for the phase, drawn after the year. It is refreshed when the phase changes and in
    * loadResources, and cleared by releaseResources.
    */
   public String eraName;
   public String message;
   /**
    * Strength label of the inspected city, from getTroopRank, shown in state 26.
    */
   public String strengthLabel;
   /**
    * All generals, loaded from /0.gen. The code uses a general's id as its index in this array.
    */
   public General[] generals;
   /**
    * All cities, loaded from /0.city and indexed by city number minus one.
    */
   public UnitInfo[] cities;
   /**
    * 1-based number of the city an action is aimed at.
    */
   public byte targetCity;
   /**
    * Text rows, one per faction: column 0 is drawn after texts[29] and in banners, column 3 holds
    * the owner id as text, and column 5 holds the marker colour in hex.
    */
   public String[][] factionInfo;
   /**
    * Owner id of the player's faction, compared with each city's owner and each general's faction.
    */
   public byte playerFaction;
   /**
    * Id of the general chosen in state 31 for the state 16 action.
    */
   private byte pickedGeneral;
   /**
    * Highest subMode index of the current action bar, set from the length of the item array that
    * is drawn.
    */
   private byte maxIndex;
   /**
    * Byte values, one per faction, copied from GameData.seedBytes. They are raised by the state 21
    * action, changed by random events and used as odds in state 29. They are saved and loaded with
    * the game.
    */
   private byte[] factionValues;
   /**
    * Ids of the affiliated generals in the last city passed to loadAvailable; availableCount holds
    * their number.
    */
   private byte[] availableGenerals;
   private int availableCount;
   /**
    * City numbers offered by the target pickers (states 15, 24, 27 and 32); cursor indexes into
    * it.
    */
   private byte[] targetCities;
   /**
    * Rows the city panel is scrolled, from 0 down to -6; each row is 20 px.
    */
   public int scrollY = 0;
   /**
    * Rows the state 26 info panel is scrolled, from 0 down to -4.
    */
   public int detailScroll = 0;
   /**
    * State of the command grid: 0 hidden, 1 open or sliding in, 2 sliding out. Keys reach the grid
    * only while this is 1.
    */
   public int menuState = 0;
   /**
    * 1-based grid slot under the selection, from 1 to 8. Slot n is drawn at column (n - 1) / 4,
    * row (n - 1) % 4.
    */
   public int selectedSlot = 1;
   /**
    * At most visibleSlots slots are drawn, starting at firstSlot.
    */
   public int visibleSlots = 7;
   public int firstSlot = 1;
   /**
    * Slide flags. drawCityGrid clears each one when its slide finishes.
    */
   public boolean scrollingLeft = false;
   public boolean scrollingRight = false;
   /**
    * The grid stops sliding in once menuX drops below this, which is 40 px from the right edge.
    */
   public int scrollLimit;
   /**
    * Left edge of the grid. It starts off screen at screenWidth.
    */
   public int menuX;
   public int menuY;
   /**
    * Frame counter for the scroll arrows. It runs from 0 to 7, and the arrows show while blinkTick
    * % 6 < 3.
    */
   public int blinkTick;
   /**
    * Number of rows of a general list shown at once.
    */
   public int visibleRows = 4;
   /**
    * Vertical offset of the banner text. Any value above 800 makes the next banner frame restart
    * it at screenHeight - 50, and the initial 999 does this on first show.
    */
   public int textY = 999;

   /**
    * Starts in the intro (state 8) of phase 0 with cursor 1 and no current city. factionValues is
    * filled element by element, so later changes to it leave GameData.seedBytes as it was.
    */
   public CityScene(GameView gameView) {
      this.scrollLimit = screenWidth - 40;
      this.menuX = screenWidth;
      this.menuY = 0;
      this.blinkTick = 0;
      this.view = gameView;
      this.cursor = 1;
      this.phase = 0;
      this.year = 209;
      this.state = 8;
      this.currentCity = 0;
      this.factionInfo = gameView.gameData.factionTable;
      this.factionValues = new byte[GameData.seedBytes.length];

      for(int i = 0; i < this.factionValues.length; ++i) {
         this.factionValues[i] = GameData.seedBytes[i];
      }

   }

   /**
    * Draws one frame for the current state and advances that state's frame counter. Several states
    * also change the state or the city from here once their counter reaches a limit, so the screen
    * flow depends on render being called repeatedly.
    */
   public final void render() {
      // Every state except the intro first clamps the current city's stats and repaints the
      // background. Values pushed out of range by the last action are therefore corrected before
      // they are drawn.
      if (this.state != 8) {
         this.clampCityStats();
         this.view.drawImageRegion(0, 0, this.view.startScreen.imgMain.getWidth(), this.view.startScreen.imgMain.getHeight(), 0, 0, this.view.startScreen.imgMain);
      }

      // The win/loss check runs on each frame until it finds a status. After that the state is
      // forced to 38 on every frame, overriding whatever onKey chose.
      if (!this.messagePending) {
         if (this.describeCityStatus() != null) {
            this.messagePending = true;
            this.state = 38;
         }
      } else {
         this.state = 38;
      }

      String text;
      switch(this.state) {
      case 0:
      case 1:
      case 2:
      case 23:
         // When the city has no actions left, its turn ends here: goToCity moves to the next city,
         // or wraps and changes phase, and this frame draws nothing more.
         if (this.actionsLeft <= 0) {
            this.stateTime = 0;
            this.goToCity(++this.currentCity, false, 0);
            return;
         }

         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         if (this.state != 23) {
            this.view.graphics.setColor(74046);
            this.view.graphics.fillRect(3, 19, screenWidth - 20 + 3, screenHeight - 20 - 25 + 3);
            this.view.graphics.setColor(2994629);
            this.view.graphics.drawRect(4, 20, screenWidth - 20, 21);
            this.view.graphics.drawRect(4, 20, screenWidth - 20, screenHeight - 20 - 25);
            if (this.blinkTick++ > 6) {
               this.blinkTick = 0;
            }

            if (this.blinkTick % 6 < 3) {
               this.view.graphics.setColor(16711680);
               // The top arrow shows only once the panel has been scrolled, and the bottom arrow
               // shows until the -6 limit is reached.
               if (this.scrollY < 0) {
                  this.view.graphics.drawLine(screenWidth - 22, 44, screenWidth - 22 - 3, 44);
                  this.view.graphics.drawLine(screenWidth - 22, 44, screenWidth - 22, 47);
                  this.view.graphics.drawLine(screenWidth - 22 - 3, 44, screenWidth - 22, 47);
               }

               if (this.scrollY > -6) {
                  this.view.graphics.drawLine(screenWidth - 22, screenHeight - 27, screenWidth - 22 - 3, screenHeight - 27);
                  this.view.graphics.drawLine(screenWidth - 22, screenHeight - 27, screenWidth - 22, screenHeight - 27 - 3);
                  this.view.graphics.drawLine(screenWidth - 22 - 3, screenHeight - 27, screenWidth - 22, screenHeight - 27 - 3);
               }
            }

            this.view.graphics.setColor(16777215);
            text = this.view.gameData.texts[10] + this.cities[this.currentCity - 1].name + this.view.gameData.texts[11];
            this.view.graphics.drawString(text, 16, 22, 0);
            // Stat rows are clipped to the panel and shifted 20 px per scroll step. For example,
            // at scrollY = -2 the population row moves from y 42 to y 2 and is clipped away, while
            // the gold row lands at y 102.
            this.view.graphics.setClip(4, 40, screenWidth - 20, screenHeight - 20 - 20 - 25);
            text = this.view.gameData.texts[4] + this.cities[this.currentCity - 1].population;
            this.view.graphics.drawString(text, 5, 42 + this.scrollY * 20, 0);
            text = this.view.gameData.texts[5] + this.cities[this.currentCity - 1].farming;
            this.view.graphics.drawString(text, 5, 62 + this.scrollY * 20, 0);
            text = this.view.gameData.texts[6] + this.cities[this.currentCity - 1].commerce;
            this.view.graphics.drawString(text, 5, 82 + this.scrollY * 20, 0);
            text = this.view.gameData.texts[41] + this.totalStrength;
            this.view.graphics.drawString(text, 5, 102 + this.scrollY * 20, 0);
            text = this.view.gameData.texts[7] + this.availableCount;
            this.view.graphics.drawString(text, 5, 122 + this.scrollY * 20, 0);
            text = this.view.gameData.texts[8] + this.cities[this.currentCity - 1].gold;
            this.view.graphics.drawString(text, 5, 142 + this.scrollY * 20, 0);
            text = this.view.gameData.texts[9] + this.cities[this.currentCity - 1].grain;
            this.view.graphics.drawString(text, 5, 162 + this.scrollY * 20, 0);
            this.view.graphics.setColor(16777215);
            this.view.graphics.fillRect(0, 160, 176, 204);

            // One arrow icon per remaining action, placed right to left 7 px apart. For example, 3
            // actions place arrows at screenWidth - 23, - 30 and - 37.
            for(int i = 0; i < this.actionsLeft; ++i) {
               this.view.drawImageRegion(screenWidth - 20 - 3 - 7 * i, 22, this.view.startScreen.imgArrow.getWidth(), this.view.startScreen.imgArrow.getHeight(), 0, 0, this.view.startScreen.imgArrow);
            }

            this.view.graphics.setColor(16711680);
            // Soft key labels: each is drawn four times in black, offset by one pixel, and then
            // once in white, which gives an outlined label.
            this.view.graphics.setClip(0, screenHeight - 23, screenWidth, 23);
            int labelY = screenHeight - 23;
            this.view.graphics.setColor(0);
            this.view.graphics.drawString("系统", 1, labelY, 0);
            this.view.graphics.drawString("系统", 3, labelY, 0);
            this.view.graphics.drawString("系统", 2, labelY - 1, 0);
            this.view.graphics.drawString("系统", 2, labelY + 1, 0);
            this.view.graphics.drawString("指令", screenWidth - 2 - 1, labelY, Graphics.TOP | Graphics.RIGHT);
            this.view.graphics.drawString("指令", screenWidth - 2 + 1, labelY, Graphics.TOP | Graphics.RIGHT);
            this.view.graphics.drawString("指令", screenWidth - 2, labelY - 1, Graphics.TOP | Graphics.RIGHT);
            this.view.graphics.drawString("指令", screenWidth - 2, labelY + 1, Graphics.TOP | Graphics.RIGHT);
            this.view.graphics.setColor(16777215);
            this.view.graphics.drawString("系统", 2, labelY, 0);
            this.view.graphics.drawString("指令", screenWidth - 2, labelY, Graphics.TOP | Graphics.RIGHT);
         } else {
            // State 23 shows the interior image instead of the stat panel while the random event
            // result plays.
            int x = screenWidth / 2 - this.view.startScreen.imgInterior.getWidth() / 2;
            int y = screenHeight / 2 - this.view.startScreen.imgInterior.getHeight() - 15;
            this.view.drawImageRegion(x, y, this.view.startScreen.imgInterior.getWidth(), this.view.startScreen.imgInterior.getHeight(), 0, 0, this.view.startScreen.imgInterior);
         }

         // The command grid is drawn only while menuState is non-zero, using the label set of the
         // current phase.
         if (this.state == 0) {
            if (this.menuState != 0) {
               this.drawCityGrid(this.view.gameData.promptFarm);
            }
         } else if (this.state == 1) {
            if (this.menuState != 0) {
               this.drawCityGrid(this.view.gameData.promptBuild);
            }
         } else if (this.state == 2 && this.menuState != 0) {
            this.drawCityGrid(this.view.gameData.promptGuard);
         }

         // The no-gold and no-generals notices last 7 frames and share stateTime with the enclosing
         // state.
         if (this.showNoGoldMsg) {
            ++this.stateTime;
            if (this.stateTime < 7) {
               this.drawMessage(this.view.gameData.tagLines[0], false);
            } else {
               // The notice ends on its seventh frame and resets stateTime, which the surrounding
               // state shares.
               this.showNoGoldMsg = false;
               this.stateTime = 0;
            }
         }

         if (this.showNoGeneralsMsg) {
            ++this.stateTime;
            if (this.stateTime < 7) {
               this.drawMessage(this.view.gameData.tagLines[1], false);
            } else {
               this.showNoGeneralsMsg = false;
               this.stateTime = 0;
            }
         }

         // Result sequence for state 23. For stateTime 1 to 6 the fixed heading blinks, for 7 to
         // 11 the event message shows, and at 12 one action is consumed and control returns to the
         // phase state.
         if (this.state == 23 && this.resultPending) {
            ++this.stateTime;
            if (this.stateTime < 7) {
               this.drawMessage(this.view.gameData.texts[12], true);
            } else if (this.stateTime < 12) {
               this.drawMessage(this.message, false);
            } else {
               this.resultPending = false;
               --this.actionsLeft;
               this.stateTime = 0;
               this.state = this.phase;
            }
         }
         break;
      case 4:
         // A hint overlays the attacker list for the first 7 frames after entry.
         if (this.stateTime < 7) {
            this.drawMessage(this.view.gameData.texts[19], true);
         }

         // The attacker list comes from the current city's generals, rebuilt by loadAvailable when
         // entered from the picker. Flags stay as they were when returning from state 5.
         this.drawGeneralList(this.availableGenerals, this.view.gameData.selectItems, true);
         ++this.stateTime;
         break;
      case 5:
      case 6:
      case 7:
         this.drawMapScreen();
         break;
      case 8:
         this.drawIntro();
         break;
      case 9:
      case 10:
         // States 9 and 10 share one screen: 9 waits for yes or no, and 10 shows the gain in the
         // bottom box until drawDialogue returns to the phase.
         ++this.stateTime;
         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         text = this.cities[this.currentCity - 1].name + this.view.gameData.promptRecruitSuffix + this.gainAmount;
         this.drawDialogue(this.view.gameData.promptRecruit, text, 10);
         break;
      case 11:
      case 12:
         ++this.stateTime;
         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         text = this.cities[this.currentCity - 1].name + this.view.gameData.promptSupplySuffix + this.gainAmount;
         this.drawDialogue(this.view.gameData.promptSupply, text, 12);
         break;
      case 13:
         ++this.stateTime;
         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         // Runs every frame, so the exchange repeats until update (on key release) resets
         // resourceMode to 2.
         this.transferResources();
         this.drawRecruitScreen();
         break;
      case 14:
      case 39:
         ++this.stateTime;
         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         this.drawCityMarkers();
         // For stateTime 1 to 4 a notice is shown. On frame 5, state 14 resolves the city's
         // automatic turn, while state 39 just moves on to the next city.
         if (this.stateTime < 5) {
            if (this.state == 39) {
               this.view.drawBoxText(this.message, 0, screenHeight - 20, screenWidth, 15);
            } else {
               String notice = this.cities[this.currentCity - 1].name + this.view.gameData.texts[13];
               this.view.drawBoxText(notice, 0, screenHeight - 20, screenWidth, 15);
            }
         } else if (this.state == 14) {
            // Outcomes are tried in order: first a general joining the city's owner, then, only in
            // phase 1, a possible attack on a player city, and otherwise the next city. stateTime
            // is reset so the follow-up state starts its own timer.
            this.message = this.recruitGeneral();
            if (this.message != null) {
               this.stateTime = 0;
               this.state = 39;
            } else if (this.phase == 1 && this.rollCapture()) {
               this.stateTime = 0;
               this.state = 37;
            } else {
               this.goToCity((byte)(this.currentCity + 1), false, 0);
            }
         } else {
            this.goToCity((byte)(this.currentCity + 1), false, 0);
         }
         break;
      case 15:
      case 24:
      case 27:
      case 32:
         String verb = "";
         // The four target pickers differ only in the verb inserted into the prompt.
         if (this.state == 15) {
            verb = this.view.gameData.texts[14];
         } else if (this.state == 24) {
            verb = this.view.gameData.texts[16];
         } else if (this.state == 27) {
            verb = this.view.gameData.texts[17];
         } else if (this.state == 32) {
            verb = this.view.gameData.texts[18];
         }

         this.drawTargetMarker(verb);
         // A refused or completed pick shows message for 7 frames and then returns to the phase
         // state.
         if (this.showWarning) {
            if (this.stateTime < 7) {
               this.drawMessage(this.message, false);
            } else {
               this.showWarning = false;
               this.stateTime = 0;
               this.state = this.phase;
            }
         }

         // Secret list drawn down the left side at 14 px spacing while listVisible is set.
         if (this.listVisible) {
            for(int i = 0; i < this.view.gameData.infoLines.length; ++i) {
               this.view.graphics.drawString(this.view.gameData.infoLines[i], 10, 10 + 14 * i, 0);
            }
         }

         ++this.stateTime;
         break;
      case 16:
      case 17:
         ++this.stateTime;
         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         text = this.generals[this.pickedGeneral].name + this.view.gameData.rankSuffix + this.gainAmount;
         this.drawDialogue(this.view.gameData.rankPrompt, text, 17);
         break;
      case 21:
      case 22:
         ++this.stateTime;
         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         text = this.view.gameData.rewardName + this.gainAmount;
         this.drawDialogue(this.view.gameData.rewardPrompt, text, 22);
         break;
      case 25:
         this.drawGeneralList(this.candidates, this.view.gameData.cityItems, false);
         ++this.stateTime;
         break;
      case 26:
         this.drawCityInfo();
         break;
      case 28:
         this.drawGeneralList(this.candidates, this.view.gameData.actionItems, false);
         ++this.stateTime;
         break;
      case 29:
      case 30:
         ++this.stateTime;
         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         this.drawDialogue(this.view.gameData.capturePrompt, this.message, 30);
         break;
      case 31:
         this.drawGeneralList(this.availableGenerals, this.view.gameData.actionItems, false);
         if (this.stateTime < 7) {
            this.drawMessage(this.view.gameData.generalsLeftNote, true);
         }

         ++this.stateTime;
         break;
      case 33:
         this.drawGeneralList(this.availableGenerals, this.view.gameData.selectItems, true);
         ++this.stateTime;
         break;
      case 34:
         // Called every frame, so gold moves 10 per frame while a direction is held (tradeMode is
         // reset by update on key release).
         this.transferGold();
         this.drawTradeScreen();
         ++this.stateTime;
         break;
      case 35:
         // System menu, drawn over a black box at the top right, with the order icon beside the
         // row under cursor.
         this.view.graphics.setColor(0);
         this.view.graphics.fillRect(screenWidth - 100, 0, 100, 60);
         ++this.stateTime;
         this.view.drawShadowText(null, screenWidth - 58, -10);
         this.view.drawImageRegion(screenWidth / 2 - 6, 4 + 20 * this.cursor, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
         this.view.graphics.setColor(255, 255, 255);

         for(int i = 0; i < this.view.gameData.mainMenu.length; ++i) {
            this.view.graphics.drawString(this.view.gameData.mainMenu[i], screenWidth / 2, 2 + 20 * i, 0);
         }
         break;
      case 36:
         ++this.stateTime;
         // Progress bar for stateTime 1 to 20, then back to the phase. For example, frame 5 draws
         // a 24 px bar.
         if (this.stateTime < 21) {
            this.drawProgressBar(this.stateTime, 20);
         } else {
            this.stateTime = 0;
            this.state = this.phase;
         }
         break;
      case 37:
         ++this.stateTime;
         this.view.drawShadowText(String.valueOf(this.year) + this.eraName, 1, 0);
         this.drawCityMarkers();
         // Before a key is pressed, the prompt names the first friendly neighbour found by
         // rollCapture. After onKey takes the city, the outcome shows for 6 frames and state 14
         // runs again.
         if (!this.confirmed) {
            text = this.view.gameData.texts[42] + this.cities[this.targetCities[0] - 1].name + this.view.gameData.texts[43];
            this.drawMessage(text, true);
            this.view.drawBoxText(this.view.gameData.texts[44], 1, screenHeight - 20, screenWidth, 15);
         } else if (this.stateTime < 7) {
            text = this.cities[this.targetCity - 1].name + " " + this.view.gameData.helpTexts[17];
            this.drawMessage(text, true);
         } else {
            this.confirmed = false;
            this.stateTime = 0;
            this.state = 14;
         }
         break;
      case 38:
         ++this.stateTime;
         // The status text is rebuilt on each frame from the current ownership counts.
         String status = this.describeCityStatus();
         this.drawBanner(status);
         break;
      default:
         break;
      }

   }

   /**
    * Win/loss banner. The first 11 characters form the title and the rest wraps at 8 characters
    * per line, so banner must have at least 11 characters or substring throws.
    */
   private void drawBanner(String banner) {
      // The full-screen box is drawn first; the text is then clipped above the bottom 25 px, where
      // the prompt sits.
      this.view.drawBoxText(null, 0, 0, screenWidth, screenHeight);
      this.view.graphics.setClip(0, 0, screenWidth, screenHeight - 25);
      this.view.graphics.setColor(16777215);
      String text = banner.substring(0, 11);
      this.view.graphics.drawString(text, screenWidth / 2, 20 + this.textY, Graphics.TOP | Graphics.HCENTER);
      text = banner.substring(11);

      int line;
      int lineEnd;
      // Line count is length / 8 + 1. For example, 20 characters give 3 lines of 8, 8 and 4, and
      // exactly 16 characters give 3 lines with an empty last one.
      for(line = 0; line < text.length() / 8 + 1; ++line) {
         if ((lineEnd = line * 8 + 8) > text.length()) {
            lineEnd = text.length();
         }

         this.view.graphics.drawString(text.substring(line * 8, lineEnd), screenWidth / 2, 44 + line * 20 + this.textY, Graphics.TOP | Graphics.HCENTER);
      }

      // scroll the text upward until it fits, restarting from below the screen on first show
      if (this.textY > 800) {
         // The first frame after textY was set above 800 starts the text low on the screen. Later
         // frames move it up 1 px each until the bottom of the last line sits at screenHeight -
         // 50.
         this.textY = screenHeight - 50;
      } else if (44 + (text.length() / 8 + 1) * 20 + this.textY > screenHeight - 50) {
         --this.textY;
      }

      this.view.graphics.setClip(0, 0, screenWidth, screenHeight);
      // The prompt hides for 3 frames out of every 30, that is, while stateTime / 3 is a multiple
      // of 10.
      if (this.stateTime / 3 % 10 != 0) {
         this.view.drawBoxText(this.view.gameData.texts[45], 1, screenHeight - 20, screenWidth, 15);
      }

   }

   /**
    * Counts the cities the player owns and returns banner text when that count is 0 or 14; the
    * text is built from the year and the player's faction. For any other count it returns null,
    * and render keeps its normal state.
    */
   private String describeCityStatus() {
      int ownedCount = 0;
      String status = null;

      for(int i = 0; i < this.cities.length; ++i) {
         if (this.cities[i].owner == this.playerFaction) {
            ++ownedCount;
         }
      }

      if (ownedCount == 0) {
         status = this.view.gameData.texts[48] + this.year + this.view.gameData.texts[3] + this.view.gameData.texts[49] + this.factionInfo[this.playerFaction][0] + this.view.gameData.texts[50] + this.view.gameData.factionNames[this.playerFaction] + this.view.gameData.texts[52];
      } else if (ownedCount == 14) {
         status = this.view.gameData.texts[48] + this.year + this.view.gameData.texts[3] + this.view.gameData.texts[49] + this.factionInfo[this.playerFaction][0] + this.view.gameData.texts[50] + this.view.gameData.factionNames[this.playerFaction] + this.view.gameData.texts[51];
      }

      return status;
   }

   /**
    * Clamps only the current city: gold and grain to 0..9999, farming and commerce to 0..999.
    * Other cities keep out-of-range values until they become current.
    */
   private void clampCityStats() {
      if (this.cities[this.currentCity - 1].grain < 0) {
         this.cities[this.currentCity - 1].grain = 0;
      } else if (this.cities[this.currentCity - 1].grain > 9999) {
         this.cities[this.currentCity - 1].grain = 9999;
      }

      if (this.cities[this.currentCity - 1].gold < 0) {
         this.cities[this.currentCity - 1].gold = 0;
      } else if (this.cities[this.currentCity - 1].gold > 9999) {
         this.cities[this.currentCity - 1].gold = 9999;
      }

      if (this.cities[this.currentCity - 1].farming < 0) {
         this.cities[this.currentCity - 1].farming = 0;
      } else if (this.cities[this.currentCity - 1].farming > 999) {
         this.cities[this.currentCity - 1].farming = 999;
      }

      if (this.cities[this.currentCity - 1].commerce < 0) {
         this.cities[this.currentCity - 1].commerce = 0;
      } else if (this.cities[this.currentCity - 1].commerce > 999) {
         this.cities[this.currentCity - 1].commerce = 999;
      }

   }

   /**
    * Counts the cities the player does not own, unowned ones (owner -1) included. The automatic
    * events use this count as their odds base.
    */
   private int countOtherCities() {
      int count = 0;

      for(int i = 0; i < this.cities.length; ++i) {
         if (this.cities[i].owner != this.playerFaction) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Automatic event for a non-player city. When randomInt(1, n) returns 1, with n the number of
    * non-player cities, the first unaffiliated general in the current city joins the city's owner
    * and gains 0 to 8 hundred troops through applyGrowth. Returns the announcement, or null when
    * the roll misses or no such general exists.
    */
   private String recruitGeneral() {
      if (this.view.randomInt(1, this.countOtherCities()) == 1) {
         for(int i = 0; i < this.generals.length; ++i) {
            if (this.generals[i].cityId == this.currentCity && this.generals[i].faction == -1) {
               this.generals[i].faction = this.cities[this.currentCity - 1].owner;
               this.applyGrowth(new byte[]{(byte)i}, 0, 8);
               return this.generals[i].name + this.view.gameData.texts[46] + this.factionInfo[this.generals[i].faction][0] + this.view.gameData.texts[47];
            }
         }
      }

      return null;
   }

   /**
    * Decides whether the current non-player city attacks. Order matters:
    * collectTargetCities(false) fills targetCities with player-owned neighbours, then targetCity
    * is set to the current city because collectGenerals reads it, and up to five of its affiliated
    * generals fill candidates. Only when both lists exist and the roll returns 0 does targetCity
    * switch to the first player neighbour and the method return true.
    */
   private boolean rollCapture() {
      boolean hasFriendlyNeighbor = this.collectTargetCities(false);
      this.targetCity = this.currentCity;
      boolean hasGenerals = this.collectGenerals((byte)0);
      if (hasFriendlyNeighbor && hasGenerals && this.view.randomInt(0, this.countOtherCities()) == 0) {
         this.targetCity = this.targetCities[0];
         return true;
      }

      return false;
   }

   /**
    * Starts a battle for the affiliated generals of city cityNumber. With 6 or more, the first
    * five ids are copied into a new subList; with fewer, subList is availableGenerals itself and
    * the whole-garrison flag is set. Each chosen general below 800 troops gains 0 to 3 hundred
    * before the BattleScene is created and handed to the loading screen.
    */
   private void startBattle(byte cityNumber) {
      boolean wholeGarrison = false;
      this.loadAvailable(cityNumber);
      if (this.availableGenerals.length >= 6) {
         int taken = 0;
         this.subList = new byte[5];

         for(int i = 0; i < this.availableGenerals.length; ++i) {
            this.subList[i] = this.availableGenerals[i];
            ++taken;
            if (taken > 4) {
               break;
            }
         }
      } else {
         this.subList = this.availableGenerals;
         wholeGarrison = true;
      }

      this.applyGrowth(this.subList, 0, 3);
      this.view.battleScene = new BattleScene(this.view, false, wholeGarrison, false);
      this.view.loadingScreen.start(null, this.view.battleScene, true);
   }

   /**
    * Fills 96 px in proportion done/total. For example, 10/20 gives a 48 px bar.
    */
   private void drawProgressBar(int done, int total) {
      int barX = (screenWidth - 100) / 2;
      this.view.graphics.setColor(4, 31, 48);
      this.view.graphics.fillRect(0, 0, screenWidth, screenHeight);
      this.view.graphics.setColor(255, 255, 255);
      this.view.graphics.fillRect(barX, 80, 100, 6);
      this.view.graphics.setColor(4, 31, 48);
      this.view.graphics.fillRect(barX + 1, 81, 98, 4);
      this.view.graphics.setColor(12017972);
      this.view.graphics.fillRect(barX + 2, 82, 96 * done / total, 2);
   }

   /**
    * Loads generals and cities together, and only while generals is still null. A game already
    * loaded by loadGame or by an earlier call keeps its state.
    */
   private void loadDataIfNeeded() {
      if (this.generals == null) {
         this.generals = this.loadGenerals("/0.gen");
         this.cities = this.loadCities("/0.city");
      }

   }

   /**
    * Draws text centred at screenHeight / 2 - 10 with a one-pixel black outline and a white fill.
    * Text of at least lineLength characters is cut into lineLength chunks drawn 20 px apart.
    */
   public final void drawMessage(String text, boolean blink) {
      if (text.length() < this.view.startScreen.lineLength) {
         this.view.drawCenteredText(null, 0, screenHeight / 2 - 10);
         if (blink) {
            if (this.stateTime % 3 == 2) {
               this.view.graphics.setColor(4689863);
            } else {
               this.view.graphics.setColor(1585734);
            }
         } else {
            this.view.graphics.setColor(1585734);
         }

         this.view.graphics.setColor(0);
         this.view.graphics.drawString(text, screenWidth / 2 - 1, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
         this.view.graphics.drawString(text, screenWidth / 2 + 1, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
         this.view.graphics.drawString(text, screenWidth / 2, screenHeight / 2 - 10 - 1, Graphics.TOP | Graphics.HCENTER);
         this.view.graphics.drawString(text, screenWidth / 2, screenHeight / 2 - 10 + 1, Graphics.TOP | Graphics.HCENTER);
         this.view.graphics.setColor(16777215);
         this.view.graphics.drawString(text, screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
         return;
      }

      int lineLength = this.view.startScreen.lineLength;
      // Chunk count rounds up. For example, 25 characters with lineLength 10 give 3 chunks of 10,
      // 10 and 5.
      String[] lines = new String[text.length() % lineLength > 0 ? text.length() / lineLength + 1 : text.length() / lineLength];
      int start = 0;
      this.view.drawCenteredText(null, 0, screenHeight / 2 - 10);

      int i;
      for(i = 0; i < lines.length; ++i) {
         // Each full chunk advances start; the last chunk takes whatever remains.
         if (start + lineLength < text.length()) {
            lines[i] = text.substring(start, start + lineLength);
            start += lineLength;
         } else {
            lines[i] = text.substring(start, text.length());
         }
      }

      if (blink) {
         if (this.stateTime % 3 == 2) {
            this.view.graphics.setColor(4689863);
         } else {
            this.view.graphics.setColor(1585734);
         }
      } else {
         this.view.graphics.setColor(1585734);
      }

      for(i = 0; i < lines.length; ++i) {
         this.view.graphics.setColor(0);
         this.view.graphics.drawString(lines[i], screenWidth / 2 - 1, screenHeight / 2 - 10 + 20 * i, Graphics.TOP | Graphics.HCENTER);
         this.view.graphics.drawString(lines[i], screenWidth / 2 + 1, screenHeight / 2 - 10 + 20 * i, Graphics.TOP | Graphics.HCENTER);
         this.view.graphics.drawString(lines[i], screenWidth / 2, screenHeight / 2 - 10 + 20 * i - 1, Graphics.TOP | Graphics.HCENTER);
         this.view.graphics.drawString(lines[i], screenWidth / 2, screenHeight / 2 - 10 + 20 * i + 1, Graphics.TOP | Graphics.HCENTER);
         this.view.graphics.setColor(16777215);
         this.view.graphics.drawString(lines[i], screenWidth / 2, screenHeight / 2 - 10 + 20 * i, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * One step of the state 34 transfer, run on each frame while a direction is held. Mode 1 moves
    * 10 gold from the current city to targetCity while the current city has at least 10. Mode 0
    * moves 10 back only while offerAmount is at least 10, so no more than was offered returns. For
    * example, after offering 30, pulling back stops after three steps.
    */
   private void transferGold() {
      if (this.tradeMode == 1) {
         if (this.cities[this.currentCity - 1].gold > 9) {
            this.cities[this.currentCity - 1].gold -= 10;
            this.cities[this.targetCity - 1].gold += 10;
            this.offerAmount += 10;
         }
      } else if (this.tradeMode == 0 && this.offerAmount > 9) {
         this.offerAmount -= 10;
         this.cities[this.targetCity - 1].gold -= 10;
         this.cities[this.currentCity - 1].gold += 10;
      }

   }

   /**
    * One state 13 exchange step on the working copies: 10 gold for 100 grain in mode 0, or 100
    * grain for 10 gold in mode 1, each only while enough remains. For example, gold 25 allows two
    * steps. The city itself is untouched until the dialogue is confirmed.
    */
   private void transferResources() {
      if (this.resourceMode == 0) {
         if (this.gold > 9) {
            this.gold -= 10;
            this.grain += 100;
         }
      } else if (this.resourceMode == 1 && this.grain > 99) {
         this.gold += 10;
         this.grain -= 100;
      }

   }

   /**
    * Shows the current city's gold and the amount offered to targetCity in the large font,
    * followed by the hint box. Both numbers disappear on one frame in four (stateTime % 4 == 3).
    */
   private void drawTradeScreen() {
      String goldLine = this.cities[this.currentCity - 1].name + this.view.gameData.texts[8];
      this.view.graphics.drawString(goldLine, 4, 25, 0);
      String text = this.view.gameData.texts[20] + this.cities[this.targetCity - 1].name + this.view.gameData.texts[0];
      this.view.graphics.drawString(text, 4, 58, 0);
      this.view.graphics.setFont(this.view.largeFont);
      if (this.stateTime % 4 != 3) {
         text = "   " + this.cities[this.currentCity - 1].gold;
         this.view.graphics.drawString(text, 50, 23, 0);
         text = "   " + this.offerAmount;
         this.view.graphics.drawString(text, 50, 56, 0);
      }

      this.view.graphics.setFont(this.view.smallFont);
      this.view.drawImageRegion(35, 80, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
      this.drawLabelTag(this.view.gameData.texts[24], 40, 79);
      this.view.drawBoxText(this.view.gameData.texts[26], 0, screenHeight - 20, screenWidth, 15);
   }

   /**
    * State 13 screen. It shows the working gold and grain in the large font, blinking like the
    * trade screen, with the yes/no cursor at x = 15 + 52 * cursor.
    */
   private void drawRecruitScreen() {
      this.view.graphics.setColor(255, 255, 255);
      this.view.graphics.drawString(this.view.gameData.texts[8], 4, 25, 0);
      this.view.graphics.drawString(this.view.gameData.texts[9], 4, 58, 0);
      this.view.graphics.setFont(this.view.largeFont);
      if (this.stateTime % 4 != 3) {
         this.view.graphics.drawString(String.valueOf(this.gold), 24, 23, 0);
         this.view.graphics.drawString(String.valueOf(this.grain), 24, 56, 0);
      }

      this.view.graphics.setFont(this.view.smallFont);
      this.view.drawImageRegion(15 + 52 * this.cursor, 80, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
      this.drawLabelTag(this.view.gameData.texts[24], 20, 79);
      this.drawLabelTag(this.view.gameData.texts[27], 72, 79);
      this.view.drawBoxText(this.view.gameData.texts[28], 0, screenHeight - 20, screenWidth, 15);
   }

   /**
    * Joins the prompt fragments and wraps them at lineLength, then draws the yes/no cursor below
    * the text. In resultState the result text shows until frame 18, and then control
    * returns to the phase.
    */
   private void drawDialogue(String[] prompt, String result, int resultState) {
      StringBuffer text = new StringBuffer();

      int lineCount;
      int i;
      for(i = 0; i < prompt.length; ++i) {
         text.append(prompt[i]);
      }

      // When the joined prompt ends with the character tested here, its last 10 characters are
      // dropped. When it starts with the character tested below, its first 6 are dropped.
      if (text.toString().charAt(text.toString().length() - 1) == '金') {
         text.delete(text.toString().length() - 10, text.toString().length());
      }

      if (text.toString().charAt(0) == '向') {
         text.delete(0, 6);
      }

      int lineLength = this.view.startScreen.lineLength;
      // Line count rounds up, as in drawMessage.
      if (text.toString().length() % lineLength > 0) {
         lineCount = text.toString().length() / lineLength + 1;
      } else {
         lineCount = text.toString().length() / lineLength;
      }

      String[] lines = new String[lineCount];

      // Lines start empty because the loop below builds them one character at a time.
      for(i = 0; i < lines.length; ++i) {
         lines[i] = "";
      }

      for(i = 0; i < lines.length; ++i) {
         for(int j = 0; j < lineLength && i * lineLength + j < text.toString().length(); ++j) {
            lines[i] = lines[i] + text.toString().charAt(i * lineLength + j);
         }
      }

      for(i = 0; i < lines.length; ++i) {
         this.view.graphics.setColor(0, 0, 255);
         this.view.graphics.drawString(lines[i], 1, 30 + 20 * i, 0);
         this.view.graphics.drawString(lines[i], 3, 30 + 20 * i, 0);
         this.view.graphics.drawString(lines[i], 2, 30 + 20 * i - 1, 0);
         this.view.graphics.drawString(lines[i], 2, 30 + 20 * i + 1, 0);
         this.view.graphics.setColor(255, 255, 255);
         this.view.graphics.drawString(lines[i], 2, 30 + 20 * i, 0);
      }

      // The yes/no cursor sits one line under the text, at x 4 for cursor 0 and x 58 for cursor 1,
      // beside the two labels at x 9 and x 63.
      this.view.drawImageRegion(4 + 54 * this.cursor, 30 + lines.length * 20, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
      this.drawLabelTag(this.view.gameData.texts[24], 9, 30 + lines.length * 20 - 1);
      this.drawLabelTag(this.view.gameData.texts[27], 63, 30 + lines.length * 20 - 1);
      if (this.state == resultState) {
         this.view.drawBoxText(result, 0, screenHeight - 20, screenWidth, 15);
         if (this.stateTime > 17) {
            this.stateTime = 0;
            this.state = this.phase;
            return;
         }
      }

      this.view.graphics.setColor(16711680);
   }

   /**
    * Reads a count byte, then for each general: an id byte, a UTF name, four bytes, and a
    * TroopTemplate built from 20 plus a byte and a byte times 100. On any exception the error is
    * printed and the array is returned as far as it was filled, or null if the count could not be
    * read.
    */
   private General[] loadGenerals(String path) {
      General[] list = null;

      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
         byte count = in.readByte();
         list = new General[count];

         for(int i = 0; i < count; ++i) {
            list[i] = new General(in.readByte(), in.readUTF(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), new TroopTemplate((byte)(20 + in.readByte()), in.readByte() * 100));
         }

         in.close();
         return list;
      } catch (Exception e) {
         System.out.println("[NewEmperor.java]getAllGeneral error:" + e);
      }

      return list;
   }

   /**
    * Reads a count byte, then for each city the fields below in order, ending with a neighbour
    * count and that many neighbour ids. Failure is handled as in loadGenerals.
    */
   private UnitInfo[] loadCities(String path) {
      UnitInfo[] list = null;

      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
         byte count = in.readByte();
         list = new UnitInfo[count];

         for(int i = 0; i < count; ++i) {
            byte id = in.readByte();
            String name = in.readUTF();
            byte owner = in.readByte();
            short farming = in.readShort();
            short commerce = in.readShort();
            short population = in.readShort();
            short gold = in.readShort();
            short grain = in.readShort();
            byte actionCount = in.readByte();
            // Stored map coordinates are scaled to the screen as x * 4 / 5 - 20 and y * 3 / 5. For
            // example, stored (200, 100) becomes (140, 60).
            short x = (short)(in.readShort() * 4 / 5 - 20);
            short y = (short)(in.readShort() * 3 / 5);
            byte neighborCount = in.readByte();
            byte[] neighbors = new byte[neighborCount];

            for(int j = 0; j < neighborCount; ++j) {
               neighbors[j] = in.readByte();
            }

            // Population is stored in thousands and multiplied by 1000 here.
            list[i] = new UnitInfo(id, name, owner, farming, commerce, population * 1000, gold, grain, actionCount, x, y, neighbors);
         }

         in.close();
         return list;
      } catch (Exception e) {
         System.out.println("[NewEmperor.java]getAllCity error:" + e);
      }

      return list;
   }

   /**
    * Save layout: year, phase, current city, actions left, player faction, one byte per faction
    * value, then per city (owner, farming, commerce, gold, grain), then per general (faction,
    * city, troops). loadGame must read the same fields in the same order. Returns whether the
    * record was written.
    */
   private boolean saveGame() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(this.year);
         out.writeByte(this.phase);
         out.writeByte(this.currentCity);
         // actionsLeft is written as a single byte.
         out.writeByte(this.actionsLeft);
         out.writeByte(this.playerFaction);

         int i;
         for(i = 0; i < this.factionValues.length; ++i) {
            out.writeByte(this.factionValues[i]);
         }

         for(i = 0; i < this.cities.length; ++i) {
            out.writeByte(this.cities[i].owner);
            out.writeShort(this.cities[i].farming);
            out.writeShort(this.cities[i].commerce);
            out.writeInt(this.cities[i].gold);
            out.writeInt(this.cities[i].grain);
         }

         for(i = 0; i < this.generals.length; ++i) {
            out.writeByte(this.generals[i].faction);
            out.writeByte(this.generals[i].cityId);
            out.writeInt(this.generals[i].unit.troops);
         }

         // The whole record is stored at once through GameRmsStore. Any exception while building
         // or storing it makes the method return false, and the menu then stays in state 35.
         GameRmsStore.save(bytes.toByteArray());
         bytes.close();
         out.close();
         return true;
      } catch (Exception e) {
         System.out.println("NewEmperor.java]setSave error:" + e);
         return false;
      }
   }

   /**
    * Restores a record written by saveGame, reading the fields in the same order. Returns false
    * when GameRmsStore has no record or reading fails; fields read before a failure keep their new
    * values.
    */
   public final boolean loadGame() {
      byte[] data = GameRmsStore.load();
      if (data != null) {
         try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            this.year = in.readShort();
            this.phase = in.readByte();
            this.currentCity = in.readByte();
            byte savedActions = in.readByte();
            this.playerFaction = in.readByte();
            // Base data must exist before the city and general fields can be overwritten, because
            // the record holds only the fields that change.
            if (this.generals == null) {
               this.generals = this.loadGenerals("/0.gen");
               this.cities = this.loadCities("/0.city");
            }

            int i;
            for(i = 0; i < this.factionValues.length; ++i) {
               this.factionValues[i] = in.readByte();
            }

            for(i = 0; i < this.cities.length; ++i) {
               this.cities[i].owner = in.readByte();
               this.cities[i].farming = in.readShort();
               this.cities[i].commerce = in.readShort();
               this.cities[i].gold = in.readInt();
               this.cities[i].grain = in.readInt();
            }

            for(i = 0; i < this.generals.length; ++i) {
               this.generals[i].faction = in.readByte();
               this.generals[i].cityId = in.readByte();
               this.generals[i].unit.troops = in.readInt();
            }

            // goToCity resets actionsLeft from the city's actionCount and sets the state, so the
            // saved action count is applied afterwards.
            this.goToCity(this.currentCity, false, 0);
            this.actionsLeft = savedActions;
            bytes.close();
            in.close();
            return true;
         } catch (Exception e) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * State 26 panel for targetCity. It shows the owner's faction text, or a fixed text for an
    * unowned city (owner -1), then farming, commerce, gold, grain and the strength label scrolled
    * by detailScroll, with the city action bar at 60 px spacing.
    */
   private void drawCityInfo() {
      this.view.graphics.setColor(74046);
      this.view.graphics.fillRect(3, 19, screenWidth - 20 + 3, screenHeight - 20 - 25 + 3);
      this.view.graphics.setColor(2994629);
      this.view.graphics.drawRect(4, 20, screenWidth - 20, 21);
      this.view.graphics.drawRect(4, 20, screenWidth - 20, screenHeight - 20 - 25);
      if (this.blinkTick++ > 6) {
         this.blinkTick = 0;
      }

      if (this.blinkTick % 6 < 3) {
         this.view.graphics.setColor(16711680);
         if (this.detailScroll < 0) {
            this.view.graphics.drawLine(screenWidth - 22, 44, screenWidth - 22 - 3, 44);
            this.view.graphics.drawLine(screenWidth - 22, 44, screenWidth - 22, 47);
            this.view.graphics.drawLine(screenWidth - 22 - 3, 44, screenWidth - 22, 47);
         }

         if (this.detailScroll > -4) {
            this.view.graphics.drawLine(screenWidth - 22, screenHeight - 27, screenWidth - 22 - 3, screenHeight - 27);
            this.view.graphics.drawLine(screenWidth - 22, screenHeight - 27, screenWidth - 22, screenHeight - 27 - 3);
            this.view.graphics.drawLine(screenWidth - 22 - 3, screenHeight - 27, screenWidth - 22, screenHeight - 27 - 3);
         }
      }

      this.view.graphics.setColor(16777215);
      String text = this.view.gameData.texts[10] + this.cities[this.targetCity - 1].name + this.view.gameData.texts[11];
      this.view.graphics.drawString(text, 40, 0, 0);
      if (this.cities[this.targetCity - 1].owner != -1) {
         text = this.view.gameData.texts[29] + this.factionInfo[this.cities[this.targetCity - 1].owner][0];
         this.view.graphics.drawString(text, 4, 22, 0);
      } else {
         this.view.graphics.drawString(this.view.gameData.texts[31], 4, 22, 0);
      }

      this.view.graphics.setClip(4, 40, screenWidth - 20, screenHeight - 20 - 20 - 25);
      text = this.view.gameData.texts[5] + this.cities[this.targetCity - 1].farming;
      this.view.graphics.drawString(text, 4, 42 + this.detailScroll * 20, 0);
      text = this.view.gameData.texts[6] + this.cities[this.targetCity - 1].commerce;
      this.view.graphics.drawString(text, 4, 62 + this.detailScroll * 20, 0);
      text = this.view.gameData.texts[8] + this.cities[this.targetCity - 1].gold;
      this.view.graphics.drawString(text, 4, 82 + this.detailScroll * 20, 0);
      text = this.view.gameData.texts[9] + this.cities[this.targetCity - 1].grain;
      this.view.graphics.drawString(text, 4, 102 + this.detailScroll * 20, 0);
      text = this.view.gameData.texts[41] + this.strengthLabel;
      this.view.graphics.drawString(text, 4, 122 + this.detailScroll * 20, 0);
      this.view.graphics.setColor(16777215);

      for(int i = 0; i < this.view.gameData.cityItems.length; ++i) {
         this.drawLabelTag(this.view.gameData.cityItems[i], 13 + 60 * i, screenHeight - 25);
      }

      this.view.drawImageRegion(6 + this.subMode * 60, screenHeight - 25 + 3, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
   }

   /**
    * Draws a scrolling list of generals by index with the action bar underneath. A null list means
    * the target has no generals. markSelected enables the per-row selection markers from selectedFlags.
    */
   private void drawGeneralList(byte[] list, String[] items, boolean markSelected) {
      this.view.drawImageRegion(screenWidth - 34 - 15, this.listRow * 25, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
      // The highlight box stops at the last visible row. For example, with visibleRows 4, cursor 5
      // highlights row 3, which is where the scrolled window below places that general.
      int cursorRow = this.cursor;
      if (cursorRow > this.visibleRows - 2) {
         cursorRow = this.visibleRows - 1;
      }

      if (list != null) {
         // The header shows two stats of the general under cursor.
         String text = "武力:" + this.generals[list[this.cursor]].attack + " 智力:" + this.generals[list[this.cursor]].defense;
         this.view.graphics.drawString(text, 3, 3, 0);
         this.view.drawBoxTextCentered(null, 3, 18 + cursorRow * 25, screenWidth - 6, 25);
      } else {
         // A null list means no generals: the target city's name and a fixed text replace the
         // list.
         String text = this.cities[this.targetCity - 1].name + this.view.gameData.texts[33];
         this.view.graphics.drawString(text, 19, 44, 0);
      }

      int firstRow = 0;
      int rowOffset = 0;
      if (list != null) {
         int endRow = list.length;
         // keep the cursor row visible when the list is longer than the window
         if (endRow > this.visibleRows) {
            // Once the cursor passes the last row, the window shows visibleRows rows ending at the
            // cursor. For example, 7 generals, visibleRows 4 and cursor 5 draw rows 2 to 5 with
            // rowOffset 2, so row 2 lands at the top.
            if (this.cursor > this.visibleRows - 1) {
               firstRow = this.cursor + 1 - this.visibleRows;
               endRow = this.cursor + 1;
               rowOffset = this.cursor + 1 - this.visibleRows;
            } else {
               firstRow = 0;
               endRow = this.visibleRows;
            }
         }

         for(int row = firstRow; row < endRow; ++row) {
            String name = this.generals[list[row]].name;
            // Two-character names get spaces between their characters so they line up with longer
            // names.
            if (name.length() == 2) {
               name = this.generals[list[row]].name.substring(0, 1) + "   " + this.generals[list[row]].name.substring(1);
            }

            // Unaffiliated generals (faction -1) are drawn in a different colour, and the colour
            // is reset after each name.
            if (this.generals[list[row]].faction == -1) {
               this.view.graphics.setColor(10066329);
            }

            this.view.graphics.drawString(name, 3, 25 + (row - rowOffset) * 25, 0);
            this.view.graphics.setColor(16777215);
            // With markSelected, flagged rows get a highlight box and an arrow. Unflagged rows
            // switch their unit icon every 2 frames between the frames for unit.kind and unit.kind
            // + 1.
            if (markSelected) {
               if (this.selectedFlags[row]) {
                  this.view.drawImageRegion(screenWidth - 34, 17 + (row - rowOffset) * 25, 24, 24, this.generals[list[row]].unit.kind * 24, 0, this.view.startScreen.imgFrame3);
                  this.view.drawBoxTextCentered(null, 3, 18 + (row - rowOffset) * 25, screenWidth - 6, 25);
                  this.view.drawImageRegion(screenWidth - 38, 20 + (row - rowOffset) * 25, this.view.startScreen.imgArrow.getWidth(), this.view.startScreen.imgArrow.getHeight(), 0, 0, this.view.startScreen.imgArrow);
               } else if (this.stateTime / 2 % 2 == 0) {
                  this.view.drawImageRegion(screenWidth - 34, 17 + (row - rowOffset) * 25, 24, 24, this.generals[list[row]].unit.kind * 24, 0, this.view.startScreen.imgFrame3);
               } else {
                  this.view.drawImageRegion(screenWidth - 34, 17 + (row - rowOffset) * 25, 24, 24, (this.generals[list[row]].unit.kind + 1) * 24, 0, this.view.startScreen.imgFrame3);
               }
            } else {
               this.view.drawImageRegion(screenWidth - 34, 17 + (row - rowOffset) * 25, 24, 24, this.generals[list[row]].unit.kind * 24, 0, this.view.startScreen.imgFrame3);
            }
         }
      }

      this.view.graphics.setColor(16777215);
      // Two-item action bars use 60 px spacing and others use 40; the bar cursor below uses the
      // same spacing.
      int spacing = 40;
      if (items.length == 2) {
         spacing = 60;
      }

      for(int i = 0; i < items.length; ++i) {
         this.drawLabelTag(items[i], 13 + spacing * i, screenHeight - 25);
      }

      this.view.drawImageRegion(6 + this.subMode * spacing, screenHeight - 25 + 3, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
   }

   /**
    * Screen for states 5 to 7. It shows the current city's gold and grain at the top, the generals
    * in subList with grade and troops in a scrolling window, and the three-item action bar. State
    * 6 blinks gold, grain and the troops of the row under cursor, and state 7 adds a yes/no popup.
    */
   private void drawMapScreen() {
      ++this.stateTime;
      this.view.drawShadowText(null, -10, -10);
      this.view.graphics.drawString(this.view.gameData.texts[8], 3, 1, 0);
      this.view.graphics.drawString(this.view.gameData.texts[9], 63, 1, 0);
      if (this.state == 6) {
         if (this.stateTime % 4 != 3) {
            this.view.graphics.drawString(String.valueOf(this.cities[this.currentCity - 1].gold), 24, 2, 0);
            this.view.graphics.drawString(String.valueOf(this.cities[this.currentCity - 1].grain), 84, 2, 0);
         }
      } else {
         this.view.graphics.drawString(String.valueOf(this.cities[this.currentCity - 1].gold), 24, 2, 0);
         this.view.graphics.drawString(String.valueOf(this.cities[this.currentCity - 1].grain), 84, 2, 0);
      }

      this.view.drawShadowText(null, screenWidth / 2 + 69, -10);
      this.view.graphics.setColor(0);
      if (this.state == 6) {
         // Vertical side label, one character per row 20 px apart, taken from texts[34] in state 6
         // (7 characters) or texts[35] otherwise (4 characters).
         this.view.graphics.drawString(this.view.gameData.texts[34].substring(0, 1), 159, 1, 0);
         this.view.graphics.drawString(this.view.gameData.texts[34].substring(1, 2), 159, 20, 0);
         this.view.graphics.drawString(this.view.gameData.texts[34].substring(2, 3), 159, 40, 0);
         this.view.graphics.drawString(this.view.gameData.texts[34].substring(3, 4), 159, 60, 0);
         this.view.graphics.drawString(this.view.gameData.texts[34].substring(4, 5), 159, 80, 0);
         this.view.graphics.drawString(this.view.gameData.texts[34].substring(5, 6), 159, 100, 0);
         this.view.graphics.drawString(this.view.gameData.texts[34].substring(6, 7), 159, 120, 0);
      } else {
         this.view.graphics.drawString(this.view.gameData.texts[35].substring(0, 1), 159, 20, 0);
         this.view.graphics.drawString(this.view.gameData.texts[35].substring(1, 2), 159, 40, 0);
         this.view.graphics.drawString(this.view.gameData.texts[35].substring(2, 3), 159, 60, 0);
         this.view.graphics.drawString(this.view.gameData.texts[35].substring(3, 4), 159, 80, 0);
      }

      // The row highlight box is drawn only outside state 6; in state 6 the blinking troop count
      // marks the row instead.
      if (this.state != 6) {
         this.view.drawBoxTextCentered(null, 3, 20 + this.cursor * 19, screenWidth / 2 + 65, 19);
      }

      // Window of visibleRows rows ending at the cursor. For example, visibleRows 4, cursor 5 and
      // 8 generals give rows 2 to 5, while cursor 1 gives rows 0 to 3.
      int firstRow = this.cursor + 1 - this.visibleRows;
      int endRow = this.cursor + 1 + this.visibleRows - 1;
      if (firstRow < 0) {
         firstRow = 0;
      }

      if (endRow > this.visibleRows) {
         endRow = firstRow + this.visibleRows;
      }

      if (endRow > this.subList.length) {
         endRow = this.subList.length;
      }

      for(int row = firstRow; row < endRow; ++row) {
         String name = this.generals[this.subList[row]].name;
         if (name.length() == 2) {
            name = this.generals[this.subList[row]].name.substring(0, 1) + "    " + this.generals[this.subList[row]].name.substring(1);
         }

         this.view.graphics.drawString(name, 3, 21 + (row - firstRow) * 19, 0);
         this.view.graphics.drawString(this.gradeName(this.generals[this.subList[row]].unit.kind), 93, 21 + (row - firstRow) * 19, 0);
         String troops = String.valueOf(this.generals[this.subList[row]].unit.troops);
         if (this.cursor == row && this.state == 6) {
            if (this.stateTime % 4 != 3) {
               this.view.graphics.drawString(troops, 80 - troops.length() * 6, 22 + (row - firstRow) * 19, 0);
            }
         } else {
            this.view.graphics.drawString(troops, 80 - troops.length() * 6, 22 + (row - firstRow) * 19, 0);
         }
      }

      this.view.graphics.setColor(16777215);
      this.drawLabelTag(this.view.gameData.texts[23], 13, screenHeight - 25);
      this.drawLabelTag(this.view.gameData.texts[36], 53, screenHeight - 25);
      this.drawLabelTag(this.view.gameData.texts[25], 93, screenHeight - 25);
      // State 7 confirm popup: two options 19 px apart, with the order icon moved 13 px per
      // subMode step.
      if (this.state == 7) {
         this.view.graphics.setColor(0);
         this.view.graphics.fillRect(screenWidth / 2 - 10 - 7, screenHeight - 52 - 2, 40, 50);
         this.view.graphics.setColor(16777215);
         this.view.graphics.drawString(this.view.gameData.texts[24], screenWidth / 2 - 10, screenHeight - 52, 0);
         this.view.graphics.drawString(this.view.gameData.texts[27], screenWidth / 2 - 10, screenHeight - 52 + 19, 0);
         this.view.drawImageRegion(screenWidth / 2 - 10 - 6, screenHeight - 52 + 2 + this.subMode * 13, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
      } else {
         this.view.drawImageRegion(6 + this.subMode * 40, screenHeight - 25, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
      }

      this.view.drawImageRegion(0, 21 + (this.cursor - firstRow) * 19, this.view.startScreen.imgOrder.getWidth(), this.view.startScreen.imgOrder.getHeight(), 0, 0, this.view.startScreen.imgOrder);
      this.view.graphics.setColor(255, 0, 0);
   }

   /**
    * Grade text for a unit kind: 20, 22 and 24 map to gradeNames 0 to 2, and any other kind gives
    * an empty string.
    */
   private String gradeName(byte kind) {
      String name = "";
      switch(kind) {
      case 20:
         name = this.view.gameData.gradeNames[0];
         break;
      case 22:
         name = this.view.gameData.gradeNames[1];
         break;
      case 24:
         name = this.view.gameData.gradeNames[2];
         break;
      default:
         break;
      }

      return name;
   }

   /**
    * Random city event for city cityNumber. Amounts start from randomInt(offset, offset + 10), with 0 bumped
    * to 1. There is a 1 in 4 chance of the general branch, otherwise one of five stat changes. The
    * result is the message plus the absolute amount.
    */
   private String applyEffect(byte cityNumber, byte offset) {
      String result = "";
      // All four rolls are made up front. branch selects the general case on 0, effect selects one
      // of five stat changes, and coin gates the general case.
      byte effect = (byte)this.view.randomInt(0, 4);
      byte branch = (byte)this.view.randomInt(0, 3);
      short amount = (short)this.view.randomInt(offset, offset + 10);
      byte coin = (byte)this.view.randomInt(0, 1);
      String text = "";
      // Zero is bumped to 1, so an event never changes a value by 0. With offset -3 the amount is
      // one of -3, -2, -1, 1, 2 up to 7, and 1 can come from two different rolls.
      if (amount == 0) {
         amount = 1;
      }

      if (branch == 0) {
         // The general case needs availableCount above 0 and coin 0; the first unaffiliated
         // general in cityNumber then joins the player. coin is raised to mark a join, so the
         // fallback message below is used only when no such general was found.
         if (this.availableCount > 0 && coin == 0) {
            for(int i = 0; i < this.generals.length; ++i) {
               if (this.generals[i].cityId == cityNumber && this.generals[i].faction == -1) {
                  this.generals[i].faction = this.playerFaction;
                  this.loadAvailable(this.currentCity);
                  result = this.generals[i].name + this.view.gameData.effectMessages[10];
                  ++coin;
                  break;
               }
            }

            if (coin == 0) {
               result = this.view.gameData.effectMessages[11];
            }

            return result;
         }

         // With coin 1 or no affiliated generals, the same fallback message is returned, without
         // an amount.
         result = this.view.gameData.effectMessages[11];
      } else {
         switch(effect) {
         case 0:
            // Gold moves in tens. With offset = -3 that is -30..70.
            amount = (short)(amount * 10);
            this.cities[cityNumber - 1].gold += amount;
            if (amount > 0) {
               text = this.view.gameData.effectMessages[6];
            } else {
               text = this.view.gameData.effectMessages[7];
            }
            break;
         case 1:
            // Grain moves in hundreds. With offset = -3 that is -300..700.
            amount = (short)(amount * 100);
            this.cities[cityNumber - 1].grain += amount;
            if (amount > 0) {
               text = this.view.gameData.effectMessages[4];
            } else {
               text = this.view.gameData.effectMessages[5];
            }
            break;
         case 2:
            // Amounts above 3 drop to 1, so with offset = -3 farming changes by -30..30 in steps of
            // 10.
            if (amount > 3) {
               amount = 1;
            }

            amount = (short)(amount * 10);
            this.cities[cityNumber - 1].farming += amount;
            if (amount > 0) {
               text = this.view.gameData.effectMessages[0];
            } else {
               text = this.view.gameData.effectMessages[1];
            }
            break;
         case 3:
            if (amount > 3) {
               amount = 1;
            }

            amount = (short)(amount * 10);
            this.cities[cityNumber - 1].commerce += amount;
            if (amount > 0) {
               text = this.view.gameData.effectMessages[2];
            } else {
               text = this.view.gameData.effectMessages[3];
            }
            break;
         case 4:
            // Faction value change: a value above 90, or an amount above 3, turns the amount into
            // -1. The change is therefore -3 to 3 and never raises a value already above 90. For
            // example, amount 6 lowers the value by 1.
            if (this.factionValues[this.cities[cityNumber - 1].owner] > 90 || amount > 3) {
               amount = -1;
            }

            this.factionValues[this.cities[cityNumber - 1].owner] += amount;
            if (amount > 0) {
               text = this.view.gameData.effectMessages[8];
            } else {
               text = this.view.gameData.effectMessages[9];
            }
            break;
         default:
            break;
         }

         // The message carries the sign, so only the magnitude is appended. For example, a gold
         // change of -20 appends 20 to the loss message.
         result = text + Math.abs(amount);
      }

      return result;
   }

   /**
    * Tag for an action label: two frame images side by side, then the text with a white outline
    * and a black fill, offset 1 px into the frame.
    */
   private void drawLabelTag(String text, int x, int y) {
      this.view.drawImageRegion(x, y, 14, 15, 0, 0, this.view.startScreen.imgFrame1);
      this.view.drawImageRegion(x + 13, y, 14, 15, 0, 0, this.view.startScreen.imgFrame2);
      this.view.graphics.setColor(255, 255, 255);
      this.view.graphics.drawString(text, x + 1 - 1, y + 1, 0);
      this.view.graphics.drawString(text, x + 1 + 1, y + 1, 0);
      this.view.graphics.drawString(text, x + 1, y + 1 - 1, 0);
      this.view.graphics.drawString(text, x + 1, y + 1 + 1, 0);
      this.view.graphics.setColor(0);
      this.view.graphics.drawString(text, x + 1, y + 1, 0);
   }

   /**
    * Slides the command grid 2 px per frame. With menuState 1 it slides in until menuX drops below
    * scrollLimit; with menuState 2 it slides out until menuX passes screenWidth, which then hides
    * it (menuState 0).
    */
   private void drawCityGrid(String[][] labels) {
      this.view.graphics.setClip(0, 0, screenWidth, screenHeight);
      if (this.menuState == 1 && this.scrollingLeft) {
         this.menuX -= 2;
         if (this.menuX < this.scrollLimit) {
            this.scrollingLeft = false;
         }
      }

      if (this.menuState == 2 && this.scrollingRight) {
         this.menuX += 2;
         if (this.menuX > screenWidth) {
            this.scrollingRight = false;
            this.menuState = 0;
         }
      }

      for(int column = 0; column < 2; ++column) {
         for(int row = 0; row < 4; ++row) {
            // 0-based slot column * 4 + row is drawn only inside the window that starts at
            // firstSlot. Each slot is raised by (firstSlot - 1) * 20 px, so with firstSlot 2 the
            // second slot sits at menuY.
            if (column * 4 + row >= this.firstSlot - 1 && column * 4 + row < this.visibleSlots + this.firstSlot - 1) {
               this.view.graphics.setFont(this.view.smallFont);
               int x;
               // The selected slot is drawn 5 px further left.
               if (this.selectedSlot - 1 == column * 4 + row) {
                  x = this.menuX - 5;
               } else {
                  x = this.menuX;
               }

               this.view.graphics.setColor(4171187);
               this.view.graphics.fillRect(x - 1, this.menuY + (column * 4 + row) * 20 - 1 - (this.firstSlot - 1) * 20, 41, 23);
               this.view.graphics.setColor(0);
               this.view.graphics.drawRect(x, this.menuY + (column * 4 + row) * 20 - (this.firstSlot - 1) * 20, 38, 20);
               this.view.graphics.setColor(16777215);
               // The first character of each label is skipped when drawn.
               this.view.graphics.drawString(labels[column][row].substring(1), x + 1, this.menuY + (column * 4 + row) * 20 + 1 - (this.firstSlot - 1) * 20, 0);
               this.view.graphics.setColor(0);
            }
         }
      }

   }

   /**
    * Fills targetCities with neighbours of the current city: enemy or unowned ones when hostile is
    * true, player-owned ones otherwise. Counts first, then fills, and returns false (leaving
    * targetCities unchanged) when none match.
    */
   private boolean collectTargetCities(boolean hostile) {
      int count = 0;

      int i;
      int j;
      // Neighbours are stored as ids and matched against cities[j].id.
      for(i = 0; i < this.cities[this.currentCity - 1].neighbors.length; ++i) {
         for(j = 0; j < this.cities.length; ++j) {
            if (this.cities[j].id == this.cities[this.currentCity - 1].neighbors[i]) {
               if (hostile) {
                  if (this.cities[j].owner != this.playerFaction) {
                     ++count;
                  }
               } else if (this.cities[j].owner == this.playerFaction) {
                  ++count;
               }
            }
         }
      }

      if (count > 0) {
         this.targetCities = new byte[count];
         j = 0;

         for(i = 0; i < this.cities[this.currentCity - 1].neighbors.length; ++i) {
            for(int k = 0; k < this.cities.length; ++k) {
               if (this.cities[k].id == this.cities[this.currentCity - 1].neighbors[i]) {
                  if (hostile) {
                     if (this.cities[k].owner != this.playerFaction) {
                        // Hostile matches store the city's id and friendly matches store its
                        // position plus one; callers use both as 1-based city numbers.
                        this.targetCities[j] = this.cities[k].id;
                        ++j;
                        break;
                     }
                  } else if (this.cities[k].owner == this.playerFaction) {
                     this.targetCities[j] = (byte)(k + 1);
                     ++j;
                     break;
                  }
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds the prompt by inserting verb after the first 3 characters of texts[37] and keeping
    * characters 3 and 4. The city under cursor in targetCities then gets an outlined name and a
    * marker icon that shifts 1 px every 5 frames.
    */
   private void drawTargetMarker(String verb) {
      String prompt = this.view.gameData.texts[37];
      String text = prompt.substring(0, 3) + verb + prompt.substring(3, 5);
      this.view.drawShadowText(text, 0, screenHeight - 20);
      this.drawCityMarkers();
      UnitInfo city = this.cities[this.targetCities[this.cursor] - 1];
      this.view.graphics.setColor(1118481);
      this.view.graphics.drawString(city.name, city.x - 8, city.y - 15, 0);
      this.view.graphics.drawString(city.name, city.x - 10, city.y - 15, 0);
      this.view.graphics.drawString(city.name, city.x - 9, city.y - 14, 0);
      this.view.graphics.drawString(city.name, city.x - 9, city.y - 16, 0);
      this.view.graphics.setColor(15658734);
      this.view.graphics.drawString(city.name, city.x - 9, city.y - 15, 0);
      this.view.drawImageRegion(city.x + 7 + this.stateTime / 5 % 2, city.y + 7 + this.stateTime / 5 % 2, this.view.startScreen.imgGeneral.getWidth(), this.view.startScreen.imgGeneral.getHeight(), 0, 0, this.view.startScreen.imgGeneral);
   }

   /**
    * Draws a 6 px square for each city, filled in its owner's colour when owned and always
    * outlined. The current city's square flashes white for 2 frames of every 6.
    */
   private void drawCityMarkers() {
      for(int i = 0; i < this.cities.length; ++i) {
         if (this.cities[i].owner != -1) {
            // Faction colour is column 5 of the faction's factionInfo row, parsed as hex.
            this.view.graphics.setColor(Integer.parseInt(this.factionInfo[this.cities[i].owner][5], 16));
            this.view.graphics.fillRect(this.cities[i].x, this.cities[i].y, 6, 6);
         }

         this.view.graphics.setColor(4473924);
         this.view.graphics.drawRect(this.cities[i].x, this.cities[i].y, 6, 6);
      }

      if (this.stateTime / 2 % 3 == 0) {
         this.view.graphics.setColor(16777215);
         this.view.graphics.fillRect(this.cities[this.currentCity - 1].x + 1, this.cities[this.currentCity - 1].y + 1, 5, 5);
      }

   }

   /**
    * Intro and faction choice. stateTime rises by 2 per call, and the revealed strip of the image
    * is stateTime * 16 px wide, centred. For example, it is 96 px when a call starts with
    * stateTime 6.
    */
   private void drawIntro() {
      int centerX = screenWidth / 2;
      if (this.stateTime == 0) {
         this.view.graphics.setColor(0);
         this.view.graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      this.view.drawImageRegion(centerX - this.stateTime * 8, 0, this.stateTime * 16, this.view.startScreen.imgMain.getHeight(), centerX - this.stateTime * 8, 0, this.view.startScreen.imgMain);
      ++this.stateTime;
      // After stateTime 5, a blinking message is drawn over the reveal.
      if (this.stateTime > 5) {
         if (this.stateTime % 3 == 2) {
            this.view.graphics.setColor(16777215);
         } else {
            this.view.graphics.setColor(14606046);
         }

         this.view.graphics.setFont(this.view.smallFont);
         this.drawMessage(this.view.gameData.texts[38], true);
      }

      ++this.stateTime;
      // Once stateTime passes 28, the full image, the map, a row highlight at cursor * 69 and the
      // chosen faction's details are drawn. onKey in state 8 ignores keys until this same point.
      if (this.stateTime > 28) {
         this.view.drawImageRegion(0, 0, this.view.startScreen.imgMain.getWidth(), this.view.startScreen.imgMain.getHeight(), 0, 0, this.view.startScreen.imgMain);
         this.view.drawImageRegion(0, 0, this.view.startScreen.imgMap.getWidth(), this.view.startScreen.imgMap.getHeight(), 0, 0, this.view.startScreen.imgMap);
         this.view.drawBoxText(null, 0, this.cursor * 69, screenWidth, screenHeight / 3);
         // menu rows map to factions in the order 1, 0, 2
         int faction = 2;
         if (this.cursor == 0) {
            faction = 1;
         } else if (this.cursor == 1) {
            faction = 0;
         }

         // Cities whose owner equals the faction's owner id are filled in its colour and flash
         // white while stateTime / 5 % 3 is 0.
         for(int i = 0; i < this.cities.length; ++i) {
            // Column 3 of factionInfo holds the faction's owner id as text.
            if (this.cities[i].owner == Byte.parseByte(this.factionInfo[faction][3])) {
               this.view.graphics.setColor(Integer.parseInt(this.factionInfo[faction][5], 16));
               this.view.graphics.fillRect(this.cities[i].x, this.cities[i].y, 6, 6);
               this.view.graphics.setColor(4473924);
               this.view.graphics.drawRect(this.cities[i].x, this.cities[i].y, 6, 6);
               if (this.stateTime / 5 % 3 == 0) {
                  this.view.graphics.setColor(16777215);
                  this.view.graphics.fillRect(this.cities[i].x + 1, this.cities[i].y + 1, 5, 5);
               }
            }
         }

         int buttonWidth = this.view.startScreen.imgButton.getWidth();
         String rulerLine = this.view.gameData.texts[29] + this.factionInfo[faction][0];
         String firstLine = this.view.gameData.texts[39] + this.factionInfo[faction][1];
         String secondLine = this.view.gameData.texts[39] + this.factionInfo[faction][2];
         this.view.graphics.setColor(16777215);
         this.view.graphics.drawString("左右键选择", 1, 0, 0);
         this.view.graphics.drawString(rulerLine, 9, screenHeight - 40, 0);
         this.view.graphics.drawString(rulerLine, 11, screenHeight - 40, 0);
         this.view.graphics.drawString(rulerLine, 10, screenHeight - 40 - 1, 0);
         this.view.graphics.drawString(rulerLine, 10, screenHeight - 40 + 1, 0);
         this.view.graphics.drawString(firstLine, 4 + buttonWidth + 6 - 1, screenHeight - 40 + 20, 0);
         this.view.graphics.drawString(firstLine, 4 + buttonWidth + 6 + 1, screenHeight - 40 + 20, 0);
         this.view.graphics.drawString(firstLine, 4 + buttonWidth + 6, screenHeight - 40 + 20 - 1, 0);
         this.view.graphics.drawString(firstLine, 4 + buttonWidth + 6, screenHeight - 40 + 20 + 1, 0);
         this.view.graphics.drawString(secondLine, 4 + buttonWidth + 50 - 1, screenHeight - 40 + 20, 0);
         this.view.graphics.drawString(secondLine, 4 + buttonWidth + 50 + 1, screenHeight - 40 + 20, 0);
         this.view.graphics.drawString(secondLine, 4 + buttonWidth + 50, screenHeight - 40 + 20 - 1, 0);
         this.view.graphics.drawString(secondLine, 4 + buttonWidth + 50, screenHeight - 40 + 20 + 1, 0);
         this.view.graphics.setColor(16711680);
         this.view.graphics.drawString(rulerLine, 10, screenHeight - 40, 0);
         this.view.drawImageRegion(6, screenHeight - 40 + 18, this.view.startScreen.imgButton.getWidth(), this.view.startScreen.imgButton.getHeight(), 0, 0, this.view.startScreen.imgButton);
         this.view.graphics.drawString(firstLine, 4 + buttonWidth + 6, screenHeight - 40 + 20, 0);
         this.view.drawImageRegion(4 + buttonWidth + 32, screenHeight - 40 + 18, this.view.startScreen.imgCity.getWidth(), this.view.startScreen.imgCity.getHeight(), 0, 0, this.view.startScreen.imgCity);
         this.view.graphics.drawString(secondLine, 4 + buttonWidth + 50, screenHeight - 40 + 20, 0);
      }

   }

   /**
    * With keyOnly false, moves the turn to city cityNumber. Passing one past the last city wraps to city 1
    * and advances the phase: 0 to 1; 1 to 2 with farming added to grain; 2 to 0 with a new year
    * and commerce added to gold. Owned cities get their actions and phase state, others go to
    * state 14. With keyOnly true only the key hook at the bottom runs.
    */
   private void goToCity(byte cityNumber, boolean keyOnly, int keyCode) {
      if (!keyOnly) {
         this.stateTime = 0;
         // One past the last city wraps to city 1 and runs the end-of-round step of the current
         // phase before the new phase begins.
         if (cityNumber == this.cities.length + 1) {
            cityNumber = 1;
            switch(this.phase) {
            case 0:
               ++this.phase;
               break;
            case 1:
               for(int i = 0; i < this.cities.length; ++i) {
                  this.cities[i].grain += this.cities[i].farming;
               }

               ++this.phase;
               break;
            case 2:
               this.phase = 0;
               ++this.year;

               for(int i = 0; i < this.cities.length; ++i) {
                  this.cities[i].gold += this.cities[i].commerce;
               }
               break;
            default:
               break;
            }

            // The era label changes only on a wrap, since the phase does not change otherwise.
            this.eraName = this.getEraName(this.phase);
         }

         this.currentCity = cityNumber;
         // Player cities reload their actions and general list and enter the phase state. Any
         // other city runs the automatic state 14, with stateTime already 0.
         if (this.cities[cityNumber - 1].owner == this.playerFaction) {
            this.actionsLeft = this.cities[cityNumber - 1].actionCount;
            this.loadAvailable(cityNumber);
            this.state = this.phase;
         } else {
            this.state = 14;
         }
      } else if (this.state == 24 && keyCode == '4') {
         // Key hook: in state 24, each '4' press counts subMode up. The 44th press resets it and
         // shows infoLines, and any other press hides them.
         ++this.subMode;
         if (this.subMode == 44) {
            this.subMode = 0;
            this.listVisible = true;
         } else {
            this.listVisible = false;
         }
      }

   }

   /**
    * Fills candidates with the ids of generals in targetCity. Mode 2 takes every general there,
    * unaffiliated ones included; any other mode takes only affiliated ones, and mode 0 stops at
    * five. It counts first and then fills, and returns false, leaving candidates as it was, when
    * none match.
    */
   private boolean collectGenerals(byte mode) {
      this.candidateCount = 0;

      int i;
      for(i = 0; i < this.generals.length; ++i) {
         if (this.generals[i].cityId == this.targetCity) {
            if (mode != 2 && this.generals[i].faction != -1) {
               ++this.candidateCount;
            } else if (mode == 2) {
               ++this.candidateCount;
            }
         }
      }

      // Mode 0 caps the count at five, matching the early break in the fill loop.
      if (mode == 0 && this.candidateCount > 5) {
         this.candidateCount = 5;
      }

      if (this.candidateCount > 0) {
         this.candidates = new byte[this.candidateCount];
         i = 0;

         for(int j = 0; j < this.generals.length; ++j) {
            if (this.generals[j].cityId == this.targetCity) {
               if (mode != 2 && this.generals[j].faction != -1) {
                  this.candidates[i] = this.generals[j].id;
                  ++i;
                  if (mode == 0 && i == 5) {
                     break;
                  }
               } else if (mode == 2) {
                  this.candidates[i] = this.generals[j].id;
                  ++i;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Each call grows the candidates below 800 troops by 0 to 3 hundred before returning the array
    * itself, so two calls grow them twice.
    */
   public final byte[] getCandidates() {
      this.applyGrowth(this.candidates, 0, 3);
      return this.candidates;
   }

   /**
    * Generals under 800 troops gain randomInt(min, max) hundred, capped at 1000. For example,
    * 700 + 500 becomes 1000. Generals at 800 or more are skipped.
    */
   private void applyGrowth(byte[] list, int min, int max) {
      for(int i = 0; i < list.length; ++i) {
         if (this.generals[list[i]].unit.troops < 800) {
            this.generals[list[i]].unit.troops += this.view.randomInt(min, max) * 100;
            if (this.generals[list[i]].unit.troops > 1000) {
               this.generals[list[i]].unit.troops = 1000;
            }
         }
      }

   }

   /**
    * Strength label from the sum of affiliated troops in city cityNumber: 0, 1..2099, 2100..5100, and
    * above 5100.
    */
   private String getTroopRank(byte cityNumber) {
      int troops = 0;
      String rank = "";

      for(int i = 0; i < this.generals.length; ++i) {
         if (this.generals[i].cityId == cityNumber && this.generals[i].faction != -1) {
            troops += this.generals[i].unit.troops;
         }
      }

      // The tests run in order. For example, 3000 troops give strengthNames[2] and 6000 give
      // strengthNames[3].
      if (troops == 0) {
         rank = this.view.gameData.strengthNames[0];
      } else if (troops > 0 && troops < 2100) {
         rank = this.view.gameData.strengthNames[1];
      } else if (troops > 2000 && troops < 5100) {
         rank = this.view.gameData.strengthNames[2];
      } else if (troops > 5000) {
         rank = this.view.gameData.strengthNames[3];
      }

      return rank;
   }

   /**
    * Rebuilds availableGenerals and totalStrength for city cityNumber. selectedFlags is reallocated to
    * match, so any selection is cleared.
    */
   public final void loadAvailable(byte cityNumber) {
      // Counts first so the arrays can be sized exactly; a second pass then fills in the ids in
      // generals order.
      this.availableCount = 0;
      this.totalStrength = 0;

      for(int i = 0; i < this.generals.length; ++i) {
         if (this.generals[i].cityId == cityNumber && this.generals[i].faction != -1) {
            ++this.availableCount;
            this.totalStrength += this.generals[i].unit.troops;
         }
      }

      this.availableGenerals = new byte[this.availableCount];
      this.selectedFlags = new boolean[this.availableGenerals.length];
      int count = 0;

      for(int i = 0; i < this.generals.length; ++i) {
         if (this.generals[i].cityId == cityNumber && this.generals[i].faction != -1) {
            this.availableGenerals[count] = this.generals[i].id;
            ++count;
         }
      }

   }

   /**
    * True while the city has at most five affiliated generals; for example, 5 gives true and 6
    * gives false. onKey passes the result to BattleScene when a battle against targetCity is set
    * up.
    */
   private boolean hasFreeSlot(byte cityNumber) {
      int count = 0;

      for(int i = 0; i < this.generals.length; ++i) {
         if (this.generals[i].cityId == cityNumber && this.generals[i].faction != -1) {
            ++count;
         }
      }

      if (count > 5) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Era text for phases 0 to 2; any other value gives an empty string.
    */
   private String getEraName(int phase) {
      String name = "";
      switch(phase) {
      case 0:
         name = this.view.gameData.eraNames[0];
         break;
      case 1:
         name = this.view.gameData.eraNames[1];
         break;
      case 2:
         name = this.view.gameData.eraNames[2];
         break;
      default:
         break;
      }

      return name;
   }

   /**
    * Any key in a phase state cancels both notices before the key is handled.
    */
   private void clearNotices() {
      this.showNoGoldMsg = false;
      this.showNoGeneralsMsg = false;
   }

   /**
    * Prepares the scene when it becomes active. It drops the finished battle scene, loads the base
    * data unless needsReload asks to skip that once, and restarts the state timer and era label.
    */
   public final void loadResources() {
      if (this.view.battleScene != null) {
         this.view.battleScene = null;
      }

      if (!this.needsReload) {
         this.loadDataIfNeeded();
      } else {
         this.needsReload = false;
      }

      this.stateTime = 0;
      this.eraName = this.getEraName(this.phase);
   }

   /**
    * Frees the view's images and the era label; loadResources sets the label again.
    */
   public final void releaseResources() {
      if (this.view != null) {
         this.view.clearImages();
      }

      this.eraName = null;
   }

   /**
    * Key handler per state. Paired codes such as -1/'2' and -2/'8' are handled alike. Every key that
    * doesn't return early is finally passed to goToCity with keyOnly true.
    */
   public final void onKey(int keyCode) {
      int i;
      int selected;
      int j;
      int n;
      switch(this.state) {
      case 0:
      case 1:
      case 2:
         this.clearNotices();
         // While the grid is open (menuState 1), keys operate it. While it slides out (2), keys
         // are ignored. Only with the grid hidden do keys scroll the panel or open it.
         if (this.menuState != 0 && this.menuState != 2) {
            if (this.menuState == 1) {
               switch(keyCode) {
               // Closes the grid; drawCityGrid then slides it out and hides it.
               case -7:
                  this.menuState = 2;
                  this.scrollingRight = true;
                  break;
               case -5:
               case '5':
                  // Action costs: farm 100, commerce 200, reward 150 and the state 27 action 500
                  // gold, checked with "> cost - 1". A shortfall shows the no-gold notice instead.
                  switch(this.selectedSlot) {
                  // Slot 1 per phase: state 0 opens the dialogue that raises farming, state 1
                  // picks a general for the state 16 troop action (state 31), and state 2 opens
                  // the state 21 dialogue.
                  case 1:
                     switch(this.state) {
                     case 0:
                        if (this.cities[this.currentCity - 1].gold > 99) {
                           this.cursor = 0;
                           this.stateTime = 0;
                           this.state = 9;
                        } else {
                           this.showNoGoldMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     case 1:
                        if (this.availableCount > 0) {
                           this.maxIndex = (byte)(this.view.gameData.actionItems.length - 1);
                           this.cursor = 0;
                           this.listRow = 1;
                           this.subMode = 0;
                           this.stateTime = 0;
                           this.state = 31;
                        } else {
                           this.showNoGeneralsMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     case 2:
                        if (this.cities[this.currentCity - 1].gold > 149) {
                           this.cursor = 0;
                           this.stateTime = 0;
                           this.state = 21;
                        } else {
                           this.showNoGoldMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  // Slot 2 per phase: state 0 opens the dialogue that raises commerce, state 1
                  // picks a hostile neighbour to attack (state 15), and state 2 picks a hostile
                  // neighbour for the state 27 action.
                  case 2:
                     switch(this.state) {
                     case 0:
                        if (this.cities[this.currentCity - 1].gold > 199) {
                           this.cursor = 0;
                           this.stateTime = 0;
                           this.state = 11;
                        } else {
                           this.showNoGoldMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     case 1:
                        if (this.availableCount > 0) {
                           // Having no hostile neighbour also shows the no-generals notice.
                           if (this.collectTargetCities(true)) {
                              this.cursor = 0;
                              this.stateTime = 0;
                              this.state = 15;
                           } else {
                              this.showNoGeneralsMsg = true;
                              this.state = this.phase;
                           }
                        } else {
                           this.showNoGeneralsMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     case 2:
                        if (this.cities[this.currentCity - 1].gold > 499) {
                           if (this.collectTargetCities(true)) {
                              this.cursor = 0;
                              this.stateTime = 0;
                              this.state = 27;
                           } else {
                              this.showNoGoldMsg = true;
                              this.state = this.phase;
                           }
                        } else {
                           this.showNoGoldMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  // Slot 3 opens the gold/grain exchange (state 13, working on copies of the
                  // city's values) in phase 0, and the friendly-neighbour picker (state 32) in
                  // phases 1 and 2. Slot 4 does the reverse in phases 0 and 1, and in phase 2
                  // picks a general as slot 1 does in phase 1. Having no friendly neighbour shows
                  // the no-gold notice.
                  case 3:
                     switch(this.state) {
                     case 0:
                        this.cursor = 0;
                        this.resourceMode = 2;
                        this.gold = this.cities[this.currentCity - 1].gold;
                        this.grain = this.cities[this.currentCity - 1].grain;
                        this.state = 13;
                        break;
                     case 1:
                     case 2:
                        this.cursor = 0;
                        if (this.collectTargetCities(false)) {
                           this.state = 32;
                        } else {
                           this.showNoGoldMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 4:
                     switch(this.state) {
                     case 0:
                        this.cursor = 0;
                        if (this.collectTargetCities(false)) {
                           this.state = 32;
                        } else {
                           this.showNoGoldMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     case 1:
                        this.cursor = 0;
                        this.resourceMode = 2;
                        this.gold = this.cities[this.currentCity - 1].gold;
                        this.grain = this.cities[this.currentCity - 1].grain;
                        this.state = 13;
                        break;
                     case 2:
                        if (this.availableCount > 0) {
                           this.maxIndex = (byte)(this.view.gameData.actionItems.length - 1);
                           this.cursor = 0;
                           this.listRow = 1;
                           this.subMode = 0;
                           this.stateTime = 0;
                           this.state = 31;
                        } else {
                           this.showNoGeneralsMsg = true;
                           this.state = this.phase;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  // Slot 5 ends the city's turn: with no actions left, the next render moves to
                  // the next city.
                  case 5:
                     this.actionsLeft = 0;
                     this.state = this.phase;
                     this.menuState = 0;
                     this.menuX = screenWidth;
                     break;
                  // Slot 6 offers every city for inspection, in table order.
                  case 6:
                     this.stateTime = 0;
                     this.targetCities = new byte[this.cities.length];

                     for(i = 0; i < this.targetCities.length; ++i) {
                        this.targetCities[i] = this.cities[i].id;
                     }

                     this.state = 24;
                     break;
                  // Slot 7 rolls a random event on the current city with offset -3; state 23 shows
                  // it and then consumes an action.
                  case 7:
                     this.stateTime = 0;
                     this.message = this.applyEffect(this.currentCity, (byte)-3);
                     this.resultPending = true;
                     this.state = 23;
                     this.menuState = 0;
                     this.menuX = screenWidth;
                     break;
                  case 8:
                     this.cursor = 0;
                     this.stateTime = 0;
                     this.state = 35;
                     break;
                  default:
                     break;
                  }
                  break;
               case -2:
               case '8':
                  // Moving past the last visible slot scrolls the window by one, as long as slots
                  // remain below. For example, selecting slot 8 with firstSlot 1 and 7 visible
                  // slots makes firstSlot 2.
                  if (this.selectedSlot < 8) {
                     ++this.selectedSlot;
                     if (this.selectedSlot > this.visibleSlots && 8 - this.firstSlot + 1 > this.visibleSlots) {
                        ++this.firstSlot;
                     }
                  }
                  break;
               case -1:
               case '2':
                  // Moving above the window scrolls it back by one.
                  if (this.selectedSlot > 1) {
                     --this.selectedSlot;
                     if (this.selectedSlot < this.firstSlot) {
                        --this.firstSlot;
                     }
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         }

         switch(keyCode) {
         case -7:
            this.menuState = 1;
            this.scrollingLeft = true;
            break;
         // -6 opens the system menu directly.
         case -6:
            this.cursor = 0;
            this.stateTime = 0;
            this.state = 35;
            break;
         case -2:
         case '8':
            // Panel scrolling is limited to 0..-6 rows.
            if (this.scrollY > -6) {
               --this.scrollY;
            }
            break;
         case -1:
         case '2':
            if (this.scrollY < 0) {
               ++this.scrollY;
            }
            break;
         default:
            break;
         }
         break;
      case 4:
      case 25:
      case 26:
      case 28:
      case 31:
      case 33:
         switch(keyCode) {
         // -7 backs out: state 4 to the attack picker, 33 to the friendly picker, 25 and 26 to the
         // inspect picker, and 28 and 31 to the phase state.
         case -7:
            this.detailScroll = 0;
            this.cursor = 0;
            this.subMode = 0;
            if (this.state == 4) {
               this.state = 15;
            } else if (this.state == 33) {
               this.state = 32;
            } else if (this.state != 25 && this.state != 26) {
               if (this.state == 28 || this.state == 31) {
                  this.state = this.phase;
               }
            } else {
               this.state = 24;
            }
            break;
         case -6:
         case -5:
         case '5':
            switch(this.subMode) {
            case 0:
               switch(this.state) {
               case 4:
               case 33:
                  // Toggles the flag under cursor. A new flag is set only while fewer than five
                  // are set.
                  if (this.selectedFlags[this.cursor]) {
                     this.selectedFlags[this.cursor] = false;
                  } else {
                     selected = 0;

                     for(j = 0; j < this.selectedFlags.length; ++j) {
                        if (this.selectedFlags[j]) {
                           ++selected;
                        }
                     }

                     if (selected < 5) {
                        this.selectedFlags[this.cursor] = true;
                     }
                  }
                  break;
               case 25:
                  // Switches between the general list (25) and the info panel (26).
                  this.subMode = 0;
                  this.state = 26;
                  break;
               case 26:
                  this.cursor = 0;
                  this.listRow = 1;
                  this.subMode = 0;
                  this.state = 25;
                  break;
               case 28:
                  // The candidate's position is kept in subMode so state 29 can find it after
                  // cursor is reused for the yes/no choice.
                  this.subMode = this.cursor;
                  this.cursor = 0;
                  this.stateTime = 0;
                  this.state = 29;
                  break;
               case 31:
                  this.pickedGeneral = this.availableGenerals[this.cursor];
                  this.cursor = 0;
                  this.stateTime = 0;
                  this.state = 16;
                  break;
               default:
                  break;
               }
               break;
            case 1:
               // subMode 1 confirms, after resetting cursor, scroll and the bar.
               this.detailScroll = 0;
               this.stateTime = 0;
               this.cursor = 0;
               this.subMode = 0;
               switch(this.state) {
               case 4:
                  // Copies the flagged generals into subList in order and opens the troop screen.
                  // With none flagged, the state stays 4.
                  selected = 0;
                  this.selectedCount = 0;

                  for(j = 0; j < this.availableGenerals.length; ++j) {
                     if (this.selectedFlags[j]) {
                        selected = 1;
                        ++this.selectedCount;
                     }
                  }

                  if (selected != 0) {
                     this.subList = new byte[this.selectedCount];
                     n = 0;

                     for(j = 0; j < this.availableGenerals.length; ++j) {
                        if (this.selectedFlags[j]) {
                           this.subList[n] = this.availableGenerals[j];
                           ++n;
                        }
                     }

                     this.state = 5;
                  }
                  break;
               case 25:
               case 26:
                  this.state = 24;
                  break;
               case 28:
               case 31:
                  this.state = this.phase;
                  break;
               case 33:
                  // Flagged generals move to targetCity at once; gold can then be sent in state
                  // 34, starting from an offer of 0.
                  for(j = 0; j < this.availableGenerals.length; ++j) {
                     if (this.selectedFlags[j]) {
                        this.generals[this.availableGenerals[j]].cityId = this.targetCity;
                     }
                  }

                  this.offerAmount = 0;
                  this.state = 34;
                  break;
               default:
                  break;
               }
               break;
            case 2:
               // subMode 2 goes back as -7 does for states 4 and 33; other states stay where they
               // are.
               this.cursor = 0;
               this.subMode = 0;
               if (this.state == 4) {
                  this.state = 15;
               } else if (this.state == 33) {
                  this.state = 32;
               }
               break;
            default:
               break;
            }
            break;
         case -4:
         case '6':
            // -4/'6' steps subMode up and -3/'4' steps it down, wrapping between 0 and maxIndex.
            if (this.subMode == this.maxIndex) {
               this.subMode = 0;
            } else {
               ++this.subMode;
            }
            break;
         case -3:
         case '4':
            if (this.subMode == 0) {
               this.subMode = this.maxIndex;
            } else {
               --this.subMode;
            }
            break;
         case -2:
         case '8':
            // In state 26 this key scrolls the info panel; in the list states it moves the list
            // cursor.
            if (this.state == 26 && this.detailScroll > -4) {
               --this.detailScroll;
            }

            if (this.state != 4 && this.state != 31 && this.state != 33) {
               // States 25, 26 and 28 move within candidates, and states 4, 31 and 33 move within
               // availableGenerals. listRow follows the cursor until it reaches visibleRows.
               if (this.candidates != null && this.listRow < this.candidates.length && this.listRow < this.visibleRows) {
                  ++this.listRow;
               }

               if (this.candidates != null && this.cursor != this.candidates.length - 1) {
                  ++this.cursor;
               }
            } else {
               if (this.listRow < this.availableGenerals.length && this.listRow < this.visibleRows) {
                  ++this.listRow;
               }

               if (this.cursor != this.availableGenerals.length - 1) {
                  ++this.cursor;
               }
            }
            break;
         case -1:
         case '2':
            if (this.state == 26 && this.detailScroll < 0) {
               ++this.detailScroll;
            }

            if (this.listRow > 1 && this.cursor < this.visibleRows) {
               --this.listRow;
            }

            if (this.cursor != 0) {
               --this.cursor;
            }
            break;
         default:
            break;
         }
         break;
      case 5:
      case 6:
         switch(keyCode) {
         // -7 returns to choosing attackers, with the flags kept as they were.
         case -7:
            this.cursor = 0;
            this.listRow = 1;
            this.subMode = 0;
            this.state = 4;
            break;
         case -6:
         case -5:
         case '5':
            switch(this.subMode) {
            // subMode 0 toggles between browsing (state 5) and adjusting troops (state 6).
            case 0:
               this.stateTime = 0;
               if (this.state == 5) {
                  this.state = 6;
               } else {
                  this.state = 5;
               }
               break;
            case 1:
               this.subMode = 0;
               // subMode 1 prepares the battle against targetCity now and then asks for
               // confirmation in state 7.
               this.view.battleScene = new BattleScene(this.view, this.hasFreeSlot(this.targetCity), false, true);
               this.state = 7;
               break;
            case 2:
               this.cursor = 0;
               this.listRow = 1;
               this.subMode = 0;
               this.state = 4;
               break;
            default:
               break;
            }
            break;
         case -4:
         case '6':
            if (this.subMode == 2) {
               this.subMode = 0;
            } else {
               ++this.subMode;
            }
            break;
         case -3:
         case '4':
            if (this.subMode == 0) {
               this.subMode = 2;
            } else {
               --this.subMode;
            }
            break;
         case -2:
         case '8':
            // State 5 moves the cursor through the selected generals, wrapping at selectedCount.
            if (this.state == 5) {
               if (this.cursor == this.selectedCount - 1) {
                  this.cursor = 0;
               } else {
                  ++this.cursor;
               }
            } else {
               // dismiss 100 troops and refund their cost
               int troops = this.generals[this.subList[this.cursor]].unit.troops;
               byte goldCost = this.generals[this.subList[this.cursor]].unit.goldCost;
               byte grainCost = this.generals[this.subList[this.cursor]].unit.grainCost;
               // Troops never drop below 100 this way; for example, 300 becomes 200, and 100 stays
               // 100.
               if (troops > 100) {
                  troops -= 100;
                  this.generals[this.subList[this.cursor]].unit.troops = troops;
                  this.cities[this.currentCity - 1].gold += goldCost;
                  this.cities[this.currentCity - 1].grain += grainCost;
               }
            }
            break;
         case -1:
         case '2':
            if (this.state == 5) {
               if (this.cursor == 0) {
                  this.cursor = (byte)(this.selectedCount - 1);
               } else {
                  --this.cursor;
               }
            } else {
               // enlist 100 troops if the city can pay for them
               int troops = this.generals[this.subList[this.cursor]].unit.troops;
               byte goldCost = this.generals[this.subList[this.cursor]].unit.goldCost;
               byte grainCost = this.generals[this.subList[this.cursor]].unit.grainCost;
               // Adds 100 troops only while the general has fewer than 1000 and the city can pay
               // the unit's gold and grain cost. For example, 900 becomes 1000, after which the
               // key does nothing.
               if (troops < 1000 && this.cities[this.currentCity - 1].gold >= goldCost && this.cities[this.currentCity - 1].grain >= grainCost) {
                  troops += 100;
                  this.generals[this.subList[this.cursor]].unit.troops = troops;
                  this.cities[this.currentCity - 1].gold -= goldCost;
                  this.cities[this.currentCity - 1].grain -= grainCost;
               }
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         switch(keyCode) {
         case -6:
         case -5:
         case '5':
            switch(this.subMode) {
            case 0:
               this.stateTime = 0;
               this.cursor = 0;
               this.subMode = 0;
               // Confirming spends an action and starts the battle prepared in state 5; the
               // loading screen switches scenes.
               --this.actionsLeft;
               this.view.loadingScreen.start(null, this.view.battleScene, true);
               break;
            case 1:
               // Choosing no returns to the troop screen.
               this.cursor = 0;
               this.subMode = 0;
               this.state = 5;
               break;
            default:
               break;
            }
            break;
         case -2:
         case '8':
            if (this.subMode == 1) {
               this.subMode = 0;
            } else {
               ++this.subMode;
            }
            break;
         case -1:
         case '2':
            if (this.subMode == 0) {
               this.subMode = 1;
            } else {
               --this.subMode;
            }
            break;
         default:
            break;
         }
         break;
      case 8:
         // Keys count only after the intro animation has finished.
         if (this.stateTime > 28) {
            switch(keyCode) {
            case -6:
            case -5:
            case '5':
               // Cursor rows map to factionInfo rows 1, 0 and 2, as drawn by drawIntro.
               i = 2;
               if (this.cursor == 0) {
                  i = 1;
               } else if (this.cursor == 1) {
                  i = 0;
               }

               this.playerFaction = Byte.parseByte(this.factionInfo[i][3]);
               this.stateTime = 0;
               this.cursor = 0;
               // currentCity goes from 0 to 1, which starts the first turn.
               this.goToCity(++this.currentCity, false, 0);
               break;
            case -4:
            case '6':
               // Cursor cycles through 0, 1 and 2.
               if (this.cursor > 1) {
                  this.cursor = 0;
               } else {
                  ++this.cursor;
               }
               break;
            case -3:
            case '4':
               if (this.cursor < 1) {
                  this.cursor = 2;
               } else {
                  --this.cursor;
               }
               break;
            default:
               break;
            }
         }
         break;
      case 9:
      case 11:
      case 13:
      case 16:
      case 21:
      case 29:
         switch(keyCode) {
         case -6:
         case -5:
         case '5':
            switch(this.cursor) {
            // cursor 0 is yes: the action costs one action, and stateTime starts at 7 so
            // drawDialogue shows the result for about ten frames before returning to the phase.
            case 0:
               this.cursor = 0;
               this.stateTime = 7;
               --this.actionsLeft;
               if (this.state == 9) {
                  // Gain is (10 + r) * 4 for r in 0..10, that is 40 to 80. For example, r = 5 adds
                  // 60 farming for 100 gold; state 11 applies the same formula to commerce for 200
                  // gold.
                  this.gainAmount = (10 + this.view.randomInt(0, 10)) * 4;
                  this.cities[this.currentCity - 1].gold -= 100;
                  this.cities[this.currentCity - 1].farming += this.gainAmount;
                  this.state = 10;
               } else if (this.state == 11) {
                  this.gainAmount = (10 + this.view.randomInt(0, 10)) * 4;
                  this.cities[this.currentCity - 1].gold -= 200;
                  this.cities[this.currentCity - 1].commerce += this.gainAmount;
                  this.state = 12;
               } else if (this.state == 13) {
                  // Confirming the exchange commits the working copies to the city.
                  this.cities[this.currentCity - 1].gold = this.gold;
                  this.cities[this.currentCity - 1].grain = this.grain;
                  this.state = this.phase;
               } else if (this.state == 16) {
                  // Up to 900 more troops, capped so the total reaches at most 1000. For example,
                  // 800 troops and a roll of 5 gain only 200.
                  this.gainAmount = this.view.randomInt(0, 9) * 100;
                  if (this.generals[this.pickedGeneral].unit.troops + this.gainAmount > 1000) {
                     this.gainAmount = 1000 - this.generals[this.pickedGeneral].unit.troops;
                  }

                  this.generals[this.pickedGeneral].unit.troops += this.gainAmount;
                  this.state = 17;
               } else if (this.state == 21) {
                  this.cities[this.currentCity - 1].gold -= 150;
                  this.gainAmount = this.view.randomInt(1, 5);
                  // The gain of 1 to 5 applies only while the value is below 95; otherwise the
                  // gold is still spent and 0 is shown.
                  if (this.factionValues[this.playerFaction] < 95) {
                     this.factionValues[this.playerFaction] += this.gainAmount;
                  } else {
                     this.gainAmount = 0;
                  }

                  this.state = 22;
               } else if (this.state == 29) {
                  this.cities[this.currentCity - 1].gold -= 500;
                  boolean joins = false;
                  // An unaffiliated general joins when a 0/1 roll gives 0. An affiliated general
                  // joins only when randomInt(0, 100 - value) gives 0, so a higher faction value
                  // shortens the range; for example, value 90 rolls 0..10. The 500 gold is spent
                  // either way.
                  if (this.generals[this.candidates[this.subMode]].faction == -1) {
                     if (this.view.randomInt(0, 1) == 0) {
                        joins = true;
                     }
                  } else if (this.view.randomInt(0, 100 - this.factionValues[this.playerFaction]) == 0) {
                     joins = true;
                  }

                  if (joins) {
                     // A joining general moves to the current city, and the general list is
                     // rebuilt so the counts include it.
                     this.generals[this.candidates[this.subMode]].faction = this.playerFaction;
                     this.generals[this.candidates[this.subMode]].cityId = this.cities[this.currentCity - 1].id;
                     this.loadAvailable(this.currentCity);
                     this.message = this.generals[this.candidates[this.subMode]].name + this.view.gameData.captureMessages[0];
                  } else {
                     this.message = this.generals[this.candidates[this.subMode]].name + this.view.gameData.captureMessages[1];
                  }

                  this.state = 30;
               }
               break;
            case 1:
               // Choosing no leaves without spending an action or gold.
               this.cursor = 0;
               this.stateTime = 0;
               this.state = this.phase;
               break;
            default:
               break;
            }
            break;
         case -4:
         case '6':
            if (this.cursor == 1) {
               this.cursor = 0;
            } else {
               ++this.cursor;
            }
            break;
         case -3:
         case '4':
            if (this.cursor == 0) {
               this.cursor = 1;
            } else {
               --this.cursor;
            }
            break;
         case -2:
         case '8':
            // In state 13 these keys start the exchange; render repeats it on each frame until
            // update stops it.
            if (this.state == 13) {
               this.resourceMode = 0;
            }
            break;
         case -1:
         case '2':
            if (this.state == 13) {
               this.resourceMode = 1;
            }
            break;
         default:
            break;
         }
         break;
      case 15:
      case 24:
      case 27:
      case 32:
         switch(keyCode) {
         case -7:
            this.stateTime = 0;
            this.state = this.phase;
            break;
         case -6:
         case -5:
         case '5':
            // Picking a target records it and resets the list controls for the next state.
            this.targetCity = this.targetCities[this.cursor];
            this.cursor = 0;
            this.listRow = 1;
            this.subMode = 0;
            this.stateTime = 0;
            if (this.state == 15) {
               // Attack: with affiliated generals in the target, the player chooses attackers.
               // With none, the city is taken at once for one action, and the warning shows the
               // result before returning to the phase.
               if (this.collectGenerals((byte)0)) {
                  this.loadAvailable(this.currentCity);
                  this.maxIndex = (byte)(this.view.gameData.selectItems.length - 1);
                  this.state = 4;
               } else {
                  --this.actionsLeft;
                  this.message = this.view.gameData.texts[40] + this.cities[this.targetCity - 1].name;
                  this.cities[this.targetCity - 1].owner = this.playerFaction;
                  this.showWarning = true;
                  this.state = 15;
               }
            } else if (this.state == 24) {
               // Inspect: the strength label is set, then every general there is collected. With
               // none, candidates is set to null so the empty-city text is shown.
               this.strengthLabel = this.getTroopRank(this.targetCity);
               if (!this.collectGenerals((byte)2)) {
                  this.candidates = null;
               }

               this.maxIndex = (byte)(this.view.gameData.cityItems.length - 1);
               this.state = 25;
            } else if (this.state == 27) {
               // The state 27 action needs generals in the target. With none, a message shows in
               // the picker and control then returns to the phase.
               if (this.collectGenerals((byte)2)) {
                  this.maxIndex = (byte)(this.view.gameData.actionItems.length - 1);
                  this.state = 28;
               } else {
                  this.message = this.cities[this.targetCity - 1].name + this.view.gameData.captureMessages[2];
                  this.showWarning = true;
                  this.state = 27;
               }
            } else if (this.state == 32) {
               // Sending to a friendly city spends an action at once. Without generals to move, it
               // goes straight to the gold transfer.
               this.loadAvailable(this.currentCity);
               --this.actionsLeft;
               if (this.availableCount > 0) {
                  this.maxIndex = (byte)(this.view.gameData.selectItems.length - 1);
                  this.state = 33;
               } else {
                  this.offerAmount = 0;
                  this.state = 34;
               }
            }
            break;
         case -4:
         case -2:
         case '6':
         case '8':
            // All four keys step through targetCities with wraparound.
            if (this.cursor == this.targetCities.length - 1) {
               this.cursor = 0;
            } else {
               ++this.cursor;
            }
            break;
         case -3:
         case -1:
         case '2':
         case '4':
            if (this.cursor == 0) {
               this.cursor = (byte)(this.targetCities.length - 1);
            } else {
               --this.cursor;
            }
            break;
         default:
            break;
         }
         break;
      case 34:
         switch(keyCode) {
         case -6:
         case -5:
         case '5':
            this.stateTime = 0;
            this.state = this.phase;
            break;
         case -2:
         case '8':
            // Holding a key makes render call transferGold on each frame until update stops it.
            this.tradeMode = 1;
            break;
         case -1:
         case '2':
            this.tradeMode = 0;
            break;
         default:
            break;
         }
         break;
      case 35:
         switch(keyCode) {
         case -6:
         case -5:
         case '5':
            // Menu rows: resume, save (entering state 36 only when saving succeeded), or return to
            // the start screen.
            switch(this.cursor) {
            case 0:
               this.stateTime = 0;
               this.cursor = 0;
               this.state = this.phase;
               break;
            case 1:
               this.stateTime = 0;
               this.cursor = 0;
               if (this.saveGame()) {
                  this.state = 36;
               }
               break;
            case 2:
               this.view.startScreen = new StartScreen(this.view);
               this.view.loadingScreen.start(this, this.view.startScreen, true);
               break;
            default:
               break;
            }
            break;
         case -2:
         case '8':
            if (this.cursor == this.view.gameData.mainMenu.length - 1) {
               this.cursor = 0;
            } else {
               ++this.cursor;
            }
            break;
         case -1:
         case '2':
            if (this.cursor == 0) {
               this.cursor = (byte)(this.view.gameData.mainMenu.length - 1);
            } else {
               --this.cursor;
            }
            break;
         default:
            break;
         }
         break;
      case 37:
         // Any key resolves the attack announced in state 37. If targetCity has no player general,
         // the attackers in candidates move in and the city takes the attacking city's owner,
         // which render then shows. Otherwise a battle starts with the affiliated generals in
         // targetCity.
         boolean defended = false;

         for(i = 0; i < this.generals.length; ++i) {
            if (this.generals[i].cityId == this.targetCity && this.generals[i].faction == this.playerFaction) {
               defended = true;
               break;
            }
         }

         if (!defended) {
            for(i = 0; i < this.candidates.length; ++i) {
               this.generals[this.candidates[i]].cityId = this.targetCity;
            }

            this.cities[this.targetCity - 1].owner = this.cities[this.currentCity - 1].owner;
            this.stateTime = 0;
            this.confirmed = true;
            this.state = 37;
         } else {
            this.startBattle(this.targetCity);
         }
         break;
      case 38:
         // After 5 frames, any key returns to the start screen and resets textY; the return skips
         // the key hook.
         if (this.stateTime > 5) {
            this.view.loadingScreen.start(this, this.view.startScreen, true);
            this.textY = screenHeight - 25;
            return;
         }
         break;
      default:
         break;
      }

      // Key hook, run after the handling of every state that does not return early.
      this.goToCity(this.currentCity, true, keyCode);
   }

   public final void update() {
      // Both held-key transfers stop here; in any other state this method does nothing.
      if (this.state == 13) {
         this.resourceMode = 2;
      }

      if (this.state == 34) {
         this.tradeMode = 2;
      }

   }
}
