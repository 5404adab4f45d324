/*
 * Simulates one fighter in a two-fighter match as a numbered state machine. update(deltaMs) moves
 * its 16.16 fixed-point position inside a square arena, plays M3G animation sequences through
 * AnimController and resolves strikes against the opponent through the private tryAttack. Strikes
 * start in tryMove, which think (commands) and updateAi (computer play) call. setState enters a
 * state by picking its animation and flags, and update leaves it when the animation stops or a
 * test passes. Two instances point at each other through setOpponent and change each other's state
 * and heading directly, so both, plus the listener, must be set before update or think run.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * run() builds the scene when the constructor got no model. A caller may run it on another thread,
 * which is why it is synchronized.
 */
final class Fighter implements Runnable {
	
	/**
	 * Stats record for this fighter. assignStats replaces it with source.copy(), and
	 * applyDifficulty rescales its fields in place.
	 */
	private SpriteInfo stats;
	private int skinIndex;
	
	/**
	 * Current speed and its present ceiling, both 16.16 fixed point. update regrows speed toward
	 * maxSpeed, strikes spend it through force, and reduceSpeed lowers maxSpeed but never below a
	 * quarter of getSpeedCap().
	 */
	private int speed;
	private int maxSpeed;
	/**
	 * Speed cost of the strike under way. tryMove sets it, update subtracts it from speed once the
	 * strike resolves, and then clears it to 0.
	 */
	private int force;
	/**
	 * Stamina runs from 0 to maxStamina. At 1..50 the fighter counts as in danger (isInDanger),
	 * and applyMoveDamage stops the first drop past 50 at exactly 50.
	 */
	private int stamina;
	/**
	 * Rate at which speed regrows: a fifth of the starting speed, because 13107 is 0.2 in 16.16.
	 */
	private int drag;
	
	private int baseStamina;
	private int maxStamina;
	/**
	 * Milliseconds since the last command was acted on, compared against stats.actionDelay in
	 * think and updateAi.
	 */
	private long actionTimer;
	/**
	 * Milliseconds left during which tryMove gives strikes no force. startCooldown sets it to
	 * 5000.
	 */
	private long cooldown;
	/**
	 * Stun countdown in ms. The value -1 means no stun; startStun sets 16000.
	 */
	private int stunTimer;
	/**
	 * Countdown to the next stamina tick. It starts at -1 so the first eligible update ticks at
	 * once.
	 */
	private int recoverTimer;

	/**
	 * Arena coordinates in 16.16 fixed point. direction is a unit vector (0x10000 is 1.0), and
	 * move clamps position into the square from minBounds to maxBounds, which is ±12.0 on each
	 * axis.
	 */
	private int position[] = { 0, 0 };
	private int direction[] = { 0, 0x10000 };
	private int minBounds[] = { -0x0c0000, -0x0c0000 };
	private int maxBounds[] = { 0x0c0000, 0x0c0000 };
	/**
	 * Facing in degrees as 16.16. update hands it to M3G setOrientation after dividing by 65536.
	 */
	private int heading;
	/**
	 * Scratch vector reused by moveToTarget to avoid an allocation per call.
	 */
	private int vec[] = { 0, 0 };

	/**
	 * Chained basic strikes (types 0 and 1). tryMove wraps it to 0 at 4, update clears it once
	 * comboTimer reaches 1000 ms, and most hit reactions in setState zero it.
	 */
	private byte comboCount;
	private long idleTime;
	private long comboTimer;
	private int state;
	private long stateTime;
	
	/**
	 * The strike this fighter is making. Its changed flag marks a strike that has not yet been
	 * tested against the opponent.
	 */
	private final Effect moves = new Effect();
	/**
	 * Stance flag. true is the guard stance, which blocks permanent strikes; false is the other
	 * stance, which blocks temporary ones (see tryAttack).
	 */
	private boolean guarding;
	
	/**
	 * hitCount and missCount rise on each knockdown (setState 24). hitCount then raises
	 * damage-based thresholds and lowers maxStamina. streak counts landed type 12/13 strikes.
	 */
	private byte hitCount;
	private byte missCount;
	private byte streak;
	
	private Fighter opponent;
	private UpdateLoop listener;
	
	private World world;
	private Group root;
	private Group partsGroup;
	private AnimController anim;
	
	/**
	 * AI plan. aiMode 0..4 is chosen by updateAi, and subState steps within a mode.
	 * pendingDodge/pendingGrapple hold the two-step plans of think case 6. chasing with
	 * attackCount runs a burst of strikes. regrouping is set when a counter from state 59
	 * succeeds.
	 */
	private byte aiMode;
	private byte subState;
	private boolean pendingDodge;
	private boolean pendingGrapple;
	private boolean chasing;
	private boolean regrouping;
	private int attackCount;
	private int dodgeLimit;
	private int decisionTimer;
	private int nextActionTime;
	private int thinkTimer;
	private boolean canDecide;

	private boolean effectsOn;
	private boolean attacking;
	private boolean defending;
	private boolean stunned;
	private boolean pressing;
	private boolean turning;
	private int retreatTimer;
	private boolean aiEnabled;
	private boolean started;
	private short dodgeRange;
	private boolean finishing;
	
	/**
	 * Six rows by three columns per move kind. Column 0 counts this fighter's strikes that landed,
	 * column 1 its attempts (tryMove), and column 2 the damage it took from incoming strikes of
	 * that kind. recentTally gets the same additions but clearRecentTally can zero it alone.
	 */
	private int tally[][] = new int[6][3];
	private int recentTally[][] = new int[6][3];
	
	/**
	 * With a source model, builds a private World whose Background clears depth but not color, so
	 * rendering it draws over whatever is already in the frame. The model is duplicated, and its
	 * body and face meshes get a new Appearance holding a new Texture2D over the same image. As a
	 * result, setImage in applySkin changes only this fighter's texture. Without a model, the
	 * scene is left for run().
	 */
	public Fighter(final int id, final Node sourceModel) {
		this.skinIndex = -1;
		
		// At this point world and anim are still null, so reset skips its scene and animation
		// steps.
		this.reset();
		
		final SpriteInfo s = new SpriteInfo();
		// Starts from a default SpriteInfo. Real stats arrive later through applySkin.
		assignStats(this, s);
		
		if (sourceModel != null) {
			this.world = new World();
			final Background background = new Background();
			
			background.setColorClearEnable(false);
			background.setDepthClearEnable(true);
			
			this.world.setBackground(background);
			this.root = (Group) sourceModel.duplicate();
			
			this.world.addChild(this.root);
			// User ID 16 is the group whose children are the skin variants that applySkin switches
			// between. User ID 21 below is the face mesh that shares the new appearance.
			this.partsGroup = (Group) this.root.find(16);
			
			final Mesh mainMesh = (Mesh) this.root.getChild(0);
			final Appearance mainAppearance = mainMesh.getAppearance(0);
			final Appearance newAppearance = new Appearance();
			newAppearance.setMaterial(mainAppearance.getMaterial());
			newAppearance.setCompositingMode(mainAppearance.getCompositingMode());
			newAppearance.setPolygonMode(mainAppearance.getPolygonMode());
			
			final Texture2D originalTexture = mainAppearance.getTexture(0);
			final Texture2D clonedTexture = new Texture2D(originalTexture.getImage());
			clonedTexture.setBlendColor(originalTexture.getBlendColor());
			clonedTexture.setBlending(originalTexture.getBlending());
			clonedTexture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
			clonedTexture.setWrapping(originalTexture.getWrappingS(), originalTexture.getWrappingT());
			
			newAppearance.setTexture(0, clonedTexture);
			final Mesh mesh0 = (Mesh) this.root.getChild(0);
			mesh0.setAppearance(0, newAppearance);
			
			final Mesh faceMesh = (Mesh) this.partsGroup.find(21);
			faceMesh.setAppearance(0, newAppearance);
			
			this.anim = GameView.dataBank.createAnimController(0, this.root);
			
			// Playback speed 80 is the default. setState resets to it on every state entry.
			this.setAnimFrame(80);
			AnimController.setTicksPerFrame(this.anim, 40);
			AnimController.setSequence(this.anim, 0, true, true);
		}
	}
	
	/**
	 * Returns position, facing, timers, flags, combo, AI plan and both tallies to their starting
	 * values, and moves the world back to the origin. Stats, speed, stamina and the strike in
	 * moves are left alone; resetRound rebuilds speed and stamina.
	 */
	public final void reset() {
		this.vec[0] = 0;
		this.vec[1] = 0;
		this.effectsOn = true;
		this.attacking = false;
		this.defending = false;
		this.stunned = false;
		this.pressing = false;
		this.turning = false;
		this.retreatTimer = 0;
		this.finishing = false;
		this.aiEnabled = true;
		this.started = false;
		this.dodgeRange = 80;
		
		this.actionTimer = 0;
		this.stunTimer = -1;
		this.recoverTimer = -1;
		
		this.position[0] = 0;
		this.position[1] = 0;
		this.direction[0] = 0;
		this.direction[1] = 0x10000;
		this.minBounds[0] = -0x0c0000;
		this.minBounds[1] = -0x0c0000;
		this.maxBounds[0] = 0x0c0000;
		this.maxBounds[1] = 0x0c0000;
		this.heading = 0;
		
		this.comboCount = 0;
		this.idleTime = -1;
		this.comboTimer = -1;
		this.state = 0;
		this.stateTime = 0;
		
		this.hitCount = 0;
		this.missCount = 0;

		this.streak = 0;
		this.guarding = true;
		this.subState = 0;
		this.aiMode = 0;
		
		this.pendingDodge = false;
		this.pendingGrapple = false;
		this.chasing = false;
		this.regrouping = false;
		this.attackCount = 0;
		this.dodgeLimit = 0;
		this.decisionTimer = 0;
		this.nextActionTime = 0;
		this.thinkTimer = 0;
		this.canDecide = true;
		
		for (int n = 5; n >= 0; n--) {
			for (int m = 2; m >= 0; m--) {
				this.tally[n][m] = 0;
				this.recentTally[n][m] = 0;
			}
		}
		
		if (this.world != null) {
			this.world.setTranslation(0.0F, 0.0F, 0.0F);
			this.world.setRenderingEnable(true);
		}
		if (this.anim != null) {
			AnimController.setSpeed(this.anim, 80);
		}
	}
	
	/**
	 * Compresses five stats into 15..100 with x → 15 + 85x/100 (0 → 15, 50 → 57, 100 → 100), then
	 * derives speed, stamina and drag from the new values. Each call remaps the already remapped
	 * values again, for example 50 → 57 → 63.
	 */
	public final void applyDifficulty() {
		this.stats.flags = 15 + (85 * this.stats.flags / 100);
		this.stats.width = (short) (15 + (85 * this.stats.width / 100));
		this.stats.height = (short) (15 + (85 * this.stats.height / 100));
		this.stats.originY = (short) (15 + (85 * this.stats.originY / 100));
		this.stats.originX = (short) (15 + (85 * this.stats.originX / 100));
		
		this.speed = this.stats.flags << 16;
		this.maxSpeed = this.stats.flags << 16;
		
		// Example: width 57 gives 50 + 570 = 620 stamina.
		this.baseStamina = 50 + (this.stats.width * 10);
		this.stamina = this.baseStamina;
		this.maxStamina = this.baseStamina;
		
		this.drag = FixedMath.mul(this.speed, 13107);
		
		// pivotY is the base of the random delay before updateAi toggles stance, so adding 1000
		// delays those toggles by a second.
		if (!this.effectsOn && GameView.getInstance().isBusy()) {
			this.stats.pivotY += 1000;
		}
	}
	
	private static void assignStats(final Fighter fighter, final SpriteInfo source) {
		fighter.stats = source.copy();
	}
	
	/**
	 * Loads the World from the skin resource's first object when none exists, adds a background
	 * and takes its first child as root. It then hides every skin part until applySkin shows one,
	 * creates the AnimController if missing, and enters state 0. If the load yields no World and
	 * root is still null, the scene steps are skipped; setState(0) still runs and tolerates a null
	 * anim.
	 */
	public final synchronized void run() {
		final short skinResId = GameView.dataBank.getModelId(0);
		
		if (this.world == null) {
			final Object[] loadedResources = GameView.resources.loadObjects(skinResId);
			this.world = (World) loadedResources[0];
			
			if (this.world != null) {
				GameView.createBackground((World)this.world, true, false);
				this.root = (Group) this.world.getChild(0);
			}
		}
		
		if (this.root != null) {
			this.partsGroup = (Group) this.root.find(16);
			
			for (int i = 0; i < this.partsGroup.getChildCount(); i++) {
				this.partsGroup.getChild(i).setRenderingEnable(false);
			}
			
			if (this.anim == null) {
				this.anim = GameView.dataBank.createAnimController(0, this.root);
			}
			
			this.setAnimFrame(80);
			AnimController.setTicksPerFrame(this.anim, 40);
			AnimController.setSequence(this.anim, 0, true, true);
		}
		
		this.setState(0);
	}
	
