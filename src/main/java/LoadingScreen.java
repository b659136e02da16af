/**
 * Switches from one GameScreen to another while loading the target's images, one per frame. start
 * releases the outgoing screen's resources, records how many image paths the target lists, and
 * installs itself as view.screen. Each render call then loads the next image through
 * view.loadImage, using stateTime as the index. Once every image is loaded, it calls the target's
 * loadResources and makes the target the active screen. A progress bar is drawn only when there
 * are images to load, a previous screen exists and loadOnly is set.
 */
public final class LoadingScreen extends GameScreen {

    public LoadingScreen(GameView view) {
        this.view = view;
    }

    public final void loadResources() {
    }

    public final boolean start(GameScreen from, GameScreen to, boolean loadOnly) {
        if (to == null) {
            // A null target is refused, and the current screen stays active.
            return false;
        } else {
            this.fromScreen = from;
            this.toScreen = to;
            this.loadOnly = loadOnly;
            if (this.fromScreen != null) {
                this.fromScreen.releaseResources();
            }

            if (to.imagePaths != null) {
                this.total = to.imagePaths.length;
            } else {
                this.total = 0;
            }

            // From here on, render drives the loading; stateTime is reset because it serves as the
            // index of the next image.
            this.view.screen = this;
            this.stateTime = 0;
            return true;
        }
    }

    private boolean advance() {
        if (this.stateTime < this.total) {
            this.view.loadImage(this.toScreen.imagePaths[this.stateTime]);
            ++this.stateTime;
            return true;
        } else {
            return false;
        }
    }

    public final void render() {
        if (this.total > 0 && this.fromScreen != null && this.loadOnly) {
            this.drawProgress(this.stateTime, this.total);
        }

        if (!this.advance()) {
            // advance returns false once stateTime reaches total, and also at once when total is
            // zero, so an empty path list switches screens on the first frame.
            this.finish();
        }

    }

    public final void releaseResources() {
    }

    public final void onKey(int key) {
    }

    public final void update() {
    }

    private void drawProgress(int done, int count) {
        // The bar is 100 px wide, centred horizontally at y 80, with a 96 px inner track; render
        // only calls this when count is above zero.
        int barX = (GameScreen.screenWidth - 100) / 2;
        this.view.graphics.setColor(4, 31, 48);
        this.view.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.view.graphics.setColor(255, 255, 255);
        this.view.graphics.fillRect(barX, 80, 100, 6);
        this.view.graphics.setColor(4, 31, 48);
        this.view.graphics.fillRect(barX+1, 81, 98, 4);
        this.view.graphics.setColor(12017972);
        // The multiplication comes before the division so integer division does not cut small
        // fractions to zero; for example, done 3 of count 4 gives 96*3/4 = 72 px.
        this.view.graphics.fillRect(barX+2, 82, 96*done/count, 2);
    }

    private void finish() {
        if (this.toScreen != null) {
            this.toScreen.loadResources();
            this.view.screen = this.toScreen;
        }
    }

    public GameView view;
    public GameScreen fromScreen;
    public GameScreen toScreen;
    public int total;
    public boolean loadOnly;
}
