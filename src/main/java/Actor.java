/*
 * Actor holds every object placed in a level: team members, enemies, hostages, pickups, traps and
 * the shared effect objects, each built from a byte record and driven once per frame. load parses
 * a record, sets the role by typeId and stores special actors in static slots such as team and
 * explosion; update then dispatches per type and render draws the sprite plus overlays. The
 * leader's moveDX and moveDY come from readMoveKeys and are applied by moveAndPose and applyMove,
 * while followers plan tile routes with a breadth-first search into routeTiles and walk them
 * through followRoute. Enemies run a behaviour state machine kept in stats[12]. Static fields such
 * as team, targeters, seekingPlayer, medicTarget and the score counters are shared by every actor,
 * so team[0..2] must be loaded before other actors' update code reads them, and save writes state,
 * flags, position and stats back into a record.
 */
import javax.microedition.lcdui.Graphics;

public class Actor
{
    // patrol area: left, top, right, bottom
    private short[] bounds = new short[4];

    /**
     * Set by load; selects the sprite from GameScreen.sprites and picks the per-type branch in
     * load, update, render and getFrameBox. It stays -1 until a record is loaded.
     */
    public int typeId = -1;
    public SpriteData sprite = null;
    /**
     * Sprite frame number for the current state and frameIndex, taken from sprite.getAnimFrame;
     * getFrameBox keeps the previous collisionBox while this is -1.
     */
    private int frame;
    /**
     * Animation state index into the sprite tables. For characters it also encodes pose: 0..4 are
     * walk states, 10..14 idle states, 5 captured, 6 being captured, 7 and 8 death poses and 9 the
     * pose after an interrupted capture.
     */
    public int state;
    private int frameCount;
    /**
     * frameIndex walks the frames of the current state and frameTimer counts frames shown;
     * advanceAnimation moves on when frameTimer reaches the frame's duration.
     */
    private int frameIndex;
    private byte frameTimer;
    /**
     * setFacing writes 2 when flagArray[0] is set and 4 otherwise; load writes 4 when bit 0x1 of
     * the flags byte is set.
     */
    public byte speed = 2;
    public int slot = 0;
    /**
     * Compared with the object's own array position in findOverlapIndex so an actor does not
     * collide with itself; resetState sets it to -1.
     */
    public short poolIndex = 0;
    /**
     * Once set, the next update calls setHunting(true), which removes the actor from the game.
     */
    public boolean dead = false;
    public int x = 0;
    public int y = 0;
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;
    /**
     * Raw flags byte from the record. flagArray holds its bits: 0 horizontal flip, 1 vertical
     * flip, 2 set by setHunting(true), 3 skips the off-screen cull in update, 4 active (inactive
     * actors are removed), 5 non-solid (skipped by the overlap and occupancy tests).
     */
    public byte flags;
    public boolean[] flagArray = null;
    /**
     * Eighteen bytes whose meaning depends on type. For team members: 0 hit points, 1 damage per
     * hit, 2 hit chance in percent, 3 direction code, 4 team slot, 5 ammunition, 6 recharging
     * flag, 7 frame counter, 8 fire timer, 9 locked on an enemy, 10 freeze timer, 11 route length,
     * 12 trap damage timer. Enemies use 3 for direction, 4 as patrol length, 9 as lock or capture
     * marker, 11 as tile count or capture progress, 12 as behaviour, 13 as the health bar maximum,
     * 14 as alert icon timer and 15 as a bomb flag.
     */
    public byte[] stats = null;
    /**
     * Left, top, right and bottom offsets from x and y, refreshed by getFrameBox; applyMove,
     * collidesWith and overlapsScreen read it, so getFrameBox must run before those tests.
     */
    private byte[] collisionBox = {0, 0, 0, 0};
    private byte[] pickupBox = {0, 0, 0, 0};
    /**
     * Shared effect objects: load stores the actor of typeId 11, 35, 36, 37 or 38 here, and
     * spawnEffect, checkExplosionNearby, checkStunned and render reuse them, so one instance of
     * each is drawn everywhere.
     */
    public static Actor explosion = null;
    public static Actor stunEffect = null;
    /**
     * Actor picked as the target of the leader's action; update switches it to its next state when
     * team[0].stats[8] is 3, the value handleInput sets when the leader fires. Cleared whenever an
     * enemy holds targeters[0].
     */
    public static Actor medicTarget;

    /**
     * Indexed by a member's stats[4]; load fills slots 0, 1 and 2, and much of the class reads
     * team[0], team[1] and team[2] without a null check.
     */
    public static Actor[] team = new Actor[3];

    public static Actor flashBangEffect;
    public static Actor taserEffect;
    public static Actor trapEffect;

    // enemies currently locked on each team member
    public static Actor[] targeters = new Actor[3];
    /**
     * Set only by the first constructor call and shared by every actor for text layout, object
     * removal and drawing helpers.
     */
    public static GameScreen game = null;
    public static int teamCount = 3;
    /**
     * Pixel step per frame for the leader on each axis, computed in load from a skill level and
     * teamCount; followers reuse it in setMoveDirection.
     */
    public static int moveX = 0;
    public static int moveY = 0;
    /**
     * A recharging member gains one charge each time stats[7] is a multiple of this value, so 5
     * means one charge every five frames.
     */
    public static int reloadPeriod = 5;
    public static boolean retreating = false;
    /**
     * Set false by dropBomb and true after the first member hit by that blast, so an enemy's bomb
     * costs 20 hit points only once.
     */
    public static boolean enemyBlastDone = true;
    /**
     * Square from -10 to +10 around a point, used with a +14 offset to test whether an object sits
     * on a tile.
     */
    public static final byte[] hitOffsets = {-10, -10, 10, 10};
    private int spinFrame = 0;
    /**
     * spinCounter steps the stun animation frame shared by every stunned actor; it wraps when it
     * reaches half the length of the stun sprite's tileData[1].
     */
    public static int spinCounter = 0;
    public static boolean taserReady = false;

    /**
     * Twelve labels each: index 0 total score, 1 skill points, 2 task line, 3..11 paired with
     * scoreCounters 0..8 by buildScoreText. The three arrays must keep the same length and order.
     */
    public static final String[] scoreLabelsSimplified = {"\u603b\u8ba1\u5206\u6570\uff1a", "\u6280\u80fd\u70b9\u6570\uff1a",
            "\u76ee\u6807\u5b8c\u6210 ", "\u6d88\u706d\u6050\u6016\u4efd\u5b50\uff1a",
            "\u6d3b\u6349\u6050\u6016\u4efd\u5b50\uff1a", "\u89e3\u6551\u4eba\u8d28\uff1a",
            "\u83b7\u5f97\u8bc1\u636e\uff1a", "\u6551\u52a9\u961f\u53cb\uff1a",
            "\u975e\u8fdb\u653b\u6027\u4eba\u5458\u6b7b\u4ea1\uff1a", "\u961f\u53cb\u727a\u7272\uff1a",
            "\u62c6\u89e3\u70b8\u5f39\uff1a", "\u7834\u89e3\u673a\u5173\uff1a"};
    public static final String[] scoreLabelsTraditional = {"\u7e3d\u8a08\u5206\u6578\uff1a", "\u6280\u80fd\u9ede\u6578\uff1a",
            "\u76ee\u6a19\u5b8c\u6210 ", "\u6d88\u6ec5\u6050\u6016\u4efd\u5b50\uff1a",
            "\u6d3b\u6349\u6050\u6016\u4efd\u5b50\uff1a", "\u89e3\u6551\u4eba\u8cea\uff1a",
            "\u7372\u5f97\u8b49\u64da\uff1a", "\u6551\u52a9\u968a\u53cb\uff1a",
            "\u975e\u9032\u653b\u6027\u4eba\u54e1\u6b7b\u4ea1\uff1a ", "\u968a\u53cb\u72a7\u7272\uff1a ",
            "\u62c6\u89e3\u70b8\u5f48\uff1a ", "\u7834\u89e3\u6a5f\u95dc\uff1a"};
    public static final String[] scoreLabelsEnglish = {"Total Score: ", "Skill Point: ", "Task Completed ", "Terrorists Eliminated:",
            "Terrorists Captured: ", "Hostages Rescued: ", "Evidences Gained: ", "Teammates Cured: ",
            "Non-attacked Death: ", "Death for mission: ", "Bombs Defused: ", "Traps Solved: "};
    /**
     * Per-frame movement in pixels for this actor, filled by readMoveKeys, setMoveDirection or
     * walkStep and consumed by applyMove, which zeroes an axis when it hits a wall or the map
     * edge.
     */
    private int moveDX = 0;
    private int moveDY = 0;
    /**
     * Switches move and pose selection to row 1 of moveTable and makes every step one pixel
     * shorter.
     */
    public static boolean mirrored = false;
    public static boolean taserMode = false;
    /**
     * Counts of the leader's special items; updateLeaderState allows taser use only while
     * taserCharges is above zero.
     */
    public static int taserCharges = 3;
    public static int flashBangs = 3;
    public static byte magazineSize = 5;
    public static byte damageBonus = 0;
    /**
     * skillTimer counts frames since the last direction tap and skillMultiplier is the running tap
     * code built in readMoveKeys; a gap of three frames resets the code to 1.
     */
    public static int skillTimer = 0;
    public static int skillMultiplier = 1;
    public static boolean chaseBonus = false;
    // key combination codes that trigger a team formation
    public static final int[] tileTable = {4, 21, 9, 25, 999, 999, 999, 999};
    /**
     * render sets 2 while the leader stands on a solid tile and 0 otherwise; clampMove subtracts
     * it from any step larger than 2.
     */
    public static int slowFactor = 0;
    /**
     * Animation state numbers for leader and followers; moveAndPose and resetWaitState pick a
     * column by direction and a row by mirrored.
     */
    public static final int[][] moveTable = {{0, 1, 2, 3, 4, 10, 11, 12, 13, 14}, {7, 8, 5, 9, 6, 17, 18, 15, 19, 16}};
    /**
     * Fire intervals cycled by waitIndex; followers use waitTimes directly while enemies use one
     * of the two arrays minus 2, chosen by GameEngine.hardMode. Both arrays have six entries,
     * which the wrap in engageTarget and updateCombat depends on.
     */
    public static byte[] waitTimes = {5, 4, 7, 4, 4, 6};
    public static byte[] waitTimesNormal = {4, 3, 6, 3, 3, 5};
    private int waitIndex = 0;
    /**
     * Target tile column and row for the current follower route, chosen by pickTileNear,
     * pickTileNearLeader or pickTileAhead.
     */
    private int targetX;
    private int targetY;
    /**
     * Last tile seen for the followed actor, so hasTargetMoved can report a change only once per
     * tile.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Cleared when no free tile exists or the search gives up; callers then skip routing for that
     * frame.
     */
    private boolean hasRoute = true;
    /**
     * Shared scratch for the eight tiles around a target: ringTiles holds all eight and nearTiles
     * the free ones packed at the front. Every follower reuses them, so they are valid only during
     * one pick call.
     */
    public static int[][] nearTiles = new int[8][2];
    public static int[][] ringTiles = new int[8][2];
    /**
     * Index into nearTiles of the chosen tile; team[1] compares it with team[2]'s value to avoid
     * picking the same spot.
     */
    private int pathIndex = 0;
    /**
     * Last leader direction seen by pickTileNearLeader; a new random neighbour is chosen only when
     * the leader turns.
     */
    public static int lastLeaderFacing = 0;
    /**
     * Pixel spot a follower aims for while in formation, set by setFormationSpot.
     */
    private int aimX = 0;
    private int aimY = 0;
    /**
     * Set while a follower is walking a route or toward its formation spot, so that on arrival
     * resetWaitState runs once to switch to an idle pose.
     */
    private boolean wasRouting = false;
    private boolean routeLocked = false;
    private int unusedCounter = 0;
    public final int maxHp;
    public final int maxSpeedCap;
    /**
     * Extra pixels added to each nonzero follower step in setMoveDirection: 0 in formation, 2
     * while routing or engaging.
     */
    public static int extraStep = 0;
    /**
     * Goal tile of the current search, compared by checkPathGoal with each neighbour examined.
     */
    private int[] targetTile;
    /**
     * Head of the search queue: the index in pathNodes of the node being expanded.
     */
    private int searchDepth;
    private final int pathLimit;
    /**
     * Shared search queue with rows of parent index, tile column, tile row and direction 0..3;
     * pushPathNode stops adding at 299 rows. All followers share it, so a search must finish
     * before another starts.
     */
    private static int[][] pathNodes = new int[300][4];
    /**
     * Shared buffer that buildRoute fills from goal back to start before reversing it into
     * routeTiles.
     */
    public static int[][] pathBuffer = new int[100][3];
    /**
     * Forward route of tile column, row and direction, allocated only for team[1] and team[2] in
     * load.
     */
    private int[][] routeTiles;
    /**
     * Number of nodes in pathNodes for the current search; startRouting resets it.
     */
    private int nodeCount;
    /**
     * Index of the routeTiles entry the follower is walking toward.
     */
    private int routeIndex;
    /**
     * True while a follower is within two tiles of the leader; applyMove then makes followers undo
     * overlapping steps.
     */
    public static boolean inFormation = false;
    private int prevBehavior;
    /**
     * The single actor the leader will hit on the next shot; chosen in checkShotByLeader and
     * checkHostageShot from actors in the leader's view with a clear line, and only while no enemy
     * targets the leader.
     */
    public static Actor seekingPlayer = null;
    /**
     * Set while an enemy's capture progress is running in updateCapture and cleared when it stops
     * or behaviour 3 is left.
     */
    public static boolean captureInProgress = false;
    /**
     * Object slot of the enemy's current combat target, or -1 so updateCombat searches with
     * findClosestTarget.
     */
    private int targetSlot;
    /**
     * Enemy engagement range of 3.6 tiles in pixels; a tile width of 20 gives 72.
     */
    public static final int rangeLimit = 36 * TileMap.tileWidth / 10;
    /**
     * Direction codes are products of the tap factors used in readMoveKeys (right 2, up 3, left 4,
     * down 5), so this array holds right, left, up, down, up-right, up-left, down-left and
     * down-right.
     */
    public static final int[] directionCodes = {2, 4, 3, 5, 12, 6, 20, 10};
    /**
     * Tile the actor stood on last frame; patrolLineStep increments stats[11] each time this
     * changes.
     */
    private int[] lastTileCoords;
    public final int homeRadius;
    /**
     * warnedOnce limits the alert text in considerTarget to one display per load; load resets it
     * for enemies.
     */
    private boolean waitingFlag;
    private boolean warnedOnce;
    /**
     * Shared scratch for up to 16 view tiles written by fillViewTiles; the four straight
     * directions fill only 15 cells plus the own tile in cell 15.
     */
    public static int[][] tileScratch = new int[16][2];
    // directions in clockwise order
    public static final int[] wheelActions = {4, 12, 3, 6, 2, 10, 5, 20};
    /**
     * Five indices into wheelActions: the facing, one step either side and two steps either side,
     * filled by checkWheelAction.
     */
    public static int[] wheelIndex = new int[5];
    /**
     * Box offsets for the wire line built in applyBombHit, centred on the line's midpoint.
     */
    public static byte[] attackOffsets = new byte[4];
    /**
     * Frame counter of the taser effect animation drawn over tased enemies in render.
     */
    public static int shotCount = 0;
    public static int money = 0;
    public static int totalScore = 0;
    /**
     * Nine counters paired with scoreWeights and with labels 3..11: enemies downed, enemies
     * captured, hostages removed after the timer, pickups taken, slot 4, hits on seekingPlayer and
     * dead hostages, teammates down, slot 7, traps disarmed.
     */
    public static int[] scoreCounters = new int[9];
    /**
     * Weight per counter; buildScoreText and computeScore sum counter times weight, so a single
     * downed teammate subtracts 5.
     */
    public static int[] scoreWeights = {1, 5, 5, 1, 1, -10, -5, 5, 5};
    public static boolean allowShift = true;

    /**
     * Sets per-instance constants and allocates flagArray and stats; fields stay unset until load
     * reads a record, so an actor must be loaded before update or render.
     */
    public Actor(GameScreen game) {
        this.maxHp = 35;
        this.maxSpeedCap = 18;
        this.targetTile = new int[2];
        this.searchDepth = 0;
        this.pathLimit = 300;
        this.nodeCount = 0;
        this.routeIndex = 0;
        this.prevBehavior = 0;
        this.targetSlot = -1;
        this.lastTileCoords = new int[2];
        this.homeRadius = 8;
        this.waitingFlag = false;
        this.warnedOnce = false;
        // Only the first constructed actor stores its GameScreen; later arguments are ignored.
        if (Actor.game == null) {
            Actor.game = game;
        }
        this.flagArray = new boolean[8];
        this.stats = new byte[18];
    }

