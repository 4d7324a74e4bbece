/*
 * Drives the in-game options menu, pausing, keypad cheats and saving and loading through the
 * shared GameDriver helpers, checking each outcome against the game's live fields read by
 * reflection. Each test starts a new game from the main menu. The cheat and save helpers build on
 * pause and on the in-game menu, so their key presses come in the order a player would use. Saving
 * and loading use the record store, and startMIDlet(false) keeps it across a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InGameTest extends GameDriver {
   /**
    * Labels while unpaused with sound on; the tests check that Pause becomes Resume while paused
    * and that Sound Off becomes Sound On.
    */
   static final String[] IN_GAME_MENU = { "Pause", "Sound Off", "Instructions", "Save Game" };

   @Test
   public void theOptionsKeyOpensTheGameMenuOnlyInLivePlay() {
      newGame("Easy");
      // During the opening conversation the options key must leave the canvas showing.
      assertNoMenuOpens();
      key(gameKey(Canvas.FIRE));
      // LevelStart above 10 catches the level banner while it still shows, so the second check
      // runs inside the banner and not in live play.
      waitFor("the level banner", () -> !(Boolean) state("conversationMode") && intState("LevelStart") > 10);
      assertNoMenuOpens();
      waitFor("live play", () -> game.canvas.allowOptionsButton());
      key(SOFT_RIGHT);
      List menu = waitForList("Menu");
      assertArrayEquals(IN_GAME_MENU, labels(menu));
      select("Menu", "Instructions");
      command(waitForForm("Instructions"), "instructionsFormQuit");
      assertArrayEquals(IN_GAME_MENU, labels(waitForList("Menu")));
      select("Menu", "Sound Off");
      command(waitForForm("Settings"), "infoFormOK");
      assertEquals("Sound On", labels(waitForList("Menu"))[1]);
      // Toggling sound from the in-game menu also updates the main menu's strings.
      assertEquals("Sound On", game.mainMenuListStrings[1]);
      command(current(), "inGameMenuListCancel");
      waitFor("the game", () -> current() == game.canvas && !game.canvas.paused);
      // The first enemy's x has to change after Cancel, which shows the game loop runs again and
      // the screen is not just redrawn.
      int x = enemies().get(0)[0];
      waitFor("the game to go on", () -> enemies().get(0)[0] != x);
   }

   @Test
   public void pauseStopsTheGameAndResumeCarriesOn() {
      playFirstLevel("Easy");
      pause();
      // guard is the enemy's live data array, so reading guard[0] later gives its current
      // position.
      int[] guard = enemies().get(0);
      int x = guard[0];
      press(gameKey(Canvas.RIGHT));
      sleep(500);
      release(gameKey(Canvas.RIGHT));
      // While paused, half a second of RIGHT moves neither the guard nor the player from its start
      // x of 2048.
      assertEquals(x, guard[0]);
      assertEquals(2048, player()[0]);
      key(SOFT_RIGHT);
      assertEquals("Resume", waitForList("Menu").getString(0));
      select("Menu", "Resume");
      waitFor("the game to go on", () -> current() == game.canvas && !game.canvas.paused && guard[0] != x);
      key(SOFT_RIGHT);
      assertEquals("Pause", waitForList("Menu").getString(0));
   }

   /**
    * Cheats are typed on the keypad while paused; a recognised word unpauses the game, and that is
    * what the wait detects.
    */
   void cheat(String word) {
      pause();
      type(word);
      waitFor("the cheat " + word, () -> !game.canvas.paused);
   }

   @Test
   public void cheatsTypedWhilePausedApply() {
      playFirstLevel("Easy");
      cheat("immortalis");
      assertTrue(intState("playerInvulnerable") > 600);
      cheat("circumsilio");
      // circumsilio moves the player 16384 right of the start and to y 3072; retroago then puts x
      // back at 2048.
      assertEquals(2048 + 16384, player()[0]);
      assertEquals(3072, player()[1]);
      cheat("retroago");
      assertEquals(2048, player()[0]);
      cheat("excessus");
      // excessus leaves 0 lives and 1 health, which consanesco and integritas then raise to 10
      // health and 9 lives.
      assertEquals(0, player()[5]);
      assertEquals(1, player()[4]);
      cheat("consanesco");
      assertEquals(10, player()[4]);
      cheat("integritas");
      assertEquals(9, player()[5]);
      cheat("letum");
      assertTrue((Boolean) state("easyKillMode"));
      // conficio clears the level, so conversation 2 follows and FIRE leads on to level 3.
      cheat("conficio");
      waitForConversation(2);
      key(gameKey(Canvas.FIRE));
      waitFor("the second level", () -> current() == game.canvas && game.canvas.allowOptionsButton() && (Byte) state("LevelNumber") == 3);
      pause();
      int[] before = player().clone();
      // A word that is not a cheat must leave the game paused and the player data unchanged.
      type("bad");
      sleep(300);
      assertTrue("other keys do nothing", game.canvas.paused);
      assertArrayEquals(before, player());
   }

   boolean saved() throws Exception {
      String[] stores = RecordStore.listRecordStores();
      // listRecordStores returns null when no store exists, hence the null check.
      return stores != null && Arrays.asList(stores).contains("Save");
   }

   void saveGame() {
      key(SOFT_RIGHT);
      select("Menu", "Save Game");
      waitFor("the main menu", () -> current() == game.mainMenuList && game.mainMenuList != null);
   }

   @Test
   public void saveGameReturnsToTheMainMenuWithLoadGameOnce() throws Exception {
      playFirstLevel("Easy");
      saveGame();
      assertTrue(saved());
      assertEquals("Load Game", labels(waitForList("Menu"))[0]);
      playFirstLevel("Easy");
      saveGame();
      String[] menu = labels(waitForList("Menu"));
      assertEquals("Load Game", menu[0]);
      // A second save must not add a second Load Game entry.
      assertEquals(1, Arrays.stream(menu).filter("Load Game"::equals).count());
   }

   @Test
   public void loadGameRestoresTheSavedGameUntilItIsFinished() throws Exception {
      playFirstLevel("Normal");
      press(gameKey(Canvas.RIGHT));
      // On Normal the score pickup raises the score to 200.
      waitFor("the score pickup", () -> game.canvas.score == 200);
      release(gameKey(Canvas.RIGHT));
      key(KEY_0);
      // Waiting until the big fish is at rest, with data entries 2 and 3 at zero, makes the saved
      // player data comparable after loading.
      waitFor("the big fish at rest", () -> intState("SelectedCharacter") == 0 && intState("changeOverMode") == 0 && player()[2] == 0 && player()[3] == 0);
      int[] saved = player().clone();
      int enemies = enemies().size();
      saveGame();

      startMIDlet(false);
      select("Menu", "Load Game");
      waitForLivePlay();
      assertEquals(1, ((Byte) state("LevelNumber")).intValue());
      assertEquals(0, intState("SelectedCharacter"));
      // Only the first seven entries of the player data are compared.
      assertArrayEquals(Arrays.copyOf(saved, 7), Arrays.copyOf(player(), 7));
      assertEquals(enemies, enemies().size());
      // A taken pickup's cell has graphic -1. The score pickup at (7,6) stays taken, while the
      // life pickup at (10,6) keeps type 5 and is collected again, raising lives to 4.
      assertArrayEquals("the score pickup stays taken", new int[] { 0, -1 }, cell(7, 6));
      assertEquals("the life pickup is still there", 5, cell(10, 6)[0]);
      press(gameKey(Canvas.RIGHT));
      waitFor("play to go on", () -> player()[5] == 4 && cell(10, 6)[1] == -1);
      release(gameKey(Canvas.RIGHT));

      // excessus leaves one health and no spare lives, so one death ends the game. Dismissing the
      // top score with KEY_1 must delete the save and remove Load Game from the menu.
      cheat("excessus");
      dieOnce();
      waitForTopScore();
      key(KEY_1);
      assertFalse(saved());
      assertFalse(Arrays.asList(labels(waitForList("Menu"))).contains("Load Game"));
   }
}
