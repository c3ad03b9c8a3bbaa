public final class Bouncer
{
  int x;
  int y;
  int startY;
  int startX;
  int vx;
  int vy;
  boolean active;
  byte mode;
  byte delay;
  byte counter;
  int level;
  int minLevel;
  int maxLevel;
  int levelStep;
  int spare;
  int spare2;

  public final void update()
  {
    if (this.counter > 0)
      this.counter -= 1;
    else {
      this.counter = this.delay;
      this.level += this.levelStep;
      if (this.level >= this.maxLevel) {
        this.levelStep = (-this.levelStep);
        this.level = this.maxLevel;
      } else if (this.level <= this.minLevel) {
        this.levelStep = (-this.levelStep);
        this.level = this.minLevel;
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
