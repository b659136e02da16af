/*
 * Plays battles in the running MIDlet through keys. Each test starts a seeded new game, then
 * marches or is raided into a BattleScene, and checks the troops, gold, owners and factions that
 * the battle leaves behind. The helpers play the player's side: playerTurn walks the active ally
 * one tile at a time toward the nearest living enemy, attacks when it stands next to it, and ends
 * the turn when points run short or the way is blocked. Tests run in name order, so z_ runs last,
 * because it ends the MIDlet that every test shares through GameDriver.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver {
  /**
   * One 24-pixel tile step per direction, indexed 0 up, 1 down, 2 left, 3 right, the same order as
   * KEYS.
   */
  private static final int[] DX = {0, 0, -24, 24}, DY = {-24, 24, 0, 0};
  private static final int[] KEYS = {UP, DOWN, LEFT, RIGHT};

  @Test
  public void a_marchTakesAnEmptyNeighbourAtOnceOrMustersGeneralsIntoBattleAndBack() {
    newGame(1);
    endTurnsUntil(1, 1);
    runSlot(2);
    assertEquals(15, city().state);
    // The second target offered is city 13, which has nobody to defend it, so the march takes it
    // with no battle and spends one of city 1's four actions.
    press(DOWN);
    press(SELECT);
    // City 13 has no general who serves anyone.
    assertEquals(0, cityNo(13).owner);
    assertEquals(3, city().actionsLeft);
    waitFor("the phase", () -> cityIn(1));

    runSlot(2);
    press(SELECT);
    assertEquals(4, city().targetCity);
    // Marks the general at row 3 of the list, who is city().generals[3], then confirms the list.
    press(DOWN, 3);
    press(SELECT);
    press(RIGHT);
    press(SELECT);
    assertEquals(5, city().state);
    press(SELECT);
    UnitInfo home = cityNo(1);
    int gold = home.gold, grain = home.grain;
    TroopTemplate troop = city().generals[3].unit;
    // In state 5 each UP adds 100 troops to the marked general and charges one hundred's gold and
    // grain cost, and each DOWN takes 100 off and gives the gold back. From 600, one UP gives 700
    // and two DOWNs give 500, so gold ends one cost above where it began.
    press(UP);
    assertEquals(700, troop.troops);
    assertEquals(gold - troop.goldCost, home.gold);
    assertEquals(grain - troop.grainCost, home.grain);
    press(DOWN, 2);
    assertEquals(500, troop.troops);
    assertEquals(gold + troop.goldCost, home.gold);
    press(SELECT);
    press(RIGHT);
    press(SELECT);
    assertEquals(7, city().state);
    press(SELECT);
    waitFor("the player's first turn", () -> battle() != null && battle().state == 1);
    // Slot 2 of a unit row is the general's index in city().generals: the ally is general 3 and
    // city 4's defender is general 10.
    assertEquals(3, battle().allies[0][2]);
    assertEquals(10, battle().enemies[0][2]);

    // The third command item is retreat. City 4 stays with owner 1, and the march has cost a
    // second action.
    openCommandMenu(battle());
    press(DOWN, 2);
    press(SELECT);
    waitFor("the city scene", () -> cityIn(1));
    assertEquals(1, cityNo(4).owner);
    assertEquals(2, city().actionsLeft);
  }

  @Test
  public void b_battleIsFoughtToItsEndAndAWonAssaultTakesTheCity() {
    marchOnCity4(1, 3);
    BattleScene b = battle();
    General xu = city().generals[3], han = city().generals[10];
    int[] ally = b.allies[0];
    int points = b.actionPoints, x = ally[0];
    // SELECT starts the active ally's move. Each step charges the cost of the tile entered, read
    // from tiles[row][column] with row y/24 and column x/24.
    press(SELECT);
    hold(RIGHT, "a step", () -> ally[0] != x);
    assertEquals(points - b.tiles[ally[1] / 24][ally[0] / 24].cost, b.actionPoints);
    press(RIGHT_SOFT);

    // The enemy's path, and where the enemy stands when its attack starts.
    int[][][] enemyPath = new int[1][][];
    int[][] enemyAtAttack = new int[1][];
    // Each pass plays one player turn, then watches the enemy's turn until control comes back or
    // the battle scene is left.
    while (screen() == b) {
      playerTurn();
      waitFor("the player's turn or the end", () -> {
        // During the enemy's move (state 8) its path is kept. The first state-6 frame on the
        // enemy's turn copies where the attacker stands, and the clone keeps that position from
        // later moves.
        if (b.state == 8 && b.path != null) {
          enemyPath[0] = b.path;
        } else if (b.state == 6 && !b.playerTurn && enemyAtAttack[0] == null) {
          enemyAtAttack[0] = b.enemies[b.enemyIndex].clone();
        }
        return screen() != b || b.playerTurn && b.state == 1;
      });
    }
    // The assault was won: the enemy general fell and serves nobody, the ally moved into the
    // city under the player, and the enemy's loss is capped at the troops he had.
    assertEquals(1, b.formationIndex);
    assertTrue(b.lastRoundWon);
    assertEquals(10, b.killed[1]);
    assertEquals(1, b.enemies[0][4]);
    assertEquals(-1, han.faction);
    assertEquals(4, xu.cityId);
    assertEquals(0, xu.faction);
    assertEquals(100, han.unit.troops);
    assertTrue(b.damage[1] <= 1);
    assertEquals(0, cityNo(4).owner);
    assertEquals(1, city().state);
    // On its turn the enemy walked up to one step short of the ally it attacked.
    int[][] path = enemyPath[0];
    assertArrayEquals(path[path.length - 2], new int[] {enemyAtAttack[0][0], enemyAtAttack[0][1]});
    assertEquals(24, distance(enemyAtAttack[0], path[path.length - 1]));
    // The fights cost the ally troops.
    assertTrue(xu.unit.troops < 600);
  }

  @Test
  public void c_onANarrowMapAnAllyWalksToTheLastColumnAndARetreatLosesOnlyTheLiving() {
    newGame(5);
    endTurnsUntil(1, 2);
    runSlot(2);
    press(DOWN, 2);
    press(SELECT);
    assertEquals(7, city().targetCity);
    // 曹仁, 荀彧 and 夏侯渊 march, 曹仁 with 100 troops only.
    pickGenerals(0, 1, 2);
    // SELECT picks the first marched general, and five DOWNs take 100 troops each off him.
    press(SELECT);
    press(DOWN, 5);
    press(SELECT);
    press(RIGHT);
    press(SELECT);
    press(SELECT);
    waitFor("the player's first turn", () -> battle() != null && battle().state == 1);
    BattleScene b = battle();
    General cao = city().generals[7], xun = city().generals[8], xiahou = city().generals[9];
    assertEquals(100, cao.unit.troops);
    // City 7's map is 8 tiles wide and 16 tall.
    assertEquals(16, b.tiles.length);
    int[] ally = b.allies[0];
    press(SELECT);
    // The ally is in the last column when its x is one tile short of mapWidth.
    while (ally[0] < b.mapWidth - 24) {
      int x = ally[0];
      hold(RIGHT, "a step", () -> ally[0] != x);
    }
    int frame = b.stateTime;
    // The wait measures stateTime modulo 100, so it still holds if the counter wraps. Two frames
    // pass at the last column before the turn is ended.
    waitFor("two frames at the last column", () -> (b.stateTime - frame + 100) % 100 > 1);
    endTurn(b);
    waitFor("the player's next turn", () -> b.playerTurn && b.state == 1);
    // 曹仁 fell to the enemy's attack; the retreat draws 0 of the two living allies, and then
    // the one chance in three of a loss.
    assertEquals(1, b.allies[0][4]);
    assertEquals(0, b.allies[1][4] + b.allies[2][4]);
    openCommandMenu(b);
    press(DOWN, 2);
    // The seed fixes the retreat's random draws.
    view.random = new Random(3);
    press(SELECT);
    waitFor("the city scene", () -> cityIn(1));
    assertEquals(-1, cao.faction);
    assertEquals(-1, xun.faction);
    assertEquals(0, xiahou.faction);
  }

  @Test
  public void z_exitInTheBattleMenuEndsTheMidlet() {
    marchOnCity4(2, 0);
    openCommandMenu(battle());
    // The fourth command item exits the game.
    press(DOWN, 3);
    press(SELECT);
    waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameAppBase.instance) == null);
  }

  /** Phase 1 of a new game, marching from city 1 on city 4 with the listed generals. */
  static void marchOnCity4(long seed, int... listIndices) {
    newGame(seed);
    endTurnsUntil(1, 1);
    runSlot(2);
    press(SELECT);
    assertEquals(4, city().state);
    pickGenerals(listIndices);
    assertEquals(5, city().state);
    // RIGHT and SELECT confirm the troops, which leads to state 7, and the next SELECT starts the
    // battle.
    press(RIGHT);
    press(SELECT);
    assertEquals(7, city().state);
    press(SELECT);
    waitFor("the player's first turn", () -> battle() != null && battle().state == 1);
  }

  /** One turn of the player's side: the active ally walks to the nearest enemy and attacks. */
  static void playerTurn() {
    BattleScene b = battle();
    int[] ally = b.allies[b.allyIndex];
    press(SELECT);
    // The loop keeps stepping while the player's side is in state 3 or 4 and the scene is still
    // shown.
    while (screen() == b && b.playerTurn && (b.state == 3 || b.state == 4)) {
      int[] enemy = nearestEnemy(b, ally);
      // The ally closes the horizontal gap first and only then moves up or down, so the path to a
      // target bends at most once.
      int dir = enemy[0] != ally[0] ? (enemy[0] < ally[0] ? 2 : 3) : (enemy[1] < ally[1] ? 0 : 1);
      int x = ally[0] + DX[dir], y = ally[1] + DY[dir];
      boolean attack = x == enemy[0] && y == enemy[1];
      // An attack needs 5 action points. A step needs the entered tile's cost and a tile that no
      // living unit holds.
      boolean blocked = attack ? b.actionPoints < 5
          : b.actionPoints < b.tiles[y / 24][x / 24].cost || occupied(b, x, y);
      if (blocked) {
        endTurn(b);
        return;
      }
      int ax = ally[0], ay = ally[1];
      // The key is held until the ally moves, the state leaves 3 and 4, or the formation choice
      // (state 9) opens after an attack.
      hold(KEYS[dir], "a step or the formation choice", () -> b.state == 9 || ally[0] != ax
          || ally[1] != ay || b.state != 4 && b.state != 3);
      if (b.state == 9) {
        // RIGHT and SELECT pick the formation that test b finds at index 1.
        press(RIGHT);
        press(SELECT);
        waitFor("the fight to end", () -> screen() != b || b.state == 1 || !b.playerTurn);
        return;
      }
    }
  }

  /**
   * RIGHT_SOFT first leaves any move, so the cursor state that openCommandMenu needs is reached.
   * The second command item ends the turn.
   */
  static void endTurn(BattleScene b) {
    press(RIGHT_SOFT);
    openCommandMenu(b);
    press(DOWN);
    press(SELECT);
    waitFor("the enemy's turn", () -> !b.playerTurn);
  }

  /** Moves the cursor in state 1 onto an empty tile next to it and opens the command menu. */
  static void openCommandMenu(BattleScene b) {
    // The menu opens only with the cursor on an empty tile, so the cursor tries up, down, left and
    // right and takes the first free tile inside the map.
    for (int dir = 0; dir < 4; dir++) {
      int x = b.cursorX + DX[dir], y = b.cursorY + DY[dir];
      if (x >= 0 && y >= 0 && x < b.mapWidth && y < b.mapHeight && !occupied(b, x, y)) {
        hold(KEYS[dir], "the cursor to move", () -> b.cursorX == x && b.cursorY == y);
        break;
      }
    }
    press(SELECT);
    assertEquals(3, b.state);
  }

  /**
   * Distance is Manhattan, counted in pixels. Only living enemies count, ties keep the earlier
   * enemy, and null comes back when every enemy has fallen.
   */
  static int[] nearestEnemy(BattleScene b, int[] ally) {
    int[] best = null;
    for (int[] enemy : b.enemies) {
      if (enemy[4] == 0 && (best == null || distance(enemy, ally) < distance(best, ally))) {
        best = enemy;
      }
    }
    return best;
  }

  static int distance(int[] a, int[] b) {
    return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
  }

  /**
   * Fallen units, with slot 4 set, never block a tile.
   */
  static boolean occupied(BattleScene b, int x, int y) {
    for (int[] unit : b.allies) {
      if (unit[4] == 0 && unit[0] == x && unit[1] == y) return true;
    }
    for (int[] unit : b.enemies) {
      if (unit[4] == 0 && unit[0] == x && unit[1] == y) return true;
    }
    return false;
  }
}
