/*
 * Full-screen canvas that holds the drawing state every screen shares: fonts, a random source, an
 * image cache filled by loadImage and read back in order by nextImage, and the Graphics handed to
 * paint. A timer calls requestRepaint every 100 ms, and paint stores the Graphics and passes
 * control to the current screen's render. Key presses go to the screen's onKey and releases go to
 * its update. The draw helpers use the Graphics saved by the latest paint.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends FullCanvas {
  public GameAppBase    app;
  public GameScreen     screen;

  public IntroScreen    introScreen;
  public StartScreen    startScreen;
  public LoadingScreen  loadingScreen;
  public CityScene      cityScene;
  public BattleScene    battleScene;
  public GameData       gameData;
  public Graphics       graphics;
  /**
   * Holds up to 31 images, and slot order is load order.
   */
  public Image[]        imageCache;
  public Font           smallFont, largeFont;
  public Random         random;
  /**
   * Set by requestRepaint and cleared at the end of paint, so timer ticks that arrive before a
   * frame finishes do not queue another one.
   */
  public boolean        repaintPending;
  /**
   * imageCount is how many cache slots loadImage has used; imageIndex is the 1-based position of
   * the image nextImage returned last.
   */
  public int            imageCount, imageIndex;

  /**
   * The screens are created before loadingScreen.start, so the intro screen's neighbours exist
   * when it begins.
   */
  public GameView(GameAppBase gameAppBase) {
    this.app = gameAppBase;

    this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    this.gameData = new GameData(this);

    this.introScreen = new IntroScreen(this);
    this.startScreen = new StartScreen(this);
    this.loadingScreen = new LoadingScreen(this);
    this.cityScene = new CityScene(this);

    this.imageCache = new Image[31];
    this.random = new Random();

    this.loadingScreen.start(null, this.introScreen, false);
  }

  /**
   * Returns a value from min to max inclusive by making the random int non-negative and taking it
   * modulo the range size; for min 2 and max 5 the range size is 4, so i % 4 gives 0 to 3 and the
   * result is 2 to 5.
   */
  public final int randomInt(int min, int max) {
    int i = this.random.nextInt();
    if (i < 0) {
      i = -i;
    }
    return i % (max + 1 - min) + min;
  }

  public final void paint(Graphics g) {
    this.graphics = g;
    this.screen.render();
    // Cleared only after render returns, which lets requestRepaint issue the next frame.
    this.repaintPending = false;
  }

  public final void requestRepaint() {
    // Skips the tick while no screen is set, before the first paint has supplied a Graphics, or
    // while a frame is still pending.
    if ((this.screen == null) || (this.graphics == null) || (this.repaintPending)) {
      return;
    }
    this.repaintPending = true;
    repaint();
    // serviceRepaints blocks until the queued paint has run, so the timer thread waits for each
    // frame.
    serviceRepaints();
  }

  public final void clearImages() {
    for (int i = this.imageCache.length - 1; i >= 0; i--) {
      this.imageCache[i] = null;
    }
    // Resetting both counters makes the next loadImage fill slot 0 and the next nextImage return
    // slot 0.
    this.imageCount = 0;
    this.imageIndex = 0;
  }

  /**
   * Puts the image in the next free slot and returns it; if creation fails the slot keeps its old
   * content but the count still advances, so later images keep their positions.
   */
  public final Image loadImage(String path) {
    try {
      this.imageCache[this.imageCount] = Image.createImage(path);
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("[GameViewBase.java]loadSurface error:").append(e).toString());
    }

    this.imageCount += 1;
    return this.imageCache[(this.imageCount - 1)];
  }

  // Steps through the cached images, wrapping back to the first one
  public final Image nextImage() {
    // With two images loaded, successive calls return slots 0, 1, 0, 1, because the index goes
    // back to 1 once it passes imageCount.
    this.imageIndex += 1;
    if (this.imageIndex > this.imageCount) {
      this.imageIndex = 1;
    }
    return this.imageCache[(this.imageIndex - 1)];
  }

  public final void drawImageRegion(int x, int y, int width, int height, int srcX, int srcY, Image image) {
    if ((image == null) || (this.graphics == null)) {
      return;
    }
    // Clipping to the target rectangle and offsetting by srcX and srcY draws only that part of the
    // image.
    this.graphics.setClip(x, y, width, height);
    this.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    // Restores the full-canvas clip so later drawing is not confined to this rectangle.
    this.graphics.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * Same clipped draw, but through Nokia's DirectGraphics so the manipulation flags, such as flips
   * or rotations, are applied; anchor 0 places the image by its top-left corner.
   */
  public final void drawImageRegion(int x, int y, int width, int height, int srcX, int srcY, Image image, int manipulation) {
    if ((image == null) || (this.graphics == null)) {
      return;
    }
    this.graphics.setClip(x, y, width, height);
    DirectUtils.getDirectGraphics(this.graphics).drawImage(image, x - srcX, y - srcY, 0, manipulation);
    this.graphics.setClip(0, 0, getWidth(), getHeight());
  }
  /**
   * Draws the text in black at (x+1, y+1) over four white copies shifted one pixel left, right, up
   * and down, which gives it a white outline; the font is set even when text is null.
   */
  public final void drawShadowText(String text, int x, int y) {
    this.graphics.setFont(this.smallFont);
    if (text != null) {
    	this.graphics.setColor(0xFFFFFF);
    	this.graphics.drawString(text, x+1-1, y+1, 0);
    	this.graphics.drawString(text, x+1+1, y+1, 0);
    	this.graphics.drawString(text, x+1, y+1-1, 0);
    	this.graphics.drawString(text, x+1, y+1+1, 0);
    	this.graphics.setColor(0x000000);
    	this.graphics.drawString(text, x+1, y+1, 0);
    }    
  }
  
  public final void drawBoxText(String text, int x, int y, int width, int height) {
    int[] xs = { x, x, x + width, x + width };
    int[] ys = { y, y + height, y + height, y };
    // The colour is ARGB, so the 0x80 alpha gives a half-transparent black box behind the text.
    DirectUtils.getDirectGraphics(this.graphics).fillPolygon(xs, 0, ys, 0, 4, 0x80000000);

    this.graphics.setFont(this.smallFont);
    if (text != null) {
      this.graphics.setColor(16777215);
      this.graphics.drawString(text, x + 1 - 1, y + 1, 0);
      this.graphics.drawString(text, x + 1 + 1, y + 1, 0);
      this.graphics.drawString(text, x + 1, y + 1 - 1, 0);
      this.graphics.drawString(text, x + 1, y + 1 + 1, 0);
      this.graphics.setColor(0);
      this.graphics.drawString(text, x + 1, y + 1, 0);
    }
  }

  public final void drawBoxTextCentered(String text, int x, int y, int width, int height) {
    int[] xs = { x, x, x + width, x + width };
    int[] ys = { y, y + height, y + height, y };
    this.graphics.setColor(16777215);
    // Half-transparent white fill; the setColor just before does not affect it, because
    // fillPolygon takes its own ARGB colour.
    DirectUtils.getDirectGraphics(this.graphics).fillPolygon(xs, 0, ys, 0, 4, 0x80FFFFFF);

    this.graphics.setFont(this.smallFont);
    if (text != null) {
      this.graphics.setColor(16777215);
      this.graphics.drawString(text, x + 1 - 1, y + 1, 0);
      this.graphics.drawString(text, x + 1 + 1, y + 1, 0);
      this.graphics.drawString(text, x + 1, y + 1 - 1, 0);
      this.graphics.drawString(text, x + 1, y + 1 + 1, 0);
      this.graphics.setColor(0);
      this.graphics.drawString(text, x + 1, y + 1, 0);
    }
  }

  /**
   * Sets the small font and draws the same outlined text as drawShadowText at (x+1, y+1), with no
   * box behind it.
   */
  public final void drawCenteredText(String text, int x, int y) {
    this.graphics.setColor(16777215);

    this.graphics.setFont(this.smallFont);
    if (text != null) {
      this.graphics.setColor(16777215);
      this.graphics.drawString(text, x + 1 - 1, y + 1, 0);
      this.graphics.drawString(text, x + 1 + 1, y + 1, 0);
      this.graphics.drawString(text, x + 1, y + 1 - 1, 0);
      this.graphics.drawString(text, x + 1, y + 1 + 1, 0);
      this.graphics.setColor(0);
      this.graphics.drawString(text, x + 1, y + 1, 0);
    }
  }

  /**
   * Splits on every occurrence of separator and keeps empty pieces; a source without the separator
   * gives a one-element array holding source itself.
   */
  public static final String[] split(String source, String separator) {
    String[] parts = null;
    if (source.indexOf(separator) != -1) {
      int start = 0;
      int count = 0;
      // Count the separators to size the result
      for (int k = 0; k < source.length(); k++) {
        int m;
        if ((m = source.indexOf(separator, k)) != -1) {
          count++;
          // Moving k to the match, then the loop's k++, steps past it; for "a,b,c" with "," the
          // matches at 1 and 3 give count 2 and a 3-element result.
          k = m;
        }
      }
      parts = new String[count + 1];
      for (int k = 0; k < parts.length; k++) {
        int m;
        if ((m = source.indexOf(separator, start)) != -1) {
          parts[k] = source.substring(start, m);
          start = m + separator.length();
        } else {
          // The final piece is everything after the last separator, which is "c" in that example.
          parts[k] = source.substring(start);
        }
      }
    } else {
      parts = new String[1];
      parts[0] = source;
    }
    return parts;
  }

  /**
   * notifyDestroyed does not call destroyApp itself, so the cleanup is run here first.
   */
  public final void exit() {
    this.app.destroyApp(true);
    this.app.notifyDestroyed();
  }

  public final void keyPressed(int keyCode) {
    this.screen.onKey(keyCode);
  }

  /**
   * Releasing a key calls the screen's update rather than onKey.
   */
  public final void keyReleased(int keyCode) {
    this.screen.update();
  }

  public final void startTimer() {
    TimerTask repaintTask = new TimerTask() {
      public final void run() {
        requestRepaint();
      }
    };
    // Runs at once and then every 100 ms on the timer's own thread.
    new Timer().schedule(repaintTask, 0L, 100L);
  }
}
