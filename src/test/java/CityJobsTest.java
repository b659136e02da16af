/*
 * Plays city commands of a new game through keys and checks the city scene's numbers: the faction
 * choice, scrolling and menus, what each command slot costs and does, and how the phases turn into
 * a new year. Most tests start newGame with a fixed seed, so random gains and patrol results come
 * out the same on each run. What a slot runs depends on the phase: slot 1 farms in phase 0, trains
 * in phase 1 and rewards in phase 2. Private fields are read by reflection through
 * GameDriver.field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CityJobsTest extends GameDriver {
  @Test
  public void newGameLetsThePlayerPickAFactionAndOtherOwnersPassTheirTurns() {
    toTitle();
    chooseOnTitle(0);
    // The test waits out the picker's opening frames, as newGame does.
    waitFor("the faction picker", () -> cityIn(8) && city().stateTime > 28);
    press(RIGHT);
    press(SELECT);
    // The third row of the picker is faction 2, whose first city is city 9.
    waitFor("faction 2's first city", () -> cityIn(0) && city().currentCity == 9);
    assertEquals(2, city().playerFaction);
    // A game begins in year 209, and city 9 starts with three actions where city 1 has four.
    assertEquals(209, city().year);
    assertEquals(3, city().actionsLeft);
  }

  @Test
  public void cityScreenScrollsItsStatsAndOpensTheCommandGridAndSystemMenu() {
    newGame(1);
    // Scrolling stops at -6: eight DOWNs give -6, and one UP brings it back to -5.
    press(DOWN, 8);
    assertEquals(-6, city().scrollY);
    press(UP);
    assertEquals(-5, city().scrollY);
    press(RIGHT_SOFT);
    assertEquals(1, city().menuState);
    // The grid starts at slot 1, so two DOWNs select slot 3.
    press(DOWN, 2);
    assertEquals(3, city().selectedSlot);
    press(RIGHT_SOFT);
    waitFor("the grid to slide out", () -> city().menuState == 0);
    press(LEFT_SOFT);
    // LEFT_SOFT opens the system menu (state 35), and SELECT goes back to the city view (state 0).
    assertEquals(35, city().state);
    press(SELECT);
    assertEquals(0, city().state);
  }

  @Test
  public void farmingAndCommerceSpendGoldAndGrowTheCity() {
    newGame(1);
    UnitInfo home = cityNo(1);
    int gold = home.gold, farming = home.farming, commerce = home.commerce;
    runSlot(1);
    assertEquals(9, city().state);
    press(SELECT);
    waitFor("the phase", () -> cityIn(0));
    int gain = number(city(), "gainAmount");
    assertTrue(gain >= 40 && gain <= 80);
    assertEquals(farming + gain, home.farming);
    runSlot(2);
    press(SELECT);
    waitFor("the phase", () -> cityIn(0));
    assertEquals(commerce + number(city(), "gainAmount"), home.commerce);
    // Farming and commerce together cost 300 gold and one action each, so 4 actions drop to 2.
    assertEquals(gold - 300, home.gold);
    assertEquals(2, city().actionsLeft);
  }

  @Test
  public void aCityShortOfGoldGetsTheNoticeInstead() {
    newGame(1);
    runSlot(5);
    waitFor("city 2's turn", () -> cityIn(0) && city().currentCity == 2);
    int farming = cityNo(2).farming;
    // City 2 holds 80 gold, too little for farming, so the command leaves gold and farming
    // unchanged and stays in state 0.
    runSlot(1);
    assertTrue(city().showNoGoldMsg);
    assertEquals(0, city().state);
    assertEquals(80, cityNo(2).gold);
    assertEquals(farming, cityNo(2).farming);
  }

  @Test
  public void exchangeTradesTenGoldForAHundredGrainAndKeepsItOnlyOnYes() {
    newGame(1);
    UnitInfo home = cityNo(1);
    int gold = home.gold, grain = home.grain;
    runSlot(3);
    // Until it is confirmed the trade only changes the scene's working gold and grain. Gold times
    // 10 plus grain stays constant, so 10 gold buys 100 grain.
    hold(UP, "grain sold", () -> city().grain <= grain - 300);
    assertEquals(gold * 10 + grain, city().gold * 10 + city().grain);
    // RIGHT and SELECT answer no, which throws the trade away.
    press(RIGHT);
    press(SELECT);
    assertEquals(0, city().state);
    assertEquals(grain, home.grain);
    runSlot(3);
    hold(DOWN, "grain bought", () -> city().grain >= grain + 300);
    press(SELECT);
    assertEquals(gold * 10 + grain, home.gold * 10 + home.grain);
    assertTrue(home.grain >= grain + 300);
    // Only the kept trade spends an action, so 4 actions become 3.
    assertEquals(3, city().actionsLeft);
  }

  @Test
  public void grainBoughtPastTheCapIsClampedTo9999() {
    newGame(1);
    runSlot(3);
    hold(DOWN, "all gold spent", () -> city().gold < 10);
    // The working grain may pass 9999, and the city's grain is clamped only when the trade is
    // confirmed.
    assertTrue(city().grain > 9999);
    press(SELECT);
    waitFor("the clamp", () -> cityNo(1).grain == 9999);
  }

  @Test
  public void transportMovesMarkedGeneralsThenHandsOverGold() {
    newGame(1);
    runSlot(4);
    assertEquals(32, city().state);
    press(SELECT);
    assertEquals(3, city().targetCity);
    assertEquals(33, city().state);
    // Marks rows 0 and 1, confirms, and so moves generals 0 and 1 to city 3 while general 2 stays.
    press(SELECT);
    press(DOWN);
    press(SELECT);
    press(RIGHT);
    press(SELECT);
    assertEquals(34, city().state);
    assertEquals(3, city().generals[0].cityId);
    assertEquals(3, city().generals[1].cityId);
    assertEquals(1, city().generals[2].cityId);
    int gold1 = cityNo(1).gold, gold3 = cityNo(3).gold;
    // Gold moves as the offer is raised: city 3 already holds offerAmount, and the two cities'
    // total never changes.
    hold(DOWN, "gold handed over", () -> city().offerAmount >= 50);
    assertEquals(gold1 + gold3, cityNo(1).gold + cityNo(3).gold);
    assertEquals(gold3 + city().offerAmount, cityNo(3).gold);
    press(SELECT);
    assertEquals(0, city().state);
  }

  @Test
  public void generalSelectionStopsAtFive() {
    newGame(1);
    runSlot(4);
    press(SELECT);
    // Six rows are selected in turn, but only the first five stay marked.
    for (int i = 0; i < 6; i++) {
      press(SELECT);
      press(DOWN);
    }
    boolean[] flags = field(city(), "selectedFlags");
    assertArrayEquals(new boolean[] {true, true, true, true, true, false}, flags);
  }

  @Test
  public void intelligenceShowsAnyCityItsGeneralsAndStrength() {
    newGame(1);
    runSlot(6);
    assertEquals(24, city().state);
    // Row 4 of the target list is city 5. Its strength label is the third entry, for 900, 900 and
    // 800 troops.
    press(DOWN, 4);
    press(SELECT);
    assertEquals(25, city().state);
    assertEquals(5, city().targetCity);
    // Three generals of 900, 900 and 800 troops, and one who serves nobody.
    assertEquals(view.gameData.strengthNames[2], city().strengthLabel);
    assertArrayEquals(new byte[] {12, 13, 14, 15}, (byte[]) field(city(), "candidates"));
    press(SELECT);
    assertEquals(26, city().state);
    press(DOWN);
    assertEquals(-1, city().detailScroll);
    // Two RIGHT_SOFTs leave the details and then the command. Intelligence spends no action, so 4
    // are still left.
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    assertEquals(0, city().state);
    assertEquals(4, city().actionsLeft);
  }

  @Test
  public void patrolChangesWhatItReports() {
    newGame(3);
    String[] effects = view.gameData.effectMessages;
    boolean generalFound = false;
    for (int action = 4; action > 0; action--) {
      UnitInfo home = cityNo(1);
      int[] before = {home.farming, home.commerce, home.grain, home.gold, factionValue()};
      runSlot(7);
      waitFor("the patrol's result", () -> cityIn(0));
      int[] after = {home.farming, home.commerce, home.grain, home.gold, factionValue()};
      String message = city().message;
      int[] expected = before.clone();
      // A patrol reports a general found (effects[10]), nothing (effects[11]), or effects[kind]
      // followed by an amount. kind/2 picks the stat in the order farming, commerce, grain, gold,
      // faction value, and odd kinds subtract. For example, kind 5 takes the amount off grain.
      if (message.endsWith(effects[10])) {
        General found = generalNamed(message.substring(0, message.length() - effects[10].length()));
        assertEquals(0, found.faction);
        assertEquals(1, found.cityId);
        generalFound = true;
      } else if (!message.equals(effects[11])) {
        int kind = 0;
        while (!message.startsWith(effects[kind])) {
          kind++;
        }
        int amount = Integer.parseInt(message.substring(effects[kind].length()));
        expected[kind / 2] += kind % 2 == 0 ? amount : -amount;
      }
      assertArrayEquals(message, expected, after);
      assertEquals(action - 1, city().actionsLeft);
    }
    // With seed 3 at least one of the four patrols finds a general.
    assertTrue(generalFound);
  }

  @Test
  public void trainAddsTroopsCappedAtAThousand() {
    newGame(1);
    endTurnsUntil(1, 1);
    train(5);
    // General 5 starts at 300 troops and gains gainAmount.
    assertEquals(300 + number(city(), "gainAmount"), city().generals[5].unit.troops);
    // The general at the head of the list already has 1000 troops.
    train(0);
    assertEquals(0, number(city(), "gainAmount"));
    assertEquals(1000, city().generals[0].unit.troops);
    assertEquals(2, city().actionsLeft);
  }

  @Test
  public void rewardRaisesTheFactionValue() {
    newGame(1);
    endTurnsUntil(2, 1);
    int gold = cityNo(1).gold, value = factionValue();
    runSlot(1);
    assertEquals(21, city().state);
    press(SELECT);
    int gain = number(city(), "gainAmount");
    // In phase 2 slot 1 rewards: it costs 150 gold and raises faction 0's value by 1 to 5.
    assertTrue(gain >= 1 && gain <= 5);
    assertEquals(value + gain, factionValue());
    assertEquals(gold - 150, cityNo(1).gold);
  }

  @Test
  public void recruitWinsAGeneralOfANeighbourForFiveHundredGold() {
    newGame(3);
    endTurnsUntil(2, 1);
    int gold = cityNo(1).gold;
    runSlot(2);
    assertEquals(27, city().state);
    press(SELECT);
    // City 4 holds a general of faction 1 and one who serves nobody.
    assertArrayEquals(new byte[] {10, 11}, (byte[]) field(city(), "candidates"));
    // DOWN picks the second candidate, general 11, who serves nobody. Recruiting him costs 500
    // gold and moves him to faction 0 in city 1.
    press(DOWN);
    press(SELECT);
    assertEquals(29, city().state);
    press(SELECT);
    assertEquals(gold - 500, cityNo(1).gold);
    General ma = city().generals[11];
    assertEquals(ma.name + view.gameData.captureMessages[0], city().message);
    assertEquals(0, ma.faction);
    assertEquals(1, ma.cityId);
  }

  @Test
  public void timeRunsThroughThreePhasesWithIncomeAndANewYear() {
    newGame(1);
    UnitInfo home = cityNo(1);
    int gold = home.gold, grain = home.grain;
    endTurnsUntil(1, 1);
    assertEquals(view.gameData.eraNames[1], city().eraName);
    assertEquals(grain, home.grain);
    endTurnsUntil(2, 1);
    // Phase 1 brings no income, and phase 2 adds farming to grain. The return to phase 0 adds
    // commerce to gold and starts year 210.
    assertEquals(grain + home.farming, home.grain);
    assertEquals(gold, home.gold);
    endTurnsUntil(0, 1);
    assertEquals(210, city().year);
    assertEquals(view.gameData.eraNames[0], city().eraName);
    assertEquals(gold + home.commerce, home.gold);
  }

  private static void train(int listIndex) {
    runSlot(1);
    assertEquals(31, city().state);
    // Slot 1 in phase 1 opens the training list (state 31) at row 1.
    assertEquals(1, city().listRow);
    press(DOWN, listIndex);
    press(SELECT);
    assertEquals(16, city().state);
    press(SELECT);
    waitFor("the phase", () -> cityIn(1));
  }

  private static int factionValue() {
    // Entry 0 belongs to the player's faction 0.
    return ((byte[]) field(city(), "factionValues"))[0];
  }

  private static General generalNamed(String name) {
    for (General general : city().generals) {
      if (general.name.equals(name)) {
        return general;
      }
    }
    // The failure names the general that was not found.
    throw new AssertionError(name);
  }
}
