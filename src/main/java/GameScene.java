/*
 * Draws and updates a first-person field view: four parallax lane strips, or a tiled gradient
 * backdrop in autoMode, with world objects culled, depth-sorted and painted farthest to nearest,
 * then scope lines, labels, a power bar, a reticle and letterbox bars. initLanes and spawnObjects
 * append objects to readyObjects; update advances them, rebuilds visibleObjects when
 * pendingRebuild is set, merges animals into drawObjects and picks the unit under the aim point;
 * paint then reads drawObjects, viewRect and the stored last-frame values. Static arrays and
 * counts carry this state between calls, so update must run before paint for drawObjects to be
 * current. paint also needs loadImages for hudImages and, in autoMode, buildBackground for
 * cachedImage. tick and paintMap run a separate square map view with its own camera, and
 * refreshLabels, updateHudFrame and paintHud drive the seven hudSlots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// lanes and main gameplay field
final class GameScene {
	/**
	 * A lane is drawn by paint and moved by update only when this is true; initLanes sets lane 0
	 * false and lanes 1 to 3 true.
	 */
	private boolean visible = false;
	/**
	 * Set by initLanes to the lane's slot number; update adds the idle drift to offset only for a
	 * lane whose laneIndex is 0.
	 */
	private byte laneIndex;		// texture variant
	/**
	 * Single slot; loadFrames fills slot 0, and paint picks the slot with frameIndex[0].
	 */
	private Sprite[] frames = new Sprite[1];
	/**
	 * Read by paint in place of frames whenever Vec2.autoMode is set.
	 */
	public Sprite[] altFrames = new Sprite[1];	// frames used in fancy mode
	/**
	 * initLanes adds whole frame widths until four buffer widths are covered, e.g. buffer 240 wide
	 * and frame 100 wide give 1000, not 960.
	 */
	private int width = 0;		// total scroll width of the lane
	/**
	 * Width of one frame; paint steps across the screen in tiles of this size.
	 */
	private int frameLength;		// sprite width (per tile)
	/**
	 * Top y of the lane outside autoMode; initLanes stacks lanes upward from the bottom of the
	 * buffer.
	 */
	private int screenY = 0;		// vertical position
	/**
	 * Subtracted from the lane's autoMode y; initLanes accumulates 1.5 times each lane's frame
	 * height so higher lanes sit further up.
	 */
	private int screenX = 0;		// vertical offset used in fancy mode
	/**
	 * Passed to Calc.mixInt with the per-frame turn amount in update, so lanes with different
	 * values scroll at different rates; initLanes gives lane 1 the value 768 while the others keep
	 * 1024.
	 */
	private int speed = 1024;		// parallax factor
	/**
	 * Drift added to position when paint works out the lane's left edge angle; update keeps it
	 * below ConfigValues.primarySize with %.
	 */
	private int offset = 0;		// accumulated shift
	/**
	 * Turned by update while Vec2.roundFlag or Vec2.waveFlag is set, in opposite directions.
	 */
	private int position = 0;		// lane angle
	/**
	 * initLanes replaces this with a one-element array for each visible lane.
	 */
	private int[] frameIndex = new int[80];	// current frame index, only [0] is used
	private Vec2 tmpPoint = new Vec2();
	// global lane list
	public static GameScene[] lanes = new GameScene[4];	// depth lanes
	// text drawn above the power bar
	public static String message;

	public static final int SIDE_PAD = Calc.scale(5);
	/**
	 * paint and update take half of this from a facing angle to get the left edge of the view, and
	 * scale object widths by it.
	 */
	public static final int LOOK_RANGE = Calc.scale(90);	// visible angle

	public static boolean[] flags = { true, false, false };

	public static final int BASE_WIDTH = Calc.scale(640);
	public static final int BASE_HEIGHT = Calc.scale(640);

	public static final int CELL_SPAN = Calc.scale(80);
	/**
	 * Objects nearer than this are not drawn, and spawnObjects never places a unit closer than
	 * this.
	 */
	public static final int MIN_SPAN = Calc.scale(2);		// cull small dist
	/**
	 * Farthest distance at which update keeps an object in the draw list; initLanes also scatters
	 * seed objects within this distance on each axis.
	 */
	public static final int REACH = CELL_SPAN;		// far distance limit

	/**
	 * paint returns at once while this is false; tick clears it when key 16 is held.
	 */
	static boolean viewReady = false;

	private static Vec2[] cachedCells = new Vec2[40];

	/**
	 * Pool of decor objects reused across initLanes calls and indexed by spriteCount; its ten
	 * slots match the ten seeds each initLanes call makes.
	 */
	private static Calc[] cachedSprites = new Calc[10];
	private static int spriteCount = 0;
	/**
	 * Every object updated each frame; initLanes and spawnObjects append here and advance
	 * objectCount, with room for 40 entries.
	 */
	private static Entity[] readyObjects = new Entity[40];
	/**
	 * Non-animal entries from readyObjects with their view span set and sorted far to near;
	 * rebuilt only when pendingRebuild is set, so it persists between frames otherwise.
	 */
	private static Entity[] visibleObjects = new Entity[40];	// visibility filtered
	private static int visibleCount = 0;
	/**
	 * Neither initLanes nor spawnObjects resets this; both append after the current last entry.
	 */
	static int objectCount = 0;
	/**
	 * Final paint order, far to near; rebuilt by update every frame from visibleObjects plus
	 * animals inserted by depth.
	 */
	private static Entity[] drawObjects = new Entity[40];	// depth sorted
	private static int drawCount = 0;

	/**
	 * Stage 13 queue of up to three group A units waiting to be placed again; itemTimers holds
	 * their countdowns at the same indexes.
	 */
	private static Unit[] activeItems = new Unit[3];
	/**
	 * Counts down by dt each update; an entry at zero is respawned and removed from the queue.
	 */
	private static int[] itemTimers = new int[3];	// spawn timers
	private static int activeItemCount = 0;

	// viewport
	private static int horizonY = 0;			// horizon line
	/**
	 * When set, paint clears the whole buffer outside viewRect instead of only the strips the view
	 * uncovered, and redraws the message above the power bar.
	 */
	static boolean fullRedraw = false;
	/**
	 * viewRect position and label height from the previous autoMode paint, compared against the
	 * current frame to find what needs clearing.
	 */
	private static int lastX = 0, lastY = 0, lastHeight = 0;	// cache (dirty track)
	/**
	 * Each nonzero value makes the next autoMode paint fill a black centred band of that width,
	 * after which paint zeroes it so the band is cleared once.
	 */
	static int leftBar = 0, rightBar = 0, topBar = 0;		// widths (px)
	/**
	 * Hover label id drawn last in mode 11; a different id on the next frame triggers a clear of
	 * the bottom text row.
	 */
	private static int lastIconId = 0;	// diff check
	/**
	 * Set elsewhere or by paint; the next autoMode paint clears the bottom text row and resets it.
	 */
	static boolean needsClear = false;

	/**
	 * Power bar value drawn last; the bar is repainted only when this differs or fullRedraw is
	 * set.
	 */
	private static int lastPower = 0;

	/**
	 * Backdrop built by buildBackground and tiled across the screen in autoMode; paint reads its
	 * width unguarded.
	 */
	private static Sprite cachedImage = null;	// precomputed gradient

	/**
	 * In autoMode, the crosshair-sized rectangle centred on the buffer and moved by camera shake;
	 * it also becomes the clip for the backdrop and entities.
	 */
	private static Rect viewRect = new Rect();	// scratch rect
	private static Rect dirtyRect = new Rect();	// dirty rect buffer
	/**
	 * angleBetween replaces this with the result of Vec2.normalized, so the object held here can
	 * change after that call.
	 */
	private static Vec2 tmpVector = new Vec2();	// reused normalized-dir buf
	/**
	 * Set to have the next update recompute visibleObjects; update clears it before the rebuild.
	 */
	public static boolean pendingRebuild = false;
	/**
	 * Direction of the player's facing, rebuilt each update and dotted with object offsets to cull
	 * objects behind the view.
	 */
	private static Vec2 cursorPos = new Vec2();
	/**
	 * Only x and y are used: the viewport centre tested against object bounds when picking the
	 * aimed unit.
	 */
	private static Rect aimPos = new Rect();
	private static Rect hoverRect = new Rect();	// the spotting pick's hit box

	/**
	 * Slot 0 is the crosshair frame that sets viewRect's size, slot 1 the zoom image drawn in mode
	 * 3; loadImages fills both.
	 */
	public static Sprite[] hudImages = null;
	/**
	 * Map camera in the units Calc.scale produces; tick converts with Calc.fromFixed, and a
	 * negative x makes tick re-centre it.
	 */
	private static int cameraX, cameraY;	// map offset
	/**
	 * Forces paintMap to redraw; tick sets it on camera keys and clears it while updating units.
	 */
	private static boolean cameraMoved = false;
	private static Rect shadowRect = new Rect();

	// minimap
	static boolean needsRedraw = true;
	static boolean wasDrawn = false;
	/**
	 * Side of the square map in pixels, set by initLayout; mapHeight always equals it after that
	 * call.
	 */
	private static int mapWidth = 0;
	private static int mapHeight = 0;

	// minimap sprites
	private static Sprite mapImage = null;
	static Sprite iconA = null;
	static Sprite iconB = null;
	static Sprite iconC = null;
	static Sprite iconD = null;

	/**
	 * Added to the camera marker's draw position in paintMap.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * One fifth of the map side, so each axis gets about five grid lines.
	 */
	private static int gridStep = 0;

	// ui state
	static Object[][] hudSlots = new Object[7][];
	static Sprite cachedHud = null;
	static Sprite[] cachedLanes = null;
	static Sprite[] cachedItems = null;
	static int clockWidth = 0;

	static String labelA;
	static String[] hudPos;
	static String[] labelArr;
	static String labelOne;
	static String labelTwo;
	static String labelThree;

	/**
	 * Lanes are created and filled by initLanes rather than here.
	 */
	GameScene() {
	}

	/**
	 * initLanes stacks lanes with this; it needs frames filled at the frameIndex[0] slot.
	 */
	private int currentFrameHeight() {
		// current frame height
		return frames[frameIndex[0]].getHeight();
	}

	/**
	 * Types 1, 2 and 3 each load one image into frames[0]; any other value leaves frames
	 * unchanged.
	 */
	final void loadFrames(byte sceneType) {
		// load scene frames
		if (1 == sceneType)
			frames[0] = new Sprite(loadImageBytes(570491401, 0));

		if (2 == sceneType)
			frames[0] = new Sprite(loadImageBytes(570491384, 0));

		if (3 == sceneType)
			frames[0] = new Sprite(loadImageBytes(570491410, 0));
	}

	/**
	 * This and the next four wrappers fire Vec2.upgradeTypes slot 6, 7, 3, 4 or 5 through
	 * playEffect with no source entity.
	 */
	static void playJingle() {
		playEffect(null, (byte) 6);
	}

	static void playAlarm() {
		playEffect(null, (byte) 7);
	}

	static void playChime() {
		playEffect(null, (byte) 3);
	}

	static void playBeep() {
		playEffect(null, (byte) 4);
	}

	static void playTone() {
		playEffect(null, (byte) 5);
	}

	/**
	 * An inactive slot is skipped; otherwise the source is stored as pending before tick runs, so
	 * the slot's tick can see which entity triggered it.
	 */
	static void playEffect(Entity source, byte idx) {
		if (!Vec2.upgradeTypes[idx].active) {
			return;
		}

		Vec2.upgradeTypes[idx].pending = source;
		Vec2.upgradeTypes[idx].tick();
	}

	/**
	 * In autoMode: clear pending bands, clip to the scope rectangle, tile the backdrop, paint
	 * entities, clear strips uncovered by view movement, draw mode lines, crosshair and labels or
	 * power bar. Otherwise: flat sky, lanes, entities, then a zoom image or reticle. Modes 3 and 5
	 * end with letterbox bars.
	 */
	static void paint(Graphics g) {
		if (!GameScene.viewReady)
			return;
		Sprite crosshair = null;
		Rect vp = Vec2.viewport;
		// Two-element shake offset, x then y, applied to the scope rectangle, the backdrop and the
		// zoom image.
		int[] shake = GameState.computeCameraOffset();
		if (Vec2.autoMode) {
			g.setColor(0);
			// Each band is centred horizontally and one text line tall; leftBar sits at y 25,
			// rightBar 50 pixels above the bottom, topBar one line above that.
			if (0 != leftBar) {
				g.fillRect(Rect.bufferWidth - leftBar >> 1, 25, leftBar, Calc.renderer.getHeight());
				leftBar = 0;
			}
			if (0 != rightBar) {
				g.fillRect(Rect.bufferWidth - rightBar >> 1, Rect.bufferHeight - 50, rightBar, Calc.renderer.getHeight());
				rightBar = 0;
			}
			if (0 != topBar) {
				g.fillRect(Rect.bufferWidth - topBar >> 1, Rect.bufferHeight - 50 - Calc.renderer.getHeight(), topBar,
						Calc.renderer.getHeight());
				topBar = 0;
			}
			// The or-assign keeps a clear already requested and adds one in mode 11 when the hover
			// label would change; the fill is one pixel taller than the text row.
			if (needsClear |= GameState.currentMode == 11
					&& lastIconId != (Vec2.targetHovered ? 570360167 : 570360166)) {
				int barHeight = 0 + Calc.renderer.getHeight();
				g.fillRect(0, Rect.bufferHeight - barHeight, Rect.bufferWidth, barHeight + 1);
				needsClear = false;
			}
			// viewRect takes the crosshair's size centred on the buffer, e.g. buffer 240 wide and
			// crosshair 100 wide give x 70, then shake moves it.
			int w = (crosshair = hudImages[0]).getWidth();
			int h = crosshair.getHeight();
			viewRect.x = Rect.bufferWidth - w >> 1;
			viewRect.y = Rect.bufferHeight - h >> 1;
			viewRect.width = w;
			viewRect.height = h;
			viewRect.x += shake[0];
			viewRect.y += shake[1];
			// Clipping here keeps the backdrop and entities inside the scope; it is undone after
			// entities are painted.
			g.setClip(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
		}
		int vpY = vp.y;
		int hexCol;
		// Sky colour chosen by Vec2.cellX; buildBackground picks from the same three colours.
		if (1 == Vec2.cellX) {
			hexCol = 0xaac0c1;
		}
		else if (2 == Vec2.cellX) {
			hexCol = 0x636c6f;
		}
		else {
			hexCol = 0x5ca0c6;
		}
		// base sky
		if (!Vec2.autoMode) {
			// Outside autoMode the sky above horizonY is one flat fill, and the lanes cover the
			// screen from their screenY down.
			g.setColor(hexCol);
			g.fillRect(0, 0, Rect.bufferWidth, horizonY);
		}
		if (Vec2.autoMode) {
			// Left edge of the view is the facing minus half LOOK_RANGE, wrapped into [0,
			// primarySize) by repeated adds or subtracts.
			int startAngle = Vec2.world.targetX - (LOOK_RANGE >> 1);
			if (startAngle < 0)	// adjust start (neg)
				while (startAngle < 0) startAngle += ConfigValues.primarySize;
			else if (startAngle >= ConfigValues.primarySize) // cap range
				while (startAngle >= ConfigValues.primarySize) startAngle -= ConfigValues.primarySize;

			// normalize width to the tile width
			int span = (Rect.bufferWidth << 2) / cachedImage.getWidth() * cachedImage.getWidth();
			int shakeX = shake[0];
			int shakeY = shake[1];
			int tileWidth = cachedImage.getWidth();
			// Inside this branch autoMode is already set, so span always grows by half, e.g.
			// buffer 240 and tile 60 give 960 then 1440.
			if (Vec2.autoMode)
				span += span >> 1;
			// Maps the angle linearly onto span: a quarter turn with span 1440 gives 360; with
			// tiles 100 wide that is 3 whole tiles and srcX 60, so the first segment draws the
			// last 40 pixels of a tile.
			int scrolled = startAngle * span / ConfigValues.primarySize;
			int tiles = scrolled / tileWidth;
			int srcX = scrolled - tiles * tileWidth;	// remainder into first tile
			int segment;
			// After the first segment srcX is 0, so whole tiles follow until x passes the buffer
			// width; a zero tile width would never advance x.
			for (int x = 0; x < Rect.bufferWidth; x += segment) {
				segment = tileWidth - srcX;
				int y = 0;
				if (Vec2.autoMode) {
					// The backdrop moves up as the camera's y grows and follows the scope's offset
					// from the viewport.
					int top = 0 - Calc.fromFixed(Vec2.cameraPos[1]) + (viewRect.y - vpY);
					// Only the first segment is shifted by twice the shake; later segments
					// continue from where it ended, so the whole strip moves together.
					if (x == 0) {
						x -= shakeX << 1;
					}
					y = top - (shakeY << 1);
				}
				// Anchor 20 is TOP | LEFT in MIDP Graphics, so x and y are the top-left corner.
				cachedImage.drawRegionRaw(g, srcX, 0, segment, cachedImage.getHeight(), x, y, 20);
				srcX = 0;
			}
		}
		else {
			// Lanes are drawn in order 1 to 3, so the bottom lane overlaps the one above it;
			// invisible lane 0 is skipped.
			for (int i = 0; i < 4; i++) {
				GameScene lane = lanes[i];
				int viewTop = viewRect.y;
				int shakeX = shake[0];
				int shakeY = shake[1];
				if (!lane.visible)
					continue;
				// Same left-edge wrap as the backdrop, but including the lane's own drift.
				int startAngle = lane.position + lane.offset - (LOOK_RANGE >> 1);
				if (startAngle < 0)
					while (startAngle < 0) startAngle += ConfigValues.primarySize;
				else if (startAngle >= ConfigValues.primarySize)
					while (startAngle >= ConfigValues.primarySize) startAngle -= ConfigValues.primarySize;
				int laneWidth = lane.width;
				int tileWidth = lane.frameLength;		// frame total width
				// autoMode stretches both the scroll span and the tile step by half, matching the
				// 1.5 stretch of the backdrop.
				if (Vec2.autoMode) {
					laneWidth += laneWidth >> 1;
					tileWidth += tileWidth >> 1;
				}
				int scrolled = startAngle * laneWidth / ConfigValues.primarySize;
				// Rounds down to a tile boundary so srcX is the offset inside the first visible
				// tile.
				int tileStart = scrolled / tileWidth * tileWidth;
				int srcX = scrolled - tileStart;
				int segment;
				for (int x = 0; x < Rect.bufferWidth; x += segment) {
					Sprite frame = Vec2.autoMode ? lane.altFrames[lane.frameIndex[0]]
							: lane.frames[lane.frameIndex[0]];
					segment = tileWidth - srcX;
					int y = lane.screenY;
					if (Vec2.autoMode) {
						// In autoMode the lane's y follows the screen row at REACH, adjusted by
						// the scope offset and raised by its screenX.
						int top = Calc.fromFixed(Vec2.screenYFor(REACH)) + (viewTop - vpY) - lane.screenX;
						if (x == 0) {
							x -= shakeX << 1;
						}
						y = top - shakeY;
					}
					frame.drawRegionRaw(g, srcX, 0, segment, frame.getHeight(), x, y, 20);
					srcX = 0;
				}
			}
		}
		// draw entities farthest to nearest
		for (int i = 0; i < drawCount; i++) {
			// drawObjects is ordered far to near, so each later paint covers earlier ones.
			drawObjects[i].paint(g);
		}

		if (Vec2.autoMode) {
			// Clip is reset after entities so the HUD below can draw over the whole buffer.
			Sprite.resetClip(g);
		}
		if (Vec2.autoMode) {
			g.setColor(0);
			int yPos;
			// When the label height changed since the last frame, the bottom band of the taller of
			// the two heights is cleared.
			if (lastHeight != Calc.labelHeight
					&& (yPos = Rect.bufferHeight - Math.max(lastHeight, Calc.labelHeight)) < Rect.bufferHeight) {
				g.fillRect(0, yPos, Rect.bufferWidth, Rect.bufferHeight - yPos);
			}
			// clear the bands uncovered by the view moving
			{
				// radius and curr are how far the view moved vertically and horizontally since the
				// last frame; each sign picks the side left uncovered, e.g. a move from y 50 to 54
				// clears 4 rows at y 50 across the union of the old and new widths.
				int radius = fullRedraw ? 0 : viewRect.y - lastY;
				int curr = fullRedraw ? 0 : viewRect.x - lastX;
				int attrA = fullRedraw ? 0 : Math.min(viewRect.x, lastX);
				int prev = fullRedraw ? 0 : Math.min(viewRect.y, lastY);
				int attrB = fullRedraw ? Rect.bufferWidth : viewRect.width
						+ Math.abs(curr);
				int layer = fullRedraw ? Rect.bufferHeight
						: viewRect.height + Math.abs(radius);
				int vertical = Math.abs(radius);
				int hrztl = Math.abs(curr);
				// With fullRedraw the four fills cover the buffer above, below, left of and right
				// of viewRect instead of movement strips.
				if (radius > 0 || fullRedraw) {
					dirtyRect.x = attrA;
					dirtyRect.y = prev;
					dirtyRect.width = attrB;
					dirtyRect.height = fullRedraw ? viewRect.y : vertical;
					g.fillRect(dirtyRect.x, dirtyRect.y, dirtyRect.width,
							dirtyRect.height);
				}
				if (radius < 0 || fullRedraw) {
					dirtyRect.x = attrA;
					dirtyRect.y = prev + viewRect.height + (fullRedraw ? viewRect.y : 0);
					dirtyRect.width = attrB;
					dirtyRect.height = fullRedraw ? Rect.bufferHeight - dirtyRect.y : vertical;
					g.fillRect(dirtyRect.x, dirtyRect.y, dirtyRect.width,
							dirtyRect.height);
				}
				if (curr > 0 || fullRedraw) {
					dirtyRect.x = attrA;
					dirtyRect.y = prev;
					dirtyRect.width = fullRedraw ? viewRect.x : hrztl;
					dirtyRect.height = layer;
					g.fillRect(dirtyRect.x, dirtyRect.y, dirtyRect.width,
							dirtyRect.height);
				}
				if (curr < 0 || fullRedraw) {
					dirtyRect.x = attrA + viewRect.width + (fullRedraw ? viewRect.x : 0);
					dirtyRect.y = prev + (fullRedraw ? viewRect.y : 0);
					dirtyRect.width = fullRedraw ? Rect.bufferWidth - dirtyRect.x
							: hrztl;
					dirtyRect.height = layer;
					g.fillRect(dirtyRect.x, dirtyRect.y, dirtyRect.width,
							dirtyRect.height);
				}
			}
			// Stored for the next frame's movement and label-height comparisons.
			lastX = viewRect.x;
			lastY = viewRect.y;
			lastHeight = Calc.labelHeight;
			// Centre of the scope, used to place the mode lines below.
			int cx = viewRect.x + (crosshair.getWidth() >> 1);
			int cy = viewRect.y + (crosshair.getHeight() >> 1);
			g.setColor(0);
			// Mode 0 draws full cross lines and two thin bars, modes 1 and 2 draw split lines with
			// a stack of short ticks below centre, mode 4 two lines spreading downward; other
			// modes draw no lines.
			switch (GameState.currentMode) {
			case 0: {
				g.drawLine(cx, viewRect.y, cx, viewRect.y + viewRect.height);
				g.drawLine(viewRect.x, cy, viewRect.x + viewRect.width, cy);
				g.drawRect(viewRect.x, viewRect.y + 7, viewRect.width, 3);
				g.drawRect(viewRect.x, viewRect.y + viewRect.height - 13,
						viewRect.width, 3);
				g.drawLine(viewRect.x, cy + 1, cx - 10, cy + 1);
				g.drawLine(cx + 10, cy + 1, viewRect.x + viewRect.width,
						cy + 1);
				break;
			}
			case 1:
			case 2: {
				g.drawLine(cx, cy, cx, viewRect.y + viewRect.height);
				g.drawLine(viewRect.x, cy, cx - 5, cy);
				g.drawLine(cx + 5, cy, viewRect.x + viewRect.width, cy);
				g.drawLine(viewRect.x, cy + 1, cx - 10, cy + 1);
				g.drawLine(cx + 10, cy + 1, viewRect.x + viewRect.width,
						cy + 1);
				g.drawLine(cx - 2, cy + 4, cx + 2, cy + 4);
				g.drawLine(cx - 3, cy + 6, cx + 3, cy + 6);
				g.drawLine(cx - 4, cy + 8, cx + 4, cy + 8);
				g.drawLine(cx - 2, cy + 10, cx + 2, cy + 10);
				break;
			}
			case 4: {
				g.drawLine(cx, cy, cx - 5, viewRect.y + viewRect.height);
				g.drawLine(cx, cy, cx + 5, viewRect.y + viewRect.height);
				break;
			}
			default:
				break;
			}
			// Crosshair image is drawn after the lines so its pixels cover them.
			crosshair.drawFrame(g, viewRect.x, viewRect.y);
			// bbox center
			cx = vp.x + (crosshair.getWidth() >> 1);
			cy = vp.y + (crosshair.getHeight() >> 1);
			// store hit center
			GameState.msgX = cx;
			GameState.msgY = cy;
			// In mode 11 the hover label is drawn and its id kept so the next frame knows whether
			// the text row must be cleared.
			if (GameState.currentMode == 11) {
				int resId;
				lastIconId = resId = Vec2.targetHovered ? 570360167 : 570360166;
				Calc.renderer.drawString(g, MenuScreen.getLabel(resId), Rect.bufferWidth >> 1,
						Rect.bufferHeight - (0 + Calc.renderer.getHeight()), 1);
			}
			else if (Sprite
					.isPlayableType(GameState.currentMode)
					&& Vec2.stage != 13) {
				// The message is drawn only on a full redraw; the bar is drawn only when its value
				// changed, or on a full redraw.
				int barHeight;
				if (fullRedraw)
					Calc.renderer.drawString(g, message, 18, 5, 20);
				barHeight = GameState.getTimeScale();
				if (fullRedraw || barHeight != lastPower) {
					g.setColor(0xff9600);
					g.drawRect(18, 18, 40, 6);
					// Filled width is value times 40 over Calc.scale(1): at half of that scale it
					// is 20, and the 19 pixels from x 39 are blacked out.
					int barInnerWidth = (barHeight * 40) / Calc.scale(1);
					g.setColor(0xff9600);
					g.fillRect(18, 18, barInnerWidth, 6);
					if (barInnerWidth < 40) {
						g.setColor(0);
						g.fillRect(barInnerWidth + 18 + 1, 19, 39 - barInnerWidth, 5);
					}
					lastPower = barHeight;
				}
			}
		}
		else if (GameState.boostActive) {
			Sprite zoomImg = null;
			int fx, fy, tx, ty;
			if (GameState.currentMode == 3) {
				zoomImg = hudImages[1];
			}
			fx = Vec2.cameraPos[0];
			fy = Vec2.cameraPos[1];
			if (zoomImg != null) {
				tx = Calc.fromFixed(fx)
						+ shake[0] - (zoomImg.getWidth() >> 1);
				ty = Calc.fromFixed(fy)
						+ shake[1] - (zoomImg.getHeight() >> 1);
				GameState.msgX = tx + (zoomImg.getWidth() >> 1);
				GameState.msgY = ty + (zoomImg.getHeight() >> 1);
				zoomImg.drawFrame(g, tx, ty);
			}
			else {
				drawReticle(g, fx, fy);
			}
		}
		else if (GameState.autoMode) {
			drawReticle(g, Vec2.cameraPos[0],
					Vec2.cameraPos[1]);
		}
		// Letterbox bars up to 20 pixels tall at top and bottom: while boosting they grow from 0
		// to 20 as hitDelay falls from 500 to 0, otherwise they shrink, e.g. hitDelay 250 gives 10
		// either way.
		if (GameState.currentMode == 3
				|| GameState.currentMode == 5) {
			int overlay = 0;
			if (GameState.boostActive) {
				if (GameState.hitDelay > 0)
					overlay = 20 - (20 * GameState.hitDelay) / 500;
				else
					overlay = 20;
			}
			else {
				if (GameState.hitDelay > 0)
					overlay = (20 * GameState.hitDelay) / 500;
				else
					overlay = 0;
			}
			if (overlay > 0) {
				g.setColor(0);
				g.fillRect(0, 0, Rect.bufferWidth, overlay);
				g.setColor(0);
				g.fillRect(0, Rect.bufferHeight - overlay, Rect.bufferWidth,
						overlay);
			}
		}
	}

	/**
	 * Resets the decor pool index, creates missing lanes, loads lanes 1 to 3 with the image of the
	 * same type, stacks them from the bottom, sets horizonY, loads Calc.cells slots 0 and 4 and
	 * appends ten decor objects to readyObjects.
	 */
	static void initLanes() {
		// rebuild lane textures
		spriteCount = 0;
		for (byte layer = 0; layer < 4; layer++) {
			if (lanes[layer] == null) {
				lanes[layer] = new GameScene();
			}
			if (layer == 0) {
				lanes[layer].visible = false;
			}
			else {
				lanes[layer].visible = true;
				lanes[layer].laneIndex = layer;
				lanes[layer].loadFrames(layer);
				lanes[layer].width = 0;
				lanes[layer].frameLength = lanes[layer].frames[0].getWidth();
				// tile init
				int remaining = Rect.bufferWidth << 2;
				while (remaining > 0) {
					lanes[layer].width += lanes[layer].frameLength;
					remaining -= lanes[layer].frameLength;
				}
				lanes[layer].frameIndex = new int[] { 0 };
			}
		}
		// Lane 3 sits on the bottom edge and each higher lane directly above the last, lane 1 with
		// 7 pixels of overlap; e.g. buffer 320 high and heights 40, 30, 27 give y 280, 250, 230,
		// screenX 45 and 75, and horizonY 241.
		int screenBottom = Rect.bufferHeight;
		// bottom lane
		int currentY = screenBottom
				- lanes[3].frames[lanes[3].frameIndex[0]].getHeight();
		lanes[3].screenY = currentY;
		lanes[3].screenX = 0;
		int height2 = lanes[2].currentFrameHeight();
		int y2 = currentY - height2;
		int x2 = 0 + (height2 + (height2 >> 1));
		lanes[2].screenY = y2;
		lanes[2].screenX = x2;
		int height1 = lanes[1].currentFrameHeight() - 7;
		int y1 = y2 - height1;
		int x1 = x2 + (height1 + (height1 >> 1));
		lanes[1].screenY = y1;
		lanes[1].screenX = x1;
		lanes[1].speed = 768;
		horizonY = y1 + 11;
		(Calc.cells = new Sprite[8][1])[0][0] = new Sprite(loadImageBytes(570491360, 0));
		// Decor objects pick one of these two loaded cells through cellIndex 4 or 0.
		Calc.cells[4][0] = new Sprite(loadImageBytes(570491361, 0));
		// spawn seed cells
		for (int i = 0; i < 10; i++) {
			// A side of 0 gives cellIndex 4, any other value gives 0.
			int side = Calc.rangeInt(0, 3);
			Vec2 center = Vec2.world.scene;
			// Each seed lands uniformly inside a square reaching REACH from the player on each
			// axis.
			int deltaX = Calc.rangeInt(center.x - REACH, center.x + REACH);
			int deltaY = Calc.rangeInt(center.y - REACH, center.y + REACH);
			Vec2 offset = new Vec2(deltaX, deltaY);
			int slot = objectCount++;
			int size_y = side == 0 ? 4 : 0;
			// Pool entries are reused, so repeated initLanes calls reset the same ten decor
			// objects instead of allocating new ones.
			if (cachedSprites[spriteCount] == null) {
				cachedSprites[spriteCount] = new Calc();
			}
			Calc decor = cachedSprites[spriteCount];
			decor.scene.set(offset);
			decor.cellIndex = (byte) size_y;
			spriteCount++;
			readyObjects[slot] = decor;
		}
	}

	/**
	 * True only when statType is in 0 to 5 and that stat table's flag is set.
	 */
	static boolean isActive(int statType) {
		for (int i = 0; i < 6; i++)
			if (i == statType && ((boolean[]) Vec2.statTables[i][1])[0])
				return true;
		return false;
	}

	/**
	 * Compares each active unit's squared distance with mixInt(REACH, REACH), skipping far ones. A
	 * unit whose slotData entry has a positive first value spawns at that distance and at the
	 * facing plus the second value; others get a random distance shrunk by slot 0's level and a
	 * random angle. The angle is then turned by the facing, scaled by distance and added to the
	 * player's position.
	 */
	static void spawnObjects() {
		int windowDistance = Calc.mixInt(REACH, REACH);
		for (int i = 0; i < Vec2.activeCount; i++) {
			Unit unit = Vec2.activeUnits[i];
			Vec2 toUnit = Vec2.subtract(
					unit.scene, Vec2.world.scene);
			int lengthSq = Calc.dotProduct(toUnit, toUnit);
			if (lengthSq > windowDistance)
				continue;
			int initSize;
			int radius;
			if (((int[]) Vec2.slotData[unit.getTypeIndex()][1])[0] > 0) {
				initSize = ((int[]) Vec2.slotData[unit.getTypeIndex()][1])[0];
				radius = Vec2.world.targetX
						+ ((int[]) Vec2.slotData[unit.getTypeIndex()][1])[1];
			}
			else {
				// oldRadius is REACH minus mixInt(level, REACH/2); the random pick runs from
				// REACH/2 below that, not under 0, and is then raised to at least MIN_SPAN.
				int level = GameState.getSlotLevel((byte) 0);
				int oldRadius = REACH - Calc.mixInt(level, REACH >> 1);
				int intFeature = Math.max(oldRadius - (REACH >> 1), 0);
				int minRadius = Calc.rangeInt(intFeature, oldRadius);
				initSize = Math.max(MIN_SPAN, minRadius);
				radius = Calc.randomBelow(ConfigValues.primarySize);
			}
			unit.setAngle(radius);
			unit.timer = initSize;
			Vec2 playerCell = new Vec2(
					Calc.xFor(Vec2.world.targetX),
					Calc.yFor(Vec2.world.targetX));
			Vec2 playerOffset = new Vec2();
			// rotate the spawn direction by the player's facing
			playerOffset.x = Calc.mixInt(Calc.xFor(radius),
					playerCell.x)
					- Calc.mixInt(Calc.yFor(radius),
							playerCell.y);
			playerOffset.y = Calc.mixInt(Calc.yFor(radius),
					playerCell.x)
					+ Calc.mixInt(Calc.xFor(radius),
							playerCell.y);
			playerOffset.x = Calc.mixInt(playerOffset.x,
					initSize);
			playerOffset.y = Calc.mixInt(playerOffset.y,
					initSize);
			Vec2 playerCenter = Vec2.world.scene;
			unit.scene.set(Vec2.add(playerCenter,
					playerOffset));
			// Reset units are appended to readyObjects, so repeated calls grow objectCount.
			unit.waitTicks = 0;
			unit.anim.restart();
			readyObjects[objectCount++] = unit;
		}
	}

	/**
	 * Per frame: tips, world and upgrade updates, object updates, lane scrolling, target reset,
	 * optional static rebuild, filtering into drawObjects, depth insertion of animals, the aim
	 * pick and, in stage 13, the item respawn queue.
	 */
	static void update(int dt) {
		// update frame state
		Vec2.newGameFlag = true;
		if (Vec2.stage == 0) {
			if (!Vec2.isTipShown(3)) {
				Vec2.showTip((byte) 3, 0);
			}
			else if (Vec2.cellX == 1
					&& !Vec2.isTipShown(6)) {
				Vec2.showTip((byte) 6, 0);
			}
		}
		// The world update is skipped while Vec2.tickPause reports a pause; the rest of the frame
		// still runs.
		if (!Vec2.tickPause(dt)) {
			Vec2.world.update(dt);
		}
		// All ten upgrade slots advance except in stage 13.
		if (Vec2.stage != 13) {
			for (byte i = 0; i < 10; i++) {
				Vec2.upgradeTypes[i].advance(dt);
			}
		}
		for (int h = 0; h < objectCount; h++) {
			readyObjects[h].update(dt);
		}
		// update lanes
		for (int _lane = 0; _lane < 4; _lane++) {
			GameScene lane = lanes[_lane];
			if (!lane.visible)
				continue;
			// Idle drift by fromFixed(dt * cellX) applies only while neither turn flag is set and
			// is wrapped back under primarySize.
			if (lane.laneIndex == 0) {
				lane.tmpPoint.x = Calc.xFor(lane.position);
				lane.tmpPoint.y = Calc.yFor(lane.position);
				lane.offset += (Vec2.roundFlag || Vec2.waveFlag) ? 0
						: Calc
								.fromFixed(dt
										* Vec2.cellX);
				lane.offset %= ConfigValues.primarySize;
			}
			// Turning moves lanes in opposite directions for the two flags, scaled by each lane's
			// speed.
			if (Vec2.roundFlag) {
				lane.position -= Calc.mixInt(lane.speed, Calc
						.fromFixed(dt * Vec2.computeSpeed()));
			}
			else if (Vec2.waveFlag) {
				lane.position += Calc.mixInt(lane.speed, Calc
						.fromFixed(dt * Vec2.computeSpeed()));
			}
		}
		// targeting reset
		Vec2.selectedUnit = null;
		// Target fields are cleared every frame; the aim pick below refills them only when a unit
		// lies under the aim.
		Vec2.selectedSlot = -1;
		Vec2.turnIndex = -1;
		Vec2.score = 0;
		Vec2.targetHovered = false;
		drawCount = 0;

		{
			// Facing direction for the alignment test; objects whose offset dots with it below
			// cursorAngle are dropped.
			int angle = Vec2.world.targetX;
			cursorPos.x = Calc.xFor(angle);
			cursorPos.y = Calc.yFor(angle);
		}
		// minimum facing alignment for an object to be drawn
		int cursorAngle = Calc.xFor(Calc.scale(55));
		int deltaX, deltaY;
		// Static objects are placed and sorted only on request; animals are skipped here because
		// they move and are inserted every frame below.
		if (pendingRebuild) {
			pendingRebuild = false;
			visibleCount = 0;
			// pass 1
			for (int index = 0; index < objectCount; index++) {
				if (readyObjects[index].isAnimal()) {
					continue;
				}
				Entity obj = readyObjects[index];
				Vec2 toObj = obj.scene;
				int angle = angleBetween(toObj,
						Vec2.world.scene);
				// Object width as an angle: getRange scaled by LOOK_RANGE over the buffer width;
				// the span is centred on the object's angle and both ends move up a full turn when
				// the left end is negative, so deltaX never exceeds deltaY.
				int objRange = Calc.mixInt(obj
						.getRange(), LOOK_RANGE);
				objRange = Calc.divide(
						objRange,
						Calc.scale(Rect.bufferWidth));
				int halfRange = objRange >> 1;
				deltaX = angle - halfRange;
				deltaY = angle + halfRange;
				if (deltaX < 0) {
					deltaX += ConfigValues.primarySize;
					deltaY += ConfigValues.primarySize;
				}
				obj.setPosition(deltaX, deltaY);
				visibleObjects[visibleCount++] = obj;
				angleBetween(toObj, Vec2.world.scene);
				// timer holds the distance to the player; it is the depth key for isNearer and the
				// distance used by the filter below.
				obj.timer = Vec2.length(Vec2.subtract(
						toObj, Vec2.world.scene));
			}
			// far-to-near sort
			for (int i = 0; i < visibleCount - 1; i++) {
				for (int j = i + 1; j < visibleCount; j++) {
					if (isNearer(visibleObjects[i],
							visibleObjects[j])) {
						// swap
						Entity temp = visibleObjects[i];
						visibleObjects[i] = visibleObjects[j];
						visibleObjects[j] = temp;
						// After a swap, i is decremented so the outer loop's i++ revisits the same
						// slot and compares the new occupant against every later entry. The sort
						// ends only when no entry at i is nearer than any later entry.
						i--; // recheck this position
						break;
					}
				}
			}
		}
		// filter visible list
		drawCount = 0;
		// Filtering keeps the sorted order and uses the distance stored at the last rebuild rather
		// than a fresh one.
		for (int gridIndex = 0; gridIndex < visibleCount; gridIndex++) {
			Entity obj = visibleObjects[gridIndex];
			Vec2.subtractInto(tmpVector, obj.scene, Vec2.world.scene);
			int tempVector;
			if (Calc.dotProduct(tmpVector, cursorPos) >= cursorAngle
					&& (tempVector = visibleObjects[gridIndex].timer) >= MIN_SPAN
					&& tempVector <= REACH) {
				drawObjects[drawCount++] = visibleObjects[gridIndex];
			}
		}
		// insert units sorted by depth
		for (int j = 0; j < objectCount; j++) {
			// Animals are culled with a fresh distance, given a span around getCenter, and
			// inserted before the first drawn entry nearer than them, keeping drawObjects far to
			// near.
			if (readyObjects[j].isAnimal()) {
				Entity obj = readyObjects[j];
				Vec2.subtractInto(tmpVector, obj.scene, Vec2.world.scene);
				if (Calc.dotProduct(tmpVector, cursorPos) < cursorAngle)
					continue;
				int dist = Vec2.length(tmpVector);
				if (dist < MIN_SPAN || dist > REACH)
					continue;
				int targetAngle = obj.getCenter();
				int range = Calc.mixInt(obj.getRange(),
						LOOK_RANGE);
				range = Calc.divide(range,
						Calc.scale(Rect.bufferWidth));
				deltaX = targetAngle - (range >> 1);
				deltaY = targetAngle + (range >> 1);
				if (deltaX < 0) {
					deltaX += ConfigValues.primarySize;
					deltaY += ConfigValues.primarySize;
				}
				obj.setPosition(deltaX, deltaY);
				int infEnd;
				for (infEnd = 0; infEnd < drawCount
						&& !isNearer(drawObjects[infEnd], obj); infEnd++);
				if (infEnd < drawCount) {
					for (int k = drawCount - 1; k >= infEnd; k--) {
						drawObjects[k + 1] = drawObjects[k];
					}
				}
				drawObjects[infEnd] = obj;
				drawCount++;
			}
		}
		// pick the unit under the aim point
		if (Vec2.autoMode) {
			// Scans from nearest to farthest. br follows exact-bounds hits: an animal is taken
			// under the rules below and a non-animal covering the aim clears br and lowers
			// farthest. closestAny is the animal whose enlarged box holds the aim with its centre
			// closest to it.
			Unit br = null;
			Unit closestAny = null;
			int bestSqr = -1;
			Rect vp = Vec2.viewport;
			aimPos.x = vp.x
					+ (vp.width >> 1);
			aimPos.y = vp.y
					+ (vp.height >> 1);
			int farthest = -1;
			for (int i = drawCount - 1; i >= 0; i--) {
				Rect bounds = drawObjects[i].getBounds();
				Rect iconBounds = hoverRect;
				if (drawObjects[i].isAnimal()) {
					// Hover targets get a hit box at least 25 px and then doubled, kept centered
					// on the original bounds, which the exact-bounds test below still reads.
					iconBounds.width = Math.max(bounds.width, 25);
					iconBounds.height = Math.max(bounds.height, 25);
					iconBounds.width <<= 1;
					iconBounds.height <<= 1;
					iconBounds.x = bounds.x + (bounds.width - iconBounds.width >> 1);
					iconBounds.y = bounds.y + (bounds.height - iconBounds.height >> 1);
					if (iconBounds.contains(aimPos.x,
							aimPos.y)) {
						int iconCenterX = iconBounds.x + (iconBounds.width >> 1);
						int iconCenterY = iconBounds.y + (iconBounds.height >> 1);
						int distSq = (iconCenterX - aimPos.x) * (iconCenterX - aimPos.x)
								+ (iconCenterY - aimPos.y) * (iconCenterY - aimPos.y);
						if (bestSqr == -1 || distSq < bestSqr) {
							bestSqr = distSq;
							closestAny = (Unit) drawObjects[i];
						}
					}
				}
				if (aimPos.x >= bounds.x
						&& aimPos.x <= bounds.x + bounds.width
						&& aimPos.y >= bounds.y
						&& aimPos.y <= bounds.y + bounds.height) {
					if (drawObjects[i].isAnimal()) {
						int tval = drawObjects[i].timer;
						if (farthest == -1 || tval < farthest || br != null) {
							farthest = tval;
							br = (Unit) drawObjects[i];
						}
					}
					else {
						br = null;
						if (farthest == -1
								|| drawObjects[i].timer < farthest) {
							farthest = drawObjects[i].timer;
						}
					}
				}
			}
			// The exact-hit animal fires upgrade slot 1 with itself as the source.
			if (br != null) {
				playEffect(br, (byte) 1);
			}
			// Selection info is copied from the closest hover candidate; selectedUnit is set only
			// for a live, not-yet-hovered unit of type A or B.
			if (closestAny != null) {
				if (!closestAny.isCarcass() && !closestAny.hovered
						&& (Vec2.isTypeA(closestAny.getTypeIndex())
								|| Vec2.isTypeB(closestAny.getTypeIndex()))) {
					Vec2.selectedUnit = closestAny;
				}
				Vec2.selectedSlot = closestAny.strength;
				Vec2.turnIndex = closestAny.level;
				Vec2.score = closestAny.timer;
				Vec2.targetHovered = closestAny.hovered;
			}
		}
		int direct = dt;
		// item system (spawn/cleanup)
		if (Vec2.stage == 13) {
			// Timers stop at 0, and a negative timer is reset to 0.
			for (int i = 0; i < activeItemCount; i++) {
				if (itemTimers[i] > 0) {
					itemTimers[i] -= direct;
					if (itemTimers[i] <= 0) {
						itemTimers[i] = 0;
					}
				}
				else if (itemTimers[i] < 0) {
					itemTimers[i] = 0;
				}
			}
			for (int i = 0; i < activeItemCount; i++) {
				if (itemTimers[i] == 0) {
					int initAngle;
					// 50/50
					if (Calc.randomBelow(2) < 1) {
						activeItems[i].setSide((byte) 2);
						// Ready items appear just inside halfViewAngle, either left or right of the
						// player's facing. The angle is wrapped back into [0, primarySize).
						if ((initAngle = Vec2.world.targetX - Unit.halfViewAngle + 10) < 0)
							initAngle += ConfigValues.primarySize;
					}
					else {
						activeItems[i].setSide((byte) 3);
						if ((initAngle = Vec2.world.targetX + Unit.halfViewAngle - 10) >= ConfigValues.primarySize)
							initAngle -= ConfigValues.primarySize;
					}
					Vec2.resetUnit(activeItems[i]);
					// Distance is random between mixInt(256, CELL_SPAN) and mixInt(1013,
					// CELL_SPAN); scene is set straight from that distance along initAngle,
					// without adding the player's position.
					int unitRadius = Calc.mixInt(256,
							CELL_SPAN);
					int cap = Calc
							.mixInt(1013, CELL_SPAN);
					activeItems[i].timer = Calc.rangeInt(
							unitRadius, cap);
					activeItems[i].setAngle(initAngle);
					activeItems[i].scene.setXY(Calc.mixInt(
							activeItems[i].timer,
							Calc.xFor(initAngle)),
							Calc.mixInt(
									activeItems[i].timer,
									Calc.yFor(initAngle)));
					// The spawned item leaves the waiting queue: later entries and their timers
					// shift down by one and i is decremented, so the entry that moved into slot i
					// is checked on this same pass.
					for (int j = i + 1; j < activeItemCount; j++) {
						activeItems[j - 1] = activeItems[j];
						itemTimers[j - 1] = itemTimers[j];
					}
					if (activeItemCount > 0)
						activeItemCount--;
					i--;
				}
			}

			// remove waiting items from the draw list
			for (int i = 0; i < activeItemCount; i++) {
				// Each queued item is searched from the near end of drawObjects and removed by
				// shifting when found; a carcass stays drawn while it waits.
				int index;
				for (index = drawCount - 1; index >= 0 && drawObjects[index] != activeItems[i]; index--);
				if (index >= 0 && !drawObjects[index].isCarcass()) {
					for (int j = index + 1; j < drawCount; j++) {
						drawObjects[j - 1] = drawObjects[j];
					}
					if (drawCount > 0)
						drawCount--;
				}
			}

			// queue far or active group A units for respawn
			for (int b = 0; b < objectCount; b++) {
				// Group A animals not already queued are queued once they are beyond halfViewAngle
				// or dead; a carcass waits 4000, others 1 to 2000 at random.
				if (!readyObjects[b].isAnimal()
						|| !Vec2.isTypeA(readyObjects[b].getTypeIndex()))
					continue;
				int d;
				for (d = 0; d < activeItemCount && activeItems[d] != readyObjects[b]; d++)
					;
				if (d == activeItemCount
						&& (readyObjects[b].distanceToTarget() > Unit.halfViewAngle || readyObjects[b]
								.isCarcass())) {
					if (readyObjects[b].isCarcass()) {
						itemTimers[activeItemCount] = 4000;
					}
					else {
						itemTimers[activeItemCount] = 1 + Calc.randomBelow(2000);
					}
					activeItems[activeItemCount++] = (Unit) readyObjects[b];
				}
			}
		}
	}

	/**
	 * Empties the queue by count only; the array slots keep their references.
	 */
	static void resetItemCount() {
		activeItemCount = 0;
	}

	/**
	 * Normalises the offset into the shared tmpVector, clamps both parts to one unit, takes asin
	 * of x and uses the signs of x and y to pick one of four quadrant formulas giving an angle in
	 * a full turn.
	 */
	private static int angleBetween(Vec2 toObj, Vec2 toWorld) {
		int angle;
		Vec2.subtractInto(tmpVector, toObj,
				toWorld);
		tmpVector = Vec2.normalized(tmpVector);
		angle = 0;
		if (tmpVector.x > Calc.scale(1))
			tmpVector.x = Calc.scale(1);
		else if (tmpVector.x < -Calc.scale(1))
			tmpVector.x = -Calc.scale(1);
		if (tmpVector.y > Calc.scale(1))
			tmpVector.y = Calc.scale(1);
		else if (tmpVector.y < -Calc.scale(1))
			tmpVector.y = -Calc.scale(1);
		// Build a full-turn angle from the asin of x, using the sign of y to choose the half-turn.
		// 184320 is a half turn and ConfigValues.primarySize a full turn.
		if (tmpVector.x > 0) {
			if (tmpVector.y > 0) {
				angle = Calc.scale(Sprite
						.asinFixed(tmpVector.x));
			}
			else {
				angle = ConfigValues.primarySize - Calc.scale(Sprite.asinFixed(tmpVector.x));
			}
		}
		else {
			if (tmpVector.y > 0) {
				angle = 184320 - Calc.scale(Sprite.asinFixed(-tmpVector.x));
			}
			else {
				angle = 184320 + Calc.scale(Sprite.asinFixed(-tmpVector.x));
			}
		}
		return angle;
	}

	/**
	 * u must be a Unit or the cast throws ClassCastException; the stat is multiplied by 100 before
	 * Calc.fromFixed.
	 */
	static int getValue(Entity u, byte index) {
		return Calc.fromFixed(100 * ((Unit) u).statValues[index]);
	}

	/**
	 * Only while boosting: counts the shot, then tests drawn objects nearest first against the
	 * stored hit point. hitAny tells farther objects something nearer was hit, and active is true
	 * when the object is beyond the mode's range value; hit animals get reaction 11 and missed
	 * animals fire slot 2.
	 */
	static void updateShots() {
		if (GameState.boostActive) {
			boolean hitAny = false;
			Object[] state = Vec2.statTables[GameState.currentMode];
			int selected = GameState.msgX;
			int previous = GameState.msgY;
			if (Vec2.stage == 0) {
				GameState.shotsFired++;
			}
			else {
				GameState.cooldown++;
			}
			for (int n = drawCount - 1; n >= 0; n--) {
				boolean active = drawObjects[n].timer > ((int[]) state[0])[2];
				if (drawObjects[n].collides(selected, previous, hitAny, active)) {
					if (drawObjects[n].isAnimal()) {
						drawObjects[n].requestReaction((byte) 11);
					}
					hitAny = true;
				}
				else if (drawObjects[n].isAnimal()) {
					playEffect(drawObjects[n], (byte) 2);
				}
			}
		}
	}

	/**
	 * Only in GameState.autoMode: with no reserve it shows a message and stops; otherwise the hit
	 * point becomes an angle and depth, then an offset from the player whose world cell upgrade
	 * slot 8 claims.
	 */
	static void updateBomb() {
		if (GameState.autoMode) {
			if (GameState.reserve == 0) {
				Vec2.showMessage((byte) 0, 570360178);
				return;
			}
			int selected = GameState.msgX;
			int previous = GameState.msgY;
			if (GameState.reserve > 0)
				GameState.reserve--;
			int cMin = Vec2.angleAtScreenX(selected);
			int bMax = Vec2.depthAtScreenY(previous);
			Vec2 effectScene = new Vec2();
			effectScene.x = Calc.mixInt(bMax, Calc.xFor(cMin));
			effectScene.y = Calc.mixInt(bMax, Calc.yFor(cMin));
			Vec2.upgradeTypes[8].claimCell(Vec2.add(Vec2.world.scene, effectScene));
			Vec2.showMessage((byte) 0, 570360152);
		}
	}

	// calculates whether a is nearer than b, so that a sorts after b
	private static boolean isNearer(Entity a, Entity b) {
		// Objects with the smaller timer are nearer, sort after and are painted last. On a tie, the
		// larger center sorts after, which keeps the order stable for equal depths.
		if (a.timer < b.timer) return true;
		if (a.timer != b.timer) return false;
		// ties are broken by center
		return a.getCenter() > b.getCenter();
	}

	/**
	 * Returns the same array it is given.
	 */
	public static byte[] passThrough(byte[] data) {
		return data;
	}

	/**
	 * The second argument is ignored; only the resource id is used.
	 */
	private static byte[] loadImageBytes(int resourceId, int reserved) {
		return Calc.loadBytes(resourceId);
	}

	/**
	 * Drops image and object references so they can be collected; arrays and counts stay as they
	 * are.
	 */
	public static void clearCaches() {
		cachedImage = null;
		int i;
		for (i = 0; i < 4; i++) {
			if (lanes[i] != null) {
				if (lanes[i].frames != null) {
					for (int j = 0; j < lanes[i].frames.length; j++) {
						lanes[i].frames[j] = null;
					}
				}
				if (lanes[i].altFrames != null) {
					for (int k = 0; k < lanes[i].altFrames.length; k++) {
						lanes[i].altFrames[k] = null;
					}
				}
			}
		}
		for (i = 0; i < readyObjects.length; i++) {
			readyObjects[i] = null;
		}
		for (i = 0; i < visibleObjects.length; i++) {
			visibleObjects[i] = null;
		}
		for (i = 0; i < activeItems.length; i++) {
			activeItems[i] = null;
		}
		for (i = 0; i < drawObjects.length; i++) {
			drawObjects[i] = null;
		}
		for (i = 0; i < cachedCells.length; i++) {
			cachedCells[i] = null;
		}
	}

	// vertical gradient, one row per pixel
	private static void fillGradient(Graphics g, boolean pre, int x, int y,
			int width, int height, int fromColor, int toColor, int ditherMode, int stepSize, int mode) {
		// Shifting left then unsigned right isolates one byte: bits 16 to 23 for red, 8 to 15 for
		// green, 0 to 7 for blue.
		int fromRed = fromColor << 8 >>> 24;
		int fromGreen = fromColor << 16 >>> 24;
		int fromBlue = fromColor << 24 >>> 24;
		int toRed = toColor << 8 >>> 24;
		int toGreen = toColor << 16 >>> 24;
		int toBlue = toColor << 24 >>> 24;
		if (height <= 0) {
			return;
		}
		// Each row is a linear blend with exact endpoints, e.g. red 0 to 255 over 4 rows gives 0,
		// 85, 170, 255; rows span from x 0 across width.
		for (int i = 0; i < height; ++i) {
			int red = fromRed;
			int green = fromGreen;
			int blue = fromBlue;
			if (height != 1) {
				red += i * (toRed - fromRed) / (height - 1);
				green += i * (toGreen - fromGreen) / (height - 1);
				blue += i * (toBlue - fromBlue) / (height - 1);
			}
			g.setColor(red << 16 | green << 8 | blue);
			g.fillRect(0, y + i, width, 1);
		}
	}

	/**
	 * Draws the aiming reticle centred on the given position.
	 * @param g - Graphics context to draw in
	 * @param xPos - fixed-point x position
	 * @param yPos - fixed-point y position
	 */
	private static void drawReticle(Graphics g, int xPos, int yPos) {
		// Outer 28-pixel circle and inner 14-pixel circle with four ticks; the pixel centre is
		// stored in msgX and msgY as the shot point.
		int left = Calc.fromFixed(xPos) - 14;
		int top = Calc.fromFixed(yPos) - 14;
		GameState.msgX = Calc.fromFixed(xPos);
		GameState.msgY = Calc.fromFixed(yPos);
		g.setColor(0);
		g.drawArc(left, top, 28, 28, 0, 360);
		g.drawArc(left + 7, top + 7, 14, 14, 0, 360);
		// Draws each of the lines for the reticle
		// left
		g.drawLine(left, top + 14 + 1, left + 7 + 2, top + 14 + 1);
		// right
		g.drawLine(left + 28 + 1, top + 14 + 1, left + 14 + 7, top + 14 + 1);
		// top
		g.drawLine(left + 14 + 1, top, left + 14 + 1, top + 7 + 2);
		// bottom
		g.drawLine(left + 14 + 1, top + 14 + 7, left + 14 + 1, top + 28 + 2);
	}

	/**
	 * Paints a quarter-width, 1.5-height tile of stacked vertical gradients: sky to ht - 210, then
	 * bands of 30, 60, 90, 30 and 30 rows, then the rest to the bottom, each starting where the
	 * previous one ended, with sparse dots as texture.
	 */
	static void buildBackground() {
		cachedImage = null;
		Image buffer = Image.createImage(Rect.bufferWidth
				>> 2, Rect.bufferHeight + (Rect.bufferHeight >> 1) + 12);
		Graphics g = buffer.getGraphics();
		// ht follows the screen row at REACH plus a quarter of the tile height; if ht - 210 is not
		// positive the first gradient draws nothing.
		int ht = Calc.fromFixed(Vec2.screenYFor(REACH))
				+ (buffer.getHeight() >> 2);
		int wd = Rect.bufferWidth;
		// starting color of the first gradient
		int prewarn = 0x9aafc1;
		int desaturate = Vec2.cellX == 1 ? 0xaac0c1
				: (Vec2.cellX == 2 ? 0x636c6f : 0x5ca0c6);
		fillGradient(g, true, 0, 0, wd, ht - 210, prewarn, desaturate, 0, 1, 0);
		fillGradient(g, true, 0, ht - 210, wd, 30, desaturate, 0xd6dee5, 0, 1, 0);
		fillGradient(g, true, 0, ht - 180, wd, 60, 0xd6dee5, 0x948e84, 0, 1, 0);
		fillGradient(g, true, 0, ht - 120, wd, 90, 0x948e84, 0x8b602a, 0, 1, 0);
		// Dots sit a sixteenth of the buffer width apart.
		int step = wd >> 4;
		int dotX = step;
		int dotY = ht - 90;
		g.setColor(0xd6dee5);
		g.drawLine(dotX, dotY, dotX, dotY);
		g.drawLine(dotX + step, dotY - 4, dotX + step, dotY - 4);
		fillGradient(g, true, 0, ht - 30, wd, 30, 0x8b602a, 0x9c902d, 0, 1, 0);
		dotX = step;
		dotY = ht - 30;
		g.setColor(0x9c902d);
		g.drawLine(dotX, dotY, dotX, dotY);
		g.drawLine(dotX + step, dotY - 4, dotX + step, dotY - 4);
		g.drawLine(dotX + (step << 1), dotY, dotX + (step << 1), dotY);
		fillGradient(g, true, 0, ht, wd, 30, 0x9c902d, 0x645624, 0, 1, 0);
		dotY = ht;
		g.setColor(0x645624);
		g.drawLine(0, dotY, 1, dotY);
		g.drawLine(step, dotY - 4, step + 1, dotY - 4);
		g.drawLine(0 + (step << 1), dotY, 0 + (step << 1) + 1, dotY);
		fillGradient(g, true, 0, ht + 30, wd, buffer.getHeight() - (ht + 30),
				0x645624, 0x9c902d, 0, 1, 0);
		g.setColor(0x9c902d);
		dotX = step;
		dotY = ht + 30;
		g.drawLine(dotX, dotY, dotX + 2, dotY);
		g.drawLine(dotX + (step << 1), dotY - 4, dotX + (step << 1) + 2, dotY - 4);
		cachedImage = new Sprite(buffer);
	}

	/**
	 * Section 3 gives an image id, sections 0, 1, 2, 4, 5 and 11 give 0, and any other value gives
	 * -1.
	 */
	static int getScopeImageId(int sectionIndex) {
		switch (sectionIndex) {
		case 0:
			return 0;
		case 1:
		case 2:
			return 0;
		case 3:
			return 570491374;
		case 4:
			return 0;
		case 5:
			return 0;
		case 11:
			return 0;
		}
		return -1;
	}

	/**
	 * The array is allocated once; slots 0 and 1 are reloaded on every call, and paint needs both.
	 */
	public static void loadImages() {
		Sprite.sleepMillis(20);
		if (hudImages == null)
			hudImages = new Sprite[6];
		hudImages[0] = new Sprite(Calc.loadBytes(570491373));
		hudImages[1] = new Sprite(Calc.loadBytes(570491374));
	}

	/**
	 * Levels above 5 get tier 3, others tier 2.
	 */
	static int pickTier() {
		return GameState.getLevelIndex() > 5 ? 3 : 2;
	}

	/**
	 * Stored as given; a negative x makes the next tick re-centre the camera.
	 */
	static void setMapCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	static int getMapWidth() {
		return mapWidth;
	}

	static int getMapHeight() {
		return mapHeight;
	}

	/**
	 * Square map: in landscape the height less twice the text height plus 4, e.g. 240 - 2 * (14 +
	 * 4) = 204; in portrait MenuScreen.listHeight. Garbage collection and short sleeps come before
	 * each group of image loads.
	 */
	static void initLayout() {
		System.gc();
		Sprite.sleepMillis(20);
		mapWidth = Rect.bufferWidth;
		mapHeight = Rect.bufferHeight;
		if (mapWidth >= mapHeight) {
			int dims = Calc.renderer.getHeight() + 4 << 1;	// double height
			mapWidth = mapHeight - dims;
		}
		else {
			mapWidth = MenuScreen.listHeight;
		}
		mapHeight = mapWidth;
		// spacing
		gridStep = mapWidth / 5;

		System.gc();

		Sprite.sleepMillis(20);
		mapImage = new Sprite(Calc.loadBytes(570491407));

		System.gc();

		Sprite.sleepMillis(20);
		iconA = new Sprite(Calc.loadBytes(570491411));
		iconB = new Sprite(Calc.loadBytes(570491415));

		Sprite.sleepMillis(20);
		iconC = new Sprite(Calc.loadBytes(570491391));
		iconD = new Sprite(Calc.loadBytes(570491389));

		System.gc();
	}

	/**
	 * Drops map images; initLayout must run again before paintMap draws the marker.
	 */
	static void releaseImages() {
		mapImage = null;
		iconA = null;
		iconB = null;
		iconC = null;
		iconD = null;
		System.gc();
	}

	/**
	 * Map view step: forces a redraw, re-centres an unset camera, moves it with keys 64, 32, 256
	 * and 128, maps its pixel position onto the world view, marks one newly hovered nearby unit,
	 * updates units and leaves the map when key 16 is held.
	 */
	static void tick(int dt) {
		needsRedraw = true;
		if (Vec2.paused)
			return;
		if (Vec2.messageType != 8)
			needsRedraw = true;
		int w = mapWidth;
		int h = mapHeight;

		if (cameraX < 0) {
			cameraX = Calc.scale(w) >> 1;
			cameraY = Calc.scale(h) >> 1;
		}

		Vec2.advanceTick(dt);
		boolean moved = false;
		if (!Vec2.tickPause(dt)) {
			if (Calc.keyDown(64)) {
				// Left and up subtract the step and clamp at 0; right and down add it and clamp to
				// the scaled last pixel when the pixel position passes w - 1.
				int scaledLeft = Calc.fromFixed(ConfigValues.secondarySize
						* dt);
				cameraMoved = true;
				cameraX -= scaledLeft;
				if (cameraX < 0)
					cameraX = 0;
				moved = true;
			}
			else if (Calc.keyDown(32)) {
				int a = Calc.fromFixed(ConfigValues.secondarySize
						* dt);
				cameraMoved = true;
				a = Calc.fromFixed(cameraX += a);
				if (a > w - 1)
					cameraX = Calc.scale(w - 1);
				moved = true;
			}
			if (Calc.keyDown(256)) {
				int a74 = Calc.fromFixed(ConfigValues.secondarySize
						* dt);
				cameraMoved = true;
				cameraY -= a74;
				if (cameraY < 0)
					cameraY = 0;
				moved = true;
			}
			else if (Calc.keyDown(128)) {
				int a74 = Calc.fromFixed(ConfigValues.secondarySize
						* dt);
				cameraMoved = true;
				a74 = Calc.fromFixed(cameraY += a74);
				if (a74 > h - 1)
					cameraY = Calc.scale(h - 1);
				moved = true;
			}
			if (moved) {
				// Map pixel to world view, e.g. map 204 wide and x 102 give half of BASE_WIDTH.
				int px = Calc.fromFixed(cameraX);
				int py = Calc.fromFixed(cameraY);
				Vec2.setViewPos(BASE_WIDTH * px / mapWidth,
						BASE_HEIGHT * py / mapHeight);
			}
			Entity wu = Vec2.world;
			Vec2 player = wu.scene;
			int hov;
			// The break allows one new hover per tick, and showing messages 8 then 1 happens only
			// when the unit differs from hoverUnit.
			for (hov = 0; hov < Vec2.activeCount; hov++) {
				Unit u = Vec2.activeUnits[hov];
				if (u.isNear(player) && u.hovered && u != Vec2.hoverUnit) {
					Vec2.hoverUnit = u;
					Vec2.showMessage((byte) 8, 0);
					Vec2.showMessage((byte) 1, 0);
					break;
				}
			}
			for (hov = 0; hov < Vec2.activeCount; hov++) {
				// Cleared before each unit update, so cameraMoved is false after the loop whenever
				// any unit is active.
				cameraMoved = false;
				Vec2.activeUnits[hov].update(dt);
			}

			if (Calc.wasHeld(16)) {
				Vec2.resetMessage();
				viewReady = false;
				wasDrawn = false;
				Vec2.needsUpdate = true;
				Vec2.levelTimer = 0;
			}
		}
	}

	/**
	 * Returns true only when it repainted: black fill, clip to the centred square, grid lines
	 * offset half a step, a double border, units, then the camera marker.
	 */
	static boolean paintMap(Graphics g) {
        // skip rendering?
        if (Vec2.gameEnded && !Vec2.redrawPending && !needsRedraw && !cameraMoved) {
                return false;
        }
        if (Vec2.redrawPending && !needsRedraw && !cameraMoved) {
                needsRedraw = true;
        }

        boolean changed = false;

        if (Vec2.messageType != 1) {
                Vec2.hoverUnit = null;
        }
        if (needsRedraw || cameraMoved) {

                g.setColor(0, 0, 0);
                g.fillRect(0, 0, Rect.bufferWidth, Rect.bufferHeight);

                g.setClip(Rect.bufferWidth - mapWidth >> 1, Rect.bufferHeight - mapHeight >> 1, mapWidth, mapHeight);

                int playerX = Calc.fromFixed(cameraX);
                int playerY = Calc.fromFixed(cameraY);
                int left = Rect.bufferWidth - mapWidth >> 1;
                int top = Rect.bufferHeight - mapHeight >> 1;
                int c = gridStep >> 1;

                // draw grid
                g.setColor(0x004000);
                for (int x = 0; x < mapWidth; x += gridStep) {
                        g.drawLine(left + x + c, top, left + x + c, top + mapHeight);
                }
                for (int y = 0; y < mapHeight; y += gridStep) {
                        g.drawLine(left, top + y + c, left + mapWidth, top + y + c);
                }

                // border display
                g.setColor(0x232019);
                g.drawRect(Rect.bufferWidth - mapWidth >> 1, Rect.bufferHeight - mapHeight >> 1, mapWidth - 1, mapHeight - 1);
                g.drawRect((Rect.bufferWidth - mapWidth >> 1) + 1, (Rect.bufferHeight - mapHeight >> 1) + 1, mapWidth - 3, mapHeight - 3);

                // units render
                for (int gun = 0; gun < Vec2.activeCount; gun++) {
                        Unit ship = Vec2.activeUnits[gun];
                        ship.paint(g);
                }

                // radius of the reach marker
                int baseRange = GameState.getSlotLevel((byte) 0);
                int range = Math.max(mapWidth, mapHeight);
                int outer = range * Unit.mapReach / BASE_WIDTH;
                int inner = (range >> 1) * Unit.mapReach / BASE_WIDTH;
                // + binds before >>, so the sum is quartered; e.g. if Unit.mapReach equalled
                // BASE_WIDTH on a 204 map, outer is 204, inner 102, and a zero level gives 102 >>
                // 2 = 25.
                int last_row = inner + Calc.fromFixed((outer - inner) * baseRange) >> 2;
                int rad = playerX - (mapImage.getWidth() >> 1);
                int a = playerY - (mapImage.getWidth() >> 1);
                mapImage.drawFrame(g, rad + offsetX, a + offsetY);

                shadowRect.x = playerX - last_row - mapImage.getWidth();
                shadowRect.y = playerY - last_row - mapImage.getHeight();
                shadowRect.width = shadowRect.height = last_row + (mapImage.getWidth() << 1);

                // Clearing needsRedraw lets later calls skip painting until something changes; the
                // clip is reset for other drawing.
                needsRedraw = false;
                changed = true;
                g.setClip(0, 0, Rect.bufferWidth, Rect.bufferHeight);
        }

        return changed;
	}

	/**
	 * Loads three labels, creates missing slots, clears every flag, then sets a group by
	 * Vec2.newGameFlag: 0, 1 and 4, plus 2, 3 and 5 outside stage 13; otherwise 3, 4 and 6. Only
	 * flagged slots get updateState.
	 */
	public static void refreshLabels() {
		Sprite.sleepMillis(20);
		labelOne = MenuScreen.getLabel(570360180);
		labelTwo = MenuScreen.getLabel(570360182);
		labelThree = MenuScreen.getLabel(570360184);
		if (hudSlots == null) {
			hudSlots = new Object[7][];
		}

		for (byte ci = 0; ci < 7; ++ci) {
			if (hudSlots[ci] == null) {
				hudSlots[ci] = Sprite
						.createStateArray();
			}
			((boolean[]) (boolean[]) hudSlots[ci][1])[0] = false;
		}
		if (Vec2.newGameFlag) {
			((boolean[]) (boolean[]) hudSlots[0][1])[0] = true;
			((boolean[]) (boolean[]) hudSlots[1][1])[0] = true;
			((boolean[]) (boolean[]) hudSlots[4][1])[0] = true;
			if (Vec2.stage != 13) {
				((boolean[]) (boolean[]) hudSlots[2][1])[0] = true;
				((boolean[]) (boolean[]) hudSlots[3][1])[0] = true;
				((boolean[]) (boolean[]) hudSlots[5][1])[0] = true;
			}
		}
		else {
			((boolean[]) (boolean[]) hudSlots[4][1])[0] = true;
			((boolean[]) (boolean[]) hudSlots[3][1])[0] = true;
			((boolean[]) (boolean[]) hudSlots[6][1])[0] = true;
		}
		for (byte ci = 0; ci < 7; ++ci) {
			if (((boolean[]) (boolean[]) hudSlots[ci][1])[0]) {
				// Slot ci gets HUD element type ci.
				Sprite.updateState(ci, hudSlots[ci]);
			}
		}
	}

	/**
	 * Every slot is ticked, so hudSlots and its seven entries must exist; refreshLabels creates
	 * them and clearState sets hudSlots to null.
	 */
	public static void updateHudFrame(int frameTime) {
		for (int p = 0; p < 7; ++p) {
			Sprite.tickState(frameTime, hudSlots[p]);
		}
	}

	/**
	 * Null entries are skipped, but hudSlots itself must not be null.
	 */
	public static void paintHud(Graphics g) {
		for (int p = 0; p < 7; ++p) {
			if (hudSlots[p] == null) {
				continue;
			}
			Sprite.paintState(g, hudSlots[p]);
		}
	}

	/**
	 * Drops HUD state; refreshLabels rebuilds hudSlots before the HUD is used again.
	 */
	public static void clearState() {
		hudSlots = null;
		cachedHud = null;
		cachedLanes = null;
		cachedItems = null;
	}
}
