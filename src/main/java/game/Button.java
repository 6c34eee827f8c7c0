/*
 * A touch button drawn either from a released/pressed image pair or as a filled rectangle with a
 * text label. pressAt hit-tests a point and latches state to pressed. release clears the latch and
 * reports a click only when the release point also hits, so a press has to come before a release.
 * state is also the index into images and colors when paint draws.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Button {

    int x, y, width, height;
    byte state = 0; //0:release 1:press
    private byte collisionMode = 1; //1:rectangular; 2:pixel

    //usage of images 
    Image[] images;
    private Sprite hitSprite;

    //use colors
    int[]colors = {0, 0x00ff0000};

    //use font
    String label = "button";
    int textColor = 0;
    int textX, textY;
    /**
     * Shared counter for default labels; since it is a byte, it wraps to negative past 127.
     */
    private static byte buttonCount = 0;

    boolean selected;
    int pressY;

    public final void setPosition(int x, int y) {
        // the label moves with the button
        textX += x - this.x;
        textY += y - this.y;
        this.x = x;
        this.y = y;
    }

    public Button() {
        images = new Image[2];
    }

    public Button(int x, int y, int width, int height, int release_color, int press_color) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        colors[0] = release_color;
        colors[1] = press_color;
        collisionMode = 1;
        buttonCount++;
        label = "button" + buttonCount;
        // The label sits 5 px inside the top-left corner.
        textX = x + 5;
        textY = y + 5;
    }

    public Button(int x, int y, String imgFile0, String imgFile1) {
        this.x = x;
        this.y = y;
        if (images == null) {
            images = new Image[2];
        }
        try {
            images[0] = Image.createImage(imgFile0);
        } catch (Exception e) {
        }
        try {
            images[1] = Image.createImage(imgFile1);
        } catch (Exception e) {
        }

        // A missing pressed image falls back to the released one, so one image can serve both
        // states.
        if (images[1] == null && images[0] != null) {
            images[1] = images[0];
        }
        // Size comes from the released image, else from the pressed one; if neither loaded, width
        // and height stay 0 and the rectangle test never hits.
        if (images[0] != null) {
            width = images[0].getWidth();
            height = images[0].getHeight();
        } else if (images[1] != null) {
            width = images[1].getWidth();
            height = images[1].getHeight();
        }
        collisionMode = 1;
        buttonCount++;
        label = "button" + buttonCount;

    }

    public final boolean pressAt(int px, int py) {
        boolean in = false;
        // A button that is already pressed ignores further presses until release. The rectangle
        // test is half-open: a 40-wide button at x 10 hits px 10 to 49 but not 50.
        if (state == 0) {
            if (collisionMode == 2 && images != null) {
                if (hitSprite == null) {
                    // Pixel mode places a small sprite at the touch point and tests it against the
                    // opaque pixels of the button image.
                    hitSprite = new Sprite(Image.createImage(2, 2));
                }
                hitSprite.setPosition(px, py);
                // Tests the released image, or the pressed image when the released one is missing.
                if (images[0] != null) {
                    in = hitSprite.collidesWith(images[0], x, y, true);
                } else {
                    in = hitSprite.collidesWith(images[1], x, y, true);
                }
            } else {
                in = (px >= x && px < (x + width) && py >= y && py < (y + height));
            }
            if (in) {
                state = 1;
                pressY = py;
            }
        }
        return in;
    }

    public final boolean release(int px, int py) {
        if (state == 1) {
            // Clearing state first lets pressAt re-test the release point; for example, pressed
            // inside and released outside leaves state 0 and returns false.
            state = 0;
            pressAt(px, py);
            if (state == 1) {
                state = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (images != null) {
            if (images[state] != null) {
                g.drawImage(images[state], x, y, g.TOP | g.LEFT);
            }
        } else {
            // A color of -1 skips the fill, so only the label is drawn.
            if (colors[state] != -1) {
                g.setColor(colors[state]);
                g.fillRect(x, y, width, height);
            }
            g.setColor(textColor);
            g.drawString(label, textX, textY, g.TOP | g.LEFT);
        }
    }
}
