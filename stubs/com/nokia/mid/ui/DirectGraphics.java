/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
 * mirrored when the manipulation holds FLIP_HORIZONTAL, through MIDP's own drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 8192;

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
    // Anchor 0 means top left, as in Graphics.drawImage.
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }
}