    /**
     * Record layout from offset n: two skipped bytes, typeId, state, flags, stats length b, x and
     * y as two-byte values, four two-byte bounds, then b stats bytes. With n = 0, x sits at bytes
     * 6..7, the bounds at 10..17 and stats start at 18.
     */
    public void load(byte[] array, int n) {
        n += 2;
        this.typeId = array[n++];
        this.sprite = GameScreen.sprites[this.typeId];
        this.state = array[n++];
        this.flags = array[n++];
        this.flagArray[0] = (this.flags & 0x1) != 0;
        if (this.flagArray[0]) {
            this.speed = 4;
        }
        this.flagArray[1] = (this.flags & 0x2) != 0;
        this.flagArray[2] = (this.flags & 0x4) != 0;
        this.flagArray[3] = (this.flags & 0x8) != 0;
        // Whatever bit 0x10 of the flags byte holds, a freshly loaded actor starts active.
        if (!this.flagArray[4]) {
            this.flagArray[4] = true;
        }
        this.flagArray[5] = (this.flags & 0x20) != 0;
        byte b = array[n++];
        this.x = GameScreen.readUnsignedShort(array, n);
        n += 2;
        this.y = GameScreen.readUnsignedShort(array, n);
        n += 2;
        for (int i = 0; i < 4; ++i) {
            this.bounds[i] = (short) GameScreen.readUnsignedShort(array, n);
            n += 2;
        }
        if (b > 0) {
            // Only b bytes are copied; the rest of stats keeps earlier values, for example the -1
            // written by resetState.
            System.arraycopy(array, n, this.stats, 0, b);
        }
        // Forced so the frame, offsets and box are set even when the state equals the one already
        // stored.
        this.moveToState(this.state, true);
        // typeId 0 is a team member; stats[4] gives its team slot and each slot applies its own
        // skill bonuses.
        if (this.typeId == 0) {
            if (this.stats[4] == 0) {
                // main player
                TileMap.setFocus(this, false);
                Actor.team[0] = this;
                this.initMemberFacing();
                this.stats[5] = magazineSize;
                // Example: skillLevels[0][0] = 4 with teamCount 3 gives 4 / 2 + 3 = 5 pixels per
                // frame; stage -1 adds 2, giving 7.
                moveX = moveY = GameEngine.skillLevels[0][0] / 2 + teamCount + (GameEngine.stage == -1 ? 2 : 0);
                // Damage per hit becomes the stored value plus damageBonus minus one; hit chance
                // grows by 3 percent per skill level.
                this.stats[1] = (byte) (this.stats[1] + damageBonus - 1);
                this.stats[2] = (byte) (this.stats[2] + 3 * GameEngine.skillLevels[2][0]);
                if (GameEngine.stage != -1) {
                    // Hit points gain 5 per skill level, except on stage -1.
                    this.stats[0] = (byte) (this.stats[0] + 5 * GameEngine.skillLevels[3][1]);
                }
                // fullHp keeps the boosted maximum so isTeamHurt and the restore pickup can
                // compare against it.
                GameEngine.fullHp[0] = this.stats[0];
            } else if (this.stats[4] == 1) {
                Actor.team[1] = this;
                this.initMemberFacing();
                // Only followers route with routeTiles; it has pathBuffer's rows, so it holds any
                // path that buildRoute copies.
                this.routeTiles = new int[Actor.pathBuffer.length][3];
                // Followers lose one damage point and start with 8 charges, the refill limit used
                // in render.
                this.stats[1] = (byte) (this.stats[1] - 1);
                this.stats[5] = 8;
                this.stats[2] = (byte) (this.stats[2] + 3 * GameEngine.skillLevels[4][0]);
                if (GameEngine.stage != -1) {
                    this.stats[0] = (byte) (this.stats[0] + 5 * GameEngine.skillLevels[5][1]);
                }
                GameEngine.fullHp[1] = this.stats[0];
            } else if (this.stats[4] == 2) {
                Actor.team[2] = this;
                this.initMemberFacing();
                this.routeTiles = new int[Actor.pathBuffer.length][3];
                this.stats[1] = (byte) (this.stats[1] - 1);
                this.stats[5] = 8;
                this.stats[2] = (byte) (this.stats[2] + 3 * GameEngine.skillLevels[6][0]);
                if (GameEngine.stage != -1) {
                    this.stats[0] = (byte) (this.stats[0] + 5 * GameEngine.skillLevels[7][1]);
                }
                GameEngine.fullHp[2] = this.stats[0];
            }
        } else if (this.typeId != 1 && this.typeId != 25 && this.typeId != 26) {
            if (this.typeId == 11) {
                Actor.explosion = this;
                // The explosion starts idle in state 0; spawnEffect later moves it and switches it
                // to state 1.
                this.state = 0;
            } else if (this.typeId == 35) {
                Actor.stunEffect = this;
            } else if (this.typeId == 36) {
                Actor.flashBangEffect = this;
            } else if (this.typeId == 37) {
                Actor.taserEffect = this;
            } else if (this.typeId == 33 && this.state == 3) {
                this.flagArray[5] = true;
            } else if (this.typeId == 12 && this.state == 1) {
                this.flagArray[5] = true;
            } else if (this.typeId == 38) {
                Actor.trapEffect = this;
            }
        } else {
            // Enemies (typeId 1, 25 or 26) derive their facing and starting behaviour from the
            // loaded state and record their current tile for patrol counting.
            this.initEnemyFacing();
            this.initBehaviorFromState();
            int n7 = this.x / TileMap.tileWidth;
            int n8 = this.y / TileMap.tileHeight;
            this.lastTileCoords[0] = n7;
            this.lastTileCoords[1] = n8;
            this.targetSlot = -1;
            this.warnedOnce = false;
        }
        // Fills collisionBox for the first overlap and wall tests.
        this.getFrameBox();
    }

