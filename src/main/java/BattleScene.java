/*
 * Runs a turn-based battle between the player's allies and the enemy on a map of 24-pixel tiles,
 * as a state machine driven by the inherited state and stateTime fields. loadResources must run
 * first: it reads the map, places both sides and starts in state 0. After that, each render call
 * advances stateTime, draws the map and performs one step of the current state, while onKey only
 * changes state or scrollDirection and update clears scrollDirection again. On the player's turn,
 * scrollMap steps the cursor and the moving ally, paying tile costs from a shared actionPoints
 * pool. Stepping onto an enemy leads through a formation choice and an attack slide into
 * startBattle. On the enemy's turn, selectNextEnemy picks a target, canReach builds path[] and
 * moveEnemyAlongPath walks it before the same attack, after which nextBattleStep and finishTurn
 * pass play on or hand the result to cityScene.
 */
import com.nokia.mid.ui.DirectGraphics;

/**
 * state, stateTime, screenWidth and screenHeight are inherited from GameScreen; every timer below
 * counts render calls through stateTime.
 */
public final class BattleScene extends GameScreen {
	/**
	 * Gives access to graphics, fonts, images, gameData texts, the random source and the cityScene
	 * whose generals and cities this battle reads and changes.
	 */
	public GameView view;
	
	// game options
	public boolean initiatorIsPlayer;
	
	// map and units
	public MapLoader mapLoader;
	/**
	 * Indexed [row][column], so a unit at pixel (x, y) stands on tiles[y/24][x/24]; kind picks the
	 * map sprite cell and cost is the action points needed to enter the tile.
	 */
	public TypeInfo[][] tiles;
	
	/**
	 * Coordinates are pixels on the 24-pixel grid, and column 2 indexes cityScene.generals. path
	 * holds [x, y] steps from the moving enemy's cell to the target ally's cell, with the target
	 * as the last entry.
	 */
	public int[][] allies, enemies, path;  // 0 x, 1 y, 2 general, 3 side (0 ally, 1 enemy), 4 dead
	/**
	 * Filled in loadResources from cityScene.subList and cityScene.getCandidates; their lengths
	 * fix the row counts of allies and enemies.
	 */
	public byte[] allyGenerals, enemyGenerals; // general indices
	/**
	 * targetIndex is a row in enemies on the player's turn and a row in allies on the enemy's
	 * turn. leftUnit and rightUnit are general indices for the battle animation, with the ally on
	 * the left. targetUnit is the ally row lost on retreat, or -1.
	 */
	public byte targetIndex, leftUnit, rightUnit, targetUnit;
	/**
	 * allyIndex and enemyIndex are the rows of the active units. hitCount counts the frames of the
	 * attack slide. actionPoints is one pool shared by the whole side; moves and attacks both draw
	 * on it.
	 */
	public int allyIndex, enemyIndex, turnCount, hitCount, actionPoints;
	/**
	 * lastRoundWon is set true only when every enemy row is dead, and false when every ally is
	 * dead or the player retreats.
	 */
	public boolean playerTurn, lastRoundWon;
	/**
	 * One flag per enemy row; cleared when the enemy turn starts and set by findNextEnemy, so each
	 * living enemy acts at most once per turn.
	 */
	public boolean[] enemyMoved;
	
	// units
	public byte[] killed; // -1 is no casualty
	/**
	 * Hundreds of troops lost, indexed [left, right], clamped to each side's troops before the
	 * battle; the same numbers decide how many figures fall in the animation.
	 */
	public byte[] damage;
	
	// appearance and states
	public byte formationIndex, defenderFormation;
	/**
	 * Row in gameData.menuItems; it wraps at both ends in onKey.
	 */
	public int menuCursor;
	
	// camera and cursor
	public static short clampBiasX = 16, clampBiasY = 8;
	/**
	 * Camera top-left in pixels. viewRight and viewBottom are kept at camera plus 144 and plus
	 * 168, and drawMap uses them as the exclusive column and row limits.
	 */
	public int cameraX, viewRight, cameraY, viewBottom;
	/**
	 * Map size in pixels, the map's cell counts times 24.
	 */
	public short mapWidth, mapHeight;
	/**
	 * Equal to the tile size, so each cursor or unit move shifts by exactly one cell and
	 * coordinates stay on the grid.
	 */
	public static short scrollStep = 24;
	
	/**
	 * onKey sets it and update resets it to 4, so a key press causes at most one step in
	 * scrollMap.
	 */
	public byte scrollDirection; // 0 up, 1 down, 2 left, 3 right, 4 none
	/**
	 * Pixel position of the selection cursor; in state 4 it moves together with the active ally.
	 */
	public short cursorX, cursorY;
	// for auto attack
	public boolean autoAttackLeft, autoAttackRight;
	
	// battle animation
	public int animStep;
	/**
	 * One flag per figure row of the battle animation (10 rows); true marks a figure that falls as
	 * a casualty.
	 */
	public boolean[] leftHitFlags, rightHitFlags;
	/**
	 * Offsets give each row's formation shift in units of 5 pixels, -1 meaning no figure in that
	 * row. The X and Y arrays hold falling figures' positions, where 0 means not yet started.
	 */
	public int[] leftOffsets, rightOffsets, leftX, rightX, leftY, rightY;
	/**
	 * animTime counts frames after stateTime 14 and drives the arc of the falling figures.
	 */
	public int leftHits, rightHits, animTime;
	
	/**
	 * False for the first pass of the battle animation, while the approach is held; set once the
	 * hold is over.
	 */
	public boolean introDone;
	
	/**
	 * Four entries for up, down, left and right: a positive tile cost, -1 for a living ally there,
	 * -2 for a living enemy there, or 0 after each frame's reset.
	 */
	public int[] neighborCosts;
	
	/**
	 * Only sets the view, the opening cursor and the auto flags; map, units and turn state are set
	 * up in loadResources. autoLeft and autoRight decide in finishTurn whether a city changes
	 * owner.
	 */
	public BattleScene(GameView gameView, boolean autoLeft, boolean autoRight, boolean player) {
		view = gameView;
		cursorX = 48;
		cursorY = 24;
		// cameraX is still 0 here, so this is the visible width of 144 pixels.
		viewRight = (short) (cameraX + 144);
		viewBottom = 168;
		autoAttackLeft = autoLeft;
		autoAttackRight = autoRight;
		initiatorIsPlayer = player;
	}
	
