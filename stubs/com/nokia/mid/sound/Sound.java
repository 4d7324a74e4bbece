package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's tone player. It keeps the tone data it is given; the
 * emulated phone has no tone player, so play and stop make no sound.
 */
public class Sound {
   public static final int FORMAT_TONE = 1;

   private byte[] data;

   public Sound(byte[] data, int type) {
      init(data, type);
   }

   public void init(byte[] data, int type) {
      this.data = data;
   }

   public void play(int loop) {
   }

   public void stop() {
   }
}