	/**
	 * Shows only the skin part whose user ID matches the skin resource. It rebuilds the body
	 * texture only when one of the four palette indices differs from the current stats. The
	 * comparison must come before assignStats at the end, which installs the passed record; in the
	 * other order every index would compare equal and the rebuild would never run. root and
	 * partsGroup must already exist.
	 */
	public final void applySkin(final int skinId, final SpriteInfo stats) {
		this.skinIndex = skinId;
		final short skinResId = GameView.dataBank.getSkinId(this.skinIndex);
		
		for (int i = 0; i < this.partsGroup.getChildCount(); i++) {
			final Node child = this.partsGroup.getChild(i);
			child.setRenderingEnable(false);
			
			if (child.getUserID() == skinResId) {
				child.setRenderingEnable(true);
			}
		}
		
		if (stats.paletteIndex != this.stats.paletteIndex 
				|| stats.colorIndex != this.stats.colorIndex 
				|| stats.groupIndex != this.stats.groupIndex 
				|| stats.layer != this.stats.layer) {
			// Each index selects a resource id from a FrameDataLoader table. An index beyond a
			// table throws ArrayIndexOutOfBoundsException before any texture work.
			final short palResId = FrameDataLoader.primaryIds[stats.paletteIndex];
			final short fgResId = FrameDataLoader.secondaryIds[stats.colorIndex];
			final short bgResId = FrameDataLoader.tertiaryIds[stats.groupIndex];
			final short lightResId = FrameDataLoader.quaternaryIds[stats.layer];
			
			final Group group = this.root;
			final ResourceLoader res = GameView.resources;
			
			// Compose the body texture from a base image and three overlays
			final InputStream baseStream = res.openStream(1080);
			// Each layer is a TextureBuilder over an image stream with its own palette. The three
			// overlays are blitted onto the base at the fixed offsets (69,100), (46,46) and
			// (30,90), in that order.
			final TextureBuilder baseBuilder = new TextureBuilder(baseStream);
			baseBuilder.loadPalette(res.openStream(palResId));
			
			final InputStream fgStream = res.openStream(1036);
			final TextureBuilder fgBuilder = new TextureBuilder(fgStream);
			fgBuilder.loadPalette(res.openStream(fgResId));
			baseBuilder.blit(fgBuilder, 69, 100, fgBuilder.getWidth(), fgBuilder.getHeight());
			
			final InputStream bgStream = res.openStream(1067);
			final TextureBuilder bgBuilder = new TextureBuilder(bgStream);
			bgBuilder.loadPalette(res.openStream(bgResId));
			baseBuilder.blit(bgBuilder, 46, 46, bgBuilder.getWidth(), bgBuilder.getHeight());
			
			final InputStream lightStream = res.openStream(1003);
			final TextureBuilder lightBuilder = new TextureBuilder(lightStream);
			lightBuilder.loadPalette(res.openStream(lightResId));
			baseBuilder.blit(lightBuilder, 30, 90, lightBuilder.getWidth(), lightBuilder.getHeight());
			
			final Mesh bodyMesh = (Mesh) group.getChild(0);
			final Appearance origAppearance = bodyMesh.getAppearance(0);
			final Texture2D origTexture = origAppearance.getTexture(0);
			
			// The composed image replaces the image of the texture already on mesh 0's first
			// appearance. In the constructor path that texture is this fighter's own clone.
			baseBuilder.build();
			origTexture.setImage(baseBuilder.getImage());
			
			GameView.requestGc(false);
		}
		
		this.root.setRenderingEnable(true);
		this.root.setTranslation(0.0F, 0.0F, 0.0F);
		// Read by isStarted, so callers can tell that a skin has been applied at least once.
		this.started = true;
		
		assignStats(this, stats);
	}
	
	public final void setVisible(final boolean visible) {
		if (this.root != null) {
			this.root.setRenderingEnable(visible);
		}
	}
	
	public final void setAiEnabled(final boolean enabled) {
		this.aiEnabled = enabled;
	}
	
	public final void setOpponent(final Fighter opp) {
		this.opponent = opp;
	}
	
	public final Fighter getOpponent() {
		return this.opponent;
	}
	
	public final void setListener(final UpdateLoop listener) {
		this.listener = listener;
	}
	