	/**
	 * Called once per frame; it draws and also advances the battle, so every timed step below
	 * counts calls to this method.
	 */
	public final void render() {
		// stateTime wraps at 100, so every wait below compares against a threshold smaller than
		// 100 and is reset to 0 by the state it hands over to.
		stateTime = (stateTime + 1) % 100;
		
		// The battle pause and the battle animation skip the map.
		if (state != 6 && state != 7) drawMap();
		
		// States: 0 camera pan, 1 free cursor, 2 turn banner, 3 menu or unit info, 4 moving an
		// ally, 5 enemy selection, 6 battle pause, 7 battle animation, 8 enemy walking, 9
		// formation choice, 10 player attack slide, 11 casualties, 12 round result, 13 retreat.
		switch (state) {
		case 0: // overviews
			drawUnits(true);
			// When playerTurn is true, the pan runs from the active enemy to the active ally, and
			// the other way round on the enemy's turn.
			panToActiveSide(playerTurn);
			break;
		case 1:
			// Units stand still here; only the cursor blinks, and scrollMap applies any direction
			// set by onKey.
			drawUnits(false);
			drawCursor();
			scrollMap();
			break;
		case 2:
		case 12:
			drawUnits(true);
			String message = null;
			
			// State 12 shares the unit drawing with the banner but shows the round outcome and
			// leaves through finishTurn after 20 frames.
			if (state == 12) {
				if (lastRoundWon) {
					message = view.gameData.battleTexts[8];
					// When autoAttackLeft is set, the win message also names the target city,
					// which cities holds at targetCity - 1.
					if (autoAttackLeft) message += view.gameData.battleTexts[16] + view.cityScene.cities[view.cityScene.targetCity - 1].name;
				}
				else {
					message = view.gameData.battleTexts[9];
					if (autoAttackRight) message += view.cityScene.cities[view.cityScene.targetCity - 1].name + view.gameData.battleTexts[17];
				}
				view.cityScene.drawMessage(message, false);
				if (stateTime > 20) finishTurn();
				break;
			}
			
			// turn banner
			if (playerTurn) message = view.gameData.battleTexts[10]; 
			else message = view.gameData.battleTexts[11];
			
			// An empty box behind the banner; the text is drawn dark on every third frame, so it
			// flashes.
			view.drawBoxTextCentered(null, 0, screenHeight/2 - 10, screenWidth, 20);
			if (stateTime%3 == 1) view.graphics.setColor(0x444444);
			else view.graphics.setColor(0xffffff);
			view.graphics.setFont(view.smallFont);
			// Centers by assuming 12 pixels per character: a 4-character message starts 24 pixels
			// left of the screen center.
			view.graphics.drawString(message, screenWidth/2 - (message.length()/2)*12, screenHeight/2 - 6, 0);
			
			// The banner lasts 8 frames before the turn really starts.
			if (stateTime > 7) {
				stateTime = 0;
				if (playerTurn) {
					// If the last active ally died, the first living row becomes active before the
					// cursor is placed on it.
					if (allies[allyIndex][4] == 1) {
						for (int i=0; i<allies.length; i++) {
							if (allies[i][4] == 0) {
								allyIndex = i;
								break;
							}
						}
					}
					
					setCursor(allies[allyIndex][0], allies[allyIndex][1]);
					
					// turnCount only counts the player's turns.
					turnCount++;
					// Six points per ally row, dead rows included, since allies.length counts
					// every row: 3 rows give 18 points.
					actionPoints = 6 * allies.length;
					state = 1; // select by cursor
				}
				else {
					// Clearing the flags lets findNextEnemy hand out each living enemy once in
					// this turn.
					for (int i=0; i<enemyMoved.length; i++) {
						enemyMoved[i] = false;
					}
					
					actionPoints = 6 * enemies.length;
					state = 5; // compute enemy commands
				}
			}
			break;
		case 3:
			// The unit under the cursor is left out here because showUnitInfo draws it again over
			// the info panel.
			drawUnitsExceptCursor();
			drawMenu(unitIdAtCursor());
			break;
		case 4:
			drawUnitsExceptCursor();
			drawCursor();
			// Order matters: scrollMap reads the costs computed this frame, and they are zeroed
			// afterwards so state 3 and later frames start clean.
			computeNeighborCosts();
			drawCursorMoves();
			drawTurnStatus();
			scrollMap();
			for (int i=0; i<neighborCosts.length; i++) neighborCosts[i] = 0;
			break;
		case 5: // for enemy commands
			drawUnits(true);
			// Waits a few frames between enemies so each selection can be seen.
			if (stateTime > 3) selectNextEnemy();
			break;
		case 6: // pause for battle
			// Lasts one frame without map or units; zeroing stateTime makes the animation start
			// from its first frame.
			stateTime = 0;
			state = 7;
			break;
		case 7: // the battle
			drawBattleAnimation();
			break;
		case 8:
			// Allies are drawn still; the enemy under the cursor is skipped because
			// moveEnemyAlongPath draws the walking enemy there itself.
			for (int i=0; i<allies.length; i++) {
				if (allies[i][4] == 0) {
					drawUnitSprite(allies[i][0] - cameraX, allies[i][1] - cameraY, view.cityScene.generals[allies[i][2]].unit.kind, false, allies[i][3]);
				}
			}
			for (int i=0; i<enemies.length; i++) {
				if (enemies[i][4] == 0) {
					if (! (enemies[i][0] == cursorX && enemies[i][1] == cursorY)) {
						drawUnitSprite(enemies[i][0] - cameraX, enemies[i][1] - cameraY, view.cityScene.generals[enemies[i][2]].unit.kind, true, enemies[i][3]);
					}
				}
			}
			moveEnemyAlongPath();
			break;
		case 9:
		case 10:
			drawUnits(false);
			
			// Holds three characters per formation, so formation 2 shows characters 6 to 8.
			String formations = view.gameData.battleTexts[12];
			view.graphics.setColor(0);
			view.graphics.drawString("左右键选择阵型", 0, screenHeight - 40, 0);
			
			view.drawBoxText(formations.substring(formationIndex * 3, formationIndex * 3 + 3), 0, screenHeight - 20, screenWidth, 15);
			
			if (state == 9) drawUnitInfo(enemies, targetIndex, false);
			
			// In state 4 the cursor sits on the moving ally, so the slide starts from that ally
			// toward the chosen enemy.
			if (state == 10) animateAttack(cursorX, cursorY, enemies[targetIndex][0], enemies[targetIndex][1]);

			break;
		case 11:
			// Units are matched to the killed entries by general index, column 2; those are drawn
			// blinking by drawDeadUnits instead.
			for (int i=0; i<allies.length; i++) {
				if (allies[i][4] == 0) {
					if (! (allies[i][2] == killed[0])) {
						drawUnitSprite(allies[i][0] - cameraX, allies[i][1] - cameraY, view.cityScene.generals[allies[i][2]].unit.kind, false, allies[i][3]);
					}
				}
			}
			for (int i=0; i<enemies.length; i++) {
				if (enemies[i][4] == 0) {
					if (! (enemies[i][2] == killed[1])) {
						drawUnitSprite(enemies[i][0] - cameraX, enemies[i][1] - cameraY, view.cityScene.generals[enemies[i][2]].unit.kind, false, enemies[i][3]);
					}
				}
			}
			if (killed != null) drawDeadUnits();
			if (stateTime > 10) {
				stateTime = 0;
				// Only after the 10-frame blink are the killed units flagged dead in column 4, and
				// then nextBattleStep decides what follows.
				if (killed[0] != -1) {
					for (int i=0; i<allies.length; i++) {
						if (allies[i][2] == killed[0]) {
							allies[i][4] = 1;
							break;
						}
					}
				}
				if (killed[1] != -1) {
					for (int i=0; i<enemies.length; i++) {
						if (enemies[i][2] == killed[1]) {
							enemies[i][4] = 1;
							break;
						}
					}
				}
				
				nextBattleStep();
			}
			break;
		case 13:
			// Retreat: the first message stays for 10 frames before the outcome for the player's
			// role is shown.
			if (stateTime < 10) {
				view.cityScene.drawMessage(view.gameData.battleTexts[14], false);
				break;
			}
			// The player is defending here; the message adds the target city's name only when
			// autoAttackRight is set.
			if (! initiatorIsPlayer) {
				if (stateTime < 20) {
					message = view.gameData.battleTexts[18];
					if (autoAttackRight) message += view.cityScene.cities[view.cityScene.targetCity - 1].name + view.gameData.battleTexts[17];

					view.cityScene.drawMessage(message, false);
				}
				else {
					finishTurn();
				}
			}
			else {
				// With no ally lost, or after 20 frames, control goes straight back to the city
				// scene.
				if (targetUnit == -1 || stateTime >= 20) {
					finishTurn();
					break;
				}
				
				// targetUnit is an ally row, so column 2 gives the lost general whose name is
				// shown.
				view.cityScene.drawMessage(view.cityScene.generals[allies[targetUnit][2]].name + view.gameData.battleTexts[15], false);
			}
			break;
		}
	}
	
	/**
	 * Allies are always drawn animated; enemies are animated only when the caller asks, as in the
	 * pan and the banner.
	 */
	private void drawUnits(boolean isEnemySelectable) {
		for (int i=0; i<allies.length; i++) {
			if (allies[i][4] == 0) {
				drawUnitSprite(allies[i][0] - cameraX, allies[i][1] - cameraY, view.cityScene.generals[allies[i][2]].unit.kind, true, allies[i][3]);
			}
		}
		for (int i=0; i<enemies.length; i++) {
			if (enemies[i][4] == 0) {
				drawUnitSprite(enemies[i][0] - cameraX, enemies[i][1] - cameraY, view.cityScene.generals[enemies[i][2]].unit.kind, isEnemySelectable, enemies[i][3]);
			}
		}
	}
	
	/**
	 * Draws every living unit still, except the one at the cursor cell, which drawCursor or
	 * showUnitInfo draws on its own.
	 */
	private void drawUnitsExceptCursor() {
		for (int i=0; i<allies.length; i++) {
			if (allies[i][4] == 0) {
				if (! (allies[i][0] == cursorX && allies[i][1] == cursorY)) {
					drawUnitSprite(allies[i][0] - cameraX, allies[i][1] - cameraY, view.cityScene.generals[allies[i][2]].unit.kind, false, allies[i][3]);
				}
			}
		}
		for (int i=0; i<enemies.length; i++) {
			if (enemies[i][4] == 0) {
				if (! (enemies[i][0] == cursorX && enemies[i][1] == cursorY)) {
					drawUnitSprite(enemies[i][0] - cameraX, enemies[i][1] - cameraY, view.cityScene.generals[enemies[i][2]].unit.kind, false, enemies[i][3]);
				}
			}
		}
	}
	
	/**
	 * Hands the outcome to the city scene and switches back to it; the city owner changes, and the
	 * surviving attackers move into the city, only when the attacker wins an assault on it.
	 */
	private void finishTurn() {
		// Restarts the city scene's timer so its next state begins its own waits from zero.
		view.cityScene.stateTime = 0;
		if (initiatorIsPlayer) { // player as the attacker
			if (lastRoundWon && autoAttackLeft) {
				// The city list is 1-based through targetCity, hence the - 1.
				view.cityScene.cities[view.cityScene.targetCity - 1].owner = view.cityScene.playerFaction;
				for (int i=0; i<allies.length; i++) {
					if (allies[i][4] == 0) {
						// Surviving allies move into the city of the first enemy general.
						view.cityScene.generals[allies[i][2]].cityId = view.cityScene.generals[enemies[0][2]].cityId;
					}
				}
			}
			view.cityScene.state = 1; // back to running game
			// The available list is reloaded for the current city only while the city scene still
			// has actions left.
			if (view.cityScene.actionsLeft != 0) view.cityScene.loadAvailable(view.cityScene.currentCity);
		}
		else { // enemy as the attacker
			if (autoAttackRight) {
				if (! lastRoundWon) {
					// The target city takes the owner of currentCity, the city the enemy attacked
					// from.
					view.cityScene.cities[view.cityScene.targetCity - 1].owner = view.cityScene.cities[view.cityScene.currentCity - 1].owner;
					for (int i=0; i<enemies.length; i++) {
						if (enemies[i][4] == 0) {
							// Surviving enemies move into the city of the first ally general.
							view.cityScene.generals[enemies[i][2]].cityId = view.cityScene.generals[allies[0][2]].cityId;
						}
					}
				}
			}
			else view.cityScene.loadAvailable(view.cityScene.targetCity);
			view.cityScene.state = 14;
		}
		// Swaps screens through the loading screen, from this battle to cityScene.
		view.loadingScreen.start(this, view.cityScene, true);
	}
	
