/*
 * Runs a small boxing game on one full-screen canvas whose run loop does all the work, one frame
 * per pass. Each pass applies one-time setup when nextScreen names a pending screen, draws the
 * current screen into an off-screen image through painter, then reacts to the key latched in
 * buttonTapped. Key callbacks record the latest key there, and the loop clears it after each
 * frame. Every field is static and shared by the screens. In a fight, timed action states for the
 * player and a scripted opponent trade blows against a clock, and the outcome feeds the result
 * screens. Sound and the stage reached persist in a two-byte record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable whose run method is the game thread's whole body; paint only
 * copies the finished frame.
 */
final class FightCanvas
  extends FullCanvas
  implements Runnable
{
  static byte screenMode;
  /**
   * Screen ids held by nextScreen and currentScreen; id 0 has no constant and is the loading
   * screen, which run re-enters once per load step.
   */
  static final byte STATE_TITLE = 1;
  static final byte STATE_MENU = 2;
  static final byte STATE_FIGHT = 3;
  static final byte STATE_STAGE_SELECT = 4;
  static final byte STATE_HELP = 5;
  static final byte STATE_SOUND = 6;
  static final byte STATE_ABOUT = 7;
  static final byte STATE_RESULT = 8;
  static final byte STATE_GAME_OVER = 9;
  static final byte STATE_PAUSE = 10;
  static byte mode;
  static final byte MODE_FIRST = 1;
  static final byte MODE_SECOND = 2;
  /**
   * Ten help pages. Entry 0 of a page is its heading, drawn at y 30, and entry i is drawn at y 30
   * + 25 * i, so a seven-entry page reaches y 180. The help screen cycles through the pages with
   * left and right.
   */
  static final String[][] HELP_TEXT = 
  { { "规则说明：", "本游戏是一款以拳击为", "主题的运动类游戏，本", "游戏的最大特点就是任", "何玩家都能迅速上手。", "在游戏中如果对手的生", "命值消失那么就取得了" },
    { "规则说明：", "战斗的胜利；时间结束", "后生命值高的一方就为", "胜者。\u3000\u3000\u3000\u3000\u3000\u3000\u3000" }, 
    { "关于出拳：", "游戏中的拳手总共有３", "种出拳的方式，每种方", "式都有各自的特色。需", "要注意的是当力量条为", "空的时候玩家就无法控", "制角色出拳了。\u3000\u3000\u3000" },
    { "关于出拳：", "刺拳", "力量消耗：小", "破坏力：小", "特点：", "速度快，难以反击" }, 
    { "关于出拳：", "直拳", "力量消耗：中", "破坏力：中", "特点：", "偶尔会被反击" },
    { "关于出拳：", "勾拳", "力量消耗：大", "破坏力：大", "特点：", "速度慢，容易被反击" },
    { "关于防御：", "游戏中防御有两种作用", "１.防御对手出拳：\u3000\u3000", "当对手出拳的时候选择", "防御，本方角色就会用", "肩将对方攻击顶回去。", "２.回复力量：\u3000\u3000\u3000\u3000" },
    { "关于防御：", "角色处于防御状态的时", "候力量恢复比较快。\u3000" },
    { "关于反击：", "在对手出拳的一瞬间，", "抓住时机出拳就会发出", "威力巨大的反击拳。\u3000" },
    { "操作方法：", "刺拳：数字键４", "直拳：数字键６", "勾拳：数字键５", "防御：数字键８" } };
  static byte phaseType;
  static final byte PHASE_READY = 1;
  static final byte PHASE_GO = 2;
  static final byte PHASE_FIGHT = 3;
  /**
   * Per-frame y of the game-over banner, indexed by stateTimer and clamped to the last entry. It
   * waits at -200 for four frames, reaches 180 at entry 11, dips to 160 and settles on 180 at
   * entry 23.
   */
  static final int[] GAME_OVER_OFFSETS = { -200, -200, -200, -200, -170, -90, -20, 40, 90, 130, 155, 180, 170, 160, 170, 180, 175, 170, 175, 180, 179, 178, 179, 180 };
  private static Random random;
  private static byte selectedStage;
  /**
   * Sub-state of both the fight and the stage-select screen. In a fight, 0 starts the intro, 1 and
   * 2 show two one-second banners, 3 is live combat and 4 shows the outcome until its timer ends.
   */
  private static int phase = 0;
  /**
   * Set to 1 only when stage select is reached by winning a fight; it locks the selection to the
   * newly reached stage and plays the unlock animation. Menu setup clears it.
   */
  private static int advancing;
  /**
   * One-shot timer shared by the fight and stage-select phases: a caller sets timerStart and
   * timerDuration and clears timerDone, and the end of each loop frame sets timerDone to 1 once
   * more than timerDuration ms have passed.
   */
  private static long timerStart = 0L;
  private static long timerDuration = 0L;
  private static int timerDone = 0;
  /**
   * Frame counter and 0/1 toggle for the opponent's pose-2 flicker; the stage-select screen reuses
   * blinkCounter for its ten-frame highlight blink.
   */
  private static int blinkCounter = 0;
  private static int holdBlinkFrame = 0;
  private static int playerBlinkCounter = 0;
  private static int playerBlinkFrame = 0;
  /**
   * Toggle flipped every five frames while the opponent is in pose 0, moving its image 4 px down
   * on alternate spans.
   */
  private static int idleCounter = 0;
  private static int idleFrame = 0;
  /**
   * Result-screen placing from 1 to 3, derived from result in the STATE_RESULT setup.
   */
  private static int rank = 0;
  /**
   * Offsets added to 31 to pick the images on the three podium slots: entry 0 is the center slot,
   * 1 the left and 2 the right.
   */
  private static int[] podium = { 0, 0, 0, 0 };
  /**
   * Player state: playerAction is 0 idle, 3 guarding, 4 to 6 a punch and 7 stunned after a counter
   * or heavy hit. playerActionStep counts a punch's timed steps, and playerPose is the visible
   * stance, which the opponent's hit logic tests for 0.
   */
  private static int playerPose = 0;
  private static int playerAction = 0;
  private static int playerActionStep = 0;
  /**
   * 1 while the guard key is held. It blocks the player's punch progress, doubles power recovery
   * and divides incoming damage by 3.
   */
  private static int guarding = 0;
  /**
   * Full health in points equals the bar width in pixels, so 56 points draw a 56-pixel bar.
   */
  private static byte healthBarWidth = 56;
  /**
   * Power runs from 0 to powerBarWidth << 1 = 72 and is drawn at half scale, so full power fills
   * 36 pixels.
   */
  private static byte powerBarWidth = 36;
  private static byte playerHealth = healthBarWidth;
  private static byte playerPower = (byte)(powerBarWidth << 1);
  /**
   * HUD x positions: the player's health and power bars end at 3 + 56 = 59 and 23 + 36 = 59, the
   * opponent's bars start at 117, and the three clock digits sit at 72, 92 and 104.
   */
  private static byte leftBarX = 3;
  private static byte leftPowerX = 23;
  private static byte rightBarX = 117;
  private static byte minutesX = 72;
  private static byte tensX = 92;
  private static byte unitsX = 104;
  private static int opponentFloorY = ScreenPainter.HEIGHT;
  /**
   * Frames left to show the impact image over the player; set to 4 when an opponent punch lands
   * and decremented each combat frame.
   */
  private static int playerHitFlash;
  /**
   * The player's current timed step ends once the clock reaches actionStart + actionDuration; both
   * are 0 when nothing is timed, which makes the end check pass at once.
   */
  private static long actionStart;
  private static long actionDuration;
  /**
   * Damage the player's actions 4, 5 and 6 deal, indexed by action - 4.
   */
  private static byte[] punchDamage = { 4, 2, 7 };
  /**
   * Durations in ms of each punch's three steps, indexed [action - 4][step]. Step 0 runs from the
   * key press to the hit, step 1 holds the punch pose after it, and step 2 is the recovery in pose
   * 0.
   */
  private static int[][] punchTimings = { { 150, 250, 200 }, { 150, 200, 150 }, { 200, 300, 300 } };
  /**
   * Position 0..29 in the opponent's script for the current stage; it advances whenever an
   * opponent action finishes and wraps to 0.
   */
  private static int scriptIndex = 0;
  /**
   * Per-stage percentage for the opponent guarding when a player punch lands. The test guardChance
   * >= rand % 100 passes for 91 of 100 values at 90, and for all of them at 100.
   */
  private static int[] guardChance = { 90, 95, 100, 100 };
  /**
   * One 30-entry action script per stage, replayed in a loop: 0 waits, 2 holds a pose in which the
   * player's punches deal triple damage, and 4 to 6 are punches thrown only when the opponent has
   * the power for them.
   */
  private static byte[][] opponentScript = { { 0, 0, 2, 4, 4, 2, 4, 0, 0, 2, 2, 4, 0, 0, 0, 0, 2, 2, 2, 6, 0, 0, 0, 0, 2, 2, 4, 5, 0, 0 }, { 0, 0, 2, 2, 6, 4, 0, 0, 0, 0, 2, 2, 4, 0, 0, 0, 0, 2, 2, 6, 0, 0, 5, 0, 0, 2, 2, 4, 0, 0 }, { 0, 0, 2, 2, 6, 4, 0, 0, 0, 0, 2, 2, 6, 0, 0, 0, 0, 2, 2, 4, 0, 0, 5, 0, 0, 2, 2, 6, 0, 0 }, { 0, 0, 0, 5, 5, 4, 0, 0, 0, 5, 5, 6, 0, 0, 0, 2, 6, 2, 6, 0, 0, 0, 6, 0, 4, 4, 4, 2, 5, 6 } };
  /**
   * Current opponent and difficulty index. A win raises it, capped at 3, and saveSettings stores
   * it as the progress stage select starts from.
   */
  private static byte stage = 0;
  /**
   * Opponent state mirrors the player's: action 0 idle, 2 holding, 3 guarding, 4 to 6 punching, 7
   * stunned. opponentPose chooses the image 60 + pose + stage * 10, and step and timing work as
   * they do for the player.
   */
  private static byte opponentPose = 0;
  private static byte opponentAction = 0;
  private static int opponentActionStep = 0;
  /**
   * 1 while the opponent's guard action 3 runs; cleared when a non-punch action ends or a counter
   * replaces it. It doubles the opponent's power recovery and cuts the player's damage.
   */
  private static int opponentGuarding = 0;
  private static byte opponentHealth = healthBarWidth;
  private static byte opponentPower = (byte)(powerBarWidth << 1);
  private static int opponentHitFlash;
  private static long opponentActionStart;
  private static long opponentActionDuration;
  /**
   * Damage of the opponent's punches, one row per stage and indexed by action - 4: 3, 2 and 6 at
   * stage 0, up to 5, 4 and 9 at stage 2.
   */
  private static byte[][] opponentDamage = { { 3, 2, 6 }, { 4, 3, 8 }, { 5, 4, 9 } };
  /**
   * Opponent punch step durations in ms for stages 0, 1 and 2, laid out like punchTimings.
   */
  private static int[][] easyTimings = { { 200, 300, 200 }, { 200, 300, 200 }, { 300, 400, 300 } };
  private static int[][] normalTimings = { { 150, 250, 200 }, { 150, 200, 200 }, { 200, 300, 200 } };
  private static int[][] hardTimings = { { 150, 250, 200 }, { 150, 200, 200 }, { 200, 300, 200 } };
  /**
   * Real milliseconds spent on the fight screen, added every frame; reset to 0 when combat starts,
   * so the clock starts from 3:00.
   */
  private static long fightTime;
  /**
   * Outcome passed from a fight to the result screen: the stage index after a win raised it, or
   * the current stage index on a loss. A value of 0 routes to game over.
   */
  private static int result = 0;
  private static Player musicPlayer;
  /**
   * Pending screen id. Any value of 0 or more makes the loop run that screen's setup at the top of
   * the next frame and then reset nextScreen to -1.
   */
  static byte nextScreen = 0;
  static byte currentScreen;
  /**
   * Latest key as one of the KEY_ codes; each screen handles it once and clears it at the end of
   * the frame, so held keys do not repeat.
   */
  static byte buttonTapped;
  /**
   * Frames since the current screen was entered; it does not advance on the fight screen, which
   * counts fightTime instead.
   */
  static int stateTimer;
  static boolean soundOn = true;
  /**
   * True while the pause menu is in use, so help, sound and about return to the pause screen
   * instead of the main menu.
   */
  static boolean paused;
  static Image logoImage;
  static Image titleImage;
  static Image titlePromptImage;
  /**
   * Images loaded by number from "/<n>.png": 0 to 9 are the clock digits, 60 + stage * 10 + pose
   * are opponent poses, and the other slots hold banners, HUD and screen art. Slots that are never
   * loaded stay null.
   */
  static Image[] sprites = new Image[100];
  /**
   * Screen art from "/s<n>.png"; 1 and 2 bracket the selected menu slot, and 11 is the menu item
   * strip.
   */
  static Image[] uiImages = new Image[13];
  /**
   * Menu item strip cut from uiImages[11] into 73 x 18 frames; the menus set a sequence index for
   * each slot before drawing it.
   */
  static AnimatedSprite menuItems;
  static int menuIndex;
  static int helpPage;
  static int scrollX;
  static int scrollLimit;
  /**
   * Loading progress from 0 to 5; each value runs one load task, and the bar is drawn 27 *
   * loadStep pixels wide.
   */
  static int loadStep;
  private static long frameStart;
  private static long frameEnd;
  /**
   * Internal key codes stored in buttonTapped; keyPressed maps game actions and the two soft keys
   * onto them.
   */
  static final byte KEY_LEFT = 16;
  static final byte KEY_UP = 17;
  static final byte KEY_RIGHT = 18;
  static final byte KEY_DOWN = 19;
  static final byte KEY_FIRE = 20;
  static final byte KEY_LEFT_SOFTKEY = 21;
  static final byte KEY_RIGHT_SOFTKEY = 22;
  static byte keyState;
  /**
   * Every screen draws into this off-screen image through painter, and paint copies it to the
   * display.
   */
  static Image backBuffer = Image.createImage(ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
  static ScreenPainter painter = new ScreenPainter(backBuffer.getGraphics());
  static boolean firstPaint = true;
  /**
   * Track number currently playing, or -1 when none; stopMusic acts only when it is not -1.
   */
  static byte currentMusic = -1;
  
  public FightCanvas() {}
  
  void toggleSound()
  {
    // Turning sound off stops any track at once.
    soundOn = !soundOn;
    if (!soundOn)
    {
      stopMusic();
      return;
    }
    // Turning sound on restarts music only if currentScreen is the pause screen, using
    // selectedStage as the track. Otherwise music returns at the next playMusic call, such as the
    // start or resumption of a fight.
    if (currentScreen == STATE_PAUSE) {
      playMusic(selectedStage);
    }
  }
  
  /**
   * Loads every image inside one try, so the first missing file stops all later loads and leaves
   * those slots null; the exception is swallowed.
   */
  private void loadImages()
  {
    try
    {
      for (int i = 0; i < 13; i++) {
        uiImages[i] = Image.createImage("/s" + i + ".png");
      }
      // The item strip needs uiImages[11], so it is built after the UI loop.
      menuItems = new AnimatedSprite(uiImages[11], 73, 18);
      
      for (int idx = 0; idx < 10; idx++) {
        sprites[idx] = Image.createImage("/" + idx + ".png");
      }
      for (int idx = 26; idx < 30; idx++) {
        sprites[idx] = Image.createImage("/" + idx + ".png");
      }
      for (int idx = 31; idx < 34; idx++) {
        sprites[idx] = Image.createImage("/" + idx + ".png");
      }
      for (int idx = 38; idx < 45; idx++) {
        sprites[idx] = Image.createImage("/" + idx + ".png");
      }
      for (int idx = 46; idx < 51; idx++) {
        sprites[idx] = Image.createImage("/" + idx + ".png");
      }
      // Opponents 0 to 2 get poses 0, 2, 3, 4, 6, 7 and 8 at 60 + stage * 10 + pose; the fight
      // draws poses 1 and 5 with the pose-0 and pose-4 images.
      for (int idx = 0; idx < 3; idx++)
      {
        int base = 60 + idx * 10;
        
        sprites[base] = Image.createImage("/" + base + ".png");
        sprites[(base + 2)] = Image.createImage("/" + (base + 2) + ".png");
        sprites[(base + 3)] = Image.createImage("/" + (base + 3) + ".png");
        sprites[(base + 4)] = Image.createImage("/" + (base + 4) + ".png");
        sprites[(base + 6)] = Image.createImage("/" + (base + 6) + ".png");
        sprites[(base + 7)] = Image.createImage("/" + (base + 7) + ".png");
        sprites[(base + 8)] = Image.createImage("/" + (base + 8) + ".png");
      }
      sprites[89] = Image.createImage("/89.png");
      sprites[90] = Image.createImage("/90.png");
      
      for (int idx = 93; idx < 97; idx++) {
        sprites[idx] = Image.createImage("/" + idx + ".png");
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Called when the canvas is hidden: music stops, and a running fight is paused by queueing the
   * pause screen with its menu on the first item.
   */
  protected void hideNotify()
  {
    if (currentMusic != -1) {
      stopMusic();
    }
    if (currentScreen == STATE_FIGHT)
    {
      paused = true;
      nextScreen = STATE_PAUSE;
      menuIndex = 0;
      // Clears the guard flag, which otherwise only a release of the down key clears.
      guarding = 0;
    }
  }
  
  protected void showNotify() {}
  
  public void run()
  {
    // Seeded from the clock, so guard, counter and hit rolls differ between runs.
    random = new Random(System.currentTimeMillis());
    // Any exception thrown in the loop leaves it through the empty catch at the end, which ends
    // the game thread.
    try
    {
      for (;;)
      {
        frameStart = System.currentTimeMillis();
        
        // A switch is pending when nextScreen is 0 or more; setup runs once, before the new
        // screen's first drawing.
        if (nextScreen >= 0)
        {
          // Runs the garbage collector on every screen switch, each loading step included.
          System.gc();
          switch (nextScreen)
          {
          case 0: 
            // Load work is spread over frames so the bar can advance between tasks: step 0 loads
            // the logo before the first bar is drawn, step 1 does nothing, 2 loads images, 3 reads
            // settings and 4 resets stateTimer.
            switch (loadStep)
            {
            case 0: 
              logoImage = Image.createImage("/logo.png");
              break;
            case 2: 
              loadImages();
              break;
            case 3: 
              loadSettings();
              break;
            case 4: 
              stateTimer = 0;
            }
            // The loading screen's drawing then requests screen 0 again until loadStep reaches 5.
            loadStep += 1;
            
            break;
          case STATE_TITLE: 
            titleImage = Image.createImage("/title.png");
            titlePromptImage = Image.createImage("/title1.png");
            break;
          // Menu setup drops the title images, stops music and clears action timing and progress
          // flags, so nothing of an earlier fight carries over.
          case STATE_MENU: 
            logoImage = null;
            titleImage = null;
            titlePromptImage = null;
            
            stopMusic();
            System.gc();
            
            selectedStage = 0;
            phase = 0;
            advancing = 0;
            fightTime = 0L;
            playerAction = 0;
            playerActionStep = 0;
            actionStart = 0L;
            actionDuration = 0L;
            opponentAction = 0;
            opponentActionStep = 0;
            opponentActionStart = 0L;
            opponentActionDuration = 0L;
            scriptIndex = 0;
            
            break;
          // Fight setup restores full health and power (56 and 72) for both sides and clears both
          // sides' actions, with the track chosen by selectedStage.
          case STATE_FIGHT: 
            playMusic(selectedStage);
            paused = false;
            phase = 0;
            // The chosen stage becomes the fight's stage, which picks the opponent's images,
            // script, damage and timings.
            stage = selectedStage;
            playerHealth = healthBarWidth;
            playerPower = (byte)(powerBarWidth << 1);
            opponentHealth = healthBarWidth;
            opponentPower = (byte)(powerBarWidth << 1);
            fightTime = 0L;
            playerAction = 0;
            playerActionStep = 0;
            actionStart = 0L;
            actionDuration = 0L;
            playerPose = 0;
            opponentAction = 0;
            opponentActionStep = 0;
            opponentActionStart = 0L;
            opponentActionDuration = 0L;
            scriptIndex = 0;
            opponentPose = 0;
            
            break;
          case STATE_STAGE_SELECT: 
            stopMusic();
            // Caps progress at 3 before copying it into the selection.
            if (stage > 3) {
              stage = 3;
            }
            selectedStage = stage;
            phase = 0;
            rank = 0;
            result = 0;
            break;
          
          case STATE_HELP: 
            helpPage = 0;
            break;
          case STATE_RESULT: 
            stopMusic();
            // Result setup: result 3 or more gives rank 3, 2 gives rank 2, 1 gives rank 1, and 0
            // redirects to game over.
            if (result >= 1)
            {
              if (result >= 3)
              {
                // Podium images for rank 3: sprite 31 on the center slot, 32 on the left and 33 on
                // the right; rank 2 moves 31 to the left slot and rank 1 moves it to the right.
                podium[0] = 0;
                podium[1] = 1;
                podium[2] = 2;
                rank = 3;
                // A win that reaches stage 3 is lowered back to 2 here, the index of the last
                // opponent.
                stage -= 1;
              } else if (result >= 2)
              {
                podium[0] = 1;
                podium[1] = 0;
                podium[2] = 2;
                rank = 2;
              }
              else {
                podium[0] = 1;
                podium[1] = 2;
                podium[2] = 0;
                rank = 1;
              }
              scrollX = 0;
              scrollLimit = 176;
            }
            else
            {
              // Changing nextScreen inside this setup redirects the assignment below, so
              // currentScreen becomes STATE_GAME_OVER in this same frame; the game-over setup does
              // not run, but music was already stopped above.
              nextScreen = STATE_GAME_OVER;
              rank = 0;
              scrollX = 0;
            }
            
            break;
          case STATE_GAME_OVER: 
            stopMusic();
            
            break;
          }
          // The switch completes: the new screen becomes current, nothing stays pending, and the
          // frame counter and key latch are cleared, so a key pressed on the old screen is not
          // reused.
          currentScreen = nextScreen;
          nextScreen = -1;
          stateTimer = 0;
          buttonTapped = 0;
        }
        
        ScreenPainter.doNothing();
        
        switch (currentScreen)
        {
        // Loading screen: the logo is centered (anchor 3 is HCENTER|VCENTER), with a red progress
        // bar under the text.
        case 0: 
          painter.setColorValue(ScreenPainter.WHITE);
          
          painter.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
          painter.drawImage(logoImage, 88, 104, 3);
          painter.setColorValue(ScreenPainter.BLACK);
          painter.drawString("载入中...", 88, 190);
          painter.setColorRgb(252, 18, 18);
          painter.fillRect(20, 200, 27 * loadStep, 5);
          // At 5 all four load tasks have run and the title follows; otherwise screen 0 is
          // requested again so the next step runs.
          if (loadStep == 5)
          {
            nextScreen = STATE_TITLE;
          }
          else {
            nextScreen = 0;
          }
          
          break;
        case STATE_TITLE: 
          painter.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
          painter.drawImage(titleImage, 88, 104, 3);
          
          // The prompt image shows for 11 frames of every 20, while stateTimer % 20 is 0 to 10.
          if (stateTimer % 20 <= 10) {
            painter.drawImage(titlePromptImage, 88, 156, 3);
          }
          
          if (buttonTapped == KEY_FIRE) {
            nextScreen = STATE_MENU;
          }
          
          buttonTapped = 0;
          
          break;
        case STATE_MENU: 
          painter.setColorValue(ScreenPainter.WHITE);
          painter.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
          painter.drawImage(uiImages[0], 88, 0, 17);
          
          // Five item slots at y 30, 60, 90, 120 and 150; the two bracket images mark the slot at
          // 30 + 30 * menuIndex.
          for (int i = 0; i < 5; i++) {
            menuItems.setSequenceIndex(i);
            menuItems.setPosition(52, 30 + i * 30);
            menuItems.draw(painter.graphics);
          }
          
          painter.drawImage(uiImages[1], 30, 30 + 30 * menuIndex, 17);
          painter.drawImage(uiImages[2], 146, 30 + 30 * menuIndex, 17);
          
          painter.drawSoftKeys("选择", "离开");
          // Up and down wrap between items 0 and 4.
          if (buttonTapped == KEY_UP)
          {
            if (menuIndex > 0) {
              menuIndex -= 1;
            } else {
              menuIndex = 4;
            }
            
          }
          else if (buttonTapped == KEY_DOWN)
          {
            if (menuIndex < 4) {
              menuIndex += 1;
            } else {
              menuIndex = 0;
            }
            
          } else if ((buttonTapped == KEY_LEFT_SOFTKEY) || (buttonTapped == KEY_FIRE))
          {
            switch (menuIndex) {
            case 0: 
              nextScreen = STATE_STAGE_SELECT;
              break;
            case 1: 
              nextScreen = STATE_HELP;
              break;
            case 2: 
              nextScreen = STATE_SOUND;
              break;
            case 3: 
              nextScreen = STATE_ABOUT;
              break;
            // Item 4 and the right soft key both save settings before quitting through the midlet.
            case 4: 
              saveSettings();
              Midlet.instance.quit();
            }
            
          }
          else if (buttonTapped == KEY_RIGHT_SOFTKEY)
          {
            saveSettings();
            Midlet.instance.quit();
          }
          
          buttonTapped = 0;
          
          break;
        case STATE_FIGHT: 
          // Phases 0 to 2 are a fixed intro. Each timed phase waits for timerDone, so the first
          // banner shows for 1000 ms and the second for another 1000 ms before combat.
          if (phase == 0)
          {
            phase = 1;
            timerDone = 0;
            timerStart = System.currentTimeMillis();
            timerDuration = 1000L;
          }
          else if ((phase == 1) && (timerDone == 1))
          {
            phase = 2;
            timerDone = 0;
            timerStart = System.currentTimeMillis();
            timerDuration = 1000L;
          }
          else if ((phase == 2) && (timerDone == 1))
          {
            // Combat starts; fightTime restarts from 0, so the intro does not use up the clock.
            phase = 3;
            fightTime = 0L;
          }
          else if ((phase == 3) && (playerAction > 0) && (guarding == 0) && (System.currentTimeMillis() >= actionStart + actionDuration))
          {
            // Player punch (4..6) advances through its wind-up, hit and recovery steps
            if ((playerAction > 3) && (playerAction != 7))
            {
              // Each expiry moves the punch on one step: step 1 applies the hit, step 2 returns to
              // pose 0 and step 3 ends the action.
              playerActionStep += 1;
              
              if (playerActionStep == 1)
              {
                // An opponent punch sets no pose in its first timed step, so while the pose is 0
                // this clears a wind-up or wait before it can land. The opponent then reads a new
                // script entry without advancing scriptIndex.
                if (opponentPose == 0)
                {
                  opponentAction = 0;
                  opponentActionStep = 0;
                  opponentActionStart = 0L;
                  opponentActionDuration = 0L;
                }
                
                // The opponent guards with guardChance[stage] odds if it is idle or already
                // guarding. The 200 ms guard ends through the opponent's non-punch branch, which
                // clears opponentGuarding and advances its script.
                if ((guardChance[stage] >= Math.abs(random.nextInt()) % 100) && ((opponentAction == 0) || (opponentAction == 3)))
                {
                  opponentAction = 3;
                  opponentActionStep = 0;
                  opponentActionStart = System.currentTimeMillis();
                  opponentActionDuration = 200L;
                  opponentPose = opponentAction;
                  opponentGuarding = 1;
                }
                
                // Power cost per punch is 30 for action 4, 15 for action 5 and 60 for action 6;
                // the key handler starts a punch only with more power than its cost. Each landing
                // sets the opponent's impact flash to 4.
                if (playerAction == 4)
                {
                  playerPower = ((byte)(playerPower - 30));
                  opponentHitFlash = 4;
                }
                else if (playerAction == 5)
                {
                  playerPower = ((byte)(playerPower - 15));
                  opponentHitFlash = 4;
                }
                else if (playerAction == 6)
                {
                  playerPower = ((byte)(playerPower - 60));
                  opponentHitFlash = 4;
                }
                
                // The opponent may answer the punch with a counter-attack, which ends its guard
                if ((playerAction == 5) && (Math.abs(random.nextInt()) % 100 >= 95 - stage * 5))
                {
                  opponentActionStep = 0;
                  opponentAction = 4;
                  opponentPose = opponentAction;
                  opponentGuarding = 0;
                  if (stage == 0) {
                    opponentActionDuration = easyTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 1) {
                    opponentActionDuration = normalTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 2) {
                    opponentActionDuration = hardTimings[(opponentAction - 4)][opponentActionStep];
                  }
                  
                  playerAction = 7;
                  playerActionStep = 0;
                  actionStart = System.currentTimeMillis();
                  actionDuration = 300L;
                  playerPose = playerAction;
                }
                else if ((playerAction == 4) && (Math.abs(random.nextInt()) % 100 >= 90 - stage * 5))
                {
                  // Action 4 is countered at 90 - 5 * stage or above, a 10% chance at stage 0 and
                  // 20% at stage 2, and stuns the player for 500 ms.
                  opponentActionStep = 0;
                  opponentAction = 4;
                  opponentPose = opponentAction;
                  opponentGuarding = 0;
                  if (stage == 0) {
                    opponentActionDuration = easyTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 1) {
                    opponentActionDuration = normalTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 2) {
                    opponentActionDuration = hardTimings[(opponentAction - 4)][opponentActionStep];
                  }
                  
                  playerAction = 7;
                  playerActionStep = 0;
                  actionStart = System.currentTimeMillis();
                  actionDuration = 500L;
                  playerPose = playerAction;
                }
                else if ((playerAction == 6) && (Math.abs(random.nextInt()) % 100 >= 90 - stage * 10))
                {
                  // Action 6 is countered at 90 - 10 * stage or above (10%, 20% and 30% for stages
                  // 0 to 2); the opponent answers with its own action 6, and the player is stunned
                  // for 700 ms.
                  opponentActionStep = 0;
                  opponentAction = 6;
                  opponentPose = opponentAction;
                  opponentGuarding = 0;
                  if (stage == 0) {
                    opponentActionDuration = easyTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 1) {
                    opponentActionDuration = normalTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 2) {
                    opponentActionDuration = hardTimings[(opponentAction - 4)][opponentActionStep];
                  }
                  
                  playerAction = 7;
                  playerActionStep = 0;
                  actionStart = System.currentTimeMillis();
                  actionDuration = 700L;
                  playerPose = playerAction;
                }
                
                if (playerPower <= 0) {
                  playerPower = 0;
                }
                
                // Damage applies only if the punch was not turned into a counter (action 7); an
                // unguarded opponent takes damage according to its current action.
                if ((opponentGuarding == 0) && (playerAction < 7))
                {
                  if (opponentAction == 2)
                  {
                    // An opponent in hold action 2 takes triple damage and is stunned for 700 ms:
                    // action 6 deals 7 * 3 = 21 of 56 points.
                    opponentHealth = ((byte)(opponentHealth - punchDamage[(playerAction - 4)] * 3));
                    opponentAction = 7;
                    opponentActionStep = 0;
                    opponentActionStart = System.currentTimeMillis();
                    opponentActionDuration = 700L;
                    opponentPose = opponentAction;
                  }
                  else if ((opponentAction >= 4) && (opponentAction <= 6) && (Math.abs(random.nextInt()) % 100 >= 80))
                  {
                    // An opponent in mid-punch takes double damage on a 20% roll (80..99) and is
                    // stunned for 400 ms; action 4 then deals 8.
                    opponentHealth = ((byte)(opponentHealth - (punchDamage[(playerAction - 4)] << 1)));
                    opponentAction = 7;
                    opponentActionStep = 0;
                    opponentActionStart = System.currentTimeMillis();
                    opponentActionDuration = 400L;
                    opponentPose = opponentAction;
                  }
                  else
                  {
                    // Otherwise base damage applies: 4, 2 or 7.
                    opponentHealth = ((byte)(opponentHealth - punchDamage[(playerAction - 4)]));
                  }
                  
                  // Health is clamped at 0; the round ends in the knockout check further down,
                  // once the player's action is 0.
                  if (opponentHealth <= 0)
                  {
                    opponentHealth = 0;
                    timerDone = 0;
                    timerStart = System.currentTimeMillis();
                    timerDuration = 1000L;
                  }
                }
                else if (playerAction < 7)
                {
                  // A guarding opponent takes damage divided by a stage divisor, rounded down: /3
                  // at stage 0 turns 4, 2, 7 into 1, 0, 2; /5 at stage 1 gives 0, 0, 1; /10 at
                  // stage 2 gives 0 each.
                  if (stage == 0) {
                    opponentHealth = ((byte)(opponentHealth - punchDamage[(playerAction - 4)] / 3));
                  } else if (stage == 1) {
                    opponentHealth = ((byte)(opponentHealth - punchDamage[(playerAction - 4)] / 5));
                  } else if (stage == 2) {
                    opponentHealth = ((byte)(opponentHealth - punchDamage[(playerAction - 4)] / 10));
                  }
                  
                  if (opponentHealth <= 0)
                  {
                    opponentHealth = 0;
                    timerDone = 0;
                    timerStart = System.currentTimeMillis();
                    timerDuration = 1000L;
                  }
                }
                
                // The punch pose appears only now, at the hit; during step 0 the pose is left as
                // it was.
                playerPose = playerAction;
                
                // A countered punch keeps the 300 to 700 ms stun timing set above.
                if (playerAction < 7) {
                  actionStart = System.currentTimeMillis();
                  actionDuration = punchTimings[(playerAction - 4)][playerActionStep];
                }
              }
              else if (playerActionStep == 2)
              {
                playerPose = 0;
                actionStart = System.currentTimeMillis();
                actionDuration = punchTimings[(playerAction - 4)][playerActionStep];
              }
              else
              {
                // Step 3: the punch is finished and the player is idle again.
                playerAction = 0;
                playerActionStep = 0;
                actionStart = 0L;
                actionDuration = 0L;
              }
            } else {
              // Any other action ends here once its time is up: a stun (7) after its set duration,
              // and a guard (3) as soon as guarding drops to 0, because a guard leaves actionStart
              // and actionDuration at 0.
              playerAction = 0;
              playerActionStep = 0;
              actionStart = 0L;
              actionDuration = 0L;
              playerPose = playerAction;
            }
          }
          
          // Opponent follows its stage script of 30 steps
          if (phase == 3)
          {
            // The opponent counts as idle only in the reset state that every finished action
            // leaves (step 0, action 0, duration 0); it then reads its next script entry.
            if ((opponentActionStep == 0) && (opponentAction == 0) && (opponentActionDuration == 0L))
            {
              opponentAction = opponentScript[stage][scriptIndex];
              
              // Punches the opponent cannot afford become waits; unlike the player's keys, power
              // equal to the cost is enough.
              if ((opponentAction == 4) && (opponentPower < 30)) {
                opponentAction = 0;
              } else if ((opponentAction == 5) && (opponentPower < 15)) {
                opponentAction = 0;
              } else if ((opponentAction == 6) && (opponentPower < 60)) {
                opponentAction = 0;
              }
              // The entry's timing starts now; punch entries set no pose, so their hit pose
              // appears only at step 1.
              opponentActionStep = 0;
              opponentActionStart = System.currentTimeMillis();
              
              // Hold action 2 lasts 1000, 500 or 300 ms for stages 0, 1 and 2, and its flicker
              // counter restarts so it opens on the pose-2 image.
              if (opponentAction == 2)
              {
                if (stage == 0) {
                  opponentActionDuration = 1000L;
                } else if (stage == 1) {
                  opponentActionDuration = 500L;
                } else if (stage == 2) {
                  opponentActionDuration = 300L;
                }
                opponentPose = opponentAction;
                blinkCounter = 0;
                holdBlinkFrame = 0;
              }
              else if (opponentAction <= 3)
              {
                // Other non-punch entries, which are 0 in every script, wait 700 ms in their pose.
                opponentActionDuration = 700L;
                opponentPose = opponentAction;
              }
              else if (stage == 0) {
                opponentActionDuration = easyTimings[(opponentAction - 4)][opponentActionStep];
              } else if (stage == 1) {
                opponentActionDuration = normalTimings[(opponentAction - 4)][opponentActionStep];
              } else if (stage == 2) {
                opponentActionDuration = hardTimings[(opponentAction - 4)][opponentActionStep];
              }
            }
            
            // Every timed opponent step ends here, whether it came from the script, from a guard
            // or counter started by the player's code, or from a stun.
            if (System.currentTimeMillis() >= opponentActionStart + opponentActionDuration)
            {
              if ((opponentAction > 3) && (opponentAction != 7))
              {
                opponentActionStep += 1;
                
                if (opponentActionStep == 1)
                {
                  // Step 1 is the opponent's hit. It starts the player's impact flash, clears the
                  // player's action when the player's pose is 0 (which cancels a punch still in
                  // wind-up), and spends the opponent's power.
                  playerHitFlash = 4;
                  
                  if (playerPose == 0)
                  {
                    playerAction = 0;
                    playerActionStep = 0;
                    actionStart = 0L;
                    actionDuration = 0L;
                  }
                  
                  if (opponentAction == 4) {
                    opponentPower = ((byte)(opponentPower - 30));
                  } else if (opponentAction == 5) {
                    opponentPower = ((byte)(opponentPower - 15));
                  } else if (opponentAction == 6) {
                    opponentPower = ((byte)(opponentPower - 60));
                  }
                  
                  if (opponentPower < 0) {
                    opponentPower = 0;
                  }
                  
                  if (guarding == 0)
                  {
                    // An unguarded player in action 4 to 6 or 2 takes triple damage on a 30% roll
                    // (70..99) and is stunned for 700 ms; at stage 1 an action-6 hit then costs 24
                    // points.
                    if (((playerAction >= 4) && (playerAction <= 6) || (playerAction == 2)) && (Math.abs(random.nextInt()) % 100 >= 70))
                    {
                      playerHealth = ((byte)(playerHealth - opponentDamage[stage][(opponentAction - 4)] * 3));
                      playerAction = 7;
                      playerActionStep = 0;
                      actionStart = System.currentTimeMillis();
                      actionDuration = 700L;
                      playerPose = playerAction;
                    }
                    else
                    {
                      // Otherwise base damage applies from the stage's row, for example 8 for
                      // action 6 at stage 1.
                      playerHealth = ((byte)(playerHealth - opponentDamage[stage][(opponentAction - 4)]));
                    }
                    
                    // At 0 health, the knockout check further down ends the round once the
                    // opponent's action is 0.
                    if (playerHealth <= 0)
                    {
                      playerHealth = 0;
                      timerDone = 0;
                      timerStart = System.currentTimeMillis();
                      timerDuration = 2000L;
                    }
                  }
                  else
                  {
                    // A guarding player takes a third, rounded down: 3, 2 and 6 at stage 0 become
                    // 1, 0 and 2.
                    playerHealth = ((byte)(playerHealth - opponentDamage[stage][(opponentAction - 4)] / 3));
                    
                    if (playerHealth <= 0)
                    {
                      playerHealth = 0;
                      timerDone = 0;
                      timerStart = System.currentTimeMillis();
                      timerDuration = 2000L;
                    }
                  }
                  
                  // The punch pose shows from the hit, and step 1's duration holds it.
                  opponentPose = opponentAction;
                  opponentActionStart = System.currentTimeMillis();
                  
                  if (stage == 0) {
                    opponentActionDuration = easyTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 1) {
                    opponentActionDuration = normalTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 2) {
                    opponentActionDuration = hardTimings[(opponentAction - 4)][opponentActionStep];
                  }
                }
                else if (opponentActionStep == 2)
                {
                  // Step 2 drops to pose 0 for the recovery time.
                  opponentPose = 0;
                  opponentActionStart = System.currentTimeMillis();
                  if (stage == 0) {
                    opponentActionDuration = easyTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 1) {
                    opponentActionDuration = normalTimings[(opponentAction - 4)][opponentActionStep];
                  } else if (stage == 2) {
                    opponentActionDuration = hardTimings[(opponentAction - 4)][opponentActionStep];
                  }
                }
                else
                {
                  // Step 3: the punch is over, and the script moves to its next entry, wrapping
                  // after entry 29.
                  opponentAction = 0;
                  opponentActionStep = 0;
                  opponentActionStart = 0L;
                  opponentActionDuration = 0L;
                  scriptIndex += 1;
                  if (scriptIndex > 29) {
                    scriptIndex = 0;
                  }
                }
              } else {
                // Waits, holds, guards and stuns end here, clearing the guard flag and moving the
                // script on.
                opponentAction = 0;
                opponentActionStep = 0;
                opponentActionStart = 0L;
                opponentActionDuration = 0L;
                opponentGuarding = 0;
                scriptIndex += 1;
                if (scriptIndex > 29) {
                  scriptIndex = 0;
                }
              }
            }
          }
          
          // Fight layers are drawn every frame whatever the phase, anchored TOP|HCENTER (17) at
          // the screen center x 88.
          painter.drawImage(sprites[43], 88, 0, 17);
          painter.drawImage(sprites[44], 88, 35, 17);
          
          // During the intro, the clock shows 3:00 from digit images 3, 0 and 0, and all four bars
          // are full.
          if (phase <= 1)
          {
            painter.drawImage(sprites[3], minutesX, 7, 17);
            painter.drawImage(sprites[0], tensX, 7, 17);
            painter.drawImage(sprites[0], unitsX, 7, 17);
            
            painter.setColorRgb(153, 0, 0);
            painter.fillRect(leftBarX, 5, healthBarWidth, 12);
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(leftBarX, 7, healthBarWidth, 8);
            painter.setColorRgb(255, 153, 153);
            painter.fillRect(leftBarX, 8, healthBarWidth, 2);
            
            painter.setColorRgb(153, 0, 0);
            painter.fillRect(rightBarX, 5, healthBarWidth, 12);
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(rightBarX, 7, healthBarWidth, 8);
            painter.setColorRgb(255, 153, 153);
            painter.fillRect(rightBarX, 8, healthBarWidth, 2);
            
            painter.setColorRgb(255, 102, 0);
            painter.fillRect(leftPowerX, 23, powerBarWidth, 8);
            painter.setColorRgb(255, 178, 80);
            painter.fillRect(leftPowerX, 24, powerBarWidth, 5);
            painter.setColorRgb(255, 204, 102);
            painter.fillRect(leftPowerX, 25, powerBarWidth, 2);
            
            painter.setColorRgb(255, 102, 0);
            painter.fillRect(rightBarX, 23, powerBarWidth, 8);
            painter.setColorRgb(255, 178, 80);
            painter.fillRect(rightBarX, 24, powerBarWidth, 5);
            painter.setColorRgb(255, 204, 102);
            painter.fillRect(rightBarX, 25, powerBarWidth, 2);
            
            // The opponent image index is 60 + pose + stage * 10. Anchor 33 is BOTTOM|HCENTER, so
            // it stands on y = opponentFloorY, the bottom screen edge.
            painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY, 33);
            // Stage-specific image at y 162, with the first intro banner at y 80; phase 2 swaps in
            // banner 27.
            painter.drawImage(sprites[(46 + stage)], 88, 162, 17);
            painter.drawImage(sprites[26], 88, 80, 17);
          }
          else if (phase == 2)
          {
            painter.drawImage(sprites[3], minutesX, 7, 17);
            painter.drawImage(sprites[0], tensX, 7, 17);
            painter.drawImage(sprites[0], unitsX, 7, 17);
            
            painter.setColorRgb(153, 0, 0);
            painter.fillRect(leftBarX, 5, healthBarWidth, 12);
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(leftBarX, 7, healthBarWidth, 8);
            painter.setColorRgb(255, 153, 153);
            painter.fillRect(leftBarX, 8, healthBarWidth, 2);
            
            painter.setColorRgb(153, 0, 0);
            painter.fillRect(rightBarX, 5, healthBarWidth, 12);
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(rightBarX, 7, healthBarWidth, 8);
            painter.setColorRgb(255, 153, 153);
            painter.fillRect(rightBarX, 8, healthBarWidth, 2);
            
            painter.setColorRgb(255, 102, 0);
            painter.fillRect(leftPowerX, 23, powerBarWidth, 8);
            painter.setColorRgb(255, 178, 80);
            painter.fillRect(leftPowerX, 24, powerBarWidth, 5);
            painter.setColorRgb(255, 204, 102);
            painter.fillRect(leftPowerX, 25, powerBarWidth, 2);
            
            painter.setColorRgb(255, 102, 0);
            painter.fillRect(rightBarX, 23, powerBarWidth, 8);
            painter.setColorRgb(255, 178, 80);
            painter.fillRect(rightBarX, 24, powerBarWidth, 5);
            painter.setColorRgb(255, 204, 102);
            painter.fillRect(rightBarX, 25, powerBarWidth, 2);
            
            painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY, 33);
            painter.drawImage(sprites[(46 + stage)], 88, 162, 17);
            painter.drawImage(sprites[27], 88, 80, 17);
          }
          else if (phase == 3)
          {
            if (fightTime < 0L) {
              fightTime = 0L;
            }
            // Round clock counts 180 units of 800 ms
            int timeUnits = 180 - (int)(fightTime / 800L);
            
            if (timeUnits < 0) {
              timeUnits = 0;
            }
            
            // Splits the remaining units into clock digits: after 40000 ms of fightTime, 130 units
            // remain and give 2, 1, 0, shown as 2:10.
            int intPartMinutes = timeUnits / 60;
            int intPartSecondsTens = (timeUnits - intPartMinutes * 60) / 10;
            int intPartSecondsUnits = timeUnits - intPartMinutes * 60 - intPartSecondsTens * 10;
            
            painter.drawImage(sprites[intPartMinutes], minutesX, 7, 17);
            painter.drawImage(sprites[intPartSecondsTens], tensX, 7, 17);
            painter.drawImage(sprites[intPartSecondsUnits], unitsX, 7, 17);
            
            painter.setColorRgb(153, 0, 0);
            // The player's bar keeps its inner end at x 59 and shrinks from the outer edge; 40
            // health starts it at x 19.
            painter.fillRect(leftBarX + (healthBarWidth - playerHealth), 5, playerHealth, 12);
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(leftBarX + (healthBarWidth - playerHealth), 7, playerHealth, 8);
            painter.setColorRgb(255, 153, 153);
            painter.fillRect(leftBarX + (healthBarWidth - playerHealth), 8, playerHealth, 2);
            
            painter.setColorRgb(153, 0, 0);
            // The opponent's bar keeps its inner end at x 117 and shrinks from its right end.
            painter.fillRect(rightBarX, 5, opponentHealth, 12);
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(rightBarX, 7, opponentHealth, 8);
            painter.setColorRgb(255, 153, 153);
            painter.fillRect(rightBarX, 8, opponentHealth, 2);
            
            // Power recovers faster while guarding
            if (guarding == 1) {
              playerPower += 2;
            } else
              playerPower += 1;
            // Full power is clamped at 72 and drawn in orange; any lower value is drawn in blue,
            // at half scale.
            if (playerPower >= powerBarWidth << 1)
            {
              playerPower = (byte)(powerBarWidth << 1);
              painter.setColorRgb(255, 102, 0);
              // The half-scale width is right-aligned at x 59: power 50 gives a 25-pixel bar
              // starting at x 34.
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 23, playerPower / 2, 8);
              painter.setColorRgb(255, 178, 80);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 24, playerPower / 2, 5);
              painter.setColorRgb(255, 204, 102);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 25, playerPower / 2, 2);
            }
            else
            {
              painter.setColorRgb(0, 102, 153);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 23, playerPower / 2, 8);
              painter.setColorRgb(0, 153, 255);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 24, playerPower / 2, 5);
              painter.setColorRgb(102, 204, 153);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 25, playerPower / 2, 2);
            }
            
            // The opponent's power recovers the same way, doubled while its guard is up, and its
            // bar grows from x 117.
            if (opponentGuarding == 1) {
              opponentPower += 2;
            } else
              opponentPower += 1;
            if (opponentPower >= powerBarWidth << 1)
            {
              opponentPower = (byte)(powerBarWidth << 1);
              
              painter.setColorRgb(255, 102, 0);
              painter.fillRect(rightBarX, 23, opponentPower / 2, 8);
              painter.setColorRgb(255, 178, 80);
              painter.fillRect(rightBarX, 24, opponentPower / 2, 5);
              painter.setColorRgb(255, 204, 102);
              painter.fillRect(rightBarX, 25, opponentPower / 2, 2);
            }
            else
            {
              painter.setColorRgb(0, 102, 153);
              painter.fillRect(rightBarX, 23, opponentPower / 2, 8);
              painter.setColorRgb(0, 153, 255);
              painter.fillRect(rightBarX, 24, opponentPower / 2, 5);
              painter.setColorRgb(102, 204, 153);
              painter.fillRect(rightBarX, 25, opponentPower / 2, 2);
            }
            
            // Flips playerBlinkFrame every five frames while the player's pose is 0 or 1.
            if (playerPose == 0)
            {
              playerBlinkCounter += 1;
              if (playerBlinkCounter >= 5)
              {
                playerBlinkCounter = 0;
                playerBlinkFrame = Math.abs(playerBlinkFrame - 1);
              }
            }
            else if (playerPose == 1) {
              playerBlinkCounter += 1;
              if (playerBlinkCounter >= 5)
              {
                playerBlinkCounter = 0;
                playerBlinkFrame = Math.abs(playerBlinkFrame - 1);
              }
            }
            
            // Idle bob: the opponent is drawn 4 px lower on alternate five-frame spans.
            if (opponentPose == 0)
            {
              idleCounter += 1;
              if (idleCounter >= 5)
              {
                idleCounter = 0;
                idleFrame = Math.abs(idleFrame - 1);
              }
              if (idleFrame == 0) {
                painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY + 4, 33);
              } else {
                painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY, 33);
              }
            }
            else if (opponentPose == 1)
            {
              // Pose 1 uses the pose-0 image, since no pose-1 image is loaded.
              painter.drawImage(sprites[(60 + stage * 10)], 88, opponentFloorY, 33);
            } else if (opponentPose == 2)
            {
              // Hold pose 2 flickers between its own image and the pose-0 image every five frames.
              blinkCounter += 1;
              if (blinkCounter >= 5)
              {
                blinkCounter = 0;
                holdBlinkFrame = Math.abs(holdBlinkFrame - 1);
              }
              if (holdBlinkFrame == 0) {
                painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY, 33);
              } else {
                painter.drawImage(sprites[(60 + stage * 10)], 88, opponentFloorY, 33);
              }
            }
            else if (opponentPose == 7)
            {
              // Every branch draws the pose-7 image 67 + stage * 10, for example 77 at stage 1.
              if (stage == 0) {
                painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY, 33);
              } else if (stage == 1) {
                painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY, 33);
              } else if (stage >= 2) {
                painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY, 33);
              }
            }
            else if (opponentPose == 5)
            {
              // Pose 5 shows the pose-4 image 64 + stage * 10, since no pose-5 image is loaded.
              painter.drawImage(sprites[(64 + stage * 10)], 88, opponentFloorY, 33);
            } else {
              painter.drawImage(sprites[(60 + opponentPose + stage * 10)], 88, opponentFloorY, 33);
            }
            // Impact flashes count down from 4, so each shows for three frames; image 90 replaces
            // 89 when the side that was hit is guarding.
            playerHitFlash -= 1;
            if (playerHitFlash <= 0) {
              playerHitFlash = 0;
            } else if (guarding == 0) {
              painter.drawImage(sprites[89], 90, 90, 17);
            }
            else {
              painter.drawImage(sprites[90], 90, 90, 17);
            }
            opponentHitFlash -= 1;
            if (opponentHitFlash <= 0)
            {
              opponentHitFlash = 0;
            } else if (opponentGuarding == 0) {
              painter.drawImage(sprites[89], 90, 90, 17);
            }
            else {
              painter.drawImage(sprites[90], 90, 90, 17);
            }
          }
          else if (phase == 4) {
            // Outcome view: the clock and bars freeze at their final values, because power
            // recovery runs only in phase 3.
            int timeUnits = 180 - (int)(fightTime / 800L);
            
            if (timeUnits < 0) {
              timeUnits = 0;
            }
            
            int intPartMinutes = timeUnits / 60;
            int intPartSecondsTens = (timeUnits - intPartMinutes * 60) / 10;
            int intPartSecondsUnits = timeUnits - intPartMinutes * 60 - intPartSecondsTens * 10;
            
            painter.drawImage(sprites[intPartMinutes], minutesX, 7, 17);
            painter.drawImage(sprites[intPartSecondsTens], tensX, 7, 17);
            painter.drawImage(sprites[intPartSecondsUnits], unitsX, 7, 17);
            
            painter.setColorRgb(153, 0, 0);
            painter.fillRect(leftBarX + (healthBarWidth - playerHealth), 5, playerHealth, 12);
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(leftBarX + (healthBarWidth - playerHealth), 7, playerHealth, 8);
            painter.setColorRgb(255, 153, 153);
            painter.fillRect(leftBarX + (healthBarWidth - playerHealth), 8, playerHealth, 2);
            
            painter.setColorRgb(153, 0, 0);
            painter.fillRect(rightBarX, 5, opponentHealth, 12);
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(rightBarX, 7, opponentHealth, 8);
            painter.setColorRgb(255, 153, 153);
            painter.fillRect(rightBarX, 8, opponentHealth, 2);
            
            if (playerPower >= powerBarWidth << 1)
            {
              playerPower = (byte)(powerBarWidth << 1);
              
              painter.setColorRgb(255, 102, 0);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 23, playerPower / 2, 8);
              painter.setColorRgb(255, 178, 80);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 24, playerPower / 2, 5);
              painter.setColorRgb(255, 204, 102);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 25, playerPower / 2, 2);
            }
            else
            {
              painter.setColorRgb(0, 102, 153);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 23, playerPower / 2, 8);
              painter.setColorRgb(0, 153, 255);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 24, playerPower / 2, 5);
              painter.setColorRgb(102, 204, 153);
              painter.fillRect(leftPowerX + (powerBarWidth - playerPower / 2), 25, playerPower / 2, 2);
            }
            
            if (opponentPower >= powerBarWidth << 1)
            {
              opponentPower = (byte)(powerBarWidth << 1);
              painter.setColorRgb(255, 102, 0);
              painter.fillRect(rightBarX, 23, opponentPower / 2, 8);
              painter.setColorRgb(255, 178, 80);
              painter.fillRect(rightBarX, 24, opponentPower / 2, 5);
              painter.setColorRgb(255, 204, 102);
              painter.fillRect(rightBarX, 25, opponentPower / 2, 2);
            }
            else
            {
              painter.setColorRgb(0, 102, 153);
              painter.fillRect(rightBarX, 23, opponentPower / 2, 8);
              painter.setColorRgb(0, 153, 255);
              painter.fillRect(rightBarX, 24, opponentPower / 2, 5);
              painter.setColorRgb(102, 204, 153);
              painter.fillRect(rightBarX, 25, opponentPower / 2, 2);
            }
            
            if ((playerHealth > 0) && (playerHealth >= opponentHealth))
            {
              // A win raises a stage below 3, so stage - 1 is then the opponent just beaten, drawn
              // in pose 7 (67 + 10 * index) with image 93.
              int beatenStage = stage - 1;
              
              if (beatenStage == 0)
              {
                painter.drawImage(sprites[(67 + beatenStage * 10)], 88, opponentFloorY, 33);
              }
              else if (beatenStage == 1)
              {
                painter.drawImage(sprites[(67 + beatenStage * 10)], 88, opponentFloorY, 33);
              }
              else if (beatenStage >= 2)
              {
                painter.drawImage(sprites[(67 + beatenStage * 10)], 88, opponentFloorY, 33);
              }
              
              painter.setColorRgb(255, 255, 255);
              painter.drawImage(sprites[93], 88, 120, 17);
            }
            else
            {
              // On a loss, the current opponent shows pose 8 (68 + stage * 10) with image 94.
              painter.drawImage(sprites[(68 + stage * 10)], 88, opponentFloorY, 33);
              painter.setColorRgb(255, 255, 255);
              painter.drawImage(sprites[94], 88, 120, 17);
            }
          }
          
          // The round-end checks run only in combat; phase 4 waits on its timer.
          if (phase == 3)
          {
            // A knockout ends the round only once the other side's action has returned to 0, so a
            // punch in progress finishes first.
            if ((playerHealth <= 0) && (opponentAction == 0))
            {
              result = stage;
              phase = 4;
              timerDone = 0;
              timerStart = System.currentTimeMillis();
              timerDuration = 2000L;
            }
            else if ((opponentHealth <= 0) && (playerAction == 0))
            {
              // A win raises stage unless it is already 3, so result counts opponents beaten:
              // winning at stage 0 gives 1, while losing at stage 0 gives 0 and leads to game
              // over.
              if (stage >= 3) {
                result = stage;
                phase = 4;
              }
              else {
                stage += 1;
                result = stage;
                phase = 4;
              }
              
              timerDone = 0;
              timerStart = System.currentTimeMillis();
              timerDuration = 3000L;
            }
            else if (180 - (int)(fightTime / 800L) <= 0)
            {
              // Time up after 180 units of 800 ms, which is 144 s of combat. The player wins with
              // more than 0 health and at least the opponent's health, so a tie goes to the
              // player.
              if ((playerHealth > 0) && (playerHealth >= opponentHealth))
              {
                if (stage >= 3) {
                  result = stage;
                } else {
                  stage += 1;
                  result = stage;
                }
              }
              else result = stage;
              phase = 4;
              timerDone = 0;
              timerStart = System.currentTimeMillis();
              timerDuration = 3000L;
            }
          }
          else if ((phase == 4) && (timerDone == 1))
          {
            // After the 2000 or 3000 ms outcome view, a win that leaves stage at 3 goes to the
            // result screen, and any other win goes back to stage select.
            if ((playerHealth > 0) && (playerHealth >= opponentHealth))
            {
              if (stage >= 3)
              {
                phase = 0;
                nextScreen = STATE_RESULT;
              }
              else
              {
                // Setting advancing to 1 makes stage select lock onto the new stage and play its
                // unlock animation; that screen's setup then sets phase to 0 and selectedStage to
                // stage.
                phase = -1;
                selectedStage = 0;
                advancing = 1;
                nextScreen = STATE_STAGE_SELECT;
              }
            }
            else
            {
              // A loss goes to the result screen, whose setup sends result 0 on to game over.
              phase = 0;
              nextScreen = STATE_RESULT;
            }
          }
          
          painter.drawSoftKeys("菜单", "");
          
          // Input is read after the logic, so a key takes effect in the next frame's update.
          if (buttonTapped == KEY_LEFT)
          {
            // Punches start only from idle during combat and need power above their cost; action 4
            // needs more than 30.
            if ((playerAction == 0) && (playerPower > 30) && (phase == 3))
            {
              playerAction = 4;
              playerActionStep = 0;
              actionStart = System.currentTimeMillis();
              actionDuration = punchTimings[(playerAction - 4)][playerActionStep];
            }
          }
          else if (buttonTapped == KEY_RIGHT)
          {
            if ((playerAction == 0) && (playerPower > 15) && (phase == 3))
            {
              playerAction = 5;
              playerActionStep = 0;
              actionStart = System.currentTimeMillis();
              actionDuration = punchTimings[(playerAction - 4)][playerActionStep];
            }
          }
          else if (buttonTapped == KEY_FIRE)
          {
            if ((playerAction == 0) && (playerPower > 60) && (phase == 3))
            {
              playerAction = 6;
              playerActionStep = 0;
              actionStart = System.currentTimeMillis();
              actionDuration = punchTimings[(playerAction - 4)][playerActionStep];
            }
          }
          else if (buttonTapped == KEY_DOWN)
          {
            // Down starts a guard from idle. It lasts until keyReleased clears guarding, after
            // which the player's reset branch returns action 3 to 0.
            if ((playerAction == 0) && (phase == 3))
            {
              playerPose = 3;
              playerAction = 3;
              playerActionStep = 0;
              guarding = 1;
            }
          }
          else if (buttonTapped == KEY_LEFT_SOFTKEY)
          {
            // The left soft key pauses. Fight state is kept, because resuming sets currentScreen
            // directly without running the fight setup.
            paused = true;
            nextScreen = STATE_PAUSE;
            menuIndex = 0;
            // When stage is 3 or more and the opponent is down or behind the player, stage drops
            // by one before the pause.
            if (((opponentHealth <= 0) || (playerHealth > opponentHealth)) && 
              (stage >= 3)) {
              stage -= 1;
            }
          }
          
          buttonTapped = 0;
          
          break;
        case STATE_STAGE_SELECT: 
          // Stage-select entry: without advancing, stage is floored at 0 and preselected; with
          // advancing, the selection is forced to the new stage.
          if (phase <= 0)
          {
            if (advancing == 0)
            {
              if (stage < 0) {
                stage = 0;
              }
              selectedStage = stage;
            }
            else {
              selectedStage = stage;
            }
            // Free choice (stage 1 or more, not advancing) shows the final icons at once;
            // otherwise phases 1 and 2 animate the unlock.
            if ((advancing == 0) && (stage >= 1))
            {
              phase = 3;
            }
            else {
              phase = 1;
            }
            // Marking the timer done lets phase 1 pass to phase 2 on the next frame; phase 2 then
            // holds for 400 ms.
            timerDone = 1;
          } else if ((phase == 1) && (timerDone == 1))
          {
            phase = 2;
            timerDone = 0;
            timerStart = System.currentTimeMillis();
            timerDuration = 400L;
          }
          else if ((phase == 2) && (timerDone == 1))
          {
            phase = 3;
          }
          painter.drawImage(sprites[96], 88, 0, 17);
          
          // Slot k, at x 36, 90 or 144, shows image 40 + k if it lies below stage and 38
          // otherwise. Phase 2 puts image 39 on slot stage, and phase 3 gives that slot 40 + k as
          // well, with slot 2 as the last.
          if (phase <= 1)
          {
            if (stage == 0)
            {
              painter.drawImage(sprites[38], 36, 97, 3);
              painter.drawImage(sprites[38], 90, 97, 3);
              painter.drawImage(sprites[38], 144, 97, 3);
            }
            else if (stage == 1)
            {
              painter.drawImage(sprites[40], 36, 97, 3);
              painter.drawImage(sprites[38], 90, 97, 3);
              painter.drawImage(sprites[38], 144, 97, 3);
            }
            else if (stage >= 2)
            {
              painter.drawImage(sprites[40], 36, 97, 3);
              painter.drawImage(sprites[41], 90, 97, 3);
              painter.drawImage(sprites[38], 144, 97, 3);
            }
          }
          else if (phase == 2)
          {
            if (stage == 0)
            {
              painter.drawImage(sprites[39], 36, 97, 3);
              painter.drawImage(sprites[38], 90, 97, 3);
              painter.drawImage(sprites[38], 144, 97, 3);
            }
            else if (stage == 1)
            {
              painter.drawImage(sprites[40], 36, 97, 3);
              painter.drawImage(sprites[39], 90, 97, 3);
              painter.drawImage(sprites[38], 144, 97, 3);
            }
            else if (stage >= 2)
            {
              painter.drawImage(sprites[40], 36, 97, 3);
              painter.drawImage(sprites[41], 90, 97, 3);
              painter.drawImage(sprites[39], 144, 97, 3);
            }
          } else if (phase >= 3) {
            if (stage == 0)
            {
              painter.drawImage(sprites[40], 36, 97, 3);
              painter.drawImage(sprites[38], 90, 97, 3);
              painter.drawImage(sprites[38], 144, 97, 3);
            }
            else if (stage == 1)
            {
              painter.drawImage(sprites[40], 36, 97, 3);
              painter.drawImage(sprites[41], 90, 97, 3);
              painter.drawImage(sprites[38], 144, 97, 3);
            }
            else if (stage >= 2)
            {
              painter.drawImage(sprites[40], 36, 97, 3);
              painter.drawImage(sprites[41], 90, 97, 3);
              painter.drawImage(sprites[42], 144, 97, 3);
            }
          }
          
          // The selection marker (image 95) shows while the count is 1 to 5 and hides for 6 to 10,
          // a ten-frame blink.
          blinkCounter += 1;
          if (blinkCounter <= 5)
          {
            painter.setColorRgb(255, 0, 0);
            if (selectedStage == 0)
            {
              painter.drawImage(sprites[95], 36, 97, 3);
            }
            else if (selectedStage == 1)
            {
              painter.drawImage(sprites[95], 90, 97, 3);
            }
            else if (selectedStage >= 2)
            {
              painter.drawImage(sprites[95], 144, 97, 3);
            }
          }
          else if (blinkCounter >= 10)
          {
            blinkCounter = 0;
          }
          
          // Header image 49 is shown for free choice and 50 otherwise, with its bottom at y 35
          // (anchor 33).
          if ((stage >= 1) && (advancing == 0))
          {
            painter.drawImage(sprites[49], 88, 35, 33);
          }
          else
          {
            painter.drawImage(sprites[50], 88, 35, 33);
          }
          
          painter.drawSoftKeys("选择", "返回");
          
          // Left and right move the selection only at stage 1 or 2 without advancing, clamped to
          // 0..stage; otherwise the selection stays at stage.
          if (buttonTapped == KEY_LEFT)
          {
            if ((stage == 1) && (advancing == 0))
            {
              selectedStage = (byte)(selectedStage - 1);
              if (selectedStage <= 0) {
                selectedStage = 0;
              }
            }
            else if ((stage == 2) && (advancing == 0))
            {
              selectedStage = (byte)(selectedStage - 1);
              if (selectedStage <= 0) {
                selectedStage = 0;
              }
            }
          }
          else if (buttonTapped == KEY_RIGHT)
          {
            if ((stage == 1) && (advancing == 0))
            {
              selectedStage = (byte)(selectedStage + 1);
              if (selectedStage >= 1) {
                selectedStage = 1;
              }
            }
            else if ((stage == 2) && (advancing == 0))
            {
              selectedStage = (byte)(selectedStage + 1);
              if (selectedStage >= 2) {
                selectedStage = 2;
              }
            }
          }
          else if ((buttonTapped == KEY_FIRE) || (buttonTapped == KEY_LEFT_SOFTKEY))
          {
            // Fire or the left soft key starts the fight on selectedStage.
            nextScreen = STATE_FIGHT;
          }
          else if (buttonTapped == KEY_RIGHT_SOFTKEY)
          {
            nextScreen = STATE_MENU;
          }
          
          buttonTapped = 0;
          
          break;
        case STATE_HELP: 
          painter.setColorValue(ScreenPainter.WHITE);
          
          painter.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
          
          painter.drawImage(uiImages[3], 16, 10, 17);
          painter.drawImage(uiImages[4], 160, 10, 17);
          painter.setColorValue(ScreenPainter.BLACK);
          painter.drawString(HELP_TEXT[helpPage][0], 88, 30);
          
          // Lines after the heading are 25 px apart.
          for (int i = 1; i < HELP_TEXT[helpPage].length; i++) {
            painter.drawString(HELP_TEXT[helpPage][i], 88, 30 + 25 * i);
          }
          painter.drawSoftKeys("", "返回");
          // Left and right cycle through the ten pages with wrap-around; left from page 0 shows
          // page 9.
          if (buttonTapped == KEY_LEFT)
          {
            helpPage -= 1;
            if (helpPage < 0) {
              helpPage = HELP_TEXT.length - 1;
            }
          } else if (buttonTapped == KEY_RIGHT)
          {
            helpPage += 1;
            if (helpPage >= HELP_TEXT.length) {
              helpPage = 0;
            }
          } else if (buttonTapped == KEY_RIGHT_SOFTKEY) {
            // Back returns to wherever help was opened from, decided by the paused flag.
            if (paused) {
              nextScreen = STATE_PAUSE;
            }
            else {
              nextScreen = STATE_MENU;
            }
          }
          buttonTapped = 0;
          
          break;
        case STATE_SOUND: 
          painter.setColorValue(ScreenPainter.WHITE);
          
          painter.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
          
          painter.setColorValue(ScreenPainter.BLACK);
          painter.drawString("声音", 68, 104);
          if (soundOn)
          {
            painter.drawString("开", 108, 104);
          } else {
            painter.drawString("关", 108, 104);
          }
          painter.drawSoftKeys("改变", "返回");
          // Fire or the left soft key flips the setting; saveSettings stores it when the game
          // quits from the menu.
          if ((buttonTapped == KEY_LEFT_SOFTKEY) || (buttonTapped == KEY_FIRE))
          {
            toggleSound();
          } else if (buttonTapped == KEY_RIGHT_SOFTKEY) {
            if (paused)
            {
              nextScreen = STATE_PAUSE;
            }
            else {
              nextScreen = STATE_MENU;
            }
          }
          buttonTapped = 0;
          
          break;
        case STATE_ABOUT: 
          painter.setColorValue(ScreenPainter.WHITE);
          
          painter.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
          
          painter.drawImage(uiImages[12], 88, 104, 3);
          painter.drawSoftKeys("", "返回");
          
          if (buttonTapped == KEY_RIGHT_SOFTKEY)
          {
            if (paused)
            {
              nextScreen = STATE_PAUSE;
            }
            else {
              nextScreen = STATE_MENU;
            }
          }
          buttonTapped = 0;
          
          break;
        case STATE_RESULT: 
          // Result art: the podium slots are center (89, 36), left (38, 56) and right (144, 68),
          // from highest to lowest.
          painter.drawImage(uiImages[9], 88, 104, 3);
          painter.drawImage(uiImages[5], 88, 150, 17);
          painter.drawImage(sprites[(podium[1] + 31)], 38, 56, 17);
          painter.drawImage(sprites[(podium[0] + 31)], 89, 36, 17);
          painter.drawImage(sprites[(podium[2] + 31)], 144, 68, 17);
          // The rank banner uiImages[6 + 3 - rank] (6 for rank 3, 8 for rank 1) slides down 16 px
          // per frame: y is -530 at frame 0 and 110 from frame 40.
          if (stateTimer < 40) {
            painter.drawImage(uiImages[(6 + (3 - rank))], 88, 110 - (40 - stateTimer) * 16, 17);
          }
          else {
            painter.drawImage(uiImages[(6 + (3 - rank))], 88, 110, 17);
          }
          painter.drawSoftKeys("", "菜单");
          // Fire skips the slide to its end.
          if (buttonTapped == KEY_FIRE) {
            stateTimer = 40;
          } else if (buttonTapped == KEY_RIGHT_SOFTKEY) {
            nextScreen = STATE_MENU;
            menuIndex = 0;
          }
          buttonTapped = 0;
          
          break;
        case STATE_GAME_OVER: 
          painter.setColorValue(ScreenPainter.BLACK);
          
          painter.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
          
          painter.drawImage(sprites[29], 88, 0, 17);
          painter.drawImage(sprites[28], 88, 60, 17);
          
          // Clamping holds the banner at the last offset once stateTimer passes 23.
          int offsetIndex = stateTimer;
          if (offsetIndex >= GAME_OVER_OFFSETS.length) {
            offsetIndex = GAME_OVER_OFFSETS.length - 1;
          }
          painter.drawImage(uiImages[10], 88, GAME_OVER_OFFSETS[offsetIndex], 3);
          
          painter.drawSoftKeys("", "菜单");
          
          // Fire jumps the drop to its final position.
          if (buttonTapped == KEY_FIRE)
          {
            stateTimer = (GAME_OVER_OFFSETS.length - 1);
          }
          else if (buttonTapped == KEY_RIGHT_SOFTKEY)
          {
            nextScreen = STATE_MENU;
            menuIndex = 0;
          }
          
          buttonTapped = 0;
          
          break;
        case STATE_PAUSE: 
          painter.setColorValue(ScreenPainter.WHITE);
          painter.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
          painter.drawImage(uiImages[0], 88, 0, 17);
          
          // Slots 0 and 4 show item labels 6 and 5 in place of the main menu's; slots 1 to 3 keep
          // help, sound and about.
          for (int i = 0; i < 5; i++) {
            if (i == 0) {
              menuItems.setSequenceIndex(6);
            } else if (i == 4) {
              menuItems.setSequenceIndex(5);
            } else {
              menuItems.setSequenceIndex(i);
            }
            menuItems.setPosition(52, 30 + i * 30);
            menuItems.draw(painter.graphics);
          }
          
          painter.drawImage(uiImages[1], 30, 30 + 30 * menuIndex, 17);
          painter.drawImage(uiImages[2], 146, 30 + 30 * menuIndex, 17);
          
          painter.drawSoftKeys("选择", "返回");
          if (buttonTapped == KEY_UP)
          {
            if (menuIndex > 0) {
              menuIndex -= 1;
            } else {
              menuIndex = 4;
            }
          } else if (buttonTapped == KEY_DOWN)
          {
            if (menuIndex < 4) {
              menuIndex += 1;
            } else {
              menuIndex = 0;
            }
          } else if ((buttonTapped == KEY_LEFT_SOFTKEY) || (buttonTapped == KEY_FIRE))
          {
            switch (menuIndex)
            {
            case 0: 
              // Resuming sets currentScreen instead of nextScreen, so the fight setup does not run
              // and the round continues; music restarts for selectedStage.
              paused = false;
              currentScreen = STATE_FIGHT;
              playMusic(selectedStage);
              
              break;
            case 1: 
              nextScreen = STATE_HELP;
              break;
            case 2: 
              nextScreen = STATE_SOUND;
              break;
            case 3: 
              nextScreen = STATE_ABOUT;
              break;
            case 4: 
              // Quitting the fight goes to the main menu, whose setup clears fight progress.
              paused = false;
              nextScreen = STATE_MENU;
              menuIndex = 0;
              stopMusic();
            }
          } else if (buttonTapped == KEY_RIGHT_SOFTKEY)
          {
            paused = false;
            currentScreen = STATE_FIGHT;
            playMusic(selectedStage);
          }
          
          buttonTapped = 0;
          
          break;
        }
        
        // Completes the shared timer once strictly more than timerDuration ms have passed; the
        // phase logic sees timerDone on the next frame.
        if ((timerDone == 0) && (System.currentTimeMillis() - timerStart > timerDuration)) {
          timerDone = 1;
        }
        
        ScreenPainter.flushScreen();
        
        frameEnd = System.currentTimeMillis();
        
        // Frames last at least 10 ms: a 4 ms frame sleeps 6 ms more.
        if (frameEnd - frameStart < 10L)
        {
          Thread.sleep(10L - (frameEnd - frameStart));
        }
        // stateTimer counts frames on every screen except the fight, where fightTime gains the
        // frame's real length, sleep included; time spent paused therefore does not run the clock.
        if (currentScreen != STATE_FIGHT)
        {
          stateTimer += 1;
          // Wrapping to 100 rather than 0 keeps the counter past the 40- and 23-frame ends of the
          // result and game-over animations.
          if (stateTimer >= 99999) {
            stateTimer = 100;
          }
        }
        else
        {
          fightTime += System.currentTimeMillis() - frameStart;
        }
      }
    }
    catch (Exception e2) {}
  }
  
  void updateState() {}
  
  void refresh() {}
  
  public void keyPressed(int keyCode)
  {
    if ((keyCode == 0) || (keyCode == -10)) {
      return;
    }
    // Directions and fire go through getGameAction; the soft keys are matched by the raw codes -6
    // (left) and -7 (right).
    switch (getGameAction(keyCode))
    {
    case UP: 
      buttonTapped = KEY_UP;
      break;
    case LEFT: 
      buttonTapped = KEY_LEFT;
      break;
    case RIGHT: 
      buttonTapped = KEY_RIGHT;
      break;
    case DOWN: 
      buttonTapped = KEY_DOWN;
      break;
    case FIRE: 
      buttonTapped = KEY_FIRE;
      break;
    default: 
      switch (keyCode) {
      case -7: 
        buttonTapped = KEY_RIGHT_SOFTKEY;
        break;
      case -6: 
        buttonTapped = KEY_LEFT_SOFTKEY;
        break;
      }
      
      break;
    }
  }
  
  public void keyReleased(int keyCode)
  {
    if (keyCode == 0) {
      return;
    }
    // Any release clears the latch, so a press and a release that both come before the next
    // frame's input check are lost.
    switch (getGameAction(keyCode))
    {
    case UP: 
      buttonTapped = 0;
      break;
    case LEFT: 
      buttonTapped = 0;
      break;
    case RIGHT: 
      buttonTapped = 0;
      break;
    case DOWN: 
      buttonTapped = 0;
      // Releasing down ends the guard; the fight's reset branch then returns action 3 to idle.
      guarding = 0;
      if ((currentScreen == STATE_FIGHT) && (playerAction > 0) && (guarding == 1) && (phase == 3))
      {
        playerPose = 0;
        playerAction = 0;
        playerActionStep = 0;
      }
      break;
    case FIRE: 
      buttonTapped = 0;
      break;
    default: 
      buttonTapped = 0;
    }
  }
  
  public void paint(Graphics g)
  {
    // The first paint fills the whole screen once with a fixed color before copying any frame.
    if (firstPaint)
    {
      g.setColor(657930);
      g.fillRect(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
      firstPaint = false;
    }
    if (backBuffer != null) {
      // Anchor 20 is TOP|LEFT, so the back buffer covers the screen from its origin.
      g.drawImage(backBuffer, 0, 0, 20);
    }
  }
  
  /**
   * Plays "/<midiIdx>.mid" on an endless loop when sound is on, replacing any playing track.
   * currentMusic is set only after start succeeds, and failures are printed and leave currentMusic
   * as stopMusic left it.
   */
  void playMusic(int midiIdx)
  {
    if (soundOn)
    {
      stopMusic();
      try
      {
        InputStream midiIn;
        musicPlayer = Manager.createPlayer(midiIn = Midlet.class.getResourceAsStream("/" + midiIdx + ".mid"), "audio/midi");
        musicPlayer.setLoopCount(-1);
        musicPlayer.start();
        currentMusic = (byte)midiIdx;
        midiIn.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  void stopMusic()
  {
    // Does nothing unless a track is marked as playing; if stop or close throws, currentMusic
    // keeps its value.
    if (currentMusic != -1) {
      try
      {
        musicPlayer.stop();
        musicPlayer.close();
        musicPlayer = null;
        currentMusic = -1;
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Reads record 1 of store "box": byte 0 is 1 for sound on, and byte 1 is the stage reached. If
   * the store or record is missing, the defaults stay (sound on, stage 0).
   */
  void loadSettings()
  {
    RecordStore store = null;
    byte[] data = new byte[2];
    
    try
    {
      store = RecordStore.openRecordStore("box", true);
      data = store.getRecord(1);
      
      soundOn = data[0] == 1;
      stage = data[1];
    }
    catch (Exception e) {}
    finally {
      try {
        store.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Writes the same two bytes that loadSettings reads: the sound flag and the stage.
   */
  void saveSettings()
  {
    RecordStore store = null;
    byte[] data = new byte[2];
    
    if (soundOn) {
      data[0] = 1;
    } else {
      data[0] = 0;
    }
    data[1] = stage;
    
    try
    {
      store = RecordStore.openRecordStore("box", true);
      // Overwrites record 1; setRecord throws when that record does not exist yet, which leads to
      // the add below.
      store.setRecord(1, data, 0, data.length);
    }
    catch (Exception e2)
    {
      // No settings record yet: create it
      try {
        // In a new store the first added record gets ID 1, the ID both methods use.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
      }
      catch (Exception e) {}
      return;
    }
    try {
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
}
