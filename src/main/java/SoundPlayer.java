/*
 * Wraps one Samsung AudioClip: load replaces the current clip, play restarts it at a fixed volume
 * of 3, and a failed load leaves no clip, so play and stop do nothing.
 */
import com.samsung.util.AudioClip;

public final class SoundPlayer
{
  private int volume=3;
  private AudioClip clip;

  public final void load(String fileName, byte type) {
    if (this.clip != null) {
      this.clip.stop();
    }
    try {
      this.clip = new AudioClip(type, fileName);
    } catch (Exception e) {
      this.clip = null;
    }
  }

  public final void play(int loops) {
    if (this.clip != null) {
      this.clip.stop();
      this.clip.play(loops, this.volume);
    }
  }

  public final void stop()
  {
    if (this.clip != null)
      this.clip.stop();
  }
}
