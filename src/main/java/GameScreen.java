/**
 * Base of every screen that GameView shows. GameView calls render() once per frame, onKey() on a
 * key press and update() on a key release; LoadingScreen calls loadResources() once the images
 * in imagePaths are in the cache, and releaseResources() when the screen is left.
 */
public abstract class GameScreen {
  // The code draws for a 176x208 screen.
  public static final int screenWidth = 176, screenHeight = 208;

  public int      state, stateTime;
  /**
   * LoadingScreen caches these before loadResources, and StartScreen takes them back with
   * nextImage in this same order.
   */
  public String[] imagePaths;

  public abstract void render();

  public abstract void onKey(int keyCode);

  public abstract void update();

  public abstract void loadResources();

  public abstract void releaseResources();
}
