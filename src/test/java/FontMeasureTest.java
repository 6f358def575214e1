/*
 * Draws a sample string with font sheet 3 onto a black image, finds the box around every pixel
 * that is not black, and checks that box against the font's own measure. It then measures the same
 * text on two lines to check that the width stays that of the widest line while the height adds a
 * second line and one spacing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A font's measure agrees with the ink it draws. */
public class FontMeasureTest {
    @Test
    public void measuredWidthMatchesInkedWidth() {
        Phone.start();
        FrameLoader font = Game.spriteSheets[3];
        String text = "Wave 12: Arrived 3/5";
        Image image = Image.createImage(600, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 600, 60);
        font.setPalette(0);
        font.drawString(g, text, 20, 10, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[600 * 60];
        image.getRGB(rgb, 0, 600, 0, 0, 600, 60);
        // The bounds start inverted, so the first inked pixel sets all four; if nothing is drawn,
        // right stays -1 and the anchor check fails.
        int left = 600, right = -1, top = 60, bottom = -1;
        for (int i = 0; i < rgb.length; i++) {
            // getRGB gives alpha in the top byte, so only the colour bits are compared against the
            // black fill.
            if ((rgb[i] & 0xFFFFFF) != 0) {
                left = Math.min(left, i % 600);
                right = Math.max(right, i % 600);
                top = Math.min(top, i / 600);
                bottom = Math.max(bottom, i / 600);
            }
        }
        font.measure(text);
        int measured = FrameLoader.measuredWidth();
        int inked = right - left + 1;
        assertTrue("ink starts at the anchor", left >= 20 && left <= 23);
        // The ink must end inside anchor plus measure, and may be at most 6 pixels narrower than
        // the measure.
        assertTrue("ink " + inked + " within measure " + measured, right < 20 + measured && inked >= measured - 6);
        assertTrue(bottom - top + 1 <= font.measuredHeight() && bottom >= 10 + font.measuredHeight() / 2);
        font.measure(text + "\n" + text);
        assertEquals(measured, FrameLoader.measuredWidth());
        // Two lines give two line heights and one spacing between them, not two spacings.
        assertEquals(2 * font.getLineHeight() + font.getLineSpacing(), font.measuredHeight());
    }
}