	// restores the allies' troops; returns the index of a lost ally or -1
	private byte chooseCounterAttacker() {
		int ableUnits = 0;
		for (int i=0; i<allies.length; i++) {
			if (allies[i][4] == 0) {
				ableUnits++;
				view.cityScene.generals[allies[i][2]].unit.troops = 100;
			}
		}
		
		if (! initiatorIsPlayer) {
			// the defenders who flee serve nobody
			for (int i=0; i<allies.length; i++) {
				if (allies[i][4] == 0) view.cityScene.generals[allies[i][2]].faction = -1;
			}
			return -1;
		}
		
		// index counts living units, so it is turned into the row of that living ally.
		int index = view.randomInt(0, ableUnits - 1);
		for (int i=0, living=0; i<allies.length; i++) {
			// living is compared before it is incremented: with row 0 dead and rows 1 and 2 alive,
			// index 1 matches at row 2.
			if (allies[i][4] == 0 && living++ == index) {
				index = i;
				break;
			}
		}
		if (ableUnits > 1 && view.randomInt(0, 2) == 0) { // one time out of three
			view.cityScene.generals[allies[index][2]].faction = -1;
			return (byte) index;
		}
		return -1;
	}
	
	/**
	 * A killed ally blinks on even frames with its name in the bottom box; a killed enemy blinks
	 * with its name in the top box, drawn over an empty box.
	 */
	private void drawDeadUnits() {
		if (killed[0] != -1) {
			for (int i=0; i<allies.length; i++) {
				if (allies[i][4] == 0) {
					if (allies[i][2] == killed[0]) {
						if (stateTime%2 == 0) drawUnitSprite(allies[i][0] - cameraX, allies[i][1] - cameraY, view.cityScene.generals[allies[i][2]].unit.kind, true, allies[i][3]);
					}
				}
			}
			
			view.drawBoxText(view.cityScene.generals[killed[0]].name + view.gameData.battleTexts[0], 0, screenHeight - 20, screenWidth, 15);
		}
		
		if (killed[1] != -1) {
			for (int i=0; i<enemies.length; i++) {
				if (enemies[i][4] == 0) {
					if (enemies[i][2] == killed[1]) {
						if (stateTime%2 == 0) drawUnitSprite(enemies[i][0] - cameraX, enemies[i][1] - cameraY, view.cityScene.generals[enemies[i][2]].unit.kind, true, enemies[i][3]);
					}
				}
			}

			view.drawBoxText(null, 0, 0, screenWidth, 15);
			view.drawBoxText(view.cityScene.generals[killed[1]].name + view.gameData.battleTexts[0], 0, 0, screenWidth, 15);
		}
	}
	
