/*
 * Plays through levels to check movement, walls, pickups, enemies, character swapping, deaths,
 * conversations and the fixed-point maths. Positions come from the live data arrays of the player
 * and enemies and from the map through cell, where a graphic of -1 marks a taken pickup. In these
 * tests even LevelNumber values are conversations and odd ones are playable levels. Movement keys
 * are held with press and release so the game loop sees them over several cycles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PlayTest extends GameDriver {
   @Test
   public void newGameAsksForADifficultyThenOpensTheConversation() {
      select("Menu", "New Game");
      List difficulties = waitForList("Difficulty");
      // Cancel on the difficulty list goes back to the main menu without starting a game.
      assertArrayEquals(new String[] { "Easy", "Normal", "Hard" }, labels(difficulties));
      command(difficulties, "difficultyListCancel");
      waitForList("Menu");
      newGame("Normal");
      assertEquals(0, ((Byte) state("LevelNumber")).intValue());
      // The opening conversation is LevelNumber 0, and on Normal the player starts with health 8.
      assertEquals(8, player()[4]);
      key(gameKey(Canvas.FIRE));
      waitFor("the first level", () -> !(Boolean) state("conversationMode") && (Byte) state("LevelNumber") == 1);
   }

   @Test
   public void conversationRevealsEachSpeechAndMovesANewSpeakerToTheOtherHalf() {
      newGame("Easy");
      String[][] groups = (String[][]) state("conversation");
      byte[] speakers = (byte[]) state("groupSpeakers");
      assertTrue("a speech fills more than one half", groups.length > 3);
      // Each pass moves on to the next group with KEY_1, except the first, which shows on entry,
      // then waits for its text to be fully revealed before the next key.
      for (int position = 0; position < groups.length; position++) {
         int shownIn = intState("DisplayGroup");
         if (position > 0) {
            key(KEY_1);
         }
         int expected = position;
         waitFor("group " + position, () -> intState("conversationPosition") == expected);
         if (position > 0) {
            boolean newSpeaker = speakers[position] != speakers[position - 1];
            // A new speaker moves to the other half, so DisplayGroup flips between 0 and 1; the
            // same speaker keeps the same half.
            assertEquals(newSpeaker ? 1 - shownIn : shownIn, intState("DisplayGroup"));
         }
         // ConversationGroup holds, for each half, the index of the group shown there.
         assertEquals(position, ((int[]) state("ConversationGroup"))[intState("DisplayGroup")]);
         // paintChars counts the revealed characters up to the group's lines joined together;
         // lines of 10 and 12 characters end at 22.
         int length = String.join("", groups[position]).length();
         waitFor("the whole speech", () -> intState("paintChars") == length);
      }
      key(KEY_1);
      waitFor("the first level", () -> !(Boolean) state("conversationMode") && (Byte) state("LevelNumber") == 1);
   }

   @Test
   public void playerSwimsIsStoppedByWallsCollectsAndClearsTheLevel() {
      newGame("Easy");
      key(gameKey(Canvas.FIRE));
      waitFor("the level banner", () -> !(Boolean) state("conversationMode") && intState("LevelStart") > 0);
      waitFor("live play", () -> game.canvas.allowOptionsButton());
      press(gameKey(Canvas.LEFT));
      waitFor("the left wall", () -> player()[0] == 1024);
      sleep(300);
      // The left wall stops the player at x 1024, and x stays there while LEFT is still held.
      assertEquals(1024, player()[0]);
      release(gameKey(Canvas.LEFT));
      press(gameKey(Canvas.RIGHT));
      waitFor("the score pickup", () -> game.canvas.score == 100 && cell(7, 6)[1] == -1);
      // scoreDisplay holds the score's six decimal digits, most significant first, so 100 reads
      // 0,0,0,1,0,0.
      assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 0 }, (int[]) state("scoreDisplay"));
      waitFor("the life pickup", () -> player()[5] == 4 && cell(10, 6)[1] == -1);
      waitFor("the health pickup", () -> cell(13, 6)[1] == -1);
      // Taking the health pickup at full health leaves health at 10.
      assertEquals("health stays at the top", 10, player()[4]);
      waitFor("the exit", () -> intState("LevelCleared") > 0);
      release(gameKey(Canvas.RIGHT));
      waitForConversation(2);
   }

   @Test
   public void enemiesMoveHurtThePlayerAndDieToBolts() {
      // The generator always returns Integer.MAX_VALUE, so getRandom gives its top value, 3 for a
      // range of 4. This fixes the guards' starting frames before the level loads.
      game.canvas.random = new java.util.Random() {
         public int nextInt() {
            return Integer.MAX_VALUE;
         }
      };
      assertEquals("the last starting frame", 3, game.canvas.getRandom(4));
      playFirstLevel("Easy");
      int[] guard = enemies().get(0);
      int startX = guard[0];
      waitFor("the guard to move", () -> guard[0] != startX);
      press(gameKey(Canvas.UP));
      waitFor("the top wall", () -> player()[1] == 1024);
      release(gameKey(Canvas.UP));
      press(gameKey(Canvas.RIGHT));
      waitFor("a hit", () -> player()[4] < 10);
      release(gameKey(Canvas.RIGHT));
      // One hit takes health from 10 to 7.
      assertEquals(7, player()[4]);
      press(gameKey(Canvas.LEFT));
      waitFor("the health pickup", () -> cell(1, 1)[1] == -1);
      release(gameKey(Canvas.LEFT));
      assertEquals(10, player()[4]);
      key(gameKey(Canvas.RIGHT));
      // Bolts are fired only once the player faces right and the invulnerability from the hit has
      // run out.
      waitFor("the player to face right", () -> intState("characterDirection") == 0 && intState("playerInvulnerable") == 0);
      // Each poll of the condition fires one bolt and allows 100 ms for it to land; guard[10]
      // drops below 2 on a hit and to 0 or less on a kill.
      waitFor("the bolt to hurt the guard", () -> {
         key(gameKey(Canvas.FIRE));
         sleep(100);
         return guard[10] < 2;
      });
      waitFor("the bolt to kill the guard", () -> {
         key(gameKey(Canvas.FIRE));
         sleep(100);
         return guard[10] <= 0;
      });
      waitFor("the points", () -> game.canvas.score == 1000);
      // contains compares arrays by identity, so this checks that this guard's own data has left
      // the list.
      waitFor("the guard to go", () -> !enemies().contains(guard));
   }

   @Test
   public void sineCosineAndArcsineKeepTheFixedPointScale() {
      // Angles and results are scaled by 1024: 1608 is about pi/2 times 1024, and asin(512) is
      // pi/6 times 1024, about 536. The last argument is the allowed error.
      assertEquals(1024, SharkTaleCanvas.sin(1608), 4);
      assertEquals(1024, SharkTaleCanvas.cos(0), 4);
      assertEquals(0, SharkTaleCanvas.asin(0));
      assertEquals(536, SharkTaleCanvas.asin(512), 4);
   }

   @Test
   public void swapIsRefusedOverAWallAndTheBigFishCharges() {
      playFirstLevel("Easy");
      // KEY_0 swaps characters: SelectedCharacter 0 is the big fish, and changeOverMode returns to
      // 0 when the swap is over.
      key(KEY_0);
      waitFor("the big fish", () -> intState("SelectedCharacter") == 0 && intState("changeOverMode") == 0);
      int x = player()[0];
      key(gameKey(Canvas.FIRE));
      // Distance travelled is accepted too, in case the whole charge falls between two polls.
      waitFor("the charge", () -> (Boolean) state("chargeAttack") || player()[0] > x + 2048);
      waitFor("the charge to end", () -> !(Boolean) state("chargeAttack"));
      assertTrue(player()[0] > x + 2048);
      key(KEY_0);
      waitFor("the small fish", () -> intState("SelectedCharacter") == 1 && intState("changeOverMode") == 0);
      press(gameKey(Canvas.DOWN));
      // The floor stops the small fish at y 12*1024-768. A swap there is refused, so the character
      // stays 1 with no change-over and KeysPressed[6] false.
      waitFor("the floor", () -> player()[1] == 12 * 1024 - 768);
      release(gameKey(Canvas.DOWN));
      key(KEY_0);
      sleep(500);
      assertEquals(1, intState("SelectedCharacter"));
      assertEquals(0, intState("changeOverMode"));
      assertFalse((Boolean) ((boolean[]) state("KeysPressed"))[6]);
   }

   @Test
   public void deathCostsALifeAndTheLastLifeEndsTheGame() {
      playFirstLevel("Hard");
      press(gameKey(Canvas.RIGHT));
      // On Hard the score pickup gives 300, which becomes the top score at game over.
      waitFor("the score pickup", () -> game.canvas.score == 300);
      release(gameKey(Canvas.RIGHT));
      dieOnce();
      waitFor("the restart", () -> intState("playerDead") == 0);
      // A death costs one life, 3 to 2, and the restart gives health 4 within 1024 of the start
      // point (2048, 6144).
      assertEquals(2, player()[5]);
      assertEquals(4, player()[4]);
      assertTrue("back at the start", Math.abs(player()[0] - 2048) <= 1024 && Math.abs(player()[1] - 6144) <= 1024);
      dieOnce();
      waitFor("the restart", () -> intState("playerDead") == 0);
      dieOnce();
      // The third death sets GameOver and leads to the top score screen.
      assertTrue(intState("GameOver") > 0);
      waitForTopScore();
      assertEquals(300, game.topScore);
      key(KEY_1);
      waitForList("Menu");

      // A second game, scoring 0, goes straight to the menu after its third death, and the top
      // score stays 300.
      playFirstLevel("Hard");
      dieOnce();
      waitFor("the restart", () -> intState("playerDead") == 0);
      dieOnce();
      waitFor("the restart", () -> intState("playerDead") == 0);
      dieOnce();
      waitForList("Menu");
      assertEquals(300, game.topScore);
   }

   @Test
   public void theLastConversationEndsTheGame() {
      playFirstLevel("Easy");
      pause();
      // dedoleo jumps to conversation 10, after which FIRE starts level 11; conficio there leads
      // to conversation 12, and FIRE then ends the game at the main menu.
      type("dedoleo");
      waitForConversation(10);
      key(gameKey(Canvas.FIRE));
      waitFor("the sixth level", () -> current() == game.canvas && game.canvas.allowOptionsButton() && (Byte) state("LevelNumber") == 11);
      pause();
      type("conficio");
      waitForConversation(12);
      key(gameKey(Canvas.FIRE));
      waitForList("Menu");
   }
}
