/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
 * mirrored when the manipulation holds FLIP_HORIZONTAL, through MIDP's own drawRegion, and fills
 * a polygon with a colour that carries alpha, row by row through MIDP images made by createRGBImage
 * with processAlpha (MicroEmulator's drawRGB copies the pixels without blending them).
 */
package com.nokia.mid.ui;

import java.util.Arrays;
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
    // Only FLIP_HORIZONTAL is honoured here; the Nokia API also applies its vertical flip and
    // rotations.
    int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
    // Anchor 0 means top left, as in Graphics.drawImage.
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argbColor) {
    int top = Integer.MAX_VALUE;
    int bottom = Integer.MIN_VALUE;
    for (int i = 0; i < nPoints; i++) {
      top = Math.min(top, yPoints[yOffset + i]);
      bottom = Math.max(bottom, yPoints[yOffset + i]);
    }
    int[] crossings = new int[nPoints];
    for (int y = top; y < bottom; y++) {
      // Even-odd rule: the edges crossing the middle of this row, sorted, bound the spans to fill.
      int count = 0;
      for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
        int y1 = yPoints[yOffset + j];
        int y2 = yPoints[yOffset + i];
        if ((y1 <= y) != (y2 <= y)) {
          int x1 = xPoints[xOffset + j];
          int x2 = xPoints[xOffset + i];
          crossings[count++] = x1 + (int) Math.round((y + 0.5 - y1) * (x2 - x1) / (y2 - y1));
        }
      }
      Arrays.sort(crossings, 0, count);
      for (int k = 0; k + 1 < count; k += 2) {
        int width = crossings[k + 1] - crossings[k];
        if (width > 0) {
          int[] row = new int[width];
          Arrays.fill(row, argbColor);
          graphics.drawImage(Image.createRGBImage(row, width, 1, true), crossings[k], y,
              Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
}
