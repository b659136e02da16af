import javax.microedition.lcdui.Image;

/**
 * Title screen with new game, continue and exit. It loads the images that the city and battle
 * scenes draw with, and keeps them in its fields after it is left.
 */
public final class StartScreen extends GameScreen {
  /**
   * onKey tests cursor 1 for continue and 2 for exit, so this order must stay.
   */
  private static final String[] MENU = { "新游戏", "继续游戏", "退出" };

  private GameView view;
  private int      cursor;
  public Image     imgMain, imgMap, imgButton, imgCity, imgGeneral, imgFrame1, imgFrame2, imgFrame3,
      imgSelect, imgInterior, imgInterior3, imgOrder, imgCursor, imgArrow;
  // Characters per line of the wrapped message and dialogue text.
  public int       lineLength = 12;

  public StartScreen(GameView gameView) {
    view = gameView;
    imagePaths = new String[] { "/main.png", "/map.png", "/button.png", "/city.png",
        "/general.png", "/frame1.png", "/frame2.png", "/frame3.png", "/select.png",
        "/interior.png", "/interior3.png", "/order.png", "/cursor.png", "/arrow.png" };
  }

  public final void render() {
    view.drawImageRegion(0, 0, imgMain.getWidth(), imgMain.getHeight(), 0, 0, imgMain);
    for (int i = 0; i < MENU.length; i++) {
      // Rows are 24 pixels apart from y 110; the marker at 114 + 24 * cursor sits 4 pixels lower,
      // left of the text at x 50.
      view.drawShadowText(MENU[i], 64, 110 + 24 * i);
    }
    view.drawImageRegion(50, 114 + 24 * cursor, imgOrder.getWidth(), imgOrder.getHeight(), 0, 0,
        imgOrder);
  }

  public final void onKey(int keyCode) {
    switch (keyCode) {
      // Arrows up and down are -1 and -2, select -5 and left soft -6, matching the driver's key
      // codes; '2', '8' and '5' are the keypad keys.
      case -1:
      case '2':
        // Adding length - 1 instead of subtracting 1 keeps the value non-negative: (0 + 3 - 1) % 3
        // = 2, so up from the top wraps to exit.
        cursor = (cursor + MENU.length - 1) % MENU.length;
        return;
      case -2:
      case '8':
        cursor = (cursor + 1) % MENU.length;
        return;
      case -5:
      case -6:
      case '5':
        if (cursor == 2) {
          view.exit();
          return;
        }
        // A new game and a continued one each start from a fresh city scene.
        CityScene scene = new CityScene(view);
        // With no loadable save the title stays and the new scene is dropped before the view ever
        // holds it.
        if (cursor == 1 && !scene.loadGame()) {
          return;
        }
        view.cityScene = scene;
        view.loadingScreen.start(this, scene, true);
        return;
      default:
        return;
    }
  }

  public final void update() {}

  // Images are taken in the order of imagePaths.
  public final void loadResources() {
    imgMain = view.nextImage();
    imgMap = view.nextImage();
    imgButton = view.nextImage();
    imgCity = view.nextImage();
    imgGeneral = view.nextImage();
    imgFrame1 = view.nextImage();
    imgFrame2 = view.nextImage();
    imgFrame3 = view.nextImage();
    imgSelect = view.nextImage();
    imgInterior = view.nextImage();
    imgInterior3 = view.nextImage();
    imgOrder = view.nextImage();
    imgCursor = view.nextImage();
    imgArrow = view.nextImage();
  }

  public final void releaseResources() {
    view.clearImages();
  }
}
