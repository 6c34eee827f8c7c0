/*
 * Runs a two-player board game on a 360 by 640 layout: each side places nine coins on 24 points,
 * then slides them along the 20 three-point lines, and removes an opponent coin each time it
 * completes a line of its own. A thread started by the constructor drives run(). Each frame, run()
 * applies the key stored by the key and pointer handlers, advances the state machine held in
 * screenState and subState, and repaints. paint() and drawBoard() draw from that shared state. The
 * opponent is the built-in computer player in run(), a second person on the same phone, or a
 * Bluetooth peer, whose updates sendMessage() writes and receiveBytes() or receiveMessage() read
 * back in the same field order, while beginTransfer() keeps a send and a receive from overlapping.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.BluetoothClient;
import unnamed.BluetoothServer;
import unnamed.MessageListener;
import unnamed.ServiceConnector;
import unnamed.ServiceRecordListener;

public final class BluetoothBoardCanvas extends Canvas implements MessageListener, ServiceRecordListener, Runnable {
   /**
    * The midlet's display is used for vibration feedback.
    */
   public ALineThreeMidlet midlet;
   /**
    * Static, so the FontImages built for the first canvas is handed to the menu of any later
    * canvas as well.
    */
   private static FontImages fontImages;
   /**
    * Menu logic and images; while screenState is 0, key and pointer input go to it and paint()
    * draws its buttons and pages.
    */
   MenuScreen screen;
   /**
    * run() keeps looping only while this field refers to the thread executing it, so pointing it
    * elsewhere ends that loop after the current frame.
    */
   private Thread gameThread;
   /**
    * Holds the frame's start time, then run() overwrites it with the time the frame took to work
    * out how long to sleep.
    */
   private long frameStartTime;
   /**
    * 0 menu, 1 play, 4 game over, 5 start prompt over the board, 10 Bluetooth lobby. It is
    * normally changed through setState(), but the receive methods and enterBluetoothMode write it
    * directly and skip the resets setState() performs.
    */
   int screenState;
   /**
    * Play phase while screenState is 1: 0 placing a coin, 1 moving a placed coin, 2 animating the
    * chosen move, 3 choosing an opponent coin to remove.
    */
   private int subState;
   /**
    * Layout size used by most drawing and hit tests; canvasWidth and canvasHeight hold the real
    * screen size, which only some buttons and text use.
    */
   private int designWidth;
   private int designHeight;
   /**
    * Key code waiting for handleKeyInput(). Key handlers, pointer releases and received messages
    * set it, and each handler clears it after use so one key acts once.
    */
   int inputKey = 0;
   /**
    * Internal codes stored when keyPressed sees raw code 6 or 7 or their negatives; during play
    * handleKeyInput treats keyRight as the home action.
    */
   int keyLeft = 6;
   int keyRight = 7;
   /**
    * Frames since the last reset. run() adds one per frame and many timed steps compare against
    * exact values, so each phase that relies on timing resets it when it starts.
    */
   int frameCounter;
   int canvasWidth;
   int canvasHeight;
   private int menuSelection;
   /**
    * Lines completed by turn 0 and by turn 1; at game over, paint() compares them to choose the
    * win, lose or draw picture when the repeat rule did not decide the game.
    */
   private int localLines;
   private int remoteLines;
   /**
    * Counts 0 to 20 and wraps; drawBoard shows the removal prompt only while it is below 10, so
    * the text blinks.
    */
   private byte blinkTimer;
   private Random random;
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   private Button homeButton;
   private Image boardImage;
   private Image titleImage;
   private Button playAgainButton;
   private Button gameOverHomeButton;
   private Image[] winImages;
   private Image[] loseImages;
   private Image tieImage;
   /**
    * Random 0 to 3 chosen when game over starts. There are three win pictures and four lose
    * pictures, so paint() clamps it to 2 before it shows a win.
    */
   private byte resultIndex;
   Player soundPlayer;
   private Image[] playerCoinImages;
   private Image selectedCoinImage;
   private Image confirmBoxImage;
   /**
    * Nine coins per side: entries 0 to 8 belong to turn 0 and 9 to 17 to turn 1, a split that
    * every loop writes as coins.length >> 1.
    */
   private Cell[] coins;
   /**
    * -1 means nothing is selected; otherwise these are indices into coins and into boardX and
    * boardY.
    */
   private byte selectedCoin = -1;
   private byte selectedPosition = -1;
   /**
    * The computer's remaining coins for the move phase, collected at frame 10 and shuffled at
    * frame 15; only the first shuffledCount entries are valid.
    */
   private byte[] shuffledCoins;
   private byte shuffledCount;
   /**
    * 0 or 1, and it owns coins by the split above. Against the computer, turn 1 is the computer;
    * in a Bluetooth game the host plays turn 0 and the joining side turn 1.
    */
   private byte turn;
   /**
    * Screen point of each of the 24 board positions, read from a resource in setState(5).
    */
   private int[] boardX;
   private int[] boardY;
   /**
    * Move animation data: direction in degrees as returned by angleBetween, full length, start
    * point and distance covered so far; run() moves the coin along them in subState 2.
    */
   private int moveAngle;
   private int moveDistance;
   private int moveStartX;
   private int moveStartY;
   private int moveProgress;
   /**
    * One entry per line: -1 while unclaimed, otherwise the turn that completed it.
    * recordTurnResult releases a claimed line again when one of its coins leaves or is removed.
    */
   private byte[] lineOwners;
   /**
    * Filled by findLinePositions in step with its result, so entry k names the line that result
    * position k would complete.
    */
   private byte[] lineIndices;
   /**
    * Twenty triples of board positions that count as a line. canMoveTo refuses a slide between the
    * first and third entries of a triple while a coin sits on the second, and drawBoard strokes a
    * claimed line from its first to its third entry.
    */
   private byte[][] lines = new byte[][]{{0, 1, 2}, {2, 14, 23}, {21, 22, 23}, {0, 9, 21}, {3, 4, 5}, {5, 13, 20}, {18, 19, 20}, {3, 10, 18}, {6, 7, 8}, {8, 12, 17}, {15, 16, 17}, {6, 11, 15}, {0, 3, 6}, {2, 5, 8}, {17, 20, 23}, {15, 18, 21}, {1, 4, 7}, {12, 13, 14}, {16, 19, 22}, {9, 10, 11}};
   /**
    * True while the confirmation box for removing selectedCoin is open, or while the computer's
    * timed removal runs.
    */
   private boolean removingCoin;
   private Button yesButton;
   private Button noButton;
   /**
    * When both flags are false the game is a Bluetooth game, and sendMessage, isMyTurn and
    * drawBoard act on that.
    */
   public boolean isVsComputer;
   public boolean isLocalGame;
   /**
    * Set when the local side starts a placement move, so the next state message sends a start
    * point shifted into the peer's view.
    */
   private boolean pendingMoveSync;
   /**
    * Set when a new game against the computer gives turn 1 the first move; that first placement is
    * random.
    */
   private boolean firstAiMove;
   private Image[] player1Images;
   private Image[] player2Images;
   private Image[] mobileTurnImages;
   private Image[] yourTurnImages;
   /**
    * Per turn: the coin last moved, the point it left and how many times that back-and-forth has
    * repeated; recordTurnResult updates them.
    */
   private byte[] lastCoin;
   private byte[] lastPosition;
   private byte[] repeatCount;
   /**
    * The turn whose repeat count reached three, or -1; paint() shows the lose picture to that
    * side.
    */
   private byte winner;
   private Image removedImage;
   private Image gameOverImage;
   /**
    * Rising thresholds indexed by degrees 0 to 45 and ending at 1024; angleBetween returns the
    * first index whose entry is at least its ratio scaled by 1024.
    */
   private static short[] angleThresholds = new short[]{0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024};
   private BluetoothServer btServer;
   /**
    * In a Bluetooth game, true on the side that chose a new game and plays turn 0; it also decides
    * which link sendMessage writes to.
    */
   private boolean isHost = false;
   private BluetoothClient btClient;
   private ServiceConnector btServiceConnector;
   /**
    * Names listed on lobby page 1; menuSelection indexes this list when connecting.
    */
   public Vector deviceNames = new Vector();
   /**
    * When set, drawBoard shows the board for a Bluetooth game instead of the waiting screen,
    * paint() mirrors the joining side's result, and enterBluetoothMode closes every link.
    */
   public boolean restartPending;
   /**
    * Changed only through beginTransfer and cleared at the end of sendMessage or the receive
    * methods; isMyTurn reads them to block input during a transfer.
    */
   public volatile boolean sendInProgress;
   private volatile boolean receiveInProgress;
   public String playerName;
   private Image phoneImage;
   private Image bluetoothImage;
   private Image playWithFriendImage;
   private Button joinButton;
   private Button newGameButton;
   private Button cancelButton;
   /**
    * One row button is drawn once per listed device, and a copy of it is only used for hit tests;
    * both are moved to each row's y before use.
    */
   private Button deviceListTemplate;
   private Button deviceListPressed;
   /**
    * Lobby page: 0 offers join or new game, 1 shows the device list. Static, so every instance
    * shares it.
    */
   private static int bluetoothMode = 0;

   /**
    * Lays out for 360 by 640 while keeping the real screen size, builds the menu, and starts the
    * frame thread at once.
    */
   public BluetoothBoardCanvas(ALineThreeMidlet midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.designWidth = 360;
      this.designHeight = 640;
      if(this.screen == null) {
         if(fontImages == null) {
            fontImages = new FontImages();
         }

         this.screen = new MenuScreen(this, fontImages);
      }

      // Images are loaded before the thread starts, since the first frames paint the menu's logo
      // and background.
      this.screen.loadImages();
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.random = new Random();
   }

   /**
    * Plays the capture sound and vibrates for 300 ms, each only when it is switched on in the menu
    * options; a failure in either is swallowed, so the frame that called it goes on.
    */
   private void playFeedback() {
      if(this.screen.soundOn) {
         try {
            // The player is created once and reused, so a sound that is still playing is not
            // restarted.
            if(this.soundPlayer == null) {
               this.soundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/iconCatched.wav"), "audio/X-wav");
               // A newly created player is unrealized, never started, so this test passes; realize
               // and prefetch are needed only for that first play.
               if(this.soundPlayer.getState() != Player.STARTED) {
                  this.soundPlayer.realize();
                  this.soundPlayer.prefetch();
                  this.soundPlayer.start();
               }
            } else if(this.soundPlayer.getState() != Player.STARTED) {
               this.soundPlayer.start();
            }
         } catch (Exception ex) {
         }
      }

      if(this.screen.vibrateOn) {
         try {
            this.midlet.display.vibrate(300);
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Loads the touch-to-continue prompt into titleImage, which initGame shares for its
    * touch-to-start prompt. The width test reloads whenever the held image has any other width,
    * and a failed load keeps the old image.
    */
   public final void loadContinueImage() {
      if(this.titleImage == null || this.titleImage.getWidth() != 529) {
         try {
            this.titleImage = Image.createImage("/res/touchToContinue.png");
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Prepares a new game and shows the start prompt: it clears the selection, the repeat tracking
    * and the winner, then setState(5) resets the board. Play again, joining a Bluetooth game and a
    * new-game request from the peer all come through here.
    */
   public final void initGame() {
      System.out.println("initGame()");
      if(this.titleImage == null || this.titleImage.getWidth() != 457) {
         try {
            this.titleImage = Image.createImage("/res/touchToStart.png");
         } catch (Exception ex) {
         }
      }

      this.selectedCoin = -1;
      // One entry per turn, allocated the first time a game starts.
      if(this.lastCoin == null) {
         this.lastCoin = new byte[2];
         this.lastPosition = new byte[2];
         this.repeatCount = new byte[2];
      }

      this.lastCoin[0] = -1;
      this.lastPosition[0] = -1;
      this.repeatCount[0] = 0;
      this.lastCoin[1] = -1;
      this.lastPosition[1] = -1;
      this.repeatCount[1] = 0;
      this.winner = -1;
      this.setState(5);
   }

   /**
    * Does the work the target state needs and then stores it; states 4 and 5 load their images
    * only the first time they are entered.
    */
   private void setState(int state) {
      switch(state) {
      // State 0 shows the main menu page.
      case 0:
         this.screen.setState(1);
         break;
      case 3:
         frameCounter = 0;
         break;
      case 4:
         // nextInt can be negative, so the remainder lies in -3 to 3 and abs maps it to 0 to 3.
         resultIndex = (byte)Math.abs(random.nextInt() % 4);
         if(playAgainButton == null) {
            playAgainButton = new Button(13, this.designHeight - 53, "/res/playAgain0.png", "/res/playAgain1.png");
            // The game-over home button is the same object as the play screen's home button.
            gameOverHomeButton = homeButton;
            try {
               gameOverImage = Image.createImage("/res/gameover.png");
               winImages = new Image[3];
               loseImages = new Image[4];

               // winImages has three entries, so this loop fills loseImages 0 to 2 only and the
               // fourth lose picture is loaded after it.
               for(byte index = 0; index < winImages.length; ++index) {
                  winImages[index] = Image.createImage("/res/winners" + index + ".png");
                  loseImages[index] = Image.createImage("/res/lose" + index + ".png");
               }

               loseImages[3] = Image.createImage("/res/lose3.png");
               tieImage = Image.createImage("/res/draw.png");
            } catch(Exception ex) {
               ex.printStackTrace();
            }
         }

         frameCounter = 0;
         break;
      case 5:
         // Placed from the real canvas size, not the layout size.
         if(homeButton == null) {
            homeButton = new Button(this.canvasWidth - 60, this.canvasHeight - 60, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
         }

         if(boardImage == null) {
            try {
               boardImage = Image.createImage("/res/gameBg.jpg");
               playerCoinImages = new Image[2];
               this.playerCoinImages[0] = Image.createImage("/res/player2.png");
               this.playerCoinImages[1] = Image.createImage("/res/player1.png");
               selectedCoinImage = Image.createImage("/res/selectedCoin.png");
               confirmBoxImage = Image.createImage("/res/confirmationBox.png");
               yesButton = new Button(62, 340, "/res/yesButton0.png", "/res/yesButton1.png");
               noButton = new Button(this.designWidth - 144, this.yesButton.y, "/res/noButton0.png", "/res/noButton1.png");
               removedImage = Image.createImage("/res/removed.png");
               player1Images = new Image[4];
               player2Images = new Image[4];
               player1Images[0] = Image.createImage("/res/player1_0.png");
               player1Images[1] = Image.createImage("/res/player1_1.png");
               player1Images[2] = Image.createImage("/res/player1flip_0.png");
               player1Images[3] = Image.createImage("/res/player1flip_1.png");
               player2Images[0] = Image.createImage("/res/player2_0.png");
               player2Images[1] = Image.createImage("/res/player2_1.png");
               player2Images[2] = Image.createImage("/res/player2flip_0.png");
               player2Images[3] = Image.createImage("/res/player2flip_1.png");
               mobileTurnImages = new Image[2];
               yourTurnImages = new Image[2];
               mobileTurnImages[0] = Image.createImage("/res/mobileTurn0.png");
               mobileTurnImages[1] = Image.createImage("/res/mobileTurn1.png");
               yourTurnImages[0] = Image.createImage("/res/yourTurn0.png");
               yourTurnImages[1] = Image.createImage("/res/yourTurn1.png");
               coins = new Cell[18];

               for(byte index = 0; index < coins.length; ++index) {
                  if(index < coins.length >> 1) {
                     coins[index] = new Cell(0, 0, 1);
                  } else {
                     coins[index] = new Cell(0, 0, 0);
                  }
               }

               // The resource holds 24 pairs of big-endian ints, x then y, in position order,
               // which is at least 192 bytes; if a read fails the catch prints it and the rest of
               // this setup is skipped.
               boardX = new int[24];
               boardY = new int[24];
               InputStream resourceAsStream = this.getClass().getResourceAsStream("/game/boardPositions.dat");
               DataInputStream stream = new DataInputStream(resourceAsStream);

               int i1;
               for(i1 = 0; i1 < boardX.length; ++i1) {
                  boardX[i1] = stream.readInt();
                  boardY[i1] = stream.readInt();
               }

               stream.close();
               resourceAsStream.close();
               // Created once here; every new game resets its entries below.
               lineOwners = new byte[lines.length];
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         int i;
         // On the joining Bluetooth side turn 0's coins start at the top and turn 1's at the
         // bottom, so each player sees their own coins at the bottom; every other mode puts coins
         // 0 to 8 at the bottom. Coins are spaced 20 pixels from x 100, so coin 3 and coin 12 both
         // get x 160.
         if(!isHost && !isVsComputer && !isLocalGame) {
            for(i = 0; i < coins.length; ++i) {
               if(i < coins.length >> 1) {
                  coins[i].x = 100 + i * 20;
                  coins[i].y = 23;
               } else {
                  coins[i].x = 100 + (i - (coins.length >> 1)) * 20;
                  coins[i].y = this.designHeight - 35;
               }

               // index -1 marks a coin not yet on the board, removed marks a coin that was taken,
               // and level counts the completed lines the coin is part of.
               coins[i].index = -1;
               coins[i].level = 0;
               coins[i].removed = false;
            }
         } else {
            for(i = 0; i < coins.length; ++i) {
               if(i < coins.length >> 1) {
                  coins[i].x = 100 + i * 20;
                  coins[i].y = this.designHeight - 35;
               } else {
                  coins[i].x = 100 + (i - (coins.length >> 1)) * 20;
                  coins[i].y = 23;
               }

               coins[i].index = -1;
               coins[i].level = 0;
               coins[i].removed = false;
            }
         }

         // Every line starts unclaimed.
         for(i = 0; i < lineOwners.length; ++i) {
            lineOwners[i] = -1;
         }

         this.remoteLines = 0;
         this.localLines = 0;
         this.frameCounter = 0;
         this.inputKey = 0;
         // turn is flipped from whatever the last game left rather than set, so against the
         // computer which side opens depends on the previous game; from the initial 0 the computer
         // opens.
         if(isVsComputer) {
            this.turn = (byte)((this.turn + 1) % 2);
            if(this.turn == 1) {
               this.firstAiMove = true;
            }
         }

         // Each game starts in the placement phase.
         this.subState = 0;
         new SoundLoader(this).start();
         break;
      default:
         break;
      }

      // Stored last, so the menu switch for state 0 has already happened when screenState changes.
      this.screenState = state;
   }

   /**
    * Returns the direction from the first point to the second in whole degrees 0 to 359, with y
    * growing down the screen so that 90 points down, using integer steps and the threshold table;
    * equal points give 0. From (0, 0) to (30, 40): dx < dy, ratio = (30 << 10) / 40 = 768, the
    * scan starts at 28 and stops at 37, the first entry not below 768 (772), and the result is 90
    * - 37 = 53.
    */
   private static int angleBetween(int x1, int y1, int x2, int y2) {
      int dx = Math.abs(x2 - x1);
      int dy = Math.abs(y2 - y1);
      int ratio = 0;
      if(dx != 0 && dy != 0) {
         // The smaller difference over the larger, scaled by 1024, lies in 0 to 1024, so the table
         // only needs 0 to 45 degrees; when either difference is 0 the ratio stays 0.
         ratio = dx >= dy?(dy << 10) / dx:(dx << 10) / dy;
      }

      int angle;
      switch(ratio) {
      case 0:
         angle = ratio;
         break;
      // Equal differences give exactly 1024, which is 45 degrees.
      case 1024:
         angle = 45;
         break;
      default:
         // start the table scan near the expected angle
         if(ratio < 181) {
            angle = 1;
         } else if(ratio < 353) {
            angle = 10;
         } else if(ratio < 544) {
            angle = 19;
         } else if(ratio < 772) {
            angle = 28;
         } else {
            angle = 37;
         }

         // Each band's starting entry equals the band's lower bound (entry 10 is 181, 19 is 353,
         // 28 is 544, 37 is 772), so the scan never starts past the answer; it stops at the first
         // entry not below ratio, at entry 45 at the latest.
         while(ratio > angleThresholds[angle]) {
            ++angle;
         }
         break;
      }

      int result;
      // The angle is measured from whichever axis had the larger difference, so it is mirrored to
      // 90 - angle when the vertical one was larger; then a target to the left gives 180 - r and
      // one above gives 360 - r.
      result = dx >= dy?angle:90 - angle;
      if(x2 < x1) {
         result = 180 - result;
      }

      if(y2 < y1) {
         result = 360 - result;
      }

      return result;
   }

   /**
    * Integer square root by Newton steps started from value - 1, stopping once an estimate
    * repeats; a negative value gives 0 and 0 to 2 give 1. For 100 the estimates run 99, 50, 26,
    * 15, 11, 10, 10, and 10 is returned.
    */
   private static int isqrt(long value) {
      if(value < 0L) {
         return 0;
      } else if(value < 3L) {
         return 1;
      } else {
         long step;
         long estimate = step = value - 1L;
         long last;

         for(last = 0L; estimate != last; estimate = (estimate + step / last + 1L) >> 1) {
            last = estimate;
         }

         return (int)estimate;
      }
   }

   /**
    * Decides whether the game ends after a move, checked only once the side in turn has placed
    * every coin. The game ends when either side has no coin that can slide into a free point, or
    * when either side has exactly two coins left. The search works through selectedPosition and
    * leaves it at the point last found, so callers clear it afterwards.
    */
   private boolean isStalemate() {
      if(!this.allCoinsPlaced()) {
         return false;
      } else {
         byte p1Moves = 0;
         byte p2Moves = 0;

         for(byte coin = 0; coin < coins.length; ++coin) {
            if(!coins[coin].removed) {
               // Each coin counts at most once: the first free point it can reach ends its search.
               for(byte pos = 0; pos < boardX.length; ++pos) {
                  if(!this.isPositionOccupied(pos)) {
                     this.selectedPosition = pos;
                     if(this.canMoveTo(coin, this.selectedPosition)) {
                        if(coin < coins.length >> 1) {
                           ++p1Moves;
                        } else {
                           ++p2Moves;
                        }
                        break;
                     }
                  }

                  this.selectedPosition = -1;
               }
            }
         }

         boolean stalemate;
         if(p1Moves > 0 && p2Moves > 0) {
            stalemate = false;
            byte p1Count = 0;
            byte p2Count = 0;

            for(byte idx = 0; idx < coins.length; ++idx) {
               // A removed coin was always on the board, so this counts the coins that are not
               // removed, placed or not.
               if(!coins[idx].removed || coins[idx].index == -1) {
                  if(idx < coins.length >> 1) {
                     ++p1Count;
                  } else {
                     ++p2Count;
                  }
               }
            }

            // Exactly two, not two or fewer.
            if(p1Count == 2 || p2Count == 2) {
               stalemate = true;
            }
         } else {
            stalemate = true;
         }

         return stalemate;
      }
   }

   /**
    * True when every coin of the side in turn has a board position. Only that side's half is
    * checked, so run() calls it after switching turns to choose placement or movement for the new
    * side.
    */
   private boolean allCoinsPlaced() {
      boolean result = true;
      int start = 0;
      int end = coins.length;
      if(this.turn == 0) {
         end = coins.length >> 1;
      } else {
         start = coins.length >> 1;
      }

      for(; start < end; ++start) {
         if(this.coins[start].index == -1) {
            result = false;
            break;
         }
      }

      return result;
   }

   /**
    * finishRemoval keeps a removed coin's index, so the removed flag must be tested as well.
    */
   private boolean isPositionOccupied(int position) {
      boolean occupied = false;

      for(byte coin = 0; coin < coins.length; ++coin) {
         if(!coins[coin].removed && coins[coin].index == position) {
            occupied = true;
            break;
         }
      }

      return occupied;
   }

   private byte[] findLinePositions(byte player) {
      Vector positions = new Vector();
      byte lineCount = 0;
      byte line;
      if(this.lineIndices == null) {
         this.lineIndices = new byte[this.lines.length];
      }

      for(line = 0; line < this.lines.length; ++line) {
         if(this.lineOwners[line] == -1) {
            // free counts the line's points that player does not hold; emptyPos ends as the last
            // of them, which is the only one when free is 1.
            byte free = 3;
            byte emptyPos = 0;

            for(byte slot = 0; slot < this.lines[line].length; ++slot) {
               boolean found = false;
               int coin;
               if(player == 0) {
                  for(coin = 0; coin < coins.length >> 1; ++coin) {
                     if(this.coins[coin].index == this.lines[line][slot] && !this.coins[coin].removed) {
                        --free;
                        found = true;
                        break;
                     }
                  }
               } else {
                  for(coin = coins.length >> 1; coin < coins.length; ++coin) {
                     if(this.coins[coin].index == this.lines[line][slot] && !this.coins[coin].removed) {
                        --free;
                        found = true;
                        break;
                     }
                  }
               }

               if(!found) {
                  emptyPos = this.lines[line][slot];
               }
            }

            // The missing point may hold an opponent coin, so it must also be unoccupied.
            if(free == 1 && !this.isPositionOccupied(emptyPos)) {
               positions.addElement(new Byte(emptyPos));
               this.lineIndices[lineCount] = line;
               ++lineCount;
            }
         }
      }

      byte[] result = new byte[positions.size()];

      for(line = 0; line < positions.size(); ++line) {
         result[line] = ((Byte) positions.elementAt(line)).byteValue();
      }

      positions.setSize(0);
      return result;
   }

   /**
    * Claims every unclaimed line whose three points all hold coins of the side in turn, adding to
    * that side's score, playing feedback per line and raising level on each of its coins. One move
    * can claim two lines; the return value tells run() to enter removal.
    */
   private boolean checkLinesFormed() {
      boolean formed = false;

      for(byte line = 0; line < this.lines.length; ++line) {
         if(this.lineOwners[line] == -1) {
            byte missing = 3;
            int[] coinIndices = new int[3];

            for(byte slot = 0; slot < this.lines[line].length; ++slot) {
               int coin;
               if(turn == 0) {
                  for(coin = 0; coin < coins.length >> 1; ++coin) {
                     if(coins[coin].index == lines[line][slot] && !coins[coin].removed) {
                        --missing;
                        // missing counts down from 3, so the three coins fill coinIndices from the
                        // end.
                        coinIndices[missing] = coin;
                        break;
                     }
                  }
               } else {
                  for(coin = coins.length >> 1; coin < coins.length; ++coin) {
                     if(coins[coin].index == lines[line][slot] && !coins[coin].removed) {
                        --missing;
                        coinIndices[missing] = coin;
                        break;
                     }
                  }
               }
            }

            if(missing == 0) {
               formed = true;
               this.lineOwners[line] = this.turn;
               System.out.println("findAnyLineFormed()");
               if(this.turn == 0) {
                  ++this.localLines;
                  this.playFeedback();
               } else {
                  ++this.remoteLines;
                  this.playFeedback();
               }

               for(byte idx = 0; idx < coinIndices.length; ++idx) {
                  coins[coinIndices[idx]].level++;
               }
            }
         }
      }

      return formed;
   }

   /**
    * Whether coin may slide from its current point to position along a line through that point; a
    * slide to the far end of a line is refused while any coin that is not removed sits on the
    * middle point. For point 0 the reachable points are 1, 2, 3, 6, 9 and 21, and 2 is refused
    * while a coin is on 1. position itself is not tested for a coin, so callers make sure it is
    * free; an unplaced coin (index -1) or a position outside 0 to 23 gives false.
    */
   private boolean canMoveTo(int coin, int position) {
      boolean movable = false;
      byte other = 0;
      switch(coins[coin].index) {
         case 0:
            if (position == 1 || position == 2 || position == 3 || position == 6 || position == 9 || position == 21) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 2) {
                        if (coins[other].index == 1) {
                           movable = false;
                           break;
                        }
                     } else if (position == 6) {
                        if (coins[other].index == 3) {
                           movable = false;
                           break;
                        }
                     } else if (position == 21 && coins[other].index == 9) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 1:
            if (position == 0 || position == 2 || position == 4 || position == 7) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed && position == 7 && coins[other].index == 4) {
                     movable = false;
                     break;
                  }
               }
            }
            break;
         case 2:
            if (position == 0 || position == 1 || position == 5 || position == 8 || position == 14 || position == 23) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 0) {
                        if (coins[other].index == 1) {
                           movable = false;
                           break;
                        }
                     } else if (position == 8) {
                        if (coins[other].index == 5) {
                           movable = false;
                           break;
                        }
                     } else if (position == 23 && coins[other].index == 14) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 3:
            if (position == 0 || position == 4 || position == 5 || position == 6 || position == 10 || position == 18) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 5) {
                        if (coins[other].index == 4) {
                           movable = false;
                           break;
                        }
                     } else if (position == 18 && coins[other].index == 10) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         // Point 4 is the middle of both of its lines, like points 10, 13 and 19, so every
         // reachable point is one step away and nothing can block.
         case 4:
            if (position == 1 || position == 3 || position == 5 || position == 7) {
               movable = true;
            }
            break;
         case 5:
            if (position == 2 || position == 3 || position == 4 || position == 8 || position == 13 || position == 20) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 3) {
                        if (coins[other].index == 4) {
                           movable = false;
                           break;
                        }
                     } else if (position == 20 && coins[other].index == 13) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 6:
            if (position == 0 || position == 3 || position == 7 || position == 8 || position == 11 || position == 15) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 0) {
                        if (coins[other].index == 3) {
                           movable = false;
                           break;
                        }
                     } else if (position == 8) {
                        if (coins[other].index == 7) {
                           movable = false;
                           break;
                        }
                     } else if (position == 15 && coins[other].index == 11) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 7:
            if (position == 1 || position == 4 || position == 6 || position == 8) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed && position == 1 && coins[other].index == 4) {
                     movable = false;
                     break;
                  }
               }
            }
            break;
         case 8:
            if (position == 2 || position == 5 || position == 6 || position == 7 || position == 12 || position == 17) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 2) {
                        if (coins[other].index == 5) {
                           movable = false;
                           break;
                        }
                     } else if (position == 6) {
                        if (coins[other].index == 7) {
                           movable = false;
                           break;
                        }
                     } else if (position == 17 && coins[other].index == 12) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 9:
            if (position == 0 || position == 10 || position == 11 || position == 21) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed && position == 11 && coins[other].index == 10) {
                     movable = false;
                     break;
                  }
               }
            }
            break;
         case 10:
            if (position == 3 || position == 9 || position == 11 || position == 18) {
               movable = true;
            }
            break;
         case 11:
            if (position == 6 || position == 9 || position == 10 || position == 15) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed && position == 9 && coins[other].index == 10) {
                     movable = false;
                     break;
                  }
               }
            }
            break;
         case 12:
            if (position == 8 || position == 13 || position == 14 || position == 17) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed && position == 14 && coins[other].index == 13) {
                     movable = false;
                     break;
                  }
               }
            }
            break;
         case 13:
            if (position == 5 || position == 12 || position == 14 || position == 20) {
               movable = true;
            }
            break;
         case 14:
            if (position == 2 || position == 12 || position == 13 || position == 23) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed && position == 12 && coins[other].index == 13) {
                     movable = false;
                     break;
                  }
               }
            }
            break;
         case 15:
            if (position == 6 || position == 11 || position == 16 || position == 17 || position == 18 || position == 21) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 6) {
                        if (coins[other].index == 11) {
                           movable = false;
                           break;
                        }
                     } else if (position == 17) {
                        if (coins[other].index == 16) {
                           movable = false;
                           break;
                        }
                     } else if (position == 21 && coins[other].index == 18) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 16:
            if (position == 15 || position == 17 || position == 19 || position == 22) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed && position == 22 && coins[other].index == 19) {
                     movable = false;
                     break;
                  }
               }
            }
            break;
         case 17:
            if (position == 8 || position == 12 || position == 15 || position == 16 || position == 20 || position == 23) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 8) {
                        if (coins[other].index == 12) {
                           movable = false;
                           break;
                        }
                     } else if (position == 15) {
                        if (coins[other].index == 16) {
                           movable = false;
                           break;
                        }
                     } else if (position == 23 && coins[other].index == 20) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 18:
            if (position == 3 || position == 10 || position == 15 || position == 19 || position == 20 || position == 21) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 3) {
                        if (coins[other].index == 10) {
                           movable = false;
                           break;
                        }
                     } else if (position == 20 && coins[other].index == 19) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 19:
            if (position == 16 || position == 18 || position == 20 || position == 22) {
               movable = true;
            }
            break;
         case 20:
            if (position == 5 || position == 13 || position == 17 || position == 18 || position == 19 || position == 23) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 5) {
                        if (coins[other].index == 13) {
                           movable = false;
                           break;
                        }
                     } else if (position == 18 && coins[other].index == 19) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 21:
            if (position == 0 || position == 9 || position == 15 || position == 18 || position == 22 || position == 23) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 0) {
                        if (coins[other].index == 9) {
                           movable = false;
                           break;
                        }
                     } else if (position == 15) {
                        if (coins[other].index == 18) {
                           movable = false;
                           break;
                        }
                     } else if (position == 23 && coins[other].index == 22) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         case 22:
            if (position == 16 || position == 19 || position == 21 || position == 23) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed && position == 16 && coins[other].index == 19) {
                     movable = false;
                     break;
                  }
               }
            }
            break;
         case 23:
            if (position == 2 || position == 14 || position == 17 || position == 20 || position == 21 || position == 22) {
               movable = true;
               for (other = 0; other < coins.length; ++other) {
                  if (!coins[other].removed) {
                     if (position == 2) {
                        if (coins[other].index == 14) {
                           movable = false;
                           break;
                        }
                     } else if (position == 17) {
                        if (coins[other].index == 20) {
                           movable = false;
                           break;
                        }
                     } else if (position == 21 && coins[other].index == 22) {
                        movable = false;
                        break;
                     }
                  }
               }
            }
            break;
         default:
            break;
      }

      return movable;
   }

   /**
    * Frame loop: each pass applies the stored key, advances the current state, repaints and pads
    * the frame to about 35 ms. An exception in one frame is printed and the loop goes on with the
    * next frame.
    */
   public final void run() {
      Thread thread = Thread.currentThread();
      while(thread == this.gameThread) {
         this.frameStartTime = System.currentTimeMillis();

         try {
            ++this.frameCounter;
            this.handleKeyInput();
            switch(this.screenState) {
            case 0:
               switch(this.screen.state) {
               case 0:
                  // After 60 frames the splash images are dropped and the main menu is shown;
                  // paint() switches from the logo to the background at frame 40.
                  if(this.frameCounter > 60) {
                     screen.logoImage = null;
                     screen.background = null;
                     screen.setState(1);
                  }
                  break;
               default:
                  break;
               }
               break;
            case 1:
               // Drives the blinking removal prompt in drawBoard.
               ++this.blinkTimer;
               if(this.blinkTimer > 20) {
                  this.blinkTimer = 0;
               }

               switch(this.subState) {
               case 0:
                  // Against the computer or on one phone, the human side's next unplaced coin is
                  // selected for them, highest index first, so only a target point needs to be
                  // chosen.
                  if((this.isVsComputer || this.isLocalGame) && this.selectedCoin == -1 && this.turn == 0) {
                     for(int idx = (this.coins.length >> 1) - 1; idx >= 0; --idx) {
                        if(this.coins[idx].index == -1) {
                           this.selectedCoin = (byte) idx;
                           this.selectedPosition = -1;
                           break;
                        }
                     }
                  }

                  if(this.isLocalGame && this.selectedCoin == -1 && this.turn == 1) {
                     for(int idx = this.coins.length - 1; idx >= this.coins.length >> 1; --idx) {
                        if(this.coins[idx].index == -1) {
                           this.selectedCoin = (byte) idx;
                           this.selectedPosition = -1;
                           break;
                        }
                     }
                  }

                  // The computer waits ten frames into its placement turn, then selects its lowest
                  // unplaced coin on one frame and places it on the next.
                  if(this.isVsComputer && this.turn == 1 && this.frameCounter > 10) {
                     if(this.selectedCoin == -1) {
                        for(int idx = this.coins.length >> 1; idx < this.coins.length; ++idx) {
                           if(this.coins[idx].index == -1) {
                              this.selectedCoin = (byte) idx;
                              this.selectedPosition = -1;
                              break;
                           }
                        }
                     } else {
                        boolean moveFound = false;
                        byte[] moves;
                        // The first move is random: firstAiMove is only set when turn 1 opens a
                        // game, so the board is still empty and every point is free.
                        if(this.firstAiMove) {
                           this.firstAiMove = false;
                           // nextInt % 24 lies in -23 to 23, so abs gives a point from 0 to 23.
                           this.selectedPosition = (byte)Math.abs(this.random.nextInt() % this.boardX.length);
                           moveFound = true;
                        } else {
                           // Placement order: finish its own line, else block turn 0's line, else
                           // take the lowest free position. When all three fail, moveFound stays
                           // false and the coin stays selected.
                           if((moves = this.findLinePositions(this.turn)) != null && moves.length > 0) {
                              this.selectedPosition = moves[0];
                              moveFound = true;
                           }

                           if(!moveFound) {
                              System.out.println("can't make line:" + this.selectedPosition);
                              if((moves = this.findLinePositions((byte)0)) != null && moves.length > 0) {
                                 this.selectedPosition = moves[0];
                                 moveFound = true;
                              }

                              if(!moveFound) {
                                 // The lowest free point is taken, scanning from 0.
                                 for(byte idx = 0; idx < this.boardX.length; ++idx) {
                                    if(!this.isPositionOccupied(idx)) {
                                       this.selectedPosition = idx;
                                       moveFound = true;
                                       break;
                                    }
                                 }
                              }
                           }
                        }

                        if(moveFound) {
                           // index is set before the animation so the target already counts as
                           // occupied while the coin travels.
                           this.moveAngle = angleBetween(this.coins[this.selectedCoin].x, this.coins[this.selectedCoin].y, this.boardX[this.selectedPosition], this.boardY[this.selectedPosition]);
                           this.moveDistance = isqrt((this.coins[this.selectedCoin].x - this.boardX[this.selectedPosition]) * (this.coins[this.selectedCoin].x - this.boardX[this.selectedPosition]) + (this.coins[this.selectedCoin].y - this.boardY[this.selectedPosition]) * (this.coins[this.selectedCoin].y - this.boardY[this.selectedPosition]));
                           this.moveStartX = this.coins[this.selectedCoin].x;
                           this.moveStartY = this.coins[this.selectedCoin].y;
                           this.moveProgress = 0;
                           this.coins[this.selectedCoin].index = this.selectedPosition;
                           this.subState = 2;
                        }
                     }
                  }
                  break;
               case 1:
                  // The computer's move phase runs on fixed frames: 10 collects its coins, 15
                  // chooses the move, 20 records it and starts the animation.
                  if(this.isVsComputer && this.turn == 1) {
                     boolean moveFound;
                     byte shuffledIdx;
                     byte lineIdx;
                     byte pos;
                     byte[] moves;
                     if(this.frameCounter == 10) {
                        this.selectedCoin = -1;
                        if(this.shuffledCoins == null) {
                           this.shuffledCoins = new byte[this.coins.length >> 1];
                        }

                        this.shuffledCount = 0;

                        for(int idx = this.coins.length >> 1; idx < this.coins.length; ++idx) {
                           if(!this.coins[idx].removed) {
                              this.shuffledCoins[this.shuffledCount] = (byte) idx;
                              ++this.shuffledCount;
                              this.selectedPosition = -1;
                           }
                        }
                     } else if(this.frameCounter == 15) {
                        moveFound = false;

                        // Shuffles the first shuffledCount entries by swapping the last unshuffled
                        // slot with a random slot at or before it, so the coin tried first varies.
                        // With four coins, slot 3 swaps with one of 0 to 3, slot 2 with one of 0
                        // to 2, then slot 1 with 0 or 1.
                        int swapIndex = this.shuffledCount;
                        byte step = 0;
                        byte temp;
                        for(; step < this.shuffledCount - 1; --swapIndex, ++step) {
                           int target = Math.abs(this.random.nextInt() % swapIndex);
                           temp = this.shuffledCoins[swapIndex - 1];
                           this.shuffledCoins[swapIndex - 1] = this.shuffledCoins[target];
                           this.shuffledCoins[target] = temp;
                        }

                        // try to complete an own line
                        if((moves = this.findLinePositions(this.turn)) != null && moves.length > 0) {
                           for(shuffledIdx = 0; shuffledIdx < this.shuffledCount; ++shuffledIdx) {
                              this.selectedCoin = this.shuffledCoins[shuffledIdx];

                              for(pos = 0; pos < this.boardX.length; ++pos) {
                                 if(!this.isPositionOccupied(pos) && this.canMoveTo(this.selectedCoin, pos)) {
                                    this.selectedPosition = pos;

                                    for(lineIdx = 0; lineIdx < moves.length; ++lineIdx) {
                                       if(this.selectedPosition == moves[lineIdx]) {
                                          moveFound = true;

                                          // A completing move only counts when the moving coin is
                                          // not already on that line, since leaving the line would
                                          // leave it one coin short.
                                          int slot;
                                          for(slot = 0; slot < this.lines[this.lineIndices[lineIdx]].length; ++slot) {
                                             if(this.coins[this.selectedCoin].index == this.lines[this.lineIndices[lineIdx]][slot]) {
                                                moveFound = false;
                                                break;
                                             }
                                          }

                                          if(!moveFound) {
                                             continue;
                                          }

                                          System.out.println("by making line:" + this.selectedCoin);
                                       }

                                       if(!moveFound) {
                                          continue;
                                       }
                                       break;
                                    }
                                 }

                                 if(moveFound) {
                                    break;
                                 }
                              }

                              if(moveFound) {
                                 break;
                              }
                           }
                        }

                        // otherwise try to block a line of the opponent
                        if(!moveFound && (moves = this.findLinePositions((byte) 0)) != null && moves.length > 0) {
                           for(shuffledIdx = 0; shuffledIdx < this.shuffledCount; ++shuffledIdx) {
                              this.selectedCoin = this.shuffledCoins[shuffledIdx];

                              for(pos = 0; pos < this.boardX.length; ++pos) {
                                 if(!this.isPositionOccupied(pos) && this.canMoveTo(this.selectedCoin, pos)) {
                                    this.selectedPosition = pos;

                                    for(lineIdx = 0; lineIdx < moves.length; ++lineIdx) {
                                       if(this.selectedPosition == moves[lineIdx]) {
                                          // A block is taken only when some placed turn 0 coin
                                          // could slide into that point next turn; the first
                                          // matching entry of moves ends the check either way.
                                          for(byte opponentCoin = 0; opponentCoin < this.coins.length >> 1; ++opponentCoin) {
                                             if(!this.coins[opponentCoin].removed && this.coins[opponentCoin].index >= 0 && this.canMoveTo(opponentCoin, this.selectedPosition)) {
                                                System.out.println("by interrupt line");
                                                moveFound = true;
                                                break;
                                             }
                                          }
                                          break;
                                       }
                                    }
                                 }

                                 if(moveFound) {
                                    break;
                                 }
                              }

                              if(moveFound) {
                                 break;
                              }
                           }
                        }

                        // Fallback: the first coin in shuffled order that has any legal slide
                        // moves to its lowest reachable free point.
                        if(!moveFound) {
                           for(shuffledIdx = 0; shuffledIdx < this.shuffledCount; ++shuffledIdx) {
                              this.selectedCoin = this.shuffledCoins[shuffledIdx];

                              for(pos = 0; pos < this.boardX.length; ++pos) {
                                 if(!this.isPositionOccupied(pos) && this.canMoveTo(this.selectedCoin, pos)) {
                                    System.out.println("by normal:" + this.shuffledCount);
                                    this.selectedPosition = pos;
                                    moveFound = true;
                                    break;
                                 }
                              }

                              if(moveFound) {
                                 break;
                              }
                           }
                        }

                        // Unlike placement, index is left alone here: recordTurnResult at frame 20
                        // still needs the point being left, and the end of the animation stores
                        // the new one.
                        if(moveFound) {
                           System.out.println("selectedcoin:" + this.selectedCoin);
                           System.out.println("selectedPosition:" + this.selectedPosition);
                           this.moveAngle = angleBetween(this.coins[this.selectedCoin].x, this.coins[this.selectedCoin].y, this.boardX[this.selectedPosition], this.boardY[this.selectedPosition]);
                           this.moveDistance = isqrt((this.coins[this.selectedCoin].x - this.boardX[this.selectedPosition]) * (this.coins[this.selectedCoin].x - this.boardX[this.selectedPosition]) + (this.coins[this.selectedCoin].y - this.boardY[this.selectedPosition]) * (this.coins[this.selectedCoin].y - this.boardY[this.selectedPosition]));
                           this.moveStartX = this.coins[this.selectedCoin].x;
                           this.moveStartY = this.coins[this.selectedCoin].y;
                           this.moveProgress = 0;
                        } else {
                           // When the computer has no legal move, the game ends.
                           this.selectedPosition = -1;
                           this.selectedCoin = -1;
                           this.frameCounter = 0;
                           this.subState = 0;
                           this.setState(4);
                        }
                     } else if(this.frameCounter == 20) {
                        this.recordTurnResult();
                        this.subState = 2;
                     }
                  }
                  break;
               case 2:
                  // Each frame covers 10 pixels plus a quarter of what is left, so a 200 pixel
                  // move reaches 60, 105, 138 and so on; the fixed 10 makes sure the end is
                  // reached.
                  this.moveProgress += 10 + (this.moveDistance - this.moveProgress >> 2);
                  this.coins[this.selectedCoin].x = (int)(this.moveStartX + this.moveProgress * Math.cos(Math.toRadians(this.moveAngle)));
                  this.coins[this.selectedCoin].y = (int)(this.moveStartY + this.moveProgress * Math.sin(Math.toRadians(this.moveAngle)));
                  // Input is dropped while a coin is travelling.
                  this.inputKey = 0;
                  if(this.moveProgress >= this.moveDistance) {
                     // The last step can overshoot, so the coin is snapped onto the target point.
                     this.coins[this.selectedCoin].x = this.boardX[this.selectedPosition];
                     this.coins[this.selectedCoin].y = this.boardY[this.selectedPosition];
                     this.coins[this.selectedCoin].index = this.selectedPosition;
                     this.selectedPosition = -1;
                     this.selectedCoin = -1;
                     this.moveProgress = 0;
                     this.moveDistance = 0;
                     // A claimed line leads to removal with the same side still in turn; otherwise
                     // the turn passes unless the game has ended by stalemate or the repeat rule.
                     if(this.checkLinesFormed()) {
                        this.frameCounter = 0;
                        this.subState = 3;
                     } else if(!this.isStalemate() && this.winner < 0) {
                        this.turn = (byte)((this.turn + 1) % 2);
                        // Checked for the side now in turn, so a side that still holds unplaced
                        // coins keeps placing while the other side already moves.
                        if(this.allCoinsPlaced()) {
                           this.frameCounter = 0;
                           this.subState = 1;
                        } else {
                           this.frameCounter = 0;
                           this.subState = 0;
                        }
                     } else {
                        this.frameCounter = 0;
                        this.subState = 0;
                        this.setState(4);
                     }

                     this.selectedPosition = -1;
                     this.selectedCoin = -1;
                  }
                  break;
               case 3:
                  // The computer removes on a timer: at frame 12 it picks the lowest-index placed
                  // turn 0 coin, at 30 it opens the removal or ends the game if there is none, and
                  // at 35 and 45 it shows the yes button pressed and released before
                  // finishRemoval.
                  if(this.frameCounter > 10 && this.isVsComputer && this.turn == 1) {
                     if(this.removingCoin) {
                        if(this.frameCounter == 35) {
                           this.yesButton.state = 1;
                        } else if(this.frameCounter == 45) {
                           this.yesButton.state = 0;
                           this.finishRemoval();
                        }
                     } else if(this.frameCounter == 12) {
                        this.selectedCoin = -1;

                        for(byte idx = 0; idx < this.coins.length >> 1; ++idx) {
                           if(!this.coins[idx].removed && this.coins[idx].index >= 0) {
                              this.selectedCoin = idx;
                              this.selectedPosition = -1;
                              break;
                           }
                        }
                     } else if(this.frameCounter == 30) {
                        if(this.selectedCoin == -1) {
                           this.frameCounter = 0;
                           this.subState = 0;
                           this.setState(4);
                        } else {
                           this.removingCoin = true;
                        }
                     }
                  }
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }

            this.repaint();
            this.frameStartTime = System.currentTimeMillis() - this.frameStartTime;
            // Sleeps only for what is left of the 35 ms frame; a slower frame starts the next one
            // at once.
            if(this.frameStartTime < 35L) {
               Thread.sleep(35L - this.frameStartTime);
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Acts on inputKey for the current screen and clears it. run() calls it each frame, and the
    * receive methods call it with a key sent by the peer.
    */
   private void handleKeyInput() {
      switch(this.screenState) {
      case 0:
         this.screen.handleKey(this.inputKey);
         this.inputKey = 0;
         break;
      case 1:
         // keyRight also comes from a release on the home button; it returns to the menu with
         // continue offered.
         if(this.inputKey == this.keyRight) {
            this.screen.continueAvailable = true;
            this.setState(0);
         }

         this.inputKey = 0;
         break;
      case 4:
         // KEY_NUM5, the key '5', is what the pointer handlers also use as "confirm". Game over
         // accepts it only after 50 frames, so a tap from play does not skip the result screen.
         if(this.frameCounter > 50 && this.inputKey == Canvas.KEY_NUM5) {
            if(this.menuSelection == 0) {
               this.initGame();
               this.sendMessage(5);
            } else {
               this.screen.continueAvailable = false;
               this.setState(0);
            }
         }

         this.inputKey = 0;
         break;
      case 5:
         // The start prompt ignores confirm during its first 15 frames.
         if(this.frameCounter > 15 && this.inputKey == Canvas.KEY_NUM5) {
            this.frameCounter = 0;
            this.setState(1);
         }

         this.inputKey = 0;
         break;
      default:
         break;
      case 10:
         if(this.inputKey == Canvas.KEY_NUM5) {
            switch(bluetoothMode) {
            case 0:
               // menuSelection 0 means join and 1 new game; -1 does nothing.
               if(this.menuSelection >= 0) {
                  if(this.menuSelection == 0) {
                     this.isHost = false;
                  } else if(this.menuSelection == 1) {
                     this.isHost = true;
                  }

                  // The new-game side moves to the device list page, which shows SEARCHING until
                  // deviceNames has entries.
                  if(this.isHost) {
                     System.out.println("server sideeeeeeeeeeeee newgame");
                     this.deviceNames = new Vector();
                     bluetoothMode = 1;
                     this.btServer = new BluetoothServer(this, "4af244c22f8f46d6b8ba64595b0fd7e1", DiscoveryAgent.GIAC);
                  } else {
                     System.out.println("client sideeeeeeeeeeee join game");

                     // The joining side makes itself discoverable in general inquiry mode; a
                     // failure is only printed and joining goes on.
                     try {
                        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                     } catch (BluetoothStateException ex) {
                        System.out.println("Error changing inquiry access type: " + ex.getMessage());
                     }

                     // In a JSR-82 btl2cap URL the host localhost describes a service offered by
                     // this device. The identifier is the same literal given to BluetoothServer,
                     // and authentication, authorization and encryption are all turned off.
                     StringBuffer url = new StringBuffer("btl2cap://localhost:");
                     url.append("4af244c22f8f46d6b8ba64595b0fd7e1");
                     url.append(";authenticate=false");
                     url.append(";authorize=false");
                     url.append(";encrypt=false");
                     url.append(";name=btl2capEcho");
                     this.btClient = new BluetoothClient(this, url.toString());
                     // The joining side shows its start prompt straight away.
                     this.initGame();
                  }
               }
               break;
            case 1:
               System.out.println("selectIndex:" + this.menuSelection);
               // Connects to the listed device chosen by menuSelection; a selection outside the
               // list is ignored.
               if(this.menuSelection >= 0 && this.menuSelection < this.deviceNames.size()) {
                  this.btServer.connect((String)this.deviceNames.elementAt(this.menuSelection));
               }
               break;
            default:
               break;
            }
         }

         this.inputKey = 0;
         break;
      }

   }

   /**
    * Draws the play screen in layout coordinates for computer and one-phone games and when
    * restartPending is set, and the Bluetooth waiting screen otherwise. Layers run board, claimed
    * lines, target highlight, coins, selected coin, point dots, prompts and then any overlay, so
    * later items cover earlier ones.
    */
   private void drawBoard(Graphics graphics) {
      if(this.isVsComputer || this.isLocalGame || this.restartPending) {
         graphics.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

         int i;
         for(i = 0; i < this.lineOwners.length; ++i) {
            if(this.lineOwners[i] >= 0) {
               // Turn 0's lines are white and turn 1's yellow.
               if(this.lineOwners[i] == 0) {
                  graphics.setColor(0xFFFFFF);
               } else {
                  graphics.setColor(0xF8DF0D);
               }

               graphics.drawLine(this.boardX[this.lines[i][0]], this.boardY[this.lines[i][0]], this.boardX[this.lines[i][2]], this.boardY[this.lines[i][2]]);
               if(i == 12) {
                  graphics.drawLine(this.boardX[this.lines[i][0]] - 2, this.boardY[this.lines[i][0]], this.boardX[this.lines[i][2]] - 2, this.boardY[this.lines[i][2]]);
               } else if(i == 13) {
                  graphics.drawLine(this.boardX[this.lines[i][0]] + 2, this.boardY[this.lines[i][0]], this.boardX[this.lines[i][2]] + 2, this.boardY[this.lines[i][2]]);
               } else if(i == 14) {
                  graphics.drawLine(this.boardX[this.lines[i][0]] + 2, this.boardY[this.lines[i][0]], this.boardX[this.lines[i][2]] + 2, this.boardY[this.lines[i][2]]);
               } else if(i == 15) {
                  graphics.drawLine(this.boardX[this.lines[i][0]] - 2, this.boardY[this.lines[i][0]], this.boardX[this.lines[i][2]] - 2, this.boardY[this.lines[i][2]]);
               } else {
                  graphics.drawLine(this.boardX[this.lines[i][0]] - 1, this.boardY[this.lines[i][0]], this.boardX[this.lines[i][2]] - 1, this.boardY[this.lines[i][2]]);
                  graphics.drawLine(this.boardX[this.lines[i][0]] + 1, this.boardY[this.lines[i][0]], this.boardX[this.lines[i][2]] + 1, this.boardY[this.lines[i][2]]);
                  graphics.drawLine(this.boardX[this.lines[i][0]], this.boardY[this.lines[i][0]] - 1, this.boardX[this.lines[i][2]], this.boardY[this.lines[i][2]] - 1);
                  graphics.drawLine(this.boardX[this.lines[i][0]], this.boardY[this.lines[i][0]] + 1, this.boardX[this.lines[i][2]], this.boardY[this.lines[i][2]] + 1);
               }
            }
         }

         if(this.selectedPosition >= 0) {
            graphics.drawImage(this.selectedCoinImage, this.boardX[this.selectedPosition], this.boardY[this.selectedPosition], Graphics.HCENTER | Graphics.VCENTER);
         }

         graphics.setColor(0xFFFFFF);
         if(this.coins != null) {
            for(i = 0; i < this.coins.length; ++i) {
               // The selected coin is skipped here and drawn after the rest, so it stays on top
               // while it moves.
               if(!this.coins[i].removed && i != this.selectedCoin) {
                  // Coin images are drawn 4 pixels right of and 8 below the coin's point.
                  graphics.drawImage(this.playerCoinImages[this.coins[i].kind], this.coins[i].x + 4, this.coins[i].y + 8, Graphics.HCENTER | Graphics.VCENTER);
               }
            }
         }

         if(this.selectedCoin >= 0) {
            graphics.drawImage(this.selectedCoinImage, this.coins[this.selectedCoin].x, this.coins[this.selectedCoin].y + 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.playerCoinImages[this.coins[this.selectedCoin].kind], this.coins[this.selectedCoin].x + 4, this.coins[this.selectedCoin].y + 8, Graphics.HCENTER | Graphics.VCENTER);
         }

         graphics.setColor(0xFFFFFF);

         for(i = 0; i < this.boardX.length; ++i) {
            graphics.fillRect(this.boardX[i], this.boardY[i], 2, 2);
         }

         this.homeButton.paint(graphics);
         // While a removal is pending, the prompt is drawn on the half of the screen where the
         // removing side's coins start: the bottom when the local player removes, the top when the
         // opponent does.
         if(this.subState == 3 && this.blinkTimer < 10) {
            graphics.setColor(0x84888C);
            if(!this.isVsComputer && !this.isLocalGame) {
               if(this.turn == 0) {
                  if(!this.isHost) {
                     graphics.drawString("Remove A Opponent Coin.", this.designWidth - this.font.stringWidth("Remove A Opponent Coin.") >> 1, 82, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawString("Remove A Opponent Coin.", this.designWidth - this.font.stringWidth("Remove A Opponent Coin.") >> 1, this.designHeight - 113, Graphics.TOP | Graphics.LEFT);
                  }
               } else if(this.isHost) {
                  graphics.drawString("Remove A Opponent Coin.", this.designWidth - this.font.stringWidth("Remove A Opponent Coin.") >> 1, 82, Graphics.TOP | Graphics.LEFT);
               } else {
                  graphics.drawString("Remove A Opponent Coin.", this.designWidth - this.font.stringWidth("Remove A Opponent Coin.") >> 1, this.designHeight - 113, Graphics.TOP | Graphics.LEFT);
               }
            } else if(this.turn != 0) {
               graphics.drawString("Remove A Opponent Coin.", this.designWidth - this.font.stringWidth("Remove A Opponent Coin.") >> 1, 82, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawString("Remove A Opponent Coin.", this.designWidth - this.font.stringWidth("Remove A Opponent Coin.") >> 1, this.designHeight - 113, Graphics.TOP | Graphics.LEFT);
            }
         }

         // Turn banners sit 127 pixels from the top and the bottom; which image of each pair is
         // drawn depends on the turn and, in Bluetooth games, on which side this device plays.
         if(this.isVsComputer) {
            if(this.turn == 0) {
               graphics.drawImage(this.yourTurnImages[1], this.designWidth >> 1, this.designHeight - 127, Graphics.HCENTER | Graphics.VCENTER);
               graphics.drawImage(this.mobileTurnImages[0], this.designWidth >> 1, 127, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               graphics.drawImage(this.yourTurnImages[0], this.designWidth >> 1, this.designHeight - 127, Graphics.HCENTER | Graphics.VCENTER);
               graphics.drawImage(this.mobileTurnImages[1], this.designWidth >> 1, 127, Graphics.HCENTER | Graphics.VCENTER);
            }
         } else if(this.isLocalGame) {
            if(this.turn == 0) {
               graphics.drawImage(this.player1Images[1], this.designWidth >> 1, this.designHeight - 127, Graphics.HCENTER | Graphics.VCENTER);
               graphics.drawImage(this.player2Images[2], this.designWidth >> 1, 127, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               graphics.drawImage(this.player1Images[0], this.designWidth >> 1, this.designHeight - 127, Graphics.HCENTER | Graphics.VCENTER);
               graphics.drawImage(this.player2Images[3], this.designWidth >> 1, 127, Graphics.HCENTER | Graphics.VCENTER);
            }
         } else if(this.turn == 0) {
            if(this.isHost) {
               graphics.drawImage(this.player1Images[1], this.designWidth >> 1, this.designHeight - 127, Graphics.HCENTER | Graphics.VCENTER);
               graphics.drawImage(this.player2Images[2], this.designWidth >> 1, 127, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               graphics.drawImage(this.player2Images[0], this.designWidth >> 1, this.designHeight - 127, Graphics.HCENTER | Graphics.VCENTER);
               graphics.drawImage(this.player1Images[3], this.designWidth >> 1, 127, Graphics.HCENTER | Graphics.VCENTER);
            }
         } else if(this.isHost) {
            graphics.drawImage(this.player1Images[0], this.designWidth >> 1, this.designHeight - 127, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.player2Images[3], this.designWidth >> 1, 127, Graphics.HCENTER | Graphics.VCENTER);
         } else {
            graphics.drawImage(this.player2Images[1], this.designWidth >> 1, this.designHeight - 127, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.player1Images[2], this.designWidth >> 1, 127, Graphics.HCENTER | Graphics.VCENTER);
         }

         // Overlays: the start prompt in state 5; during a removal, a removed notice for the
         // computer's turn or the yes/no box for a human.
         if(this.screenState == 5) {
            graphics.drawImage(this.titleImage, this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         } else if(this.removingCoin) {
            if(this.isVsComputer && this.turn == 1) {
               graphics.drawImage(this.removedImage, this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               graphics.setColor(2);
               graphics.drawImage(this.confirmBoxImage, this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               this.yesButton.paint(graphics);
               this.noButton.paint(graphics);
            }
         }
      } else {
         // Waiting screen for a Bluetooth game without a board yet; cancel is its only button.
         graphics.drawImage(this.screen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.bluetoothImage, this.designWidth >> 1, 45, Graphics.HCENTER | Graphics.VCENTER);
         graphics.drawImage(this.playWithFriendImage, this.designWidth >> 1, 144, Graphics.HCENTER | Graphics.VCENTER);
         graphics.drawImage(this.phoneImage, 40, 175, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.phoneImage, this.designWidth - 40, 175, Graphics.TOP | Graphics.RIGHT);
         graphics.setColor(0xFF0000);
         graphics.drawString("WAITING", this.canvasWidth - this.font.stringWidth("WAITING") >> 1, this.joinButton.y, Graphics.TOP | Graphics.LEFT);
         this.cancelButton.paint(graphics);
      }

   }

   /**
    * Draws the current screen from shared state. Apart from clamping resultIndex and moving the
    * device row button, it only reads fields; the frame thread triggers it through repaint().
    */
   public final void paint(Graphics graphics) {
      graphics.setColor(0x080C08);
      // Clears the layout area, not the whole canvas.
      graphics.fillRect(0, 0, this.designWidth, this.designHeight);
      graphics.setFont(this.font);
      switch(this.screenState) {
      case 0:
         MenuScreen menu = this.screen;
         Graphics g = graphics;
         g.setFont(menu.font);
         switch(menu.state) {
         case 0:
            if(this.frameCounter < 40) {
               g.setColor(0xFFFFFF);
               g.fillRect(0, 0, menu.width, menu.height);
               g.drawImage(menu.logoImage, menu.width >> 1, menu.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               g.drawImage(menu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 1:
            g.drawImage(menu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menu.menuLogo, menu.width >> 1, 48, Graphics.HCENTER | Graphics.VCENTER);
            if(menu.continueAvailable) {
               menu.continueButton.paint(g);
            }

            menu.playButton.paint(g);
            menu.optionButton.paint(g);
            menu.helpButton.paint(g);
            menu.aboutButton.paint(g);
            menu.exitButton.paint(g);
            break;
         case 2:
            g.drawImage(menu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Page titles reuse the pressed image of the button that opened the page.
            g.drawImage(menu.optionButton.images[1], menu.width >> 1, 53, Graphics.HCENTER | Graphics.VCENTER);
            if(menu.soundOn) {
               menu.soundOnButton.paint(g);
            } else {
               menu.soundOffButton.paint(g);
            }

            if(menu.vibrateOn) {
               menu.vibrateOnButton.paint(g);
            } else {
               menu.vibrateOffButton.paint(g);
            }

            menu.homeButton.paint(g);
            break;
         case 3:
            g.drawImage(menu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menu.helpButton.images[1], menu.width >> 1, 53, Graphics.HCENTER | Graphics.VCENTER);
            // Clipped to the help panel so scrolled text stays inside it.
            g.setClip(menu.helpPanel.x, menu.helpPanel.y, menu.helpPanel.width, menu.helpPanel.height);
            g.drawImage(menu.helpText, menu.helpPanel.textX, menu.helpPanel.textY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, menu.width, menu.height);
            // textY above the panel top means text is hidden above, so the up arrow shows; the
            // next test shows the down arrow while text still runs past the panel's bottom.
            if(menu.helpPanel.textY < menu.helpPanel.y) {
               g.drawImage(menu.upArrow, menu.width >> 1, menu.height - 44, Graphics.HCENTER | Graphics.VCENTER);
            }

            if(menu.helpPanel.textY + (menu.helpText.getHeight() - menu.helpPanel.height) > menu.helpPanel.y) {
               g.drawImage(menu.downArrow, menu.width >> 1, menu.height - 31, Graphics.HCENTER | Graphics.VCENTER);
            }

            menu.homeButton.paint(g);
            break;
         case 4:
            g.drawImage(menu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menu.aboutButton.images[1], menu.width >> 1, 53, Graphics.HCENTER | Graphics.VCENTER);
            if(menu.aboutLogo != null) {
               g.drawImage(menu.aboutLogo, menu.width >> 1, menu.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            menu.homeButton.paint(g);
            break;
         case 5:
            g.drawImage(menu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menu.menuLogo, menu.width >> 1, 48, Graphics.HCENTER | Graphics.VCENTER);
            menu.singlePlayerButton.paint(g);
            menu.multiplayerButton.paint(g);
            menu.homeButton.paint(g);
            break;
         case 6:
            g.drawImage(menu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menu.menuLogo, menu.width >> 1, 48, Graphics.HCENTER | Graphics.VCENTER);
            menu.nfcButton.paint(g);
            menu.samePhoneButton.paint(g);
            menu.homeButton.paint(g);
            break;
         default:
            break;
         }
         break;
      case 1:
      case 5:
         this.drawBoard(graphics);
         break;
      default:
         break;
      case 4:
         // Game over first shows the final board for 50 frames, adding the game-over picture after
         // frame 15 when the repeat rule decided the game, then the result page.
         if(this.frameCounter < 50) {
            this.drawBoard(graphics);
            if(this.winner >= 0 && this.frameCounter > 15) {
               graphics.drawImage(this.gameOverImage, this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
         } else {
            graphics.drawImage(this.screen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(this.winner >= 0) {
               // The joining Bluetooth side plays turn 1, so its outcomes are mirrored: it wins
               // when winner is not 1, or when turn 1 claimed more lines.
               if(this.restartPending && !this.isHost) {
                  if(this.winner != 1) {
                     if(this.resultIndex > 2) {
                        this.resultIndex = 2;
                     }

                     graphics.drawImage(this.winImages[this.resultIndex], this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                  } else {
                     graphics.drawImage(this.loseImages[this.resultIndex], this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                  }
               } else if(this.winner != 0) {
                  if(this.resultIndex > 2) {
                     this.resultIndex = 2;
                  }

                  graphics.drawImage(this.winImages[this.resultIndex], this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  graphics.drawImage(this.loseImages[this.resultIndex], this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               }
            } else if(this.restartPending && !this.isHost) {
               if(this.localLines == this.remoteLines) {
                  graphics.drawImage(this.tieImage, this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               } else if(this.remoteLines > this.localLines) {
                  if(this.resultIndex > 2) {
                     this.resultIndex = 2;
                  }

                  graphics.drawImage(this.winImages[this.resultIndex], this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  graphics.drawImage(this.loseImages[this.resultIndex], this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               }
            } else if(this.localLines == this.remoteLines) {
               graphics.drawImage(this.tieImage, this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else if(this.localLines > this.remoteLines) {
               if(this.resultIndex > 2) {
                  this.resultIndex = 2;
               }

               graphics.drawImage(this.winImages[this.resultIndex], this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               graphics.drawImage(this.loseImages[this.resultIndex], this.designWidth >> 1, this.designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            this.playAgainButton.paint(graphics);
            this.gameOverHomeButton.paint(graphics);
         }
         break;
      case 10:
         // Lobby page 0 shows the join and new game buttons; page 1 lists the devices found or
         // shows SEARCHING.
         switch(bluetoothMode) {
         case 0:
            graphics.drawImage(this.screen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.bluetoothImage, this.designWidth >> 1, 45, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.playWithFriendImage, this.designWidth >> 1, 144, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.phoneImage, 40, 175, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.phoneImage, this.designWidth - 40, 175, Graphics.TOP | Graphics.RIGHT);
            this.joinButton.paint(graphics);
            this.newGameButton.paint(graphics);
            this.homeButton.paint(graphics);
            break;
         case 1:
            graphics.drawImage(this.screen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.bluetoothImage, this.designWidth >> 1, 45, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.playWithFriendImage, this.designWidth >> 1, 144, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.phoneImage, 40, 175, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.phoneImage, this.designWidth - 40, 175, Graphics.TOP | Graphics.RIGHT);
            if(this.deviceNames != null) {
               if(this.deviceNames.size() <= 0) {
                  graphics.setColor(0xFF0000);
                  graphics.drawString("SEARCHING", this.canvasWidth - this.font.stringWidth("SEARCHING") >> 1, this.joinButton.y, Graphics.TOP | Graphics.LEFT);
                  this.cancelButton.paint(graphics);
               } else {
                  // One Button is repositioned for each row, 2 pixels apart: with a row height of
                  // 40 the rows start at y 355, 397 and 439.
                  this.deviceListTemplate.y = this.designHeight - 285;

                  for(int idx = 0; idx < this.deviceNames.size(); ++idx) {
                     this.deviceListTemplate.label = this.deviceNames.elementAt(idx).toString();
                     this.deviceListTemplate.y = this.designHeight - 285 + idx * (this.deviceListTemplate.height + 2);
                     // The subtraction binds before >>, so the label starts at x plus half the
                     // width left over.
                     this.deviceListTemplate.textX = this.deviceListTemplate.x + (this.deviceListTemplate.width - this.font.stringWidth(this.deviceListTemplate.label) >> 1);
                     this.deviceListTemplate.textY = this.deviceListTemplate.y + (this.deviceListTemplate.height - this.font.getHeight() >> 1);
                     if(this.menuSelection == idx) {
                        this.deviceListTemplate.state = 1;
                     } else {
                        this.deviceListTemplate.state = 0;
                     }

                     this.deviceListTemplate.paint(graphics);
                  }
               }
            }
            break;
         default:
            break;
         }
         break;
      }

   }

   protected final void hideNotify() {
   }

   /**
    * Maps raw key codes to the codes handleKeyInput expects, ignoring keys while the computer
    * plays. Codes 6 and 7 of either sign become keyLeft and keyRight; keys without a numeric match
    * are translated by game action into 2, 4, 6, 8 or 5 and fed back through this method.
    */
   protected final void keyPressed(int keyCode) {
      if(this.screenState != 1 || !this.isVsComputer || this.turn != 1) {
         if(Math.abs(keyCode) == 6) {
            this.inputKey = this.keyLeft;
         } else if(Math.abs(keyCode) == 7) {
            this.inputKey = this.keyRight;
         } else if(keyCode == Canvas.KEY_NUM2) {
            this.inputKey = Canvas.KEY_NUM2;
         } else if(keyCode == Canvas.KEY_NUM4) {
            this.inputKey = Canvas.KEY_NUM4;
         } else if(keyCode == Canvas.KEY_NUM5) {
            this.inputKey = Canvas.KEY_NUM5;
         } else if(keyCode == Canvas.KEY_NUM6) {
            this.inputKey = Canvas.KEY_NUM6;
         } else if(keyCode == Canvas.KEY_NUM8) {
            this.inputKey = Canvas.KEY_NUM8;
         } else if(keyCode == Canvas.KEY_STAR) {
            this.inputKey = Canvas.KEY_STAR;
         } else if(keyCode == Canvas.KEY_POUND) {
            this.inputKey = Canvas.KEY_POUND;
         } else {
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
               this.keyPressed(Canvas.KEY_NUM2);
               break;
            case Canvas.LEFT:
               this.keyPressed(Canvas.KEY_NUM4);
               break;
            default:
               break;
            case Canvas.RIGHT:
               this.keyPressed(Canvas.KEY_NUM6);
               break;
            case Canvas.DOWN:
               this.keyPressed(Canvas.KEY_NUM8);
               break;
            case Canvas.FIRE:
               this.keyPressed(Canvas.KEY_NUM5);
            }

         }
      }
   }

   /**
    * Releasing any key clears the pending key.
    */
   protected final void keyReleased(int keyCode) {
      this.inputKey = 0;
   }

   protected final void keyRepeated(int keyCode) {
   }

   /**
    * Records what a press touches, marking buttons pressed and updating selections; most actions
    * happen on release, which checks against what the press stored. Presses are ignored during the
    * computer's turn in a game.
    */
   protected final void pointerPressed(int x, int y) {
      if(this.screenState == 1 && this.isVsComputer && this.turn == 1) {
         return;
      }

      boolean found = false;
      switch(this.screenState) {
      case 0:
         {
            MenuScreen menu = this.screen;
            boolean handled = false;
            switch(menu.state) {
            case 0:
               break;
            case 1:
               // menu.menuSelection records which main-menu button the press hit, from 0 for
               // continue to 5 for exit.
               if(menu.continueAvailable && (handled = menu.continueButton.pressAt(x, y))) {
                  menu.menuSelection = 0;
               }

               if(!handled) {
                  if(menu.playButton.pressAt(x, y)) {
                     menu.menuSelection = 1;
                  } else if(menu.optionButton.pressAt(x, y)) {
                     menu.menuSelection = 2;
                  } else if(menu.helpButton.pressAt(x, y)) {
                     menu.menuSelection = 3;
                  } else if(menu.aboutButton.pressAt(x, y)) {
                     menu.menuSelection = 4;
                  } else if(menu.exitButton.pressAt(x, y)) {
                     menu.menuSelection = 5;
                  }
               }
               break;
            case 2:
               if(menu.soundOn) {
                  if(menu.soundOnButton.pressAt(x, y)) {
                     menu.optionSelection = 0;
                  }
               } else if(menu.soundOffButton.pressAt(x, y)) {
                  menu.optionSelection = 0;
               }

               if(menu.vibrateOn) {
                  if(handled = menu.vibrateOnButton.pressAt(x, y)) {
                     menu.optionSelection = 1;
                  }
               } else if(handled = menu.vibrateOffButton.pressAt(x, y)) {
                  menu.optionSelection = 1;
               }

               if(!handled) {
                  menu.homeButton.pressAt(x, y);
               }
               break;
            case 3:
               // a press on the right edge of the help panel starts a drag scroll
               if(!(handled = menu.helpPanel.pressAt(x, y)) && x > menu.width - 30 && y > menu.helpPanel.y && y < menu.helpPanel.y + menu.helpPanel.height) {
                  menu.helpPanel.pressY = y;
               }

               if(!handled) {
                  menu.homeButton.pressAt(x, y);
               }
               break;
            case 4:
               menu.homeButton.pressAt(x, y);
               break;
            case 5:
               if(!menu.singlePlayerButton.pressAt(x, y) && !menu.multiplayerButton.pressAt(x, y)) {
                  menu.homeButton.pressAt(x, y);
               }
               break;
            case 6:
               if(!menu.nfcButton.pressAt(x, y) && !menu.samePhoneButton.pressAt(x, y)) {
                  menu.homeButton.pressAt(x, y);
               }
               break;
            default:
               break;
            }
            return;
         }
      case 1:
         switch(this.subState) {
         case 0:
         case 1:
            // In a Bluetooth game only the side in turn, with no transfer running, may select;
            // other presses are dropped.
            if(!this.isMyTurn()) {
               this.inputKey = 0;
               return;
            }

            // The home button is checked before any coin.
            if(!(found = this.homeButton.pressAt(x, y))) {
               int start = 0;
               int end = this.coins.length;
               if(this.turn == 0) {
                  end = this.coins.length >> 1;
               } else {
                  start = this.coins.length >> 1;
               }

               // while placing, touches inside the board never pick a coin
               if(this.subState == 0 && y > 80 && y < 540) {
                  start = this.coins.length;
               }

               // A touch hits a coin or point within 26 pixels on each axis.
               for(int coin = start; coin < end; ++coin) {
                  if(!this.coins[coin].removed && Math.abs(this.coins[coin].x - x) <= 26 && Math.abs(this.coins[coin].y - y) <= 26) {
                     this.selectedCoin = (byte) coin;
                     this.selectedPosition = -1;
                     found = true;
                     break;
                  }
               }

               // With a coin held, a touch on a free point marks it as the target and a touch on a
               // taken point clears the target.
               if(!found && this.selectedCoin >= 0) {
                  int count = this.boardX.length;

                  for(int pos = 0; pos < count; ++pos) {
                     if(Math.abs(this.boardX[pos] - x) <= 26 && Math.abs(this.boardY[pos] - y) <= 26) {
                        if(!this.isPositionOccupied(pos)) {
                           this.selectedPosition = (byte) pos;
                        } else {
                           this.selectedPosition = -1;
                        }

                        found = true;
                        break;
                     }
                  }
               }

               if(found) {
                  // Every selection change is sent so the peer shows the same highlight; outside
                  // Bluetooth games sendMessage does nothing.
                  this.sendMessage(2);
               }
            }
            return;
         case 3:
            if(!this.isMyTurn()) {
               this.inputKey = 0;
               return;
            }

            if(!this.removingCoin) {
               int start = 0;
               int end = this.coins.length;
               // Removal targets the opponent's half, turn 1 picking from 0 to 8 and turn 0 from 9
               // to 17, and only coins that are on the board.
               if(this.turn == 1) {
                  end = this.coins.length >> 1;
               } else {
                  start = this.coins.length >> 1;
               }

               for(int coin = start; coin < end; ++coin) {
                  if(!this.coins[coin].removed && this.coins[coin].index >= 0 && Math.abs(this.coins[coin].x - x) <= 26 && Math.abs(this.coins[coin].y - y) <= 26) {
                     this.selectedCoin = (byte)coin;
                     this.selectedPosition = -1;
                     found = true;
                     break;
                  }
               }
            } else if(!(found = this.yesButton.pressAt(x, y))) {
               found = this.noButton.pressAt(x, y);
            }

            if(found) {
               this.sendMessage(2);
            }
            return;
         default:
            return;
         }
      case 4:
         // The game-over buttons react only after 25 frames, and confirm still waits until frame
         // 50 in handleKeyInput.
         if(this.frameCounter > 25) {
            if(!this.playAgainButton.pressAt(x, y)) {
               if(this.gameOverHomeButton.pressAt(x, y)) {
                  this.menuSelection = 1;
               }
            } else {
               this.menuSelection = 0;
            }
         }
         break;
      case 5:
         // Before a Bluetooth board is shown, the prompt screen only offers cancel.
         if(!this.isVsComputer && !this.isLocalGame && !this.restartPending) {
            this.cancelButton.pressAt(x, y);
         }
         break;
      case 10:
         switch(bluetoothMode) {
         case 0:
            if(this.joinButton.pressAt(x, y)) {
               this.menuSelection = 0;
            } else if(y > 175 && y < 175 + this.phoneImage.getHeight() && x > 52 && x < 52 + this.phoneImage.getWidth()) {
               this.menuSelection = 0;
               this.joinButton.state = 1;
            } else if(this.newGameButton.pressAt(x, y)) {
               this.menuSelection = 1;
            } else if(y > 175 && y < 175 + this.phoneImage.getHeight() && x > 208 && x < this.designWidth - 40) {
               this.menuSelection = 1;
               this.newGameButton.state = 1;
            } else {
               this.homeButton.pressAt(x, y);
            }
            break;
         case 1:
            if(this.deviceNames.size() > 0) {
               // Stays -1 unless the press lands on a row.
               this.menuSelection = -1;
               this.deviceListPressed.y = this.designHeight - 285;

               for(byte idx = 0; idx < this.deviceNames.size(); ++idx) {
                  this.deviceListPressed.y = this.designHeight - 285 + idx * (this.deviceListTemplate.height + 2);
                  if(this.deviceListPressed.pressAt(x, y)) {
                     this.menuSelection = idx;
                     break;
                  }
               }

               System.out.println("pressed:" + this.menuSelection);
            } else {
               this.cancelButton.pressAt(x, y);
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Runs for a move before the coin's index changes: every claimed line through the coin's
    * current point is released and its coins' levels lowered, since the coin is about to leave.
    * Outside a removal it then updates the repeat tracking for the side in turn.
    */
   private void recordTurnResult() {
      boolean formed = false;
      int changed = 0;

      byte k;
      byte other;
      for(byte line = 0; line < this.lines.length; ++line) {
         // formed ends holding the result for the last claimed line checked, while changed records
         // whether any line was released.
         if(this.lineOwners[line] != -1) {
            formed = false;

            for(k = 0; k < this.lines[line].length; ++k) {
               if(this.coins[this.selectedCoin].index == this.lines[line][k]) {
                  formed = true;
                  break;
               }
            }

            if(formed) {
               this.lineOwners[line] = -1;

               for(k = 0; k < this.lines[line].length; ++k) {
                  for(other = 0; other < this.coins.length; ++other) {
                     // The first coin that is not removed at each point is the one standing there.
                     if(!this.coins[other].removed && this.coins[other].index == this.lines[line][k]) {
                        coins[other].level--;
                        changed = 1;
                        break;
                     }
                  }
               }
            }
         }
      }

      // Traced for one coin: leaving point A breaks a line, so count = 1 and lastPosition = A;
      // moving back onto A matches lastPosition, giving 2 with lastPosition = B; leaving A for B
      // again breaks the re-formed line, matches B and reaches 3. Any other move that breaks no
      // line resets the record.
      if(!this.removingCoin) {
         if(!formed && changed == 0) {
            if(this.lastCoin[this.turn] == this.selectedCoin && this.selectedPosition == this.lastPosition[this.turn]) {
               ++this.repeatCount[this.turn];
               this.lastPosition[this.turn] = coins[this.selectedCoin].index;
            } else {
               this.lastCoin[this.turn] = -1;
               this.lastPosition[this.turn] = -1;
               this.repeatCount[this.turn] = 0;
            }
         } else if(this.lastCoin[this.turn] == this.selectedCoin && this.selectedPosition == this.lastPosition[this.turn]) {
            ++this.repeatCount[this.turn];
            this.lastPosition[this.turn] = this.coins[this.selectedCoin].index;
         } else {
            this.lastCoin[this.turn] = this.selectedCoin;
            this.lastPosition[this.turn] = this.coins[this.selectedCoin].index;
            this.repeatCount[this.turn] = 1;
         }

         // repeating the same move three times decides the game
         if(this.repeatCount[this.turn] == 3) {
            this.winner = this.turn;
         }

         System.out.println("result:" + formed + " turn:" + this.turn + " tempN[]:" + this.repeatCount[this.turn]);
      }

   }

   /**
    * Completes a removal and then ends the game or passes the turn. The coin is marked removed
    * first, so releasing its lines skips its own level and isStalemate no longer counts it.
    * removingCoin is still true during recordTurnResult, so the removal does not count as a move
    * for repeat tracking.
    */
   private void finishRemoval() {
      this.coins[this.selectedCoin].removed = true;
      this.recordTurnResult();
      if(this.isStalemate()) {
         this.subState = 0;
         this.setState(4);
      } else {
         this.turn = (byte)((this.turn + 1) % 2);
         if(this.allCoinsPlaced()) {
            this.subState = 1;
         } else {
            this.subState = 0;
         }
      }

      this.removingCoin = false;
      // Sent after removingCoin is cleared, so the peer reads false and, if its copy of the yes
      // button shows pressed, performs the same removal.
      this.sendMessage(2);
      this.selectedPosition = -1;
      this.frameCounter = 0;
      this.selectedCoin = -1;
   }

   /**
    * Acts on a release using what the matching press stored: it starts moves, confirms removals,
    * and turns button releases into a confirm or home key for handleKeyInput. As with presses,
    * releases during the computer's turn in a game are ignored.
    */
   protected final void pointerReleased(int x, int y) {
      if(this.screenState == 1 && this.isVsComputer && this.turn == 1) {
         return;
      }

      boolean found = false;
      switch(this.screenState) {
      case 0:
         this.screen.handlePointer(x, y);
         return;
      case 1:
         switch(this.subState) {
         case 0:
         case 1:
            if(!this.isMyTurn()) {
               this.inputKey = 0;
               return;
            }

            // Home leaves the game through the keyRight path, and the key is also sent so the peer
            // leaves too.
            if(found = this.homeButton.release(x, y)) {
               this.inputKey = this.keyRight;
               this.sendMessage(1);
               return;
            }

            int start = 0;
            int end = this.coins.length;
            if(this.turn == 0) {
               end = this.coins.length >> 1;
            } else {
               start = this.coins.length >> 1;
            }

            // The same filters as the press, so press and release agree on what was hit.
            if(this.subState == 0 && y > 80 && y < 540) {
               start = this.coins.length;
            }

            for(int coin = start; coin < end; ++coin) {
               if(!this.coins[coin].removed && Math.abs(this.coins[coin].x - x) <= 26 && Math.abs(this.coins[coin].y - y) <= 26) {
                  // A release on a coin other than the one the press selected drops the selection.
                  if(this.selectedCoin != coin) {
                     this.selectedCoin = -1;
                  }

                  found = true;
                  break;
               }
            }

            if(!found && this.selectedCoin >= 0) {
               int count = this.boardX.length;

               for(int pos = 0; pos < count; ++pos) {
                  // pointerPressed stores a touched free point in selectedPosition, so a press and
                  // release on the same free point pass the check below; the coin's own point
                  // never does.
                  if(Math.abs(this.boardX[pos] - x) <= 26 && Math.abs(this.boardY[pos] - y) <= 26) {
                     // In the move phase a target the coin cannot reach is cleared instead of
                     // moved to.
                     if(this.subState == 1 && !this.canMoveTo(this.selectedCoin, this.selectedPosition)) {
                        this.selectedPosition = -1;
                        found = true;
                        break;
                     }

                     // a second tap on the already selected free position starts the move
                     if(this.selectedPosition == pos && this.selectedPosition != this.coins[this.selectedCoin].index) {
                        this.moveAngle = angleBetween(this.coins[this.selectedCoin].x, this.coins[this.selectedCoin].y, this.boardX[pos], this.boardY[pos]);
                        this.moveDistance = isqrt((this.coins[this.selectedCoin].x - this.boardX[pos]) * (this.coins[this.selectedCoin].x - this.boardX[pos]) + (this.coins[this.selectedCoin].y - this.boardY[pos]) * (this.coins[this.selectedCoin].y - this.boardY[pos]));
                        this.moveStartX = this.coins[this.selectedCoin].x;
                        this.moveStartY = this.coins[this.selectedCoin].y;
                        this.moveProgress = 0;
                        // Only placements start from a coin's row, so only they need the shifted
                        // start point in the next message.
                        if(this.subState == 0) {
                           this.pendingMoveSync = true;
                        }

                        // Called before index changes, so the lines through the point being left
                        // are released.
                        this.recordTurnResult();
                        this.coins[this.selectedCoin].index = this.selectedPosition;
                        this.subState = 2;
                        found = true;
                     }
                     break;
                  }
               }
            }

            if(found) {
               this.sendMessage(2);
            }
            return;
         case 3:
            if(!this.isMyTurn()) {
               this.inputKey = 0;
               return;
            }

            // While the box is open, yes ends in finishRemoval, which sends its own update; no
            // closes the box and drops the pick.
            if(this.removingCoin) {
               if(this.yesButton.release(x, y)) {
                  this.finishRemoval();
                  return;
               }

               if(this.noButton.release(x, y)) {
                  this.selectedCoin = -1;
                  this.removingCoin = false;
               }

               this.sendMessage(2);
               return;
            }

            int first = 0;
            int last = this.coins.length;
            if(this.turn == 1) {
               last = this.coins.length >> 1;
            } else {
               first = this.coins.length >> 1;
            }

            // A release on the coin the press picked opens the confirmation box; a release on any
            // other coin drops the pick.
            for(int coin = first; coin < last; ++coin) {
               if(!this.coins[coin].removed && this.coins[coin].index >= 0 && Math.abs(this.coins[coin].x - x) <= 26 && Math.abs(this.coins[coin].y - y) <= 26) {
                  if(this.selectedCoin != coin) {
                     this.selectedCoin = -1;
                  } else {
                     this.removingCoin = true;
                  }

                  found = true;
                  break;
               }
            }

            if(found) {
               this.sendMessage(2);
            }
            return;
         default:
            return;
         }
      case 4:
         if(this.frameCounter > 25) {
            if(this.playAgainButton.release(x, y)) {
               this.inputKey = Canvas.KEY_NUM5;
            } else if(this.gameOverHomeButton.release(x, y)) {
               this.inputKey = Canvas.KEY_NUM5;
            }
         }

         // A release off both buttons resets menuSelection to -1.
         if(this.inputKey == 0) {
            this.menuSelection = -1;
            return;
         }
         break;
      case 5:
         if(!this.isVsComputer && !this.isLocalGame && !this.restartPending) {
            if(this.cancelButton.release(x, y)) {
               // Cancel before a board exists returns to the lobby.
               this.enterBluetoothMode((byte)10);
            }
            return;
         }

         if(!this.isMyTurn()) {
            this.inputKey = 0;
            return;
         }

         // A touch on the start prompt confirms here and, through the sent key, on the peer.
         this.inputKey = Canvas.KEY_NUM5;
         this.sendMessage(1);
         return;
      case 10:
         switch(bluetoothMode) {
         case 0:
            if(this.joinButton.release(x, y)) {
               this.inputKey = Canvas.KEY_NUM5;
            } else if(y > 175 && y < 175 + this.phoneImage.getHeight() && x > 52 && x < 52 + this.phoneImage.getWidth()) {
               // A phone picture confirms only when the press chose the same side.
               if(this.menuSelection == 0) {
                  this.inputKey = Canvas.KEY_NUM5;
               }

               this.joinButton.state = 0;
               this.newGameButton.state = 0;
            } else if(this.newGameButton.release(x, y)) {
               this.inputKey = Canvas.KEY_NUM5;
            } else if(y > 175 && y < 175 + this.phoneImage.getHeight() && x > 208 && x < this.designWidth - 40) {
               if(this.menuSelection == 1) {
                  this.inputKey = Canvas.KEY_NUM5;
               }

               this.newGameButton.state = 0;
            } else if(this.homeButton.release(x, y)) {
               this.setState(0);
            }
            break;
         case 1:
            if(this.deviceNames.size() > 0) {
               this.deviceListPressed.y = this.designHeight - 285;

               for(byte idx = 0; idx < this.deviceNames.size(); ++idx) {
                  this.deviceListPressed.y = this.designHeight - 285 + idx * (this.deviceListTemplate.height + 2);
                  this.deviceListPressed.state = 0;
                  if(this.deviceListPressed.pressAt(x, y)) {
                     // Connects only when press and release land on the same row.
                     if(this.menuSelection == idx) {
                        this.inputKey = Canvas.KEY_NUM5;
                     } else {
                        this.menuSelection = -1;
                     }
                     break;
                  }
               }

               this.deviceListPressed.state = 0;
               return;
            }

            if(this.cancelButton.release(x, y)) {
               // Setting restartPending first makes enterBluetoothMode close every link;
               // screenState is already 10, so no leave message is sent.
               this.restartPending = true;
               this.enterBluetoothMode((byte)10);
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Scrolls the help text with the finger, clamped so the text's top never moves below the panel
    * top and its bottom never rises above the panel bottom. With panel y 100, height 300 and text
    * 700 high, textY stays in -300 to 100.
    */
   protected final void pointerDragged(int x, int y) {
      switch(this.screenState) {
      case 0:
         MenuScreen menu = this.screen;
         if(menu.state == 3 && menu.helpPanel.selected && menu.helpPanel.state == 1) {
            menu.helpPanel.textY += y - menu.helpPanel.pressY;
            menu.helpPanel.pressY = y;
            if(menu.helpPanel.textY > menu.helpPanel.y) {
               menu.helpPanel.textY = menu.helpPanel.y;
               return;
            }

            if(menu.helpPanel.textY < menu.helpPanel.y - (menu.helpText.getHeight() - menu.helpPanel.height)) {
               menu.helpPanel.textY = menu.helpPanel.y - (menu.helpText.getHeight() - menu.helpPanel.height);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Reads one signed byte and accepts -1 for no selection up to length - 1; any other value
    * throws and aborts the rest of the message.
    */
   private static byte readIndex(DataInputStream stream, int length) throws IOException {
      byte value = stream.readByte();
      if(value < -1 || value >= length) {
         throw new IOException("Index out of range: " + value);
      }

      return value;
   }

   /**
    * Only turn 0 or 1 is accepted.
    */
   private static byte readTurn(DataInputStream stream) throws IOException {
      byte value = stream.readByte();
      if(value != 0 && value != 1) {
         throw new IOException("Invalid turn: " + value);
      }

      return value;
   }

   /**
    * Marks a send or a receive as running if neither is. The check and the mark are one step, so a
    * send and a receive on different threads never run together.
    */
   private synchronized boolean beginTransfer(boolean sending) {
      if(this.sendInProgress || this.receiveInProgress) {
         return false;
      }

      if(sending) {
         this.sendInProgress = true;
      } else {
         this.receiveInProgress = true;
      }

      return true;
   }

   /**
    * Applies one message from the peer, skipping it when a send or receive is already running. The
    * first byte is the type: -1 and 3 fall back to a game against the computer, 0 shows the
    * continue prompt, 1 replays a key, 2 copies the peer's selection, move and removal state, and
    * 5 starts a new game. Fields are read in the order sendMessage writes them.
    */
   public final void receiveBytes(byte[] data) {
      if(this.beginTransfer(false)) {
         try {
            // Any sendMessage triggered while the message is applied finds receiveInProgress set
            // and sends nothing, so the peer's update is not echoed back.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            switch(stream.readByte()) {
            case -1:
               this.restartPending = false;
               this.isVsComputer = true;
               this.isLocalGame = false;
               this.isHost = false;
               break;
            case 0:
               if(stream.readByte() == 5) {
                  this.loadContinueImage();
                  // Set directly, so the board is not reset as setState(5) would reset it.
                  this.screenState = 5;
               }
               break;
            case 1:
               this.inputKey = stream.readInt();
               this.handleKeyInput();
               this.inputKey = 0;
               break;
            case 2:
               // Both indices are checked before any field changes, so a bad value leaves the
               // selection as it was.
               byte coin = readIndex(stream, this.coins.length);
               byte position = readIndex(stream, this.boardX.length);
               this.selectedCoin = coin;
               this.selectedPosition = position;
               this.moveAngle = stream.readInt();
               this.moveDistance = stream.readInt();
               this.moveStartX = stream.readInt();
               this.moveStartY = stream.readInt();
               // While the removal box is open, a closing update with yes pressed on the peer
               // removes the coin here as well. The flag is cleared after finishRemoval, so the
               // removal is not counted as a move here, as it is not on the peer.
               if(this.removingCoin) {
                  if(!stream.readBoolean()) {
                     if(this.yesButton.state == 1) {
                        this.finishRemoval();
                     }

                     this.removingCoin = false;
                     this.yesButton.state = 0;
                     this.noButton.state = 0;
                  } else {
                     this.yesButton.state = stream.readByte();
                     this.noButton.state = stream.readByte();
                  }
               } else {
                  this.removingCoin = stream.readBoolean();
                  if(this.removingCoin) {
                     this.yesButton.state = stream.readByte();
                     this.noButton.state = stream.readByte();
                  }
               }

               // A positive distance means the peer started a move: line release and repeat
               // tracking run here as well, and the coin animates in subState 2.
               if(this.moveDistance > 0) {
                  this.recordTurnResult();
                  this.subState = 2;
               }

               this.menuSelection = stream.readInt();
               this.inputKey = stream.readInt();
               this.handleKeyInput();
               this.inputKey = 0;
               // Turn is read last and replaces the local value.
               this.turn = readTurn(stream);
               break;
            case 3:
               if(this.btServer != null) {
                  this.btServer.close();
               }

               if(this.btServiceConnector != null) {
                  this.btServiceConnector.close();
               }

               if(this.btClient != null) {
                  this.btClient.close();
               }

               this.restartPending = false;
               this.isHost = false;
               this.isVsComputer = true;
               this.isLocalGame = false;
               break;
            case 5:
               if(stream.readByte() == 5) {
                  this.initGame();
               }
               break;
            default:
               break;
            }

            stream.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         // Also reached after an IOException, since the catch falls through to here.
         this.receiveInProgress = false;
      }
   }

   /**
    * A null name becomes NONAME.
    */
   public final void setPlayerName(String name) {
      this.playerName = name;

      if(this.playerName == null) {
         this.playerName = "NONAME";
      }

   }

   public final void setRestartPending(boolean restart) {
      this.restartPending = true;
   }

   /**
    * The same decoding as receiveBytes, step for step; both must stay in line with the field order
    * sendMessage writes.
    */
   public final void receiveMessage(byte[] data) {
      if(this.beginTransfer(false)) {
         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            switch(stream.readByte()) {
            case -1:
               this.restartPending = false;
               this.isVsComputer = true;
               this.isLocalGame = false;
               this.isHost = false;
               break;
            case 0:
               if(stream.readByte() == 5) {
                  this.loadContinueImage();
                  this.screenState = 5;
               }
               break;
            case 1:
               this.inputKey = stream.readInt();
               this.handleKeyInput();
               this.inputKey = 0;
               break;
            case 2:
               byte coin = readIndex(stream, this.coins.length);
               byte position = readIndex(stream, this.boardX.length);
               this.selectedCoin = coin;
               this.selectedPosition = position;
               this.moveAngle = stream.readInt();
               this.moveDistance = stream.readInt();
               this.moveStartX = stream.readInt();
               this.moveStartY = stream.readInt();
               if(this.removingCoin) {
                  if(!stream.readBoolean()) {
                     if(this.yesButton.state == 1) {
                        this.finishRemoval();
                     }

                     this.removingCoin = false;
                     this.yesButton.state = 0;
                     this.noButton.state = 0;
                  } else {
                     this.yesButton.state = stream.readByte();
                     this.noButton.state = stream.readByte();
                  }
               } else {
                  this.removingCoin = stream.readBoolean();
                  if(this.removingCoin) {
                     this.yesButton.state = stream.readByte();
                     this.noButton.state = stream.readByte();
                  }
               }

               if(this.moveDistance > 0) {
                  this.recordTurnResult();
                  this.subState = 2;
               }

               this.menuSelection = stream.readInt();
               this.inputKey = stream.readInt();
               this.handleKeyInput();
               this.inputKey = 0;
               this.turn = readTurn(stream);
               break;
            case 3:
               if(this.btServer != null) {
                  this.btServer.close();
               }

               if(this.btServiceConnector != null) {
                  this.btServiceConnector.close();
               }

               if(this.btClient != null) {
                  this.btClient.close();
               }

               this.restartPending = false;
               this.isHost = false;
               this.isVsComputer = true;
               this.isLocalGame = false;
               break;
            case 5:
               if(stream.readByte() == 5) {
                  this.initGame();
               }
               break;
            default:
               break;
            }

            stream.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         this.receiveInProgress = false;
      }
   }

   /**
    * When a service record arrives, a ServiceConnector is built for this canvas and connected to
    * it, and the start prompt is shown at once; on the host side sendMessage writes through this
    * connector.
    */
   public final void onServiceRecord(ServiceRecord record) {
      this.btServiceConnector = new ServiceConnector(this);
      this.btServiceConnector.connect(record, 0);
      this.initGame();
   }

   /**
    * Writes one message for the peer, only in Bluetooth games and only when no other send or
    * receive is running; a skipped message is dropped, not queued. The host writes through
    * btServiceConnector and the joining side through btClient.
    */
   public final void sendMessage(int messageType) {
      if(!this.isVsComputer && !this.isLocalGame) {
         if(this.beginTransfer(true)) {
            try {
               // 60 bytes is only the starting size: a type 2 message takes at most 1 + 2 + 16 + 1
               // + 2 + 8 + 1 = 31 bytes.
               ByteArrayOutputStream buffer = new ByteArrayOutputStream(60);
               DataOutputStream out = new DataOutputStream(buffer);
               out.writeByte(messageType);
               switch(messageType) {
               // -1 also switches this side to a game against the computer; isHost is cleared only
               // after sending, because it chooses the link below.
               case -1:
                  this.restartPending = false;
                  this.isVsComputer = true;
                  this.isLocalGame = false;
                  break;
               case 0:
                  out.writeByte(5);
                  break;
               case 1:
                  out.writeInt(this.inputKey);
                  break;
               case 2:
                  System.out.println("selectedCoin::" + this.selectedCoin);
                  System.out.println("selectedPosition::" + this.selectedPosition);
                  out.writeByte(this.selectedCoin);
                  out.writeByte(this.selectedPosition);
                  if(this.selectedPosition >= 0 && this.pendingMoveSync && !this.isVsComputer && !this.isLocalGame) {
                     // the peer sees the coin starting from its own top row
                     this.pendingMoveSync = false;
                     // Only y is replaced: setState(5) gives a coin the same x on both boards, and
                     // angle and distance are recomputed from the new start.
                     out.writeInt(angleBetween(this.moveStartX, 33, this.boardX[this.selectedPosition], this.boardY[this.selectedPosition]));
                     out.writeInt(isqrt((this.moveStartX - this.boardX[this.selectedPosition]) * (this.moveStartX - this.boardX[this.selectedPosition]) + (33 - this.boardY[this.selectedPosition]) * (33 - this.boardY[this.selectedPosition])));
                     out.writeInt(this.moveStartX);
                     out.writeInt(33);
                  } else {
                     out.writeInt(this.moveAngle);
                     out.writeInt(this.moveDistance);
                     out.writeInt(this.moveStartX);
                     out.writeInt(this.moveStartY);
                  }

                  out.writeBoolean(this.removingCoin);
                  if(this.removingCoin) {
                     out.writeByte(this.yesButton.state);
                     out.writeByte(this.noButton.state);
                  }

                  out.writeInt(this.menuSelection);
                  out.writeInt(this.inputKey);
                  // Turn is written last; the reader accepts only 0 or 1.
                  out.writeByte(this.turn);
                  break;
               case 3:
                  out.writeBoolean(true);
                  break;
               case 5:
                  out.writeByte(5);
                  break;
               default:
                  break;
               }

               byte[] data = buffer.toByteArray();
               if(this.isHost) {
                  this.btServiceConnector.send(data);
               } else {
                  this.btClient.send(data);
               }

               buffer.close();
            } catch (IOException ex) {
               System.out.println("Error on Sending data");
            }

            if(messageType == -1) {
               this.isHost = false;
            }

            // Cleared whether or not the write succeeded.
            this.sendInProgress = false;
         }

      }
   }

   /**
    * Opens the Bluetooth lobby. When restartPending is set it first sends the leave message,
    * unless the lobby is already showing, and closes every link; lobby images and buttons are
    * created on first entry.
    */
   public final void enterBluetoothMode(byte mode) {
      if(this.restartPending) {
         this.restartPending = false;
         if(this.screenState != 10) {
            // Sent before the links are closed.
            this.sendMessage(3);
         }

         if(this.btServer != null) {
            this.btServer.close();
         }

         if(this.btServiceConnector != null) {
            this.btServiceConnector.close();
         }

         if(this.btClient != null) {
            this.btClient.close();
         }

         this.isHost = false;
      }

      if(this.joinButton == null) {
         try {
            this.phoneImage = Image.createImage("/res/new_phone.png");
            this.bluetoothImage = Image.createImage("/res/bluetooth.png");
            this.playWithFriendImage = Image.createImage("/res/playWithFriend.png");
         } catch (Exception ex) {
         }

         this.joinButton = new Button(37, 400, "/res/join0.png", "/res/join1.png");
         this.newGameButton = new Button(185, this.joinButton.y, "/res/new0.png", "/res/new1.png");
         // Centred on the layout width: (360 - 118) >> 1 = 121.
         this.cancelButton = new Button(this.designWidth - 118 >> 1, this.designHeight - 160, "/res/cancel0.png", "/res/cancel1.png");
         // Device rows are 200 wide and centred on the real canvas, at x 80 on a 360-wide screen.
         this.deviceListTemplate = new Button(this.canvasWidth - 200 >> 1, this.joinButton.y, 200, 40, 0x445878, 0x424142);
         this.deviceListTemplate.textColor = 0xFFFFFF;
         // The hit-test copy shares position, size and colours but is never drawn, so moving it
         // for tests leaves the drawn list alone.
         this.deviceListPressed = new Button(this.deviceListTemplate.x, this.deviceListTemplate.y, this.deviceListTemplate.width, this.deviceListTemplate.height, this.deviceListTemplate.colors[0], this.deviceListTemplate.colors[1]);
         this.deviceListPressed.textColor = this.deviceListTemplate.textColor;
      }

      // The lobby can be opened before any game has created the home button.
      if(this.homeButton == null) {
         this.homeButton = new Button(this.canvasWidth - 60, this.canvasHeight - 60, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
      }

      this.menuSelection = -1;
      System.out.println("resetBlueToothMode");
      this.screenState = 10;
      bluetoothMode = 0;
   }

   /**
    * Outside Bluetooth games input is always allowed. In them the host acts on turn 0 and the
    * joining side on turn 1, and neither side acts while a transfer is running.
    */
   public final boolean isMyTurn() {
      if(!this.isVsComputer && !this.isLocalGame) {
         boolean myTurn = true;
         if(this.isHost) {
            if(this.turn != 0) {
               myTurn = false;
            }
         } else if(this.turn != 1) {
            myTurn = false;
         }

         if(this.sendInProgress || this.receiveInProgress) {
            myTurn = false;
         }

         return myTurn;
      } else {
         return true;
      }
   }
}
