/*
 * Runs with the left.jad properties, under which the options menu opens from the left soft key and
 * not from the right one.
 */
import org.junit.Test;

public class LeftLayoutTest extends GameDriver {
   @Override
   String[] emulatorArguments() {
      return new String[] { "--rms", "memory", "--appclassloader", "system", "SharkTale", "--propertiesjad", "src/test/resources/left.jad" };
   }

   @Test
   public void theLeftLayoutMovesTheOptionsKeyLeft() {
      playFirstLevel("Easy");
      assertNoMenuOpens();
      key(SOFT_LEFT);
      waitForList("Menu");
   }
}
