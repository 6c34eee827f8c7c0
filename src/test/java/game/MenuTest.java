/*
 * Drives MenuScreen by touches and keys and reads its state; the assertions show 1 for the main
 * menu, 2 options, 3 help, 4 about and 5 play. atMainMenu and backAtMainMenu both wait for state
 * 1, so each test must return there by Home or by a key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test starts and ends at the main menu.
 */
public class MenuTest {

    private MenuScreen menu;

    @Before
    public void atMainMenu() {
        menu = Phone.start().screen;
        Phone.waitForMenu(1);
    }

    @After
    public void backAtMainMenu() {
        Phone.waitForMenu(1);
    }

    @Test
    public void aTouchOpensTheButtonTouchedAndKeysMoveAndOpen() {
        Phone.tap(menu.optionButton);
        assertEquals(2, menu.state);
        Phone.tap(menu.homeButton);
        Phone.tap(menu.aboutButton);
        assertEquals(4, menu.state);
        Phone.tap(menu.homeButton);
        Phone.tap(menu.helpButton);
        assertEquals(3, menu.state);
        Phone.tap(menu.homeButton);
        Phone.tap(menu.playButton);
        assertEquals(5, menu.state);
        Phone.tap(menu.homeButton);
        Phone.waitForMenu(1);

        // without Continue the rows run 1 (Play) to 5 (Exit) and wrap
        menu.menuSelection = 1;
        // Traced: KEY_NUM2 wraps 1 up to 5, three KEY_NUM8 presses step 5, 1, 2, 3, and KEY_NUM5
        // opens row 3, the help screen (state 3). KEY_POUND then has to bring the menu back to
        // state 1 for backAtMainMenu.
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(5, menu.menuSelection);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(3, menu.menuSelection);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(3, menu.state);
        Phone.key(Canvas.KEY_POUND);
    }

    @Test
    public void optionsSwitchSoundAndVibrationAndHomeGoesBack() {
        Phone.tap(menu.optionButton);
        assertTrue(menu.soundOn);
        // The on button switches sound off and the off button switches it on again; vibration
        // works the same way.
        Phone.tap(menu.soundOnButton);
        assertFalse(menu.soundOn);
        Phone.tap(menu.soundOffButton);
        assertTrue(menu.soundOn);
        Phone.tap(menu.vibrateOnButton);
        assertFalse(menu.vibrateOn);
        Phone.tap(menu.vibrateOffButton);
        assertTrue(menu.vibrateOn);
        assertEquals(2, menu.state);
        Phone.tap(menu.homeButton);
        assertEquals(1, menu.state);
    }

    @Test
    public void aDragScrollsTheHelpTextAndStopsAtBothEnds() {
        Phone.tap(menu.helpButton);
        Button panel = menu.helpPanel;
        int top = panel.y;
        // bottom is the textY at which the text's lower edge meets the panel's lower edge. The
        // first drag moves the text up 100 px with the finger. Two 400 px drags up overshoot and
        // stop at bottom, and two drags down stop at top.
        int bottom = panel.y - (menu.helpText.getHeight() - panel.height);
        assertEquals(top, panel.textY);
        Phone.drag(400, 300, 180);
        assertEquals(top - 100, panel.textY);
        Phone.drag(500, 100, 180);
        Phone.drag(500, 100, 180);
        assertEquals(bottom, panel.textY);
        Phone.drag(150, 500, 180);
        Phone.drag(150, 500, 180);
        assertEquals(top, panel.textY);
        Phone.tap(menu.homeButton);
    }

    @Test
    public void aboutOpensAndGoesBack() {
        Phone.tap(menu.aboutButton);
        assertEquals(4, menu.state);
        assertNotNull(menu.aboutLogo);
        Phone.tap(menu.homeButton);
        assertEquals(1, menu.state);
    }
}