	/**
	 * Advances one frame of deltaMs milliseconds. It runs, in order: the timers, stamina recovery
	 * or the stun countdown, the animation, speed regrowth, the branch for the current state, and
	 * finally copying position and heading into the M3G root. State 63 skips everything except
	 * animation and the scene transform. idleTime does not grow while in state 24.
	 */
	public final void update(final long deltaMs) {
		if (this.state == 63) {
			this.stateTime += deltaMs;
			if (this.anim != null) {
				AnimController.update(this.anim, deltaMs);
				
				// Sequences 65/66, entered from state 60, play at dodgeRange speed inside the
				// controller's marked ranges and at 80 outside them.
				if (AnimController.getSequence(this.anim) == 65 || AnimController.getSequence(this.anim) == 66) {
					if (AnimController.isInAnyRange(this.anim)) {
						this.setAnimFrame(this.dodgeRange);
					} else {
						this.setAnimFrame(80);
					}
				}
			}
			
			final int posX = this.position[0];
			final int posY = this.position[1];
			
			if (this.root != null) {
				// 1.5258789E-5F is 1/65536 and turns 16.16 values into floats. The height stays
				// fixed at 0.01.
				this.root.setOrientation(this.heading * 1.5258789E-5F, 0.0F, 1.0F, 0.0F);
				this.root.setTranslation(posX * 1.5258789E-5F, 0.01F, posY * 1.5258789E-5F);
			}
			
			return;
		}
		
		if (this.state != 24) {
			this.idleTime += deltaMs;
		}
		
		// comboTimer is zeroed when a basic strike starts (setState 4/10) or lands. Once 1000 ms
		// pass without either, comboCount drops to 0. Values of 1000 or more stop counting, so the
		// reset happens once.
		if (this.comboTimer < 1000L) {
			this.comboTimer += deltaMs;
			
			if (this.comboTimer >= 1000L) {
				this.comboCount = 0;
			}
		}
		
		if (this.retreatTimer >= 0) {
			this.retreatTimer = (int) (this.retreatTimer - deltaMs);
		}
		
		if (this.cooldown > 0L) {
			this.cooldown -= deltaMs;
		}
		
		this.stateTime += deltaMs;
		
		// Outside a stun and outside danger, stamina rises by baseStamina/50 every 2000 ms in
		// states 0, 1, 20-23 and 55; for example 620/50 gives 12 per tick. In state 55 the timer
		// drains 16 times faster. Otherwise stunTimer counts down and endStun runs once it goes
		// negative, so a fighter in danger with no stun running (stunTimer -1) reaches endStun on
		// the next update.
		if (this.stunTimer < 0 && !this.isInDanger()) {
			if (this.maxStamina > this.stamina && (this.state == 0 || this.state == 1 || this.state == 20 
					|| this.state == 21 || this.state == 23 || this.state == 22 
					|| this.state == 55)) {
				if (this.recoverTimer <= 0) {
					this.stamina += this.baseStamina / 50;
					
					if (this.maxStamina < this.stamina) {
						this.stamina = this.maxStamina;
					}
					
					this.recoverTimer = 2000;
				} else if (this.state == 55) {
					this.recoverTimer = (int) (this.recoverTimer - (deltaMs << 4));
				} else {
					this.recoverTimer = (int) (this.recoverTimer - deltaMs);
				}
			}
		} else {
			this.stunTimer = (int) (this.stunTimer - deltaMs);
			
			if (this.stunTimer < 0) {
				this.endStun();
			}
		}
		
		if (this.anim != null) {
			AnimController.update(this.anim, deltaMs);
		}
		
		// Below the cap, and with no strike pending, speed grows in the listed states by
		// drag*deltaMs/1024 (mul with deltaMs<<6) and is capped at maxSpeed. Example: drag 20.0
		// with deltaMs 32 adds 0.625.
		if (this.speed < this.getSpeedCap() && !this.moves.isChanged()) {
			final int prevSpeed = this.speed;
			
			if (this.state == 0 
				|| this.state == 1 || this.state == 20 
				|| this.state == 21 
				|| this.state == 23 
				|| this.state == 22 
				|| this.state == 2 
				|| this.state == 3 
				|| this.state == 59 
				|| this.state == 60 
				|| this.state == 55) {
				this.speed += FixedMath.mul(this.drag, (int)deltaMs << 6);
			}
			
			if (this.speed >= this.maxSpeed) {
				this.speed = this.maxSpeed;
			}
			
			// When speed rises past 26.0 (0x1A0000), the stance's looping sequence restarts: 0 for
			// state 0, 2 for state 1.
			if (prevSpeed <= 0x1A0000 && this.speed > 0x1A0000) {
				if (this.state == 0) {
					this.setAnim(0, true, true);
				} else if (this.state == 1) {
					this.setAnim(2, true, true);
				}
			}
		}
		
		// In states 25-27 stamina refills at originY*deltaMs/(damage taken + 1), so accumulated
		// damage slows it. Example: originY 50, 20 ms and 199 damage give 1000/200 = 5.
		if (this.opponent != null && isWaiting(this)) {
			final int tallyVal = this.getTally(-1, 6);
			final int staminaGain = (int) (this.stats.originY * deltaMs / (tallyVal + 1));
			this.stamina += staminaGain;
			
			if (this.stamina > this.maxStamina) {
				this.stamina = this.maxStamina;
			}
		}
		
		// Once sequence 45 or 47 (from state 28) finishes, the matching stance loop plays without
		// leaving state 52.
		if (this.state == 52) {
			if (!AnimController.isPlaying(this.anim)) {
				if (this.getAnimState() == 45) {
					this.setAnim(0, false, true);
				} else if (this.getAnimState() == 47) {
					this.setAnim(2, false, true);
				}
			}
		} else if (this.state == 25) {
			if (this.stateTime >= AnimController.getDuration(this.anim)) {
				this.setState(0);
			}
		} else if (this.state == 3 || this.state == 2) {
			// holdGuard keeps pushing apart after a press while the fighters overlap; the state
			// ends with its animation.
			this.holdGuard(deltaMs);
			
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				if (this.isGuarding()) {
					this.setState(0);
				} else {
					this.setState(1);
				}
			}
		} else if (this.state == 4 
				|| this.state == 46 
				|| this.state == 47 
				|| this.state == 10 
				|| this.state == 44 
				|| this.state == 45 
				|| this.state == 28 
				|| this.state == 29) {
			// States of an outgoing strike. While the animation plays, types 7 and 9 lunge forward
			// during range 1. Within the first range, a strike that is in reach and still
			// unresolved is tested once against the opponent; clearChanged afterwards keeps it
			// from being tested again. After the animation stops, a basic strike adds to the
			// combo, the force is paid and the fighter returns to its stance.
			if (this.anim != null && AnimController.isPlaying(this.anim)) {
				if (AnimController.isInRange(this.anim, 1) 
						&& (this.moves.getType() == 7 || this.moves.getType() == 9)) {
					this.move(835L * deltaMs);
				}
				
				if (this.isInRange(this.moves.getType())) {
					if (this.moves.isChanged() && AnimController.isInRange(this.anim, 0)) {
						// tryAttack returns false when the strike landed. On a landing the force
						// is halved before it is paid, the hit goes into column 0 of the matching
						// row, maxSpeed loses force/32 and speed loses the halved force. Example:
						// force 8.0 becomes 4.0, maxSpeed drops 0.125 and speed drops 4.0.
						if (!this.opponent.tryAttack(this.moves)) {
							// The opponent took the hit
							this.comboTimer = 0L;
							
							if (this.moves.getType() == 0) {
								this.force >>= 1;
								
								if (this.comboCount < 2) {
									this.addTally(0, 0, 1);
								} else {
									this.addTally(1, 0, 1);
								}
							} else if (this.moves.getType() == 1) {
								this.force >>= 1;
								
								if (this.comboCount < 2) {
									this.addTally(3, 0, 1);
								} else {
									this.addTally(4, 0, 1);
								}
							} else if (this.moves.getType() == 6) {
								this.force >>= 1;
								this.addTally(1, 0, 1);
							} else if (this.moves.getType() == 7) {
								this.force >>= 1;
								this.addTally(2, 0, 1);
							} else if (this.moves.getType() == 8) {
								this.force >>= 1;
								this.addTally(4, 0, 1);
							} else if (this.moves.getType() == 9) {
								this.force >>= 1;
								this.addTally(5, 0, 1);
							} else if (this.moves.getType() == 12 || this.moves.getType() == 13) {
								this.streak++;
							}
							
							this.reduceSpeed(this.force >> 5);
							this.speed -= this.force;
							
							if (this.speed <= 0) {
								this.speed = 0;
							}
							
							this.force = 0;
						} else {
							// The strike was blocked or ignored. Types 6/8 and 7/9 stretch the
							// animation to its current progress plus 1200 or 1800 ms, and the full
							// force is paid while maxSpeed loses only force/64.
							if (this.isMoving()) {
								if (this.moves.getType() == 8 || this.moves.getType() == 6) {
									this.setCooldown(AnimController.getProgress(this.anim) + 1200L);
								} else if (this.moves.getType() == 7 || this.moves.getType() == 9) {
									this.setCooldown(AnimController.getProgress(this.anim) + 1800L);
								}
							}
							
							if (this.force > 0) {
								this.reduceSpeed(this.force >> 6);
								this.speed -= this.force;
								
								if (this.speed <= 0) {
									this.speed = 0;
								}
								
								this.force = 0;
							}
						}
						
						this.moves.setLevel(this.comboCount);
						this.moves.clearChanged();
					}
				} else if (AnimController.isAfterEnd(this.anim, 0) && this.force > 0) {
					if (this.isMoving()) {
						if (this.moves.getType() == 8 || this.moves.getType() == 6) {
							this.setCooldown(AnimController.getProgress(this.anim) + 1100L);
						} else if (this.moves.getType() == 7 || this.moves.getType() == 9) {
							this.setCooldown(AnimController.getProgress(this.anim) + 1600L);
						}
					}
					
					if (this.force > 0) {
						this.reduceSpeed(this.force >> 5);
					}
					
					this.speed -= this.force;
					
					if (this.speed <= 0) {
						this.speed = 0;
					}
					
					this.force = 0;
					this.moves.clearChanged();
				}
			} else if (this.moves != null) {
				if (this.moves.getType() == 0 || this.moves.getType() == 1) {
					this.comboCount++;
				}
				
				this.speed -= this.force;
				if (this.speed <= 0) {
					this.speed = 0;
				}
				
				this.force = 0;
				
				if (this.guarding) {
					this.setState(0);
				} else {
					this.setState(1);
				}
				
				this.moves.clearChanged();
			}
		} else if (this.state == 16 
				|| this.state == 18 
				|| this.state == 39 
				|| this.state == 17 
				|| this.state == 19 
				|| this.state == 38) {
			// States 38/39 slide backward at half walking speed (524*deltaMs >> 1); states 16-19
			// only keep the press separation. Once the animation ends, the stun flag clears and
			// the stance decides between states 1 and 0.
			if (this.state == 39 || this.state == 38) {
				this.move(-(524L * deltaMs >> 1));
			} else {
				this.holdGuard(deltaMs);
			}
			
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				this.stunned = false;
				
				if (this.isRetreating()) {
					this.setState(1);
				} else {
					this.setState(0);
				}
			}
		} else if (this.state == 20) {
			// Walks forward at 524*deltaMs (about 0.4 units for 50 ms) until the two are within
			// their summed radii or attacking is cleared, then returns to the stance state.
			if (this.attacking) {
				this.move(524L * deltaMs);
			}
			
			if (this.isClose()) {
				this.attacking = false;
			}
			
			if (!this.attacking) {
				this.setState(0);
			}
		} else if (this.state == 21) {
			if (this.attacking) {
				this.move(524L * deltaMs);
			}
			
			if (this.isClose()) {
				this.attacking = false;
			}
			
			if (!this.attacking) {
				this.setState(1);
			}
		} else if (this.state == 23) {
			// Walks backward until any bound is reached or defending is cleared by the AI, then
			// returns to the stance state.
			if (this.defending) {
				this.move(-524L * deltaMs);
			}
			
			if (this.isCornered()) {
				this.defending = false;
			}
			
			if (!this.defending) {
				this.setState(0);
			}
		} else if (this.state == 22) {
			if (this.defending) {
				this.move(-524L * deltaMs);
			}
			
			if (this.isCornered()) {
				this.defending = false;
			}
			
			if (!this.defending) {
				this.setState(1);
			}
		} else if (this.state == 24) {
			// The finishing flag, cleared in setState(24), lets the sound and vibration fire once
			// while the animation is inside its first range.
			if (this.isPlaying(0) && !this.finishing) {
				if (this.effectsOn) {
					GameView.getInstance().vibrate();
				}
				
				GameView.sounds.play(1043);
				this.finishing = true;
			}
		} else if (this.state == 53) {
			// Press approach. During the first range it advances while farther than 2.4 (157286),
			// then steps back by half of any overlap below 2.4. In range 1 a free opponent within
			// 2.4 goes to 54 and turns to face; after range 1 a still-free opponent sends this
			// fighter to 58. If the animation stops with the opponent engaged, sequence 52 plays.
			if (this.anim != null && AnimController.isPlaying(this.anim)) {
				if (this.anim != null && AnimController.isInRange(this.anim, 0)
						&& this.distanceSquaredTo(this.opponent) > FixedMath.mul(157286, 157286)) {
					this.move(524L * deltaMs);
					
					final int dist = 157286 - this.distanceTo(this.opponent);
					
					if (dist > 0) {
						this.position[0] -= FixedMath.mul(dist >> 1, this.direction[0]);
						this.position[1] -= FixedMath.mul(dist >> 1, this.direction[1]);
					}
				}
				
				if (this.anim != null && AnimController.isInRange(this.anim, 1)) {
					if (!this.opponent.isInCombat() && this.distanceSquaredTo(this.opponent) <= FixedMath.mul(157286, 157286)) {
						this.opponent.setState(54);
						this.opponent.moveToTarget();
					}
				} else if (this.anim != null && AnimController.isAfterEnd(this.anim, 1)) {
					if (!this.opponent.isInCombat()) {
						this.setState(58);
					}
				}
			} else {
				if (this.opponent.isInCombat()) {
					if (this.isInDanger()) {
						this.endStun();
					}
					
					if (this.anim != null) {
						AnimController.setSequence(this.anim, 52, true, false);
					}
				}
			}
		} else if (this.state == 54) {
			// Hands control back to the presser. Its setState(55) in turn puts this fighter into
			// 56.
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				this.opponent.setState(55);
			}
		} else if (this.state == 55) {
			// The presser keeps walking in while holding at least 2.4 of separation, pushing the
			// opponent back until the opponent reaches a bound. Both fighters then go to 57 when
			// the press condition holds.
			this.decideApproach();
			this.move(524L * deltaMs);
			
			int dist = 157286 - this.distanceTo(this.opponent);
			
			if (dist > 0) {
				this.position[0] -= FixedMath.mul(dist, this.direction[0]);
				this.position[1] -= FixedMath.mul(dist, this.direction[1]);
			}
			
			if (this.opponent.isCornered()) {
				this.attacking = false;
			}
			
			if (this.isPressing() && (!this.attacking || this.stateTime > 1000L)) {
				this.setState(57);
				this.opponent.setState(57);
			}
		} else if (this.state == 56) {
			// Counterpart of 55: backs away while the same 2.4 separation is enforced, and stops
			// backing at a bound.
			this.defending = true;
			this.move(-524L * deltaMs);
			final int dist = 157286 - this.distanceTo(this.opponent);
			
			if (dist > 0) {
				this.position[0] -= FixedMath.mul(dist, this.direction[0]);
				this.position[1] -= FixedMath.mul(dist, this.direction[1]);
			}
			
			if (this.isCornered()) {
				this.defending = false;
			}
			
			if (this.isPressing() && (!this.defending || this.stateTime > 1000L)) {
				this.setState(57);
				this.opponent.setState(57);
			}
		} else if (this.state == 58) {
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				this.setState(0);
			}
		} else if (this.state == 57) {
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				this.pressing = false;
				
				if (this.isGuarding()) {
					this.setState(0);
				} else {
					this.setState(1);
				}
			} else if (this.anim != null && AnimController.isInAnyRange(this.anim)) {
				this.move(-524L * deltaMs);
			}
		} else if (this.state == 40 || this.state == 42) {
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				if (this.moves.getType() == 8) {
					this.setState(46);
				} else if (this.moves.getType() == 6) {
					this.setState(44);
				} else if (this.moves.getType() == 7) {
					this.setState(43);
				} else if (this.moves.getType() == 9) {
					this.setState(41);
				} else if (this.moves.isTemporary()) {
					this.setState(41);
				} else {
					this.setState(43);
				}
			}
		} else if (this.state == 41 || this.state == 43) {
			// Leaves only when the animation has stopped while the strike is still unresolved, or
			// when there is no controller at all.
			if (this.anim == null || !AnimController.isPlaying(this.anim) && this.moves.isChanged()) {
				if (this.moves.isTemporary()) {
					this.setState(47);
				} else {
					this.setState(45);
				}
			}
		} else if (this.state == 48 || this.state == 49) {
			// States 48 and 49 hold stamina at its maximum every frame.
			this.restoreStamina();
		} else if (this.state == 59 || this.state == 60) {
			this.holdGuard(deltaMs);
			
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				if (this.guarding) {
					this.setState(0);
				} else {
					this.setState(1);
				}
			}
		} else if (this.state == 61) {
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				if (this.guarding) {
					this.setState(0);
				} else {
					this.setState(1);
				}
			} else {
				if (AnimController.isInAnyRange(this.anim)) {
					this.setAnimFrame(this.dodgeRange);
				} else {
					this.setAnimFrame(80);
				}
			}
		} else if (this.state == 62) {
			// After this state's animation the fighter gets full speed and a 5000 ms cooldown
			// before returning to a stance.
			if (this.anim == null || !AnimController.isPlaying(this.anim)) {
				this.startCooldown();
				
				if (this.isRetreating()) {
					this.setState(1);
				} else {
					this.setState(0);
				}
			}
		}
		
		int finalX = this.position[0];
		int finalY = this.position[1];
		
		if (this.root != null) {
			this.root.setOrientation(this.heading * 1.5258789E-5F, 0.0F, 1.0F, 0.0F);
			this.root.setTranslation(finalX * 1.5258789E-5F, 0.01F, finalY * 1.5258789E-5F);
		}
	}

	public final boolean isAnimDone() {
		return AnimController.isPlaying(this.anim);
	}
	
	public final boolean isPlaying(final int sequence) {
		return AnimController.isInRange(this.anim, 0);
	}

	public final void enableEffects() {
		this.effectsOn = true;
	}
	
	public final void disableEffects() {
		this.effectsOn = false;
	}
	
	/**
	 * turning is set on entering state 53. While it is set and the fighters still overlap, this
	 * steps back at 835*deltaMs per frame; once they are apart it clears turning, so later calls
	 * do nothing until the next press.
	 */
	private final void holdGuard(final long deltaMs) {
		if (this.isClose() && this.turning) {
			this.move(-835L * deltaMs);
			return;
		}
		
		this.turning = false;
	}
	
	public final Group getRoot() {
		return this.root;
	}
	
	/**
	 * An M3G node has one parent, so root is taken out of the world before another group can adopt
	 * it. attachRoot likewise removes it from its current parent, which the cast assumes is a
	 * World.
	 */
	public final Group detachRoot() {
		if (this.root != null && this.root.getParent() == this.world) {
			this.world.removeChild(this.root);
		}
		
		return this.root;
	}
	
	public final void attachRoot() {
		if (this.root != null && this.root.getParent() != this.world) {
			if (this.root.getParent() != null) {
				((World)this.root.getParent()).removeChild(this.root);
			}
			
			this.world.addChild(this.root);
		}
	}
	
	public final Effect getMoves() {
		return this.moves;
	}
	
	/**
	 * Copies the lifetime tally into a caller-supplied 6×3 array; recentTally is not copied.
	 */
	public final void getTallies(final int[][] target) {
		for (int i = 5; i >= 0; i--) {
			for (int j = 2; j >= 0; j--) {
				target[i][j] = this.tally[i][j];
			}
		}
	}

	public final long getAnimDuration() {
		return AnimController.getDuration(this.anim);
	}
	
	/**
	 * Starts a 16-second stun. An opponent in danger has its own stun ended, and the opponent gets
	 * full speed with a 5000 ms cooldown.
	 */
	private void startStun() {
		this.cooldown = 0L;
		this.stunTimer = 16000;
		
		if (this.opponent.isInDanger()) {
			this.opponent.endStun();
		}
		
		this.opponent.startCooldown();
	}
	
	private final void startCooldown() {
		this.cooldown = 5000L;
		this.speed = this.maxSpeed;
	}
	
	/**
	 * Ends the stun and refills low stamina to half the maximum: with maxStamina 620, stamina 40
	 * becomes 310.
	 */
	private void endStun() {
		this.stunTimer = -1;
		this.startCooldown();
		
		if (this.stamina <= 50) {
			this.stamina = this.maxStamina >> 1;
		}
	}
	
	public final boolean isStumbled() {
		return this.stunned;
	}
	
	/**
	 * States 24-27 are excluded, so stamina in 1..50 does not trigger stun handling or slowed
	 * movement there.
	 */
	public final boolean isInDanger() {
		return this.stamina <= 50 && this.stamina > 0 
				&& this.state != 26 
				&& this.state != 27 
				&& this.state != 25 
				&& this.state != 24;
	}
	
	public final boolean isInCombat() {
		return this.state == 55 
				|| this.state == 56 
				|| this.state == 54 
				|| this.state == 57;
	}
	
	public final boolean hasCooldown() {
		return this.cooldown > 0L;
	}
	
	private boolean isPressing() {
		return this.pressing && this.isInCombat();
	}
	
	/**
	 * Sets the controller's duration to the value passed, which update computes as current
	 * progress plus a fixed extra.
	 */
	private void setCooldown(final long cooldownTime) {
		AnimController.setDuration(this.anim, cooldownTime);
	}
	
	private void setAnimFrame(final int speed) {
		if (this.anim != null) {
			AnimController.setSpeed(this.anim, speed);
		}
	}
	
	public final long getAnimTimer() {
		return this.anim != null ? AnimController.getProgress(this.anim) : 0L;
	}
	
	public final void setAnimSpan(final long timer) {
		if (this.anim != null) {
			AnimController.seek(this.anim, timer);
		}
	}
	
	public final int getAnimState() {
		return this.anim != null ? AnimController.getSequence(this.anim) : -1;
	}
	
	public final boolean isAnimFinished() {
		return this.anim != null ? AnimController.isLooping(this.anim) : false;
	}
	
	/**
	 * Scales the playback speed of walking and strike sequences with speed. For the first group,
	 * base is 44% of originX: with originX 100 the rate is 64 + 44*speed/cap, so 108 at full speed
	 * and 86 at half, and (64 + 11) >> 1 = 37 in danger. The second group starts at 40 with base
	 * 60%, reaching 100 at full speed.
	 */
	private final void updateAnimRate() {
		if (this.anim == null) {
			return;
		}
		
		switch (AnimController.getSequence(this.anim)) {
		case 1:
		case 3:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 32:
		case 33:
		case 36:
		case 37: {
			final long base = 44 * this.stats.originX / 100;
			long rate;
			
			if (this.isInDanger()) {
				rate = 64L + (base >> 2) >> 1;
			} else {
				rate = 64L + base * this.speed / this.getSpeedCap();
			}
			
			this.setAnimFrame((int)rate);
			return;
		}
		case 30:
		case 31:
		case 34:
		case 35: {
			final long base = 60 * this.stats.originX / 100;
			long rate;
			
			if (this.isInDanger()) {
				rate = 64L + (base >> 2) >> 1;
			} else {
				rate = 40 + (int) (base * this.speed / this.getSpeedCap());
			}
			
			this.setAnimFrame((int)rate);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Sequences 49-50, 59-60 and 65-70 run at 128; the walking and strike sequences get
	 * updateAnimRate's speed-scaled rate; all others get 80.
	 */
	public final void setAnim(final int state, final boolean restart, final boolean reverse) {
		AnimController.setSequence(this.anim, state, restart, reverse);
		
		switch (state) {
		case 49:
		case 67:
		case 68:
		case 69:
		case 70:
		case 50:
		case 59:
		case 60:
		case 65:
		case 66:
			this.setAnimFrame(128);
			break;
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 1:
		case 3:
			this.updateAnimRate();
			break;
		default:
			this.setAnimFrame(80);
			break;
		}
	}
	
	public final void clearAnimFlag() {
		AnimController.setPlaying(this.anim, false);
	}
	
	public final short getAttack() {
		return this.stats.height;
	}

	public final int getSpeed() {
		return this.speed;
	}

	public final int getMaxSpeed() {
		return this.maxSpeed;
	}

	/**
	 * The absolute speed ceiling: stats.flags as 16.16, so flags 100 gives 100.0.
	 */
	public final int getSpeedCap() {
		return this.stats.flags << 16;
	}
	
	/**
	 * These three return amounts above the 50-point danger threshold: current, base and maximum
	 * stamina.
	 */
	public final int getStaminaBonus() {
		return this.stamina - 50;
	}
	
	public final int getHealthDelta() {
		return this.baseStamina - 50;
	}

	public final int getMoraleDelta() {
		return this.maxStamina - 50;
	}
	
	public final int getRadius() {
		return this.stats.dataOffset;
	}
	
	public final void resetCombo() {
		this.comboCount = 0;
	}
	
	/**
	 * Sets the combo to 3, so the next basic strike picks sequence 19 or 22 and triples its
	 * duration growth (×1.5 three times).
	 */
	public final void forceCombo(final int comboLevel) {
		this.comboCount = 3;
	}
	
	public final byte getComboCount() {
		return this.comboCount;
	}
	
	public final int getState() {
		return this.state;
	}
	
	/**
	 * A move index 0..5 reads one row: stat 0 hits, 1 attempts, 2 damage taken, 3 misses (attempts
	 * - hits), and 4 and 5 hit and miss percentages, which are 0 when there are no attempts. Any
	 * other index sums all rows: 6 total damage taken, 7 attempts, 8 hits, 9 hits/attempts.
	 * Unknown stat codes give -1.
	 */
	public final int getTally(final int move, final int stat) {
		if (move < 0 || move >= 6) {
			switch (stat) {
			case 6: {
				int succ = 0;
				
				for (int i = 5; i >= 0; i--) {
					succ += this.tally[i][2];
				}
				
				return succ;
			}
			case 7: {
				int attempt = 0;
				
				for (int i = 5; i >= 0; i--) {
					attempt += this.tally[i][1];
				}
				
				return attempt;
			}
			case 8: {
				int hit = 0;
				
				for (int i = 5; i >= 0; i--) {
					hit += this.tally[i][0];
				}
				
				return hit;
			}
			case 9: {
				int attempt = 0;
				
				for (int i = 5; i >= 0; i--) {
					attempt += this.tally[i][1];
				}
				
				if (attempt <= 0) {
					return 0;
				}
				
				int hit = 0;
				
				for (int i = 5; i >= 0; i--) {
					hit += this.tally[i][0];
				}
				
				// Integer division, so this is 0 unless hits reach attempts; for example 3 hits
				// over 5 attempts gives 0.
				return hit / attempt;
			}
			default:
				return -1;
			}
		} else {
			final int attempt1 = this.tally[move][1];
			final int hit = this.tally[move][0];
			final int attempt2 = this.tally[move][2];
			
			switch (stat) {
			case 0:
				return hit;
			case 1:
				return attempt1;
			case 2:
				return attempt2;
			case 3:
				return attempt1 - hit;
			case 4:
				if (attempt1 == 0) {
					return 0;
				}
				
				return hit * 100 / attempt1;
			case 5:
				if (attempt1 == 0) {
					return 0;
				}
				
				return (attempt1 - hit) * 100 / attempt1;
			default:
				return -1;
			}
		}
	}
	
	/**
	 * Same layout and stat codes as getTally, read from recentTally, which clearRecentTally zeroes
	 * between uses.
	 */
	public final int getRecentTally(final int move, final int stat) {
		if (move < 0 || move >= 6) {
			switch (stat) {
			case 6: {
				int totalDamage = 0;
				
				for (int i = 5; i >= 0; i--) {
					totalDamage += this.recentTally[i][2];
				}
				
				return totalDamage;
			}
			case 7: {
				int totalMisses = 0;
				
				for (int i = 5; i >= 0; i--) {
					totalMisses += this.recentTally[i][1];
				}
				
				return totalMisses;
			}
			case 8: {
				int totalHits = 0;
				
				for (int i = 5; i >= 0; i--) {
					totalHits += this.recentTally[i][0];
				}
				
				return totalHits;
			}
			case 9: {
				int totalMisses = 0;
				
				for (int i = 5; i >= 0; i--) {
					totalMisses += this.recentTally[i][1];
				}
				
				if (totalMisses <= 0) {
					return 0;
				}
				
				int totalHits = 0;
				
				for (int i = 5; i >= 0; i--) {
					totalHits += this.recentTally[i][0];
				}
				
				return totalHits / totalMisses;
			}
			default:
				return -1;
			}
		} else {
			final int hits = this.recentTally[move][1];
			final int total = this.recentTally[move][0];
			final int age = this.recentTally[move][2];
			
			switch (stat) {
			case 0:
				return total;
			case 1:
				return hits;
			case 2:
				return age;
			case 3:
				return hits - total;
			case 4:
				if (hits == 0) {
					return 0;
				}
				
				return total * 100 / hits;
			case 5:
				if (hits == 0) {
					return 0;
				}
				
				return (hits - total) * 100 / hits;
			default:
				return -1;
			}
		}
	}
	
	/**
	 * Every addition lands in both tables, so the lifetime and recent counts differ only by what
	 * clearRecentTally has removed.
	 */
	private void addTally(final int idx, final int type, final int val) {
		if (idx >= 0 || idx < 6) {
			if (type >= 0 || type < 3) {
				this.tally[idx][type] += val;
				this.recentTally[idx][type] += val;
			}
		}
	}
	
	public final void clearRecentTally() {
		for (int i = 5; i >= 0; i--) {
			for (int j = 2; j >= 0; j--) {
				this.recentTally[i][j] = 0;
			}
		}
	}
	
	public final byte getHitCount() {
		return this.hitCount;
	}
	
	public final byte getMissCount() {
		return this.missCount;
	}
	
	public final byte getStreak() {
		return this.streak;
	}
	
	/**
	 * heading is degrees as 16.16. Multiplying by 1144 (π/180 in 16.16) gives radians for sin/cos,
	 * so 90.0 yields direction (1.0, 0). root must exist.
	 */
	public final void setHeading(final int heading) {
		final int adjustedHeading = FixedMath.mul(heading, 1144);
		
		this.heading = heading;
		this.direction[0] = (int)(Math.sin(adjustedHeading / 65536.0F) * 65536.0);
		this.direction[1] = (int)(Math.cos(adjustedHeading / 65536.0F) * 65536.0);
		
		this.root.setOrientation(this.heading * 1.5258789E-5F, 0.0F, 1.0F, 0.0F);
	}
	
	/**
	 * Normalises (x,y) with 2^32/length, which is 1/length in 16.16. It then recovers the angle
	 * from the y component with a five-term series, takes the sign from x, and multiplies by
	 * 3754936 (180/π in 16.16) to get degrees. Example: y/length 0.5 gives about 1.0475 rad, so
	 * heading ≈ 60.0. The root orientation is not touched until update runs.
	 */
	public final void setDirectionTo(final int x, final int y) {
		final int[] dir = { x, y };
		
		// Normalize vector
		final int scale = (int)(4294967296L / FixedMath.sqrt(FixedMath.mul(x, x) + FixedMath.mul(y, y)));
		dir[0] = FixedMath.mul(dir[0], scale);
		dir[1] = FixedMath.mul(dir[1], scale);
		
		// Series approximation of acos
		final float cosine = dir[1] / 65536.0F;
		final float halfPi = 1.5707964F;
		final float cosineSq = cosine * cosine;
		float power = cosine * cosineSq;
		float angle = halfPi - cosine - 0.16666667F * power;
		power = power * cosineSq;
		angle = angle - 0.075F * power;
		power = power * cosineSq;
		angle = angle - 0.04464286F * power;
		power = power * cosineSq;
		
		int fixedAngle = (int)((angle - 0.030381944F * power - 0.022372158F * (power * cosineSq)) * 65536.0F);
		if (dir[0] < 0) {
			fixedAngle = -fixedAngle;
		}
		
		this.heading = FixedMath.mul(fixedAngle, 3754936);
		this.direction[0] = dir[0];
		this.direction[1] = dir[1];
	}
	
	public final void getDirection(final int[] out) {
		out[0] = this.direction[0];
		out[1] = this.direction[1];
	}
	
	/**
	 * Unlike move, this does not clamp to the arena bounds and immediately updates the scene
	 * transform; root must exist.
	 */
	public final void setPosition(final int x, final int y) {
		this.position[0] = x;
		this.position[1] = y;
		this.root.setTranslation(x * 1.5258789E-5F, 0.01F, y * 1.5258789E-5F);
	}
	
	public final void getPosition(final int[] out) {
		out[0] = this.position[0];
		out[1] = this.position[1];
	}
	
	public final int getX() {
		return this.position[0];
	}
	
	public final int getY() {
		return this.position[1];
	}
	
	public final boolean isEffectsOn() {
		return this.effectsOn;
	}
	
	public final boolean isIdle() {
		return this.state == 24 || isWaiting(this);
	}
	
	/**
	 * States 25-27, the ones updateAimPhase steps between.
	 */
	public static final boolean isWaiting(final Fighter f) {
		return f.state == 26 || f.state == 27 || f.state == 25;
	}
	
	public final boolean isAttackPending() {
		return this.state == 40 || this.state == 41 
				|| this.state == 42 || this.state == 43;
	}
	
	public final boolean isSideAttack() {
		return this.state == 41 || this.state == 43;
	}
	
	public final boolean isBlocked() {
		return this.isSideAttack() && !AnimController.isPlaying(this.anim);
	}
	
	/**
	 * True while a strike is unresolved or the state is one of the strike states that update
	 * resolves.
	 */
	public final boolean isMoving() {
		return this.moves.isChanged() || this.state == 4 
				|| this.state == 46 
				|| this.state == 47 
				|| this.state == 10 
				|| this.state == 44 
				|| this.state == 45 
				|| this.state == 29 
				|| this.state == 28;
	}
	
	/**
	 * The two stances are exclusive, but both report false while a strike is under way or in state
	 * 62.
	 */
	public final boolean isGuarding() {
		return this.guarding && !this.isMoving() && this.state != 62;
	}
	
	public final boolean isRetreating() {
		return !this.guarding && !this.isMoving() && this.state != 62;
	}

	/**
	 * Rebuilds speed, drag and stamina from the current stats, without the applyDifficulty remap.
	 * It also clears round counters and both tallies, leaving position and state to reset.
	 */
	public final void resetRound() {
		this.maxSpeed = this.speed = this.getSpeedCap();
		
		this.maxStamina = this.baseStamina = 50 + this.stats.width * 10;
		this.stamina = this.baseStamina;
		
		this.drag = FixedMath.mul(this.speed, 13107);
		this.actionTimer = 0;
		this.streak = 0;
		this.hitCount = 0;
		this.missCount = 0;
		
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 3; j++) {
				this.tally[i][j] = 0;
				this.recentTally[i][j] = 0;
			}
		}
	}

	public final void restoreStamina() {
		this.stamina = this.maxStamina;
	}
	
	/**
	 * Adds 3/32 of maxSpeed and 5/32 of the cap, stopping at the cap. Example: cap 100.0, maxSpeed
	 * 50.0 → 50 + 4.6875 + 15.625 = 70.3125.
	 */
	public final void growMaxSpeed() {
		this.maxSpeed += this.maxSpeed * 3 >> 5;
		this.maxSpeed += this.getSpeedCap() * 5 >> 5;
		
		if (this.maxSpeed > this.getSpeedCap()) {
			this.maxSpeed = this.getSpeedCap();
		}
		
		this.speed = this.maxSpeed;
	}
	
	/**
	 * True when either coordinate touches a bound, which is what move clamps to.
	 */
	public final boolean isCornered() {
		if (this.position[0] <= this.minBounds[0]) {
			return true;
		}
		
		if (this.position[1] <= this.minBounds[1]) {
			return true;
		}
		
		if (this.position[0] >= this.maxBounds[0]) {
			return true;
		}
		
		if (this.position[1] >= this.maxBounds[1]) {
			return true;
		}
		
		return false;
	}
	
	public final void getOffsetToOpponent(final int[] out) {
		out[0] = this.opponent.position[0] - this.position[0];
		out[1] = this.opponent.position[1] - this.position[1];
	}
	
	public final void moveToTarget() {
		this.getOffsetToOpponent(this.vec);
		this.setDirectionTo(this.vec[0], this.vec[1]);
	}
	
	/**
	 * Compares squared 16.16 distances against the square of the two stats.dataOffset radii
	 * summed.
	 */
	private boolean isClose() {
		final int range = this.stats.dataOffset + this.opponent.stats.dataOffset;
		final int rangeCalc = FixedMath.mul(range, range);
		
		return this.distanceSquaredTo(this.opponent) <= rangeCalc;
	}
	
	/**
	 * Steps along direction by a 16.16 distance (negative steps back) and clamps into the arena.
	 * Forward steps are refused while the fighters overlap, unless in combat or pressing. In
	 * danger, outside combat and state 53, the step is cut to 13/16: 26200 becomes 21287.
	 * Afterwards each fighter not in states 24-27 re-aims at the other.
	 */
	public final void move(long distance) {
		if (this.isClose() && distance >= 0L && !this.isInCombat() && !this.pressing) {
			return;
		}
		
		if (distance < 0L) {
			// A backward step also rotates the heading. The step's fraction of -1.0..0 is halved,
			// so the turn shrinks as the step grows (multiplier 1.0..0.5 times 15.0).
			int gap = FixedMath.fractionOf(-65536, 0, (int)distance);
			gap = gap >> 1;
			this.setHeading(this.heading + FixedMath.mul(32768 + gap, 983040));
		}
		
		if (this.isInDanger() && !this.isInCombat() && this.state != 53) {
			long mod = distance * 13L;
			distance = mod >> 4;
		}
		
		this.position[0] += FixedMath.mul((int)distance, this.direction[0]);
		this.position[1] += FixedMath.mul((int)distance, this.direction[1]);
		
		if (this.position[0] < this.minBounds[0]) {
			this.position[0] = this.minBounds[0];
		}
		
		if (this.position[1] < this.minBounds[1]) {
			this.position[1] = this.minBounds[1];
		}
		
		if (this.position[0] > this.maxBounds[0]) {
			this.position[0] = this.maxBounds[0];
		}
		
		if (this.position[1] > this.maxBounds[1]) {
			this.position[1] = this.maxBounds[1];
		}
		
		if (!this.isIdle()) {
			this.moveToTarget();
		}
		
		if (!this.opponent.isIdle()) {
			this.opponent.moveToTarget();
		}
	}

	/**
	 * While farther than the summed radii with retreatTimer run out, or whenever in combat, starts
	 * walking in: state 55 if pressing, 20 in guard stance, 21 otherwise. update ends the walk
	 * once the fighters are close; otherwise only attacking is cleared.
	 */
	public final void decideApproach() {
		if (this.distanceTo(this.opponent) > this.stats.dataOffset + this.opponent.stats.dataOffset && this.retreatTimer <= 0
				|| this.isInCombat()) {
			if (this.isPressing()) {
				this.setState(55);
			} else if (this.isGuarding()) {
				this.setState(20);
			} else {
				this.setState(21);
			}
			
			this.attacking = true;
			return;
		}
		
		this.attacking = false;
	}
	
	public final void setAttacking(final boolean val) {
		this.attacking = val;
	}
	
	/**
	 * Starts backing off (23 in guard stance, 22 otherwise) unless already at a bound or still
	 * inside the 800 ms retreatTimer that think sets.
	 */
	public final void decideRetreat() {
		if (this.isCornered() || this.retreatTimer > 0) {
			this.defending = false;
			return;
		}
		
		if (this.isGuarding()) {
			this.setState(23);
		} else {
			this.setState(22);
		}
		
		this.defending = true;
	}
	
	public final void setDefending(final boolean val) {
		this.defending = val;
	}
	
	/**
	 * Ends a backward walk into the stance it came from: state 23 returns to 0, anything else to
	 * 1.
	 */
	private void resetDefend() {
		this.defending = false;
		
		if (this.state == 23) {
			this.setState(0);
		} else {
			this.setState(1);
		}
	}
	
	/**
	 * Clears stun and cooldown, shows the model and enters state 32.
	 */
	public final void activate() {
		this.stunTimer = -1;
		this.cooldown = 0L;
		this.missCount = 0;
		this.moves.clearChanged();
		this.root.setRenderingEnable(true);
		this.setState(32);
	}
	
	public final void clearState() {
		this.missCount = 0;
		this.streak = 0;
		this.moves.clearChanged();
		this.setState(0);
	}
	
	/**
	 * Faces the opponent and enters 53; update then drives the press through states 54-58.
	 */
	public final void startPress() {
		this.pressing = true;
		this.moveToTarget();
		this.setState(53);
	}
	
	/**
	 * Scales a duration by 0.5 + 0.5*speed/cap: with half speed the factor is 49152 (0.75), so 100
	 * becomes 75.
	 */
	private final int scaleAttack(final int duration) {
		int scale = (int)(((long) this.speed << 15) / this.getSpeedCap() + 32768L);
		return FixedMath.mul(duration, scale);
	}
	
	/**
	 * Accepted only from the stance, walking and wind-up states. With combo set and no cooldown,
	 * force starts at the strike's amount, ×1.5 with effects off or ×0.8 with them on (13107 is
	 * 0.2); otherwise it is 0. Each type then scales its duration by speed, adds a height-based
	 * bonus, records the attempt in column 1 and picks the state that plays it.
	 */
	public final void tryMove(final byte move, final short cdBonus, final boolean combo) {
		if (this.state != 1 && this.state != 0 
				&& this.state != 3 && this.state != 2 
				&& this.state != 40 && this.state != 41 
				&& this.state != 42 && this.state != 43 
				&& this.state != 20 
				&& this.state != 21 
				&& this.state != 23 && this.state != 22) {
			return;
		}
		
		this.pendingDodge = false;
		this.pendingGrapple = false;
		
		this.moves.setType(move);
		
		if (this.comboCount >= 4) {
			this.comboCount = 0;
		}
		
		if (combo && this.cooldown <= 0L) {
			this.force = this.moves.getAmount();
			
			if (!this.effectsOn) {
				this.force = this.force + (this.force >> 1);
			} else {
				this.force -= FixedMath.mul(this.force, 13107);
			}
		} else {
			this.force = 0;
		}
		
		if (this.moves.getType() == 1) {
			// A non-combo basic strike after two or more chained strikes restarts the chain.
			if (!combo && this.comboCount > 1) {
				this.comboCount = 0;
			}
			
			int dur = this.moves.getDuration();
			
			// Each combo step multiplies the duration by 1.5, and the force is multiplied by the
			// count. Example: duration 40 at combo 2 goes 60 then 90, and force 4.0 becomes 8.0.
			if (this.comboCount > 0) {
				for (int i = 0; i < this.comboCount; i++) {
					dur += dur >> 1;
				}
				
				this.force *= this.comboCount;
			}
			
			// The level stored here decides later which tally row a landing fills and whether the
			// defender's flinch sequence is replaced.
			this.moves.setLevel(this.comboCount);
			this.moves.setDuration(this.scaleAttack(dur) + (this.stats.height / 10));
			
			if (this.comboCount < 2) {
				this.addTally(3, 1, 1);
			} else {
				this.addTally(4, 1, 1);
			}
			
			this.setState(4);
		} else if (this.moves.getType() == 0) {
			if (!combo && this.comboCount > 1) {
				this.comboCount = 0;
			}
			
			int dur = this.moves.getDuration();
			
			if (this.comboCount > 0) {
				for (int i = 0; i < this.comboCount; i++) {
					dur += dur >> 1;
				}
				
				this.force *= this.comboCount;
			}
			
			this.moves.setLevel(this.comboCount);
			this.moves.setDuration(this.scaleAttack(dur) + (this.stats.height / 10));
			
			if (this.comboCount < 2) {
				this.addTally(0, 1, 1);
			} else {
				this.addTally(1, 1, 1);
			}
			
			this.setState(10);
		} else if (this.moves.getType() == 6) {
			this.addTally(1, 1, 1);
			
			int finalDuration = this.scaleAttack(this.moves.getDuration()) + (this.stats.height / 4);
			this.moves.setDuration(finalDuration);
			
			// Already in a wind-up (40-43), the strike plays directly; otherwise it starts the
			// wind-up that update later turns into it.
			if (this.isAttackPending()) {
				this.setState(44);
			} else {
				this.setState(42);
			}
		} else if (this.moves.getType() == 7) {
			this.addTally(2, 1, 1);
			
			int finalDuration = this.scaleAttack(this.moves.getDuration()) + this.stats.height;
			this.moves.setDuration(finalDuration);
			
			if (this.isSideAttack()) {
				this.setState(45);
			} else {
				this.setState(42);
			}
		} else if (this.moves.getType() == 8) {
			this.addTally(4, 1, 1);
			
			int finalDuration = this.scaleAttack(this.moves.getDuration()) + (this.stats.height / 4);
			this.moves.setDuration(finalDuration);
			
			if (this.isAttackPending()) {
				this.setState(46);
			} else {
				this.setState(40);
			}
		} else if (this.moves.getType() == 9) {
			this.addTally(5, 1, 1);
			
			int finalDuration = this.scaleAttack(this.moves.getDuration() + this.stats.height);
			this.moves.setDuration(finalDuration);
			
			if (this.isSideAttack()) {
				this.setState(47);
			} else {
				this.setState(40);
			}
		} else if (this.moves.getType() == 10 || this.moves.getType() == 11) {
			final int finalDuration = this.scaleAttack(this.moves.getDuration() + this.stats.height);
			this.moves.setDuration(finalDuration);
			this.setState(28);
		} else if (this.moves.getType() == 12 || this.moves.getType() == 13) {
			final int finalDuration = this.scaleAttack(this.moves.getDuration() + this.stats.height / 4);
			this.moves.setDuration(finalDuration);
			this.force = 0;
			this.setState(29);
		}
	}
	
	/**
	 * Outside states 0 and 1 only the flag changes, and the stance takes effect when the state
	 * next returns to neutral.
	 */
	public final void guard() {
		this.guarding = true;
		
		if (this.state == 1 || this.state == 0) {
			this.setState(0);
		}
	}
	
	public final void unguard() {
		this.guarding = false;
		
		if (this.state == 1 || this.state == 0) {
			this.setState(1);
		}
	}
	
	/**
	 * In state 26, with dodgeLimit at most 8500 or above 12000: elapsed time of 10000 ms, or above
	 * 5000 ms when the limit exceeds 12000, leads to 27. Time past the limit leads to 25;
	 * otherwise stamina is refilled. Limits in 8501..12000 leave the state unchanged here.
	 */
	public final void updateAimPhase(final long deltaMs) {
		if (this.state == 26) {
			if (this.dodgeLimit <= 8500 || this.dodgeLimit > 12000) {
				if (deltaMs >= 10000L || this.dodgeLimit > 12000 && deltaMs > 5000L) {
					this.setState(27);
				} else {
					if (deltaMs > this.dodgeLimit) {
						this.setState(25);
					} else {
						this.restoreStamina();
						
						if (this.stamina > this.maxStamina) {
							this.stamina = this.maxStamina;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0 when distance is not positive, when distance² exceeds radius, or when
	 * (distance*(1+hitCount))² is below radius. Otherwise the base rate is total damage
	 * taken*(hitCount+5)*50/(baseStamina*max(originY,8)). Example: 300 damage, hitCount 1, 620
	 * stamina and originY 50 give 90000/31000 = 2. A base above 50 is first scaled by
	 * (distance+10)²/radius, capped at the base.
	 */
	public final int estimateHitChance(
			final int tag, 
			int distance, 
			final int radius) {
		if (distance <= 0) {
			return 0;
		}
		
		if (distance * distance > radius) {
			return 0;
		}
		
		int weightedDistance = distance + distance * this.hitCount;
		weightedDistance *= weightedDistance;
		
		if (weightedDistance < radius) {
			return 0;
		}
		
		final int weightedTally = this.getTally(-1, 6) * (this.hitCount + 5);
		int divisor = this.baseStamina * (this.stats.originY < 8 ? 8 : this.stats.originY);
		
		if (divisor <= 0) {
			divisor = 1;
		}
		
		distance += 10;
		final int baseRate = weightedTally * 50 / divisor;
		int adjustedRate = baseRate * distance * distance / radius;
		
		if (adjustedRate > baseRate) {
			adjustedRate = baseRate;
		}
		
		if (baseRate > 50) {
			return adjustedRate;
		}
		
		return baseRate;
	}

	/**
	 * Resolves a strike from the opponent and returns false only when it landed; update charges
	 * the attacker accordingly. Fighters in states 24-27 and zero-duration strikes are ignored,
	 * and any exception also counts as not landed. Permanent strikes are blocked in guard stance
	 * and temporary ones in the other stance. A block costs duration*(100-originY)/200 stamina,
	 * while a landing costs the full duration and picks a reaction state.
	 */
	private boolean tryAttack(final Effect incoming) {
		try {
			if (this.isIdle() || isWaiting(this)) {
				return true;
			}
			
			if (incoming.getDuration() == 0) {
				return true;
			}
			
			int specialCode = 0;
			
			if (incoming.getType() == 0 || incoming.getType() == 1) {
				specialCode = 102;
			}
			
			if (this.pressing) {
				this.pressing = false;
			}
			
			if (this.stunned) {
				this.stunned = false;
			}
			
			if (this.chasing) {
				this.chasing = false;
				this.attackCount = 0;
			}
			
			// Counter: a fighter in state 59, within its marked range and in the stance that
			// blocks this strike, takes no damage. It flags regrouping for updateAi's mode 1 and
			// sends the attacker into 61.
			if (this.state == 59 && AnimController.isInAnyRange(this.anim)
					&& (this.isGuarding() && incoming.isPermanent() || this.isRetreating() && incoming.isTemporary())
					&& incoming.getType() != 12 && incoming.getType() != 13) {
				this.regrouping = true;
				this.setState(60);
				this.opponent.setState(61);
				return true;
			}
			
			if (incoming.isPermanent()) {
				if (this.isGuarding() && !this.isMoving() && this.state != 61 && this.state != 59) {
					this.defending = false;
					this.attacking = false;
					
					final int prevStamina = this.stamina;
					// Example: duration 80 and originY 50 cost 80*50/200 = 20 stamina.
					this.applyMoveDamage(incoming, incoming.getDuration() * (100 - this.stats.originY) / 200);
					
					// A block can cost at most the last point while already in danger: the fighter
					// is held at 1. Only a non-basic strike against a fighter already at 0 knocks
					// it down.
					if (this.stamina <= 0 && prevStamina <= 50) {
						if (incoming.getType() == 0 || incoming.getType() == 1 || prevStamina != 0) {
							this.stamina = 1;
						} else {
							this.stunTimer = -1;
							this.listener.spawnEffect(this.position[0], 425984, this.position[1]);
							
							if (this.isCornered()) {
								this.listener.onKnockdown(this.effectsOn, 61);
							} else {
								this.listener.onKnockdown(this.effectsOn, 8);
							}
							
							this.setState(24);
						}
					} else if (this.stamina <= 50 && prevStamina > 50) {
						this.startStun();
						this.stunned = true;
						this.setState(39);
					}
					
					// The block recoil, unless the block knocked it down (24) or into a stun (39).
					if (this.state != 24 && this.state != 39) {
						this.setState(2);
					}
					return true;
				}
				
				if (this.moves.isChanged()) {
					this.moves.clearChanged();
				}
				
				// The strike lands. Any strike this fighter had pending is cancelled, idleTime
				// restarts, and the checks below pick knockdown, stun, knockback or flinch.
				this.idleTime = 0L;
				final int prevStamina = this.stamina;
				this.applyMoveDamage(incoming, incoming.getDuration());
				this.listener.spawnEffect(this.position[0], 425984, this.position[1]);
				
				if (this.stamina <= 0 && prevStamina <= 50) {
					this.stamina = 0;
					this.stunTimer = -1;
					this.listener.spawnEffect(this.position[0], 425984, this.position[1]);
					
					if (this.isCornered()) {
						this.listener.onKnockdown(this.effectsOn, 61);
					} else {
						this.listener.onKnockdown(this.effectsOn, 8);
					}
					
					this.setState(24);
					return false;
				}
				
				if (this.stamina <= 50 && prevStamina > 50) {
					this.listener.spawnEffect(this.position[0] - this.direction[0], 425984, this.position[1] - this.direction[1]);
					this.startStun();
					this.stunned = true;
					this.setState(39);
					return false;
				}
				
				if (incoming.getType() == 7) {
					this.listener.spawnEffect(this.position[0] - this.direction[0], 425984, this.position[1] - this.direction[1]);
					this.setState(39);
					return false;
				}
				
				// Light strikes (duration up to 80, excluding types 6 and 12) cause a flinch:
				// state 18 in the non-guard stance, 16 otherwise. Below level 2 the sequence is
				// swapped for 72 or 71, played at specialCode, which is 102 for basic strikes and
				// 0 for others. A fighter matching neither branch keeps its state.
				if (incoming.getType() != 6 && incoming.getType() != 12 && incoming.getDuration() <= 80) {
					if (this.isRetreating() || this.isMoving() && this.moves.isTemporary()) {
						this.setState(18);
						
						if (incoming.getLevel() < 2) {
							AnimController.setSequence(this.anim, 72, true, false);
							AnimController.setSpeed(this.anim, specialCode);
						}
						
						return false;
					}
					
					if (!this.isGuarding() && (!this.isMoving() || !this.moves.isPermanent()) && this.state != 62) {
						return false;
					}
					
					this.setState(16);
					
					if (incoming.getLevel() < 2) {
						AnimController.setSequence(this.anim, 71, true, false);
						AnimController.setSpeed(this.anim, specialCode);
					}
					
					return false;
				}
				
				if (incoming.getType() == 12) {
					this.startCooldown();
				}
				
				this.setState(39);
				return false;
			}
			
			// A strike neither permanent nor temporary always counts as not landed.
			if (!incoming.isTemporary()) {
				return true;
			}
			
			// Mirror of the permanent block, for the non-guard stance, with a stun still possible
			// on the way down.
			if (this.isRetreating() && !this.isMoving() && this.state != 61 && this.state != 59) {
				this.defending = false;
				this.attacking = false;
				
				final int prevStamina = this.stamina;
				this.applyMoveDamage(incoming, incoming.getDuration() * (100 - this.stats.originY) / 200);
				
				if (this.stamina <= 0 && prevStamina <= 50) {
					this.stamina = 1;
				} else if (this.stamina <= 50 && prevStamina > 50) {
					this.startStun();
					this.stunned = true;
					this.setState(39);
				}
				
				this.setState(3);
				return true;
			}
			
			if (this.moves.isChanged()) {
				this.moves.clearChanged();
			}
			
			this.idleTime = 0L;
			final int prevStamina = this.stamina;
			this.applyMoveDamage(incoming, incoming.getDuration());
			this.listener.spawnEffect(this.position[0], 294912, this.position[1]);
			
			if (this.stamina <= 0 && prevStamina <= 50) {
				this.stamina = 0;
				this.stunTimer = -1;
				this.listener.spawnEffect(this.position[0], 294912, this.position[1]);
				
				if (this.isCornered()) {
					this.listener.onKnockdown(this.effectsOn, 62);
				} else {
					this.listener.onKnockdown(this.effectsOn, 46);
				}
				
				this.setState(24);
				
				if (this.isCornered()) {
					AnimController.setSequence(this.anim, 62, true, false);
				} else {
					AnimController.setSequence(this.anim, 46, true, false);
				}
			} else if (this.stamina <= 50 && prevStamina > 50) {
				this.listener.spawnEffect(this.position[0] - this.direction[0], 425984, this.position[1] - this.direction[1]);
				this.startStun();
				this.stunned = true;
				this.setState(38);
			} else if (incoming.getType() == 9) {
				this.setState(38);
			} else if (incoming.getType() != 8 && incoming.getType() != 13 && incoming.getDuration() <= 80) {
				if (this.isRetreating() || this.isMoving() && this.moves.isTemporary()) {
					this.setState(19);
					
					if (incoming.getLevel() < 2) {
						AnimController.setSequence(this.anim, 74, true, false);
						AnimController.setSpeed(this.anim, specialCode);
					}
				} else if (this.isGuarding() || this.isMoving() && this.moves.isPermanent() || this.state == 62) {
					this.setState(17);
					
					if (incoming.getLevel() < 2) {
						AnimController.setSequence(this.anim, 73, true, false);
						AnimController.setSpeed(this.anim, specialCode);
					}
				}
			} else {
				if (incoming.getType() == 13) {
					this.startCooldown();
				}
				
				this.setState(38);
			}
			
			return false;
		} catch (final Exception e) {
			return true;
		}
	}
	
	/**
	 * A pending strike uses its own reach; otherwise the reach for the default case (no extra
	 * margin).
	 */
	private boolean hasTargetInRange() {
		if (this.moves.isChanged()) {
			return this.isInRange(this.moves.getType());
		} else {
			return this.isInRange(-1);
		}
	}
	
	/**
	 * Reach is this stats.length plus the opponent's dataOffset, plus a margin by move type: 0.8
	 * (52429) for 2, 7 and 9-11, 0.4 (26214) for 4-6, 8, 12 and 13, and none for the rest. Squared
	 * values are compared to avoid a root.
	 */
	private boolean isInRange(final int moveType) {
		if (this.opponent == null) {
			return false;
		}
		
		final int distance = this.distanceSquaredTo(this.opponent);
		int r1 = 0;
		final int dataOffset = this.stats.length + this.opponent.stats.dataOffset;
		
		switch (moveType) {
		case 0:
		case 1:
			r1 = 0;
			break;
		case 2:
		case 7:
		case 9:
		case 10:
		case 11:
			r1 = 52429;
			break;
		case 4:
		case 5:
		case 6:
		case 8:
		case 12:
		case 13:
			r1 = 26214;
			break;
		default:
			r1 = 0;
			break;
		}
		
		r1 += dataOffset;
		
		if (distance <= FixedMath.mul(r1, r1)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The null case returns 1000000 so that callers treat a missing opponent as far away.
	 */
	private int distanceTo(final Fighter opponent) {
		if (opponent == null) {
			return 1000000;
		} else {
			return FixedMath.sqrt(this.distanceSquaredTo(opponent));
		}
	}
	
	/**
	 * Returns the squared distance in 16.16 using long products. With both fighters clamped to
	 * ±12.0, the largest result (2 × 24.0²) still fits an int.
	 */
	private int distanceSquaredTo(final Fighter opponent) {
		if (opponent == null) {
			return 1000000;
		}
		
		int dx = this.position[0] - opponent.position[0];
		int dy = this.position[1] - opponent.position[1];
		
		return (int)(dx * (long)dx + dy * (long)dy >> 16);
	}
	
	/**
	 * Skipped entirely when damage is not positive or aiEnabled is false. The damage is recorded
	 * in column 2 by strike type and level, and the first drop past 50 stops at exactly 50.
	 * Example: 60 stamina taking 30 becomes 50, not 30. Below zero, a basic strike from an
	 * attacker with combo under 2 leaves 1; anything else leaves 0.
	 */
	private void applyMoveDamage(final Effect attack, int damage) {
		if (damage <= 0) {
			return;
		}
		
		if (!this.aiEnabled) {
			return;
		}
		
		switch (attack.getType()) {
		case 0:
			if (attack.getLevel() < 2) {
				this.addTally(0, 2, damage);
			} else {
				this.addTally(1, 2, damage);
			}
			break;
		case 1:
			if (attack.getLevel() < 2) {
				this.addTally(3, 2, damage);
			} else {
				this.addTally(4, 2, damage);
			}
			break;
		case 6:
			this.addTally(1, 2, damage);
			break;
		case 7:
			this.addTally(2, 2, damage);
			break;
		case 8:
			this.addTally(4, 2, damage);
			break;
		case 9:
			this.addTally(5, 2, damage);
			break;
		}
		
		if (this.stamina > 50 && this.stamina - damage <= 50) {
			this.stamina = 50;
		} else {
			this.stamina -= damage;
		}
		
		if (this.stamina < 0) {
			if (attack.getType() != 1 && attack.getType() != 0 || this.opponent.comboCount >= 2) {
				this.stamina = 0;
			} else {
				this.stamina = 1;
			}
		}
		
		// After a full-strength hit or at zero stamina, maxStamina becomes baseStamina -
		// 50*hitCount - damageTaken*(100 - originY + originY/10)/100, floored at
		// max(baseStamina/5, 150). Example: 620, hitCount 1, 200 damage and originY 50 give 620 -
		// 50 - 110 = 460.
		if (attack.getDuration() <= damage || this.stamina == 0) {
			this.maxStamina = this.baseStamina;
			this.maxStamina -= 50 * this.hitCount;
			this.maxStamina -= this.getTally(-1, 6) * (100 - this.stats.originY + this.stats.originY / 10) / 100;
			
			int minStamina = this.baseStamina / 5;
			if (minStamina < 150) {
				minStamina = 150;
			}
			
			if (this.maxStamina < minStamina) {
				this.maxStamina = minStamina;
			}
		}
	}
	
	private void reduceSpeed(int amount) {
		this.maxSpeed -= amount;
		
		if (this.maxSpeed <= this.getSpeedCap() >> 2) {
			this.maxSpeed = this.getSpeedCap() >> 2;
		}
	}
	
	/**
	 * Re-entering one of the listed looping states returns early, so walking does not restart its
	 * animation each frame. Leaving state 24 vibrates when effects are on. The speed resets to 80,
	 * then the new state's sequence and flags are set. A value with no case returns before state
	 * and stateTime change, so such states cannot be entered.
	 */
	public final void setState(final int newState) {
		if (this.state == newState && (newState == 16 
				|| newState == 17 
				|| newState == 18 
				|| newState == 19 
				|| newState == 1 
				|| newState == 0 
				|| newState == 2 
				|| newState == 3 
				|| newState == 20 
				|| newState == 21 
				|| newState == 23 
				|| newState == 22 
				|| newState == 31)) {
			return;
		}
		
		switch (this.state) {
		case 24:
			if (this.effectsOn) {
				GameView.getInstance().vibrate();
			}
			break;
		}
		
		this.setAnimFrame(80);
		
		switch (newState) {
		case 0:
			if (this.anim != null) {
				AnimController.clearReversed(this.anim, false);
			}
			
			this.guarding = true;
			this.turning = false;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 0, false, true);
			}
			break;
		case 1:
			if (this.anim != null) {
				AnimController.clearReversed(this.anim, false);
			}
			
			this.guarding = false;
			this.turning = false;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 2, false, true);
			}
			break;
		case 2:
			this.guarding = true;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 15, true, false);
				AnimController.setSpeed(this.anim, 128);
			}
			break;
		case 3:
			this.guarding = false;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 16, true, false);
				AnimController.setSpeed(this.anim, 128);
			}
			break;
		case 4:
			if (this.anim != null) {
				switch (this.comboCount) {
				case 1:
					AnimController.setSequence(this.anim, 20, true, false);
					break;
				case 2:
					AnimController.setSequence(this.anim, 21, true, false);
					break;
				case 3:
					AnimController.setSequence(this.anim, 22, true, false);
					break;
				default:
					AnimController.setSequence(this.anim, 3, true, false);
				}
			}
			
			this.comboTimer = 0L;
			this.updateAnimRate();
			break;
		case 10:
			if (this.anim != null) {
				switch (this.comboCount) {
				case 1:
					AnimController.setSequence(this.anim, 17, true, false);
					break;
				case 2:
					AnimController.setSequence(this.anim, 18, true, false);
					break;
				case 3:
					AnimController.setSequence(this.anim, 19, true, false);
					break;
				default:
					AnimController.setSequence(this.anim, 1, true, false);
				}
			}
			
			this.comboTimer = 0L;
			this.updateAnimRate();
			break;
		case 16:
			System.currentTimeMillis();
			GameView.sounds.play(1048);
			this.comboCount = 0;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 4, true, false);
				AnimController.setSpeed(this.anim, 80);
			}
			
			this.idleTime = 0L;
			break;
		case 17: {
			GameView.random.nextInt();
			GameView.sounds.play(1048);
			this.comboCount = 0;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 5, true, false);
				AnimController.setSpeed(this.anim, 80);
			}
			
			this.idleTime = 0L;
			break;
		}
		case 18: {
			GameView.random.nextInt();
			GameView.sounds.play(1048);
			this.comboCount = 0;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 6, true, false);
				AnimController.setSpeed(this.anim, 128);
			}
			
			this.idleTime = 0L;
			break;
		}
		case 19: {
			GameView.random.nextInt();
			GameView.sounds.play(1048);
			this.comboCount = 0;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 7, true, false);
				AnimController.setSpeed(this.anim, 128);
			}
			
			this.idleTime = 0L;
			break;
		}
		case 20:
			this.guarding = true;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 9, false, true);
			}
			
			this.comboCount = 0;
			break;
		case 21:
			this.guarding = false;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 28, false, true);
			}
			
			this.comboCount = 0;
			break;
		case 22:
			this.guarding = false;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 29, false, true);
			}
			
			this.comboCount = 0;
			break;
		case 23:
			this.guarding = true;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 10, false, true);
			}
			
			this.comboCount = 0;
			break;
		case 24:
			GameView.sounds.play(1048);
			GameView.getInstance().vibrate();
			this.finishing = false;
			this.comboCount = 0;
			
			if (this.anim != null) {
				if (this.isCornered()) {
					AnimController.setSequence(this.anim, 61, true, false);
				} else {
					AnimController.setSequence(this.anim, 8, true, false);
				}
			}
			
			// Each knockdown raises hitCount, which raises dodgeLimit and estimateHitChance and
			// lowers later maxStamina.
			this.hitCount++;
			this.missCount++;
			this.idleTime = 0L;
			break;
		case 25:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 59, true, false);
				AnimController.setSpeed(this.anim, 128);
				AnimController.setPlaying(this.anim, true);
			}
			break;
		case 26: {
			// dodgeLimit = random 0..2999 + damage*(hitCount+10)*10000/(baseStamina*originY).
			// Example: 300 damage, hitCount 1, 620 stamina and originY 50 give 1064 plus the
			// random part.
			final int minimum = this.getTally(-1, 6);
			final int hit = minimum * (this.hitCount + 10);
			final int tolerance = this.baseStamina * (this.stats.originY == 0 ? 1 : this.stats.originY);
			
			this.dodgeLimit = GameView.random.nextInt(3000) + hit * 10000 / tolerance;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 58, true, true);
				AnimController.setPlaying(this.anim, true);
			}
			
			this.comboCount = 0;
			break;
		}
		case 27:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 60, true, false);
				AnimController.setSpeed(this.anim, 128);
				AnimController.setPlaying(this.anim, true);
			}
			break;
		case 28:
			if (this.moves.isTemporary()) {
				this.guarding = false;
				
				if (this.anim != null) {
					AnimController.setSequence(this.anim, 47, true, false);
				}
			} else {
				this.guarding = true;
				
				if (this.anim != null) {
					AnimController.setSequence(this.anim, 45, true, false);
				}
			}
			
			this.comboCount = 0;
			break;
		case 29:
			if (this.moves.isPermanent()) {
				AnimController.setSequence(this.anim, 75, false, false);
			} else {
				AnimController.setSequence(this.anim, 76, false, false);
			}
			break;
		case 30:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 23, true, false);
			}
			break;
		case 31:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 14, true, false);
				AnimController.setSpeed(this.anim, 108);
			}
			break;
		case 32:
			if (this.anim != null) {
				AnimController.setSpeed(this.anim, 128);
				AnimController.setSequence(this.anim, 50, true, false);
			}
			break;
		case 38:
			this.comboCount = 0;
			this.actionTimer = 0;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 39, true, false);
			}
			
			this.listener.shake();
			this.idleTime = 0L;
			break;
		case 39:
			GameView.sounds.play(1048);
			this.comboCount = 0;
			this.actionTimer = 0;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 38, true, false);
			}
			
			this.listener.shake();
			this.idleTime = 0L;
			break;
		case 40:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 34, false, false);
			}
			
			this.updateAnimRate();
			break;
		case 41:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 35, false, false);
			}
			
			this.updateAnimRate();
			break;
		case 42:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 30, false, false);
			}
			
			this.updateAnimRate();
			break;
		case 43:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 31, false, false);
			}
			
			this.updateAnimRate();
			break;
		case 44:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 32, false, false);
			}
			
			this.updateAnimRate();
			break;
		case 45:
			this.comboCount = 0;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 33, false, false);
			}
			
			this.updateAnimRate();
			break;
		case 46:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 36, false, false);
			}
			
			this.updateAnimRate();
			break;
		case 47:
			this.comboCount = 0;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 37, false, false);
			}
			
			this.updateAnimRate();
			break;
		case 48:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 40, true, true);
			}
			break;
		case 49:
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 48, true, false);
			}
			break;
		case 51:
			if (this.anim != null) {
				AnimController.setSpeed(this.anim, 128);
				AnimController.setSequence(this.anim, 49, true, false);
			}
			break;
		case 53:
			if (this.moves != null) {
				this.moves.clearChanged();
			}
			
			this.defending = false;
			this.attacking = false;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 51, true, false);
			}
			
			this.turning = true;
			break;
		case 54:
			if (this.moves != null) {
				this.moves.clearChanged();
			}
			
			this.pressing = false;
			
			if (this.anim != null) {
				AnimController.setSequence(this.anim, 55, true, false);
				AnimController.setSpeed(this.anim, 108);
			}
			break;
		case 55:
			if (this.moves != null) {
				this.moves.clearChanged();
			}
			
			// Entering 55 immediately puts the opponent into 56, so the two press states always
			// begin together.
			AnimController.setSequence(this.anim, 52, false, true);
			this.opponent.setState(56);
			break;
		case 56:
			if (this.moves != null) {
				this.moves.clearChanged();
			}
			
			AnimController.setSequence(this.anim, 53, false, true);
			break;
		case 57:
			this.moves.clearChanged();
			
			if (this.isPressing()) {
				AnimController.setSequence(this.anim, 56, true, false);
			} else {
				AnimController.setSequence(this.anim, 54, true, false);
			}
			break;
		case 58:
			this.moves.clearChanged();
			AnimController.setSequence(this.anim, 57, true, false);
			break;
		case 59:
			if (this.isGuarding()) {
				AnimController.setSequence(this.anim, 63, true, false);
			} else {
				AnimController.setSequence(this.anim, 64, true, false);
			}
			break;
		case 60:
			if (this.isGuarding()) {
				AnimController.setSequence(this.anim, 65, true, false);
			} else {
				AnimController.setSequence(this.anim, 66, true, false);
			}
			
			this.setAnimFrame(128);
			break;
		// The countered attacker's slowed span is longer for light strikes: 40 + originY/8 for
		// most types, 20 for 6/8 and 10 for 7/9. update plays the marked ranges at this speed.
		case 61:
			switch (this.moves.getType()) {
			case 6:
			case 8:
				this.dodgeRange = (short)(20 + (this.stats.originY >> 3));
				break;
			case 7:
			case 9:
				this.dodgeRange = (short)(10 + (this.stats.originY >> 3));
				break;
			default:
				this.dodgeRange = (short)(40 + (this.stats.originY >> 3));
			}
			
			if (this.moves.getType() == 0 || this.moves.getType() == 1) {
				if (this.moves.isPermanent()) {
					AnimController.setSequence(this.anim, 67, true, false);
				} else {
					AnimController.setSequence(this.anim, 69, true, false);
				}
			} else if (this.moves.isPermanent()) {
				AnimController.setSequence(this.anim, 68, true, false);
			} else {
				AnimController.setSequence(this.anim, 70, true, false);
			}
			
			this.moves.clearChanged();
			this.setAnimFrame(128);
			break;
		case 62:
			AnimController.setSequence(this.anim, 77, false, false);
			this.setAnimFrame(108);
			break;
		case 63:
			break;
		default:
			return;
		}
		
		this.state = newState;
		this.stateTime = 0L;
	}
	
	/**
	 * Applies one command code. Pending dodge or grapple plans first cut walks short at the right
	 * distance and set the 800 ms retreatTimer. Once actionDelay has passed, the timer restarts
	 * and the code is acted on; unknown codes fall through to updateAi. Before then the timer
	 * accrues, except during a strike outside the neutral states.
	 */
	public final void think(final int move, final long deltaMs) {
		if ((this.state == 20 || this.state == 21) && !this.pendingDodge && !this.pendingGrapple) {
			if (this.isInRange(0)) {
				this.attacking = false;
			}
		} else if (this.pendingDodge) {
			switch (this.state) {
			case 20:
			case 21:
				if (this.isInRange(6)) {
					this.attacking = false;
					this.retreatTimer = 800;
				}
				break;
			case 22:
			case 23:
				if (!this.isInRange(0)) {
					this.defending = false;
					this.retreatTimer = 800;
				}
				break;
			}
		} else if (this.pendingGrapple) {
			switch (this.state) {
			case 20:
			case 21:
				if (this.isInRange(7)) {
					this.attacking = false;
					this.retreatTimer = 800;
				}
				break;
			case 22:
			case 23:
				if (!this.isInRange(6)) {
					this.defending = false;
					this.retreatTimer = 800;
				}
				break;
			}
		}
		
		if (this.actionTimer >= this.stats.actionDelay) {
			this.actionTimer = 0;
			
			switch (move) {
			case 0:
			case 1:
			case 7:
			case 8:
				if (this.isGuarding()) {
					this.unguard();
				}
				
				if (this.state == 0 || this.state == 1) {
					if (!this.hasTargetInRange()) {
						this.decideApproach();
					}
				}
				break;
			case 2:
			case 3:
			case 9:
			case 10:
				if (this.isRetreating()) {
					this.guard();
				}
				
				if (this.state == 0 || this.state == 1) {
					if (!this.hasTargetInRange()) {
						this.decideApproach();
					}
				}
				break;
			case 4:
				if (this.isRetreating()) {
					this.guard();
				}
				
				if (this.state == 0 || this.state == 1) {
					if (this.hasTargetInRange()) {
						this.tryMove((byte)1, this.stats.height, false);
					} else {
						this.decideApproach();
					}
				}
				break;
			case 5:
				if (this.isGuarding()) {
					this.unguard();
				}
				
				if (this.state == 0 || this.state == 1) {
					if (this.hasTargetInRange()) {
						this.tryMove((byte)0, this.stats.height, false);
					} else {
						this.decideApproach();
					}
				}
				break;
			case 6:
				if (this.state == 0 || this.state == 1) {
					if (!this.pendingDodge) {
						if (this.pendingGrapple) {
							if (this.isInRange(7)) {
								if (this.opponent.isGuarding()) {
									this.tryMove((byte)9, this.stats.height, true);
								} else {
									this.tryMove((byte)7, this.stats.height, true);
								}
							}
							
							this.pendingGrapple = false;
						} else {
							// Random plan: a coin flip picks the stance, then a roll picks a basic
							// strike (below 50), a mid-range strike or dodge setup (50-79), or a
							// long-range strike or grapple setup (80+). The setups finish on a
							// later call.
							final int action = GameView.random.nextInt(100);
							
							if (action < 50) {
								if (this.isRetreating()) {
									this.guard();
								}
							} else {
								if (this.isGuarding()) {
									this.unguard();
								}
							}
							
							final int roll = GameView.random.nextInt(100);
							
							if (roll < 50) {
								if (this.isGuarding() && this.isInRange(0)) {
									this.tryMove((byte)0, this.stats.height, false);
								} else if (this.isRetreating() && this.isInRange(1)) {
									this.tryMove((byte)1, this.stats.height, false);
								} else {
									this.decideApproach();
								}
							} else if (roll < 80) {
								if (this.isInRange(0)) {
									this.pendingDodge = true;
									this.decideRetreat();
								} else if (this.isGuarding() && this.isInRange(6)) {
									this.tryMove((byte)6, this.stats.height, false);
								} else if (this.isRetreating() && this.isInRange(8)) {
									this.tryMove((byte)8, this.stats.height, false);
								} else {
									this.pendingDodge = true;
									this.decideApproach();
								}
							} else if (this.isInRange(6)) {
								this.pendingGrapple = true;
								this.decideRetreat();
							} else if (this.isGuarding() && this.isInRange(7)) {
								this.tryMove((byte)7, this.stats.height, false);
							} else if (this.isRetreating() && this.isInRange(9)) {
								this.tryMove((byte)9, this.stats.height, false);
							} else {
								this.pendingDodge = true;
								this.decideApproach();
							}
						}
					} else {
						// Second step of a dodge: strikes from mid range (reach 6 but not 0),
						// choosing type 8 against a guarding opponent and type 6 otherwise.
						if (!this.isInRange(0) && this.isInRange(6)) {
							if (this.opponent.isGuarding()) {
								this.tryMove((byte)8, this.stats.height, true);
							} else {
								this.tryMove((byte)6, this.stats.height, true);
							}
						}
						
						this.pendingDodge = false;
					}
				}
				break;
			case 11:
				if (this.isInRange(0)) {
					this.guard();
					this.tryMove((byte)0, this.stats.height, false);
				} else {
					this.decideApproach();
				}
				break;
			case 12:
				if (this.isInRange(1)) {
					this.unguard();
					this.tryMove((byte)1, this.stats.height, false);
				} else {
					this.decideApproach();
				}
				break;
			case 13:
				if (this.isInRange(6)) {
					this.guard();
					this.tryMove((byte)6, this.stats.height, false);
				} else {
					this.decideApproach();
				}
				break;
			case 14:
				if (this.isInRange(8)) {
					this.unguard();
					this.tryMove((byte)8, this.stats.height, false);
				} else {
					this.decideApproach();
				}
				break;
			case 15:
				if (this.isInRange(7)) {
					this.guard();
					this.tryMove((byte)7, this.stats.height, false);
				} else {
					this.decideApproach();
				}
				break;
			case 16:
				if (this.isInRange(9)) {
					this.unguard();
					this.tryMove((byte)9, this.stats.height, false);
				} else {
					this.decideApproach();
				}
				break;
			case 17:
			case 18:
			case 19:
				if (this.state != 0 && this.state != 1 && !this.isInCombat()) {
					if (this.isRetreating()) {
						this.setState(1);
					} else {
						this.setState(0);
					}
				}
				break;
			default:
				this.updateAi(deltaMs);
				break;
			}
		} else {
			if (this.isMoving() && !this.isNeutral()) {
				return;
			}
			
			this.actionTimer += deltaMs;
			
			if (this.actionTimer >= this.stats.actionDelay) {
				this.moves.clearChanged();
			}
		}
	}
	
	/**
	 * Also restarts the mode's step sequence; values outside 0..4 fall back to 0.
	 */
	private void setAiMode(final byte mode) {
		this.aiMode = mode;
		this.subState = 0;
		
		if (this.aiMode > 4 || this.aiMode < 0) {
			this.aiMode = 0;
		}
	}
	
	private boolean isNeutral() {
		if (this.state != 1 && this.state != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Computer play. It pauses while the opponent reels (38/39) or this fighter is pressing or
	 * pressed. Before actionDelay it only accrues the timer. A chase burst fires combo strikes
	 * until attackCount runs out. Otherwise it toggles stance on a random timer, re-chooses aiMode
	 * when due, and runs that mode's steps.
	 */
	public final void updateAi(final long deltaMs) {
		if (this.opponent.state == 39 || this.opponent.state == 38) {
			return;
		}
		
		if (this.isInCombat() || this.state == 53) {
			return;
		}
		
		if (this.actionTimer < this.stats.actionDelay) {
			if (this.isMoving() && !this.isNeutral()) {
				return;
			}
			
			this.actionTimer += deltaMs;
			
			if (this.actionTimer >= this.stats.actionDelay) {
				this.moves.clearChanged();
			}
		} else {
			if (this.chasing) {
				if (this.isInRange(0) || this.isMoving()) {
					if (this.isGuarding()) {
						if (this.opponent.isMoving()) {
							if (GameView.random.nextInt(2560) < 768) {
								this.tryMove((byte)0, this.stats.height, true);
								this.attackCount--;
							}
						} else {
							this.tryMove((byte)0, this.stats.height, true);
							this.attackCount--;
						}
						
						if (this.opponent.isGuarding() && GameView.random.nextInt(this.stats.frameWidth + this.stats.tileIndex) > this.stats.tileIndex) {
							this.unguard();
						}
						
						this.actionTimer = 0;
					} else if (this.isRetreating()) {
						if (this.opponent.isMoving()) {
							if (GameView.random.nextInt(2560) < 256) {
								this.tryMove((byte)1, this.stats.height, true);
								this.attackCount--;
							}
						} else {
							this.tryMove((byte)1, this.stats.height, true);
							this.attackCount--;
						}
						
						if (this.opponent.isRetreating() && GameView.random.nextInt(this.stats.frameWidth + this.stats.tileIndex) > this.stats.tileIndex) {
							this.guard();
						}
						
						this.actionTimer = 0;
					}
					
					if (this.attackCount <= 0) {
						this.actionTimer = 0;
						this.chasing = false;
					}
				} else {
					this.chasing = false;
					this.attackCount = 0;
					this.actionTimer = 0;
				}
				
				return;
			} else if (this.isRetreating() && this.opponent.moves.isTemporary() && this.opponent.isMoving()
					|| this.isGuarding() && this.opponent.moves.isPermanent() && this.opponent.isMoving()) {
				this.nextActionTime = GameView.random.nextInt(1000) + this.stats.pivotY;
			} else {
				this.nextActionTime = (int)(this.nextActionTime - deltaMs);
			}
			
			if (this.nextActionTime < 0 && this.isNeutral()) {
				if (this.isNeutral()) {
					if (this.isRetreating()) {
						this.guard();
					} else {
						this.unguard();
					}
					
					this.actionTimer = 0;
				}
				
				this.nextActionTime = GameView.random.nextInt(1000) + this.stats.pivotY;
			}
			
			this.thinkTimer = (int)(this.thinkTimer + deltaMs);
			
			// A new mode is picked in neutral every 2 s when allowed, every 4 s regardless, or at
			// once when either fighter is in danger.
			if (this.isNeutral() && (this.canDecide && this.thinkTimer > 2000 || this.thinkTimer > 4000 || this.opponent.isInDanger() || this.isInDanger())) {
				if (this.opponent.isInDanger()) {
					this.setAiMode((byte)4);
				} else if (this.isInDanger()) {
					this.setAiMode((byte)3);
				} else {
					if (!this.isInRange(7) && GameView.random.nextInt(1000) > 900) {
						this.setState(62);
						return;
					}
					
					// Weighted pick over stats.frameCount, frameHeight and frameWidth. Example:
					// weights 4, 3, 3 give r0 0..9; 1-3 → mode 0, 0 and 4-6 → mode 2, 7-9 → mode
					// 1.
					final int totalWeight = this.stats.frameCount + this.stats.frameHeight + this.stats.frameWidth;
					final int rnd = GameView.random.nextInt(totalWeight << 4);
					final int r0 = rnd >> 4;
					
					if (r0 > 0 && r0 < this.stats.frameCount) {
						this.setAiMode((byte)0);
					} else if (r0 < this.stats.frameCount + this.stats.frameHeight) {
						this.setAiMode((byte)2);
					} else {
						this.setAiMode((byte)1);
					}
				}
				
				this.canDecide = false;
				this.thinkTimer = 0;
				
				if (this.state == 23 || this.state == 22) {
					this.resetDefend();
				}
			}
			
			switch (this.aiMode) {
			case 0:
				switch (this.subState) {
				case 0:
					if (!this.opponent.isMoving() || !this.isNeutral()) {
						this.canDecide = true;
						
						if (this.isInRange(0)) {
							if (this.speed < this.maxSpeed >> 1) {
								this.subState = 3;
								this.decisionTimer = GameView.random.nextInt(1000) + 500;
							} else {
								this.chasing = true;
								this.subState = 1;
								// Burst length of 1..tileIndex strikes.
								this.attackCount = (GameView.random.nextInt(this.stats.tileIndex << 4) >> 4) + 1;
							}
						} else if (this.isNeutral()) {
							this.decideApproach();
						}
						
						if (this.opponent.isMoving() && GameView.random.nextInt(this.stats.frameWidth + this.stats.frameCount) < this.stats.frameWidth) {
							if (this.state == 20 || this.state == 21) {
								this.attacking = false;
								this.setState(this.state == 20 ? 0 : 1);
								this.decisionTimer = GameView.random.nextInt(500);
							}
						}
					}
					
					break;
				case 1:
					this.canDecide = false;
					
					if (this.isNeutral()) {
						if (this.isCornered()) {
							this.subState = 0;
							
							if (this.isInRange(0)) {
								this.startPress();
							}
						} else {
							this.decisionTimer = GameView.random.nextInt(500);
							this.subState = 2;
						}
					}
					
					break;
				case 2:
					this.canDecide = true;
					this.decisionTimer = (int)(this.decisionTimer - deltaMs);
					
					if (!this.isInRange(2) && this.decisionTimer < 0 || this.isCornered()) {
						if (this.isCornered() && this.isInRange(0)) {
							this.startPress();
						} else {
							this.subState = 3;
							this.decisionTimer = GameView.random.nextInt(1000) + 500;
							
							if (this.state == 23 || this.state == 22) {
								this.resetDefend();
							}
						}
					} else if (this.isNeutral()) {
						this.decideRetreat();
					}
					
					break;
				case 3:
					this.canDecide = false;
					this.decisionTimer = (int)(this.decisionTimer - deltaMs);
					
					// Waits out the timer, or leaves early once speed regains 29/32 of maxSpeed
					// with under 500 ms left.
					if (this.decisionTimer < 0 || this.speed >= (this.maxSpeed * 29L >> 5) && this.decisionTimer < 500) {
						this.subState = 0;
					}
					
					break;
				}
				
				break;
			case 1:
				// Mode 1 adds deltaMs a second time, so its thinkTimer reaches the re-decision
				// thresholds in half the time.
				this.thinkTimer = (int)(this.thinkTimer + deltaMs);
				
				switch (this.subState) {
				case 0:
					this.canDecide = true;
					
					if (!this.isInRange(7)) {
						if (this.isNeutral()) {
							this.decideApproach();
						}
					} else if (this.isNeutral() && this.opponent.isMoving()) {
						this.setState(59);
						
						this.subState = 2;
					}
					
					break;
				case 1:
					this.canDecide = false;
					
					if (this.isNeutral()) {
						if (this.isInRange(6)) {
							if (this.opponent.isGuarding()) {
								this.tryMove((byte)8, this.stats.height, true);
							} else {
								this.tryMove((byte)6, this.stats.height, true);
							}
						} else if (this.isInRange(7)) {
							if (this.opponent.isGuarding()) {
								this.tryMove((byte)9, this.stats.height, true);
							} else {
								this.tryMove((byte)7, this.stats.height, true);
							}
						}
						
						this.subState = 3;
					}
					
					break;
				case 2:
					if (this.state == 1 || this.state == 0) {
						this.subState = 0;
					}
					
					// Checked after the neutral test, so a successful counter overrides the return
					// to step 0 and moves to the punish step.
					if (this.regrouping) {
						this.regrouping = false;
						this.subState = 1;
					}
					
					break;
				case 3:
					this.canDecide = true;
					
					if (this.isNeutral()) {
						this.subState = 0;
					}
					
					break;
				}
				
				break;
			case 2:
				switch (this.subState) {
				case 0:
					this.canDecide = true;
					
					if (this.isInRange(6)) {
						if (this.isRetreating()) {
							this.tryMove((byte)8, this.stats.height, true);
						} else {
							this.tryMove((byte)6, this.stats.height, true);
						}
						
						this.subState = 1;
					} else if (this.isNeutral()) {
						this.decideApproach();
					}
					
					break;
				case 1:
					this.canDecide = true;
					
					if (this.isNeutral()) {
						if (this.isCornered()) {
							this.subState = 0;
							
							if (this.isInRange(0)) {
								this.startPress();
							}
						} else {
							this.subState = 2;
						}
						
						this.actionTimer = 0;
					}
					
					break;
				case 2:
					this.canDecide = false;
					
					if (!this.isInRange(0)) {
						if (this.isInRange(7)) {
							if (this.isRetreating()) {
								this.tryMove((byte)9, this.stats.height, true);
							} else {
								this.tryMove((byte)7, this.stats.height, true);
							}
							
							this.subState = 3;
						} else if (this.isNeutral()) {
							this.decideApproach();
							this.subState = 0;
						}
						
						this.actionTimer = 0;
					} else if (this.isNeutral()) {
						this.decideRetreat();
					}
					
					break;
				case 3:
					this.canDecide = false;
					
					if (this.isNeutral()) {
						this.subState = 4;
					}
					
					break;
				case 4:
					this.canDecide = false;
					
					// Waits until speed is above three quarters of maxSpeed before restarting the
					// mid-range cycle.
					if (this.speed > (this.maxSpeed * 3 >> 2) && this.isNeutral()) {
						this.subState = 0;
					}
				}
				
				break;
			case 3:
				this.canDecide = true;
				
				if (!this.isInDanger()) {
					// 2001 together with canDecide forces a new mode on the next neutral update.
					this.thinkTimer = 2001;
					return;
				}
				
				this.decisionTimer = (int)(this.decisionTimer - deltaMs);
				
				if (this.decisionTimer < 0) {
					final int n = GameView.random.nextInt(1024);
					
					if (this.isInRange(7) && n < 64) {
						this.startPress();
						return;
					}
				}
				
				if (this.decisionTimer <= 0
						&& GameView.random.nextInt(this.stats.frameCount + this.stats.frameWidth + this.stats.frameHeight) <= this.stats.frameWidth) {
					this.decisionTimer = 500;
					
					if ((this.isNeutral() || this.state == 2 || this.state == 3)
							&& this.opponent.isMoving()
							&& this.aiMode == 3
							&& (this.isRetreating() && this.opponent.moves.isTemporary()
									|| this.isGuarding() && this.opponent.moves.isPermanent())
							&& this.isInRange(7)
							&& (this.opponent.moves.getType() != 0 && this.opponent.moves.getType() != 1
									|| this.opponent.comboCount >= 2)) {
						this.setState(59);
						return;
					}
				}
				
				break;
			case 4:
				if (!this.opponent.isInDanger()) {
					this.thinkTimer = 2001;
					this.canDecide = true;
					return;
				}
				
				switch (this.subState) {
				case 0:
					if (this.isInRange(0)) {
						if (GameView.random.nextInt(this.stats.frameHeight + this.stats.frameCount) < this.stats.frameCount) {
							this.chasing = true;
							// Burst of 3 plus tileIndex/32 strikes; tileIndex must be positive for
							// nextInt.
							this.attackCount = 3 + (GameView.random.nextInt(this.stats.tileIndex) >> 5);
						} else if (this.isRetreating()) {
							this.tryMove((byte)8, this.stats.height, true);
						} else {
							this.tryMove((byte)6, this.stats.height, true);
						}
						
						this.subState = 1;
					} else if (this.isNeutral()) {
						this.decideApproach();
					}
					
					break;
				case 1:
					if (this.isNeutral()) {
						this.subState = 0;
					}
					
					break;
				}
				
				break;
			}
		}
	}
	
	public final String describe() {
		return new String(new StringBuffer().append(this.stats.getText()).append(" ").append(this.stats.getName()).toString());
	}
	
	public final String getName() {
		return this.stats.getName();
	}
	
	public final boolean isStarted() {
		return this.started;
	}
	
	/**
	 * The camera is added only for this render and removed afterwards, because an M3G node can
	 * have one parent and the same camera may be added to another world.
	 */
	public final void render(final Graphics3D g3d, final Camera camera) {
		this.world.addChild(camera);
		this.world.setActiveCamera(camera);
		g3d.render(this.world);
		this.world.removeChild(camera);
	}
}