	/**
	 * Timeline by stateTime: figures approach with animStep equal to stateTime, and on the first
	 * pass the approach is held at 5 until frame 11, when the clock drops back to 5. Hit figures
	 * start falling after 14, the loss texts appear after 17, and the scene ends after 33.
	 */
	private void drawBattleAnimation() {
		// 以时间为线索
		animStep = stateTime;
		view.graphics.setColor(0);
		view.graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		if (stateTime > 17) {
			view.drawBoxText(null, 0, 0, screenWidth, 15);
			// The top line shows the right side's loss and the bottom line the left side's; both
			// are damage values times 100.
			view.drawBoxText(view.gameData.battleTexts[1] + damage[1]*100 + view.gameData.battleTexts[3], 0, 1, screenWidth, 15);
			view.drawBoxText(view.gameData.battleTexts[2] + damage[0]*100 + view.gameData.battleTexts[3], 0, screenHeight - 20, screenWidth, 15);
		}
		if (stateTime > 33) {
			stateTime = 0;
			// Any casualty goes through state 11 first, which blinks the dead and marks them
			// before calling nextBattleStep.
			if (killed[0] != -1 || killed[1] != -1) {
				state = 11; // enter busting at the same screen
				return;
			}
			nextBattleStep();
			return;
		}
		
		if (! introDone) {
			// At frame 11 the clock is wound back to 5 and introDone is set, so the approach
			// continues 6, 7 and so on instead of jumping.
			if (stateTime > 10) {
				stateTime = 5;
				animStep = 5;
				introDone = true;
			}
			else if (stateTime > 4) {
				animStep = 5;
			}
		}
		
		// One animTime tick per frame. The vertical step 4 - animTime²/50 is positive up to
		// animTime 14 (1 at 14), so figures rise, and from 16 on it is negative, so they drop.
		if(stateTime > 14) animTime++;
		for (int i=9; i>=0; i--) {
			if (stateTime > 14) {
				// Every fifth frame the falling figures are skipped, which makes them flicker.
				if (stateTime%5 == 0) continue;
				if (leftHitFlags[i]) {
					// The fall starts from the figure's formation spot at this moment, taken once;
					// 0 marks a position not yet taken.
					if (leftX[i] == 0) leftX[i] = animStep * animStep/4 + leftOffsets[i]*5;
					if (leftY[i] == 0) leftY[i] = 50 + i*10;
					
					leftX[i] -= animTime/5;
					leftY[i] -= 4 - (animTime * animTime)/50;
					view.drawImageRegion(leftX[i], leftY[i], 24, 24, 0, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
				}
				if (rightHitFlags[i]) {
					if (rightX[i] == 0) rightX[i] = screenWidth - 20 - rightOffsets[i]*5 - animStep * animStep/7;
					if (rightY[i] == 0) rightY[i] = 50 + i*10;
					
					rightX[i] += animTime/5;
					rightY[i] -= 4 - (animTime * animTime)/50;
					view.drawImageRegion(rightX[i], rightY[i], 24, 24, 26*24, 0, view.startScreen.imgFrame3);
				}				
			}
		}
		for (int i=0; i<10; i++) {
			if (stateTime > 14) {
				// The sprite cell changes every two frames, which gives a two-cell walk cycle;
				// after frame 14 the hit figures are left out here because the loop above draws
				// them falling.
				if ((stateTime/2)%2 == 0) {
					// Ally sprites are drawn from the mirrored cells (26 - kind) flipped
					// horizontally; enemy sprites use kind directly.
					if (! leftHitFlags[i] && leftOffsets[i] != -1) view.drawImageRegion(animStep * animStep/4 + leftOffsets[i]*5, 50 + i*10, 24, 24, (26 - view.cityScene.generals[leftUnit].unit.kind)*24, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
					// The right side moves left by animStep²/7: at animStep 14 with offset 0 it
					// stands at screenWidth - 48.
					if (! rightHitFlags[i] && rightOffsets[i] != -1) view.drawImageRegion(screenWidth - 20 - rightOffsets[i]*5 - animStep * animStep/7, 50 + i*10, 24, 24, view.cityScene.generals[rightUnit].unit.kind*24, 0, view.startScreen.imgFrame3);
				}
				else {
					if (! leftHitFlags[i] && leftOffsets[i] != -1) view.drawImageRegion(animStep * animStep/4 + leftOffsets[i]*5, 50 + i*10, 24, 24, (25 - view.cityScene.generals[leftUnit].unit.kind)*24, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
					if (! rightHitFlags[i] && rightOffsets[i] != -1) view.drawImageRegion(screenWidth - 20 - rightOffsets[i]*5 - animStep * animStep/7, 50 + i*10, 24, 24, (view.cityScene.generals[rightUnit].unit.kind + 1)*24, 0, view.startScreen.imgFrame3);
				}
			}
			else {
				if ((stateTime/2)%2 == 0) {
					// Before frame 14 every placed figure is drawn, hit or not; the left side
					// moves right by animStep²/4 plus five pixels per offset unit, so animStep 10
					// with offset 8 gives x = 65.
					if (leftOffsets[i] != -1) view.drawImageRegion(animStep * animStep/4 + leftOffsets[i]*5, 50 + i*10, 24, 24, (26 - view.cityScene.generals[leftUnit].unit.kind)*24, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
					if (rightOffsets[i] != -1) view.drawImageRegion(screenWidth - 20 - rightOffsets[i]*5 - animStep * animStep/7, 50 + i*10, 24, 24, view.cityScene.generals[rightUnit].unit.kind*24, 0, view.startScreen.imgFrame3);
				}
				else {
					if (leftOffsets[i] != -1) view.drawImageRegion(animStep * animStep/4 + leftOffsets[i]*5, 50 + i*10, 24, 24, (25 - view.cityScene.generals[leftUnit].unit.kind)*24, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
					if (rightOffsets[i] != -1) view.drawImageRegion(screenWidth - 20 - rightOffsets[i]*5 - animStep * animStep/7, 50 + i*10, 24, 24, (view.cityScene.generals[rightUnit].unit.kind + 1)*24, 0, view.startScreen.imgFrame3);
				}	
			}
		}
	}
	
	/**
	 * Checks in a fixed order: allies wiped out (round lost), enemies wiped out (round won), then
	 * the side's action points, and only then continues the same turn. allyCount and enemyCount
	 * hold the first living row, not a count.
	 */
	private void nextBattleStep() {
		int allyCount = -1;
		for (int a=0; a<allies.length; a++) {
			if (allies[a][4] == 0) {
				allyCount = a;
				break;
			}
		}
		if (allyCount == -1) {
			lastRoundWon = false;
			state = 12; // round winner displays
			return;
		}
		
		int enemyCount = -1;
		for (int e=0; e<enemies.length; e++) {
			if (enemies[e][4] == 0) {
				enemyCount = e;
				break;
			}
		}
		if (enemyCount == -1) { // the enemy is defeated by you
			lastRoundWon = true;
			state = 12; // round winner displays
			return;
		}
		
		// next action follows
		if (playerTurn) {
			// An empty pool ends the player's turn; state 0 then pans toward the enemy side.
			if (actionPoints <= 0) {
				playerTurn = false;
				stateTime = 0;
				state = 0;
				return;
			}
			
			// If the active ally died in the fight, control passes to the first living ally.
			if (allies[allyIndex][4] == 1) {
				// active unit died
				int next = 0;
				for (int i=0; i<allies.length; i++) {
					if (allies[i][4] == 0) {
						next = i;
						break;
					}
				}
				if (next == allyIndex) {
					lastRoundWon = false;
					state = 12; // round winner displays
					return;
				}
				allyIndex = next;
			}
			
			setCursor(allies[allyIndex][0], allies[allyIndex][1]);
			
			state = 1; // select by cursor
		}
		else {
			// An empty pool ends the enemy turn; otherwise state 5 lets the next unmoved enemy
			// act.
			if (actionPoints <= 0) {
				playerTurn = true;
				stateTime = 0;
				state = 0;
				return;
			}
			
			stateTime = 0;
			state = 5; // choose next active enemy
		}
	}
	
	// available cursor moves
	private void computeNeighborCosts() {
		// Pixels are turned into cells by dividing by 24. At a map edge the cursor's own tile cost
		// stands in for the missing neighbour; scrollMap's bounds checks stop that move anyway.
		// Cursor (48, 24) reads its up cost from tiles[0][2].
		if (cursorY/24 == 0) neighborCosts[0] = tiles[0][cursorX/24].cost; // up
		else neighborCosts[0] = tiles[cursorY/24 - 1][cursorX/24].cost;
		
		if (cursorY/24 == tiles.length - 1) neighborCosts[1] = tiles[cursorY/24][cursorX/24].cost; // down
		else neighborCosts[1] = tiles[cursorY/24 + 1][cursorX/24].cost;
		
		if (cursorX/24 == 0) neighborCosts[2] = tiles[cursorY/24][0].cost; // left
		else neighborCosts[2] = tiles[cursorY/24][cursorX/24 - 1].cost;
		
		if (cursorX/24 == tiles[0].length - 1) neighborCosts[3] = tiles[cursorY/24][cursorX/24].cost; // right
		else neighborCosts[3] = tiles[cursorY/24][cursorX/24 + 1].cost;
		
		// The ally at the cursor, the one being moved, is skipped. A living ally in a neighbouring
		// cell marks that direction -1, so the move is refused.
		for (int i=0; i<allies.length; i++) {
			if (allies[i][4] == 0) {
				if (allies[i][0] != cursorX || allies[i][1] != cursorY) {
					if (allies[i][1] == cursorY - 24 && allies[i][0] == cursorX) neighborCosts[0] = -1; // up
					else if (allies[i][1] == cursorY + 24 && allies[i][0] == cursorX) neighborCosts[1] = -1; // down
					else if (allies[i][0] == cursorX - 24 && allies[i][1] == cursorY) neighborCosts[2] = -1; // left
					else if (allies[i][0] == cursorX + 24 && allies[i][1] == cursorY) neighborCosts[3] = -1; // right
				}
			}
		}
		// A living enemy in a neighbouring cell marks that direction -2, which scrollMap and
		// drawCursorMoves treat as an attack.
		for (int i=0; i<enemies.length; i++) {
			if (enemies[i][4] == 0) {
				if (enemies[i][1] == cursorY - 24 && enemies[i][0] == cursorX) neighborCosts[0] = -2; // up
				else if (enemies[i][1] == cursorY + 24 && enemies[i][0] == cursorX) neighborCosts[1] = -2; // down
				else if (enemies[i][0] == cursorX - 24 && enemies[i][1] == cursorY) neighborCosts[2] = -2; // left
				else if (enemies[i][0] == cursorX + 24 && enemies[i][1] == cursorY) neighborCosts[3] = -2; // right
			}
		}
	}
	
	// followed along path[]
	private void moveEnemyAlongPath() {
		if (stateTime/3 < path.length - 1) {
			enemies[enemyIndex][0] = path[stateTime/3][0];
			enemies[enemyIndex][1] = path[stateTime/3][1];
			// The cursor and camera follow the walking enemy, which render relies on when it skips
			// the unit at the cursor.
			setCursor(enemies[enemyIndex][0], enemies[enemyIndex][1]);
			
			drawUnitSprite(enemies[enemyIndex][0] - cameraX, enemies[enemyIndex][1] - cameraY, view.cityScene.generals[enemies[enemyIndex][2]].unit.kind, true, enemies[enemyIndex][3]);
		}
		else {
			drawUnitSprite(enemies[enemyIndex][0] - cameraX, enemies[enemyIndex][1] - cameraY, view.cityScene.generals[enemies[enemyIndex][2]].unit.kind, true, enemies[enemyIndex][3]);
			
			// attack from the last step towards the target
			animateAttack(path[path.length - 2][0], path[path.length - 2][1], path[path.length - 1][0], path[path.length - 1][1]);
		}
	}
	
	/**
	 * Returns {troops lost by the defender, troops lost by the attacker} in hundreds. Each value
	 * is the side's troops in hundreds times its unit defense (plus a kind bonus for the
	 * attacker), plus the formation bonus, the gap between attack and defense levels times 100,
	 * twice the attack minus the other's defense, and a random -1..coef (or -coef..1) times 100;
	 * the total is divided by 100 and floored at 0.
	 */
	private byte[] computeDamage(byte attacker, byte defender) {
		byte[] results = new byte[2];
		
		byte attackBonus = 0;
		int formationBonus = 0, attackAttack = 0, attackDefense = 0, defenseAttack = 0, defenseDefense = 0;
		
		// The kind bonus applies only to these two pairs: kind 20 against 22 and kind 22 against
		// 24.
		switch (view.cityScene.generals[attacker].unit.kind) {
		case 20:
			if (view.cityScene.generals[defender].unit.kind == 22) {
				attackBonus = view.cityScene.generals[attacker].unit.bonus;
			}
			break;
		case 22:
			if (view.cityScene.generals[defender].unit.kind == 24) {
				attackBonus = view.cityScene.generals[attacker].unit.bonus;
			}
			break;
		}
		
		// On the enemy's turn this is the value left by the previous startBattle, because
		// startBattle sets defenderFormation only after this call; -1 matches no case and leaves
		// the bonus at 0.
		byte formation;
		if (playerTurn) formation = formationIndex;
		else formation = defenderFormation;
		
		switch (formation) {
		case 0:
			formationBonus = 0;
			break;
		case 1:
			formationBonus = 150;
			break;
		case 2:
			formationBonus = 50;
			break;
		case 3:
			formationBonus = 200;
			break;
		}
		
		// levels from the generals' attack and defense
		if (view.cityScene.generals[attacker].attack == 99) attackAttack = 5;
		else if (view.cityScene.generals[attacker].attack > 94) attackAttack = 2;
		else if (view.cityScene.generals[attacker].attack > 89) attackAttack = 1;
		if (view.cityScene.generals[defender].attack == 99) defenseAttack = 4;
		else if (view.cityScene.generals[defender].attack > 94) defenseAttack = 2;
		else if (view.cityScene.generals[defender].attack > 89) defenseAttack = 1;
		if (view.cityScene.generals[attacker].defense == 99) attackDefense = 3;
		else if (view.cityScene.generals[attacker].defense > 94) attackDefense = 2;
		else if (view.cityScene.generals[attacker].defense > 89) attackDefense = 1;
		if (view.cityScene.generals[defender].defense == 99) defenseDefense = 3;
		else if (view.cityScene.generals[defender].defense > 94) defenseDefense = 2;
		else if (view.cityScene.generals[defender].defense > 89) defenseDefense = 1;
		
		// Below 300 troops the random term widens to -1..3 for the defender's loss and -3..1 for
		// the attacker's loss.
		int coef = 1;
		if (view.cityScene.generals[attacker].unit.troops < 300) coef = 3;
		
		// for attacker
		results[0] = (byte) ((view.cityScene.generals[attacker].unit.troops/100 *
				(view.cityScene.generals[attacker].unit.defense + attackBonus)
				+ formationBonus + ((attackAttack - defenseDefense)*100)
				+ view.cityScene.generals[attacker].attack*2 - view.cityScene.generals[defender].defense*2 + view.randomInt(-1, coef)*100
				) / 100);
		if (results[0] < 0) results[0] = 0;
		
		// for defender
		results[1] = (byte) ((view.cityScene.generals[defender].unit.troops/100 *
				(view.cityScene.generals[defender].unit.defense)
				+ (formationBonus - 100) + ((defenseAttack - attackDefense)*100)
				+ view.cityScene.generals[defender].attack*2 - view.cityScene.generals[attacker].defense*2 + view.randomInt(-coef, 1)*100
				) / 100);
		if (results[1] < 0) results[1] = 0;
		
		return results;
	}
	
	/**
	 * Works on general indices. It applies the losses to cityScene, records casualties and
	 * prepares every array drawBattleAnimation reads; animateAttack calls it just before it moves
	 * to state 6.
	 */
	private void startBattle(byte attacker, byte defender) {
		byte[] results = computeDamage(attacker, defender);
		
		damage = new byte[2];
		killed = new byte[2];
		for (int i=0; i<killed.length; i++) killed[i] = -1;
		
		// the ally is always on the left side
		byte troopsLeft, troopsRight;
		if (playerTurn) {
			leftUnit = attacker;
			rightUnit = defender;
			// Troops are read before the losses are subtracted below, so the figures show the
			// strength before the fight.
			troopsLeft = (byte) (view.cityScene.generals[attacker].unit.troops/100);
			troopsRight = (byte) (view.cityScene.generals[defender].unit.troops/100);
			// The ally attacks on the player's turn, so its loss is results[1]; each shown loss is
			// capped at the troops that side had.
			if (results[1] > troopsLeft) damage[0] = troopsLeft;
			else damage[0] = results[1];
			
			if (results[0] > troopsRight) damage[1] = troopsRight;
			else damage[1] = results[0];
		}
		else {
			leftUnit = defender;
			rightUnit = attacker;
			damage[0] = results[0];
			damage[1] = results[1];
			
			troopsLeft = (byte) (view.cityScene.generals[defender].unit.troops/100);
			troopsRight = (byte) (view.cityScene.generals[attacker].unit.troops/100);
			if (results[0] > troopsLeft) damage[0] = troopsLeft;
			else damage[0] = results[0];
			
			if (results[1] > troopsRight) damage[1] = troopsRight;
			else damage[1] = results[1];
		}
		
		// Troops drop by the uncapped results: an ally with 300 troops and results[1] = 4 shows
		// 300 lost but ends at -100.
		view.cityScene.generals[attacker].unit.troops -= results[1] * 100;
		view.cityScene.generals[defender].unit.troops -= results[0] * 100;
		
		// A side at 0 or below gets 100 troops back, loses its faction and is listed in killed by
		// general index for state 11.
		if (view.cityScene.generals[leftUnit].unit.troops <= 0) {
			view.cityScene.generals[leftUnit].unit.troops = 100;
			view.cityScene.generals[leftUnit].faction = -1; // dead
			killed[0] = leftUnit;
		}
		if (view.cityScene.generals[rightUnit].unit.troops <= 0) {
			view.cityScene.generals[rightUnit].unit.troops = 100;
			view.cityScene.generals[rightUnit].faction = -1; // dead
			killed[1] = rightUnit;
		} 
		
		// initialize battle parameters
		leftX = new int[10];
		rightX = new int[10];
		leftY = new int[10];
		rightY = new int[10];
		
		animTime = 0;
		leftHits = 0;
		rightHits = 0;
		stateTime = 0;
		introDone = false;
		animStep = 0;
		
		leftHitFlags = new boolean[10];
		rightHitFlags = new boolean[10];
		leftHits = 0;
		rightHits = 0;
		leftOffsets = new int[10]; // per animation
		rightOffsets = new int[10];
		for (int i=0; i<leftOffsets.length; i++) {
			leftOffsets[i] = -1; // for troops less than 10
			rightOffsets[i] = -1;
		}
		
		// left
		int placed = 0;
		int offset;
		// Keeps drawing random rows until troopsLeft distinct rows hold a figure, so it ends only
		// when troopsLeft is between 0 and 10.
		while (placed != troopsLeft) {
			offset = view.randomInt(0, 9);
			if (leftOffsets[offset] == -1) {
				
				// The left side always uses the player's chosen formation. Shapes: 0 cycles
				// offsets 2, 8, 0, 6 down the rows; 1 runs 8 down to 0 at row 4 and back out to
				// 10; 2 slopes 0 to 18; 3 runs 0 out to 8 at rows 4 and 5 and back to 0.
				switch (formationIndex) {
				case 0:
					if (offset%4 == 0) leftOffsets[offset] = 2;
					else if (offset%4 == 1) leftOffsets[offset] = 8;
					else if (offset%4 == 2) leftOffsets[offset] = 0;
					else if (offset%4 == 3) leftOffsets[offset] = 6;
					break;
				case 1:
					if (offset < 5) {
						leftOffsets[offset] = (4 - offset)*2;
					}
					else {
						leftOffsets[offset] = (offset-4)*2;
					}
					break;
				case 2:
					leftOffsets[offset] = offset*2;
					break;
				case 3:
					if (offset < 5) {
						leftOffsets[offset] = offset*2;
					}
					else {
						leftOffsets[offset] = (9-offset)*2;
					}
					break;
				}
				
				placed++;
			}
		}
		// right
		placed = 0;
		// The enemy formation is drawn at random on the first placed figure, so it stays -1 when
		// the right side has no figures.
		defenderFormation = -1;
		while (placed != troopsRight) {
			offset = view.randomInt(0, 9);
			if (rightOffsets[offset] == -1) {
				if (defenderFormation == -1) defenderFormation = (byte) view.randomInt(0, 3);
				
				switch (defenderFormation) {
				case 0:
					if (offset%4 == 0) rightOffsets[offset] = 2;
					else if (offset%4 == 1) rightOffsets[offset] = 8;
					else if (offset%4 == 2) rightOffsets[offset] = 0;
					else if (offset%4 == 3) rightOffsets[offset] = 6;
					break;
				case 1:
					if (offset < 5) {
						rightOffsets[offset] = (4 - offset)*2;
					}
					else {
						rightOffsets[offset] = (offset-4)*2;
					}
					break;
				case 2:
					rightOffsets[offset] = offset*2;
					break;
				case 3:
					if (offset < 5) {
						rightOffsets[offset] = offset*2;
					}
					else {
						rightOffsets[offset] = (9-offset)*2;
					}
					break;
				}
				
				placed++;
			}
		}
		
		// Marks damage[0] distinct placed figures as hit; damage never exceeds the figures placed,
		// so this loop ends.
		while (leftHits != damage[0]) {
			offset = view.randomInt(0, 9);
			if (! leftHitFlags[offset] && leftOffsets[offset] != -1) {
				leftHitFlags[offset] = true;
				leftHits++;
			}
		}
		while (rightHits != damage[1]) {
			offset = view.randomInt(0, 9);
			if (! rightHitFlags[offset] && rightOffsets[offset] != -1) {
				rightHitFlags[offset] = true;
				rightHits++;
			}
		}
		return;
	}
	
	// enemy's turn, return -1 to end turn
	private int findNextEnemy() {
		// Returns the first living enemy not yet used this turn and marks it used; -1 once all
		// have acted.
		int next = -1;
		for (int i=0; i<enemies.length; i++) {
			if (enemies[i][4] == 0 && ! enemyMoved[i]) {
				next = i;
				enemyMoved[i] = true;
				break;
			}
		}
		
		return next;
	}
	/**
	 * With a target, the enemy walks toward it in state 8. Without one, it is only marked as moved
	 * and state 5 tries the next enemy after the delay. With no enemy left, the player's turn
	 * begins.
	 */
	private void selectNextEnemy() {
		int next;
		if ((next = findNextEnemy()) != -1) {
			enemyIndex = next;
			setCursor(enemies[enemyIndex][0], enemies[enemyIndex][1]);
			
			byte defender;
			if ((defender = chooseEnemyTarget()) != -1) {
				for (int i=0; i<allies.length; i++) {
					if (allies[i][4] == 0) {
						if (allies[i][2] == defender) {
							targetIndex = (byte) i;
							break;
						}
					}
				}
				stateTime = 0;
				canReach(defender); // rebuilds path[] towards the chosen target
				// The walk covers every path entry except the start and the target cell: 4 entries
				// cost 2 points.
				actionPoints -= path.length - 2;
				state = 8; // move along path[]
				return;
			}
			stateTime = 0;
		}
		else {
			stateTime = 0;
			playerTurn = true;
			state = 0;
			return;
		}
	}

	/**
	 * Checks living units only, so a dead unit's last cell counts as free.
	 */
	private boolean isOccupied(int x, int y) {
		for (int i=0; i<allies.length; i++) {
			if (allies[i][4] == 0 && allies[i][0] == x && allies[i][1] == y) return true;
		}
		for (int i=0; i<enemies.length; i++) {
			if (enemies[i][4] == 0 && enemies[i][0] == x && enemies[i][1] == y) return true;
		}
		
		return false;
	}
	
	/**
	 * Builds path the same way as buildPath, from the active enemy to the ally whose general index
	 * is unitId. It returns false as soon as an entry between start and target is taken by a
	 * living unit, leaving path unfinished.
	 */
	private boolean canReach(int unitId) {
		int i = 0;
		int allyId = 0;
		int enemyId = 0;
		for (i=0; i<allies.length; i++) {
			if (allies[i][4] == 0) {
				if (allies[i][2] == unitId) {
					allyId = i;
					break;
				}
			}
		}
		int manhattanDistance = Math.abs(enemies[enemyIndex][0] - allies[allyId][0])
				+ Math.abs(enemies[enemyIndex][1] - allies[allyId][1]);
		path = new int[manhattanDistance/24 + 1][2]; // path 从敌方看起
		path[0][0] = enemies[enemyIndex][0];
		path[0][1] = enemies[enemyIndex][1];
		
		int stepsOnX = 0;
		for (i=1; i<path.length; i++) {
			// True while the last entry lies in the target's column, that is, less than 24 pixels
			// away horizontally; only then do the vertical steps begin.
			if (Math.abs(path[i - 1][0] - allies[allyId][0])/24 == 0) { // on same x of defender
				path[i][0] = path[stepsOnX][0];
				if (enemies[enemyIndex][1] > allies[allyId][1]) path[i][1] = enemies[enemyIndex][1] - (i - stepsOnX)*24; // up
				else if (enemies[enemyIndex][1] < allies[allyId][1]) path[i][1] = enemies[enemyIndex][1] + (i - stepsOnX)*24; // down
				else if (enemies[enemyIndex][1] == allies[allyId][1]) path[i][1] = enemies[enemyIndex][1];
			}
			else {
				stepsOnX++;
				path[i][1] = enemies[enemyIndex][1];
				if (enemies[enemyIndex][0] > allies[allyId][0]) path[i][0] = enemies[enemyIndex][0] - i*24; // left
				else path[i][0] = enemies[enemyIndex][0] + i*24; // right
			}
			
			if (i < path.length - 1) {
				if (isOccupied(path[i][0], path[i][1])) return false;
			}
		}
		return true;
	}
	
	// path from source to target, horizontal steps first
	private static int[][] buildPath(int sourceX, int sourceY, int targetX, int targetY) {
		int[][] path = null;
		int manhattanDistance = Math.abs(sourceX - targetX) + Math.abs(sourceY - targetY);
		path = new int[manhattanDistance/24 + 1][2];
		path[0][0] = sourceX;
		path[0][1] = sourceY;
		
		int stepsOnX = 0;
		for (int i=1; i<path.length; i++) {
			if (Math.abs(path[i - 1][0] - targetX)/24 == 0) { // on same x of target
				// path[stepsOnX] is the last sideways entry, so the column stays fixed while the
				// vertical offset counts only the vertical steps.
				path[i][0] = path[stepsOnX][0];
				if (sourceY > targetY) path[i][1] = sourceY - (i - stepsOnX)*24; // up
				else if (sourceY < targetY) path[i][1] = sourceY + (i - stepsOnX)*24; // down
				else if (sourceY == targetY) path[i][1] = sourceY;
			}
			else {
				stepsOnX++;
				path[i][1] = sourceY;
				if (sourceX > targetX) path[i][0] = sourceX - i*24; // left
				else path[i][0] = sourceX + i*24; // right
			}
		}
		return path;
	}
	
	// picks a reachable ally for the current enemy, -1 if none
	private byte chooseEnemyTarget() {
		byte[] defenders = new byte[]{-1, -1, -1, -1, -1};
		int defenderCount = 0; int cursor = 0;
		int enemiesLeft = 0;
		for (int i=0; i<enemies.length; i++) {
			if (enemies[i][4] == 0) enemiesLeft++;
		}
		int manhattanDistance = actionPoints/enemiesLeft + view.randomInt(-4, 4);
		int distance;
		
		for (int i=0; i<allies.length; i++) {
			if (allies[i][4] == 0) {
				distance = Math.abs(enemies[enemyIndex][0] - allies[i][0])/24 +
						Math.abs(enemies[enemyIndex][1] - allies[i][1])/24;
				
				if (distance < manhattanDistance) {
					if (canReach(allies[i][2])) {
						defenders[defenderCount] = (byte) allies[i][2];
						defenderCount++;
					}
				}
			}
		}
		
		if (defenderCount > 1) {
			for (int i=0; i<defenders.length; i++) {
				if (defenders[i] != -1) {
					if (view.cityScene.generals[defenders[i]].unit.troops <
							view.cityScene.generals[defenders[i + 1]].unit.troops) cursor = i;
					else cursor = i + 1;
					break;
				}
			}
		}
		else return defenders[0];

		return defenders[cursor];
	}
	
	/**
	 * Besides showing the turn number and remaining points, it ends the player's turn at once when
	 * the pool is empty, whatever state 4 was doing.
	 */
	private void drawTurnStatus() {
		if (actionPoints <= 0) {
			playerTurn = false;
			stateTime = 0;
			state = 0;
			return;
		}
		view.drawBoxText(view.gameData.battleTexts[4] + turnCount + view.gameData.battleTexts[5].substring(0, 1) +
				" 行动力" + actionPoints, 0, screenHeight - 20, screenWidth, 15);
	}
	
	/**
	 * Marks each neighbour the ally could enter with what it can pay, and each adjacent enemy when
	 * more than 4 points remain, matching the 5 points an attack costs; cells marked -1 or 0 get
	 * no mark.
	 */
	private void drawCursorMoves() {
		if (neighborCosts[0] > 0) {
			if (actionPoints >= neighborCosts[0]) view.drawImageRegion(cursorX - cameraX, cursorY - 24 - cameraY, 24, 24, 0, 0, view.startScreen.imgSelect);
		}
		else if (neighborCosts[0] == -2) {
			if (actionPoints > 4) view.drawImageRegion(cursorX - cameraX, cursorY - 24 - cameraY, 24, 24, 0, 0, view.startScreen.imgInterior3);
		}
		if (neighborCosts[1] > 0) {
			if (actionPoints >= neighborCosts[1]) view.drawImageRegion(cursorX - cameraX, cursorY + 24 - cameraY, 24, 24, 0, 0, view.startScreen.imgSelect);// down
		}
		else if (neighborCosts[1] == -2) {
			if (actionPoints > 4) view.drawImageRegion(cursorX - cameraX, cursorY + 24 - cameraY, 24, 24, 0, 0, view.startScreen.imgInterior3);
		}
		if (neighborCosts[2] > 0) {
			if (actionPoints >= neighborCosts[2]) view.drawImageRegion(cursorX - 24 - cameraX, cursorY - cameraY, 24, 24, 0, 0, view.startScreen.imgSelect);// left
		}
		else if (neighborCosts[2] == -2) {
			if (actionPoints > 4) view.drawImageRegion(cursorX - 24 - cameraX, cursorY - cameraY, 24, 24, 0, 0, view.startScreen.imgInterior3);
		}
		if (neighborCosts[3] > 0) {
			if (actionPoints >= neighborCosts[3]) view.drawImageRegion(cursorX + 24 - cameraX, cursorY - cameraY, 24, 24, 0, 0, view.startScreen.imgSelect);// right
		}
		else if (neighborCosts[3] == -2) {
			if (actionPoints > 4) view.drawImageRegion(cursorX + 24 - cameraX, cursorY - cameraY, 24, 24, 0, 0, view.startScreen.imgInterior3);
		}
	}
	
	/**
	 * unitId comes from unitIdAtCursor: 0 shows the command menu, 1 the ally's possible moves and
	 * info, 2 the info of the enemy under the cursor.
	 */
	private void drawMenu(int unitId) {
		switch (unitId) {
		case 0:
			view.graphics.setColor(0);
			view.graphics.fillRect(20, 0, screenWidth, 80);
			
			// command menu
			view.drawShadowText(null, screenWidth/2, -10);
	    	// The menu marker steps 20 pixels per menu row, the same spacing as the item texts
	    	// below.
	    	view.drawImageRegion((screenWidth/2) - 2, 4 + 20*menuCursor, view.startScreen.imgOrder.getWidth(), view.startScreen.imgOrder.getHeight(), 0, 0, view.startScreen.imgOrder);
	    	view.drawBoxText(view.gameData.battleTexts[4] + turnCount + view.gameData.battleTexts[5].substring(0, 1) +
					" 行动力" + actionPoints, 0, screenHeight - 20, screenWidth, 15);
	    	
			view.graphics.setColor(255, 255, 255);
			for (int i=0; i<view.gameData.menuItems.length; i++) {
				view.graphics.drawString(view.gameData.menuItems[i], screenWidth/2, 2 + 20*i, 0);
			}
			break;
		case 1:
			
			computeNeighborCosts();
			drawCursorMoves();
			for (int i=0; i<neighborCosts.length; i++) neighborCosts[i] = 0;
			
			// allyIndex was just set by unitIdAtCursor to the ally under the cursor.
			showUnitInfo(allies, allyIndex);
			break;
		case 2:
			int enemyId = 0;
			for (int i=0; i<enemies.length; i++) {
				if (enemies[i][4] == 0) {
					if (enemies[i][0] == cursorX && enemies[i][1] == cursorY) {
						enemyId = i;
						break;
					}
				}
			}
			showUnitInfo(enemies, enemyId);
			break;
		}
	}
	
	private void showUnitInfo(int[][] units, int index) {
		drawUnitSprite(units[index][0] - cameraX, units[index][1] - cameraY, view.cityScene.generals[units[index][2]].unit.kind, true, units[index][3]);
		
		view.drawBoxText(view.gameData.battleTexts[4] + turnCount + view.gameData.battleTexts[5].substring(0, 1) +
				" 行动力" + actionPoints, 0, screenHeight - 20, screenWidth, 15);
		drawUnitInfo(units, index, false);
	}
	
	/**
	 * Without smallShadow the panel sits at the left with text at x = 7; with it, both move to the
	 * screen's center. Name, attack, defense and troops are stacked 20 pixels apart.
	 */
	private void drawUnitInfo(int[][] units, int index, boolean smallShadow) {
		int cursor = screenWidth/2;
		int shift = screenWidth/2;
		if (! smallShadow) {
			cursor = -10;
			shift = 7;
		}
		
		view.drawShadowText(null, cursor, -10);
		
		view.graphics.drawString(view.cityScene.generals[units[index][2]].name, shift, 2, 0);
		view.graphics.drawString(view.gameData.battleTexts[6] + view.cityScene.generals[units[index][2]].attack, shift, 22, 0);
		view.graphics.drawString(view.gameData.battleTexts[7] + view.cityScene.generals[units[index][2]].defense, shift, 42, 0);
		view.graphics.drawString(view.cityScene.generals[units[index][2]].unit.troops + view.gameData.battleTexts[3], shift, 62, 0);
	}
	
	/**
	 * Draws only the cells inside the camera window, shifted by the camera's remainder: cameraX 30
	 * starts at column 1 drawn at x = -6. The local cursorX and cursorY hide the fields of the
	 * same name.
	 */
	private void drawMap() {
		int startCol = cameraX/24;
		int endCol = viewRight/24;
		
		int startRow = cameraY/24;
		int endRow = viewBottom/24;
		
		int cursorX = startCol*24 - cameraX, cursorY = startRow*24 - cameraY;
		for (int i=startRow; i<endRow; i++) {
			int tempX = cursorX;
			for (int j=startCol; j<endCol; j++) {
				view.drawImageRegion(tempX, cursorY, 24, 24, tiles[i][j].kind*24, 0, view.startScreen.imgFrame3);
				tempX += 24;
			}
			cursorY += 24;
		}
	}
	
	// walks the cursor from one side's active unit to the other's, then shows the turn banner
	private void panToActiveSide(boolean towardAllies) {
		int[][] route;
		if (! towardAllies) {
			route = buildPath(allies[allyIndex][0], allies[allyIndex][1], enemies[enemyIndex][0], enemies[enemyIndex][1]);
		}
		else {
			route = buildPath(enemies[enemyIndex][0], enemies[enemyIndex][1], allies[allyIndex][0], allies[allyIndex][1]);
		}
		if (stateTime < route.length) {
			setCursor(route[stateTime][0], route[stateTime][1]);
			return;
		}
		stateTime = 0;
		state = 2;
	}
	
	// side 0 is drawn mirrored, the unit blinks when animated
	private void drawUnitSprite(int x, int y, byte kind, boolean animated, int side) {
		switch (side) {
		case 0:
			switch (kind) {
			case 20:
				if (animated) {
					if (stateTime%4 != 1 && stateTime%4 != 2) {
						view.drawImageRegion(x, y, 24, 24, 120, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
						return;
					}
					view.drawImageRegion(x, y, 24, 24, 144, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
					return;
				}
				view.drawImageRegion(x, y, 24, 24, 144, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
				return;
			case 22:
				if (animated) {
					if (stateTime%4 != 1 && stateTime%4 != 2) {
						view.drawImageRegion(x, y, 24, 24, 72, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
						return;
					}
					view.drawImageRegion(x, y, 24, 24, 96, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
					return;
				}
				view.drawImageRegion(x, y, 24, 24, 96, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
				return;
			case 24:
				if (animated) {
					if (stateTime%4 != 1 && stateTime%4 != 2) {
						view.drawImageRegion(x, y, 24, 24, 48, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
						return;
					}
					view.drawImageRegion(x, y, 24, 24, 24, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
					return;
				}
				view.drawImageRegion(x, y, 24, 24, 24, 0, view.startScreen.imgFrame3, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			return;
		case 1:
			switch (kind) {
			case 20:
				if (animated) {
					if (stateTime%4 != 1 && stateTime%4 != 2) {
						view.drawImageRegion(x, y, 24, 24, 504, 0, view.startScreen.imgFrame3);
						return;
					}
					view.drawImageRegion(x, y, 24, 24, 480, 0, view.startScreen.imgFrame3);
					return;
				}
				view.drawImageRegion(x, y, 24, 24, 480, 0, view.startScreen.imgFrame3);
				return;
			case 22:
				if (animated) {
					if (stateTime%4 != 1 && stateTime%4 != 2) {
						view.drawImageRegion(x, y, 24, 24, 552, 0, view.startScreen.imgFrame3);
						return;
					}
					view.drawImageRegion(x, y, 24, 24, 528, 0, view.startScreen.imgFrame3);
					return;
				}
				view.drawImageRegion(x, y, 24, 24, 528, 0, view.startScreen.imgFrame3);
				return;
			case 24:
				if (animated) {
					if (stateTime%4 != 1 && stateTime%4 != 2) {
						view.drawImageRegion(x, y, 24, 24, 576, 0, view.startScreen.imgFrame3);
						return;
					}
					view.drawImageRegion(x, y, 24, 24, 600, 0, view.startScreen.imgFrame3);
					return;
				}
				view.drawImageRegion(x, y, 24, 24, 600, 0, view.startScreen.imgFrame3);
				return;
			default:
				return;
			}
		}
	}
	
	/**
	 * In state 4 the ally under the cursor blinks, hidden when stateTime % 5 is 0. Otherwise the
	 * cursor image switches between its two cells every 3 frames: stateTime 7 uses x 0, stateTime
	 * 9 uses x 24.
	 */
	private void drawCursor() {
		if (state == 4) {
			for (int i=0; i<allies.length; i++) {
				if (allies[i][4] == 0 && allies[i][0] == cursorX && allies[i][1] == cursorY) {
					if (stateTime%5 != 0) {
						drawUnitSprite(allies[i][0] - cameraX, allies[i][1] - cameraY, view.cityScene.generals[allies[i][2]].unit.kind, true, allies[i][3]);
						return;
					}
					return;
				}
			}
			return;
		}
		view.drawImageRegion(cursorX - cameraX, cursorY - cameraY, 24, 24, stateTime/3%2*24, 0, view.startScreen.imgCursor);
	}
	
	// moves the cursor (and the active unit in state 4) and scrolls the camera
	private void scrollMap() {
		// Each case moves one cell if the map edge allows it. In state 4 the ally moves too,
		// paying the neighbour's cost; a blocked or unaffordable step either opens the formation
		// choice against an adjacent enemy with at least 5 points or stops without scrolling.
		switch (scrollDirection) {
		case 0: // up
			if (cursorY > 0) {
				if (state == 4) {
					if (neighborCosts[0] <= 0 || actionPoints < neighborCosts[0]) {
						if (neighborCosts[0] == -2 && actionPoints >= 5) {
							for (int i=0; i<enemies.length; i++) {
								// Finds the enemy row in the cell being stepped into so that
								// states 9 and 10 know which enemy to attack.
								if (enemies[i][4] == 0 && enemies[i][0] == cursorX && enemies[i][1] == cursorY - scrollStep) {
									targetIndex = (byte) i;
									break;
								}
							}
							state = 9; // choose formation
							return;
						}
						break;
					}
					actionPoints -= neighborCosts[0];
					allies[allyIndex][1] = cursorY - scrollStep;
				}
				cursorY -= scrollStep;
			}
			// The camera follows when the cursor gets closer than half a screen minus one cell to
			// the top edge, and never goes above 0.
			if (cursorY - cameraY < screenHeight/2 - 24) {
				cameraY -= scrollStep;
				if (cameraY < 0) cameraY = 0;
				viewBottom = (short) (cameraY + 168);
				return;
			}
			break;
		case 1: // down
			if (cursorY < mapHeight - 24) {
				if (state == 4) {
					if (neighborCosts[1] <= 0 || actionPoints < neighborCosts[1]) {
						if (neighborCosts[1] == -2 && actionPoints >= 5) {
							for (int i=0; i<enemies.length; i++) {
								if (enemies[i][4] == 0 && enemies[i][0] == cursorX && enemies[i][1] == cursorY + scrollStep) {
									targetIndex = (byte) i;
									break;
								}
							}
							state = 9;
							return;
						}
						break;
					}
					actionPoints -= neighborCosts[1];
					allies[allyIndex][1] = cursorY + scrollStep;
				}
				cursorY += scrollStep;
			}
			if (cursorY - cameraY > screenHeight/2) {
				cameraY += scrollStep;
				// The lower clamp lets the camera run clampBiasY pixels past mapHeight - 168:
				// mapHeight 480 gives 320.
				if (cameraY > mapHeight - 168) cameraY = (short) (mapHeight - 168 + clampBiasY);
				viewBottom = (short) (cameraY + 168);
				return;
			}
			break;
		case 2: // left
			if (cursorX > 0) {
				if (state == 4) {
					if (neighborCosts[2] <= 0 || actionPoints < neighborCosts[2]) {
						if (neighborCosts[2] == -2 && actionPoints >= 5) {
							for (int i=0; i<enemies.length; i++) {
								if (enemies[i][4] == 0 && enemies[i][0] == cursorX - scrollStep && enemies[i][1] == cursorY) {
									targetIndex = (byte) i;
									break;
								}
							}
							state = 9;
							return;
						}
						break;
					}
					actionPoints -= neighborCosts[2];
					allies[allyIndex][0] = cursorX - scrollStep;
				}
				cursorX -= scrollStep;
			}
			// Same rule as for up, on the horizontal axis, with viewRight kept at cameraX + 144.
			if (cursorX - cameraX < screenWidth/2 - 24) {
				cameraX -= scrollStep;
				if (cameraX < 0) cameraX = 0;
				viewRight = (short) (cameraX + 144);
				return;
			}
			break;
		case 3: // right
			if (cursorX < mapWidth - 24) {
				if (state == 4) {
					if (neighborCosts[3] <= 0 || actionPoints < neighborCosts[3]) {
						if (neighborCosts[3] == -2 && actionPoints >= 5) {
							for (int i=0; i<enemies.length; i++) {
								if (enemies[i][4] == 0 && enemies[i][0] == cursorX + scrollStep && enemies[i][1] == cursorY) {
									targetIndex = (byte) i;
									break;
								}
							}
							state = 9;
							return;
						}
						break;
					}
					actionPoints -= neighborCosts[3];
					allies[allyIndex][0] = cursorX + scrollStep;
				}
				cursorX += scrollStep;
			}
			if (cursorX - cameraX > screenWidth/2) {
				cameraX += scrollStep;
				if (cameraX > mapWidth - 144) cameraX = (short) (mapWidth - 144 + clampBiasX);
				viewRight = (short) (cameraX + 144);
			}
			break;
		}
	}
	
	// 0 nothing, 1 ally, 2 enemy under the cursor; also selects the ally there
	private int unitIdAtCursor() {
		int kind = 0;
		for (int i=0; i<allies.length; i++) {
			if (allies[i][4] == 0 && allies[i][0] == cursorX && allies[i][1] == cursorY) {
				kind = allies[i][3] + 1;
				allyIndex = i;
				break;
			}
		}
		for (int i=0; i<enemies.length; i++) {
			if (enemies[i][4] == 0 && enemies[i][0] == cursorX && enemies[i][1] == cursorY) {
				kind = enemies[i][3] + 1;
				break;
			}
		}
		return kind;
	}
	
	// centers the camera on the cursor, clamped to the map
	private void setCursor(int x, int y) {
		cursorX = (short) x;
		cursorY = (short) y;
		cameraX = (short) (cursorX - 72);
		cameraY = (short) (cursorY - 72);
		if (cameraX < 0) cameraX = 0;
		else if (cameraX > mapWidth - 144) cameraX = (short) (mapWidth - 144 + clampBiasX);
		if (cameraY < 0) cameraY = 0;
		else if (cameraY > mapHeight - 168) cameraY = (short) (mapHeight - 168 + clampBiasY);
		viewRight = (short) (cameraX + 144);
		viewBottom = (short) (cameraY + 168);
	}

	/**
	 * Called once per frame; the attack marker moves 5 more pixels each call, with vertical
	 * directions taking priority. On the fourth call it resets, clears path, spends 5 points and
	 * starts the battle with the attacker's and the defender's general indices.
	 */
	private void animateAttack(int sourceX, int sourceY, int x, int y) {
		hitCount++;
		int direction = 0;
		if (y < sourceY) {
			direction = 0; // up
		}
		else if (y > sourceY) {
			direction = 1; // down
		}
		else if (x < sourceX) {
			direction = 2; // left
		}
		else if (x > sourceX) {
			direction = 3; // right
		}
		
		int tempX = 0, tempY = 0;
		switch (direction) {
		case 0:
			tempY = - hitCount*5;
			break;
		case 1:
			tempY = hitCount*5;
			break;
		case 2:
			tempX = - hitCount*5;
			break;
		case 3:
			tempX = hitCount*5;
			break;
		}
		
		view.drawImageRegion(sourceX - cameraX + tempX, sourceY - cameraY + tempY, view.startScreen.imgInterior3.getWidth(),
				view.startScreen.imgInterior3.getHeight(), 0, 0, view.startScreen.imgInterior3);
		if (hitCount > 3) {
			hitCount = 0;
			path = null; // reset
			stateTime = 0;
			actionPoints -= 5;
			
			if (playerTurn) startBattle((byte) allies[allyIndex][2], (byte) enemies[targetIndex][2]);
			else startBattle((byte) enemies[enemyIndex][2], (byte) allies[targetIndex][2]);
			// startBattle has reset stateTime and the animation arrays, so state 6 only needs one
			// frame before the animation begins.
			state = 6; // next step is the real battle, start animation
		}
	}
	
	public final void loadResources() {
		// The map is chosen by cityScene.targetCity; the loader's width and height are read after
		// close to size the map in pixels.
		mapLoader = new MapLoader(view.cityScene.targetCity);
		tiles = mapLoader.readCells();
		mapLoader.close();
		mapWidth = (short) (mapLoader.width * 24);
		mapHeight = (short) (mapLoader.height * 24);
		
		state = 0;
		scrollDirection = 4;
		playerTurn = true;
		// Points stay 0 until the first turn banner finishes and grants them.
		actionPoints = 0;
		
		allyGenerals = view.cityScene.subList;
		enemyGenerals = view.cityScene.getCandidates();
		allies = null;
		enemies = null;
		allies = new int[allyGenerals.length][5];
		enemies = new int[enemyGenerals.length][5];
		enemyMoved = new boolean[enemyGenerals.length];
		
		// allies
		int offset = view.randomInt(1, 11);
		for (int i=0; i<allyGenerals.length; i++) {
			if (i < 3) {
				allies[i] = new int[]{24, (offset + i)*24, allyGenerals[i], 0, 0};
			}
			else {
				allies[i] = new int[]{24*(1+(i-2)), (offset + (i-2))*24, allyGenerals[i], 0, 0};
			}
		}
		// enemies
		offset = view.randomInt(4, 13);
		for (int i=0; i<enemyGenerals.length; i++) {
			if (i < 3) {
				enemies[i] = new int[]{24*(mapLoader.width - 2), (offset - i)*24, enemyGenerals[i], 1, 0};
			}
			else {
				enemies[i] = new int[]{24*(mapLoader.width - 2 - (i-2)), (offset - (i-2))*24, enemyGenerals[i], 1, 0};
			}
		}
		mapLoader = null;
		
		turnCount = 0;
		stateTime = 0;
		hitCount = 0;
		// Four entries, one per direction, in the order used by computeNeighborCosts and
		// scrollMap.
		neighborCosts = new int[4];
		allyIndex = 0;
		enemyIndex = 0;
	}
	
	public final void releaseResources() {
		if (view != null) view.clearImages();
		tiles = null;
	}
	
	/**
	 * Input only changes state, menuCursor, formationIndex or scrollDirection; the next render
	 * carries out the actual move or step.
	 */
	public final void onKey(int key) {
		switch (state) {
		case 1:
		case 4:
			switch (key) {
			// The three select keys open the menu from the free cursor, or leave move mode back to
			// the free cursor.
			case -6:
			case -5:
			case '5':
				if (state == 1) {
					state = 3; // menu commander
					menuCursor = 0;
				}
				else if (state == 4) state = 1;
				return;
			case -7:
				if (state == 4) {
					state = 1;
					return;
				}
				break;
				
			// The negative codes and the digit keys 2, 8, 4 and 6 map to the same four directions:
			// up, down, left and right.
			case -1:
			case '2':
				scrollDirection = 0;
				return;
			case -2:
			case '8':
				scrollDirection = 1;
				return;
			case -3:
			case '4':
				scrollDirection = 2;
				return;
			case -4:
			case '6':
				scrollDirection = 3;
				return;
			}
			return;
		case 3:
			// What the keys do depends on what is under the cursor: nothing brings up the command
			// menu, an ally the move mode, an enemy its info.
			switch (unitIdAtCursor()) {
			case 0: // menu states
				switch (key) {
				case -7:
					state = 1; // back to the cursor
					break;
				case -6:
				case -5:
				case '5':
					// Menu rows: 0 closes the menu, 1 ends the turn, 2 retreats and may lose an
					// ally, 3 exits the game.
					switch (menuCursor) {
					case 0:
						state = 1;
						return;
					case 1: // end turn
						stateTime = 0;
						playerTurn = false;
						state = 0;
						return;
					case 2:
						targetUnit = chooseCounterAttacker();
						lastRoundWon = false;
						stateTime = 0;
						state = 13;
						return;
					case 3:
						view.exit();
						break;
					}
					return;
				case -1:
				case '2':
					// Wraps around: with 4 items, up from row 0 goes to row 3.
					if (menuCursor == 0) menuCursor = view.gameData.menuItems.length - 1;
					else menuCursor--;
					return;
				case -2:
				case '8':
					if (menuCursor == view.gameData.menuItems.length - 1) menuCursor = 0;
					else menuCursor++;
					return;
				}
				return;
			case 1: // about to move army, enter ready status
				// Any key first enters move mode, so a direction key both starts the move and
				// takes one step in the next frame.
				state = 4;
				switch (key) {
				case -7:
					state = 1; // back off
					return;
				case -1:
				case '2':
					scrollDirection = 0;
					return;
				case -2:
				case '8':
					scrollDirection = 1;
					return;
				case -3:
				case '4':
					scrollDirection = 2;
					return;
				case -4:
				case '6':
					scrollDirection = 3;
					return;
				}
				return;
			case 2: // enemy, state inactive
				switch (key) {
				case -7:
				case '5':
				case -5:
				case -6:
					state = 1;
					return;
				}
				break;
			}
			
			break;
		case 9: // choose or change formation
			switch (key) {
			// Back returns to move mode without attacking; the select keys start the attack slide
			// of state 10.
			case -7:
				state = 4;
				break;
			case -3:
			case '4':
				// Cycles through formations 0 to 3 in both directions.
				if (formationIndex == 0) formationIndex = 3;
				else formationIndex--;
				return;
			case -4:
			case '6':
				if (formationIndex == 3) formationIndex = 0;
				else formationIndex++;
				return;
			case -6:
			case -5:
			case '5':
				state = 10;
				return;
			}
			break;
		}
	}
	
	/**
	 * Clears the direction so a key press set by onKey drives only one scrollMap step.
	 */
	public final void update() {
		scrollDirection = 4;
	}
}
