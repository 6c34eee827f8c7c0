/*
 * Loads one font image and two digit images from bundled resources when constructed. The images
 * load in order inside a single try: the first failure stops loading, and its exception is
 * swallowed. Any slots after the failing image stay null, so code that draws from these arrays has
 * to expect missing images.
 */
package game;

import javax.microedition.lcdui.Image;

public final class FontImages {

    private Image fontImages[],  numberImages[];

    static {
        byte FontCharGaps[][] = {
            {
                37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37
            }
        };
    }

    public FontImages() {
        byte FontCharWidths[][] = {
            {
                21, 21, 21, 21, 21, 21, 21, 21, 21, 21
            }
        };
        byte NumberCharGaps[] = {
            21, 18
        };
        byte NumberCharOffsets[] = {
            37, 32
        };

        try {
            fontImages = new Image[1];
            fontImages[0] = Image.createImage("/res/drawstring/font0.png");
            numberImages = new Image[2];
            numberImages[0] = Image.createImage("/res/drawstring/number0.png");
            numberImages[1] = Image.createImage("/res/drawstring/number1.png");
        } catch (Exception e) {
        }
    }
}
