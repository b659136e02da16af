import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and plays it through
 * keys. Keys go through the host's event thread, as a player's keys do, so that they never land in
 * the middle of a frame.
 */
public abstract class GameDriver {
  /**
   * Negative MIDP key codes, as the game's onKey matches them: -1 up, -2 down, -5 select, -6 and
   * -7 the soft keys.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
      RIGHT_SOFT = -7;

  static GameView view;

  @BeforeClass
  public static void startMidlet() {
    // view is static and shared by all test classes in the JVM, so the MIDlet starts only once.
    if (view != null) {
      return;
    }
    // With the system class loader, the MIDlet's classes are the ones the tests see, so
    // GameAppBase.instance here is the running MIDlet.
    String[] arguments = {"--usesystemclassloader", "GameAppBase"};
    Thread host = new Thread(() -> Headless.main(arguments));
    // A daemon thread, so the JVM can exit after the tests while the host keeps running.
    host.setDaemon(true);
    host.start();
    // Display.getDisplay is only asked once the MIDlet holds its own display: asked earlier, it
    // would make a second one.
    waitFor("the game view", () -> {
      MIDletAccess access = GameAppBase.instance == null ? null
          : MIDletBridge.getMIDletAccess(GameAppBase.instance);
      return access != null && access.getDisplayAccess() != null
          && access.getDisplayAccess().getCurrent() instanceof GameView;
    });
    view = (GameView) display().getCurrent();
  }

  static Display display() {
    return Display.getDisplay(GameAppBase.instance);
  }

  static void waitFor(String what, BooleanSupplier condition) {
    // Waits up to 60 seconds, then fails the test with what it waited for.
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  static void onEventThread(Runnable action) {
    // An array, so the lambda on the event thread can set it.
    boolean[] done = new boolean[1];
    display().callSerially(() -> {
      action.run();
      done[0] = true;
    });
    waitFor("the event thread", () -> done[0]);
  }

  static void press(int key) {
    onEventThread(() -> {
      // Press and release in one event-thread call: GameScreen runs onKey on the press and update
      // on the release.
      view.keyPressed(key);
      view.keyReleased(key);
    });
  }

  static void press(int key, int times) {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  /** Holds a key down until the condition holds, as the per-frame moves need. */
  static void hold(int key, String what, BooleanSupplier until) {
    onEventThread(() -> view.keyPressed(key));
    try {
      waitFor(what, until);
    } finally {
      // Released in finally, so a timed-out wait never leaves the key held for the next test.
      onEventThread(() -> view.keyReleased(key));
    }
  }

  static GameScreen screen() {
    return view.screen;
  }

  static CityScene city() {
    return view.cityScene;
  }

  static BattleScene battle() {
    return screen() instanceof BattleScene ? (BattleScene) screen() : null;
  }

  static boolean cityIn(int state) {
    return screen() == city() && city().state == state;
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return (T) f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int number(Object owner, String name) {
    return ((Number) field(owner, name)).intValue();
  }

  static UnitInfo cityNo(int id) {
    return city().cities[id - 1];
  }

  /** Back on the title screen, leaving a game the way the system menu's quit does. */
  static void toTitle() {
    // As a player does, it waits for the intro and any loading to end first.
    waitFor("the intro or loading to end",
        () -> screen() != view.introScreen && screen() != view.loadingScreen);
    // Switching screens through loadingScreen releases the current screen's images as leaving it
    // normally does.
    if (!(screen() instanceof StartScreen)) {
      onEventThread(() -> {
        view.startScreen = new StartScreen(view);
        view.loadingScreen.start(view.screen, view.startScreen, true);
      });
    }
    waitFor("the title", () -> screen() instanceof StartScreen);
  }

  /** Title menu item 0 new game, 1 continue, 2 exit. */
  static void chooseOnTitle(int item) {
    waitFor("the title", () -> screen() instanceof StartScreen);
    // The cursor is private and read by reflection; DOWN wraps, so any item is reached.
    while (number(view.startScreen, "cursor") != item) {
      press(DOWN);
    }
    press(SELECT);
  }

  /** A new game from the title with a seeded random, played as faction 0, at city 1's turn. */
  static void newGame(long seed) {
    toTitle();
    // Set before the new game starts, so every draw from it on repeats.
    view.random = new Random(seed);
    chooseOnTitle(0);
    waitFor("the faction picker", () -> cityIn(8) && city().stateTime > 28);
    press(SELECT);
    waitFor("city 1's turn", () -> cityIn(0) && city().currentCity == 1);
  }

  /** Opens the command grid of a phase state and runs the slot (1..8). */
  static void runSlot(int slot) {
    // RIGHT_SOFT is only pressed when the grid is closed.
    if (city().menuState != 1) {
      press(RIGHT_SOFT);
      waitFor("the command grid", () -> city().menuState == 1);
    }
    while (city().selectedSlot > slot) {
      press(UP);
    }
    while (city().selectedSlot < slot) {
      press(DOWN);
    }
    press(SELECT);
  }

  /** Marks the generals at these rising rows of a general list, then confirms the list. */
  static void pickGenerals(int... listIndices) {
    int at = 0;
    for (int index : listIndices) {
      // The cursor only moves down, so indices must rise: (0, 1, 2) takes 0, 1 and 1 presses.
      press(DOWN, index - at);
      at = index;
      press(SELECT);
    }
    press(RIGHT);
    press(SELECT);
  }

  /** Ends city turns (slot 5) until the given phase and city come up. */
  static void endTurnsUntil(int phase, int cityId) {
    while (true) {
      // States 0 to 2 are the phases in which a player city acts.
      waitFor("a player city's turn", () -> screen() == city() && city().state <= 2);
      if (cityIn(phase) && city().currentCity == cityId) {
        return;
      }
      endCityTurn();
    }
  }

  /** Ends the current player city's turn (slot 5) and waits for the turn to move on. */
  static void endCityTurn() {
    int current = city().currentCity, state = city().state;
    runSlot(5);
    // Either the city or the phase changing means the turn has moved on.
    waitFor("the next turn", () -> city().currentCity != current || city().state != state);
  }
}
