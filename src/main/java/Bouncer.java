/**
 * Advances a sprite each tick: a frame offset swings back and forth between its two bounds at a
 * rate set by delay, and the position moves by its velocity. Mode 0 adds gravity and bounces the
 * sprite within x 0..112 with y capped at 0.
 */
public final class Bouncer
{
  int x;
  int y;
  int height;
  int width;
  int vx;
  int vy;
  boolean active;
  byte mode;
  byte delay;
  byte counter;
  int frameX;
  int minFrameX;
  int maxFrameX;
  int frameStep;
  int frameY;
  int image;

  public final void update()
  {
    // With delay 2, the frame moves on every third call: counter runs 2, 1, 0 and then reloads.
    if (this.counter > 0)
      this.counter -= 1;
    else {
      this.counter = this.delay;
      this.frameX += this.frameStep;
      if (this.frameX >= this.maxFrameX) {
        this.frameStep = (-this.frameStep);
        this.frameX = this.maxFrameX;
      } else if (this.frameX <= this.minFrameX) {
        this.frameStep = (-this.frameStep);
        this.frameX = this.minFrameX;
      }
    }
    this.x += this.vx;
    this.y += this.vy;
    switch (this.mode) {
    case 0:
      if (this.vy < 6) {
        this.vy += 1;
      }
      if (this.x > 112) {
        this.x = 112;
        if (this.vx > 0) {
          this.vx = (-this.vx);
        }
      }
      if (this.x < 0) {
        this.x = 0;
        if (this.vx < 0) {
          this.vx = (-this.vx);
        }
      }
      if (this.y > 0) {
        this.y = 0;
        if (this.vy > 0) {
          this.vy = -8;
        }
      }
    }
  }
}
