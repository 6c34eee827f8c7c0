/*
 * Plays games on one phone from the main menu through Phone's taps and its reflective reads of the
 * canvas fields turn, subState, selectedCoin and coins. playOneAction chooses a touch from the
 * side in turn and the subState, and waitForPlayer blocks until the phone hands control back, so
 * every action follows a wait. Each test starts at the main menu and ends through home, which
 * waits for the player before tapping Home and then waits for menu state 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Games on one phone, played by touch from the main menu.
 */
public class GameTest {

    private BluetoothBoardCanvas canvas;

    @Before
    public void atMainMenu() {
        canvas = Phone.start();
        Phone.waitForMenu(1);
    }

    private static int turn() {
        return Phone.getInt("turn");
    }

    private static int subState() {
        return Phone.getInt("subState");
    }

    private static boolean occupied(int point) {
        Cell[] coins = Phone.coins();
        for (int i = 0; i < coins.length; ++i) {
            if (!coins[i].removed && coins[i].index == point) {
                return true;
            }
        }
        return false;
    }

    private static void tapPoint(int point) {
        Phone.tap(((int[]) Phone.get("boardX"))[point], ((int[]) Phone.get("boardY"))[point]);
    }

    private static void tapCoin(Cell coin) {
        Phone.tap(coin.x, coin.y);
    }

    /**
     * Waits while the phone is busy: the computer's turn, or a coin on its way.
     */
    private void waitForPlayer(boolean vsComputer) {
        long end = System.currentTimeMillis() + 15000;
        // Keeps waiting while the board is shown (screenState 1) and one of these holds: subState
        // is 2, the computer has turn 1 in a game against it, or subState is 0 and no waiting coin
        // is selected yet. If screenState leaves 1, the wait ends at once, so a finished game also
        // ends it.
        while (canvas.screenState == 1 && (subState() == 2 || vsComputer && turn() == 1 || subState() == 0 && Phone.getInt("selectedCoin") < 0)) {
            assertTrue("the phone did not hand the turn back", System.currentTimeMillis() < end);
            Phone.sleep(5);
        }
    }

    /**
     * Plays one action for the side in turn, as a person would by touch: place on the first free
     * point, remove the first coin of the other side, or make the first move that the board takes.
     */
    private void playOneAction() {
        int side = turn();
        Cell[] coins = Phone.coins();
        switch (subState()) {
            case 0:
                // Placing needs only a touch on the lowest-numbered of the 24 points that has no
                // coin, because the phone has already selected the coin.
                for (int point = 0; point < 24; ++point) {
                    if (!occupied(point)) {
                        tapPoint(point);
                        return;
                    }
                }
                break;
            case 1:
                // Side 0 owns coins 0 to 8 and side 1 owns coins 9 to 17. Each coin still in play
                // is touched, then a free point; a refused move leaves subState at 1, so the next
                // pair is tried.
                for (int coin = side * 9; coin < side * 9 + 9; ++coin) {
                    if (coins[coin].removed) {
                        continue;
                    }
                    for (int point = 0; point < 24; ++point) {
                        if (!occupied(point)) {
                            tapCoin(coins[coin]);
                            tapPoint(point);
                            if (subState() != 1) {
                                return;
                            }
                        }
                    }
                }
                break;
            case 3:
                // This is the other side's range: side 0 gives coins 9 to 17 and side 1 gives 0 to
                // 8. Only a coin on a point (index 0 or more) can be taken, and Yes confirms it.
                for (int coin = 9 - side * 9; coin < 18 - side * 9; ++coin) {
                    if (!coins[coin].removed && coins[coin].index >= 0) {
                        tapCoin(coins[coin]);
                        Phone.tap((Button) Phone.get("yesButton"));
                        return;
                    }
                }
                break;
        }
    }

    private void touchToStart() {
        // Waits for the banner (screenState 5) and for frameCounter 16, then touches the middle of
        // the 360 by 640 screen and waits for the board (screenState 1).
        Phone.waitFor("screenState", 5);
        Phone.waitPast("frameCounter", 16);
        Phone.tap(180, 320);
        Phone.waitFor("screenState", 1);
    }

    private void startAgainstTheComputer() {
        Phone.tap(canvas.screen.playButton);
        Phone.tap(canvas.screen.singlePlayerButton);
        touchToStart();
    }

    /**
     * Home from the board, once the player may touch it.
     */
    private void home(boolean vsComputer) {
        waitForPlayer(vsComputer);
        Phone.tap((Button) Phone.get("homeButton"));
        Phone.waitForMenu(1);
    }

    @Test
    public void twoPlayersOnOnePhonePlaceInTurn() {
        Phone.tap(canvas.screen.playButton);
        Phone.tap(canvas.screen.multiplayerButton);
        Phone.tap(canvas.screen.samePhoneButton);
        touchToStart();
        Cell[] coins = Phone.coins();
        int[] boardX = (int[]) Phone.get("boardX");
        // Four placements, two for each side. Each one checks the selected coin's owner, that the
        // coin ends on its point's x, and that the turn passes over.
        for (int placed = 0; placed < 4; ++placed) {
            int side = turn();
            waitForPlayer(false);
            int coin = Phone.getInt("selectedCoin");
            // the phone hands each side its own next waiting coin
            assertEquals(side, coin / 9);
            playOneAction();
            waitForPlayer(false);
            assertEquals(boardX[coins[coin].index], coins[coin].x);
            assertEquals(1 - side, turn());
        }
        home(false);
    }

    @Test
    public void homeDuringAGameThenContinueResumesTheSameBoard() {
        startAgainstTheComputer();
        waitForPlayer(true);
        playOneAction();
        home(true);
        // The points of all 18 coins are kept, together with the turn, so they can be matched once
        // Continue brings the board back.
        int[] points = new int[18];
        Cell[] coins = Phone.coins();
        for (int i = 0; i < 18; ++i) {
            points[i] = coins[i].index;
        }
        int turn = turn();
        assertTrue(canvas.screen.continueAvailable);
        Phone.tap(canvas.screen.continueButton);
        // the touch-to-continue banner, then the same board
        assertEquals(529, ((javax.microedition.lcdui.Image) Phone.get("titleImage")).getWidth());
        touchToStart();
        assertEquals(turn, turn());
        for (int i = 0; i < 18; ++i) {
            assertEquals(points[i], coins[i].index);
        }
        home(true);
    }

    @Test
    public void aGameAgainstTheComputerRunsToTheResultAndPlaysAgain() {
        startAgainstTheComputer();
        long end = System.currentTimeMillis() + 120000;
        int actions = 0;
        // The 120 s limit covers the whole game, while each waitForPlayer has its own 15 s.
        // screenState is checked again after the wait, because the game can end on the computer's
        // action, and then no touch is played.
        while (canvas.screenState == 1) {
            assertTrue("no result after " + actions + " actions", System.currentTimeMillis() < end);
            waitForPlayer(true);
            if (canvas.screenState == 1) {
                playOneAction();
                ++actions;
            }
        }
        // The game leaves the board for screenState 4. After frameCounter 51, Play again shows the
        // banner with every coin back at index -1.
        assertEquals(4, canvas.screenState);
        Phone.waitPast("frameCounter", 51);
        Phone.tap((Button) Phone.get("playAgainButton"));
        Phone.waitFor("screenState", 5);
        Cell[] coins = Phone.coins();
        for (int i = 0; i < coins.length; ++i) {
            assertEquals(-1, coins[i].index);
        }
        touchToStart();
        home(true);
    }
}
