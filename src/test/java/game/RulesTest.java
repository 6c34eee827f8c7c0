/*
 * Tests the board rules on the live canvas by laying coins out with board and reaching the
 * canvas's private fields and methods by name through Phone. The tests cover moves, line scoring,
 * game end, the repeat rule, the computer's placement, the angle and square-root helpers, incoming
 * messages and button presses. The setup before each test sets the same turn, winner, sub-state
 * and move history whatever the last test left.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the games rest on, on the MIDlet's own canvas. The board is laid out here while
 * the canvas waits under its touch-to-start banner, where the frame loop leaves the coins alone.
 */
public class RulesTest {

    /**
     * Parameter types used to find the private methods that take a coin and a point.
     */
    private static final Class[] INT_INT = {int.class, int.class};
    private BluetoothBoardCanvas canvas;
    private Cell[] coins;
    private byte[][] lines;
    private byte[] lineOwners;

    @Before
    public void onAnIdleBoard() {
        canvas = Phone.start();
        // A fresh start shows state 0, as StartExitTest checks, so the menu is tapped through to a
        // same-phone game only then.
        if (canvas.screenState == 0) {
            Phone.tap(canvas.screen.playButton);
            Phone.tap(canvas.screen.multiplayerButton);
            Phone.tap(canvas.screen.samePhoneButton);
        }
        // The state is set directly every time because computerPlaces changes it.
        canvas.screenState = 5;
        canvas.isVsComputer = false;
        canvas.isLocalGame = true;
        coins = Phone.coins();
        lines = (byte[][]) Phone.get("lines");
        lineOwners = (byte[]) Phone.get("lineOwners");
        // The board is cleared before the counters below, so every coin is off the board and every
        // line open.
        board(new int[0], new int[0]);
        Phone.set("turn", new Byte((byte) 0));
        Phone.set("winner", new Byte((byte) -1));
        Phone.set("subState", new Integer(0));
        Phone.set("removingCoin", Boolean.FALSE);
        Phone.set("localLines", new Integer(0));
        // no move is remembered for either side
        Phone.set("lastCoin", new byte[]{-1, -1});
        Phone.set("lastPosition", new byte[]{-1, -1});
        Phone.set("repeatCount", new byte[2]);
    }

    /**
     * Puts side 0's coins 0, 1, ... on the first points and side 1's coins 9, 10, ... on the
     * second; every other coin waits off the board, and every line is open.
     */
    private void board(int[] side0, int[] side1) {
        // Every coin is reset first, so coins not named in the arrays end at index -1, not removed
        // and at level 0.
        for (int i = 0; i < coins.length; ++i) {
            coins[i].index = -1;
            coins[i].removed = false;
            coins[i].level = 0;
        }
        for (int i = 0; i < side0.length; ++i) {
            coins[i].index = (byte) side0[i];
        }
        for (int i = 0; i < side1.length; ++i) {
            // Side 1 starts at coin 9, so side1 {3, 4, 5} puts coins 9, 10 and 11 on points 3, 4
            // and 5.
            coins[9 + i].index = (byte) side1[i];
        }
        for (int i = 0; i < lineOwners.length; ++i) {
            lineOwners[i] = -1;
        }
    }

    private boolean canMoveTo(int coin, int point) {
        return ((Boolean) Phone.call("canMoveTo", INT_INT, new Object[]{new Integer(coin), new Integer(point)})).booleanValue();
    }

    private boolean call(String method) {
        return ((Boolean) Phone.call(method, new Class[0], new Object[0])).booleanValue();
    }

    private void select(int coin, int point) {
        Phone.set("selectedCoin", new Byte((byte) coin));
        Phone.set("selectedPosition", new Byte((byte) point));
    }

    /**
     * A move as the canvas makes it: the history and lines first, then the coin's new point.
     */
    private void move(int coin, int point) {
        select(coin, point);
        Phone.call("recordTurnResult", new Class[0], new Object[0]);
        // Only the index changes here; no line check runs for the new point, so tests call
        // checkLinesFormed themselves where a line must form.
        coins[coin].index = (byte) point;
    }

