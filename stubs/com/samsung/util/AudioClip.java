// Stand-in for the Samsung handset's sound API (com.samsung.util.AudioClip), which no
// registry serves: it reads the named resource and prints a line when the clip plays
// and when it stops, so a run shows the sound going on and off. It makes no sound.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip
{
  private String name;
  private boolean playing;

  public AudioClip(int type, String name) throws IOException
  {
    InputStream input = getClass().getResourceAsStream(name);
    if (input == null) {
      throw new IOException("no resource " + name);
    }
    while (input.read() != -1) {
    }
    input.close();
    this.name = name;
  }

  public void play(int loops, int volume)
  {
    this.playing = true;
    System.out.println("AudioClip: playing " + this.name + " (loops " + loops + ", volume " + volume + ")");
  }

  public void stop()
  {
    if (this.playing) {
      this.playing = false;
      System.out.println("AudioClip: stopped " + this.name);
    }
  }
}
