package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's tone player. The emulated phone has no tone player, so
 * the tone data is not kept and play and stop make no sound.
 */
public class Sound {
   public static final int FORMAT_TONE = 1;

   public Sound(byte[] data, int type) {
   }

   public void init(byte[] data, int type) {
   }

   public void play(int loop) {
   }

   public void stop() {
   }
}
