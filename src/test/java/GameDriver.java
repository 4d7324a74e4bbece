import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator's headless phone and drives it as a player would: list
 * selections and commands through the display, keys through the phone's key events.
 */
public abstract class GameDriver {
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48, KEY_1 = 49, KEY_5 = 53;
   static boolean emulatorStarted;
   static SharkTale game;

   @Before
   public void start() {
      startMIDlet(true);
   }

   String[] emulatorArguments() {
      return new String[] { "--rms", "memory", "--appclassloader", "system", "SharkTale" };
   }

   /** Starts the game, ending the one before; clearStore empties the record store in between. */
   void startMIDlet(boolean clearStore) {
      if (!emulatorStarted) {
         emulatorStarted = true;
         Headless.main(emulatorArguments());
      } else {
         stopMIDlet();
         if (clearStore) {
            MIDletBridge.getRecordStoreManager().deleteStores();
         }
         ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      }
      waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof SharkTale && MIDletBridge.getCurrentMIDlet() != game);
      game = (SharkTale) MIDletBridge.getCurrentMIDlet();
   }

   /** Ends the MIDlet as the phone does, which saves its settings. */
   void stopMIDlet() {
      if (MIDletBridge.getMIDletContext(game) != null) {
         try {
            MIDletBridge.getMIDletAccess(game).destroyApp(true);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   @After
   public void stopGameLoop() {
      set(game.canvas, "ThreadRunning", false);
   }

   void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what + "; showing " + current());
         }
         sleep(20);
      }
   }

   void waitForConversation(int levelNumber) {
      waitFor("conversation " + levelNumber, () -> current() == game.canvas && (Boolean) state("conversationMode") && (Byte) state("LevelNumber") == levelNumber);
   }

   void waitForTopScore() {
      waitFor("the top score", () -> current() == game.topScoreCanvas && game.topScoreCanvas != null);
   }

   DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   Displayable current() {
      return game == null ? null : game.display.getCurrent();
   }

   List waitForList(String title) {
      waitFor("list " + title, () -> current() instanceof List && title.equals(current().getTitle()));
      return (List) current();
   }

   Form waitForForm(String title) {
      waitFor("form " + title, () -> current() instanceof Form && title.equals(current().getTitle()));
      return (Form) current();
   }

   String[] labels(List list) {
      String[] labels = new String[list.size()];
      for (int i = 0; i < labels.length; i++) {
         labels[i] = list.getString(i);
      }
      return labels;
   }

   void select(String title, String label) {
      List list = waitForList(title);
      int index = java.util.Arrays.asList(labels(list)).indexOf(label);
      assertTrue(label + " in " + title, index >= 0);
      list.setSelectedIndex(index, true);
      onEventThread(() -> display().commandAction(List.SELECT_COMMAND, list));
   }

   String text(Form form) {
      return ((StringItem) form.get(0)).getText();
   }

   /** The form's own command, the one its soft key carries. */
   void command(Displayable displayable, String fieldName) {
      onEventThread(() -> display().commandAction((Command) get(game, fieldName), displayable));
   }

   /** Commands run on the phone's event thread, after the events before them, as a key's do. */
   void onEventThread(Runnable command) {
      game.display.callSerially(command);
   }

   /** A tap held long enough for a game cycle to see it. */
   void key(int keyCode) {
      press(keyCode);
      sleep(150);
      release(keyCode);
   }

   void press(int keyCode) {
      display().keyPressed(keyCode);
   }

   void release(int keyCode) {
      display().keyReleased(keyCode);
   }

   int gameKey(int gameAction) {
      return game.canvas.getKeyCode(gameAction);
   }

   /** Types a word on the keypad as addCheat maps letters to keys. */
   void type(String keys) {
      for (char c : keys.toCharArray()) {
         key("22233344455566677778889999".charAt(c - 'a'));
      }
   }

   /** New Game at a difficulty, up to the opening conversation. */
   void newGame(String difficulty) {
      select("Menu", "New Game");
      select("Difficulty", difficulty);
      waitForConversation(0);
   }

   /** New Game at a difficulty, FIRE past the opening conversation, wait for live play. */
   void playFirstLevel(String difficulty) {
      newGame(difficulty);
      key(gameKey(Canvas.FIRE));
      waitForLivePlay();
   }

   /** Live play with the game loop running: the first enemy has moved. */
   void waitForLivePlay() {
      waitFor("live play", () -> current() == game.canvas && game.canvas.allowOptionsButton());
      int[] enemy = enemies().get(0);
      int x = enemy[0], y = enemy[1];
      waitFor("the game loop", () -> enemy[0] != x || enemy[1] != y);
   }

   void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   int[] player() {
      return (int[]) get(get(game.canvas, "player"), "data");
   }

   Object state(String name) {
      return get(game.canvas, name);
   }

   int intState(String name) {
      return (Integer) state(name);
   }

   /** The enemies' data, head of the list first. */
   java.util.List<int[]> enemies() {
      java.util.List<int[]> list = new java.util.ArrayList<>();
      for (Object e = ((Object[]) state("characterList"))[1]; e != null; e = get(e, "next")) {
         list.add((int[]) get(e, "data"));
      }
      return list;
   }

   /** Type and graphic of a map cell. */
   int[] cell(int x, int y) {
      byte[] map = (byte[]) state("levelMap");
      int at = (y * (Integer) state("LEVEL_MAP_WIDTH") + x) * 5;
      return new int[] { map[at], map[at + 1] };
   }

   /** Holds up and right into the guards until a death starts, then lets go. */
   void dieOnce() {
      press(gameKey(Canvas.UP));
      press(gameKey(Canvas.RIGHT));
      waitFor("a death", () -> intState("playerDead") > 0 || intState("GameOver") > 0);
      release(gameKey(Canvas.UP));
      release(gameKey(Canvas.RIGHT));
   }

   /** The options key leaves the game on screen. */
   void assertNoMenuOpens() {
      key(SOFT_RIGHT);
      sleep(300);
      assertSame(game.canvas, current());
   }

   void pause() {
      key(SOFT_RIGHT);
      select("Menu", "Pause");
      waitFor("the paused game", () -> game.canvas.paused && current() == game.canvas);
   }

   static Object get(Object target, String name) {
      try {
         return field(target.getClass(), name).get(target);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         field(target.getClass(), name).set(target, value);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   private static Field field(Class<?> type, String name) {
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
         }
      }
      throw new IllegalArgumentException(name);
   }
}
