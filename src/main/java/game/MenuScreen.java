/*
 * Drives the menu as a state machine held in state: 0 splash, 1 main menu, 2 sound and vibrate
 * options, 3 help panel, 4 a screen left only by the home button, 5 single or multiplayer choice,
 * and 6 multiplayer kind. setState loads each screen's images and buttons on first use and then
 * switches state. handlePointer turns button releases into actions, and handleKey moves and
 * activates a cursor with the number keys. Picking a game mode sets the mode flags on the shared
 * canvas, then either starts a game there or enters Bluetooth mode.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    BluetoothBoardCanvas canvas;
    int state;
    int width,  height;
    Image logoImage,  background,  menuLogo,  aboutLogo;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * True once a game has been started from this menu; it adds the continue entry, changes the
     * main menu spacing and lets menuSelection reach 0.
     */
    boolean continueAvailable;
    //sfx
    boolean soundOn = true;
    /**
     * Read by the MIDlet's vibrate method before it vibrates.
     */
    boolean vibrateOn = true;
    Button continueButton,  playButton,  optionButton,  helpButton,  aboutButton,  exitButton,  soundOnButton,  soundOffButton,  vibrateOnButton,  vibrateOffButton,  helpPanel,  homeButton;
    Image helpText,  upArrow,  downArrow;
    /**
     * Main menu cursor dispatched by activateSelection: 0 resumes, 1 opens mode choice, 2 options,
     * 3 help, 4 state 4, and 5 exits.
     */
    int menuSelection = 1;
    /**
     * Options cursor that cycles 0 to 2; with KEY_NUM5, 0 toggles sound and 1 toggles vibrate,
     * while 2 toggles nothing.
     */
    byte optionSelection;
    Button singlePlayerButton,  multiplayerButton,  nfcButton,  samePhoneButton;

    /**
     * Screen size is copied once, so all layouts use the canvas size at construction.
     */
    public MenuScreen(BluetoothBoardCanvas alinethree, FontImages fontImages) {
        canvas = alinethree;
        width = alinethree.canvasWidth;
        height = alinethree.canvasHeight;
    }

    public final void loadImages() {
        try {
            logoImage = Image.createImage("/res/menu/logo.png");
            background = Image.createImage("/res/menu/splash.jpg");
            aboutLogo = Image.createImage("/res/menu/aboutLogo.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // State 0 is set even if an image failed to load.
        state = 0;
    }

    private void layoutMenu() {
        // The menu background loads only if none is set yet; after state 0, the splash image
        // already fills the field and stays in use.
        if (background == null) {
            try {
                background = Image.createImage("/res/menu/menuBg.jpg");
            } catch (Exception e) {
            }
        }

        // Buttons are built once, keyed on continueButton; later calls only reposition them.
        if (continueButton == null) {
            continueButton = new Button(0, 0, "/res/menu/continue0.png", "/res/menu/continue1.png");
            playButton = new Button(0, 0, "/res/menu/play0.png", "/res/menu/play1.png");
            optionButton = new Button(0, 0, "/res/menu/option0.png", "/res/menu/option1.png");
            helpButton = new Button(0, 0, "/res/menu/help0.png", "/res/menu/help1.png");
            aboutButton = new Button(0, 0, "/res/menu/about0.png", "/res/menu/about1.png");
            exitButton = new Button(0, 0, "/res/menu/exit0.png", "/res/menu/exit1.png");
            // The fixed widths centre each option image; e.g. on a 360-wide screen, (360 - 194) >>
            // 1 gives x 83.
            soundOnButton = new Button((width - 194) >> 1, 270, "/res/menu/soundon0.png", "/res/menu/soundon1.png");
            soundOffButton = new Button((width - 211) >> 1, 270, "/res/menu/soundoff0.png", "/res/menu/soundoff1.png");
            vibrateOnButton = new Button((width - 273) >> 1, soundOnButton.y + 80, "/res/menu/vibrateon0.png", "/res/menu/vibrateon1.png");
            vibrateOffButton = new Button((width - 290) >> 1, soundOnButton.y + 80, "/res/menu/vibrateoff0.png", "/res/menu/vibrateoff1.png");

            homeButton = new Button(width - 60, height - 60, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
        }

        // Entries are centred horizontally: a 200-wide button on a 360-wide screen gets x 80. With
        // continue, the column starts at y 150 in 60 px steps; without it, at y 160 in 70 px
        // steps.
        if (continueAvailable) {
            continueButton.setPosition((width - continueButton.width) >> 1, 150);
            playButton.setPosition((width - playButton.width) >> 1, continueButton.y + 60);
            optionButton.setPosition((width - optionButton.width) >> 1, playButton.y + 60);
            helpButton.setPosition((width - helpButton.width) >> 1, optionButton.y + 60);
            aboutButton.setPosition((width - aboutButton.width) >> 1, helpButton.y + 60);
            exitButton.setPosition((width - exitButton.width) >> 1, aboutButton.y + 60);
        } else {
            playButton.setPosition((width - playButton.width) >> 1, 160);
            optionButton.setPosition((width - optionButton.width) >> 1, playButton.y + 70);
            helpButton.setPosition((width - helpButton.width) >> 1, optionButton.y + 70);
            aboutButton.setPosition((width - aboutButton.width) >> 1, helpButton.y + 70);
            exitButton.setPosition((width - exitButton.width) >> 1, aboutButton.y + 70);
        }

        // Every return to the main menu through layoutMenu ends in state 1 here.
        state = 1;
    }

    public final void setState(int st) {
        switch (st) {
            case 0:
                loadImages();
                break;
            case 1:
                // background is usually already set by state 0, and in that case menuLogo is not
                // loaded either.
                if (background == null) {
                    try {
                        background = Image.createImage("/res/menu/menuBg.jpg");
                        menuLogo = Image.createImage("/res/menu/menuLogo.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // layoutMenu sets state 1, which the assignment at the end of setState then
                // repeats.
                layoutMenu();
                break;
            case 3:
                if (helpPanel == null) {
                    try {
                        if (helpPanel == null) {
                            try {
                                helpText = Image.createImage("/res/menu/helpText.png");
                                upArrow = Image.createImage("/res/menu/upArrow.png");
                                downArrow = Image.createImage("/res/menu/downArrow.png");
                            } catch (Exception e) {
                            }
                            // A rectangle with no fill (both colors -1) and no images, as wide as
                            // the help image and 365 px tall; its label is cleared.
                            helpPanel = new Button((width - helpText.getWidth()) >> 1, 137, helpText.getWidth(), 365, -1, -1);
                            helpPanel.selected = true;
                            helpPanel.textX = helpPanel.x;
                            helpPanel.textY = helpPanel.y;
                            helpPanel.label = null;
                            helpPanel.images = null;
                        }
                    } catch (Exception e) {
                    }
                }
                // textY goes back to the panel top each time help is entered.
                helpPanel.textY = helpPanel.y;
                break;
            case 5:
                if (singlePlayerButton == null) {
                    // Created once; state 6 places its buttons relative to these, so state 5 must
                    // be set before state 6.
                    singlePlayerButton = new Button((width - 282) >> 1, 265, "/res/menu/singleplayer0.png", "/res/menu/singleplayer1.png");
                    multiplayerButton = new Button((width - 242) >> 1, 339, "/res/menu/multiplayer0.png", "/res/menu/multiplayer1.png");
                }
                break;
            case 6:
                if (nfcButton == null) {
                    // Placed 30 px above the single-player button and 15 px below the multiplayer
                    // button.
                    nfcButton = new Button((width - 253) >> 1, singlePlayerButton.y - 30, "/res/menu/nfc0.png", "/res/menu/nfc1.png");
                    samePhoneButton = new Button((width - 243) >> 1, multiplayerButton.y + 15, "/res/menu/samephone0.png", "/res/menu/samephone1.png");
                }
                break;

        }
        // st is stored after any loading, including states 2 and 4, which need no setup here.
        state = st;
    }

    protected final void handlePointer(int px, int py) {
        boolean selected;
        switch (state) {
            // The splash screen ignores touches.
            case 0:
                return;

            case 1:
                // Exit is tested first. activateSelection dispatches on menuSelection, not on
                // which button was released.
                selected = exitButton.release(px, py);
                if (selected) {
                    activateSelection();
                    return;
                }
                // Continue is only live once a game exists; when it fires, selected stays true and
                // the other buttons are skipped.
                if (continueAvailable) {
                    selected = continueButton.release(px, py);
                    if (selected) {
                        activateSelection();
                    }
                }
                if (!selected) {
                    selected = playButton.release(px, py);
                    if (selected) {
                        activateSelection();
                        return;
                    }
                    selected = optionButton.release(px, py);
                    if (selected) {
                        activateSelection();
                        return;
                    }
                    selected = helpButton.release(px, py);
                    if (selected) {
                        activateSelection();
                        return;
                    }
                    selected = aboutButton.release(px, py);
                    if (selected) {
                        activateSelection();
                        return;
                    }
                }
                break;
            // For sound and for vibrate, only the button matching the current setting is tested,
            // and a hit flips that setting.
            case 2:
                //sfx
                if (soundOn) {
                    selected = soundOnButton.release(px, py);
                    if (selected) {
                        soundOn = false;
                    }
                } else {
                    selected = soundOffButton.release(px, py);
                    if (selected) {
                        soundOn = true;
                    }
                }
                if (vibrateOn) {
                    selected = vibrateOnButton.release(px, py);
                    if (selected) {
                        vibrateOn = false;
                    }
                } else {
                    selected = vibrateOffButton.release(px, py);
                    if (selected) {
                        vibrateOn = true;
                    }
                }
                // selected now holds only the vibrate result, so home is still tested after a
                // sound toggle.
                if (!selected) {
                    selected = homeButton.release(px, py);
                    if (selected) {
                        // Laying out the menu again returns to state 1.
                        layoutMenu();
                        return;
                    }
                }
                break;
            case 3:
                selected = homeButton.release(px, py);
                if (selected) {
                    state = 1;
                    return;
                }
                // A touch that misses home is passed to the help panel.
                helpPanel.release(px, py);
                return;
            case 4:
                selected = homeButton.release(px, py);
                if (selected) {
                    state = 1;
                    return;
                }
                break;
            case 5:
                selected = singlePlayerButton.release(px, py);
                if (selected) {
                    // Single player means versus the computer and not local; a started game makes
                    // continue available.
                    canvas.isVsComputer = true;
                    canvas.isLocalGame = false;
                    canvas.initGame();
                    continueAvailable = true;
                    return;
                }

                selected = multiplayerButton.release(px, py);
                if (selected) {
                    // Multiplayer only opens the next choice, state 6.
                    setState(6);
                    return;
                }
                selected = homeButton.release(px, py);
                if (selected) {
                    state = 1;
                    return;
                }
                break;
            case 6:
                selected = nfcButton.release(px, py);
                if (selected) {
                    canvas.isVsComputer = false;
                    canvas.isLocalGame = false;
                    continueAvailable = false;
                    // Bluetooth play hands over to the canvas with mode 10 and turns the continue
                    // entry off.
                    canvas.enterBluetoothMode((byte) 10);
                    return;
                }
                selected = samePhoneButton.release(px, py);
                if (selected) {
                    canvas.isVsComputer = false;
                    canvas.isLocalGame = true;
                    // Same-phone play is local and has no computer player.
                    canvas.initGame();
                    continueAvailable = true;
                    return;
                }
                selected = homeButton.release(px, py);
                if (selected) {
                    state = 1;
                    return;
                }
                break;

        }
    }

    /**
     * Cases 1 to 4 switch the menu state, and case 5 exits the MIDlet.
     */
    private void activateSelection() {
        switch (menuSelection) {
            case 0:
                // Resuming shows canvas screen 5; if it is the local player's turn, message 0 is
                // sent, otherwise only the pending key is cleared.
                canvas.loadContinueImage();
                canvas.screenState = 5;
                if (!canvas.isMyTurn()) {
                    canvas.inputKey = 0;
                    return;
                } else {
                    canvas.sendMessage(0);
                    return;
                }
            case 1:
                setState(5);
                return;
            case 2:
                setState(2);
                return;
            case 3:
                setState(3);
                return;
            case 4:
                setState(4);
                return;
            case 5:
                canvas.midlet.exit();
                break;
        }
    }

    /**
     * keyLeft or * only clears the pending key. keyRight or # returns to the main menu from states
     * 2 to 4. Keys 2, 8 and 5 move and activate the cursors on the main and options screens.
     */
    public final void handleKey(int keyCode) {
        if (keyCode == canvas.keyLeft || keyCode == Canvas.KEY_STAR) {

            canvas.inputKey = 0;
        } else {
            if (keyCode == canvas.keyRight || keyCode == Canvas.KEY_POUND) {
                switch (state) {
                    case 2:
                    case 3:
                    case 4:
                        layoutMenu();
                        break;
                }
            } else {
                if (keyCode == Canvas.KEY_NUM2) {
                    switch (state) {
                        case 1:
                            if (continueAvailable) {
                                // Up with continue wraps over 0 to 5: (0 + 5) % 6 = 5.
                                menuSelection = (menuSelection + 5) % 6;
                            } else {
                                // Without continue the range is 1 to 5: decrementing from 1 gives
                                // 0, which wraps to 5.
                                menuSelection--;
                                if (menuSelection == 0) {
                                    menuSelection = 5;
                                } else if (menuSelection == 6) {
                                    menuSelection = 5;
                                }
                            }
                            break;
                        case 2:
                            // Up moves through the options as 0, 2, 1 and wraps.
                            if (optionSelection == 0) {
                                optionSelection = 2;
                            } else if (optionSelection == 1) {
                                optionSelection = 0;
                            } else if (optionSelection == 2) {
                                optionSelection = 1;
                            }
                            break;
                    }
                } else if (keyCode == Canvas.KEY_NUM8) {
                    switch (state) {



                        case 1:
                            if (continueAvailable) {
                                // Down with continue: (5 + 1) % 6 = 0, the continue entry.
                                menuSelection = (menuSelection + 1) % 6;
                            } else {
                                // Without continue, 5 + 1 = 6 wraps to 1, skipping 0.
                                menuSelection++;
                                if (menuSelection == 6) {
                                    menuSelection = 1;
                                }
                            }
                            break;
                        case 2:
                            if (optionSelection == 0) {
                                optionSelection = 1;
                            } else if (optionSelection == 1) {
                                optionSelection = 2;
                            } else if (optionSelection == 2) {
                                optionSelection = 0;
                            }
                            break;
                    }
                } else if (keyCode == Canvas.KEY_NUM5) {
                    switch (state) {
                        case 1:
                            activateSelection();
                            break;
                        case 2:
                            if (optionSelection == 0) {
                                soundOn = !soundOn;
                            } else if (optionSelection == 1) {
                                vibrateOn = !vibrateOn;
                            }
                            break;
                    }
                }
            }
        }
        // Every key path ends by clearing the canvas's pending key.
        canvas.inputKey = 0;
    }
}
