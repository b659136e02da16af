/*
 * Checks what the cities that the player does not hold do on their turns, once the player's cities
 * 1 to 3 have ended theirs. A general who serves nobody joins another owner's city. A raid takes a
 * city that has none of the player's generals, and a raid on a player's city with generals becomes
 * a defence battle that BattleTest.playerTurn plays out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaidTest extends GameDriver {
  @Test
  public void anotherOwnersCityGainsAGeneralWhoServesNobody() {
    newGame(3);
    General wei = city().generals[20];
    int troops = wei.unit.troops;
    endTurnsOfPlayerCities();
    waitFor("a general joining", () -> cityIn(39));
    assertEquals(7, city().currentCity);
    assertEquals(4, wei.faction);
    assertEquals(wei.name + view.gameData.texts[46] + "刘表" + view.gameData.texts[47],
        city().message);
    // Joining may add as many as 800 troops to what he had.
    assertTrue(wei.unit.troops >= troops && wei.unit.troops <= troops + 800);
    waitFor("the next city", () -> city().currentCity == 8);
  }

  @Test
  public void aRaidOnACityWithoutThePlayersGeneralsTakesIt() {
    newGame(5);
    runSlot(5);
    waitFor("city 2's turn", () -> cityIn(0) && city().currentCity == 2);
    // City 2 sends its three generals to city 1 and is left without any.
    runSlot(4);
    press(SELECT);
    pickGenerals(0, 1, 2);
    press(SELECT);
    endTurnsUntil(1, 1);
    endTurnsOfPlayerCities();
    waitFor("the raid", () -> cityIn(37));
    assertEquals(7, city().currentCity);
    assertEquals(2, city().targetCity);
    assertEquals(0, cityNo(2).owner);
    // Confirming the raid gives city 2 to faction 4 and moves raiders 18 and 19 into it.
    press(SELECT);
    assertTrue(city().confirmed);
    assertEquals(4, cityNo(2).owner);
    assertEquals(2, city().generals[18].cityId);
    assertEquals(2, city().generals[19].cityId);
    waitFor("the next city", () -> city().currentCity == 8);
  }

  @Test
  public void aRaidOnACityWithThePlayersGeneralsIsADefenceBattle() {
    newGame(4);
    endTurnsUntil(1, 1);
    endTurnsOfPlayerCities();
    waitFor("the raid", () -> cityIn(37));
    assertEquals(4, city().currentCity);
    assertEquals(1, city().targetCity);
    press(SELECT);
    waitFor("the defence battle", () -> battle() != null && battle().state == 1);
    BattleScene b = battle();
    // The raider is general 10, and the player's city defends.
    assertFalse(b.initiatorIsPlayer);
    // City 1 has six generals; the first five defend it.
    assertEquals(5, b.allies.length);
    assertEquals(10, b.enemies[0][2]);
    while (screen() == b) {
      BattleTest.playerTurn();
      waitFor("the player's turn or the end", () -> screen() != b || b.playerTurn && b.state == 1);
    }
    assertTrue(b.lastRoundWon);
    assertEquals(0, cityNo(1).owner);
    // The raiding city's turn goes on.
    assertEquals(14, city().state);
    assertEquals(4, city().currentCity);
  }

  /** Ends the turns of cities 1 to 3, which the player holds at the start. */
  private static void endTurnsOfPlayerCities() {
    // Cities 1 to 3 come up in order, and each turn is ended only after it begins.
    for (int id = 1; id <= 3; id++) {
      int current = id;
      waitFor("city " + id + "'s turn", () -> screen() == city() && city().state <= 2
          && city().currentCity == current);
      endCityTurn();
    }
  }
}
