/*
 * Drives the game through GameDriver's key presses and waits to check saving, continuing and both
 * game endings. The first test saves during city 2's turn, plays on into city 3's turn, quits to
 * the title and continues. It then compares a text snapshot of the turn, faction values, cities
 * and generals with the one taken right after saving. The second test rewrites city owners to
 * force a win and then a loss, reading the end text through describeCityStatus by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class SaveAndEndTest extends GameDriver {
  @Test
  public void saveKeepsTheGameThatContinueRestoresAfterQuittingToTheTitle() {
    toTitle();
    chooseOnTitle(1);
    // Nothing is saved yet, so continue stays on the title.
    assertTrue(screen() instanceof StartScreen);

    newGame(1);
    runSlot(1);
    press(SELECT);
    waitFor("the phase", () -> cityIn(0));
    runSlot(5);
    waitFor("city 2's turn", () -> cityIn(0) && city().currentCity == 2);
    runSlot(7);
    waitFor("the patrol's result", () -> cityIn(0));
    // The soft-key menu entry one below the top leaves the scene in state 36 until the progress
    // bar returns it to state 0.
    press(LEFT_SOFT);
    press(DOWN);
    press(SELECT);
    assertEquals(36, city().state);
    waitFor("the progress bar", () -> cityIn(0));
    // Taken once the save has finished, as the baseline that continuing must restore.
    String saved = snapshot();

    runSlot(5);
    waitFor("city 3's turn", () -> cityIn(0) && city().currentCity == 3);
    press(LEFT_SOFT);
    // Two entries down in the same menu leads back to the title, leaving city 3's turn unsaved.
    press(DOWN, 2);
    press(SELECT);
    waitFor("the title", () -> screen() instanceof StartScreen);
    // Kept so the wait below only succeeds once continuing has built a different scene.
    CityScene before = city();
    chooseOnTitle(1);
    waitFor("the continued game", () -> city() != before && cityIn(0));
    assertEquals(saved, snapshot());
    assertEquals(2, city().actionsLeft);
  }

  @Test
  public void holdingEveryCityOrNoneEndsTheGameAndAKeyReturnsToTheTitle() throws Exception {
    newGame(1);
    endTurnsUntil(1, 1);
    // Late in a game the player holds every city but the empty city 13, and marches on it.
    for (UnitInfo each : city().cities) {
      each.owner = each.id == 13 ? -1 : (byte) 0;
    }
    runSlot(2);
    press(SELECT);
    waitFor("the end banner", () -> cityIn(38) && city().stateTime > 5);
    assertTrue(status().endsWith(view.gameData.texts[51]));
    CityScene won = city();
    press(SELECT);
    waitFor("the title", () -> screen() instanceof StartScreen);

    // Entry 0 on the title starts a new game with a fresh scene, in which city 13 is unowned.
    chooseOnTitle(0);
    waitFor("the faction picker", () -> cityIn(8) && city().stateTime > 28);
    assertNotSame(won, city());
    assertEquals(-1, cityNo(13).owner);
    press(SELECT);
    waitFor("city 1's turn", () -> cityIn(0));
    // Handing each player city, owner 0, to faction 1 leaves the player none, so the banner ends
    // with the other text.
    for (UnitInfo each : city().cities) {
      if (each.owner == 0) {
        each.owner = 1;
      }
    }
    waitFor("the end banner", () -> cityIn(38) && city().stateTime > 5);
    assertTrue(status().endsWith(view.gameData.texts[52]));
    press(SELECT);
    waitFor("the title", () -> screen() instanceof StartScreen);
  }

  /**
   * describeCityStatus is private, so it is reached by reflection on the current scene.
   */
  private static String status() throws Exception {
    Method describe = CityScene.class.getDeclaredMethod("describeCityStatus");
    describe.setAccessible(true);
    return (String) describe.invoke(city());
  }

  /** What a save holds: the turn, the faction values, every city and every general. */
  private static String snapshot() {
    // One string lets a single assertEquals compare the whole state and show any difference.
    StringBuilder text = new StringBuilder();
    text.append(city().year).append(' ').append(city().phase).append(' ')
        .append(city().currentCity).append(' ').append(city().playerFaction).append(' ');
    for (byte value : (byte[]) field(city(), "factionValues")) {
      text.append(value).append(',');
    }
    for (UnitInfo each : city().cities) {
      text.append('|').append(each.owner).append(',').append(each.farming).append(',')
          .append(each.commerce).append(',').append(each.gold).append(',').append(each.grain);
    }
    for (General each : city().generals) {
      text.append('|').append(each.faction).append(',').append(each.cityId).append(',')
          .append(each.unit.troops);
    }
    return text.toString();
  }
}