    /**
     * Counts, for each line, the three slots that equal a or b and returns the first line where
     * exactly two do, else -1; for a line {0, 1, 2}, a = 0 and b = 2 give two matches.
     */
    private static int lineWith(byte[][] lines, int a, int b) {
        for (int line = 0; line < lines.length; ++line) {
            int found = 0;
            for (int slot = 0; slot < 3; ++slot) {
                if (lines[line][slot] == a || lines[line][slot] == b) {
                    ++found;
                }
            }
            if (found == 2) {
                return line;
            }
        }
        return -1;
    }

    @Test
    public void aCoinMovesAlongItsLinesAndJumpsOnlyOverAFreeMiddle() {
        // Tries every pair of the 24 points with coin 0 alone on from: a move is expected exactly
        // when the points differ and share a line.
        for (int from = 0; from < 24; ++from) {
            for (int to = 0; to < 24; ++to) {
                board(new int[]{from}, new int[0]);
                int line = lineWith(lines, from, to);
                assertEquals(from + " to " + to, from != to && line >= 0, canMoveTo(0, to));
                // A pair on one line where neither point is the middle slot lines[line][1] is a
                // jump from end to end.
                if (line >= 0 && from != to && lines[line][1] != from && lines[line][1] != to) {
                    // a jump from end to end: a coin in the middle blocks it, a removed one not
                    coins[9].index = lines[line][1];
                    assertFalse(from + " over " + lines[line][1], canMoveTo(0, to));
                    coins[9].removed = true;
                    assertTrue(canMoveTo(0, to));
                }
            }
        }
        // Coin 0 is at index -1 here, off the board.
        board(new int[0], new int[0]);
        assertFalse("a coin not placed has no move", canMoveTo(0, 1));
    }

    @Test
    public void aLineFormsOnceForTheSideInTurnAndReopensWhenACoinLeaves() {
        board(new int[]{0, 1, 2}, new int[]{3, 4, 5});
        assertTrue(call("checkLinesFormed"));
        assertEquals(0, lineOwners[0]);
        assertEquals(-1, lineOwners[4]);
        // A coin in a formed line is raised to level 1.
        assertEquals(1, coins[1].level);
        assertFalse("a line is scored once", call("checkLinesFormed"));
        assertEquals(1, Phone.getInt("localLines"));

        move(1, 4);
        assertEquals(-1, lineOwners[0]);
        assertEquals(0, coins[0].level);

        board(new int[]{0, 1, 2}, new int[0]);
        coins[1].removed = true;
        assertFalse("a removed coin is no part of a line", call("checkLinesFormed"));
    }

