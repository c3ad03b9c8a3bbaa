/**
 * Holds one moving foe or effect whose behavior depends on kind. The constructor sets frames and
 * hit size for each kind, and update moves it on separate x and y timers before applying that
 * kind's rule. hitTest checks box overlap only against objects in the same group. The done flag
 * signals that the object has finished.
 */
public final class Enemy {
	  public int vx;
	  public int vy;
	  public int xPeriod;
	  public int xTimer;
	  public int yPeriod;
	  public int yTimer;
	  public int x;
	  public int y;
	  public int life;
	  public int targetX;
	  public int floorY;
	  public int group;
	  public int baseFrame;
	  public int frame;
	  public int hitWidth;
	  public int hitHeight;
	  public byte kind;
	  public boolean done = false;

	  public Enemy(int group, byte kind, int x, int y, int vx, int vy, int xPeriod, int yPeriod, int life)
	  {
	    this.kind = kind;
	    this.group = group;
	    // Life passes through a byte cast, so values outside -128..127 wrap around.
	    this.life = ((byte)life);
	    this.done = false;
	    this.xPeriod = xPeriod;
	    this.xTimer = xPeriod;
	    this.yPeriod = yPeriod;
	    this.yTimer = yPeriod;
	    this.vx = vx;
	    this.vy = vy;
	    this.x = x;
	    this.y = y;
	    // Kinds 5, 6 and any other value keep frame, base frame and hit size at zero.
	    switch (this.kind) {
	    case 0:
	      this.frame = 32;
	      this.baseFrame = 0;
	      // for this kind the period arguments carry the target position
	      this.targetX = xPeriod;
	      this.floorY = yPeriod;
	      this.xPeriod = 0;
	      this.xTimer = 0;
	      this.yPeriod = 0;
	      this.yTimer = 0;
	      this.hitWidth = 16;
	      this.hitHeight = 16;
	      break;
	    case 4:
	      this.frame = 48;
	      this.baseFrame = 0;
	      this.hitWidth = 16;
	      this.hitHeight = 16;
	      break;
	    case 5:
	    default:
	      break;
	    case 3:
	      this.baseFrame = 0;
	      this.frame = 0;
	      this.hitWidth = 16;
	      this.hitHeight = 16;
	      break;
	    case 1:
	      // Shifting left and then unsigned right clears the sign bit, so the remainder is 0..2
	      // and the frame becomes 0, 16 or 32.
	      this.frame = (((GameScreen.random.nextInt() << 1 >>> 1) % 3) << 4);
	      this.baseFrame = 16;
	      this.hitWidth = 16;
	      this.hitHeight = 16;
	      break;
	    case 2:
	      this.baseFrame = 12;
	      this.frame = 64;
	      this.hitWidth = 16;
	      this.hitHeight = 20;
	    }
	  }

	  public final void update()
	  {
	    // A period of n makes each move wait n calls: with period 2, the x step lands on every
	    // third update.
	    if (this.xTimer > 0)
	      this.xTimer -= 1;
	    else {
	      this.x += this.vx;
	      this.xTimer = this.xPeriod;
	    }
	    if (this.yTimer > 0)
	      this.yTimer -= 1;
	    else {
	      this.y += this.vy;
	      this.yTimer = this.yPeriod;
	    }
	    switch (this.kind) {
	    case 0:
	      // Velocity is nudged one unit per update toward targetX and held within -4..4; vy is
	      // lowered to as little as -8 while y exceeds floorY.
	      if ((this.x < this.targetX) && (this.vx < 4))
	        this.vx += 1;
	      if ((this.x > this.targetX) && (this.vx > -4)) {
	        this.vx -= 1;
	      }
	      if ((this.y > this.floorY) && (this.vy > -8)) {
	        this.vy -= 1;
	      }
	      // Life counts down once per update, and done is set on the update after it reaches zero.
	      if (this.life > 0) {
	        this.life -= 1;
	        } else {
	        this.done = true;
	      }
	      break;
	    case 1:
	      if (this.life > 0) {
	        this.life -= 1;
	      }else {
	        this.done = true;
	      }  break;
	    case 2:
	      // Fires a kind 0 shot from one step back along its path whenever y is a multiple of 8.
	      if (this.y % 8 == 0) {
	        GameScreen.bullets.add(new Shot(this.x - this.vx, this.y - this.vy,(byte)0));
	      }
	      if (this.life > 0)
	        this.life -= 1;
	      else {
	        this.done = true;
	      }
	      // Also finishes once y passes -64, however much life remains.
	      if (this.y > -64)
	        this.done = true;
	      break;
	    case 3:
	      this.frame += 16;
	      if (this.frame > 32) {
	        this.frame = 0;
	      }
	      break;
	    case 5:
	      this.x = GameScreen.playerX;
	      this.y = GameScreen.playerY;
	      break;
	    case 6:
	      // vy grows by one per update until it reaches 6.
	      if (this.vy < 6) {
	        this.vy += 1;
	      }
	      // Here life is an index into laneHits, so it must be a valid lane index; while y is
	      // above -72 but at most -64, the lane is marked and the object stays active.
	      if (this.y > -72) {
	    	GameScreen.laneHits[this.life] = 16;
	      }
	      if (this.y > -64) {
	        this.done = true;
	      } else {
	        this.done = false;
	      }
	      break;
	    }
	  }

	  public final boolean hitTest(int otherX, int otherY, int otherWidth, int otherHeight, int otherGroup)
	  {
	    if (this.group != otherGroup) {
	      return false;
	    }

	    // Edges are inclusive, so boxes that merely touch count as a hit: this object at x 0 with
	    // width 16 meets another at x 16. A hit also marks this object done.
	    int right = this.x + this.hitWidth;
	    int bottom = this.y + this.hitHeight;
	    if ((otherX <= right) && (otherX + otherWidth >= this.x) && (otherY <= bottom) && (otherY + otherHeight >= this.y)) {
	      this.done = true;
	      return true;
	    }

	    return false;
	  }
}
