/**
 * Tracks a short-lived projectile or effect. The constructor sets size, timing and motion for each
 * kind, and folds kinds 4 and 5 into kind 3 with other sizes and start values. update counts the
 * timer down, advances progress by step when the timer expires, and moves by dx and dy. done marks
 * the end, and update returns false when a kind 0 to 2 shot has run its course.
 */
public final class Shot {
	  public int dx;
	  public int dy;
	  public byte period;
	  public byte timer;
	  public byte progress;
	  public byte step;
	  public int width;
	  public int height;
	  public int x;
	  public int y;
	  public int kind;
	  public int phase;
	  public boolean done;

	  public Shot(int x, int y, byte kind) {
	    this.x = x;
	    this.y = y;
	    this.width = 16;
	    this.height = 16;
	    this.kind = kind;
	    this.dy = 0;
	    this.dx = 0;
	    this.period = 3;
	    this.timer = 3;
	    this.step = 16;
	    switch (this.kind) {
	    case 0:
	    	this.progress = 0;
	      this.phase = 0;
	      this.step = 16;
	      this.period = 1;
	      this.timer = 1;
	      break;
	    case 1:
	    	this.progress = 0;
	      this.phase = 16;
	      this.step = 16;
	      break;
	    case 2:
	      this.progress = 0;
	      this.phase = 34;
	      this.step = 16;
	      this.height = 14;
	      break;
	    case 3:
	      this.width = 16;
	      this.height = 10;
	      this.phase = 16;
	      this.timer = 10;
	      this.step = 0;
	      this.dy = -2;
	      break;
	    case 4:
	      this.width = 17;
	      this.height = 10;
	      this.phase = 16;
	      this.timer = 10;
	      this.progress = 16;
	      this.step = 0;
	      this.dy = -2;
	      this.kind = 3;
	      break;
	    case 5:
	      this.width = 24;
	      this.height = 24;
	      this.phase = 16;
	      this.progress = 56;
	      this.step = 0;
	      this.timer = 10;
	      this.dy = -1;
	      this.kind = 3;
	    }

	    this.done = false;
	  }

	  public final boolean update() {
	    // A timer starting at n first advances progress on the nth call. Kind 0 (period 1, step
	    // 16) ends on the fifth call, when progress reaches 80; kind 1 ends on the twelfth call,
	    // at 64.
	    this.timer = (byte)(this.timer - 1);
	    if (this.timer == 0) {
	      this.timer = this.period;
	      this.progress = (byte)(this.progress + this.step);
	      switch (this.kind) {
	      case 0:
	        if (this.progress > 64) {
	          this.done = true;
	          return false;
	        }
	        break;
	      case 1:
	        if (this.progress > 48) {
	          this.done = true;
	          return false;
	        }
	        break;
	      case 2:
	        if (this.progress > 32) {
	          this.done = true;
	          return false;
	        }
	        break;
	      // Kind 3 is marked done when its timer first runs out, yet it still moves and returns
	      // true for that call.
	      case 3:
	        this.done = true;
	      }

	    }

	    this.x += this.dx;
	    this.y += this.dy;
	    return true;
	  }
	}