    @Test
    public void theGameEndsWithoutAMoveOrWithTwoCoinsLeft() {
        // side 1 in the four outer corners, each boxed in by side 0
        board(new int[]{1, 3, 9, 5, 14, 18, 22, 20}, new int[]{0, 2, 21, 23, 4, 7, 10, 13, 16});
        // With side 1 in turn, isStalemate looks at side 1's moves.
        Phone.set("turn", new Byte((byte) 1));
        // Coins 13 to 17 on points 4, 7, 10, 13 and 16 can still move.
        assertFalse(call("isStalemate"));
        for (int i = 13; i < 18; ++i) {
            coins[i].removed = true;
        }
        assertTrue("side 1 has no move", call("isStalemate"));

        // Nine coins each, so neither side has a coin left to place.
        board(new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11}, new int[]{12, 13, 14, 15, 16, 17, 18, 19, 20});
        assertFalse(call("isStalemate"));
        // Removing coins 11 to 17 leaves side 1 only coins 9 and 10.
        for (int i = 11; i < 18; ++i) {
            coins[i].removed = true;
        }
        assertTrue("side 1 is down to two coins", call("isStalemate"));
        // Coin 8 back at -1 gives side 0, now in turn, a coin still to place.
        Phone.set("turn", new Byte((byte) 0));
        coins[8].index = -1;
        assertFalse("not while a coin of the side in turn waits", call("isStalemate"));
    }

    @Test
    public void theThirdRepeatOfAMoveDecidesTheGame() {
        // Out to 5 and back to 2 leave side 0's count at 2, as the removal test asserts, so the
        // third move out sets the winner.
        board(new int[]{0, 1, 2}, new int[0]);
        call("checkLinesFormed");
        move(2, 5);
        move(2, 2);
        call("checkLinesFormed");
        assertEquals(-1, Phone.getInt("winner"));
        move(2, 5);
        assertEquals(0, Phone.getInt("winner"));

        // a move that breaks no line clears the history
        board(new int[]{0, 1, 2}, new int[0]);
        Phone.set("winner", new Byte((byte) -1));
        call("checkLinesFormed");
        move(2, 5);
        move(0, 3);
        move(2, 2);
        call("checkLinesFormed");
        move(2, 5);
        assertEquals(-1, Phone.getInt("winner"));
    }

    /**
     * Lets the computer place one coin through the frame loop and returns the point it chose.
     */
    private int computerPlaces(int[] side0, int[] side1) {
        board(side0, side1);
        // Side 1 is put in turn with no selection, sub-state 0 and frame counter 0, and screen
        // state 1 lets the frame loop make its move.
        canvas.isVsComputer = true;
        canvas.isLocalGame = false;
        Phone.set("firstAiMove", Boolean.FALSE);
        Phone.set("turn", new Byte((byte) 1));
        select(-1, -1);
        Phone.set("subState", new Integer(0));
        canvas.frameCounter = 0;
        canvas.screenState = 1;
        // The next unplaced coin of side 1: with two on the board, coins 9 and 10, it is coin 11.
        int coin = 9 + side1.length;
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds; if nothing is placed the index stays -1 and the caller's
        // assert fails.
        while (coins[coin].index < 0 && System.currentTimeMillis() < end) {
            Phone.sleep(5);
        }
        // Puts the canvas back in the idle state before board runs again.
        canvas.screenState = 5;
        return coins[coin].index;
    }

    @Test
    public void theComputerFinishesItsLineElseBlocksElseTakesTheFirstFreePoint() {
        // Side 1 on 21 and 22 completes at 23; with only 21 it blocks side 0's 0 and 1 at 2; with
        // nothing to finish or block it takes 1, the first point side 0 leaves free.
        assertEquals(23, computerPlaces(new int[]{0, 1}, new int[]{21, 22}));
        assertEquals(2, computerPlaces(new int[]{0, 1}, new int[]{21}));
        assertEquals(1, computerPlaces(new int[]{0}, new int[0]));
    }

    private int angle(int x1, int y1, int x2, int y2) {
        Class[] types = {int.class, int.class, int.class, int.class};
        Object[] args = {new Integer(x1), new Integer(y1), new Integer(x2), new Integer(y2)};
        return ((Integer) Phone.call("angleBetween", types, args)).intValue();
    }

    @Test
    public void angleBetweenFollowsTheScreenAndIsqrtRoundsToTheNearest() {
        // Degrees run from the positive x axis with y growing down the screen, so (0, 100) is 90
        // and straight up is 270, not -90.
        assertEquals(0, angle(0, 0, 100, 0));
        assertEquals(90, angle(0, 0, 0, 100));
        assertEquals(180, angle(100, 0, 0, 0));
        assertEquals(270, angle(0, 100, 0, 0));
        assertEquals(45, angle(0, 0, 100, 100));
        for (int dx = -60; dx <= 60; dx += 7) {
            for (int dy = -60; dy <= 60; dy += 5) {
                double exact = Math.toDegrees(Math.atan2(dy, dx));
                // atan2 gives -180 to 180, so 360 is added to negatives; taking min(off, 360 -
                // off) lets 359 against 0 count as one degree off.
                double off = Math.abs(angle(100, 100, 100 + dx, 100 + dy) - (exact < 0 ? exact + 360 : exact));
                assertTrue(dx + "," + dy, Math.min(off, 360 - off) <= 1);
            }
        }

        Class[] types = {long.class};
        // A negative argument gives 0.
        assertEquals(0, ((Integer) Phone.call("isqrt", types, new Object[]{new Long(-4)})).intValue());
        assertEquals(1, ((Integer) Phone.call("isqrt", types, new Object[]{new Long(2)})).intValue());
        for (long n = 3; n < 20000; ++n) {
            long root = ((Integer) Phone.call("isqrt", types, new Object[]{new Long(n)})).intValue();
            // This bound is rounding to the nearest: n = 6 must give 2 since 6 lies in (2, 6], and
            // n = 7 gives 3 since 7 lies in (6, 12].
            assertTrue(n + " gave " + root, n > root * root - root && n <= root * root + root);
        }
    }

    @Test
    public void aMessageWithACoinOrPointOutOfRangeOrABadTurnIsRefused() throws IOException {
        // A networked game, so the messages below arrive as from a peer.
        canvas.isLocalGame = false;
        select(-1, -1);
        // Coin 18, point 24 and point -2 lie outside coins 0 to 17 and points 0 to 23; both the
        // byte and message paths must leave the selection unchanged.
        canvas.receiveBytes(Phone.placement(18, 4, 0, 0, 1));
        canvas.receiveMessage(Phone.placement(3, 24, 0, 0, 1));
        canvas.receiveBytes(Phone.placement(3, -2, 0, 0, 1));
        assertEquals(-1, Phone.getInt("selectedCoin"));
        assertEquals(-1, Phone.getInt("selectedPosition"));
        // With 2 as the last argument the message is refused, so turn stays 0.
        canvas.receiveMessage(Phone.placement(3, 4, 0, 0, 2));
        assertEquals(0, Phone.getInt("turn"));
        // the refusals leave the link open for the next message
        canvas.receiveBytes(Phone.placement(12, 7, 0, 0, 1));
        assertEquals(12, Phone.getInt("selectedCoin"));
        assertEquals(7, Phone.getInt("selectedPosition"));
        assertEquals(1, Phone.getInt("turn"));
    }

    @Test
    public void aRemovalThatThePeerConfirmsIsNotCountedAsAMove() throws IOException {
        canvas.isLocalGame = false;
        // Side 0 holds points 0, 1, 2 and side 1's coin 9 sits on 10.
        board(new int[]{0, 1, 2}, new int[]{10});
        call("checkLinesFormed");
        move(2, 5);
        move(2, 2);
        call("checkLinesFormed");
        // Out and back put side 0's count at 2, one short of deciding the game.
        byte[] repeatCount = (byte[]) Phone.get("repeatCount");
        assertEquals(2, repeatCount[0]);
        // the peer removes coin 9 with its yes button, as this phone's own removal would
        Phone.set("removingCoin", Boolean.TRUE);
        ((Button) Phone.get("yesButton")).state = 1;
        // Coin 9 with point -1 is the removal: the coin goes, the turn passes to side 1 and side
        // 0's count stays 2.
        canvas.receiveBytes(Phone.placement(9, -1, 0, 0, 1));
        assertTrue(coins[9].removed);
        assertEquals(2, repeatCount[0]);
        assertEquals(1, Phone.getInt("turn"));
    }

    @Test
    public void aButtonCountsAReleaseOnlyAfterAPressOnIt() {
        // Going by the hits tested, (50, 30) is inside the button and (200, 30) and (5, 30) are
        // not.
        Button button = new Button(10, 10, 100, 40, 0, 1);
        assertFalse("no press", button.release(50, 30));
        assertTrue(button.pressAt(50, 30));
        assertFalse("released off the button", button.release(200, 30));
        assertFalse(button.pressAt(5, 30));
        assertTrue(button.pressAt(50, 30));
        // A release inside the button after a press on it counts, even at another point than the
        // press.
        assertTrue(button.release(60, 20));
        // The release uses the press up, so a second release returns false.
        assertFalse("one press, one release", button.release(60, 20));
    }
}