    /**
     * Maps the idle states 10, 12 and 14 to direction codes left, up and down; other states leave
     * the loaded stats[3] as it is.
     */
    private void initMemberFacing() {
        switch (this.state) {
            case 10:
                this.stats[3] = 4;
                break;
            case 12:
                this.stats[3] = 3;
                break;
            case 14:
                this.stats[3] = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Walk states 0..4 and idle states 10..14 share a facing: up, down, up-right or up-left,
     * down-right or down-left, and right or left, the flip flag choosing between the pair.
     * Example: state 13 with flagArray[0] set gives 10, down-right.
     */
    private void initEnemyFacing() {
        switch (this.state) {
            case 0:
            case 10:
                this.stats[3] = 3;
                break;
            case 1:
            case 11:
                this.stats[3] = 5;
                break;
            case 2:
            case 12:
                if (this.isFacingRight()) {
                    this.stats[3] = 6;
                    break;
                }
                this.stats[3] = 12;
                break;
            case 3:
            case 13:
                if (this.isFacingRight()) {
                    this.stats[3] = 10;
                    break;
                }
                this.stats[3] = 20;
                break;
            case 4:
            case 14:
                if (this.isFacingRight()) {
                    this.stats[3] = 2;
                    break;
                }
                this.stats[3] = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Walk states start patrolling (1), idle states waiting (0), state 5 captured (4), state 9
     * capture (3); states 7 and 8 get behaviour 6, for which updateBehavior has no case, so only
     * its frame counter runs.
     */
    private void initBehaviorFromState() {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.setInitialBehavior(1);
                break;
            case 5:
                this.setInitialBehavior(4);
                break;
            case 7:
            case 8:
                this.setInitialBehavior(6);
                break;
            case 9:
                this.setInitialBehavior(3);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                this.setInitialBehavior(0);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the state (field 3) and flags (field 4) of scene record n, copies the collision box of
     * that state's first frame in sprite slot into array and mirrors it for flip bits 0x1 and 0x2;
     * array is left untouched when no frame exists.
     */
    public static void copyFrameWithFlip(int slot, int n, byte[] array) {
        int offset = lookupFrameValue(n, 3, 1);
        int n2 = GameScreen.sprites[slot].getAnimFrame(offset, 0);
        int offset2 = lookupFrameValue(n, 4, 1);
        if (n2 != -1) {
            System.arraycopy(GameScreen.sprites[slot].frameDx, n2 << 2, array, 0, 4);
            if ((offset2 & 0x1) != 0) {
                byte b = array[0];
                array[0] = (byte) (-array[2]);
                array[2] = (byte) (-b);
            }
            if ((offset2 & 0x2) != 0) {
                byte b2 = array[1];
                array[1] = (byte) (-array[3]);
                array[3] = (byte) (-b2);
            }
        }
    }

    /**
     * Reads a 1-, 2- or 4-byte field at offset n2 of scene record n; any other width returns 0.
     * Offsets used here (3 state, 4 flags, 6 x, 8 y, 18 link) match the record layout that load
     * reads.
     */
    public static int lookupFrameValue(int n, int n2, int n3) {
        int n4 = GameScreen.slotOffsets[n] + n2;
        switch (n3) {
            case 1:
                return GameScreen.sceneData[n4];
            case 2:
                return GameScreen.readUnsignedShort(GameScreen.sceneData, n4);
            case 4:
                return GameScreen.readInt32(GameScreen.sceneData, n4);
            default:
                return 0;
        }
    }

    /**
     * Writes one byte into the shared scene data, so later lookupFrameValue calls and reloads of
     * that slot see the change.
     */
    public static void storeFrameValue(int n, int n2, byte b) {
        int n3 = GameScreen.slotOffsets[n] + n2;
        GameScreen.sceneData[n3] = b;
    }

    /**
     * Box test in screen coordinates against a 270 by 350 area, with a 30-pixel allowance on the
     * left and top. Example: screen x -40 with box right 10 gives -40 + 30 + 10 = 0, which is not
     * above 0, so the actor counts as off screen.
     */
    public static boolean overlapsScreen(int n, int n2, byte[] array) {
        return n + 30 + array[2] > 0 && n + array[0] < 270 && n2 + 30 + array[3] > 0 && n2 + array[1] < 350;
    }

    /**
     * Nothing runs while delayTimer is positive. After that, per-type logic, the stats[8] countdown
     * and animation only run in playerMode 3 outside pauses, cutscenes, a completed task and
     * actionType 1.
     */
    public void update() {
        // A positive delayTimer freezes every actor, including dead ones that are still to be
        // removed.
        if (game.gameState.delayTimer > 0) {
            return;
        }
        // Dead actors are dropped on their next update without running any type logic.
        if (this.dead) {
            this.setHunting(true);
            return;
        }
        if (GameEngine.playerMode == 3 && !GameScreen.frameReady && !GameEngine.menuOpen && !GameEngine.showingIntro
                && !GameEngine.actionPending && GameEngine.actionType != 1) {
            if (!this.flagArray[4]) {
                this.setHunting(true);
                return;
            }
            // Unless flagArray[3] is set, actors off screen are removed with setHunting(false),
            // except an enemy that holds a targeters slot, and actors on covered tiles are removed
            // the same way.
            if (!this.flagArray[3]) {
                if (!overlapsScreen(this.x - TileMap.viewX, this.y - TileMap.viewY, this.collisionBox)
                        && (!this.isEnemy() || Actor.targeters[0] != this && Actor.targeters[1] != this && Actor.targeters[2] != this)) {
                    this.setHunting(false);
                    return;
                }
                // Escort types are hidden only when both their tile and the tile below are
                // covered; enemies test their own point and other types the point one tile lower.
                if (isEscortType(this.typeId)) {
                    if (TileMap.getCoveredFlag(this.x, this.y) > 0 && TileMap.getCoveredFlag(this.x, this.y + TileMap.tileHeight) > 0) {
                        this.setHunting(false);
                        return;
                    }
                } else if (TileMap.getCoveredFlag(this.x, this.y + (isEnemyType(this.typeId) ? 0 : TileMap.tileHeight)) > 0) {
                    this.setHunting(false);
                    return;
                }
            }
            switch (this.typeId) {
                case 0:
                    // A downed member stops firing; when the leader walks into a downed follower,
                    // scene 18 starts in mode 0 with that follower as patient.
                    if (this.stats[0] <= 0) {
                        this.stats[8] = 0;
                        if ((this.stats[4] == 1 || this.stats[4] == 2) && blocksLeaderStep(this) && GameEngine.sceneState != 18) {
                            GameEngine.modeIndex = 0;
                            GameEngine.setPendingScene(18);
                            GameEngine.startFirstAid();
                            GameEngine.patientIndex = this.stats[4];
                            GameEngine.showingIntro = true;
                            GameEngine.titleText = null;
                            game.layoutText(GraphicsUtil.textStrings[159], 170, 5 * GameScreen.fontHeight, null);
                        }
                        return;
                    }
                    // A positive stats[10] freezes the member for that many frames;
                    // checkExplosionNearby sets it to 50.
                    if (this.stats[10] > 0) {
                        this.stats[10]--;
                        return;
                    }
                    // The explosion check runs before movement so a frozen member stands still
                    // from the same frame.
                    this.checkExplosionNearby();
                    if (this.stats[4] != 0) {
                        this.followLeader();
                        this.applyBombHit(this);
                    }
                    if (this.stats[4] == 0) {
                        this.updateLeaderState();
                        this.applyBombHit(this);
                    }
                    // A targeter whose hit points dropped to zero elsewhere is released here so
                    // the follower stops engaging it.
                    if (Actor.targeters[this.stats[4]] != null && Actor.targeters[this.stats[4]].stats[0] <= 0) {
                        Actor.targeters[this.stats[4]] = null;
                    }
                    // seekingPlayer is dropped once it is more than 150 pixels from this member.
                    if (Actor.seekingPlayer != null
                            && MathUtil.chebyshevDistance(Actor.seekingPlayer.x, Actor.seekingPlayer.y, this.x, this.y) > 150) {
                        Actor.seekingPlayer = null;
                    }
                    break;
                case 1:
                case 25:
                case 26:
                    // Enemies run their behaviour first; a dead enemy skips the preview and
                    // countdown checks below.
                    this.updateBehavior();
                    if (this.isDead()) {
                        break;
                    }
                    // stats[5] between 1 and 19 is a level preview id; values above 20 mark an
                    // actor tied to carrierCountdown.
                    if (this.stats[5] > 0 && this.stats[5] < 20) {
                        showLevelPreviewOnce(this.stats[5]);
                    }
                    // Within six tiles of the leader the camera focuses on it once, and the alarm
                    // text is shown after the view stops scrolling.
                    if (this.stats[5] > 20 && MathUtil.chebyshevDistance(this.x, this.y, team[0].x, team[0].y) < 6 * TileMap.tileWidth) {
                        if (!GameEngine.bomberAnnounced) {
                            TileMap.setFocus(this, true);
                        }
                        if (TileMap.isViewSettled()) {
                            this.raiseCarrierAlarm(this);
                        }
                    }
                    if (this.stats[5] > 20 && this.stats[0] > 0) {
                        // At countdown 0 the actor is downed and counted, the countdown set to 9
                        // and the camera returns to the leader; at 1 it is downed only when
                        // randomBelow(100) exceeds 50, otherwise the countdown drops to 0.
                        if (GameEngine.carrierCountdown == 0) {
                            this.stats[0] = 0;
                            scoreCounters[0]++;
                            GameEngine.carrierCountdown = 9;
                            TileMap.setFocus(team[0], true);
                            GameEngine.showFloatingText(GraphicsUtil.textStrings[167], this.x, this.y);
                            break;
                        }
                        if (GameEngine.carrierCountdown == 1) {
                            if (MathUtil.randomBelow(100) > 50) {
                                this.stats[0] = 0;
                                scoreCounters[0]++;
                                GameEngine.carrierCountdown = 9;
                                TileMap.setFocus(team[0], true);
                                GameEngine.showFloatingText(GraphicsUtil.textStrings[167], this.x, this.y);
                                break;
                            }
                            GameEngine.carrierCountdown--;
                        }
                    }
                    break;
                case 3:
                case 18:
                case 19:
                    // Walking the leader into one of these types while no bomb timer runs opens
                    // the selection in player mode 1; typeId 6 does the same but sets retreating.
                    if (blocksLeaderStep(this) && GameEngine.bombTimer == 0) {
                        retreating = false;
                        GameScreen.clearKeys();
                        GameEngine.setPlayerMode(1);
                        GameEngine.setSelectedSprite(this, this.stats[0], this.stats[1]);
                    }
                    // The preview stays off on stages 9, 11 and 14.
                    if (this.stats[2] > 0 && GameEngine.stage != 9 && GameEngine.stage != 14 && GameEngine.stage != 11) {
                        showLevelPreviewOnce(this.stats[2]);
                    }
                    break;
                case 6:
                    if (blocksLeaderStep(this) && GameEngine.bombTimer == 0) {
                        retreating = true;
                        GameScreen.clearKeys();
                        GameEngine.setPlayerMode(1);
                        GameEngine.setSelectedSprite(this, this.stats[0], this.stats[1]);
                    }
                    if (this.stats[2] > 0 && GameEngine.stage != 9 && GameEngine.stage != 14 && GameEngine.stage != 11) {
                        showLevelPreviewOnce(this.stats[2]);
                    }
                    break;
                case 10:
                    // typeId 10 steps from state 0 to 1 and from 1 to 2 when it is medicTarget and
                    // the leader's fire timer is 3; only the second step spawns an explosion.
                    // Range is 80 pixels here.
                    if (this.state == 1) {
                        this.checkMedicRange(team[0], true);
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            this.moveToState(2, false);
                            Actor.medicTarget = null;
                            spawnEffect(this.x, this.y + 1, 2);
                        }
                    }
                    if (this.state == 0) {
                        this.checkMedicRange(team[0], true);
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            this.moveToState(1, false);
                            Actor.medicTarget = null;
                        }
                    }
                    break;
                case 12:
                    // The active bit is reread from flags field 4 of the scene record every frame,
                    // so deactivateLinkedChain can switch a trap off.
                    this.flagArray[4] = (lookupFrameValue(this.slot, 4, 1) & 0x10) != 0;
                    if (!this.flagArray[4]) {
                        break;
                    }
                    switch (this.state) {
                        case 0:
                        case 3:
                        case 4:
                            // Each living member overlapping an armed trap gets stats[12] = 20,
                            // which render drains into further hit point loss, and any freeze is
                            // cancelled.
                            for (int k = 0; k < 3; ++k) {
                                if (this.overlapsActor(Actor.team[k]) && Actor.team[k].stats[0] > 0) {
                                    Actor.team[k].stats[12] = 20;
                                    // stats[12] was just set to 20, so this test always passes and
                                    // the member loses one hit point on every frame of contact.
                                    if (Actor.team[k].stats[12] % 2 == 0 && Actor.team[k].stats[0] > 0) {
                                        Actor.team[k].stats[0]--;
                                        if (Actor.team[k].stats[0] == 0 && (Actor.team[k] == Actor.team[1] || Actor.team[k] == Actor.team[2])) {
                                            scoreCounters[6]++;
                                        }
                                    }
                                    if (Actor.team[k].stats[10] > 0) {
                                        Actor.team[k].stats[10] = 0;
                                    }
                                }
                            }
                            if (this.stats[2] > 0) {
                                showLevelPreviewOnce(this.stats[2]);
                            }
                            break;
                        case 1:
                            // The leader walking into a state-1 trap disarms it, counts
                            // scoreCounters[8] and switches off every object linked through field
                            // 18 starting at stats[0].
                            if (blocksLeaderStep(this)) {
                                this.moveToState(2, false);
                                GameEngine.showFloatingText(GraphicsUtil.getString(244), team[0].x, team[0].y);
                                scoreCounters[8]++;
                                this.deactivateLinkedChain(this.stats[0]);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    // For hostages stats[1] is hit points and stats[0] an id. A hostage at zero
                    // hit points is only handled in the captive states 2 and 5, which then move to
                    // 1 and 4.
                    if (this.stats[1] <= 0) {
                        if (this.state != 2 && this.state != 5) {
                            break;
                        }
                        this.stats[1] = 0;
                        scoreCounters[5]++;
                        GameEngine.hostagesLost++;
                        // On stage 4 the hostage with id 5 dying sets levelOutcome to 2.
                        if (GameEngine.stage == 4 && this.stats[0] == 5) {
                            GameEngine.levelOutcome = 2;
                        }
                        GameEngine.showFloatingText(GraphicsUtil.getString(243), this.x, this.y);
                        if (this.state == 2) {
                            this.moveToState(1, false);
                        }
                        if (this.state == 5) {
                            this.moveToState(4, false);
                        }
                        if (Actor.seekingPlayer == this) {
                            Actor.seekingPlayer = null;
                        }
                        break;
                    }
                    if (this.stats[0] > 0 && this.stats[0] < 20) {
                        showLevelPreviewOnce(this.stats[0]);
                    }
                    // A hostage with id above 20 is killed by carrierCountdown: at 0 always, at 1
                    // when randomBelow(100) exceeds 90; carrierCountdown 9 means no countdown is
                    // running.
                    if (this.stats[0] > 20 && this.stats[1] > 0 && GameEngine.carrierCountdown != 9) {
                        if (GameEngine.carrierCountdown == 0) {
                            this.stats[1] = 0;
                            GameEngine.hostagesLost++;
                            GameEngine.showFloatingText(GraphicsUtil.getString(243), this.x, this.y);
                            if (this.state == 2) {
                                this.moveToState(1, false);
                            }
                            if (this.state == 5) {
                                this.moveToState(4, false);
                            }
                            GameEngine.carrierCountdown = 9;
                            TileMap.setFocus(team[0], true);
                            if (Actor.seekingPlayer == this) {
                                Actor.seekingPlayer = null;
                            }
                            break;
                        }
                        if (GameEngine.carrierCountdown == 1) {
                            if (MathUtil.randomBelow(100) > 90) {
                                this.stats[1] = 0;
                                GameEngine.hostagesLost++;
                                GameEngine.showFloatingText(GraphicsUtil.getString(243), this.x, this.y);
                                if (this.state == 2) {
                                    this.moveToState(1, false);
                                }
                                if (this.state == 5) {
                                    this.moveToState(4, false);
                                }
                                GameEngine.carrierCountdown = 9;
                                TileMap.setFocus(team[0], true);
                                if (Actor.seekingPlayer == this) {
                                    Actor.seekingPlayer = null;
                                }
                                break;
                            }
                            GameEngine.carrierCountdown--;
                        }
                        break;
                    }
                    this.checkHostageShot();
                    // Once hostageTimer reaches -14, a hostage in state 0 or 3 is removed and counted
                    // instead of reacting to the leader.
                    if (this.state != 0 && this.state != 3 || GameEngine.hostageTimer > -14) {
                        if (!this.overlapsActor(Actor.team[0])) {
                            break;
                        }
                        // The leader touching a captive hostage frees it (2 to 0, 5 to 3) with one
                        // of five random texts; on stage 4 freeing hostage 5 sets rescueCount.
                        switch (this.state) {
                            case 2:
                                this.moveToState(0, false);
                                GameEngine.showFloatingText(GraphicsUtil.textStrings[127 + MathUtil.randomBelow(5)], this.x, this.y);
                                if (GameEngine.stage == 4 && this.stats[0] == 5) {
                                    GameEngine.rescueCount = 1;
                                }
                                break;
                            case 5:
                                this.moveToState(3, false);
                                GameEngine.showFloatingText(GraphicsUtil.textStrings[127 + MathUtil.randomBelow(5)], this.x, this.y);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Removal counts scoreCounters[2] and frees seekingPlayer if it pointed here.
                    this.dead = true;
                    scoreCounters[2]++;
                    if (Actor.seekingPlayer == this) {
                        Actor.seekingPlayer = null;
                    }
                    break;
                case 15:
                    // typeId 15 moves from state 1 to 2 on the next frame without a condition;
                    // state 0 waits for the leader's shot within 50 pixels.
                    if (this.state == 1) {
                        this.moveToState(2, false);
                    }
                    if (this.state == 0) {
                        this.checkMedicRange(team[0], false);
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            this.moveToState(1, false);
                            Actor.medicTarget = null;
                        }
                    }
                    break;
                case 28:
                    // typeId 28 uses the view test instead of distance: states 0 and 2 become 1
                    // and 3 when chosen as medicTarget at the leader's shot.
                    if (this.state == 0) {
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            this.moveToState(1, false);
                            Actor.medicTarget = null;
                            break;
                        }
                        this.considerMedicTarget(team[0]);
                    }
                    if (this.state == 2) {
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            this.moveToState(3, false);
                            Actor.medicTarget = null;
                            break;
                        }
                        this.considerMedicTarget(team[0]);
                    }
                    break;
                case 29:
                    // typeId 29 steps 0 to 1 to 2 using the 50-pixel range test.
                    if (this.state == 1) {
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            this.moveToState(2, false);
                            Actor.medicTarget = null;
                            break;
                        }
                        this.checkMedicRange(team[0], false);
                    }
                    if (this.state == 0) {
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            this.moveToState(1, false);
                            Actor.medicTarget = null;
                        }
                        this.checkMedicRange(team[0], false);
                    }
                    break;
                case 32:
                    // typeId 32 spawns an explosion and moves to state 1 when shot as medicTarget.
                    if (this.state == 0) {
                        this.considerMedicTarget(team[0]);
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            spawnEffect(this.x, this.y + 1, 2);
                            this.moveToState(1, false);
                            Actor.medicTarget = null;
                        }
                    }
                    break;
                case 33:
                    switch (this.state) {
                        case 0:
                            // State 0 is taken by touch and counted in scoreCounters[3]; state 1
                            // refills every living member to fullHp when anyone is hurt, or is
                            // simply taken on stage -1.
                            if (this.overlapsActor(Actor.team[0])) {
                                GameEngine.showFloatingText(GraphicsUtil.textStrings[54], this.x, this.y);
                                this.dead = true;
                                scoreCounters[3]++;
                            }
                            break;
                        case 1:
                            if (this.overlapsActor(Actor.team[0]) && GameEngine.stage == -1) {
                                this.dead = true;
                                GameEngine.showFloatingText(GraphicsUtil.textStrings[156], this.x, this.y);
                                break;
                            }
                            if (this.overlapsActor(Actor.team[0]) && this.isTeamHurt()) {
                                Actor.team[0].stats[0] = (byte) GameEngine.fullHp[0];
                                // Downed followers with zero hit points are not revived by the
                                // refill.
                                if (Actor.team[1].stats[0] != 0) {
                                    Actor.team[1].stats[0] = (byte) GameEngine.fullHp[1];
                                }
                                if (Actor.team[2].stats[0] != 0) {
                                    Actor.team[2].stats[0] = (byte) GameEngine.fullHp[2];
                                }
                                this.dead = true;
                                GameEngine.showFloatingText(GraphicsUtil.textStrings[156], this.x, this.y);
                            }
                            break;
                        case 2:
                            // State 2 starts the defuse scene 18 in mode 1 when the leader walks
                            // into it, using this object's slot as patientIndex.
                            this.flagArray[4] = (lookupFrameValue(this.slot, 4, 1) & 0x10) != 0;
                            if (!this.flagArray[4]) {
                                break;
                            }
                            if (blocksLeaderStep(this) && GameEngine.sceneState != 18) {
                                GameEngine.modeIndex = 1;
                                GameEngine.startDefuse();
                                GameEngine.setPendingScene(18);
                                GameEngine.patientIndex = this.slot;
                                GameEngine.showingIntro = true;
                                GameEngine.titleText = null;
                                game.layoutText(GraphicsUtil.textStrings[158], 170, 5 * GameScreen.fontHeight, null);
                            }
                            if (this.stats[2] > 0) {
                                showLevelPreviewOnce(this.stats[2]);
                            }
                            break;
                        case 3:
                            // The state is reread from the scene record each frame so an external
                            // change to field 3 takes effect here.
                            this.state = lookupFrameValue(this.slot, 3, 1);
                            if (blocksLeaderStep(this)) {
                                GameEngine.setPlayerMode(4);
                                // Walking into state 3 opens player mode 4 with this object's slot
                                // and the slot linked in stats[0].
                                GameEngine.padEmitterSlot = this.stats[0];
                                GameEngine.padBoxSlot = this.slot;
                            }
                            break;
                        case 5:
                            // State 5 publishes a line from this object to the object linked by
                            // field 18 into GameEngine.linePoints, which applyBombHit tests every
                            // member against; a link of -1 publishes nothing.
                            this.stats[0] = (byte) lookupFrameValue(this.slot, 18, 1);
                            if (this.stats[0] == -1) {
                                break;
                            }
                            GameEngine.linePoints[0][0] = this.x;
                            GameEngine.linePoints[0][1] = this.y;
                            GameEngine.linePoints[1][0] = lookupFrameValue(this.stats[0], 6, 2);
                            GameEngine.linePoints[1][1] = lookupFrameValue(this.stats[0], 8, 2);
                            GameEngine.wireBoxSlot = this.stats[2];
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                    // typeId 34 moves to state 1 when chosen at the leader's shot or when it
                    // stands in the leader's view while the leader's fire timer is positive; on
                    // stage 14 this opens its preview.
                    if (this.state == 0) {
                        if (Actor.medicTarget == this && team[0].stats[8] == 3) {
                            this.moveToState(1, false);
                            Actor.medicTarget = null;
                            if (GameEngine.stage == 14 && this.stats[0] > 0) {
                                showLevelPreviewOnce(this.stats[0]);
                            }
                            break;
                        }
                        if (this.isInViewOf(Actor.team[0]) && Actor.team[0].stats[8] > 0) {
                            this.moveToState(1, false);
                            Actor.medicTarget = null;
                            if (GameEngine.stage == 14 && this.stats[0] > 0) {
                                showLevelPreviewOnce(this.stats[0]);
                            }
                        }
                        this.considerMedicTarget(team[0]);
                        break;
                    }
                    // In any state other than 0 it gives up medicTarget.
                    if (Actor.medicTarget == this) {
                        Actor.medicTarget = null;
                    }
                    break;
                case 36:
                    if (this.state == 1) {
                        // flashCount is decremented once per frame while in state 1. Reaching
                        // exactly 8 returns the actor to state 0, so a flashCount that skips past 8
                        // keeps counting down.
                        GameEngine.flashCount--;
                        if (GameEngine.flashCount == 8) {
                            this.moveToState(0, true);
                        }
                    }
                    break;
                case 39:
                    // Training markers show their tip when the leader walks into them and set
                    // stats[1] = 1 so render stops drawing the marker icon.
                    if (blocksLeaderStep(this)) {
                        GameEngine.showTrainingTip(this.stats[0] - 1);
                        this.stats[1] = 1;
                        GameEngine.levelCounter = this.stats[0];
                        GameEngine.purchaseCounts[0] = 1;
                        GameEngine.purchaseCounts[1] = this.stats[2];
                    }
                    break;
                case 40:
                    this.updateBehavior();
                    break;
                default:
                    break;
            }
            // The fire timer counts down here after the type logic; handleInput and engageTarget
            // restart it.
            if (this.stats[8] > 0) {
                this.stats[8]--;
            }
            // Only the leader (stats[4] == 0) moves here; followers moved earlier through
            // followLeader.
            this.moveLeader();
            this.advanceAnimation();
        }
    }

    /**
     * True when any of the three members is below its fullHp; all three team slots must be filled.
     */
    private boolean isTeamHurt() {
        for (int i = 0; i < 3; ++i) {
            if (Actor.team[i].stats[0] < GameEngine.fullHp[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the actor to the idle pose of its current direction.
     */
    public void refreshIdlePose() {
        this.resetWaitState();
    }

    /**
     * Standing within two tiles while the explosion is in state 1 either freezes the member for 50
     * frames or, after an enemy's bomb (GameEngine.enemyBombThrown), costs 20 hit points one time;
     * enemyBlastDone then keeps the hit from being repeated.
     */
    private void checkExplosionNearby() {
        // The freeze also resets stats[7], the recharge counter.
        if (Actor.explosion.state == 1
                && MathUtil.chebyshevDistance(Actor.explosion.x, Actor.explosion.y, this.x, this.y) <= 2 * TileMap.tileWidth) {
            if (!GameEngine.enemyBombThrown) {
                this.stats[7] = 0;
                this.stats[10] = 50;
            } else if (!enemyBlastDone) {
                this.stats[0] = (byte) (this.stats[0] - 20);
                if (this.stats[0] <= 0 && (this == team[1] || this == team[2])) {
                    scoreCounters[6]++;
                }
                enemyBlastDone = true;
            }
        }
    }

    /**
     * Maps hit points to a status icon index: 0 above 55, 1 above 30, 2 above 20, 3 above 10, 4
     * for 1..10 and 5 when downed. Example: 25 hit points give 2.
     */
    public int getHealthLevel() {
        if (this.stats[0] <= 0) {
            return 5;
        }
        if (this.stats[0] > 55) {
            return 0;
        }
        if (this.stats[0] > 30) {
            return 1;
        }
        if (this.stats[0] > 20) {
            return 2;
        }
        if (this.stats[0] > 10) {
            return 3;
        }
        return 4;
    }

    /**
     * Shown at most once per level because bomberAnnounced stays set; it also sets action type 2
     * with dayCounter 50.
     */
    private void raiseCarrierAlarm(Actor actor) {
        if (!GameEngine.actionPending && !GameEngine.bomberAnnounced) {
            GameEngine.actionPending = true;
            GameEngine.dayCounter = 50;
            GameEngine.actionType = 2;
            game.layoutText(GraphicsUtil.textStrings[132], 120, 4 * GameScreen.fontHeight, null);
            GameEngine.bomberAnnounced = true;
        }
    }

    private void moveLeader() {
        switch (this.typeId) {
            case 0:
                if (this.stats[4] == 0) {
                    this.moveAndPose();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the poolIndex of the first other object that overlaps this one and lacks
     * flagArray[5]. It returns -1 when none does, and objects whose index equals this poolIndex
     * are ignored.
     */
    private static int findOverlapIndex(Actor actor) {
        // A non-solid object (flagArray[5]) never blocks.
        for (int i = 0; i < GameScreen.objectCount; ++i) {
            if (!GameScreen.objects[i].flagArray[5] && i != actor.poolIndex && actor.overlapsActor(GameScreen.objects[i])) {
                return GameScreen.objects[i].poolIndex;
            }
        }
        return -1;
    }

    /**
     * Tests tile pixel position n, n2 shifted by 14 pixels with a 20-pixel square against every
     * solid object, so any solid object on the tile counts as occupancy.
     */
    private static boolean isTileOccupied(int n, int n2) {
        for (int i = 0; i < GameScreen.objectCount; ++i) {
            if (!GameScreen.objects[i].flagArray[5] && GameScreen.objects[i].collidesWith(n + 14, n2 + 14, Actor.hitOffsets, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same tile test as isTileOccupied but only escort types count; isLineClear uses it so those
     * objects block sight.
     */
    public static boolean isTileBlocked(int n, int n2) {
        for (int i = 0; i < GameScreen.objectCount; ++i) {
            if (!GameScreen.objects[i].flagArray[5] && isEscortType(GameScreen.objects[i].typeId)
                    && GameScreen.objects[i].collidesWith(n + 14, n2 + 14, Actor.hitOffsets, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * typeId 34 objects still in state 0 block sight; the point is tested without the +14 shift.
     */
    public static boolean isHostileTile(int n, int n2) {
        for (int i = 0; i < GameScreen.objectCount; ++i) {
            if (GameScreen.objects[i].typeId == 34 && GameScreen.objects[i].collidesWith(n, n2, Actor.hitOffsets, 0)
                    && GameScreen.objects[i].state == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Edge indices choose which box side to probe (0 left, 1 top, 2 right, 3 bottom, -1 none).
     * Example: moving right by 3 calls probeTile(2, -1, 3, 0) and reads the block flag at x +
     * right edge + 3, y.
     */
    public int probeTile(int n, int n2, int n3, int n4) {
        this.getFrameBox();
        return TileMap.getBlockFlag(this.x + (n >= 0 ? this.collisionBox[n] : (byte) 0) + n3,
                this.y + (n2 >= 0 ? this.collisionBox[n2] : (byte) 0) + n4);
    }

    /**
     * tileData[state] holds pairs of frame and duration, so entry 2 * frameIndex + 1 is how many
     * frames the current one lasts.
     */
    private void advanceAnimation() {
        this.frameTimer++;
        if (this.frameTimer < this.sprite.tileData[this.state][(this.frameIndex << 1) + 1]) {
            return;
        }
        ++this.frameIndex;
        if (this.frameIndex > this.sprite.tileCounts[this.state] - 1) {
            this.frameIndex = 0;
            // The explosion plays its state-1 animation once and then returns to idle state 0.
            if (this.typeId == 11 && this.state == 1) {
                this.moveToState(0, true);
            }
        }
        this.frame = this.sprite.getAnimFrame(this.state, this.frameIndex);
        this.frameTimer = 0;
    }

    /**
     * Removal happens either way; b decides whether flagArray[2] is set and flagArray[4] cleared,
     * which save then writes back.
     */
    public void setHunting(boolean b) {
        this.flagArray[2] = b;
        this.flagArray[4] = !b;
        game.removeObject(this);
    }

    public void save(byte[] array, int n) {
        // Skips the two leading bytes and the typeId byte, so the state lands where load read it.
        n += 3;
        array[n++] = (byte) this.state;
        int n2 = 0;
        if (this.flagArray[0]) {
            ++n2;
        }
        if (this.flagArray[1]) {
            n2 += 2;
        }
        if (this.flagArray[2]) {
            n2 += 4;
        }
        if (this.flagArray[3]) {
            n2 += 8;
        }
        if (this.flagArray[4]) {
            n2 += 16;
        }
        if (this.flagArray[5]) {
            n2 += 32;
        }
        array[n++] = (byte) n2;
        // The stats length byte is read from the record, not written, so the stored count decides
        // how many stats bytes are saved.
        byte b = array[n++];
        // Position is written big-endian; the eight bounds bytes that follow are skipped and keep
        // their old values.
        array[n++] = (byte) (this.x >> 8);
        array[n++] = (byte) (this.x & 0xFF);
        array[n++] = (byte) (this.y >> 8);
        array[n++] = (byte) (this.y & 0xFF);
        n += 8;
        if (b > 0) {
            for (int i = 0; i < b; ++i) {
                array[n++] = this.stats[i];
            }
        }
    }

    /**
     * Clears an actor for reuse: all flags off, every stat -1, no state or pool index.
     */
    public void resetState() {
        for (int i = 0; i < 6; ++i) {
            this.flagArray[i] = false;
        }
        for (int j = 0; j < 18; ++j) {
            this.stats[j] = -1;
        }
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
        this.state = -1;
        this.frameCount = -1;
        this.speed = 2;
        this.poolIndex = -1;
        this.dead = false;
        this.lastTileCoords[0] = 0;
        this.lastTileCoords[1] = 0;
    }

    public byte[] getFrameBox() {
        // Sprite-based objects take their box from the current frame and mirror it with their flip
        // flags.
        if (this.typeId != 0 && this.typeId != 1 && this.typeId != 25 && this.typeId != 26) {
            if (this.frame != -1) {
                System.arraycopy(this.sprite.frameDx, this.frame << 2, this.collisionBox, 0, 4);
                if (this.flagArray[0]) {
                    byte b = this.collisionBox[0];
                    this.collisionBox[0] = (byte) (-this.collisionBox[2]);
                    this.collisionBox[2] = (byte) (-b);
                }
                if (this.flagArray[1]) {
                    byte b2 = this.collisionBox[1];
                    this.collisionBox[1] = (byte) (-this.collisionBox[3]);
                    this.collisionBox[3] = (byte) (-b2);
                }
            }
            return this.collisionBox;
        }
        // characters use a fixed box
        this.collisionBox[0] = -8;
        this.collisionBox[2] = 10;
        this.collisionBox[3] = 5;
        this.collisionBox[1] = -7;
        return this.collisionBox;
    }

    /**
     * Refreshes both boxes before testing, since frames or flips may have changed since the last
     * call.
     */
    public boolean overlapsActor(Actor actor) {
        this.getFrameBox();
        return this.collidesWith(actor.x, actor.y, actor.getFrameBox(), 0);
    }

    /**
     * A box with left not below right or top not below bottom never collides. n grows this actor's
     * box by n pixels on every side; every call here passes 0.
     */
    public boolean collidesWith(int x, int y, byte[] array, int n) {
        if (array[0] >= array[2]) {
            return false;
        }
        if (array[1] >= array[3]) {
            return false;
        }
        if (x + array[0] <= this.x + this.collisionBox[2] + n && y + array[1] <= this.y + this.collisionBox[3] + n) {
            if (x + array[2] >= this.x + this.collisionBox[0] - n && y + array[3] >= this.y + this.collisionBox[1] - n) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Always reloads offsets; returns true only when the state was already current and b did not
     * force a restart.
     */
    public boolean moveToState(int n, boolean b) {
        return this.setState(n, b, true);
    }

    public boolean setState(int state, boolean b, boolean b2) {
        // Without the force flag, reentering the current state keeps the animation running instead
        // of restarting it.
        if (state == this.state && !b) {
            return true;
        }
        this.state = state;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.frame = this.sprite.getAnimFrame(this.state, this.frameIndex);
        if (b2) {
            this.loadStateOffsets();
        }
        return false;
    }

    /**
     * sprite.offsets holds four values per state and anchors one per state. Mirroring negates the
     * relevant pair instead of swapping it.
     */
    public void loadStateOffsets() {
        // frameCount takes the state's anchor value.
        this.left = this.sprite.offsets[this.state << 2];
        this.top = this.sprite.offsets[(this.state << 2) + 1];
        this.right = this.sprite.offsets[(this.state << 2) + 2];
        this.bottom = this.sprite.offsets[(this.state << 2) + 3];
        this.frameCount = this.sprite.anchors[this.state];
        if (this.flagArray[0]) {
            this.left = -this.left;
            this.right = -this.right;
        }
        if (this.flagArray[1]) {
            this.top = -this.top;
            this.bottom = -this.bottom;
        }
    }

    /**
     * Facing right sets speed to 2, facing left to 4.
     */
    public void setFacing(boolean b) {
        this.speed = b ? (byte) 2 : (byte) 4;
        this.flagArray[0] = b;
    }

    public boolean isFacingRight() {
        return this.flagArray[0];
    }

    public void render(Graphics graphics, int n, int n2) {
        // n and n2 are the view origin, so n3 and n4 are screen coordinates.
        int n3 = this.x - n;
        int n4 = this.y - n2;
        switch (this.typeId) {
            case 0:
                // A member on a solid tile is not drawn; only its status icon appears, 16 pixels
                // above instead of 46, and slowFactor 2 slows the leader's large steps.
                if (!TileMap.isSolidAt(this.x, this.y)) {
                    this.sprite.paintFrame(graphics, n3, n4, this.flagArray[0], this.flagArray[1], this.frame, this.shouldDrawLastPart());
                    game.gameState.drawSpriteAt(this.x, this.y - 46, this.getHealthLevel());
                    slowFactor = 0;
                } else {
                    game.gameState.drawSpriteAt(this.x, this.y - 16, this.getHealthLevel());
                    slowFactor = 2;
                }
                // stats[6] == 1 means recharging. One charge is gained every reloadPeriod frames
                // while the camera is not free, up to magazineSize for the leader and 8 for
                // followers. stats[7] wraps at 120 to keep the modulo test going.
                if (this.stats[6] == 1) {
                    // Example: with reloadPeriod 5 the count increases on every fifth frame, so
                    // the leader goes from empty to magazineSize 5 in about 25 frames.
                    this.stats[7]++;
                    if (this.stats[7] > 120) {
                        this.stats[7] = 0;
                    }
                    if (!isPlayHalted()) {
                        if (this == team[0]) {
                            if (this.stats[5] < magazineSize) {
                                if (this.stats[7] % reloadPeriod == 0) {
                                    this.stats[5]++;
                                }
                            } else {
                                this.stats[6] = 0;
                            }
                        } else if (this.stats[5] < 8) {
                            if (this.stats[7] % reloadPeriod == 0) {
                                this.stats[5]++;
                            }
                        } else {
                            this.stats[6] = 0;
                        }
                    }
                    GameEngine.drawReloadBar(this.x - TileMap.viewX, this.y - TileMap.viewY, this.stats[5]);
                }
                // A frozen member has its fire timer cleared and shows the spinning stun sprite 45
                // pixels above it.
                if (this.stats[10] > 0) {
                    if (this.stats[8] > 0) {
                        this.stats[8] = 0;
                    }
                    Actor.stunEffect.sprite.paintFrame(graphics, this.x - TileMap.viewX, this.y - 45 - TileMap.viewY, false, false,
                            Actor.stunEffect.sprite.getAnimFrame(1, Actor.spinCounter), true);
                    Actor.spinCounter++;
                    if (Actor.spinCounter == Actor.stunEffect.sprite.tileData[1].length / 2) {
                        Actor.spinCounter = 0;
                    }
                }
                break;
            case 13:
                // hostages blink shortly before the time runs out
                if (GameEngine.hostageTimer <= -8 || GameEngine.hostageTimer % 3 != 0 || this.state != 0 && this.state != 3) {
                    // Example: with hostageTimer at -3 or -6 a hostage in state 0 or 3 is skipped
                    // for that frame; from -9 on it is always drawn.
                    this.sprite.paintFrame(graphics, n3, n4, this.flagArray[0], this.flagArray[1], this.frame, this.shouldDrawLastPart());
                }
                // The bar appears only after damage, with 20 as the full value.
                if (this.stats[1] != 20 && this.stats[1] > 0) {
                    GameEngine.drawHealthBar(this.x, this.y, this.stats[1], 20);
                }
                break;
            default:
                this.sprite.paintFrame(graphics, n3, n4, this.flagArray[0], this.flagArray[1], this.frame, this.shouldDrawLastPart());
                break;
        }
        switch (this.typeId) {
            case 0:
                // Each frame of the trap timer costs one hit point when the decremented value is
                // even, so a fresh 20 costs ten hit points over twenty frames.
                if (this.stats[12] > 0) {
                    Actor.trapEffect.sprite.paintFrame(graphics, this.x - TileMap.viewX, this.y - TileMap.viewY, false, false,
                            Actor.trapEffect.sprite.getAnimFrame(0, this.spinFrame), true);
                    this.spinFrame++;
                    if (this.spinFrame == Actor.trapEffect.sprite.tileData[0].length / 2) {
                        this.spinFrame = 0;
                    }
                    this.stats[12]--;
                    if (this.stats[12] % 2 == 0 && this.stats[0] > 0) {
                        this.stats[0]--;
                        if (this.stats[0] == 0 && (this == Actor.team[1] || this == Actor.team[2])) {
                            scoreCounters[6]++;
                        }
                    }
                    if (!GameEngine.hurtFlash) {
                        GameEngine.hurtFlash = true;
                    }
                }
                break;
            case 1:
            case 25:
            case 26:
            case 40:
                // The enemy bar appears only while it holds a targeters slot, has hit points,
                // shows no alert icon and is not stunned, captured, being captured or tased;
                // typeId 40 uses 30 as full value.
                if (this.stats[0] != 0 && this.stats[12] != 4 && this.stats[12] != 3 && this.isTargeter(this) && this.stats[12] != 2
                        && this.stats[12] != 8 && this.stats[14] == 0) {
                    if (this.isGhostState()) {
                        GameEngine.drawHealthBar(this.x, this.y, this.stats[0], 30);
                    } else {
                        GameEngine.drawHealthBar(this.x, this.y, this.stats[0], this.stats[13]);
                    }
                }
                if (this.stats[12] == 2) {
                    Actor.stunEffect.sprite.paintFrame(graphics, this.x - TileMap.viewX, this.y - 45 - TileMap.viewY, false, false,
                            Actor.stunEffect.sprite.getAnimFrame(1, Actor.spinCounter), true);
                    Actor.spinCounter++;
                    if (Actor.spinCounter == Actor.stunEffect.sprite.tileData[1].length / 2) {
                        Actor.spinCounter = 0;
                    }
                } else if (this.stats[12] == 8) {
                    Actor.taserEffect.sprite.paintFrame(graphics, this.x - TileMap.viewX, this.y - TileMap.viewY, false, false,
                            Actor.taserEffect.sprite.getAnimFrame(0, Actor.shotCount), true);
                    Actor.shotCount++;
                    if (Actor.shotCount == Actor.taserEffect.sprite.tileData[0].length / 2) {
                        Actor.shotCount = 0;
                    }
                }
                // Capture progress is drawn only once the capture has started (marker 77).
                if (this.stats[12] == 3 && this.stats[9] == 77) {
                    GameEngine.drawCaptureProgress(this.x - 12, this.y + 14, this.stats[11]);
                }
                // The alert icon shows on every third frame of its countdown.
                if (this.stats[14] > 0 && !this.isGhostState()) {
                    if (this.stats[14] % 3 == 0) {
                        game.gameState.drawSmallIcon(this.x - 3, this.y - 53, 0);
                    }
                    this.stats[14]--;
                }
                break;
            case 39:
                // The marker icon disappears after the tip was shown.
                if (this.stats[1] == 0) {
                    game.gameState.drawSmallIcon(this.x, this.y - 63, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True unless play runs in player mode 3 with no intro, frame flag or menu; recharging pauses
     * while it is true.
     */
    public static boolean isPlayHalted() {
        if (GameEngine.playerMode == 3 && !GameEngine.showingIntro && !GameScreen.frameReady && !GameEngine.menuOpen) {
            return false;
        }
        return true;
    }

    private boolean isTargeter(Actor actor) {
        for (int i = 0; i < 3; ++i) {
            if (Actor.targeters[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sprite objects always draw their last part. Followers draw it while their fire timer is
     * above 3, team[1] not at all in taser mode, and the leader while its timer is positive.
     */
    private boolean shouldDrawLastPart() {
        if (this.typeId != 0 && this.typeId != 1 && this.typeId != 25 && this.typeId != 26) {
            return true;
        }
        if (this == team[1] || this == team[2]) {
            if (this.stats[8] > 3) {
                return true;
            }
            return false;
        }
        if (Actor.taserMode && this == Actor.team[1]) {
            return false;
        }
        if (this.stats[8] > 0) {
            return true;
        }
        return false;
    }

    public void handleInput() {
        // A shot needs a charge, a zero fire timer and no recharge running; key codes 4096 and 16
        // both fire.
        if ((GameScreen.isPressed(4096) || GameScreen.isPressed(16)) && this.stats[5] > 0 && this.stats[8] == 0 && this.stats[6] == 0) {
            --this.stats[5];
            this.stats[8] = 3;
            this.markBulletHoles(Actor.team[0]);
            // Emptying the magazine resets stats[7] so updateLeaderState waits five frames before
            // recharging.
            if (this.stats[5] == 0) {
                this.stats[7] = 0;
            }
        }
        this.readMoveKeys();
    }

    public static void buildScoreText() {
        // totalScore is reset first, so it always equals this call's unclamped score.
        Actor.totalScore = 0;
        String s = "";
        // Example: base 50 with two downed enemies and one capture gives 50 + 2 + 5 = 57; (57 -
        // 60) / 10 is 0, so no skill points. A score of 120 gives 6, capped at 5.
        int score = 50;
        for (int i = 0; i < Actor.scoreCounters.length; ++i) {
            score += Actor.scoreCounters[i] * Actor.scoreWeights[i];
        }
        Actor.totalScore = score + Actor.totalScore;
        GameEngine.earnedPoints = (score - 60) / 10 > 0 ? (score - 60) / 10 : 0;
        if (GameEngine.earnedPoints > 5) {
            GameEngine.earnedPoints = 5;
        }
        // Only the displayed and submitted score is clamped at zero, after earnedPoints was
        // computed.
        if (score < 0) {
            score = 0;
        }
        // Labels 3..11 pair with counters 0..8, which is why they are offset by 3. With no flag set
        // the Simplified Chinese labels are used; the text stays empty only when otherLanguage is
        // set alone.
        for (int i = 0; i < Actor.scoreLabelsSimplified.length; ++i) {
            if (!GameScreen.otherLanguage) {
                if (i == 0) {
                    s = s + Actor.scoreLabelsSimplified[i] + score + "\n";
                } else if (i == 1) {
                    s = s + Actor.scoreLabelsSimplified[i] + GameEngine.earnedPoints + "\n";
                } else if (i == 2) {
                    s = s + Actor.scoreLabelsSimplified[i] + "1*50 \n";
                } else {
                    s = s + Actor.scoreLabelsSimplified[i] + Actor.scoreCounters[i - 3] + "*" + Actor.scoreWeights[i - 3] + "\n";
                }
            } else if (GameScreen.traditionalChinese) {
                if (i == 0) {
                    s = s + Actor.scoreLabelsTraditional[i] + score + "\n";
                } else if (i == 1) {
                    s = s + Actor.scoreLabelsTraditional[i] + GameEngine.earnedPoints + "\n";
                } else if (i == 2) {
                    s = s + Actor.scoreLabelsTraditional[i] + "1*50 \n";
                } else {
                    s = s + Actor.scoreLabelsTraditional[i] + Actor.scoreCounters[i - 3] + "*" + Actor.scoreWeights[i - 3] + "\n";
                }
            } else if (GameScreen.english) {
                if (i == 0) {
                    s = s + Actor.scoreLabelsEnglish[i] + score + "\n";
                } else if (i == 1) {
                    s = s + Actor.scoreLabelsEnglish[i] + GameEngine.earnedPoints + "\n";
                } else if (i == 2) {
                    s = s + Actor.scoreLabelsEnglish[i] + "1*50 \n";
                } else {
                    s = s + Actor.scoreLabelsEnglish[i] + Actor.scoreCounters[i - 3] + "*" + Actor.scoreWeights[i - 3] + "\n";
                }
            }
        }
        Actor.game.layoutText(s, 120, 230, null);
        HelpScreen.submitScore(GameEngine.stage, score);
    }

    /**
     * Same weighted sum as buildScoreText but without the base of 50.
     */
    public static int computeScore() {
        int totalScore = 0;
        for (int i = 0; i < Actor.scoreCounters.length; ++i) {
            totalScore += Actor.scoreCounters[i] * Actor.scoreWeights[i];
        }
        return totalScore;
    }

    /**
     * Only the up, up-right and up-left facings reveal cells.
     */
    private void markBulletHoles(Actor actor) {
        switch (actor.stats[3]) {
            case 3:
                this.markLine(actor, 0, -1);
                break;
            case 6:
                this.markLine(actor, 1, -1);
                break;
            case 12:
                this.markLine(actor, -1, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Reveals the actor's own cell and the next two cells along the step, at 0, 1 and 2 tiles.
     */
    private void markLine(Actor actor, int n, int n2) {
        for (int i = 0; i < 3; ++i) {
            TileMap.revealCell(actor.x + n * i * TileMap.tileWidth, actor.y + n2 * i * TileMap.tileHeight);
        }
    }

    public void readMoveKeys() {
        // The timer runs every frame and a direction tap zeroes it, so a tap must come within two
        // frames of the previous one to extend the code.
        skillTimer++;
        if (skillTimer > 2) {
            skillMultiplier = 1;
        }
        // direction presses build a combination code from prime factors
        if (GameScreen.isLeftPressed()) {
            // Left uses 4x + 1 instead of a plain factor so repeated lefts build a separate code:
            // 1, then 5, then 21.
            skillMultiplier = skillMultiplier * 4 + 1;
            skillTimer = 0;
        }
        if (GameScreen.isRightPressed()) {
            skillMultiplier *= 2;
            skillTimer = 0;
        }
        if (GameScreen.isUpPressed()) {
            skillMultiplier *= 3;
            skillTimer = 0;
        }
        if (GameScreen.isDownPressed()) {
            skillMultiplier *= 5;
            skillTimer = 0;
        }
        // The tileTable index also indexes directionCodes. A matched code therefore turns both
        // teammates to direction 2, 4, 3 or 5 for codes 4, 21, 9 and 25. The 999 entries cannot
        // equal the code reached by the two-press sequences shown.
        for (int i = 0; i < Actor.tileTable.length; ++i) {
            if (skillMultiplier == Actor.tileTable[i]) {
                chaseBonus = true;
                Actor.team[1].stats[3] = Actor.team[2].stats[3] = (byte) Actor.directionCodes[i];
                GameEngine.showFloatingText(GraphicsUtil.getString(257), this.x, this.y - 10);
            }
        }
        // n3 builds the held-direction code with the same factors as the taps, so holding left and
        // up gives 12.
        int n3 = 1;
        this.moveDY = 0;
        this.moveDX = 0;
        if (GameScreen.isLeftHeld()) {
            this.moveDX = !Actor.mirrored ? -Actor.moveX : -Actor.moveX + 1;
            n3 *= 4;
            if (chaseBonus) {
                chaseBonus = false;
            }
        } else if (GameScreen.isRightHeld()) {
            this.moveDX = !Actor.mirrored ? Actor.moveX : Actor.moveX - 1;
            n3 *= 2;
            if (chaseBonus) {
                chaseBonus = false;
            }
        }
        if (GameScreen.isUpHeld()) {
            this.moveDY = !Actor.mirrored ? -Actor.moveY : -Actor.moveY + 1;
            n3 *= 3;
            if (chaseBonus) {
                chaseBonus = false;
            }
        } else if (GameScreen.isDownHeld()) {
            this.moveDY = !Actor.mirrored ? Actor.moveY : Actor.moveY - 1;
            n3 *= 5;
            if (chaseBonus) {
                chaseBonus = false;
            }
        }
        // Keys 256, 1024, 16384 and 65536 give the four diagonals, but only when no arrow key is
        // held.
        if (GameScreen.isHeld(256) && n3 == 1) {
            this.moveDX = !Actor.mirrored ? -Actor.moveX : -Actor.moveX + 1;
            this.moveDY = !Actor.mirrored ? -Actor.moveY : -Actor.moveY + 1;
            n3 = n3 * 4 * 3;
            if (chaseBonus) {
                chaseBonus = false;
            }
        }
        if (GameScreen.isHeld(1024) && n3 == 1) {
            this.moveDX = !Actor.mirrored ? Actor.moveX : Actor.moveX - 1;
            this.moveDY = !Actor.mirrored ? -Actor.moveY : -Actor.moveY + 1;
            n3 = n3 * 2 * 3;
            if (chaseBonus) {
                chaseBonus = false;
            }
        }
        if (GameScreen.isHeld(16384) && n3 == 1) {
            this.moveDX = !Actor.mirrored ? -Actor.moveX : -Actor.moveX + 1;
            this.moveDY = !Actor.mirrored ? Actor.moveY : Actor.moveY - 1;
            n3 = n3 * 4 * 5;
            if (chaseBonus) {
                chaseBonus = false;
            }
        }
        if (GameScreen.isHeld(65536) && n3 == 1) {
            this.moveDX = !Actor.mirrored ? Actor.moveX : Actor.moveX - 1;
            this.moveDY = !Actor.mirrored ? Actor.moveY : Actor.moveY - 1;
            n3 = n3 * 2 * 5;
            if (chaseBonus) {
                chaseBonus = false;
            }
        }
        // With no key held the previous direction is kept, so an idle actor stays facing its last
        // way.
        if (this.stats[3] != n3 && n3 != 1) {
            this.stats[3] = (byte) n3;
        }
        // Example: moveX 5 on a diagonal gives 4 per axis; at moveX 2 diagonals are not shortened.
        if ((this.stats[3] == 12 || this.stats[3] == 6 || this.stats[3] == 20 || this.stats[3] == 10) && Actor.moveX != 2) {
            if (this.moveDX != 0) {
                this.moveDX = this.moveDX > 0 ? this.moveDX - 1 : this.moveDX + 1;
            }
            if (this.moveDY != 0) {
                this.moveDY = this.moveDY > 0 ? this.moveDY - 1 : this.moveDY + 1;
            }
        }
        this.clampMove();
    }

    /**
     * First applies the pending move through applyMove, then picks the
     * animation. Columns 0..4 of moveTable are moving states and 5..9 idle ones, with row 0 normal
     * and row 1 mirrored.
     */
    private void moveAndPose() {
        // Movement is applied before the pose so a step blocked by a wall already shows the idle
        // pose this frame.
        this.applyMove();
        switch (this.stats[3]) {
            case 2:
                if (this.moveDX == 0 && this.moveDY == 0) {
                    this.moveToState(!Actor.mirrored ? Actor.moveTable[0][5] : Actor.moveTable[1][5], false);
                    this.setFacing(true);
                    break;
                }
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][0] : Actor.moveTable[1][0], false);
                this.setFacing(true);
                break;
            case 3:
                if (this.moveDY == 0 && this.moveDX == 0) {
                    this.moveToState(!Actor.mirrored ? Actor.moveTable[0][7] : Actor.moveTable[1][7], false);
                    this.setFacing(false);
                    break;
                }
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][2] : Actor.moveTable[1][2], false);
                this.setFacing(false);
                break;
            case 4:
                if (this.moveDX == 0 && this.moveDY == 0) {
                    this.moveToState(!Actor.mirrored ? Actor.moveTable[0][5] : Actor.moveTable[1][5], false);
                    this.setFacing(false);
                    break;
                }
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][0] : Actor.moveTable[1][0], false);
                this.setFacing(false);
                break;
            case 5:
                if (this.moveDY == 0 && this.moveDX == 0) {
                    this.moveToState(!Actor.mirrored ? Actor.moveTable[0][9] : Actor.moveTable[1][9], false);
                    this.setFacing(false);
                    break;
                }
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][4] : Actor.moveTable[1][4], false);
                this.setFacing(false);
                break;
            case 6:
                if (this.moveDX == 0 && this.moveDY == 0) {
                    this.moveToState(!Actor.mirrored ? Actor.moveTable[0][8] : Actor.moveTable[1][8], false);
                    this.setFacing(true);
                    break;
                }
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][3] : Actor.moveTable[1][3], false);
                this.setFacing(true);
                break;
            case 10:
                if (this.moveDX == 0 && this.moveDY == 0) {
                    this.moveToState(!Actor.mirrored ? Actor.moveTable[0][6] : Actor.moveTable[1][6], false);
                    this.setFacing(true);
                    break;
                }
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][1] : Actor.moveTable[1][1], false);
                this.setFacing(true);
                break;
            case 12:
                if (this.moveDX == 0 && this.moveDY == 0) {
                    this.moveToState(!Actor.mirrored ? Actor.moveTable[0][8] : Actor.moveTable[1][8], false);
                    this.setFacing(false);
                    break;
                }
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][3] : Actor.moveTable[1][3], false);
                this.setFacing(false);
                break;
            case 20:
                if (this.moveDX == 0 && this.moveDY == 0) {
                    this.moveToState(!Actor.mirrored ? Actor.moveTable[0][6] : Actor.moveTable[1][6], false);
                    this.setFacing(false);
                    break;
                }
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][1] : Actor.moveTable[1][1], false);
                this.setFacing(false);
                break;
            default:
                break;
        }
    }

    /**
     * Zero or negative hit points count as dead.
     */
    private boolean isDead() {
        return this.stats[0] <= 0;
    }

    private void followLeader() {
        if (this.isDead()) {
            return;
        }
        // team[1] in taser mode ignores the usual follow logic and goes after the leader's
        // targeter.
        if (this == Actor.team[1] && Actor.taserMode) {
            this.engageLeaderTarget();
            return;
        }
        // stats[9] == 0 means the follower is free to follow; 1 means it is locked on an enemy and
        // engageTarget takes over.
        if (this.stats[9] == 0) {
            // When the leader fires at an enemy holding targeters[0], a follower with a free slot
            // adopts it and locks; engaging starts next frame.
            if (Actor.targeters[0] != null && Actor.team[0].stats[8] > 0) {
                if (this == Actor.team[1] && Actor.targeters[1] == null) {
                    Actor.targeters[1] = Actor.targeters[0];
                }
                if (this == Actor.team[2] && Actor.targeters[2] == null) {
                    Actor.targeters[2] = Actor.targeters[0];
                }
                this.stats[9] = 1;
                return;
            }
            if (!chaseBonus) {
                this.approachLeader();
            } else {
                this.runAhead();
            }
        } else {
            this.engageTarget();
            if (chaseBonus) {
                chaseBonus = false;
            }
        }
        // A follower also locks on when the leader's targeter itself has locked (its stats[9] is
        // 1).
        if (Actor.targeters[0] != null && Actor.targeters[0].stats[9] == 1) {
            if (this == Actor.team[1] && Actor.targeters[1] == null) {
                this.stats[9] = 1;
                Actor.targeters[1] = Actor.targeters[0];
            }
            if (this == Actor.team[2] && Actor.targeters[2] == null) {
                this.stats[9] = 1;
                Actor.targeters[2] = Actor.targeters[0];
            }
        }
    }

    private void approachLeader() {
        this.moveDY = 0;
        this.moveDX = 0;
        // Within two tiles the follower walks straight to its formation spot with no route search.
        if (MathUtil.chebyshevDistance(Actor.team[0].x, Actor.team[0].y, this.x, this.y) < 2 * TileMap.tileWidth) {
            // close to the leader: keep formation position
            extraStep = 0;
            inFormation = true;
            this.moveDY = 0;
            this.moveDX = 0;
            this.setFormationSpot();
            if (!this.isWithinReach(this.aimX, this.aimY)) {
                this.setMoveDirection(this.pickActionToward(this.aimX, this.aimY));
                this.stats[3] = (byte) this.pickActionToward(this.aimX, this.aimY);
                this.moveAndPose();
                this.wasRouting = true;
            } else if (this.wasRouting) {
                this.resetWaitState();
                this.wasRouting = false;
            }
            return;
        }
        inFormation = false;
        // Outside two tiles the follower replans only when the leader changes tile, picking a free
        // neighbour tile; without one it stands idle.
        if (this.hasTargetMoved(team[0].x / TileMap.tileWidth, team[0].y / TileMap.tileHeight)) {
            extraStep = 2;
            this.pickTileNearLeader();
            if (this.hasRoute) {
                this.planRouteToTile(this.targetX, this.targetY);
            }
            this.routeIndex = 0;
        }
        if (!this.hasRoute) {
            this.moveToState(!Actor.mirrored ? Actor.moveTable[0][5] : Actor.moveTable[1][5], false);
            return;
        }
        if (this.isOffTarget()) {
            this.followRoute();
            this.wasRouting = true;
        } else if (this.wasRouting) {
            this.resetWaitState();
            this.wasRouting = false;
        }
    }

    /**
     * Replans every frame toward the farthest free tile, up to four tiles ahead in the leader's
     * direction; arriving ends the run and shows a text.
     */
    private void runAhead() {
        this.pickTileAhead();
        if (this.hasRoute) {
            this.planRouteToTile(this.targetX, this.targetY);
        }
        this.routeIndex = 0;
        if (!this.hasRoute) {
            return;
        }
        if (this.isOffTarget()) {
            this.followRoute();
            this.wasRouting = true;
        } else if (this.wasRouting) {
            this.resetWaitState();
            this.wasRouting = false;
            chaseBonus = false;
            GameEngine.showFloatingText(GraphicsUtil.getString(258), team[0].x, team[0].y - 10);
        }
    }

    /**
     * The follower chases its targeter while more than three tiles away and otherwise faces it and
     * fires.
     */
    private void engageTarget() {
        extraStep = 2;
        Actor actor = null;
        if (this == Actor.team[1]) {
            actor = Actor.targeters[1];
        }
        if (this == Actor.team[2]) {
            actor = Actor.targeters[2];
        }
        if (actor == null) {
            return;
        }
        if (MathUtil.chebyshevDistance(actor.x, actor.y, this.x, this.y) > 3 * TileMap.tileWidth) {
            this.moveDY = 0;
            this.moveDX = 0;
            this.hasRoute = true;
            if (this.hasTargetMoved(actor.x / TileMap.tileWidth, actor.y / TileMap.tileHeight)) {
                this.pickTileNear(actor);
                if (this.hasRoute) {
                    this.planRouteToTile(this.targetX, this.targetY);
                }
                this.routeIndex = 0;
            }
            if (!this.hasRoute) {
                return;
            }
            if (this.isOffTarget()) {
                this.followRoute();
                this.wasRouting = true;
            } else if (this.wasRouting) {
                this.resetWaitState();
                this.wasRouting = false;
            }
        } else {
            this.stats[3] = (byte) this.pickActionToward(actor.x, actor.y);
            // Example: waitTimes 5, 4, 7 give fire timers of 5, then 4, then 7 on successive
            // shots; running dry switches the follower to recharging.
            if (this.stats[5] > 0 && this.stats[8] == 0 && this.stats[6] == 0) {
                --this.stats[5];
                this.stats[8] = Actor.waitTimes[this.waitIndex];
                ++this.waitIndex;
                if (this.waitIndex > Actor.waitTimes.length - 1) {
                    this.waitIndex = 0;
                }
            }
            if (this.stats[5] == 0) {
                this.stats[6] = 1;
            }
            this.resetWaitState();
        }
    }

    /**
     * Example: a target on tile (10, 5) yields the ring (9,4) to (11,6) without its centre. Free
     * tiles are packed at the front of nearTiles and one of them is picked at random.
     */
    private void pickTileNear(Actor actor) {
        int n = actor.x / TileMap.tileWidth;
        int n2 = actor.y / TileMap.tileHeight;
        int n3 = 0;
        for (int i = 0; i < 9; ++i) {
            if (i != 4) {
                Actor.ringTiles[n3][0] = n - 1 + i % 3;
                Actor.ringTiles[n3][1] = n2 - 1 + i / 3;
                ++n3;
            }
        }
        int n4 = 0;
        for (int j = 0; j < 8; ++j) {
            if (this.canStandAt(Actor.ringTiles[j][0], Actor.ringTiles[j][1])) {
                Actor.nearTiles[n4][0] = Actor.ringTiles[j][0];
                Actor.nearTiles[n4][1] = Actor.ringTiles[j][1];
                ++n4;
            } else {
                Actor.nearTiles[n4][0] = 0;
                Actor.nearTiles[n4][1] = 0;
            }
        }
        if (n4 == 0) {
            this.hasRoute = false;
        }
        this.pathIndex = MathUtil.randomBelow(n4);
        this.targetX = Actor.nearTiles[this.pathIndex][0];
        this.targetY = Actor.nearTiles[this.pathIndex][1];
    }

    /**
     * Same ring as pickTileNear around the leader, but the choice is kept until the leader turns
     * so followers do not jitter between spots.
     */
    private void pickTileNearLeader() {
        int n = Actor.team[0].x / TileMap.tileWidth;
        int n2 = Actor.team[0].y / TileMap.tileHeight;
        int n3 = 0;
        for (int n5 = 0; n5 < 9; ++n5) {
            if (n5 != 4) {
                Actor.ringTiles[n3][0] = n - 1 + n5 % 3;
                Actor.ringTiles[n3][1] = n2 - 1 + n5 / 3;
                ++n3;
            }
        }
        int n6 = 0;
        for (int n7 = 0; n7 < 8; ++n7) {
            if (this.canStandAt(Actor.ringTiles[n7][0], Actor.ringTiles[n7][1])) {
                Actor.nearTiles[n6][0] = Actor.ringTiles[n7][0];
                Actor.nearTiles[n6][1] = Actor.ringTiles[n7][1];
                ++n6;
            } else {
                Actor.nearTiles[n6][0] = 0;
                Actor.nearTiles[n6][1] = 0;
            }
        }
        if (n6 == 0) {
            this.hasRoute = false;
        } else {
            this.hasRoute = true;
        }
        if (lastLeaderFacing != Actor.team[0].stats[3]) {
            lastLeaderFacing = Actor.team[0].stats[3];
            this.pathIndex = MathUtil.randomBelow(n6);
        }
        // keep the two teammates from picking the same tile
        if (this == Actor.team[1] && n6 >= 2) {
            while (this.pathIndex == Actor.team[2].pathIndex) {
                this.pathIndex = MathUtil.randomBelow(n6);
            }
        }
        this.targetX = Actor.nearTiles[this.pathIndex][0];
        this.targetY = Actor.nearTiles[this.pathIndex][1];
    }

    /**
     * Scans tiles 1..4 ahead of the leader and keeps the last free one; if the first is blocked
     * the coordinate along the leader's direction keeps its previous value. Diagonal directions
     * leave the target unchanged.
     */
    private void pickTileAhead() {
        int n2 = 1;
        switch (Actor.team[0].stats[3]) {
            case 2:
                for (; n2 < 5 && this.canStandAt(Actor.team[0].x / TileMap.tileWidth + n2, Actor.team[0].y / TileMap.tileHeight); ++n2) {
                    this.targetX = Actor.team[0].x / TileMap.tileWidth + n2;
                }
                this.targetY = Actor.team[0].y / TileMap.tileHeight;
                break;
            case 3:
                for (; n2 < 5 && this.canStandAt(Actor.team[0].x / TileMap.tileWidth, Actor.team[0].y / TileMap.tileHeight - n2); ++n2) {
                    this.targetY = Actor.team[0].y / TileMap.tileHeight - n2;
                }
                this.targetX = Actor.team[0].x / TileMap.tileWidth;
                break;
            case 4:
                for (; n2 < 5 && this.canStandAt(Actor.team[0].x / TileMap.tileWidth - n2, Actor.team[0].y / TileMap.tileHeight); ++n2) {
                    this.targetX = Actor.team[0].x / TileMap.tileWidth - n2;
                }
                this.targetY = Actor.team[0].y / TileMap.tileHeight;
                break;
            case 5:
                for (; n2 < 5 && this.canStandAt(Actor.team[0].x / TileMap.tileWidth, Actor.team[0].y / TileMap.tileHeight + n2); ++n2) {
                    this.targetY = Actor.team[0].y / TileMap.tileHeight + n2;
                }
                this.targetX = Actor.team[0].x / TileMap.tileWidth;
                break;
            default:
                break;
        }
    }

    /**
     * A tile is usable when not blocking, not occupied by a solid object, not on the checked edge
     * values and not covered.
     */
    private boolean canStandAt(int n, int n2) {
        int n3 = n * TileMap.tileWidth;
        int n4 = n2 * TileMap.tileHeight;
        if (TileMap.getBlockFlag(n3, n4) > 0) {
            return false;
        }
        if (isTileOccupied(n3, n4)) {
            return false;
        }
        if (n == -1 || n2 == -1 || n == TileMap.mapCols || n2 == TileMap.mapPixelHeight) {
            return false;
        }
        if (TileMap.getCoveredFlag(n3, n4) > 0) {
            return false;
        }
        return true;
    }

    /**
     * Records the new tile on change, so it reports true once per tile change of the followed
     * actor.
     */
    private boolean hasTargetMoved(int n, int n2) {
        if (this.lastTileX == n && this.lastTileY == n2) {
            return false;
        }
        this.lastTileX = n;
        this.lastTileY = n2;
        return true;
    }

    private boolean isOffTarget() {
        int n = this.x / TileMap.tileWidth;
        int n2 = this.y / TileMap.tileHeight;
        return n != this.targetX || n2 != this.targetY;
    }

    /**
     * Converts tile to pixels; startRouting divides back to the same tile.
     */
    private void planRouteToTile(int n, int n2) {
        this.startRouting(n * TileMap.tileWidth, n2 * TileMap.tileHeight);
    }

    private void followRoute() {
        // Waypoints are aimed 14 pixels into the tile from its top-left corner, the same offset
        // isTileOccupied adds when testing a tile.
        int n = this.routeTiles[this.routeIndex][0] * TileMap.tileWidth + 14;
        int n2 = this.routeTiles[this.routeIndex][1] * TileMap.tileHeight + 14;
        this.stats[3] = (byte) this.pickActionToward(n, n2);
        this.setMoveDirection(this.stats[3]);
        this.moveAndPose();
        // A waypoint counts as reached within 10 pixels, then the next one is aimed at.
        if (MathUtil.chebyshevDistance(n, n2, this.x, this.y) < 10) {
            ++this.routeIndex;
            if (this.routeIndex == this.stats[11] - 2) {
                this.resetWaitState();
                this.routeLocked = false;
            }
        }
    }

    /**
     * Spots sit 35 pixels behind the leader and 18 to either side, team[1] on one side and team[2]
     * on the other. Example: leader facing right (2) puts team[1] 35 left and 18 up, team[2] 35
     * left and 18 down.
     */
    private void setFormationSpot() {
        switch (Actor.team[0].stats[3]) {
            case 2:
                this.aimX = Actor.team[0].x - 35;
                this.aimY = Actor.team[0].y - (this == Actor.team[1] ? 18 : -18);
                break;
            case 3:
                this.aimX = Actor.team[0].x + (this == Actor.team[1] ? -18 : 18);
                this.aimY = Actor.team[0].y + 35;
                break;
            case 4:
                this.aimX = Actor.team[0].x + 35;
                this.aimY = Actor.team[0].y - (this == Actor.team[1] ? -18 : 18);
                break;
            case 5:
                this.aimX = Actor.team[0].x + (this == Actor.team[1] ? 18 : -18);
                this.aimY = Actor.team[0].y - 35;
                break;
            case 6:
                this.aimX = Actor.team[0].x + (this == Actor.team[1] ? -35 : -3);
                this.aimY = Actor.team[0].y + (this == Actor.team[1] ? 3 : 35);
                break;
            case 10:
                this.aimX = Actor.team[0].x + (this == Actor.team[1] ? -3 : -35);
                this.aimY = Actor.team[0].y + (this == Actor.team[1] ? -35 : -3);
                break;
            case 12:
                this.aimX = Actor.team[0].x + (this == Actor.team[1] ? 3 : 35);
                this.aimY = Actor.team[0].y + (this == Actor.team[1] ? 35 : 3);
                break;
            case 20:
                this.aimX = Actor.team[0].x + (this == Actor.team[1] ? 35 : 3);
                this.aimY = Actor.team[0].y + (this == Actor.team[1] ? -3 : -35);
                break;
            default:
                break;
        }
    }

    /**
     * Diagonals shorten each axis by one; when both speeds are 2 the vertical part starts at 3 so
     * it keeps 2 while the horizontal part drops to 1. Example: moveX = moveY = 5 on code 6 gives
     * 4 and -4 before extraStep.
     */
    private void setMoveDirection(int n) {
        switch (n) {
            case 2:
                this.moveDX = Actor.moveX;
                break;
            case 3:
                this.moveDY = -Actor.moveY;
                break;
            case 4:
                this.moveDX = -Actor.moveX;
                break;
            case 5:
                this.moveDY = Actor.moveY;
                break;
            case 6:
                this.moveDX = Actor.moveX;
                if (Actor.moveX == 2 && Actor.moveY == 2) {
                    this.moveDY = -3;
                } else {
                    this.moveDY = -Actor.moveY;
                }
                if (this.moveDX != 0) {
                    this.moveDX = this.moveDX > 0 ? this.moveDX - 1 : this.moveDX + 1;
                }
                if (this.moveDY != 0) {
                    this.moveDY = this.moveDY > 0 ? this.moveDY - 1 : this.moveDY + 1;
                }
                break;
            case 10:
                if (Actor.moveX == 2 && Actor.moveY == 2) {
                    this.moveDY = 3;
                } else {
                    this.moveDY = Actor.moveY;
                }
                this.moveDX = Actor.moveX;
                if (this.moveDX != 0) {
                    this.moveDX = this.moveDX > 0 ? this.moveDX - 1 : this.moveDX + 1;
                }
                if (this.moveDY != 0) {
                    this.moveDY = this.moveDY > 0 ? this.moveDY - 1 : this.moveDY + 1;
                }
                break;
            case 12:
                this.moveDX = -Actor.moveX;
                if (Actor.moveX == 2 && Actor.moveY == 2) {
                    this.moveDY = -3;
                } else {
                    this.moveDY = -Actor.moveY;
                }
                if (this.moveDX != 0) {
                    this.moveDX = this.moveDX > 0 ? this.moveDX - 1 : this.moveDX + 1;
                }
                if (this.moveDY != 0) {
                    this.moveDY = this.moveDY > 0 ? this.moveDY - 1 : this.moveDY + 1;
                }
                break;
            case 20:
                if (Actor.moveX == 2 && Actor.moveY == 2) {
                    this.moveDY = 3;
                } else {
                    this.moveDY = Actor.moveY;
                }
                this.moveDX = -Actor.moveX;
                if (this.moveDX != 0) {
                    this.moveDX = this.moveDX > 0 ? this.moveDX - 1 : this.moveDX + 1;
                }
                if (this.moveDY != 0) {
                    this.moveDY = this.moveDY > 0 ? this.moveDY - 1 : this.moveDY + 1;
                }
                break;
            default:
                break;
        }
        // extraStep adds extra pixels away from zero; a zero axis stays zero.
        this.moveDX = this.moveDX > 0 ? this.moveDX + extraStep : this.moveDX < 0 ? this.moveDX - extraStep : 0;
        this.moveDY = this.moveDY > 0 ? this.moveDY + extraStep : this.moveDY < 0 ? this.moveDY - extraStep : 0;
        // With mirrored set steps lose one more pixel, while a horizontal speed of 2 is held at 2.
        if (Actor.mirrored) {
            if (Actor.moveX != 2) {
                this.moveDX = this.moveDX > 0 ? this.moveDX - 1 : this.moveDX + 1;
            } else {
                this.moveDX = this.moveDX > 0 ? 2 : -2;
            }
            this.moveDY = this.moveDY > 0 ? this.moveDY - 1 : this.moveDY + 1;
        }
        this.clampMove();
    }

    /**
     * Only steps larger than 2 are slowed. Example: 5 with slowFactor 2 becomes 3, while steps
     * from -2 to 2 stay unchanged.
     */
    private void clampMove() {
        if (this.moveDX > 2) {
            this.moveDX -= slowFactor;
        }
        if (this.moveDX < -2) {
            this.moveDX += slowFactor;
        }
        if (this.moveDY > 2) {
            this.moveDY -= slowFactor;
        }
        if (this.moveDY < -2) {
            this.moveDY += slowFactor;
        }
    }

    /**
     * Idle pose for the current direction, using the same moveTable columns as moveAndPose's
     * stopped case.
     */
    private void resetWaitState() {
        switch (this.stats[3]) {
            case 2:
            case 4:
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][5] : Actor.moveTable[1][5], false);
                this.setFacing(this.stats[3] == 2);
                break;
            case 3:
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][7] : Actor.moveTable[1][7], false);
                this.setFacing(false);
                break;
            case 5:
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][9] : Actor.moveTable[1][9], false);
                this.setFacing(false);
                break;
            case 6:
            case 12:
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][8] : Actor.moveTable[1][8], false);
                this.setFacing(this.stats[3] != 12);
                break;
            case 10:
            case 20:
                this.moveToState(!Actor.mirrored ? Actor.moveTable[0][6] : Actor.moveTable[1][6], false);
                this.setFacing(this.stats[3] != 20);
                break;
            default:
                break;
        }
    }

    /**
     * Within 15 pixels the formation spot counts as reached.
     */
    private boolean isWithinReach(int n, int n2) {
        if (MathUtil.chebyshevDistance(n, n2, this.x, this.y) < 15) {
            return true;
        }
        return false;
    }

    /**
     * Node 0 is the start tile with parent 0, which buildRoute uses to know where to stop.
     */
    private void startRouting(int n, int n2) {
        this.targetTile[0] = n / TileMap.tileWidth;
        this.targetTile[1] = n2 / TileMap.tileHeight;
        this.nodeCount = 0;
        this.searchDepth = 0;
        this.pushPathNode(0, this.x / TileMap.tileWidth, this.y / TileMap.tileHeight, this.stats[3]);
        this.expandRoute(this.x / TileMap.tileWidth, this.y / TileMap.tileHeight);
    }

    // breadth-first search over the tile grid
    private void expandRoute(int n, int n2) {
        // searchDepth is the queue head; the search ends without a route when the queue is
        // exhausted or nearly 300 nodes were used, and goes one call deeper per expanded node.
        if (this.searchDepth > 298 || this.searchDepth >= this.nodeCount) {
            this.hasRoute = false;
            return;
        }
        int n3 = n * TileMap.tileWidth;
        int n4 = n2 * TileMap.tileHeight;
        if (this.searchDepth == 0) {
            this.nodeCount = 1;
        }
        // Each neighbour is checked for the goal before the free test, so a goal tile that is
        // blocked or occupied is still reached. Directions are 0 up, 1 down, 2 left, 3 right.
        if (this.checkPathGoal(n, n2 - 1, 0)) {
            return;
        }
        // A neighbour is queued when unvisited, not blocking and not occupied, and only when the
        // current tile is not at pixel 0 or the map's far pixel edge on either axis.
        if (this.isNodeFree(n, n2 - 1) && TileMap.getBlockFlag(n3, n4 - TileMap.tileWidth) <= 0 && !isTileOccupied(n3, n4 - TileMap.tileWidth)
                && n3 != 0 && n4 != 0 && n3 != TileMap.mapPixelWidth && n4 != TileMap.mapPixelHeight) {
            this.pushPathNode(this.searchDepth, n, n2 - 1, 0);
        }
        if (this.checkPathGoal(n, n2 + 1, 1)) {
            return;
        }
        if (this.isNodeFree(n, n2 + 1) && TileMap.getBlockFlag(n3, n4 + TileMap.tileWidth) <= 0 && !isTileOccupied(n3, n4 + TileMap.tileWidth)
                && n3 != 0 && n4 != 0 && n3 != TileMap.mapPixelWidth && n4 != TileMap.mapPixelHeight) {
            this.pushPathNode(this.searchDepth, n, n2 + 1, 1);
        }
        if (this.checkPathGoal(n - 1, n2, 2)) {
            return;
        }
        if (this.isNodeFree(n - 1, n2) && TileMap.getBlockFlag(n3 - TileMap.tileWidth, n4) <= 0 && !isTileOccupied(n3 - TileMap.tileWidth, n4)
                && n3 != 0 && n4 != 0 && n3 != TileMap.mapPixelWidth && n4 != TileMap.mapPixelHeight) {
            this.pushPathNode(this.searchDepth, n - 1, n2, 2);
        }
        if (this.checkPathGoal(n + 1, n2, 3)) {
            return;
        }
        if (this.isNodeFree(n + 1, n2) && TileMap.getBlockFlag(n3 + TileMap.tileWidth, n4) <= 0 && !isTileOccupied(n3 + TileMap.tileWidth, n4)
                && n3 != 0 && n4 != 0 && n3 != TileMap.mapPixelWidth && n4 != TileMap.mapPixelHeight) {
            this.pushPathNode(this.searchDepth, n + 1, n2, 3);
        }
        if (this.searchDepth > 298) {
            return;
        }
        // The next queued node is expanded only if its tile lies within the map's column and row
        // range plus one.
        if (Actor.pathNodes[this.searchDepth][1] >= 0 && Actor.pathNodes[this.searchDepth][1] <= TileMap.mapCols + 1
                && Actor.pathNodes[this.searchDepth][2] >= 0 && Actor.pathNodes[this.searchDepth][2] <= TileMap.mapRows + 1) {
            ++this.searchDepth;
            this.expandRoute(Actor.pathNodes[this.searchDepth][1], Actor.pathNodes[this.searchDepth][2]);
        }
    }

    /**
     * Rows hold parent index, tile column, tile row and the direction taken into the tile.
     */
    private void pushPathNode(int n, int n2, int n3, int n4) {
        if (this.nodeCount > 298) {
            this.hasRoute = false;
            return;
        }
        Actor.pathNodes[this.nodeCount][0] = n;
        Actor.pathNodes[this.nodeCount][1] = n2;
        Actor.pathNodes[this.nodeCount][2] = n3;
        Actor.pathNodes[this.nodeCount][3] = n4;
        ++this.nodeCount;
    }

    /**
     * On reaching the goal the tile is queued and the route built at once, ending the search.
     */
    private boolean checkPathGoal(int n, int n2, int n3) {
        if (n == this.targetTile[0] && n2 == this.targetTile[1]) {
            this.pushPathNode(this.searchDepth, n, n2, n3);
            this.buildRoute(this.nodeCount - 1);
            return true;
        }
        return false;
    }

    /**
     * Linear scan over every queued node, so each search costs up to about 300 times 300
     * comparisons.
     */
    private boolean isNodeFree(int n, int n2) {
        for (int i = 0; i < this.nodeCount; ++i) {
            if (n == Actor.pathNodes[i][1] && n2 == Actor.pathNodes[i][2]) {
                return false;
            }
        }
        return true;
    }

    // walks the parent links back from the goal and stores the route in forward order
    private void buildRoute(int k) {
        // Example: goal node 3 with parent 1 and node 1 with parent 0 gives pathBuffer rows 3 then
        // 1 and routeTiles 1 then 3, with stats[11] = 2; the start tile itself is not included.
        int n3 = 0;
        try {
            while (k != 0) {
                Actor.pathBuffer[n3][0] = pathNodes[k][1];
                Actor.pathBuffer[n3][1] = pathNodes[k][2];
                Actor.pathBuffer[n3][2] = pathNodes[k][3];
                n3++;
                int n0 = pathNodes[k][0];
                if (k != n0) {
                    k = n0;
                } else {
                    k = 0;
                }
            }
        } catch (Exception e) {
            System.out.println("k=" + n3 + "  count=" + k);
        }
        // The step count is stored in a byte slot; routeTiles has the 100 rows of pathBuffer.
        // followRoute stops using the route once routeIndex reaches stats[11] - 2.
        this.stats[11] = (byte) n3;
        for (int k3 = 0; k3 < n3; ++k3) {
            this.routeTiles[k3][0] = Actor.pathBuffer[n3 - 1 - k3][0];
            this.routeTiles[k3][1] = Actor.pathBuffer[n3 - 1 - k3][1];
            this.routeTiles[k3][2] = Actor.pathBuffer[n3 - 1 - k3][2];
        }
    }

    private void applyMove() {
        // The actor stays at least 5 pixels from the top and left map edges and 10 from the right
        // and bottom.
        if (this.x + this.moveDX < 5 || this.x + this.moveDX > TileMap.mapPixelWidth - 10) {
            this.moveDX = 0;
        }
        if (this.y + this.moveDY < 5 || this.y + this.moveDY > TileMap.mapPixelHeight - 10) {
            this.moveDY = 0;
        }
        this.x += this.moveDX;
        this.y += this.moveDY;
        // After stepping, the leading box edge is probed at the new position; a hit undoes the
        // step and places the actor flush with the tile edge.
        if (this.moveDX != 0 && this.probeTile(this.moveDX > 0 ? 2 : 0, -1, this.moveDX, 0) > 0) {
            // snap against the wall
            int n3 = MathUtil.absValue(this.collisionBox[0]);
            this.x -= this.moveDX;
            // Example with 30-pixel tiles: moving right from x = 55 with box right 10 gives (1 +
            // 1) * 30 - 10 = 50; moving left from x = 35 with box left -8 gives 30 + 8 = 38.
            this.x = this.moveDX > 0 ? (this.x / TileMap.tileWidth + 1) * TileMap.tileWidth - this.collisionBox[2]
                    : this.x / TileMap.tileWidth * TileMap.tileWidth + n3;
            this.moveDX = 0;
        }
        if (this.moveDY != 0 && this.probeTile(-1, this.moveDY > 0 ? 3 : 1, 0, this.moveDY) > 0) {
            this.y -= this.moveDY;
            int b = MathUtil.absValue(this.collisionBox[3]);
            int b3 = MathUtil.absValue(this.collisionBox[1]);
            this.y = this.moveDY > 0 ? (this.y / TileMap.tileHeight + 1) * TileMap.tileHeight - b
                    : this.y / TileMap.tileHeight * TileMap.tileHeight + b3;
            this.moveDY = 0;
        }
        // Leaders and other actors always undo the step when they overlap another object.
        // Followers do so only while inFormation, so they can pass through while routing.
        if (this != Actor.team[1] && this != Actor.team[2] || inFormation) {
            if (findOverlapIndex(this) >= 0) {
                this.x -= this.moveDX != 0 ? this.moveDX : 0;
                this.y -= this.moveDY != 0 ? this.moveDY : 0;
                this.moveDY = 0;
                this.moveDX = 0;
            }
        }
    }

    /**
     * Follows the link field 18 from record n until a negative link, clearing each record's flags
     * byte, which turns linked traps inactive.
     */
    private void deactivateLinkedChain(int n) {
        for (; n >= 0; n = lookupFrameValue(n, 18, 1)) {
            storeFrameValue(n, 4, (byte) 0);
        }
    }

    /**
     * Enemy typeIds are 1, 25 and 26, the same set isEnemyType tests.
     */
    private boolean isEnemy() {
        if (this.typeId != 1 && this.typeId != 25 && this.typeId != 26) {
            return false;
        }
        return true;
    }

    private boolean isGhostState() {
        if (this.typeId == 40) {
            return true;
        }
        return false;
    }

    private void updateBehavior() {
        // A dead enemy picks a death pose 7 or 8 from its direction once, then behaviour 6 leaves
        // it there.
        if (this.isDead()) {
            if (this.state != 7 && this.state != 8) {
                switch (this.stats[3]) {
                    case 2:
                    case 6:
                        this.flagArray[0] = true;
                        this.moveToState(8, false);
                        break;
                    case 3:
                        this.flagArray[0] = GameScreen.randomInRange(0, 1) == 0;
                        this.moveToState(8, false);
                        break;
                    case 4:
                    case 12:
                        this.moveToState(8, false);
                        break;
                    case 5:
                        this.flagArray[0] = GameScreen.randomInRange(0, 1) == 0;
                        this.moveToState(7, false);
                        break;
                    case 10:
                        this.flagArray[0] = true;
                        this.moveToState(7, false);
                        break;
                    case 20:
                        this.moveToState(7, false);
                        break;
                    default:
                        break;
                }
                this.stats[12] = 6;
                if (Actor.seekingPlayer == this) {
                    Actor.seekingPlayer = null;
                }
            }
            return;
        }
        // seekingPlayer is released unless this enemy is stunned (2) or tased (8).
        if (this.stats[12] != 2 && this.stats[12] != 8 && Actor.seekingPlayer == this) {
            Actor.seekingPlayer = null;
        }
        // Behaviours: 0 wait, 1 patrol, 2 stunned, 3 being captured, 4 captured, 5 combat, 8
        // tased.
        switch (this.stats[12]) {
            case 0:
                if (!this.checkStunned()) {
                    this.waitAndPatrol();
                    this.checkTeamContact();
                }
                break;
            case 1:
                if (!this.checkStunned()) {
                    if (this.canPatrol()) {
                        this.updatePatrol();
                    } else {
                        this.stats[7]++;
                        if (this.stats[7] % 40 == 0 && this.stats[7] > 0) {
                            this.setActionIndex(directionCodes[MathUtil.randomInRange(0, 7)]);
                            this.stats[7] = 0;
                            this.setBehavior(0);
                        }
                    }
                    this.checkTeamContact();
                }
                // A wandering enemy that leaves its bounds is stepped back and returns to waiting.
                if (this.stats[4] == 0 && this.bounds[0] != this.bounds[2] && this.isOffPath()) {
                    this.setBehavior(0);
                }
                break;
            case 2:
            case 8:
                this.releaseTargets();
                this.updateStunned();
                this.setActionIndex(this.stats[3]);
                this.checkShotByLeader();
                break;
            case 3:
                this.updateCapture();
                this.checkShotByLeader();
                break;
            case 4:
                if (Actor.seekingPlayer == this) {
                    Actor.seekingPlayer = null;
                }
                this.stayCaptured();
                break;
            case 5:
                if (!this.checkStunned()) {
                    this.updateCombat();
                    this.checkTeamContact();
                }
                break;
            default:
                break;
        }
        // stats[7] wraps from 127 to 0 so it fits a byte.
        if (this.stats[7] < 127) {
            ++this.stats[7];
        } else {
            this.stats[7] = 0;
        }
    }

    /**
     * A stunned or tased enemy frees every member slot it held and clears that member's lock.
     */
    private void releaseTargets() {
        for (int i = 0; i < 3; ++i) {
            if (Actor.targeters[i] == this) {
                Actor.targeters[i] = null;
                Actor.team[i].stats[9] = 0;
            }
        }
    }

    /**
     * Being near the explosion in state 1, or within four tiles with a clear line of lastPoint while
     * waves remain, overrides the behaviour with 2 and skips normal logic.
     */
    private boolean checkStunned() {
        // Both checks reset stats[7] so the stun lasts from this frame.
        if (Actor.explosion.state == 1
                && MathUtil.chebyshevDistance(Actor.explosion.x, Actor.explosion.y, this.x, this.y) <= 2 * TileMap.tileWidth) {
            this.setOverrideBehavior(2);
            this.stats[7] = 0;
            return true;
        }
        if (GameEngine.flashCount > 0 && this.isLineClear(GameEngine.lastPos[0], GameEngine.lastPos[1])
                && MathUtil.chebyshevDistance(GameEngine.lastPos[0], GameEngine.lastPos[1], this.x, this.y) <= 4 * TileMap.tileWidth) {
            this.setOverrideBehavior(2);
            this.stats[7] = 0;
            return true;
        }
        return false;
    }

    /**
     * Every 40 frames the waiting enemy faces a random direction; after stats[10] frames it starts
     * patrolling.
     */
    private void waitAndPatrol() {
        if (this.stats[7] % 40 == 0 && this.stats[7] > 0) {
            this.setActionIndex(directionCodes[MathUtil.randomInRange(0, 7)]);
        }
        if (this.stats[7] > this.stats[10]) {
            this.setBehavior(1);
        }
    }

    /**
     * Runs exit actions of the current behaviour, then enters n. Leaving wait gives a wanderer a
     * new limit of 50..100 frames and a random direction, while a line patroller reverses;
     * entering 3 starts capture at marker 66.
     */
    private void setBehavior(int n) {
        if (n == 0) {
            this.setActionIndex(this.stats[3]);
        }
        switch (this.stats[12]) {
            case 0:
                if (this.stats[4] == 0) {
                    this.stats[10] = (byte) MathUtil.randomInRange(50, 100);
                    this.stats[3] = (byte) directionCodes[MathUtil.randomInRange(0, 7)];
                    break;
                }
                this.stats[3] = this.reverseDirection();
                break;
            case 1:
                if (this.stats[4] == 0) {
                    break;
                }
                this.stats[10] = (byte) MathUtil.randomInRange(30, 80);
                this.setActionIndex(this.stats[3]);
                break;
            case 3:
                Actor.captureInProgress = false;
                break;
            default:
                break;
        }
        if (n == 3) {
            this.stats[11] = 0;
            this.stats[9] = 66;
        }
        this.stats[7] = 0;
        this.stats[12] = (byte) n;
    }

    /**
     * Unlike setBehavior, no exit actions run; a line patroller that already covered stats[4]
     * tiles turns round and restarts its count at 1.
     */
    private void setInitialBehavior(int n) {
        if (this.stats[4] != 0) {
            switch (n) {
                case 0:
                    this.stats[10] = (byte) MathUtil.randomInRange(30, 80);
                    break;
                case 1:
                    if (this.stats[11] < this.stats[4]) {
                        break;
                    }
                    this.stats[3] = this.reverseDirection();
                    this.stats[11] = 1;
                    break;
                default:
                    break;
            }
        } else {
            switch (n) {
                case 0:
                    this.stats[10] = (byte) MathUtil.randomInRange(30, 80);
                    break;
                case 1:
                    this.stats[10] = (byte) MathUtil.randomInRange(50, 100);
                    break;
                default:
                    break;
            }
        }
        this.stats[7] = 0;
        this.stats[12] = (byte) n;
    }

    /**
     * Remembers the current behaviour so updateCombat can return to it after a kill.
     */
    private void setNextBehavior(int n) {
        this.prevBehavior = this.stats[12];
        this.stats[7] = 0;
        this.stats[12] = (byte) n;
    }

    // reverses the current direction
    private byte reverseDirection() {
        // Diagonals map to their opposite, for example 6 (up-right) to 20 (down-left) and 10 to
        // 12.
        switch (this.stats[3]) {
            case 2:
                this.stats[3] = 4;
                break;
            case 3:
                this.stats[3] = 5;
                break;
            case 4:
                this.stats[3] = 2;
                break;
            case 5:
                this.stats[3] = 3;
                break;
            case 6:
                this.stats[3] = 20;
                break;
            case 10:
                this.stats[3] = 12;
                break;
            case 12:
                this.stats[3] = 10;
                break;
            case 20:
                this.stats[3] = 6;
                break;
            default:
                break;
        }
        return this.stats[3];
    }

    /**
     * Unlike setNextBehavior the previous behaviour is not saved.
     */
    private void setOverrideBehavior(int n) {
        this.stats[7] = 0;
        this.stats[12] = (byte) n;
    }

    /**
     * Without an enemy on the leader, an actor in the leader's view with a clear line becomes
     * seekingPlayer if nothing else is chosen.
     */
    private boolean checkShotByLeader() {
        if (Actor.targeters[0] != null) {
            return false;
        }
        if (this.isInViewOf(Actor.team[0]) && this.isLineClear(Actor.team[0].x, Actor.team[0].y)) {
            if (Actor.targeters[0] == null && Actor.medicTarget == null && Actor.seekingPlayer == null) {
                Actor.seekingPlayer = this;
            }
        } else if (Actor.seekingPlayer == this) {
            Actor.seekingPlayer = null;
        }
        // On the leader's shot a hostage loses 3 hit points and any other actor is downed; the
        // leader's fire timer is lowered so the same shot hits only one actor.
        if (Actor.seekingPlayer != null && Actor.team[0].stats[8] == 3) {
            if (Actor.seekingPlayer.typeId == 13) {
                --Actor.team[0].stats[8];
                Actor.seekingPlayer.stats[1] = (byte) (Actor.seekingPlayer.stats[1] - 3);
                if (Actor.seekingPlayer.stats[1] <= 0) {
                    Actor.seekingPlayer.stats[1] = 0;
                    scoreCounters[5]++;
                    GameEngine.hostagesLost++;
                    if (GameEngine.stage == 4 && Actor.seekingPlayer.stats[0] == 5) {
                        GameEngine.levelOutcome = 2;
                    }
                    Actor.seekingPlayer = null;
                    return true;
                }
                return false;
            }
            --Actor.team[0].stats[8];
            Actor.seekingPlayer.stats[0] = 0;
            scoreCounters[5]++;
            if (this.isEnemy()) {
                GameEngine.extraKills++;
                if (Actor.seekingPlayer.typeId == 26) {
                    GameEngine.levelOutcome = 2;
                }
            }
            this.onMissionTarget(Actor.seekingPlayer);
            Actor.seekingPlayer = null;
            return true;
        }
        return false;
    }

    /**
     * Hostage version of checkShotByLeader: a captive hostage loses 7 hit points on each frame the
     * leader's fire timer is 3.
     */
    private void checkHostageShot() {
        if (Actor.targeters[0] != null) {
            return;
        }
        if (this.isInViewOf(Actor.team[0]) && this.isLineClear(Actor.team[0].x, Actor.team[0].y)) {
            if (Actor.targeters[0] == null && Actor.medicTarget == null && Actor.seekingPlayer == null) {
                Actor.seekingPlayer = this;
            }
        } else if (Actor.seekingPlayer == this) {
            Actor.seekingPlayer = null;
        }
        if (Actor.seekingPlayer != null && Actor.team[0].stats[8] == 3 && Actor.seekingPlayer.typeId == 13
                && (Actor.seekingPlayer.state == 2 || Actor.seekingPlayer.state == 5)) {
            Actor.seekingPlayer.stats[1] = (byte) (Actor.seekingPlayer.stats[1] - 7);
        }
    }

    /**
     * A wanderer (stats[4] == 0) moves only when record field 10 is nonzero; any other value walks
     * a straight line of stats[4] tiles.
     */
    private void updatePatrol() {
        switch (this.stats[4]) {
            case 0:
                if (lookupFrameValue(this.slot, 10, 2) != 0) {
                    this.wanderStep();
                }
                break;
            default:
                this.patrolLineStep();
                break;
        }
    }

    /**
     * A wanderer whose left and right bounds are equal cannot move and turns in place instead.
     */
    private boolean canPatrol() {
        if (this.stats[4] == 0 && this.bounds[0] == this.bounds[2]) {
            return false;
        }
        return true;
    }

    /**
     * Outside the bounds the last step is undone and true returned.
     */
    private boolean isOffPath() {
        if (this.x >= this.bounds[0] && this.x <= this.bounds[2] && this.y >= this.bounds[1] && this.y <= this.bounds[3]) {
            return false;
        }
        this.x -= this.moveDX;
        this.y -= this.moveDY;
        return true;
    }

    /**
     * For the first 15 frames the wanderer turns in place; after that it walks until stats[10]
     * frames pass.
     */
    private void wanderStep() {
        if (this.stats[7] > 15) {
            this.walkStep();
        } else {
            this.setActionIndex(this.stats[3]);
        }
        if (this.stats[7] > this.stats[10]) {
            if (this.waitingFlag) {
                this.waitingFlag = false;
            }
            this.setBehavior(0);
        }
    }

    /**
     * Example: stats[4] = 4 means the enemy walks until it has entered four new tiles, then rests
     * and turns back.
     */
    private void patrolLineStep() {
        int n = this.x / TileMap.tileWidth;
        int n2 = this.y / TileMap.tileHeight;
        if (this.lastTileCoords[0] != n || this.lastTileCoords[1] != n2) {
            this.lastTileCoords[0] = n;
            this.lastTileCoords[1] = n2;
            this.stats[11]++;
        }
        this.walkStep();
        if (this.stats[11] == this.stats[4]) {
            this.stats[11] = 1;
            this.setBehavior(0);
        }
    }

    /**
     * A stun lasts 50 frames; the leader coming within 15 pixels starts a capture.
     */
    private void updateStunned() {
        if (this.stats[7] > 50) {
            this.setBehavior(0);
            return;
        }
        if (MathUtil.chebyshevDistance(Actor.team[0].x, Actor.team[0].y, this.x, this.y) < 15) {
            this.setBehavior(3);
        }
    }

    /**
     * Marker 66 waits for the leader and 77 runs the capture. Progress rises by 2 per frame in
     * range, so it passes 60 after 31 frames; leaving range resets the marker and shows pose 9.
     */
    private void updateCapture() {
        if (this.stats[9] == 66 && MathUtil.chebyshevDistance(Actor.team[0].x, Actor.team[0].y, this.x, this.y) < 15) {
            this.stats[9] = 77;
            this.stats[11] = 0;
            Actor.captureInProgress = true;
        }
        if (this.stats[9] == 77) {
            if (MathUtil.chebyshevDistance(Actor.team[0].x, Actor.team[0].y, this.x, this.y) < 15) {
                this.stats[11] = (byte) (this.stats[11] + 2);
                if (this.stats[11] > 60) {
                    this.setBehavior(4);
                    if (this.typeId == 26) {
                        GameEngine.bossesCaptured++;
                    }
                    scoreCounters[1]++;
                }
                if (this.state != 6) {
                    this.flagArray[0] = GameScreen.randomInRange(0, 1) == 0;
                }
                this.moveToState(6, false);
            } else {
                this.stats[9] = 66;
                Actor.captureInProgress = false;
                this.stats[3] = 5;
                this.moveToState(9, false);
            }
        }
    }

    /**
     * Captured enemies stay in pose 5 each frame.
     */
    private void stayCaptured() {
        this.moveToState(5, false);
    }

    /**
     * Each member is checked for sight and fire in order; the loop stops once this enemy is
     * downed.
     */
    private void checkTeamContact() {
        for (int i = 0; i < 3; ++i) {
            if (this.stats[0] <= 0) {
                return;
            }
            this.considerTarget(Actor.team[i]);
            this.takeFireFrom(i);
        }
    }

    /**
     * typeId 40 never fights.
     */
    private void updateCombat() {
        if (this.isGhostState()) {
            return;
        }
        Actor targetObject;
        if (this.targetSlot == -1) {
            targetObject = this.findClosestTarget();
            if (targetObject != null && isCaptiveHostage(targetObject.typeId, targetObject.state)) {
                GameEngine.showFloatingText(GraphicsUtil.textStrings[194], targetObject.x + 10, targetObject.y - 10);
            }
        } else {
            targetObject = GameScreen.findObject(this.targetSlot);
        }
        if (targetObject != null && MathUtil.chebyshevDistance(targetObject.x, targetObject.y, this.x, this.y) < rangeLimit) {
            this.targetSlot = targetObject.slot;
            this.stats[3] = (byte) this.pickActionToward(targetObject.x, targetObject.y);
            // Damage lands on even fire-timer frames and is stats[1] times a hit roll of 0 or 1;
            // mirrored halves it. Example: stats[1] = 4 and stats[2] = 60 cost 4 hit points on
            // about 60 percent of rolls.
            if (this.stats[8] > 0) {
                if (this.stats[8] % 2 == 0) {
                    if (targetObject.typeId == 0) {
                        if (Actor.mirrored) {
                            targetObject.stats[0] = (byte) (targetObject.stats[0] - this.stats[1] * this.randomChance(this.stats[2]) / 2);
                        } else {
                            targetObject.stats[0] = (byte) (targetObject.stats[0] - this.stats[1] * this.randomChance(this.stats[2]));
                        }
                        if ((targetObject == Actor.team[0] || targetObject == Actor.team[1] || targetObject == Actor.team[2])
                                && !GameEngine.hurtFlash) {
                            GameEngine.hurtFlash = true;
                        }
                        if (targetObject.stats[10] > 0) {
                            targetObject.stats[10] = 0;
                        }
                    } else if (isCaptiveHostage(targetObject.typeId, targetObject.state)) {
                        targetObject.stats[1] -= this.stats[1] * this.randomChance(this.stats[2]);
                        if (targetObject.stats[1] <= 0) {
                            this.targetSlot = -1;
                            return;
                        }
                    }
                }
                // The firing enemy claims both follower slots that are free.
                if (Actor.targeters[1] == null) {
                    Actor.targeters[1] = this;
                }
                if (Actor.targeters[2] == null) {
                    Actor.targeters[2] = this;
                }
                // A kill ends combat: the lock clears and the remembered behaviour returns.
                if (targetObject.typeId == 0 && targetObject.stats[0] <= 0) {
                    this.stats[9] = 0;
                    this.stats[12] = (byte) this.prevBehavior;
                    this.stats[7] = 0;
                    if (targetObject == Actor.team[1] || targetObject == Actor.team[2]) {
                        scoreCounters[6]++;
                    }
                    if (targetObject == Actor.team[0]) {
                        Actor.targeters[0] = null;
                    }
                    if (targetObject == Actor.team[1]) {
                        Actor.targeters[1] = null;
                    }
                    if (targetObject == Actor.team[2]) {
                        Actor.targeters[2] = null;
                    }
                    this.targetSlot = -1;
                    return;
                }
            }
            // Losing sight or line, or a downed target, drops back to patrolling.
            if (!targetObject.isInViewOf(this) || targetObject.stats[0] <= 0 || !this.isLineClear(targetObject.x, targetObject.y)) {
                this.stats[9] = 0;
                this.setBehavior(1);
                this.targetSlot = -1;
            }
            this.setActionIndex(this.stats[3]);
            // Hard mode gives timers 3, 2, 5, 2, 2, 4 and normal mode 2, 1, 4, 1, 1, 3.
            if (this.stats[8] == 0) {
                if (GameEngine.hardMode) {
                    this.stats[8] = (byte) (Actor.waitTimes[this.waitIndex] - 2);
                } else {
                    this.stats[8] = (byte) (Actor.waitTimesNormal[this.waitIndex] - 2);
                }
                ++this.waitIndex;
                if (this.waitIndex > Actor.waitTimes.length - 1) {
                    this.waitIndex = 0;
                }
            }
            return;
        }
        // A target missing or out of range sends the enemy back to waiting.
        this.targetSlot = -1;
        this.stats[9] = 0;
        this.setBehavior(0);
    }

    /**
     * Scans from the last object down. A captive hostage in range with a clear line is taken,
     * ending the scan half the time; a member whose view covers this enemy, with a clear line and
     * hit points, replaces the pick when nearer.
     */
    public Actor findClosestTarget() {
        int minNum = 9999;
        int minIndex = -1;
        for (int k = GameScreen.objectCount - 1; k >= 0; --k) {
            Actor actor = GameScreen.objects[k];
            if (actor == null) {
                continue;
            }
            if (isCaptiveHostage(actor.typeId, actor.state) && this.isLineClear(actor.x, actor.y)
                    && MathUtil.chebyshevDistance(actor.x, actor.y, this.x, this.y) < rangeLimit) {
                minIndex = k;
                if (MathUtil.randomInRange(0, 1) == 0) {
                    break;
                }
            }
            if (actor.typeId == 0 && this.isInViewOf(actor) && this.isLineClear(actor.x, actor.y) && actor.stats[0] > 0) {
                int min = MathUtil.chebyshevDistance(actor.x, actor.y, this.x, this.y);
                if (min < minNum) {
                    minNum = min;
                    minIndex = k;
                }
            }
        }
        if (minIndex == -1) {
            return null;
        }
        return GameScreen.objects[minIndex];
    }

    /**
     * Member n hurts this enemy only while this enemy holds targeters[n]; followers need a fire
     * timer above 1, the leader above 1 (2 in hard mode).
     */
    private void takeFireFrom(int n) {
        if (Actor.targeters[n] != this) {
            return;
        }
        if (team[n] != Actor.team[0]) {
            if (Actor.team[n].stats[8] > 1) {
                this.stats[0] = (byte) (this.stats[0] - Actor.team[n].stats[1] * this.randomChance(Actor.team[n].stats[2]));
                if (this.stats[9] == 0) {
                    this.stats[7] = 0;
                    this.stats[12] = 0;
                    this.stats[9] = 1;
                    this.setBehavior(5);
                }
            }
        } else {
            int n2;
            if (GameEngine.hardMode) {
                n2 = 2;
            } else {
                n2 = 1;
            }
            if (Actor.team[n].stats[8] > n2) {
                this.stats[0] = (byte) (this.stats[0] - Actor.team[n].stats[1] * this.randomChance(Actor.team[n].stats[2]));
                if (this.stats[9] == 0) {
                    this.stats[7] = 0;
                    this.stats[12] = 0;
                    this.stats[9] = 1;
                    this.setBehavior(5);
                    this.setActionIndex(this.pickActionToward(team[n].x, team[n].y));
                    this.targetSlot = team[n].slot;
                }
            }
        }
        // A downed enemy frees every slot it held, stops those members firing, may throw its bomb
        // or switch on the object linked in stats[6], and counts scoreCounters[0].
        if (this.stats[0] <= 0) {
            for (int i = 0; i < 3; ++i) {
                if (Actor.targeters[i] == this) {
                    Actor.targeters[i] = null;
                    Actor.team[i].stats[9] = 0;
                    Actor.team[i].stats[8] = 0;
                }
            }
            scoreCounters[0]++;
            if (this.stats[15] > 0) {
                this.dropBomb();
            }
            if (this.typeId == 26) {
                GameEngine.levelOutcome = 2;
            }
            if (this.stats[6] != -1 && this.stats[6] != 0) {
                this.activateLinkedObject(this.stats[6]);
            }
            this.onMissionTarget(this);
        }
    }

    /**
     * On stages 3, 11 and 14 downing a typeId 26 sets levelOutcome to 2.
     */
    private void onMissionTarget(Actor actor) {
        if ((GameEngine.stage == 3 || GameEngine.stage == 11 || GameEngine.stage == 14) && actor.typeId == 26) {
            GameEngine.levelOutcome = 2;
            GameEngine.showFloatingText(GraphicsUtil.textStrings[193], team[0].x + 5, team[0].y);
        }
    }

    /**
     * The throw aims along this enemy's direction; enemyBlastDone false lets checkExplosionNearby
     * apply the blast once.
     */
    private void dropBomb() {
        GameEngine.setAimDirection(this.stats[3]);
        game.gameState.startThrow(this);
        GameEngine.throwActive = true;
        game.gameState.pathIndex = 8;
        GameEngine.enemyBombThrown = true;
        Actor.enemyBlastDone = false;
    }

    /**
     * Example: n = 70 returns 1 when randomBelow(100) is below 70.
     */
    private int randomChance(int n) {
        return MathUtil.randomBelow(100) < n ? 1 : 0;
    }

    /**
     * Idle poses: 14 sideways, 10 up, 11 down, 12 upward diagonal, 13 downward diagonal, the flip
     * flag giving the side.
     */
    private void setActionIndex(int n) {
        switch (n) {
            case 2:
            case 4:
                this.moveToState(14, false);
                this.setFacing(n == 2);
                break;
            case 3:
                this.moveToState(10, false);
                this.setFacing(false);
                break;
            case 5:
                this.moveToState(11, false);
                this.setFacing(false);
                break;
            case 6:
            case 12:
                this.moveToState(12, false);
                this.setFacing(n != 12);
                break;
            case 10:
            case 20:
                this.moveToState(13, false);
                this.setFacing(n != 20);
                break;
            default:
                break;
        }
    }

    /**
     * Walk poses 0..4, ordered like the idle poses 10..14.
     */
    private void setWalkState() {
        switch (this.stats[3]) {
            case 2:
            case 4:
                this.moveToState(4, false);
                this.setFacing(this.stats[3] == 2);
                break;
            case 3:
                this.moveToState(0, false);
                this.setFacing(false);
                break;
            case 5:
                this.moveToState(1, false);
                this.setFacing(false);
                break;
            case 6:
            case 12:
                this.moveToState(2, false);
                this.setFacing(this.stats[3] != 12);
                break;
            case 10:
            case 20:
                this.moveToState(3, false);
                this.setFacing(this.stats[3] != 20);
                break;
            default:
                break;
        }
    }

    /**
     * Enemies always step 2 pixels per axis; a step that applyMove cancels turns them idle and
     * back to waiting.
     */
    private void walkStep() {
        switch (this.stats[3]) {
            case 2:
                this.moveDX = 2;
                break;
            case 3:
                this.moveDY = -2;
                break;
            case 4:
                this.moveDX = -2;
                break;
            case 5:
                this.moveDY = 2;
                break;
            case 6:
                this.moveDX = 2;
                this.moveDY = -2;
                break;
            case 10:
                this.moveDX = 2;
                this.moveDY = 2;
                break;
            case 12:
                this.moveDX = -2;
                this.moveDY = -2;
                break;
            case 20:
                this.moveDX = -2;
                this.moveDY = 2;
                break;
            default:
                break;
        }
        this.applyMove();
        if (this.moveDX == 0 && this.moveDY == 0) {
            this.setActionIndex(this.stats[3]);
            this.setBehavior(0);
        } else {
            this.setWalkState();
        }
    }

    /**
     * Within 8 pixels on one axis the straight direction wins; otherwise the integer ratio dy / dx
     * picks straight vertical when at least 1, else a diagonal. Example: target 30 right and 20
     * down gives ratio 0 and 10 (down-right); 10 right and 40 down gives 4 and 5 (down).
     */
    private int pickActionToward(int n, int n2) {
        if (this.x > n) {
            if (MathUtil.absValue(n2 - this.y) < 8) {
                return 4;
            }
        } else if (MathUtil.absValue(n2 - this.y) < 8) {
            return 2;
        }
        if (n2 > this.y) {
            if (MathUtil.absValue(n - this.x) < 8) {
                return 5;
            }
            if (n <= this.x) {
                if (this.directionRatio(n, n2) >= 1) {
                    return 5;
                }
                return 20;
            }
            if (this.directionRatio(n, n2) >= 1) {
                return 5;
            }
            return 10;
        }
        if (MathUtil.absValue(n - this.x) < 8) {
            return 3;
        }
        if (n <= this.x) {
            if (this.directionRatio(n, n2) >= 1) {
                return 3;
            }
            return 12;
        }
        if (this.directionRatio(n, n2) >= 1) {
            return 3;
        }
        return 6;
    }

    /**
     * Integer division, so any dy smaller than dx yields 0; dx 0 returns 1.
     */
    private int directionRatio(int n, int n2) {
        int absValue = MathUtil.absValue(n2 - this.y);
        int absValue2 = MathUtil.absValue(n - this.x);
        if (absValue2 == 0) {
            return 1;
        }
        return absValue / absValue2;
    }

    /**
     * Within 40 pixels with a clear line the enemy alerts for 10 frames and turns to fight.
     */
    public void considerTarget(Actor lj) {
        if (this.isLineClear(lj.x, lj.y) && MathUtil.chebyshevDistance(lj.x, lj.y, this.x, this.y) < 40 && this.stats[9] == 0) {
            this.stats[14] = 10;
            this.stats[9] = 1;
            this.setNextBehavior(5);
            this.setActionIndex(this.pickActionToward(lj.x, lj.y));
        }
        // A member whose view covers this enemy gets it as targeter when its slot is free; combat
        // starts only if the member stands within two direction steps of this enemy's facing.
        if (this.isInViewOf(lj) && this.isLineClear(lj.x, lj.y)) {
            if (lj == Actor.team[0] && Actor.targeters[0] == null) {
                Actor.targeters[0] = this;
            }
            if (lj == Actor.team[1] && Actor.targeters[1] == null) {
                Actor.targeters[1] = this;
            }
            if (lj == Actor.team[2] && Actor.targeters[2] == null) {
                Actor.targeters[2] = this;
            }
            if (this.checkWheelAction(lj) && this.stats[9] == 0) {
                this.stats[9] = 1;
                this.setNextBehavior(5);
                if (lj == team[2] || lj == team[1]) {
                    lj.stats[9] = 1;
                }
                if (!this.warnedOnce && !this.isGhostState()) {
                    GameEngine.showFloatingText(GraphicsUtil.textStrings[123 + MathUtil.randomBelow(4)], this.x + 5, this.y - 15);
                    this.warnedOnce = true;
                }
            }
        } else if (lj == Actor.team[0] && Actor.targeters[0] == this) {
            Actor.targeters[0] = null;
        }
    }

    // tiles in front of the actor, depending on its facing
    private int[][] fillViewTiles(Actor lj) {
        // Straight directions cover a 3 by 5 block starting one tile ahead plus the own tile;
        // diagonals cover a 4 by 4 block including it. Example: facing right on tile (10, 5)
        // covers columns 11..13, rows 3..7, and (10, 5).
        int n = lj.x / TileMap.tileWidth;
        int n2 = lj.y / TileMap.tileHeight;
        switch (lj.stats[3]) {
            case 2:
                for (int n4 = 0; n4 < 15; ++n4) {
                    Actor.tileScratch[n4][0] = n + 1 + n4 % 3;
                    Actor.tileScratch[n4][1] = n2 - 2 + n4 / 3;
                }
                Actor.tileScratch[15][0] = n;
                Actor.tileScratch[15][1] = n2;
                break;
            case 3:
                for (int n5 = 0; n5 < 15; ++n5) {
                    Actor.tileScratch[n5][0] = n - 2 + n5 % 5;
                    Actor.tileScratch[n5][1] = n2 - 3 + n5 / 5;
                }
                Actor.tileScratch[15][0] = n;
                Actor.tileScratch[15][1] = n2;
                break;
            case 4:
                for (int n3 = 0; n3 < 15; ++n3) {
                    Actor.tileScratch[n3][0] = n - 3 + n3 % 3;
                    Actor.tileScratch[n3][1] = n2 - 2 + n3 / 3;
                }
                Actor.tileScratch[15][0] = n;
                Actor.tileScratch[15][1] = n2;
                break;
            case 5:
                for (int n6 = 0; n6 < 15; ++n6) {
                    Actor.tileScratch[n6][0] = n - 2 + n6 % 5;
                    Actor.tileScratch[n6][1] = n2 + 1 + n6 / 5;
                }
                Actor.tileScratch[15][0] = n;
                Actor.tileScratch[15][1] = n2;
                break;
            case 6:
                for (int n7 = 0; n7 < 16; ++n7) {
                    Actor.tileScratch[n7][0] = n + n7 % 4;
                    Actor.tileScratch[n7][1] = n2 - 3 + n7 / 4;
                }
                break;
            case 10:
                for (int n8 = 0; n8 < 16; ++n8) {
                    Actor.tileScratch[n8][0] = n + n8 % 4;
                    Actor.tileScratch[n8][1] = n2 + n8 / 4;
                }
                break;
            case 12:
                for (int n9 = 0; n9 < 16; ++n9) {
                    Actor.tileScratch[n9][0] = n - 3 + n9 % 4;
                    Actor.tileScratch[n9][1] = n2 - 3 + n9 / 4;
                }
                break;
            case 20:
                for (int n10 = 0; n10 < 16; ++n10) {
                    Actor.tileScratch[n10][0] = n - 3 + n10 % 4;
                    Actor.tileScratch[n10][1] = n2 + n10 / 4;
                }
                break;
            default:
                break;
        }
        return Actor.tileScratch;
    }

    /**
     * True when this actor stands on one of lj's view tiles, not when this actor can see lj.
     */
    private boolean isInViewOf(Actor lj) {
        int[][] viewTiles = this.fillViewTiles(lj);
        int n = this.x / TileMap.tileWidth;
        int n2 = this.y / TileMap.tileHeight;
        for (int i = 0; i < viewTiles.length; ++i) {
            if (n == viewTiles[i][0] && n2 == viewTiles[i][1]) {
                return true;
            }
        }
        return false;
    }

    // true if the direction to the actor is within two steps of the current facing
    private boolean checkWheelAction(Actor actor) {
        // Example: facing up (index 2) accepts 3, 12, 6, 4 and 2, so directions up to 90 degrees
        // either side count.
        int n = this.pickActionToward(actor.x, actor.y);
        int k = 0;
        for (int i = 0; i < Actor.wheelActions.length; ++i) {
            if (this.stats[3] == Actor.wheelActions[i]) {
                k = i;
            }
        }
        Actor.wheelIndex[0] = Actor.wheelIndex[1] = Actor.wheelIndex[2] = k;
        --Actor.wheelIndex[1];
        ++Actor.wheelIndex[2];
        if (Actor.wheelIndex[1] < 0) {
            Actor.wheelIndex[1] = Actor.wheelActions.length - 1;
        }
        if (Actor.wheelIndex[2] > Actor.wheelActions.length - 1) {
            Actor.wheelIndex[2] = 0;
        }
        Actor.wheelIndex[3] = Actor.wheelIndex[1];
        Actor.wheelIndex[4] = Actor.wheelIndex[2];
        --Actor.wheelIndex[3];
        ++Actor.wheelIndex[4];
        if (Actor.wheelIndex[3] < 0) {
            Actor.wheelIndex[3] = Actor.wheelActions.length - 1;
        }
        if (Actor.wheelIndex[4] > Actor.wheelActions.length - 1) {
            Actor.wheelIndex[4] = 0;
        }
        for (int j = 0; j < Actor.wheelIndex.length; ++j) {
            if (n == Actor.wheelActions[Actor.wheelIndex[j]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples every 14 pixels from this actor toward the point, excluding the point itself.
     * Example: 70 pixels right and 28 down give 5 samples, 14 right and 5 down apart. Blockers are
     * escort objects, typeId 34 in state 0 and blocking tiles; under 14 pixels always counts as
     * clear.
     */
    private boolean isLineClear(int n, int n2) {
        int tileWidth = TileMap.tileWidth;
        int steps = MathUtil.chebyshevDistance(n, n2, this.x, this.y) / 14;
        if (steps == 0) {
            return true;
        }
        int stepX = MathUtil.absValue(n - this.x) / steps;
        int stepY = MathUtil.absValue(n2 - this.y) / steps;
        for (int i = 0; i < steps; ++i) {
            int tileAt = TileMap.getBlockFlag(this.x + (n > this.x ? i * stepX : -i * stepX), this.y + (n2 > this.y ? i * stepY : -i * stepY));
            int n8 = (this.x + (n > this.x ? i * stepX : -i * stepX)) / tileWidth * tileWidth;
            int n9 = (this.y + (n2 > this.y ? i * stepY : -i * stepY)) / TileMap.tileHeight * TileMap.tileHeight;
            if (isTileBlocked(n8, n9)) {
                return false;
            }
            if (isHostileTile(n8, n9)) {
                return false;
            }
            if (tileAt > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Escort types block sight in isLineClear and open a selection when the leader walks into
     * them.
     */
    public static boolean isEscortType(int n) {
        return n == 3 || n == 18 || n == 19 || n == 6;
    }

    public static boolean isEnemyType(int n) {
        return n == 1 || n == 25 || n == 26;
    }

    /**
     * A hostage counts as captive only in states 2 and 5.
     */
    public static boolean isCaptiveHostage(int n, int n2) {
        return n == 13 && (n2 == 2 || n2 == 5);
    }

    /**
     * Chooses this actor as medicTarget when it stands in the leader's view with a clear line and
     * nothing else is chosen.
     */
    private void considerMedicTarget(Actor lj) {
        if (Actor.targeters[0] != null) {
            Actor.medicTarget = null;
            return;
        }
        if (this.isInViewOf(lj) && this.isLineClear(lj.x, lj.y)) {
            if (Actor.medicTarget == null && Actor.seekingPlayer == null) {
                Actor.medicTarget = this;
            }
        } else if (Actor.medicTarget == this) {
            Actor.medicTarget = null;
        }
    }

    /**
     * Range variant: within 50 pixels, or 80 when b is set, while the leader faces up, up-left or
     * up-right.
     */
    private void checkMedicRange(Actor actor, boolean b) {
        if (Actor.targeters[0] != null) {
            Actor.medicTarget = null;
            return;
        }
        int n = 50;
        if (b) {
            n = 80;
        }
        if (MathUtil.chebyshevDistance(this.x, this.y, actor.x, actor.y) < n
                && (actor.stats[3] == 3 || actor.stats[3] == 12 || actor.stats[3] == 6)) {
            if (Actor.medicTarget == null && Actor.seekingPlayer == null) {
                Actor.medicTarget = this;
            }
        } else if (Actor.medicTarget == this) {
            Actor.medicTarget = null;
        }
    }

    /**
     * Five frames after the charges run out, recharging starts. taserReady follows whether the
     * enemy holding the leader has not yet locked.
     */
    private void updateLeaderState() {
        // stats[7] doubles as the delay counter here and as the recharge counter in render.
        if (this.stats[5] == 0 && this.stats[6] == 0) {
            this.stats[7]++;
            if (this.stats[7] > 5) {
                this.stats[6] = 1;
                this.stats[7] = 0;
            }
        }
        if (Actor.targeters[0] != null && Actor.targeters[0].stats[9] == 0 && Actor.taserCharges > 0) {
            Actor.taserReady = true;
        } else {
            Actor.taserReady = false;
            Actor.taserMode = false;
        }
        // An enemy stunned or tased while team[1] is not firing no longer holds the leader.
        if (Actor.targeters[0] != null && (Actor.targeters[0].stats[12] == 2 || Actor.targeters[0].stats[12] == 8)
                && Actor.team[1].stats[8] == 0) {
            Actor.targeters[0] = null;
        }
        if (GameEngine.bombTimer > 0) {
            GameEngine.bombTimer--;
        }
    }

    /**
     * Both line y values at zero mean no line is active. A horizontal or vertical line becomes a
     * box around its midpoint. Example: (100, 200) to (160, 200) gives a box from -30 to 30 and -3
     * to 6 around (130, 200).
     */
    private void applyBombHit(Actor lj) {
        if (GameEngine.linePoints[0][1] == 0 && GameEngine.linePoints[1][1] == 0) {
            return;
        }
        if (GameEngine.linePoints[0][1] == GameEngine.linePoints[1][1]) {
            int bombRadius = MathUtil.absValue(GameEngine.linePoints[0][0] - GameEngine.linePoints[1][0]) / 2;
            Actor.attackOffsets[0] = (byte) (-bombRadius);
            Actor.attackOffsets[1] = -3;
            Actor.attackOffsets[2] = (byte) bombRadius;
            Actor.attackOffsets[3] = 6;
        }
        if (GameEngine.linePoints[0][0] == GameEngine.linePoints[1][0]) {
            int bombRadius = MathUtil.absValue(GameEngine.linePoints[0][1] - GameEngine.linePoints[1][1]) / 2;
            Actor.attackOffsets[0] = -3;
            Actor.attackOffsets[1] = (byte) (-bombRadius);
            Actor.attackOffsets[2] = 3;
            Actor.attackOffsets[3] = (byte) bombRadius;
        }
        if (lj.collidesWith((GameEngine.linePoints[0][0] + GameEngine.linePoints[1][0]) / 2,
                (GameEngine.linePoints[0][1] + GameEngine.linePoints[1][1]) / 2, Actor.attackOffsets, 0)) {
            // A hit costs 50 hit points, clears the line, unlinks the wire box's target and sets
            // the wire box record's state to 4.
            storeFrameValue(lookupFrameValue(GameEngine.wireBoxSlot, 18, 1), 18, (byte) -1);
            lj.stats[0] = (byte) (lj.stats[0] - 50);
            if (lj.stats[0] <= 0 && (lj == Actor.team[1] || lj == Actor.team[2])) {
                scoreCounters[6]++;
            }
            GameEngine.bombsLost++;
            GameEngine.showFloatingText(GraphicsUtil.textStrings[165], lj.x, lj.y);
            spawnEffect(lj.x, lj.y + 1, 2);
            GameEngine.linePoints[1][1] = 0;
            GameEngine.linePoints[0][1] = 0;
            storeFrameValue(GameEngine.wireBoxSlot, 3, (byte) 4);
        }
    }

    /**
     * Sets bits 0x10 and 0x20 in the linked record's flags and shows an explosion at its stored
     * position.
     */
    private void activateLinkedObject(int n) {
        storeFrameValue(n, 4, (byte) (lookupFrameValue(n, 4, 1) | 0x10 | 0x20));
        spawnEffect(lookupFrameValue(n, 6, 2), lookupFrameValue(n, 8, 2), 2);
    }

    /**
     * team[1] in taser mode walks to within 70 pixels of the leader's targeter, then tases it:
     * behaviour 8, a fire timer of 4, and targeters[1] released.
     */
    private void engageLeaderTarget() {
        if (Actor.targeters[0] == null) {
            taserMode = false;
            return;
        }
        if (MathUtil.chebyshevDistance(Actor.targeters[0].x, Actor.targeters[0].y, this.x, this.y) > 70) {
            this.moveDY = 0;
            this.moveDX = 0;
            this.hasRoute = true;
            if (this.hasTargetMoved(Actor.targeters[0].x / TileMap.tileWidth, Actor.targeters[0].y / TileMap.tileHeight)) {
                this.pickTileNear(Actor.targeters[0]);
                if (this.hasRoute) {
                    this.planRouteToTile(this.targetX, this.targetY);
                }
                this.routeIndex = 0;
            }
            if (!this.hasRoute) {
                return;
            }
            if (this.isOffTarget()) {
                this.followRoute();
                this.wasRouting = true;
            } else if (this.wasRouting) {
                this.resetWaitState();
                this.wasRouting = false;
            }
        } else {
            this.stats[3] = (byte) this.pickActionToward(Actor.targeters[0].x, Actor.targeters[0].y);
            this.resetWaitState();
            if (Actor.targeters[0].stats[12] != 2 && Actor.targeters[0].stats[12] != 8) {
                this.stats[8] = 4;
                Actor.targeters[0].stats[12] = 8;
                Actor.targeters[0].stats[7] = 0;
                Actor.targeters[1] = null;
            }
        }
    }

    /**
     * The shared explosion actor is moved to the point and shown; its state-1 animation
     * returns to state 0 after one cycle.
     */
    public static void spawnEffect(int n, int n2, int n3) {
        // Only one explosion can show at a time; a new call moves it and restarts its animation.
        // n3 is passed to setScrollBounce.
        Actor.explosion.x = n;
        Actor.explosion.y = n2;
        Actor.explosion.moveToState(1, true);
        TileMap.setScrollBounce(n3);
        GameScreen.vibrate(1000);
    }

    /**
     * Only the first request after a level starts opens the level picture screen, with text
     * 108 + n - 1; levelPreviewShown is cleared on level entry. Ids are 1-based.
     */
    public static void showLevelPreviewOnce(int n) {
        // n is 1-based here while openLevelPreview receives n - 1.
        if (!GameEngine.levelPreviewShown) {
            GameEngine.openLevelPreview(n - 1);
            GameEngine.levelPreviewShown = true;
        }
    }

    // true if the leader's next step would touch the given actor; the step is cancelled then
    public static boolean blocksLeaderStep(Actor lj) {
        // The leader's pending step is tried and always undone; on overlap the step is also
        // cancelled, so walking into an object stops the leader and returns true.
        if (Actor.team[0].moveDX != 0 || Actor.team[0].moveDY != 0) {
            Actor.team[0].x += Actor.team[0].moveDX;
            Actor.team[0].y += Actor.team[0].moveDY;
            if (lj.overlapsActor(Actor.team[0])) {
                Actor.team[0].x -= Actor.team[0].moveDX;
                Actor.team[0].y -= Actor.team[0].moveDY;
                Actor.team[0].moveDY = 0;
                Actor.team[0].moveDX = 0;
                return true;
            }
            Actor.team[0].x -= Actor.team[0].moveDX;
            Actor.team[0].y -= Actor.team[0].moveDY;
        }
        return false;
    }
}
