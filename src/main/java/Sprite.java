/*
 * Game actor for a letter-quiz duel between the player, an enemy, collectible items and marker
 * effects, with behaviour chosen by kind and state. Positions are 8.8 fixed point. update runs the
 * per-kind logic, and paint draws the current frame through the shared SpriteModel and then
 * advances the animation. The static player and enemy references let each side change the other's
 * state and animation. The static rectangles and flags are shared by every sprite. A round runs as
 * follows: the player picks a letter, chooseAttack turns a correct pick into an attack whose
 * damage depends on timerBarWidth, and a wrong pick or a timeout calls startRetreat, which sends
 * the enemy to attack.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	/**
	 * Shared references used by the duel logic: the player and the current enemy each read and
	 * change the other's state.
	 */
	public static Sprite player;
	public static Sprite enemy;
	/**
	 * Counts up on each update; while it is below 36 the player skips drawing on ticks divisible
	 * by 3.
	 */
	public int       blinkTimer = 50;
	/**
	 * Actor slot this sprite occupies, or -1 while free; attach refuses a sprite whose slot is
	 * set.
	 */
	public int       slot = -1;
	public int       variant;
	public int       delay;
	public SpriteModel      model;
	public int       animation;
	public short[]   extraShorts;
	public boolean       flipY;
	public boolean       flipX;
	/**
	 * Positions are 8.8 fixed point: posX >> 8 is the pixel column, so 0x300 is 3 pixels.
	 */
	public int       posX;
	public int       posY;
	public int       offsetX;
	public int       offsetY;
	public int       savedX;
	public int       group;
	public int       kind;
	public int       extra;
	public int       flags;
	public int       props;
	public int       frameTick;
	public int       frameDuration;  
	public int       frame;
	public int       frameIndex;
	public boolean   animDone;        
	public int       palette; 
	public int       linkedSlot; 

	/**
	 * Scratch rectangles shared by all sprites, as left, top, right, bottom; overlaps writes the
	 * caller's box 1 into rectB unless the target box is empty.
	 */
	public static short[] rectA = new short[4];

	public static short[] rectB = new short[4];

	public int state;
	private int ageTicks;
	/**
	 * Bit 1 blocks enemy damage to the player and bit 2 doubles the player's damage; collected
	 * items set them.
	 */
	public static int bonusFlags;
	public int health;
	public int damage;

	public static boolean bookReady = true;
	public static boolean charging = false;
	public static int chargeCount = 0;

	/**
	 * The record is loaded before slot is set, so slot becomes non-negative only once the data is
	 * in place.
	 */
	public final boolean attach(int slot, int frame) {
		if (this.slot >= 0) return false;
		this.variant = frame;
		reset();
		if (frame >= 0) {
			load(GameCanvas.dataBuffer, GameCanvas.frameOffsets[frame]);
		}
		this.slot = slot;
		return true;
	}

	public final boolean detach() {
		flipX = flipY = false; 
		model = null;
		// Flip and model are cleared even when the sprite keeps its slot, which it does while
		// delayed, while flag 32 is set, or while linked on an active map.
		if (slot < 0) return false;
		if (delay > 0) return false;
		if ((props & 0x400) != 0) GameCanvas.mapLayer[variant] |= 0x400;
		if (hasFlags(32)) return false;
		if(GameCanvas.activeMap >= 0 && linkedSlot >= 0) return false;
		slot = -1;
		return true;
	}

	public final boolean hasFlags(int f) {
		// The top two bits are ignored, and every remaining bit of f must be set: hasFlags(0x30)
		// needs both 0x10 and 0x20.
		f &= 0x3fffffff;
		if ((flags & f) != f) return false;
		return true;
	}

	public static final Sprite spawn(int k, int anim, int x, int y, boolean fx) {
		// Takes a free actor slot; the position is given in 8.8 units, and group is set to 12
		// before setup runs the kind's initialisation.
		Sprite sp = GameCanvas.activateActor(-1, true);
		sp.posX = x;
		sp.posY = y;
		sp.kind = k; 
		sp.model = GameCanvas.spriteModels[k];
		sp.flipX = fx;
		sp.group = 12; 
		if(anim != -1) sp.initAnimation(anim);
		sp.setup(-1);
		return sp;
	}

	public final void kill(boolean f) {  // Delete sprite
		GameCanvas.deactivateActor(slot);                         
		if(f) GameCanvas.mapLayer[variant] |= 0x400; 
	}

	public final boolean reset() {
		offsetX = offsetY = 0;
		group = -1;
		palette = 0;
		delay = 0; 
		flags = props = 0; 
		blinkTimer = 50;
		extraShorts = null; 
		model = null;
		return true;
	}

	public final short[] getBounds(int box, short[] rect) {
		// partBoxes holds 8 shorts per frame: box 0 at offset 0 and box 1 at offset 4.
		int i = this.frame << 3;
		try {
			if(box != 2) {
				System.arraycopy(model.partBoxes, i + (box == 0? 0 : 4), rect, 0, 4);
				if (flipX) {
					// Mirroring negates and swaps the edges, so the x range -4 to 10 becomes -10
					// to 4.
					int j = rect[0]; rect[0] = (short)-rect[2]; rect[2] = (short)-j;  
				}
				if (flipY) {
					int j = rect[1]; rect[1] = (short)-rect[3]; rect[3] = (short)-j;  
				}
				GameCanvas.offsetRect(rect, this.posX >> 8, this.posY >> 8);
			}
			else {
				// Box 2 comes from shortPool, four shorts per variant, and is not shifted by the
				// position.
				System.arraycopy(GameCanvas.shortPool, variant << 2 , rect, 0, 4);
			}
		} catch(Exception e) {}
		return rect;
	}

	public final void initAnimation(int a) {
		setAnimation(a, true);
	}

	public final void setAnimation(int a, boolean force) {
		if (a == -1) System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
		// Without force, asking for the running animation keeps its current frame and timing.
		if (a == animation && !force) return;
		animDone = false;
		this.animation = a;
		frameIndex = frameTick = 0;
		loadFrame();
		updateOffsets();
	}

	public final void updateOffsets() {
		try {
			// frameExtras picks an anchor row of four shorts; entries 0 and 2 become the x and y
			// offsets.
			byte i = this.model.frameExtras[this.animation];
			offsetX = offsetY = 0;
			offsetX = this.model.anchors[i << 2];
			if(flipX) offsetX = -offsetX;
			offsetY = this.model.anchors[(i << 2) + 2];
			if(flipY) offsetY = -offsetY;
		} catch(Exception e) {}
	}

	public final int advanceFrame() {
		// A negative frameTick stops the count, holding the current frame while it is below
		// frameDuration.
		if(frameTick >= 0) frameTick++;
		if(frameTick < frameDuration) return frame; // keep same frame for more cycles
		frameIndex++;
		if(frameIndex >= this.model.frameCounts[this.animation]) {
			if((this.props & 0x10) == 0) frameIndex = -1;  // Begin from the first frame
			else frameIndex--; // Remain on last frame
			animDone = true; // must handle 'animation done'
			// No frame is loaded here; on the next call frameTick still reaches frameDuration, so
			// a looping animation loads frame 0 while a held one comes back to this branch, and
			// only setAnimation clears animDone.
			return 0;
		}
		frameTick = 0;
		loadFrame();  // Load the next frame and its duration
		return frame;
	}

	private void loadFrame() {
		try {
			// frameData stores frame id, duration byte pairs; an id byte of -56 is read back as
			// 200.
			frame = this.model.frameData[this.animation][frameIndex << 1];
			if(frame < 0) frame += 256;
			frameDuration = this.model.frameData[this.animation][(frameIndex << 1) + 1];
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		try {
			// With props bit 0x4000, a finished animation removes the sprite instead of drawing
			// it.
			if(animDone && (props & 0x4000) != 0) {
				GameCanvas.deactivateActor(slot);
				return;
			}
			// Kind 18 is never drawn and its animation never advances.
			if (kind == 18) return;
			// the player blinks while blinkTimer is below 36
			if(this == player  && blinkTimer < 36 && blinkTimer % 3 == 0) {
			}
			else {
				model.drawParts(palette, frame, posX >> 8, posY >> 8, flipX, flipY);  // draw the current frame
			}
			// The animation advances after drawing, so the frame shown on this tick is the one
			// loaded on the previous tick.
			g.setClip(0, 0, 240, 160);
			advanceFrame();
		} catch(Exception e) {e.printStackTrace();}
	}

	public final void update() {
		// The sprite runs its logic only with bit 0x4000 clear; with it set, exactly 0x4002 or
		// 0x4003 removes the sprite, and any other value leaves it inactive.
		if ((this.flags & 0x4000) == 0) {
			this.ageTicks++;
			blinkTimer++;
			updateByKind();
		}
		else if (this.flags == 16386) { // delete slot
			kill(false);
		}
		else if (this.flags == 16387) { // delete slot and flag it in mapLayer
			kill(true);
		}
	}

	public final void setup(int mode) {
		// The model's FrameSet is taken from sheetCache by kind, so sprites of one kind draw from
		// one set; mode is not used.
		assignSheet();
		initByKind();
	}

	private void assignSheet() {
		model.frameSet = GameCanvas.sheetCache[kind];
	}

	private void initByKind() {
		switch (this.kind) {
		case 18: return;
		case 1: return;
		case 0: activate(); return;
		case 2: return;
		case 12: return;
		case 13: resetCharge(); return;

		default:
			setIdle();
			return;
		}
	}

	
	public final void collect() {
		// Items act once their animation finishes: 0 refills the player's health to the world's
		// maximum, and 1 and 2 set bonus bits. Then the letter grid returns with cursorIndex 4 and
		// the item removes itself.
		if (animDone) {
			switch (this.animation) {
			
			case 0: if(player.health < GameCanvas.playerHealth[GameCanvas.worldIndex]) {player.health = GameCanvas.playerHealth[GameCanvas.worldIndex]; player.state = 0; player.setAnimation(0, true);} break;
			case 1: bonusFlags |= 0x01; break;
			case 2: bonusFlags |= 0x02; break;

		}
		GameCanvas.cursorHidden = false;
		GameCanvas.roundReady = true;
		GameCanvas.gridVisible = true;
		GameCanvas.wordMode = false;
		GameCanvas.cursorIndex = 4;
		GameCanvas.deactivateActor(slot);
	}
}

	private void updateByKind() {
		switch (this.kind) {
		case 18: return;
		case 1: ascend(); return;
		case 0: updatePlayer(); return;
		case 2: return;
		case 12: collect(); return;
		case 13: startCharge(); return;

		default:
			updateEnemy();
			return;
		}
	}


	public final void activate() 
	{
		state = 1;
	}

	public final void updatePlayer() {
		switch (this.state) {
		case 0:
		case 9:
			// States 0 and 9 are idle, 9 being used with health at 2 or less; nothing happens
			// while the grid is hidden.
			if (!GameCanvas.gridVisible) return;
			if(GameCanvas.roundReady) {
				if (!charging || !GameCanvas.cursorHidden)
				{
					// The timer bar grows one pixel per tick unless both charging and cursorHidden
					// are set.
					GameCanvas.timerBarWidth ++; 
				}
				// Fire, or a pending keyHandled, acts on the selection; in word mode it spends one
				// goods item from the chosen column.
				if (GameCanvas.isKeyPressed(GameCanvas.KEY_FIRE) || GameCanvas.keyHandled) 
				{
					if (GameCanvas.wordMode)
					{
						if (GameCanvas.goodsCounts[GameCanvas.cursorCol]>0)
						{
							// Using any item marks itemUsed, which forfeits the 2000-point bonus
							// at the end of the level.
							GameCanvas.itemUsed = true; 
							GameCanvas.cursorHidden = true;
							GameCanvas.roundReady = false;
							GameCanvas.gridVisible = false;
							GameCanvas.goodsCounts[GameCanvas.cursorCol]--;
							switch (GameCanvas.cursorCol)
							{
							case 0:
								// Items 0 to 2 spawn a kind-12 sprite whose animation is the item
								// number, placed 3 pixels right of and 35 pixels above the player.
								spawn(12,0,this.posX+0x300,this.posY-0x2300,false);
								break;
							case 1:
								spawn(12,1,this.posX+0x300,this.posY-0x2300,false);
								break;
							case 2:
								spawn(12,2,this.posX+0x300,this.posY-0x2300,false);
								break;
							case 3:
								// Item 3 spawns nothing; it shows the word, keeps the grid visible
								// and resets chargeCount.
								GameCanvas.cursorHidden= false;
								GameCanvas.showingWord = true;
								GameCanvas.gridVisible = true;
								chargeCount = 0;
								break;
							}
						}
                       
					}
					
                    
					else 
					{
						
						if (GameCanvas.cursorIndex < 9)
						{
							GameCanvas.cursorHidden = true;
							
							GameCanvas.roundReady = false;
							// Two kind-13 sprites mark the letter and the selection, 9 and 8
							// pixels into each cell, shifted into 8.8 units.
							spawn(13,0, (GameCanvas.letterX+9) << 8 , (GameCanvas.letterY+8) << 8,false);

							spawn(13,0, (GameCanvas.selectX+9) << 8 , (GameCanvas.selectY+8) << 8,false);
						}
						
						else
						{
							// Switching to word mode leaves cursorIndex at -1, so isRightLetter
							// must not run until the cursor is moved back.
							GameCanvas.wordMode = true;
							GameCanvas.cursorIndex = -1;
							GameCanvas.cursorCol = 0;
						}
					}
				}
			}
			// time ran out
			if (GameCanvas.timerBarWidth >= 240) startRetreat();
			break;
		case 1: // If display showing
			// State 1 waits for the grid to come back, then picks the idle state from health.
			if (GameCanvas.gridVisible) {
				if (this.health <= 2) {
					this.state = 9; this.setAnimation(9, true); return;
				}
				this.state = 0; this.setAnimation(0, true); return;
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			// States 2 to 5 are attacks with damage 1 to 4; on each tick the player's box 1 is
			// tested against the enemy's box 0.
			enemy.getBounds(0, rectA);
			// The forced setAnimation restarts the enemy's hit animation on every tick the
			// boxes overlap.
			if(overlaps( rectA)) {
				// Damage below 3 uses the enemy's state 3, and stronger attacks use state 4.
				if(damage < 3) { enemy.state = 3; enemy.setAnimation(3,true);}
				else {enemy.state = 4; enemy.setAnimation(4,true);}
			}

			if (this.animDone) {
				switch (this.damage) {
				case 1:
					// Each damage point is worth 40, plus a time bonus of (240 - timerBarWidth) /
					// 12; at width 60 that adds 15.
					GameCanvas.score += 40;
					break;
				case 2:
					GameCanvas.score += 80;
					break;
				case 3:
					GameCanvas.score += 120;
					break;
				case 4:
					GameCanvas.score += 160;
					break;
				default: break;
				}

				GameCanvas.score += (240 - GameCanvas.timerBarWidth) / 0xC;
				if (this.health <= 2) {
					this.state = 9; this.setAnimation(9, true);
				}
				else {
					this.state = 0; this.setAnimation(0, true);
				}
				// The player returns to the x it had before chooseAttack moved it next to the
				// enemy.
				this.posX = this.savedX;
			}
			break;
		case 6: // hit by the enemy: take its damage
		{
			if (this.animDone) 
			{
				// Bonus bit 1 blocks the enemy's damage, but the hit animation still plays.
				if ((bonusFlags & 1) == 0)
				{
					this.health -= enemy.damage;
				}
				if (this.health <= 0)
				{
					// At zero health a kind-1 sprite rises from the player; state 8 has no case
					// here, so the player stops acting.
					spawn(1,0,posX,posY,false); 
					this.state = 8;
					this.setAnimation(8, true);
				}
				else
				{
					if (this.health<=2)
					{
						this.state = 9;
						this.setAnimation(9, true);
						// Surviving starts a fresh round: the grid is shown, the timer is cleared
						// and the next word is chosen.
						GameCanvas.gridVisible = true;
						GameCanvas.roundReady = true;
						GameCanvas.timerBarWidth = 0;
						GameCanvas.nextWord();
					}
					else
					{
						this.state = 0;
						this.setAnimation(0, true);
						GameCanvas.gridVisible = true;
						GameCanvas.roundReady = true;
						GameCanvas.timerBarWidth = 0;
						GameCanvas.nextWord();
					}
				}
			}
			break;
		}   // end case 6
		} // end switch

	}

	public final void chooseAttack() {
		if (isRightLetter()) {
			// the faster the answer, the higher the damage

			if (GameCanvas.timerBarWidth < 0x48) {
				this.damage = 4;
				this.state = 5;   
			} else if (GameCanvas.timerBarWidth < 120) {
				this.damage = 3;
				this.state = 4;   
			} else if (GameCanvas.timerBarWidth < 180) {
				this.damage = 2;
				this.state = 3;
			} else {
				this.damage = 1;
				this.state = 2;
			}

			GameCanvas.gridVisible = false;
			GameCanvas.roundReady = false;
			// savedX lets the attack states put the player back afterwards.
			this.savedX = this.posX;

			getBounds(0,rectA);
			enemy.getBounds(0,rectB);

			// Places the player half the enemy's box width to the left of it: 20 px gives 10
			// << 8.
			posX = enemy.posX - ( ( (rectB[2]-rectB[0]) /2) << 8);

			setAnimation(this.state, true);
		} else 
		{
			startRetreat();
		}
	}

	public final void startRetreat() {
		// The enemy's turn: the timer and grid are cleared, and the enemy approaches in state 1,
		// having saved its x first.
		GameCanvas.timerBarWidth = 0;
		GameCanvas.gridVisible = false;
		GameCanvas.roundReady = false;

		enemy.state = 1;
		enemy.savedX = enemy.posX;

		getBounds(0,rectA);

		// Mirrors chooseAttack: the enemy moves half the player's box width to the right of
		// the player.
		enemy.posX = this.posX + ( ( (rectA[2]-rectA[0]) /2) << 8);

		enemy.setAnimation(1, true);
	}

	public static final boolean isRightLetter() {
		// slotLetters holds letters as 0 to 25, so target 'c' matches a slot holding 2;
		// cursorIndex must be a valid slot.
		if (GameCanvas.slotLetters[GameCanvas.cursorIndex] == (GameCanvas.targetLetter - 'a') ) return true;
		return false;
	}


	/*******************  MAGIC BOOK DUEL ACTOR LOGIC (kind 13)  *******************/

	public final void resetCharge() 
	{
		// Each kind-13 spawn calls this through setup, so the shared charge state is reset
		// whenever markers are created.
		bookReady = true;
		charging = false;
		chargeCount = 0;
	}

	public final void startCharge()
	{
		if (this.animDone)
		{
			// bookReady is static, so only the first of the two kind-13 sprites to finish sets
			// charging.
			if (bookReady)
			{
				bookReady = false; 
				charging = true;
				GameCanvas.cursorHidden = false;
			}
			GameCanvas.deactivateActor(slot);
		}
	}

	public final void setIdle() {
		this.state = 0;
	}

	public final void updateEnemy() {
		switch (this.state) {
		case 0:
			return;
		case 1: 
			// State 1 is the approach; when it finishes, the enemy attacks in state 2.
			if (this.animDone) 
			{
				this.state = 2;
				this.setAnimation(2, true);
				return;
			}
			break;
		case 2:
			player.getBounds(0, rectA);
			// Overlap between the enemy's box 1 and the player's box 0 sends the player to state 6
			// on every overlapping tick.
			if(overlaps( rectA)) {
				player.state = 6; 
				player.setAnimation(6,true);
			}

			if (this.animDone) 
			{
				this.state = 0; 
				// After the attack the enemy returns to the x saved by startRetreat.
				this.posX = this.savedX;
				this.setAnimation(0, true);
			}
			break;
		case 3:
		case 4: // hit by the player: take its damage
		{
			if (this.animDone) 
			{
				// bonus flag 2 doubles the player's damage
				if ((bonusFlags & 2) == 0)
				{
					this.health -= player.damage;
				}
				else
				{
					this.health -= (player.damage*2);
				}
				// At zero health the enemy goes to its defeat state 5 with the grid hidden;
				// otherwise a new round starts, with state 6 marking low health.
				if (this.health <= 0)
				{
					this.state = 5;
					this.setAnimation(5,true);
					GameCanvas.gridVisible = false;
					GameCanvas.roundReady = false;
				}
				else
				{
					// Start the next round
					GameCanvas.nextWord();
					if (this.health<=2)
					{
						this.state = 6;
						this.setAnimation(6, true);
					}
					else
					{
						this.state = 0;
						this.setAnimation(0, true);
					}
					GameCanvas.gridVisible = true;
					GameCanvas.roundReady = true;
				}

				// The timer resets whether or not the enemy survives.
				GameCanvas.timerBarWidth = 0;
			}
			break;
		}
		case 5: 
			if (this.animDone) 
			{
				// Rounds are counted here: slotAssign gives this round's prop slot when it has an
				// entry, and the prop appears where the enemy fell.
				if (GameCanvas.roundIndex < GameCanvas.slotAssign.length) GameCanvas.propSlot = GameCanvas.slotAssign[GameCanvas.roundIndex]; 
				GameCanvas.propX = this.posX >> 8;
				GameCanvas.propY = this.posY >> 8; 
				GameCanvas.roundIndex++;
				player.health = GameCanvas.playerHealth[GameCanvas.worldIndex];
				// After the last round the level bonus is 1000, plus 2000 if no item was used.
				if (GameCanvas.roundIndex == GameCanvas.roundTable.length) // end level screen
				{
					GameCanvas.score += 1000;
					if (!GameCanvas.itemUsed) GameCanvas.score += 2000;
					GameCanvas.setScreen(47);
				}
				else
				{

					GameCanvas.score += 400;
					// Start the next round
					GameCanvas.nextWord();
					GameCanvas.roundRunning = true;
					// The player re-enters in state 1 and waits for the grid before going idle.
					player.state = 1;
					player.setAnimation(1, true);
					// The enemy removes itself only when another round starts, not at the end
					// of the level.
					GameCanvas.deactivateActor(slot);
				}
			}
			break;
		}

	}

	public final void ascend() 
	{
		// Rises 5 pixels per update; once y reaches 0, the duel sprites are removed and a kind-2
		// sprite at pixel 120, 160 holds its last frame.
		posY -= 5 << 8;
		if ( (posY >> 8) <= 0)
		{
			GameCanvas.deactivateActor(slot);
			GameCanvas.deactivateActor(player.slot);
			GameCanvas.deactivateActor(enemy.slot);
			Sprite sp =spawn(2,0,120<<8,160<<8,false);
			sp.props |= 0x10; // stay on the last frame
			GameCanvas.setScreen(37);
		}
	}

	/*******************  LOADER AND RENDERER  *******************/

	public final void load(byte[] b, int i) {
		// Record layout after 2 skipped bytes: kind, animation, 4-byte flags (bit 0 flipX, bit 1
		// flipY), group, byte length of the extra data, x and y in pixels, 8 unused bytes, then
		// the extra shorts.
		i += 2;
		this.kind = b[i++];
		model = GameCanvas.spriteModels[this.kind];
		this.animation = b[i++];                   // animation
		int f = GameCanvas.readIntBE(b, i, 4, true); i += 4;
		flipX = (f & 0x01) != 0;
		flipY = (f & 0x02) != 0;
		group =  b[i++];
		// The length is in bytes, so 6 gives 3 shorts.
		int l = b[i++] >> 1;
		extraShorts = new short[l];
		posX =  GameCanvas.readIntBE(b, i, 2, true) << 8;
		i += 2;
		posY =  GameCanvas.readIntBE(b, i, 2, true) << 8;
		i += 2;
		i += 8; // 8 bytes not used here
		if (l > 0)
		{
			for(int n = 0; n  < l; n++)
			{
				extraShorts[n] = (short) GameCanvas.readIntBE(b,i, 2, true);
				i += 2;
			}
		}
		setAnimation(animation, true);
	}

	private boolean overlaps(short[] trg) {
		// If target has zero bounds, prevent collision
		if (trg[0] == trg[2] && trg[1] == trg[3]) return false;
		getBounds(1, rectB);
		// Strict comparisons mean boxes that only touch at an edge do not overlap.
		if(rectB[0] < trg[2] && rectB[1] < trg[3] &&
				rectB[2] > trg[0] && rectB[3] > trg[1]) return true;
		return false;
	}
}
