/*
 * Checks start-up: the intro passes through states 0, 1 and 2 before the title, then the title's
 * exit entry ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order makes the intro test run first, before the exit test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameDriver {
  @Test
  public void a_introShowsItsThreeSplashesThenTheTitle() {
    Set<Integer> introStates = new TreeSet<Integer>();
    waitFor("the title", () -> {
      if (screen() == view.introScreen) {
        introStates.add(view.introScreen.state);
      }
      return screen() == view.startScreen && view.startScreen.imgFrame3 != null;
    });
    // The TreeSet drops repeats and sorts, so this string proves each state appeared.
    assertEquals("[0, 1, 2]", introStates.toString());
  }

  @Test
  public void b_exitOnTheTitleEndsTheMidlet() {
    chooseOnTitle(2);
    waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameAppBase.instance) == null);
  }
}
