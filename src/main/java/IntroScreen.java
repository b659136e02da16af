/*
 * Plays three timed splash images and moves one frame forward on each render call: the first image
 * for 15 frames, the second for 22, then the third on black for 8 frames before it asks the
 * loading screen to move on to the start screen. Keys are ignored. The three images come from the
 * view's image cache in imagePaths order, and releasing resources clears that whole cache.
 */
import javax.microedition.lcdui.Image;

public final class IntroScreen extends GameScreen {
  private GameView view;
  private Image    monternetImage, spImage, digiredImage;

  public IntroScreen(GameView gameView) {
    view = gameView;

    state = 0;
    stateTime = 0;

    imagePaths = new String[3];
    imagePaths[0] = "/monternet.png";
    imagePaths[1] = "/sp.png";
    imagePaths[2] = "/digired.png";
  }

  public final void onKey(int keyCode) {}

  public final void update() {}

  public final void render() {
    switch (state) {
      case 0:
        view.graphics.setColor(16777215);
        view.graphics.fillRect(0, 0, screenWidth, screenHeight);
        view.drawImageRegion(screenWidth / 2 - monternetImage.getWidth() / 2,
                screenHeight / 2 - monternetImage.getHeight() / 2 - 10, monternetImage.getWidth(),
                monternetImage.getHeight(), 0, 0, monternetImage);

        stateTime++;
        if (15 == stateTime) {
          stateTime = 0;
          state = 1;
        }

        return;
      case 1:
        view.graphics.setColor(16777215);
        view.graphics.fillRect(0, 0, screenWidth, screenHeight);
        view.drawImageRegion(screenWidth / 2 - spImage.getWidth() / 2,
                (screenHeight - spImage.getHeight()) / 2, spImage.getWidth(), spImage.getHeight(),
                0, 0, spImage);

        stateTime++;
        if (22 == stateTime) {
          // Starting at -8 means the increment in state 2 reaches 0 after eight frames; since the
          // count keeps rising afterwards, the loading screen is started only once.
          stateTime = -8;
          state = 2;
        }
        return;
      case 2:
        view.graphics.setColor(0);
        view.graphics.fillRect(0, 0, screenWidth, screenHeight);
        view.drawImageRegion(screenWidth / 2 - digiredImage.getWidth() / 2, 60,
                digiredImage.getWidth(), digiredImage.getHeight(), 0, 0, digiredImage);

        view.graphics.setColor(255, 255, 255);
        view.graphics.setFont(view.smallFont);

        stateTime++;
        if (0 == stateTime) {
          view.loadingScreen.start(this, view.startScreen, true);
        }

        return;
      default:
        return;
    }

  }

  public final void loadResources() {
    // Takes the next three cached images in turn, so they must have been cached in imagePaths
    // order.
    monternetImage = view.nextImage();
    spImage = view.nextImage();
    digiredImage = view.nextImage();
  }

  public final void releaseResources() {
    if (view != null) view.clearImages();
    monternetImage = null;
    spImage = null;
    digiredImage = null;
  }
}
