/*
 * Runs every in-game actor as one Sprite subclass that switches on the byte kind: the player,
 * walking, flying and boss enemies, pickups, doors, platforms, gates, switches and hazards. The
 * constructor unpacks a level's byte parameters into the per-kind attributes array. onUpdate
 * advances each kind's small state machine once per frame. activate, deactivate, onPlayerContact
 * and onCollide let other code and collisions drive transitions. Combat flows from onCollide and
 * shootAt into takeDamage and hurt, which end in dropReward and coin pickups. The player shares
 * Camera.meleeHitbox and level.target with this class, recomputing both every frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions and speeds use a fixed-point scale with 10 fractional bits: paint shifts x and y right
 * by 10, and speeds read from params are shifted left by 10. Facing 0 moves toward negative x and
 * facing 1 toward positive x, so sequence and point indices are usually written as base + facing.
 * Anchor arguments to setPosition use the Graphics bit constants, as the calls that pass
 * Graphics.HCENTER | Graphics.VCENTER for 3 show: 17 is HCENTER|TOP, 33 is HCENTER|BOTTOM, 32 is
 * BOTTOM and 16 is TOP.
 */
public final class GameEntity extends Sprite {
    /**
     * Selects the behaviour branch in every method. -1 is a bare effect that never gets
     * attributes. Any other value indexes attributeCounts, so it must lie between 0 and 35.
     */
    public byte kind;
    /**
     * Index into level.rangeX and level.rangeY. When it is not -1, the end of onUpdate removes the
     * entity once the camera is farther away than that range on either axis.
     */
    public int rangeIndex = -1;
    /**
     * Slot in the level's saved-state arrays (savedX, savedY, savedFlip, slotActive, slotFlags).
     * -1 means the entity has no slot, and none of those arrays is touched.
     */
    public int slotIndex = -1;
    /**
     * 0 faces and moves toward negative x, 1 toward positive x. It is added to sequence bases and
     * to getPoint indices to pick the mirrored variant.
     */
    public byte facing;
    /**
     * Set to 1 only when the entity is built active. Kinds 19, 20 and 21 overwrite it, and this
     * class only writes it.
     */
    public int mode;

    /**
     * Full health and the reference for isLowHealth, the boss health bar and dropReward's money.
     * It is declared before health, so health's initializer reads 1 from it.
     */
    private int baseHealth = 1;

    /**
     * Above 0 means alive and 0 means dead. -1 marks entities that takeDamage ignores and that
     * hurt leaves right after setting the cooldown. The melee hitbox, dormant bosses and hazards
     * use -1.
     */
    public int health = this.baseHealth;
    /**
     * Damage this entity deals to what it touches in onCollide. 0 deals none, which is how hazards
     * stay harmless until activated.
     */
    private int power = 0;
    /**
     * Milliseconds of blinking. While it is positive, paint draws the sprite only on even frames.
     * onUpdate counts it down by the frame time.
     */
    public int hitTimer;

    /**
     * While positive, onCollide applies no contact damage to this entity. hurt and pushAway set
     * it. Kind 32 also waits for it to run out before gaining its power.
     */
    private int cooldown;

    /**
     * When set, onUpdate restarts hitTimer at 2000 each time it has run out while lifeTime is
     * between 1 and 2000, so the sprite blinks through its last two seconds. Dropped coins and
     * lingering effects use it.
     */
    private boolean blinkBeforeExpiry;

    /**
     * Upward speed given to the player for ground and air jumps. It is in the same fixed-point
     * units as speedY.
     */
    public static int jumpSpeed = 204800;

    /**
     * Per-kind scratch values whose meaning depends on kind. The constructor sizes the array from
     * attributeCounts and leaves it null when the count is 0.
     */
    public int[] attributes;
    /**
     * Only allocated for kind 16, where element 0 records whether the switch has fired. paint,
     * onUpdate, activate and deactivate read or write it.
     */
    private boolean[] triggered;
    /**
     * Length of attributes for each kind, indexed by kind. For example, the player (0) gets 16
     * slots, the moving platform (19) gets 10, and kinds 21 and 26 get none.
     */
    private int[] attributeCounts = new int[]{16, 0, 0, 0, 0, 0, 0, 4, 0, 0, 4, 2, 1, 6, 0, 4, 2, 4, 3, 10, 2, 0, 1, 2, 1, 2, 0, 5, 5, 4, 4, 1, 1, 1, 3, 9};
    /**
     * Current step of the kind's state machine. For most kinds 0 is the idle or dormant step that
     * activate or contact leaves.
     */
    public int state;
    /**
     * Used only by patrol: milliseconds the player has spent behind a walker. The walker turns
     * around after 2000.
     */
    private int turnTimer;
    /**
     * Milliseconds spent in the current state. Transitions either zero it or subtract the period
     * they waited for. Subtracting keeps the leftover time, so a repeating period does not drift
     * with frame length.
     */
    private int stateTimer;
    /**
     * String drawn by paint for kind 12: a damage number, a heal amount or a "$" money label.
     */
    private String text;
    /**
     * Tile offsets (column, row) relative to kind 35's home tile. The static initializer fills the
     * table, and teleports pick a random entry from it.
     */
    private static int[][] offsets;

    /**
     * Shorter form used for effects and the melee hitbox. It forwards false for active and
     * autoActivate and 0 for variant, so the active and combat values passed here are not
     * forwarded.
     */
    public GameEntity(AnimatedSprite source, byte kind, byte group, boolean active, byte[] params, boolean combat, int x, int y, int anchor) {
        this(source, kind, group, false, params, false, x, y, anchor, 0);
    }

    /**
     * Sets the shared position and combat values, then branches on kind to unpack params, whose
     * byte layout differs per kind, and returns from each branch. params may be null only for
     * kinds whose branch does not read it. autoActivate starts switches, gates, platforms and kind
     * 10 in their triggered or visible form. variant 1 makes a kind 19 platform start at the far
     * end of its path.
     */
    public GameEntity(AnimatedSprite source, byte kind, byte group, boolean active, byte[] params, boolean autoActivate, int x, int y, int anchor, int variant) {
        super(source, group);
        this.kind = kind;
        // This flag is the only source of mode here. Kinds 19, 20 and 21 overwrite it later in
        // their branches or updates.
        if (active) {
            this.mode = 1;
        }

        setPosition(x, y, anchor);
        // Only groups 3 and 4 take combat values from params. Bytes 0-1 form a signed 16-bit
        // health and byte 2 the power. Branches below may overwrite params-derived values; the
        // player, for instance, replaces health with a stat.
        if (params != null && params.length >= 2 && (group == 3 || group == 4)) {
            this.baseHealth = readShort(params[0], params[1]);
            this.health = this.baseHealth;
            this.power = params[2];
        }

        // Kind -1 is a bare animated effect. params[0], when present, picks its sequence. It
        // returns before attributes is allocated, so attributes stays null for it.
        if (kind == -1) {
            if (params != null && params.length >= 1) {
                setAction(params[0], 0, true);
            }
            timer = -1;
            return;
        }
        // Allocated only for positive counts. Kinds with a zero count never touch attributes in
        // any method.
        if (this.attributeCounts[kind] > 0) {
            this.attributes = new int[this.attributeCounts[kind]];
        }

        // Player. It builds a new shared melee hitbox, replacing any earlier
        // one.
        if (kind == 0) {
            // Player health comes from level stat 2, not from params. Stat 2 is also the cap
            // onCollide applies when healing.
            this.baseHealth = level.getStat(2, 0);

            health = baseHealth;

            // Stat 3 is the number of air jumps. attributes[6] keeps it, and onUpdate copies it
            // into attributes[7] on every frame the player stands on ground.
            this.attributes[6] = level.getStat(3, 0);
            gravity = 393216;
            maxSpeedY = 262144;
            collideMask = 7;
            facing = 1;
            setAction(3, 0, true);
            // The hitbox is a kind 9 entity in group 1. Its sequence index encodes weapon tier,
            // combo step and facing. onUpdate poses it, sets its power per swing and adds it to or
            // removes it from the level. Starting invisible means the first attack press creates a
            // fresh swing.
            Camera.meleeHitbox = new GameEntity(level.spriteDefs[4], (byte) 9, (byte) 1, false, null, false, 0, 0, 0);
            // Health -1 makes takeDamage and hurt skip the hitbox, so nothing it touches can
            // destroy it.
            Camera.meleeHitbox.health = -1;
            Camera.meleeHitbox.power = level.getStat(0, 0);
            Camera.meleeHitbox.animation.setVisible(false);
            // Slot 9 caps the melee combo at two swings. Slots 12 and 13 at -1 switch off scripted
            // walking and falling. Slot 15 at 1 marks the player as landed on the first frame, so
            // no landing dust appears at spawn.
            this.attributes[9] = 2;
            this.attributes[12] = -1;
            this.attributes[13] = -1;
            this.attributes[15] = 1;
            return;
        }
        // Pickup layout: [0] effect sprite index or -1, [2] health restored, [1] money value as a
        // signed 16-bit number from bytes 2-3, [3] item group or -1, [4] item index or tier, [5]
        // music track or -1. The collecting entity's onCollide consumes these values.
        if (kind == 13) {
            this.attributes[0] = params[0];
            this.attributes[2] = params[1];
            this.attributes[1] = readShort(params[2], params[3]);
            this.attributes[3] = params[4];
            this.attributes[4] = params[5];
            this.attributes[5] = params[6];

            setAction(0, 0, true);
            return;
        }
        // Floating text: it rises at a fixed speed for one second, and paint draws its text field
        // instead of a sprite. Callers fill text and attributes[0] after construction.
        if (kind == 12) {
            lifeTime = 1000;
            speedY = -40960;
            return;
        }
        // Walkers. params[3] << 10 turns a byte speed into fixed-point, so 40 gives 40960. Kind 15
        // also keeps a trail sprite [1], a bomb entity id [2] and [3]. Both start heading toward
        // the player: one spawned right of the player walks left with facing 0.
        if (kind == 7 || kind == 15) {
            this.attributes[0] = params[3] << 10;
            if (kind == 15) {
                this.attributes[1] = params[4];
                this.attributes[2] = params[5];
                this.attributes[3] = params[6];
            }
            if (this.animation.getCenterX() > level.player.animation.getCenterX()) {
                speedX = -this.attributes[0];
                this.facing = 0;
            } else {
                speedX = this.attributes[0];
                this.facing = 1;
            }
            // maxSpeedX starts as the signed cruising speed. patrol later rewrites it every frame
            // as plus or minus attributes[0] for the current facing.
            this.maxSpeedX = speedX;
            setAction(0 + this.facing, -1, false);
            collideMask = 7;
            gravity = 393216;
            return;
        }
        // Flyer layout: [0] trail sprite, [1] reveal radius in pixels (params[4] tiles times
        // tileWidth), [2] tile value written on reveal or -1, [3] particle sprite or -1. A
        // positive radius without autoActivate hides it in state 2 until the player comes within
        // the radius.
        if (kind == 10) {
            this.attributes[0] = params[3];
            this.attributes[1] = (params[4] * level.tileWidth);
            this.attributes[2] = params[5];
            this.attributes[3] = params[6];
            if (!autoActivate && this.attributes[1] > 0) {
                state = 2;
                this.animation.setVisible(false);
            }
            // Marked finished so that, once the flyer is in a visible state, its first update
            // switches straight to its facing sequence.
            this.animation.finished = true;
            return;
        }
        // Projectile layout: [0] trail and splash sprite or -1, [1] impact sprite or -1. landed is
        // cleared so the first update does not treat it as having hit ground.
        if (kind == 11) {
            this.attributes[0] = params[3];
            this.attributes[1] = params[4];
            landed = false;
            collideMask = 7;
            return;
        }
        // Switch layout: [0] music track or -1, [1] -1 when the player need not be landed to trip
        // it. With autoActivate it starts already triggered and shows the last frame of its
        // trigger sequence when it has one.
        if (kind == 16) {
            this.attributes[0] = params[0];
            this.attributes[1] = params[1];
            triggered = new boolean[1];
            timer = -1;
            if (!autoActivate) {
                setAction(0, 0, true);
                return;
            }
            triggered[0] = true;
            if (this.animation.sequences.length > 1) {
                setAction(1, 1, true);
                this.animation.setFrame(this.animation.getFrameCount() - 1);
                return;
            }
        } else {
            // Gate opened by activate and closed by deactivate. With autoActivate it starts open
            // on the last frame of sequence 1 with mode 0; otherwise it gets mode 2.
            if (kind == 21) {
                if (autoActivate) {
                    setAction(1, 1, true);
                    this.animation.setFrame(this.animation.getFrameCount() - 1);
                    this.mode = 0;
                } else {
                    this.mode = 2;
                }
                timer = -1;
                return;
            }
            // Breakables: [0] entity dropped on breaking or -1, [1] particle sprite or -1, [3]
            // coin amount from bytes 3-4. [2] starts at 0 and afterwards holds the previous
            // frame's speedY. params[2] == 1 makes the object fall under gravity.
            if ((kind == 30) || (kind == 17) || (kind == 27)) {
                this.attributes[0] = params[0];
                this.attributes[1] = params[1];
                timer = -1;
                if (params[2] == 1) {
                    collideMask = 7;
                    gravity = 393216;
                }
                this.attributes[3] = readShort(params[3], params[4]);
                // Kind 27 replaces the coin amount with params[5]. activate uses the same value as
                // the power of its blast effect and also drops it as coins.
                if (kind == 27) {
                    this.attributes[3] = params[5];
                    setAction(0, 0, true);
                    return;
                }
                setAction(0, 0, true);
                return;
            }
            // First boss: [0] is its projectile entity id. Health -1 and state 0 keep it dormant
            // and undamageable until activate gives it full health and state 1. It starts facing
            // the player.
            if (kind == 28) {
                this.attributes[0] = params[3];
                health = -1;
                state = 0;
                if (level.player.animation.getCenterX() > this.animation.getCenterX()) {
                    facing = 1;
                } else {
                    facing = 0;
                }
                collideMask = 5;
                return;
            }
            // Second boss, dormant the same way, with [0] its projectile id. It falls under
            // gravity and starts facing left with sequence 0.
            if (kind == 18) {
                this.attributes[0] = params[3];
                health = -1;
                state = 0;
                collideMask = 7;
                gravity = 393216;
                maxSpeedY = 262144;
                facing = ((byte) 0);
                setAction(0 + facing, 0, true);
                return;
            }
            // Third boss: [2]-[6] are the entity ids it can spawn. [0] and [1] record its home
            // tile (pixel position divided by tile size), which anchors its teleports through
            // offsets. timer is set to 3 here.
            if (kind == 35) {
                this.attributes[2] = params[3];
                this.attributes[3] = params[4];
                this.attributes[4] = params[5];
                this.attributes[5] = params[6];
                this.attributes[6] = params[7];
                this.attributes[0] = (this.animation.posX / level.tileWidth);
                this.attributes[1] = (this.animation.posY / level.tileHeight);
                health = -1;
                state = 0;
                collideMask = 5;
                timer = 3;
                setAction(0, 0, true);
                return;
            }
            // Moving platform layout: [0]/[1] path offset in fixed-point pixels (tiles times tile
            // size, shifted by 10), [2] speed, [3] wait in ms (params[3] seconds), [4] 1 to wait
            // for a rider, [5] enabled, [6] chain sprite, [7]/[8] home x/y, [9] rider latch. For
            // example, params 4 and 0 with tileWidth 16 give a path 64 pixels to the right.
            if (kind == 19) {
                this.attributes[0] = ((params[0] * level.tileWidth) << 10);
                this.attributes[1] = ((params[1] * level.tileHeight) << 10);
                this.attributes[2] = (params[2] << 10);
                this.attributes[3] = (params[3] * 1000);
                this.attributes[4] = params[4];
                this.attributes[5] = params[5];
                this.attributes[6] = params[6];
                this.attributes[7] = this.x;
                this.attributes[8] = this.y;

                // Variant 1 places the platform at the far end, so home is moved back by the path
                // offset. When the wait ends, state 0 then sends it home (state 3), because x and
                // y no longer equal home.
                if (variant == 1) {
                    this.attributes[7] -= this.attributes[0];
                    this.attributes[8] -= this.attributes[1];
                }
                if (autoActivate) {
                    this.attributes[5] = 1;
                }

                // Rider-waiting platforms start parked in state 1, where onPlayerContact wakes
                // them. Others start waiting in state 0.
                if (this.attributes[4] == 1) {
                    state = 1;
                } else {
                    state = 0;
                }
                mode = 2;
                timer = -1;

                // A disabled platform shows sequence 1 when its sprite has one, and sequence 0
                // otherwise.
                if ((this.attributes[5] == 0) && (this.animation.sequences.length > 1)) {
                    setAction(1, 0, true);
                    return;
                }
                setAction(0, 0, true);
                return;
            }
            // Crumbling block layout: [0] delay in ms from player contact to crumbling, [1] delay
            // before it reappears. A value of 0 or less means it is destroyed for good.
            if (kind == 20) {
                this.attributes[0] = readShort(params[0], params[1]);
                this.attributes[1] = readShort(params[2], params[3]);
                timer = -1;

                return;
            }
            // Doors: [0] is the slot of the linked door, looked up through level.entitySlots, or
            // -1 for a door that leads nowhere. Kind 22 takes its facing from params[1]; kind 23
            // starts its door sequence and sets timer to 2.
            if ((kind == 22) || (kind == 23)) {
                this.attributes[0] = -1;
                byte code;
                if ((code = params[0]) != -1) {
                    this.attributes[0] = level.entitySlots[code];
                }

                if (kind == 22) {
                    facing = params[1];
                } else {
                    timer = 2;
                    setAction(0, 0, true);
                }
                return;
            }
            // Ceiling crawler: negative gravity and a negative maxSpeedY make it fall upward and
            // cling to the ceiling until updateChase flips both signs.
            if (kind == 24) {
                gravity = -196608;
                maxSpeedY = -262144;
                collideMask = 7;

                setAction(1, 0, true);
                return;
            }
            // Stalker layout: [0] walking speed in fixed-point, [1] thrown entity id. Like the
            // walkers, it starts moving toward the player.
            if (kind == 25) {
                this.attributes[0] = (params[3] << 10);
                this.attributes[1] = (params[4]);
                if (this.animation.getCenterX() > level.player.animation.getCenterX()) {
                    speedX = -this.attributes[0];
                    this.facing = 0;
                } else {
                    speedX = this.attributes[0];
                    this.facing = 1;
                }
                this.maxSpeedX = speedX;
                setAction(0 + facing, -1, false);

                gravity = 393216;
                collideMask = 7;

                return;
            }
            // Spike spawner layout: [0] start of its window within the cycle, [1] cycle length,
            // [2] spike entity id, [3] previous phase. [3] is seeded from Camera.tick so the first
            // update can tell whether it has just entered the window.
            if (kind == 29) {
                this.attributes[0] = readShort(params[0], params[1]);
                this.attributes[1] = readShort(params[2], params[3]);
                this.attributes[2] = params[4];
                this.attributes[3] = (Camera.tick % this.attributes[1]);
                return;
            }
            // [0] is the id of the debris entity it sheds. No gravity is set, so it floats.
            if (kind == 31) {
                this.attributes[0] = params[3];
                collideMask = 5;
                return;
            }
            // Vertical gate: [0] remembers its closed top edge. With autoActivate it starts
            // lifted, its bottom one tile below that edge. The loop then walks the rows it covered
            // from the bottom up. Empty tiles below the lifted bottom become Camera.tileSolid, and
            // flag-0 tiles at or above it become Camera.tileEmpty. For a lifted gate three tiles
            // tall over rows 8-10 with its top on a tile boundary, rows 9 and 10 get tileSolid
            // where empty and row 8 gets tileEmpty.
            if (kind == 33) {
                this.attributes[0] = this.animation.getTop();
                int column = this.animation.getCenterX() / level.tileWidth;
                int bottomRow = (this.animation.getBottom() - 1) / level.tileHeight;
                int rows = this.animation.getHeight() / level.tileHeight;
                int openRow = bottomRow;
                if (autoActivate) {
                    setPosition(this.animation.posX, this.attributes[0] + level.tileHeight - 1, 32);
                    openRow = this.animation.getBottom() / level.tileHeight;
                }
                for (int row = bottomRow; row > bottomRow - rows; row--) {
                    if (row > openRow) {
                        if (level.getTile(column, row) == Camera.tileEmpty) {
                            level.setTile(Camera.tileSolid, column, row);
                        }
                    } else if (level.hasTileFlag(level.getTile(column, row), (byte) 0)) {
                        level.setTile(Camera.tileEmpty, column, row);
                    }
                }
                return;
            }
            // Falling hazard: power stays 0 until activate gives it [2] (params[0]). [0] is its
            // chain sprite, and [1] is the delay in ms after player contact; a negative delay
            // means contact is ignored.
            if (kind == 34) {
                health = -1;
                power = 0;
                this.attributes[0] = params[1];
                this.attributes[1] = readShort(params[2], params[3]);
                this.attributes[2] = params[0];
            }
        }
    }

    /**
     * Pixel centre of the animation, unlike the x field that paint shifts right by 10.
     */
    public final int getX() {
        return this.animation.getCenterX();
    }

    public final int getY() {
        return this.animation.getCenterY();
    }

    /**
     * Joins two bytes big-endian and sign-extends through short: (1, 44) gives 300, and (-1, -1)
     * gives -1.
     */
    private static int readShort(byte hi, byte lo) {
        return (short) ((hi & 0xFF) << 8 | lo & 0xFF);
    }

    private static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    /**
     * Per-frame driver. It runs the shared timers first, then one branch per kind (several
     * delegate to the update helpers below), then the range check that despawns entities far from
     * the camera. deltaMs is the frame time, and every timer in this class counts in the same
     * milliseconds.
     */
    public final void onUpdate(int deltaMs) {
        // Counting an active hitTimer down takes priority. Only once it has run out does an
        // expiring entity restart it, so the end-of-life blink repeats in 2000 ms runs until
        // lifeTime ends.
        if (hitTimer > 0) {
            hitTimer -= deltaMs;
        } else if ((blinkBeforeExpiry) && (lifeTime > 0) && (lifeTime <= 2000)) {
            hitTimer = 2000;
        }
        if (cooldown > 0) {
            cooldown -= deltaMs;
        }
        // Player update, in order each frame: death, auto-aim, input, movement, jumping, recovery
        // timer, attack keys, melee combo, then animation.
        if (kind == 0) {
            // Dead player: once on the ground it brakes to a stop, plays sequence 22/23, posts
            // text 40 and hides the shared hitbox, then enters state 2. In state 2 it waits for
            // messageText to become null again before setting gameStage to 2.
            if (health == 0) {
                level.target = null;
                if (state != 2) {
                    if (landed) {
                        maxSpeedX = 0;
                        accelX = 409600;
                        setAction(22 + facing, 1, false);
                        level.messageAlign = 0;
                        level.messageText = GameCanvas2.getText(40);

                        if (Camera.meleeHitbox.animation.isVisible()) {
                            Camera.meleeHitbox.animation.setVisible(false);
                            Camera.meleeHitbox.remove(false);
                        }
                        state = 2;
                    }
                } else if (level.messageText == null) {
                    level.gameStage = 2;
                }
            } else {
                // Auto-aim runs only while a gun is equipped (tierCodes[1][0] not -1), the player
                // is landed and no melee swing is in progress ([8] not 1). Among living, visible
                // group 3 entities ahead of the player and inside the view inset by a quarter of
                // their width and half their height, it keeps the nearest by Manhattan distance
                // and the nearest with a clear shot.
                if (level.tierCodes[1][0] != -1 && landed && this.attributes[8] != 1) {
                    // [0]: nearest enemy on screen, [1]: nearest enemy with a clear shot
                    GameEntity[] candidates = new GameEntity[2];
                    int bestShot = Integer.MAX_VALUE;
                    int bestDist = Integer.MAX_VALUE;
                    for (int i = 0; i < level.groups[3].size(); i++) {
                        GameEntity other = (GameEntity) level.groups[3].elementAt(i);
                        if (other.health > 0 && other.animation.isVisible()) {
                            int pX = getX();
                            int tX = other.getX();
                            // Ahead includes the same x: an enemy whose centre x equals the
                            // player's counts for either facing.
                            if ((this.facing == 0 && tX <= pX) || (this.facing == 1 && tX >= pX)) {
                                int marginX = other.animation.getWidth() >> 2;
                                boolean onScreen;
                                if ((other.animation.getLeft() < level.viewLeft + level.viewWidth - marginX)
                                        && (other.animation.getRight() > level.viewLeft + marginX)) {
                                    int marginY = other.animation.getHeight() >> 1;
                                    onScreen = (other.animation.getTop() < level.viewTop + level.viewHeight - marginY)
                                            && (other.animation.getBottom() > level.viewTop + marginY);
                                } else {
                                    onScreen = false;
                                }
                                if (onScreen) {
                                    // Manhattan distance between centres: 30 px across and 40 px
                                    // down gives 70.
                                    int dist = Math.abs(tX - pX) + Math.abs(other.animation.getCenterY() - this.animation.getCenterY());

                                    if (dist < bestDist) {
                                        bestDist = dist;
                                        candidates[0] = other;
                                    }
                                    // The clear-shot test is only made for enemies closer than the
                                    // current best shot. It stores the muzzle point in [2]/[3],
                                    // the same slots shootAt fills.
                                    if (dist < bestShot) {
                                        short[] pt = this.animation.getPoint(0 + this.facing);
                                        this.attributes[2] = (this.animation.posX + pt[0]);
                                        this.attributes[3] = (this.animation.posY + pt[1]);
                                        // The shot is clear when the horizontal gap from the
                                        // muzzle is at least the vertical gap to the enemy's
                                        // nearest edge, which keeps it within 45 degrees. A muzzle
                                        // at (100, 50) and an enemy centred at x 160 spanning y
                                        // 0-30 give 60 >= 20, so the shot is clear.
                                        boolean clearShot = Math.abs(other.getX() - this.attributes[2]) >= Math.abs(nearestBound(other, this.attributes[3]) - this.attributes[3]);

                                        if (clearShot) {
                                            bestShot = dist;
                                            candidates[1] = other;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The gun target is the nearest clear shot. It is dropped again if the nearest
                    // enemy already overlaps the melee hitbox posed at the player, so the attack
                    // key swings instead of firing at point-blank range.
                    level.target = candidates[1];
                    if ((candidates[0] != null) && (!Camera.meleeHitbox.animation.isVisible())) {
                        // The hidden hitbox is posed with the first-swing sequence only to test
                        // the overlap. It is not made visible or added to the level here.
                        Camera.meleeHitbox.setPosition(this.animation.posX, this.animation.posY, 0);
                        Camera.meleeHitbox.setAction(0 + this.facing, 1, true);

                        if (Camera.meleeHitbox.animation.collidesWith(candidates[0].animation)) {
                            level.target = null;
                        }
                    }
                } else {
                    level.target = null;
                }
                // Input sources in priority order: forced bits in [14] (set by doors), a scripted
                // walk to column [12], a scripted climb toward row [13], and finally the keypad
                // when playerControl is set. Bits read below: 4 or 256 left, 8 or 512 right, 1 or
                // 32768 jump, 2 down, 16 attack, 32 shoot.
                int input = 0;
                if (this.attributes[14] != 0) {
                    input = this.attributes[14];
                } else if (this.attributes[12] >= 0) {
                    // Presses right or left until the player's centre column equals [12], then
                    // clears [12] to -1 on the frame it matches.
                    int delta = this.attributes[12]
                            - this.animation.getCenterX() / level.tileWidth;
                    if (delta > 0) {
                        input = 8;
                    } else if (delta < 0) {
                        input = 4;
                    } else {
                        this.attributes[12] = -1;
                    }
                } else if (this.attributes[13] >= 0) {
                    // While the target row [13] is above the player and the player is falling, it
                    // presses jump, so air jumps climb toward it. Once the player's row is at or
                    // above the target row, [13] is cleared.
                    int delta = this.attributes[13]
                            - this.animation.getCenterY() / level.tileHeight;
                    if ((delta < 0) && (speedY > 0)) {
                        input = 1;
                    } else if (delta >= 0) {
                        this.attributes[13] = -1;
                    }
                } else if (level.playerControl) {
                    // Only bits 0x10 and 0x1 of pressedEvents are merged in, so attack and jump
                    // also register from those events.
                    input = GameCanvas2.pressedKeys
                            | GameCanvas2.pressedEvents & 0x10
                            | GameCanvas2.pressedEvents & 0x1;
                }
                // Standing on ground refills the air-jump counter [7] from the maximum in [6].
                if (landed) {
                    this.attributes[7] = this.attributes[6];
                }
                // Horizontal targets are rebuilt each frame. With no direction pressed, the player
                // brakes to 0 on the ground or when not under player control; in the air under
                // control, accelX 0 is left in place.
                accelX = 0;
                maxSpeedX = 0;
                // Left is tested first, so pressing both directions moves left. Walking needs [8]
                // to be 0, meaning no swing or shot recovery is in progress.
                if ((!hasFlag(input, 4)) && (!hasFlag(input, 256))) {
                    if ((!hasFlag(input, 8)) && (!hasFlag(input, 512))) {
                        if ((landed) || (!level.playerControl)) {
                            this.accelX = 409600;
                            maxSpeedX = 0;
                        }
                    } else if (this.attributes[8] == 0) {
                        this.accelX = 409600;
                        maxSpeedX = 81920;
                        // Reversing on the ground while still moving left throws dust behind the
                        // player.
                        if ((landed) && (speedX < 0)) {
                            spawnSprite(level.spriteDefs[1], this.animation.getCenterX()
                                    - GameCanvas2.randomPositive(getWidth() / 2),
                                    this.animation.getBottom(), 8, -40960,
                                    -40960);
                        }
                        facing = 1;
                    }
                } else if (this.attributes[8] == 0) {
                    this.accelX = -409600;
                    maxSpeedX = -81920;
                    if ((landed) && (speedX > 0)) {
                        spawnSprite(level.spriteDefs[1], this.animation.getCenterX()
                                + GameCanvas2.randomPositive(getWidth() / 2),
                                this.animation.getBottom(), 4, 40960, -40960);
                    }
                    facing = 0;
                }

                // Bit 2 of collideMask is restored every frame. It is only cleared below, for the
                // frame in which down is pressed while landed and free.
                collideMask |= 2;
                if ((hasFlag(input, 1))
                        || (hasFlag(input, 32768))) {
                    // Jump keys are released after being read, so holding the key gives one jump
                    // per press.
                    GameCanvas2.releaseKey(1);
                    GameCanvas2.releaseKey(32768);
                    // Jumps need a free state ([8] 0). On the ground it is a full jump with dust
                    // to both sides. In the air it uses one of the [7] remaining air jumps with
                    // the air-jump sequence 6/7.
                    if (this.attributes[8] == 0) {
                        if (landed) {
                            spawnSprite(level.spriteDefs[1], this.animation.getCenterX()
                                    + GameCanvas2.randomPositive(getWidth() / 4),
                                    this.animation.getBottom(), 4, 40960,
                                    -40960);
                            spawnSprite(level.spriteDefs[1], this.animation.getCenterX()
                                    - GameCanvas2.randomPositive(getWidth() / 4),
                                    this.animation.getBottom(), 8, -40960,
                                    -40960);
                            speedY = (-jumpSpeed);
                        } else if (this.attributes[7] > 0) {
                            speedY = (-jumpSpeed);
                            this.attributes[7] -= 1;
                            setAction(6 + this.facing, 1, true);
                        }
                    }
                } else if ((hasFlag(input, 2))) {
                    GameCanvas2.releaseKey(2);
                    if ((this.attributes[8] == 0) && (landed)) {
                        collideMask &= -3;
                    }
                }
                // [0] is the attack recovery timer shared by melee swings and gun shots. It counts
                // down here and is read by the attack code below.
                if (this.attributes[0] > 0) {
                    this.attributes[0] -= deltaMs;
                }
                // Attack key. During a swing ([8] 1) it queues another swing, but only in the last
                // 300 ms of the current one. When free, mode [1] 1 always swings. Mode 0 shoots at
                // level.target when there is one and swings otherwise.
                if ((hasFlag(input, 16))) {
                    GameCanvas2.releaseKey(16);
                    if (this.attributes[8] == 1) {
                        if (this.attributes[0] <= 300) {
                            this.attributes[11] += 1;
                        }
                    } else if (this.attributes[8] == 0) {
                        if (this.attributes[1] == 1) {
                            this.attributes[11] = 1;
                        } else if (this.attributes[1] == 0) {
                            if (level.target != null) {
                                shootAt(level.target);
                            } else {
                                this.attributes[11] = 1;
                            }
                        }
                    }
                } else if ((hasFlag(this.attributes[14], 32))
                        || ((this.attributes[1] == 1) && (hasFlag(input, 32)))) {

                    // Shoot request: a forced bit 32 in [14], or key 32 in mode [1] 1. It needs a
                    // gun and a free state, and shoots at level.target even when that is null.
                    this.attributes[14] &= -33;
                    GameCanvas2.releaseKey(32);
                    if ((level.tierCodes[1][0] != -1) && (this.attributes[8] == 0)) {
                        shootAt(level.target);
                    }
                }
                // When recovery ends, a queued press with combo steps left ([10] below [9]) starts
                // the next swing. Otherwise an active hitbox is hidden and removed, the counters
                // reset, and [8] returns to 0, which also ends the shooting state 2.
                if (this.attributes[0] <= 0) {
                    if ((this.attributes[10] < this.attributes[9]) && (this.attributes[11] > 0)) {
                        this.attributes[8] = 1;
                        byte tier = level.tierCodes[0][0];
                        // chargeTier is the level of the equipped melee weapon from itemTable[0].
                        // It picks both the player and the hitbox sequences.
                        byte chargeTier = level.itemTable[0][tier][0];
                        if (this.attributes[10] == 1) {
                            // The second swing ([10] 1) uses player sequence 18/19. The first uses
                            // 12 + 2*(chargeTier-1) + facing, so tier 2 facing right gives 15.
                            setAction(18 + this.facing, 1, true);
                        } else {
                            setAction(12 + (chargeTier - 1 << 1) + this.facing, 1, true);
                        }

                        // Hitbox sequence is 4*(chargeTier-1) + 2*step + facing. Tier 2, second
                        // swing, facing right gives 4 + 2 + 1 = 7.
                        int animIndex = (chargeTier - 1 << 2)
                                + (this.attributes[10] << 1) + this.facing;
                        Camera.meleeHitbox.setAction(animIndex, 1, true);

                        // Recovery lasts exactly as long as the hitbox sequence, so a queued swing
                        // starts the moment the current one ends.
                        this.attributes[0] = Camera.meleeHitbox.animation.getSequenceDuration(animIndex);
                        int basePower = level.getStat(0, 0);
                        // Each later step adds half the base power: base 10 gives 10, then 15.
                        // onCollide treats power above the base stat as a strong hit, so only
                        // follow-up swings knock enemies back harder.
                        Camera.meleeHitbox.power = (basePower + this.attributes[10] * (basePower >> 1));
                        Camera.meleeHitbox.animation.setVisible(true);
                        level.addSprite(Camera.meleeHitbox);
                        // Follow-up swings lunge forward at 122880 when on the ground.
                        if ((this.attributes[10] > 0) && (landed)) {
                            if (this.facing == 0) {
                                speedX = -122880;
                            } else {
                                speedX = 122880;
                            }
                        }
                        this.attributes[10] += 1;
                        level.playSound(5);

                        this.attributes[11] -= 1;
                    } else {
                        if (Camera.meleeHitbox.animation.isVisible()) {
                            this.attributes[11] = 0;
                            this.attributes[10] = 0;
                            Camera.meleeHitbox.animation.setVisible(false);
                            Camera.meleeHitbox.remove(false);
                        }

                        this.attributes[8] = 0;
                    }
                } else if (landed) {
                    // While recovery runs on the ground, the player brakes to a stop, overriding
                    // any walk set above.
                    maxSpeedX = 0;
                    this.accelX = 409600;
                }
                // Animation: during a swing the hitbox follows the player. On the ground, a
                // landing frame ([15] 0) throws dust; otherwise sequences 0/1 show motion along
                // the facing and 2/3 anything else. In the air it uses 10/11 near the apex, 4/5
                // rising and 8/9 falling, unless the air-jump sequence is still playing.
                if (this.attributes[8] != 0) {
                    if ((this.attributes[8] == 1)
                            && (Camera.meleeHitbox.animation.isVisible())) {
                        Camera.meleeHitbox.setPosition(this.animation.posX, this.animation.posY, 0);
                    }
                } else if (landed) {
                    if (this.attributes[15] == 0) {
                        spawnSprite(level.spriteDefs[1], this.animation.getCenterX()
                                + GameCanvas2.randomPositive(getWidth() / 4),
                                this.animation.getBottom(), 4, 40960, -40960);
                        spawnSprite(level.spriteDefs[1], this.animation.getCenterX()
                                - GameCanvas2.randomPositive(getWidth() / 4),
                                this.animation.getBottom(), 8, -40960, -40960);
                    } else if (facing == 0) {
                        if (speedX < 0) {
                            setAction(0, -1, false);
                        } else {
                            setAction(2, -1, false);
                        }
                    } else if (facing == 1) {
                        if (speedX > 0) {
                            setAction(1, -1, false);
                        } else {
                            setAction(3, -1, false);
                        }
                    }
                } else if ((this.animation.finished)
                        || (this.animation.getSequenceIndex() != 6 + facing)) {
                    if (Math.abs(speedY) < 40960) {
                        setAction(10 + facing, -1, false);
                    } else if (speedY < 0) {
                        setAction(4 + facing, -1, false);
                    } else if (speedY > 0) {
                        setAction(8 + facing, -1, false);
                    }
                }
                // Remembered for the landing check on the next frame.
                this.attributes[15] = landed ? 1 : 0;
            }
        } else if (kind == 13) {
            // Pickups in state 1 are items being awarded while they rise. With 500 ms of life
            // left, the item is equipped, text 39 with the item name is shown, control returns,
            // track [5] plays and the state becomes 2. Sparkles spawn every frame while in state
            // 1. State 3 is a dropped coin, which brakes once it lands.
            if (state == 1) {
                if (lifeTime <= 500) {
                    if (this.attributes[3] != -1) {
                        int groupIndex = this.attributes[3];
                        int itemIndex = this.attributes[4];
                        level.equipItem(groupIndex, itemIndex);
                        Menu message = Menu.createTextBox(null, null,
                                GameCanvas2.getTextWithArg(39,
                                        GameCanvas2.getText(level.itemIds[groupIndex][itemIndex])),
                                GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0, true);

                        message.setPosition(GameCanvas2.screenWidth / 2,
                                GameCanvas2.screenHeight - level.tileHeight, 33);
                        message.nextBlocked = true;
                        GameCanvas2.showMenu(message);
                    }
                    level.talkActive = false;
                    level.playerControl = true;
                    if (this.attributes[5] != -1) {
                        level.playTrack(this.attributes[5]);
                    }
                    state = 2;
                }
                Sprite sparkle = new Sprite(level.spriteDefs[8], (byte) 7);
                sparkle.timer = -1;
                sparkle.setPosition(this.animation.getCenterX()
                        + GameCanvas2.randomInt(this.animation.getWidth() / 2),
                        this.animation.getCenterY()
                        + GameCanvas2.randomInt(this.animation.getHeight() / 2),
                        3);
                sparkle.stopOnEnd = true;
                level.addSprite(sparkle);
            } else if ((state == 3) && (landed)) {
                maxSpeedX = 0;
                accelX = 102400;
            }
        } else if (kind == 7) {
            // Plain walker: patrol at its fixed speed from [0].
            patrol(deltaMs, this.attributes[0]);
        } else if (kind == 15) {
            // With no bomb id ([2] -1), kind 15 just patrols. Otherwise it keeps 60 to 84 px from
            // the player horizontally, faces the player, and every 2000 ms plays a throw wind-up
            // (sequence 2/3). When the wind-up ends, it lobs bomb [2] from point 0/1 in its facing
            // direction.
            if (this.attributes[2] == -1) {
                patrol(deltaMs, this.attributes[0]);
            } else {
                this.accelX = 204800;
                this.maxSpeedX = 0;
                int playerVisX = level.player.getX() - getX();
                if (this.animation.getSequenceIndex() == 2 + this.facing) {
                    if (this.animation.finished) {
                        setAction(4 + this.facing, 1, true);
                        short[] pt = this.animation.getPoint(0 + this.facing);
                        GameEntity bomb = level.spawnEntity(this.attributes[2],
                                pt[0] + this.animation.posX, pt[1] + this.animation.posY,
                                3);
                        bomb.setAction(0 + this.facing, 0, false);
                        bomb.speedY = -102400;
                        bomb.accelY = 196608;
                        bomb.maxSpeedY = 262144;

                        if (this.facing == 0) {
                            bomb.speedX = -81920;
                        } else if (this.facing == 1) {
                            bomb.speedX = 81920;
                        }
                    }
                } else {
                    // Steering and facing are only recomputed while the walk sequence shows or the
                    // previous throw sequence has finished. In the 60-84 px band, maxSpeedX stays
                    // 0 from above, so it brakes.
                    if ((this.animation.getSequenceIndex() == this.facing)
                            || (this.animation.finished)) {
                        if (Math.abs(playerVisX) >= 84) {
                            if (playerVisX <= 0) {
                                this.accelX = (-204800);
                                this.maxSpeedX = (-40960);
                            } else {
                                this.accelX = 204800;
                                this.maxSpeedX = 40960;
                            }
                        } else if (Math.abs(playerVisX) <= 60) {
                            if (playerVisX > 0) {
                                this.accelX = (-204800);
                                this.maxSpeedX = (-40960);
                            } else {
                                this.accelX = 204800;
                                this.maxSpeedX = 40960;
                            }
                        }
                        if (playerVisX > 0) {
                            this.facing = 1;
                        } else {
                            this.facing = 0;
                        }
                        setAction(0 + this.facing, 0, false);
                    }
                    // hurt zeroes stateTimer for kind 15, so each hit postpones the next throw by
                    // a full two seconds.
                    this.stateTimer += deltaMs;
                    if (this.stateTimer >= 2000) {
                        this.stateTimer -= 2000;
                        setAction(2 + this.facing, 1, true);
                    }
                }
            }
            // A trail sprite is emitted every other frame when [1] is set, whether patrolling or
            // throwing.
            if ((this.attributes[1] != -1) && ((GameCanvas2.frameCounter & 0x1) == 0)) {
                Sprite trail = new Sprite(
                        level.itemSprites[this.attributes[1]], (byte) 7);
                trail.timer = -1;
                trail.speedY = -20480;
                trail.setPosition(this.animation.getCenterX()
                        + GameCanvas2.randomInt(this.animation.getWidth() / 4),
                        this.animation.getBottom() - GameCanvas2.randomPositive(this.animation.getHeight() / 2), 3);
                trail.stopOnEnd = true;
                level.addSprite(trail);
            }
        } else if (kind == 19) {
            // Platform state 0 waits [3] ms while enabled. It then heads out (state 2) when it is
            // at home, or back (state 3) from anywhere else. States 2 and 3 move each axis at
            // speed [2] and clamp the position on reaching the target.
            if (state == 0) {
                if (this.attributes[5] == 1) {
                    this.stateTimer += deltaMs;
                    if (this.stateTimer >= this.attributes[3]) {
                        if ((this.x == this.attributes[7]) && (this.y == this.attributes[8])) {
                            state = 2;
                        } else {
                            state = 3;
                        }
                    }
                }
            } else if ((state == 2) || (state == 3)) {
                // State 2 targets home plus the offset. State 3 targets home with the offset
                // negated, so the same sign tests decide on which side to stop.
                int dx = this.attributes[0];
                int dy = this.attributes[1];
                int targetX = this.attributes[7];
                int targetY = this.attributes[8];
                if (state == 3) {
                    dx = -dx;
                    dy = -dy;
                } else {
                    targetX += dx;
                    targetY += dy;
                }
                if (dx > 0) {
                    if (this.x >= targetX) {
                        this.x = targetX;
                        speedX = 0;
                    } else {
                        speedX = this.attributes[2];
                    }
                } else if (dx < 0) {
                    if (this.x <= targetX) {
                        this.x = targetX;
                        speedX = 0;
                    } else {
                        speedX = -this.attributes[2];
                    }
                }
                if (dy > 0) {
                    if (this.y >= targetY) {
                        this.y = targetY;
                        speedY = 0;
                    } else {
                        speedY = this.attributes[2];
                    }
                } else if (dy < 0) {
                    if (this.y <= targetY) {
                        this.y = targetY;
                        speedY = 0;
                    } else {
                        speedY = (-this.attributes[2]);
                    }
                }
                setPosition(this.x, this.y);
                // On arrival, rider-waiting platforms park in state 1. Those and disabled
                // platforms write their centre into the saved slot arrays and toggle savedFlip. An
                // enabled non-rider platform returns to state 0 for the next leg.
                if ((speedX == 0) && (speedY == 0)) {
                    this.stateTimer = 0;
                    if ((this.attributes[4] == 1) || (this.attributes[5] == 0)) {
                        if (this.attributes[4] == 1) {
                            state = 1;
                        }
                        level.savedX[this.slotIndex] = ((short) this.animation.getCenterX());
                        level.savedY[this.slotIndex] = ((short) this.animation.getCenterY());
                        if (level.savedFlip[this.slotIndex] == 0) {
                            level.savedFlip[this.slotIndex] = 1;
                        } else {
                            level.savedFlip[this.slotIndex] = 0;
                        }
                    } else {
                        state = 0;
                    }
                    if ((this.attributes[5] == 0) && (this.animation.sequences.length > 1)) {
                        setAction(1, 0, true);
                    }
                }
            }
            // [9] only resets while the player is not riding, so onPlayerContact can restart a
            // parked platform only once per boarding.
            if (!level.player.riding) {
                this.attributes[9] = 0;
            }
        } else if (kind == 10) {
            // Dead flyer: hurt has given it gravity, and it waits until it lands before bursting
            // into four debris pieces and paying its reward.
            if (health == 0) {
                if (landed) {
                    playDeathEffect();
                    remove(true);
                    for (int i = 0; i < 4; i++) {
                        Sprite debris = spawnSprite(level.spriteDefs[6], this.animation.getLeft()
                                + GameCanvas2.randomPositive(this.animation.getWidth()),
                                this.animation.getBottom()
                                - GameCanvas2.randomPositive(this.animation.getHeight() / 2), 33,
                                GameCanvas2.randomInt(40960),
                                -122880
                                - GameCanvas2.randomPositive(81920));
                        debris.collideMask = 7;
                        debris.lifeTime = (1000 + GameCanvas2.randomInt(500));
                        debris.gravity = 393216;
                        debris.maxSpeedY = 262144;
                        debris.setAction(0, 0, true);
                    }
                    dropReward();
                }
            } else {
                // Alive flyer: state 2 stays hidden until the player is within [1] px on both axes
                // and the reveal sequence 6 is not already playing. State 0 hovers about three
                // tile heights beside the player and two to three tiles above. State 1 is a dive.
                this.stateTimer += deltaMs;
                int playerVisX = level.player.getX() - getX();
                int playerVisY = level.player.getY() - getY();
                if (state == 2) {
                    // cooldown is held at 1000 while hidden, so contact cannot damage it before it
                    // appears.
                    cooldown = 1000;
                    if (this.attributes[1] != -1) {
                        if (this.animation.getSequenceIndex() != 6) {
                            if ((Math.abs(playerVisX) <= this.attributes[1])
                                    && (Math.abs(playerVisY) <= this.attributes[1])) {
                                activate();
                            }
                        }
                    }
                } else {
                    // During a dive it starts braking upward after 800 ms, and returns to hovering
                    // at 1500 ms, keeping the leftover time.
                    if (state == 1) {
                        if (this.stateTimer >= 1500) {
                            state = 0;
                            this.stateTimer -= 1500;
                        } else if (this.stateTimer >= 800) {
                            accelY = -409600;
                            maxSpeedY = 0;
                        }
                    } else {
                        if (playerVisX > level.tileHeight * 3) {
                            this.accelX = 204800;
                            this.maxSpeedX = 40960;
                        } else if (playerVisX < -level.tileHeight * 3) {
                            this.accelX = -204800;
                            this.maxSpeedX = -40960;
                        } else {
                            this.accelX = 204800;
                            this.maxSpeedX = 0;
                        }
                        if (playerVisY < level.tileHeight << 1) {
                            accelY = -102400;
                            maxSpeedY = -40960;
                        } else if (playerVisY > level.tileHeight * 3) {
                            accelY = 204800;
                            maxSpeedY = 40960;
                        } else {
                            accelY = 204800;
                            maxSpeedY = 0;
                        }
                        // It dives toward the player's side only after holding position on both
                        // axes for a full second. Any movement zeroes the timer.
                        if ((maxSpeedX == 0) && (maxSpeedY == 0)) {
                            if (this.stateTimer >= 1000) {
                                state = 1;
                                this.stateTimer -= 1000;
                                accelY = 409600;
                                maxSpeedY = 81920;
                                if (playerVisX > 0) {
                                    this.accelX = 409600;
                                    this.maxSpeedX = 81920;
                                } else {
                                    this.accelX = (-409600);
                                    this.maxSpeedX = (-81920);
                                }
                            }
                        } else {
                            this.stateTimer = 0;
                        }
                    }
                }
                // When the reveal sequence ends, the hidden state and its cooldown are cleared.
                // Otherwise it trails sprite [0] every other frame, plays turn sequence 2/3 when
                // the player crosses over, and falls back to its facing sequence whenever one
                // finishes.
                if (state == 2) {
                    if ((this.animation.getSequenceIndex() == 6)
                            && (this.animation.finished)) {
                        state = 0;
                        cooldown = 0;
                    }
                } else {
                    if ((GameCanvas2.frameCounter & 0x1) == 0) {
                        Sprite trail = new Sprite(
                                level.itemSprites[this.attributes[0]],
                                (byte) 7);
                        trail.timer = 2;
                        trail.speedY = -20480;
                        trail.setPosition(this.animation.getCenterX()
                                + GameCanvas2.randomInt(this.animation.getWidth() / 2),
                                this.animation.getTop()
                                + GameCanvas2.randomPositive(this.animation.getHeight() / 2), 3);
                        trail.stopOnEnd = true;
                        level.addSprite(trail);
                    }
                    if (playerVisX > 0) {
                        if (this.facing == 0) {
                            setAction(3, 1, false);
                        }
                        this.facing = 1;
                    } else if (playerVisX < 0) {
                        if (this.facing == 1) {
                            setAction(2, 1, false);
                        }
                        this.facing = 0;
                    }
                    if (this.animation.finished) {
                        setAction(0 + this.facing, 0, false);
                    }
                }
            }
        } else if (kind == 11) {
            // A projectile ends on touching ground or losing its horizontal speed. It is removed,
            // leaves an impact sprite, and with a trail sprite also throws four splashes.
            if ((landed) || (speedX == 0)) {
                remove(false);
                AnimatedSprite impactSprite;
                if (this.attributes[1] != -1) {
                    impactSprite = level.itemSprites[this.attributes[1]];
                } else {
                    impactSprite = level.spriteDefs[3];
                }
                Sprite impact = new Sprite(impactSprite, (byte) 7);
                impact.timer = -1;
                impact.setPosition(this.animation.getCenterX(), this.animation.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
                impact.stopOnEnd = true;
                level.addSprite(impact);
                if (this.attributes[0] != -1) {
                    for (int i = 0; i < 4; i++) {
                        Sprite splash = new Sprite(level.itemSprites[this.attributes[0]],
                                (byte) 7);
                        splash.speedY = -20480
                                - GameCanvas2.randomPositive(40960);
                        splash.setPosition(this.animation.getCenterX()
                                + GameCanvas2.randomInt(this.animation.getWidth()),
                                this.animation.getBottom()
                                - GameCanvas2.randomPositive(this.animation.getHeight() / 4), 33);
                        splash.stopOnEnd = true;
                        level.addSprite(splash);
                    }
                }
            } else if ((this.attributes[0] != -1) && ((GameCanvas2.frameCounter & 0x1) == 0)) {
                Sprite trail = new Sprite(
                        level.itemSprites[this.attributes[0]], (byte) 7);
                trail.timer = -1;
                trail.speedY = -20480;
                trail.setPosition(this.animation.getCenterX()
                        + GameCanvas2.randomInt(this.animation.getWidth() / 2),
                        this.animation.getCenterY()
                        + GameCanvas2.randomInt(this.animation.getHeight() / 2), 3);
                trail.stopOnEnd = true;
                level.addSprite(trail);
            }
        } else if (kind == 16) {
            // Sequence 2 is the reset animation started by deactivate, and it returns to idle when
            // done. An untriggered switch fires on overlap with a living player, who must also be
            // landed unless [1] is -1.
            if (this.animation.getSequenceIndex() == 2) {
                if (this.animation.finished) {
                    setAction(0, 0, true);
                }
            } else if ((level.player.health != 0) && (!triggered[0])
                    && ((this.attributes[1] == -1) || (level.player.landed))) {

                if (this.animation.collidesWith(level.player.animation)) {
                    activate();
                }
            }
        } else if ((kind == 30) || (kind == 17) || (kind == 27)) {
            // Breaks on hitting the ground after a fast fall. [2] holds the previous frame's
            // speedY, and landing with it at 174762 or more calls activate.
            if (landed) {
                if (this.attributes[2] >= 174762) {
                    activate();
                }
            }
            this.attributes[2] = speedY;
        } else if (kind == 28) {
            // Dead, it smokes until activate moves it to state 7. State 7 skips all behaviour, and
            // paint hides the bar.
            if (health == 0) {
                spawnSmoke();
            } else if (state != 7) {
                this.stateTimer += deltaMs;
                int playerVisX = level.player.getX() - getX();
                // State 1 waits 2000 ms (1000 at low health), then starts the attack chosen in
                // [3]: 0 a three-round volley (state 2), 1 a ground charge (state 4), 2 a flying
                // pass (state 5).
                if (state == 1) {
                    int period = 2000;
                    if (isLowHealth()) {
                        period = 1000;
                    }
                    if (this.attributes[3] == 0) {
                        if (this.stateTimer >= period) {
                            this.stateTimer = 0;
                            this.attributes[2] = 0;
                            setAction(2 + facing, 1, true);
                            state = 2;
                        }
                    } else if (this.attributes[3] == 1) {
                        if (this.stateTimer >= period) {
                            this.stateTimer = 0;
                            this.accelX = 204800;
                            if (isLowHealth()) {
                                maxSpeedX = 122880;
                            } else {
                                maxSpeedX = 81920;
                            }
                            if (this.facing == 0) {
                                maxSpeedX = (-maxSpeedX);
                            }
                            state = 4;
                        }
                    } else if (this.attributes[3] == 2) {
                        if (this.stateTimer >= period) {
                            this.stateTimer = 0;
                            this.accelX = 204800;
                            accelY = 204800;
                            maxSpeedX = 102400;
                            maxSpeedY = 163840;
                            if (this.facing == 0) {
                                maxSpeedX = (-maxSpeedX);
                            }
                            state = 5;
                        }
                    }
                } else if (state == 4) {
                    // A charge ends after 3 s or at a wall. It then picks volley or flight at
                    // random and turns around.
                    if (this.stateTimer >= 3000 || isBlockedAhead()) {

                        maxSpeedX = 0;
                        this.attributes[3] = 0;
                        if (GameCanvas2.randomPositive(2) == 1) {
                            this.attributes[3] = 2;
                        }
                        state = 1;
                        this.stateTimer = 0;

                        if (this.facing == 0) {
                            this.facing = 1;
                        } else {
                            this.facing = 0;
                        }
                    }
                } else if (state == 2) {
                    // When the wind-up ends, it fires one bomb, or two at low health, aimed at the
                    // player. Round [2] tilts the aim by 0, -15 or +15 degrees, and the second
                    // bomb of a round adds 10 more.
                    if (this.animation.finished) {
                        setAction(4 + this.facing, 1, true);
                        int shots = 1;
                        if (isLowHealth()) {
                            shots = 2;
                        }
                        for (int shot = 0; shot < shots; shot++) {
                            short[] pt = this.animation.getPoint(0 + this.facing);
                            GameEntity bomb = level.spawnEntity(this.attributes[0], this.animation.posX + pt[0],
                                    this.animation.posY + pt[1], 0);
                            bomb.setAction(0 + this.facing, 0, true);
                            bomb.collideMask = 5;
                            int angleToPlayer = angleTo(level.player);
                            if (this.attributes[2] == 1) {
                                angleToPlayer -= 15;
                            } else if (this.attributes[2] == 2) {
                                angleToPlayer += 15;
                            }
                            bomb.setVelocity(122880, angleToPlayer + shot * 10);
                        }
                        state = 3;
                    }
                } else if (state == 3) {
                    // After the recoil sequence it winds up again until three rounds are done,
                    // then picks flight or charge at random.
                    if (this.animation.finished) {
                        this.attributes[2] += 1;
                        if (this.attributes[2] < 3) {
                            setAction(2 + this.facing, 1, true);
                            state = 2;
                        } else {
                            this.stateTimer = 0;
                            this.attributes[3] = 2;
                            if (GameCanvas2.randomPositive(2) == 1) {
                                this.attributes[3] = 1;
                            }
                            state = 1;
                        }
                    }
                } else if (state == 5) {
                    // A flight ends after 2.5 s or at a wall. It then rises, hovering for a random
                    // wait of at least 1000 ms stored in [4] (state 6), before stopping, picking
                    // volley or charge and turning around.
                    if ((this.stateTimer >= 2500) || (isBlockedAhead())) {
                        this.maxSpeedY = -61440;
                        this.maxSpeedX = 0;
                        this.stateTimer = 0;
                        state = 6;
                        this.attributes[4] = (GameCanvas2.randomPositive(1000) + 1000);
                    }
                } else if ((state == 6) && (this.stateTimer >= this.attributes[4])) {
                    this.maxSpeedX = 0;
                    this.maxSpeedY = 0;
                    this.stateTimer = 0;
                    this.attributes[3] = 0;
                    if (GameCanvas2.randomPositive(2) == 1) {
                        this.attributes[3] = 1;
                    }
                    state = 1;
                    if (this.facing == 0) {
                        this.facing = 1;
                    } else {
                        this.facing = 0;
                    }
                }
                // Outside the volley, it shows sequence 0 or 1 by the player's side, independent
                // of facing, which only steers its attacks.
                if ((state != 3) && (state != 2)) {
                    if (playerVisX > 0) {
                        setAction(1, 0, false);
                    } else {
                        setAction(0, 0, false);
                    }
                }
                // Dust trails behind it on the ground in whichever direction it moves.
                if (landed) {
                    if (this.speedX < 0) {
                        spawnSprite(level.spriteDefs[1],
                                this.animation.getCenterX()
                                + GameCanvas2.randomPositive(getWidth() / 2),
                                this.animation.getBottom(), 4,
                                40960, -40960);
                    } else if (this.speedX > 0) {
                        spawnSprite(level.spriteDefs[1],
                                this.animation.getCenterX()
                                - GameCanvas2.randomPositive(getWidth() / 2),
                                this.animation.getBottom(), 8,
                                -40960, -40960);
                    }
                }
            }
        } else if (kind == 18) {
            // Second boss. Its horizontal speed target is reset to 0 at the start of every update,
            // so only the charge state moves it.
            if (health == 0) {
                spawnSmoke();
            } else {
                this.stateTimer += deltaMs;
                this.maxSpeedX = 0;
                accelX = 204800;
                // State 1 waits 2000 ms (1000 at low health), then loads [2] with the shots in a
                // wave (2, or 4 at low health) and winds up (state 5).
                if (state == 1) {
                    int waveCount = 2;
                    int period = 2000;
                    if (isLowHealth()) {
                        waveCount = 4;
                        period = 1000;
                    }
                    if (this.stateTimer >= period) {
                        this.stateTimer -= period;
                        this.attributes[2] = waveCount;
                        setAction(2 + this.facing, 1, true);
                        state = 5;
                    }
                } else if (state == 4) {
                    // Between shots (state 4), it waits for the recoil to finish and for 800 ms
                    // (none at low health), then counts [2] down to fire again or to rest. A full
                    // period without another shot starts a charge (sequence 6/7, state 2).
                    if (this.animation.finished) {
                        int delay = 800;
                        if (isLowHealth()) {
                            delay = 0;
                        }
                        if (this.stateTimer >= delay) {
                            this.attributes[2] -= 1;
                            if (this.attributes[2] > 0) {
                                this.stateTimer = 0;
                                state = 5;
                                setAction(2 + this.facing, 1, true);
                            } else {
                                setAction(0 + this.facing, 0, true);
                            }
                        }
                    }
                    int period = 2000;
                    if (isLowHealth()) {
                        period = 1000;
                    }
                    if (this.stateTimer >= period) {
                        this.stateTimer -= period;
                        setAction(6 + this.facing, 0, true);
                        state = 2;
                    }
                } else if (state == 5) {
                    if (this.animation.finished) {
                        setAction(4 + this.facing, 1, true);
                        short[] pt = this.animation.getPoint(0 + this.facing);
                        GameEntity bomb = level.spawnEntity(this.attributes[0], this.animation.posX + pt[0],
                                this.animation.posY + pt[1], 0);
                        // At low health, even rounds skim along the floor (bottom anchored on the
                        // boss's bottom) and odd rounds aim at the player. Otherwise round 2
                        // leaves with the bomb's bottom at its old centre and round 1 with its top
                        // there, giving two heights.
                        if (isLowHealth()) {
                            bomb.speedX = 122880;

                            if ((this.attributes[2] & 0x1) == 0) {
                                bomb.setPosition(bomb.animation.posX, this.animation.getBottom() - 1, 32);
                                if (this.facing == 0) {
                                    bomb.speedX = (-bomb.speedX);
                                }
                            } else {
                                bomb.aimAt(122880, level.player);
                            }
                        } else {
                            bomb.speedX = 81920;
                            if (this.attributes[2] == 2) {
                                bomb.setPosition(bomb.animation.posX, bomb.animation.getCenterY(), 32);
                            } else if (this.attributes[2] == 1) {
                                bomb.setPosition(bomb.animation.posX, bomb.animation.getCenterY(), 16);
                            }
                            if (this.facing == 0) {
                                bomb.speedX = (-bomb.speedX);
                            }
                        }
                        bomb.setAction(0 + this.facing, 0, true);

                        this.stateTimer = 0;
                        state = 4;
                    }
                } else if (state == 2) {
                    // It charges at 102400 (153600 at low health) for 3 s or until a wall, then
                    // slows for 2 s (state 3) before facing the player and waiting again.
                    if (isLowHealth()) {
                        maxSpeedX = 153600;
                    } else {
                        maxSpeedX = 102400;
                    }
                    if (this.facing == 0) {
                        maxSpeedX = (-maxSpeedX);
                    }
                    if ((this.stateTimer >= 3000) || (isBlockedAhead())) {
                        this.stateTimer -= 3000;
                        setAction(0 + this.facing, 0, true);
                        state = 3;
                    }
                } else if (state == 3) {
                    accelX = 102400;
                    if (this.stateTimer >= 2000) {
                        this.stateTimer -= 2000;
                        if (level.player.getX() > getX()) {
                            this.facing = 1;
                        } else {
                            this.facing = 0;
                        }
                        setAction(0 + this.facing, 0, true);
                        state = 1;
                    }
                }
                // Dust follows any horizontal motion, whether or not it is landed.
                if (speedX < 0) {
                    spawnSprite(level.spriteDefs[1],
                            this.animation.getCenterX()
                            + GameCanvas2.randomPositive(getWidth() / 2),
                            this.animation.getBottom(), 4,
                            40960, -40960);
                } else if (speedX > 0) {
                    spawnSprite(level.spriteDefs[1],
                            this.animation.getCenterX()
                            - GameCanvas2.randomPositive(getWidth() / 2),
                            this.animation.getBottom(), 8,
                            -40960, -40960);
                }
            }
        } else if (kind == 35) {
            updateAttack(deltaMs);
        } else if (kind == 20) {
            // Crumbling block: state 1 counts the contact delay [0] and then activates. State 2
            // lets the crumble sequence finish, stays hidden for [1] ms, then reappears with
            // sequence 3. When sequence 3 ends, it is registered with the level again in state 0.
            if (state == 1) {
                this.stateTimer += deltaMs;
                if (this.stateTimer >= this.attributes[0]) {
                    activate();
                    this.stateTimer = 0;
                }
            } else if (state == 2) {
                if (this.animation.getSequenceIndex() == 3) {
                    if (this.animation.finished) {
                        mode = 1;
                        level.registerEntity(this);
                        state = 0;
                    }
                } else {
                    this.stateTimer += deltaMs;
                    if (this.animation.isVisible()) {
                        if (this.animation.finished) {
                            this.animation.setVisible(false);
                        }
                    } else if (this.stateTimer >= this.attributes[1]) {
                        this.animation.setVisible(true);
                        setAction(3, 1, true);
                        // The slot is marked inactive as soon as the block starts reappearing.
                        level.slotActive[this.slotIndex] = false;

                        this.stateTimer = 0;
                    }
                }
            }
        } else if (kind == 22) {
            // Side passage: state 0, on a landed overlap, pulls the player through by forcing walk
            // input and sending event 12. State 1 waits for overlayTimer to reach 1200 and for the
            // player to be two tiles past the door, then places the player beside the linked door
            // walking away from it. The linked door's state 2 returns control once the player is
            // clear.
            if (this.attributes[0] != -1) {
                if (state == 1) {
                    if (level.overlayTimer >= 1200 && ((facing == 0) && (level.player.animation.getCenterX()
                            <= this.animation.getLeft() - 2 * level.tileWidth) || (facing == 1) && (level.player.animation.getCenterX()
                            >= this.animation.getRight() + 2 * level.tileWidth))) {
                        GameEntity targetDoor = level.getEntityBySlot(this.attributes[0]);
                        if (targetDoor.facing == 0) {
                            level.player.setPosition(targetDoor.animation.posX - 2 * level.tileWidth,
                                    targetDoor.animation.posY, 0);
                            // The forced walk direction points away from the target door, so the
                            // player steps out of it.
                            level.player.attributes[14] = 8;
                        } else {
                            level.player.setPosition(targetDoor.animation.posX + 2 * level.tileWidth,
                                    targetDoor.animation.posY, 0);
                            level.player.attributes[14] = 4;
                        }
                        // Flag 0 is set on the level and event 11 sent in the same way updateDoor
                        // ends its transfer.
                        level.setFlag(0, true);
                        level.sendEvent(new MapEventReader(new byte[]{11}, -1));
                        state = 0;
                        targetDoor.state = 2;
                    }
                } else if (state == 2) {
                    if (((facing == 0) && (level.player.animation.getLeft() > this.animation.getRight()))
                            || ((facing == 1) && (level.player.animation.getRight() < this.animation.getLeft()))) {

                        level.player.attributes[14] = 0;
                        // Restores bit 1 of the player's collideMask, cleared when the player
                        // entered the source door.
                        level.player.collideMask |= 0x1;
                        state = 0;
                    }
                } else if (this.animation.collidesWith(level.player.animation) && level.player.landed) {
                    // Bit 1 stays cleared for the whole transfer, until the exit door's state 2
                    // sets it again.
                    level.player.collideMask &= -2;
                    if (this.facing == 0) {
                        level.player.attributes[14] = 4;
                    } else if (this.facing == 1) {
                        level.player.attributes[14] = 8;
                    }
                    level.sendEvent(new MapEventReader(new byte[]{12}, -1));
                    state = 1;
                }
            }
        } else if (kind == 23) {
            updateDoor();
        } else if (kind == 24) {
            updateChase(deltaMs);
        } else if (kind == 25) {
            updateStalk(deltaMs);
        } else if (kind == 26) {
            updateHover(deltaMs);
        } else if (kind == 29) {
            updateSpawner(deltaMs);
        } else if (kind == 31) {
            updateCircle(deltaMs);
        } else if (kind == 32) {
            this.stateTimer += deltaMs;
            accelY = 102400;
            accelX = 102400;
            if ((this.power == 0) && (cooldown <= 0)) {
                this.power = this.attributes[0];
            }
            if (this.stateTimer >= 2000) {
                this.stateTimer -= 2000;
                aimAt(122880, level.player);
                this.maxSpeedX = 0;
                this.maxSpeedY = 0;
            }
            setAction(3, 0, false);
        } else if (kind == 33) {
            updateGate();
        } else if (kind == 34) {
            updateDropHazard(deltaMs);
        }
        // Despawn once the camera is beyond the range on either axis. A slotted entity is removed
        // with false, and only if its saved position is also out of range. An entity without a
        // slot is removed with true.
        if ((this.rangeIndex > -1) && ((Math.abs(level.cameraX - getX()) > level.rangeX[this.rangeIndex])
                || (Math.abs(level.cameraY - getY()) > level.rangeY[this.rangeIndex]))) {

            if (this.slotIndex > -1) {
                if ((Math.abs(level.cameraX - level.savedX[this.slotIndex]) > level.rangeX[this.rangeIndex])
                        || (Math.abs(level.cameraY - level.savedY[this.slotIndex]) > level.rangeY[this.rangeIndex])) {

                    remove(false);
                }
            } else {
                remove(true);
            }
        }
    }

    /**
     * Shared walking for kinds 7, 15 and 25. It turns when the ground probe ahead lacks tile flag
     * 3, when maxSpeedX is 0, or after the player has been behind it for 2000 ms, then sets the
     * walking target for the current facing.
     */
    private void patrol(int delta, int speed) {
        boolean shouldTurn = false;
        int probeRow;
        int probeColumn;
        if ((this.landed) && (!this.riding)
                && (this.stepDivisor == 0)) {

            // The probe row is the tile just below the frame's bottom edge. It is only checked
            // when landed, not riding, and with stepDivisor 0.
            probeRow = (this.animation.posY + this.animation.getFrameY()
                    + this.animation.getFrameHeight() + 1) / level.tileHeight;
            // A 16-wide frame at x 32 with tileWidth 16 probes column 48/16 - 1 = 2 facing left,
            // and 32/16 + 1 = 3 facing right.
            if (this.facing == 0) {
                probeColumn = (this.animation.posX + this.animation.getFrameX()
                        + this.animation.getFrameWidth()) / level.tileWidth - 1;
                if (!level.hasTileFlag(level.getTile(probeColumn, probeRow), (byte) 3)) {
                    shouldTurn = true;
                }
            } else {
                probeColumn = (this.animation.posX + this.animation.getFrameX()) / level.tileWidth + 1;
                if (!level.hasTileFlag(level.getTile(probeColumn, probeRow), (byte) 3)) {
                    shouldTurn = true;
                }
            }
        }
        if ((shouldTurn) || (this.maxSpeedX == 0) || (this.turnTimer >= 2000)) {
            if (this.facing == 0) {
                this.facing = 1;
            } else {
                this.facing = 0;
            }
            this.turnTimer = 0;
            setAction(0 + this.facing, -1, false);
        }
        // accelX is always 409600 here, so reaching the new maxSpeedX is quick in either
        // direction.
        this.accelX = 409600;
        if (this.facing == 0) {
            this.maxSpeedX = (-speed);
            // turnTimer grows only while the player is behind. Seeing the player ahead resets it,
            // so only two unbroken seconds of being behind cause a turn.
            if (level.player.animation.getCenterX() > this.animation.getCenterX()) {
                this.turnTimer += delta;
            } else {
                this.turnTimer = 0;
            }
        } else if (this.facing == 1) {
            this.maxSpeedX = speed;
            if (level.player.animation.getCenterX() < this.animation.getCenterX()) {
                this.turnTimer += delta;
            } else {
                this.turnTimer = 0;
            }
        }
    }

    /**
     * Death smoke for bosses, emitted on every fourth frame at a random point in the lower half of
     * the frame.
     */
    private void spawnSmoke() {
        Sprite smoke;
        if (GameCanvas2.frameCounter % 4 == 0) {
            smoke = spawnSprite(level.spriteDefs[2], this.animation.getCenterX()
                    + GameCanvas2.randomInt(this.animation.getWidth() / 4),
                    this.animation.getBottom()
                    - GameCanvas2.randomPositive(this.animation.getHeight() / 2), 33, 0, 0);

            smoke.timer = 2;
        }
    }

    /**
     * Checks the tile one column beyond the column holding the leading edge, at the centre row.
     * Any tile without flag 0, the flag whose absence also stops shots in shootAt, counts as
     * blocked. Facing left with its left edge at x 40 and tileWidth 16, it checks column 40/16 - 1
     * = 1.
     */
    private boolean isBlockedAhead() {
        int row = this.animation.getCenterY() / level.tileHeight;

        if (this.facing == 0) {
            int tile = level.getTile(this.animation.getLeft() / level.tileWidth - 1, row);
            if (level.hasTileFlag(tile, (byte) 0)) {
                return false;
            }
            return true;
        }
        int tile = level.getTile(this.animation.getRight() / level.tileWidth + 1, row);
        if (level.hasTileFlag(tile, (byte) 0)) {
            return false;
        }
        return true;
    }

    /**
     * Splits speed along an angle in degrees. speedY is negated because y grows downward, so
     * positive angles move up.
     */
    private void setVelocity(int speed, int angle) {
        this.speedX = (speed * Camera.cosOf(angle) >> 10);
        this.speedY = (-speed * Camera.sinOf(angle) >> 10);
    }

    /**
     * Angle toward the target's centre, in the form setVelocity expects. The bosses and their
     * shards add degree offsets to it.
     */
    private int angleTo(GameEntity target) {
        return Camera.angleBetween(target.animation.getCenterX(),
                this.animation.getCenterY(),
                this.animation.getCenterX(),
                target.animation.getCenterY());
    }

    private void aimAt(int speed, GameEntity target) {
        setVelocity(speed, angleTo(target));
    }

    /**
     * Third boss. [7] counts hits taken (hurt increments it) and [8] the time since the last
     * teleport. State 1 waits, state 2 attacks, state 3 teleports.
     */
    private void updateAttack(int delta) {
        if (health == 0) {
            spawnSmoke();
            return;
        }
        this.stateTimer += delta;
        this.attributes[8] += delta;
        if (state == 1) {
            int period = 2000;
            if (isLowHealth()) {
                period = 1000;
            }
            if (this.stateTimer >= period) {
                maxSpeedX = 0;
                // After the wait it teleports if 8 s have passed or it has been hit twice.
                // Otherwise it starts an attack wind-up (sequence 6/7).
                if ((this.attributes[8] >= 8000) || (this.attributes[7] >= 2)) {
                    this.attributes[7] = 0;
                    state = 3;
                    setAction(2 + this.facing, 1, true);

                    this.attributes[8] = 0;
                } else {
                    this.stateTimer = 0;
                    state = 2;
                    setAction(6 + this.facing, 1, true);
                }
                return;
            }
            if (level.player.animation.getCenterX() < this.animation.getCenterX()) {
                this.facing = 0;
            } else {
                this.facing = 1;
            }
            setAction(0 + this.facing, 0, false);
            return;
        }
        if (state == 2) {
            if (this.animation.getSequenceIndex() == 6 + this.facing) {
                if (this.animation.finished) {
                    setAction(8 + this.facing, 1, true);
                    short[] pt = this.animation.getPoint(0 + this.facing);

                    // bombMax is one less than the group 3 count. With fewer than four and a
                    // random roll, it summons from [3]-[6] when the floor under the muzzle has
                    // flag 3 and a flag-2 value of 0, and from [3]-[4] otherwise. Failing that, it
                    // fires projectile [2].
                    int bombMax = level.groups[3].size() - 1;
                    int index;
                    if ((bombMax < 4) && (GameCanvas2.randomInt(3) != 0)) {
                        int tile = level.getTile((this.animation.posX + pt[0]) / level.tileWidth,
                                (this.animation.getBottom() + 1) / level.tileHeight);
                        if ((level.hasTileFlag(tile, (byte) 3)) && (level.getTileFlag(tile, (byte) 2) == 0)) {
                            index = 3 + GameCanvas2.randomPositive(4);
                        } else {
                            index = 3 + GameCanvas2.randomPositive(2);
                        }
                    } else {
                        index = 2;
                    }
                    GameEntity bomb = level.spawnEntity(this.attributes[index], this.animation.posX, this.animation.posY, 0);
                    // Spawns [5] and [6] stand at the boss's bottom under the muzzle (anchor 1).
                    // The rest leave from the muzzle: [2] aimed at the player, [3] and [4]
                    // straight ahead.
                    if ((index == 5) || (index == 6)) {
                        bomb.setPosition(this.animation.posX + pt[0], this.animation.getBottom(), 1);
                    } else {
                        bomb.setPosition(this.animation.posX + pt[0], this.animation.posY + pt[1],
                                3);
                        if (index == 2) {
                            int angleToPlayer = bomb.angleTo(level.player);
                            bomb.setVelocity(122880, angleToPlayer);
                            bomb.collideMask = 5;
                            bomb.setAction(0, 0, true);
                            // At low health a second shard follows 10 degrees off, one bomb height
                            // higher.
                            if (isLowHealth()) {
                                GameEntity shard = level.spawnEntity(this.attributes[index],
                                        this.animation.posX + pt[0],
                                        this.animation.posY + pt[1] - bomb.getHeight(),
                                        3);
                                shard.setVelocity(122880, angleToPlayer + 10);
                                shard.collideMask = 5;
                                shard.setAction(0, 0, true);
                            }
                        } else if (this.facing == 0) {
                            bomb.speedX = -122880;
                        } else {
                            bomb.speedX = 122880;
                        }
                    }
                }
            } else if (this.animation.finished) {
                // After the attack sequence it returns to waiting, and on a random roll drifts
                // left or right at a speed that doubles at low health.
                state = 1;
                this.stateTimer = 0;
                if (GameCanvas2.randomPositive(2) == 0) {
                    this.accelX = 102400;
                    if (isLowHealth()) {
                        this.maxSpeedX = 81920;
                    } else {
                        this.maxSpeedX = 40960;
                    }
                    if (GameCanvas2.randomPositive(2) == 0) {
                        this.maxSpeedX = (-this.maxSpeedX);
                    }
                }
            }
        } else if (state == 3) {
            // Teleport: when vanish sequence 2/3 ends, it jumps to a random offsets entry around
            // the home tile, centred in the column with its bottom on the row's top edge. Home
            // (20, 12), entry (-8, -2) and tileWidth 16 give x = 12*16 + 8 = 200 and bottom
            // 10*tileHeight.
            if (this.animation.getSequenceIndex() == 2 + this.facing) {
                if (this.animation.finished) {
                    // jump to a random spot around the home tile
                    int i = GameCanvas2.randomPositive(offsets.length);
                    setPosition((this.attributes[0] + offsets[i][0]) * level.tileWidth + level.tileWidth / 2,
                            (this.attributes[1] + offsets[i][1]) * level.tileHeight, 32);

                    setAction(4 + this.facing, 1, true);
                }
            } else if (this.animation.finished) {
                // When the reappear sequence ends, it waits again with the hit count and the
                // teleport timer cleared.
                this.stateTimer = 0;
                state = 1;
                setAction(0 + this.facing, 0, false);
                this.attributes[7] = 0;
                this.attributes[8] = 0;
            }
        }
    }

    /**
     * True at half health or below, rounding down: baseHealth 25 gives a threshold of 12.
     */
    private boolean isLowHealth() {
        return health <= baseHealth / 2;
    }

    /**
     * Walk-in door (kind 23). State 0 starts entry when the landed player newly overlaps it
     * heading inward. State 1 walks the player to the door's x, state 3 plays the opening, and
     * state 4 waits for the overlay and moves the player to the linked door. On that door, state 2
     * waits for its sequence before giving control back.
     */
    private void updateDoor() {
        if (state == 1) {
            if (((level.player.facing == 0) && (level.player.animation.posX <= this.animation.posX))
                    || ((level.player.facing == 1) && (level.player.animation.posX >= this.animation.posX))) {

                level.playerControl = false;
                level.player.attributes[14] = 0;
                level.player.speedX = 0;
                level.player.setPosition(this.animation.posX, level.player.animation.posY, 0);
                setAction(1, 1, true);
                state = 3;
            }
        } else if (state == 3) {
            if (this.animation.finished) {
                level.sendEvent(new MapEventReader(new byte[]{12}, -1));
                state = 4;
            }
        } else if (state == 4) {
            if (level.overlayTimer >= 1200) {
                GameEntity targetDoor = null;
                // A linked door whose slot flag is 1 is searched for in level.spawnList. Otherwise
                // it is fetched by slot.
                if (level.slotFlags[this.attributes[0]] == 1) {
                    int total = level.spawnList.size();
                    for (int spawn = 0; spawn < total; spawn++) {
                        GameEntity candidate;
                        if ((candidate = (GameEntity) level.spawnList.elementAt(spawn)).slotIndex == this.attributes[0]) {
                            targetDoor = candidate;
                            break;
                        }
                    }
                } else {
                    targetDoor = level.getEntityBySlot(this.attributes[0]);
                }
                targetDoor.setAction(2, 1, true);
                // Setting the target's overlap latch keeps the arriving player from re-entering it
                // at once, because entry needs [1] to be 0.
                targetDoor.attributes[1] = 1;
                level.player.setPosition(targetDoor.animation.posX, targetDoor.animation.posY, 0);
                level.setFlag(0, true);
                level.sendEvent(new MapEventReader(new byte[]{11}, -1));
                state = 0;
                targetDoor.state = 2;
            }
        } else if (state == 2) {
            if (this.animation.finished) {
                level.talkActive = false;
                level.playerControl = true;
                // Keys are released so a press held through the transition does not act
                // immediately.
                GameCanvas2.releaseKey(16);
                GameCanvas2.releaseKey(1);
                GameCanvas2.releaseKey(32768);
                state = 0;
            }
        } else {
            if (this.attributes[0] != -1) {
                // [1] latches the previous frame's overlap, so entry only starts on the frame the
                // overlap begins. The player's side and motion pick the forced direction: coming
                // from the right and moving or facing left forces 4.
                int collide = ((level.player.landed)
                        && (this.animation.collidesWith(level.player.animation))) ? 1 : 0;
                if (collide != 0) {
                    if (this.attributes[1] == 0) {
                        if ((level.player.animation.getCenterX() >= this.animation.getCenterX())
                                && ((level.player.speedX <= 0)
                                || (level.player.facing == 0))) {

                            level.player.attributes[14] = 4;
                            level.talkActive = true;
                            state = 1;
                        } else if ((level.player.animation.getCenterX() <= this.animation.getCenterX())
                                && ((level.player.speedX >= 0)
                                || (level.player.facing == 1))) {

                            level.player.attributes[14] = 8;
                            level.talkActive = true;
                            state = 1;
                        }
                    }
                }
                this.attributes[1] = collide != 0 ? 1 : 0;
            }
        }
    }

    /**
     * Ceiling crawler. While gravity is negative it crawls on the ceiling, turning back where the
     * ceiling ends and otherwise heading toward the player every 2 s. It drops by flipping gravity
     * when the player is within a tile horizontally and below. On the ground it walks or hops
     * toward the player every 2 s. In the air it picks rise, apex or fall sequences.
     */
    private void updateChase(int delta) {
        int ceilingRow;
        int leftColumn;
        this.accelX = 409600;
        int distX = level.player.animation.getCenterX() - this.animation.getCenterX();
        if (this.gravity < 0) {
            if ((Math.abs(distX) <= level.tileWidth)
                    && (level.player.animation.getCenterY() - this.animation.getCenterY() > 0)) {

                this.gravity = (-this.gravity);
                this.maxSpeedY = (-this.maxSpeedY);
                this.maxSpeedX = 0;
                this.speedX = 0;
                return;
            }
            this.stateTimer += delta;
            ceilingRow = (this.animation.getTop() - 1) / level.tileHeight;
            leftColumn = this.animation.getLeft() / level.tileWidth;
            int rightColumn = this.animation.getRight() / level.tileWidth;
            // A flag-0 tile above the left edge means the ceiling ends there, so it moves right.
            // The same check on the right sends it left.
            if (level.hasTileFlag(level.getTile(leftColumn, ceilingRow), (byte) 0)) {
                this.maxSpeedX = 20480;
                this.stateTimer = 0;
            } else if (level.hasTileFlag(level.getTile(rightColumn, ceilingRow), (byte) 0)) {
                this.maxSpeedX = -20480;
                this.stateTimer = 0;
            } else if (this.stateTimer >= 2000) {
                this.stateTimer = 0;
                if (distX > 0) {
                    this.maxSpeedX = 20480;
                } else if (distX < 0) {
                    this.maxSpeedX = -20480;
                }
            }
            setAction(1, 0, false);
            return;
        }
        if (landed) {
            this.attributes[0] += delta;
            if (this.animation.getSequenceIndex() == 2) {
                // When the hop wind-up (sequence 2) ends, it jumps toward the player at 61440
                // across and 153600 up.
                if (this.animation.finished) {
                    if (distX > 0) {
                        this.speedX = 61440;
                    } else if (distX < 0) {
                        this.speedX = -61440;
                    }
                    this.speedY = (-153600);
                    this.maxSpeedY = 262144;
                    this.maxSpeedX = this.speedX;
                }
            } else if (this.attributes[0] >= 2000) {
                this.attributes[0] -= 2000;
                if (GameCanvas2.randomPositive(2) == 0) {
                    if (distX > 0) {
                        this.maxSpeedX = 20480;
                    } else {
                        this.maxSpeedX = -20480;
                    }
                    setAction(0, -1, false);
                } else {
                    setAction(2, 1, false);
                }
            } else if (this.animation.getSequenceIndex() != 0) {
                this.speedX = 0;
                this.maxSpeedX = 0;
                setAction(0, -1, false);
            }
        } else {
            this.attributes[0] = 0;
            if ((this.animation.getSequenceIndex() != 2) || (this.animation.finished)) {
                if (Math.abs(this.speedY) < 40960) {
                    setAction(5, -1, false);
                } else if (this.speedY < 0) {
                    setAction(3, -1, false);
                } else if (this.speedY > 0) {
                    setAction(4, -1, false);
                }
            }
        }
    }

    /**
     * Kind 25 patrols until 2 s have passed with the player within four tiles. It then stops
     * facing the player and winds up (state 1). The wind-up's end lobs entity [1] and plays
     * recoil, and the recoil's end resumes the patrol.
     */
    private void updateStalk(int delta) {
        if (state == 1) {
            if (this.animation.finished) {
                if (this.animation.getSequenceIndex() == 2 + this.facing) {
                    short[] pt = this.animation.getPoint(0 + this.facing);
                    GameEntity bomb = level.spawnEntity(this.attributes[1], this.animation.posX + pt[0],
                            this.animation.posY + pt[1], 0);
                    bomb.setAction(0 + this.facing, 0, true);
                    if (this.facing == 0) {
                        bomb.speedX = -102400;
                    } else if (this.facing == 1) {
                        bomb.speedX = 102400;
                    }
                    bomb.speedY = -40960;
                    bomb.gravity = 98304;
                    bomb.maxSpeedY = 262144;
                    setAction(4 + this.facing, 1, true);
                } else {
                    if (this.facing == 0) {
                        this.maxSpeedX = (-this.attributes[0]);
                    } else {
                        this.maxSpeedX = this.attributes[0];
                    }
                    setAction(0 + this.facing, 0, true);
                    this.stateTimer = 0;
                    state = 0;
                }
            }
        } else {
            this.stateTimer += delta;
            int distX = level.player.animation.getCenterX() - this.animation.getCenterX();
            if ((this.stateTimer >= 2000) && (Math.abs(distX) <= level.tileWidth << 2)) {
                this.stateTimer -= 2000;
                if (distX > 0) {
                    this.facing = 1;
                } else {
                    this.facing = 0;
                }
                this.maxSpeedX = 0;
                setAction(2 + this.facing, 1, true);
                // stateTimer is zeroed right after the subtraction, so the next throw needs a full
                // 2 s of patrolling.
                this.stateTimer = 0;
                state = 1;
            } else {
                patrol(delta, this.attributes[0]);
            }
        }
    }

    /**
     * Kind 26: state 0 trails the player, staying two to four tiles above and within three tiles
     * across. After 2 s without needing to move vertically, it swoops down toward its facing side
     * (state 1) until it is level with the player or 1.5 s pass, then rests 2 s (state 2).
     */
    private void updateHover(int delta) {
        if (state == 1) {
            this.stateTimer += delta;
            if ((this.animation.getCenterY() >= level.player.animation.getCenterY())
                    || (this.stateTimer >= 1500)) {

                this.stateTimer = 0;
                this.maxSpeedY = 0;
                this.maxSpeedX = 0;
                setAction(0 + this.facing, 0, false);
                this.stateTimer = 0;
                state = 2;
            }
        } else if (state == 2) {
            this.stateTimer += delta;
            if (this.stateTimer >= 2000) {
                this.stateTimer -= 2000;
                state = 0;
            }
        } else {
            int distY = level.player.animation.getCenterY() - this.animation.getCenterY();
            this.accelY = 102400;
            if (distY >= level.tileHeight << 2) {
                this.maxSpeedY = 61440;
                this.stateTimer = 0;
            } else if (distY <= level.tileHeight << 1) {
                this.maxSpeedY = (-61440);
                this.stateTimer = 0;
            } else {
                this.maxSpeedY = 0;
            }
            int distX = level.player.animation.getCenterX() - this.animation.getCenterX();
            this.accelX = 102400;
            if (distX >= level.tileWidth * 3) {
                this.maxSpeedX = 40960;
            } else if (distX <= -level.tileWidth * 3) {
                this.maxSpeedX = (-40960);
            } else {
                this.maxSpeedX = 0;
            }
            if (distX > 0) {
                this.facing = 1;
            } else {
                this.facing = 0;
            }
            this.stateTimer += delta;
            if (this.stateTimer >= 2000) {
                this.stateTimer -= 2000;
                this.accelX = 204800;
                this.maxSpeedX = 102400;
                if (this.facing == 0) {
                    this.maxSpeedX = (-this.maxSpeedX);
                }
                this.accelY = 204800;
                this.maxSpeedY = 102400;
                setAction(2 + this.facing, 1, true);
                state = 1;
            } else {
                setAction(0 + this.facing, 0, false);
            }
        }
    }

    /**
     * Kind 29 cycles on Camera.tick modulo [1]. A phase below [0] is shifted up by one cycle, so
     * the phase always lies from [0] to [0]+[1]-1, and the spike window is the 800 ticks starting
     * at [0].
     */
    private void updateSpawner(int delta) {
        int timeInCycle;
        int phase = timeInCycle = Camera.tick % this.attributes[1];
        int windowEnd = this.attributes[0] + 800;
        if (timeInCycle < this.attributes[0]) {
            phase += this.attributes[1];
        }
        if ((phase >= this.attributes[0]) && (phase < windowEnd)) {
            // Spikes fire only on entering the window: when the previous phase [3] was outside it,
            // or when delta covers a whole cycle. With [1] 3000 and [0] 1000, tick 7100 gives
            // phase 1100. If the last phase was 3950, spikes fire with lifeTime 800 - 100 = 700,
            // so they vanish as the window closes.
            if ((delta >= this.attributes[1])
                    || (this.attributes[3] < this.attributes[0])
                    || (this.attributes[3] >= windowEnd)) {

                int spawnY = this.animation.getBottom();
                int spawnX = this.animation.getCenterX();
                int tileX = spawnX / level.tileWidth;
                int lifeTime = 800 - (phase - this.attributes[0]);
                // stack spikes downward until the first solid tile
                while (true) {
                    int tileAtSpawn = level.getTile(tileX, spawnY / level.tileHeight);
                    if (!level.hasTileFlag(tileAtSpawn, (byte) 3)) {
                        GameEntity spike = level.spawnEntity(this.attributes[2], spawnX, spawnY, 17);
                        spike.setAction(0, 0, true);
                        spike.lifeTime = lifeTime;
                        spawnY += level.tileHeight;
                    } else {
                        // The first tile with flag 3 ends the stack with two dust sprites and
                        // switches the spawner to sequence 1.
                        for (int i = 0; i < 2; i++) {
                            spawnSprite(level.spriteDefs[1],
                                    spawnX + GameCanvas2.randomInt(getWidth() / 2),
                                    spawnY, 4,
                                    GameCanvas2.randomInt(40960), -GameCanvas2.randomPositive(40960));
                        }
                        setAction(1, 0, true);
                        break;
                    }
                }
            }
        } else if ((this.animation.getSequenceIndex() == 1) && ((phase < this.attributes[0])
                || (phase >= windowEnd))) {

            // Sequence 1 drops back to 0 once the phase is outside the window.
            setAction(0, 0, false);
        }
        this.attributes[3] = phase;
    }

    /**
     * Kind 31 drifts to stay within two tiles of the player on each axis. Every 3 s it plays
     * sequence 1, and when that ends it scatters three entities of id [0] (falling, non-colliding,
     * random frame) and plays sequence 2, idling after that finishes.
     */
    private void updateCircle(int delta) {
        this.stateTimer += delta;
        this.accelX = 102400;
        this.accelY = 102400;
        int distX = level.player.animation.getCenterX() - this.animation.getCenterX();
        int distY = level.player.animation.getCenterY() - this.animation.getCenterY();
        int targetDist = level.tileWidth << 1;
        if (distX >= targetDist) {
            this.maxSpeedX = 40960;
        } else if (distX <= -targetDist) {
            this.maxSpeedX = (-40960);
        } else {
            this.maxSpeedX = 0;
        }
        int targetYDist = level.tileHeight << 1;
        if (distY >= targetYDist) {
            this.maxSpeedY = 40960;
        } else if (distY <= -targetYDist) {
            this.maxSpeedY = (-40960);
        } else {
            this.maxSpeedY = 0;
        }
        if (this.animation.getSequenceIndex() == 1) {
            if (this.animation.finished) {
                if (this.attributes[0] != -1) {
                    for (int i = 0; i < 3; i++) {
                        GameEntity p = level.spawnEntity(this.attributes[0],
                                this.animation.getLeft() + GameCanvas2.randomPositive(this.animation.getWidth()),
                                this.animation.getBottom() - GameCanvas2.randomPositive(this.animation.getHeight() / 2),
                                33);
                        p.speedX = GameCanvas2.randomInt(81920);
                        p.speedY = (-81920
                                - GameCanvas2.randomPositive(40960));
                        p.collideMask = 0;
                        p.gravity = 102400;
                        p.maxSpeedY = 81920;
                        p.setAction(0, 0, true);
                        p.animation.setFrame(GameCanvas2.randomPositive(p.animation.getFrameCount()));
                    }
                }
                setAction(2, 1, true);
            }
        } else if (this.stateTimer >= 3000) {
            this.stateTimer -= 3000;
            setAction(1, 1, true);
        } else if (this.animation.finished) {
            setAction(0, 0, false);
        }
    }

    /**
     * Kind 33 in motion. State 1 rises until its bottom is one tile below [0], turning empty tiles
     * at its bottom into tileSolid. State 2 falls until its top reaches [0], turning tileSolid at
     * its bottom into tileEmpty, and slams at the end. Dust falls from [0] every other frame while
     * it moves.
     */
    private void updateGate() {
        if (((GameCanvas2.frameCounter & 0x1) == 0) && ((state == 1) || (state == 2))) {

            spawnSprite(level.spriteDefs[1],
                    this.animation.getCenterX() + GameCanvas2.randomInt(getWidth() / 2),
                    this.attributes[0], 17,
                    GameCanvas2.randomInt(40960), GameCanvas2.randomPositive(40960));
        }
        if (state == 1) {
            int tileX;
            if (this.animation.getBottom() >= this.attributes[0] + level.tileHeight) {
                int tileY = this.animation.getBottom() / level.tileHeight;
                tileX = this.animation.getCenterX() / level.tileWidth;
                if (level.getTile(tileX, tileY) == Camera.tileEmpty) {
                    level.setTile(Camera.tileSolid, tileX, tileY);
                }
            } else {
                setPosition(this.animation.posX, this.attributes[0] + level.tileHeight - 1, 32);
                speedY = 0;
                state = 0;
            }
        } else if (state == 2) {
            if (this.animation.getTop() >= this.attributes[0]) {
                setPosition(this.animation.posX, this.attributes[0], 16);
                speedY = 0;
                playSlamEffect();
                MapEventReader effect = new MapEventReader(new byte[]{6, 1, 1, 0, 4, 4}, -1);

                level.sendEvent(effect);
                state = 0;
            }
            int tileY = this.animation.getBottom() / level.tileHeight;
            int tileX = this.animation.getCenterX() / level.tileWidth;
            if (level.getTile(tileX, tileY) == Camera.tileSolid) {
                level.setTile(Camera.tileEmpty, tileX, tileY);
            }
        }
    }

    /**
     * Kind 34: state 1 counts the contact delay [1] and then activates, dropping it (state 2). On
     * landing it stops, loses its power, slams and blinks out over 3 s (state 3).
     */
    private void updateDropHazard(int delta) {
        if (state == 1) {
            this.stateTimer += delta;
            if (this.stateTimer >= this.attributes[1]) {
                activate();
            }
        } else if ((state == 2) && (landed)) {
            this.gravity = 0;
            this.maxSpeedY = 0;
            this.power = 0;
            this.lifeTime = 3000;
            this.blinkBeforeExpiry = true;
            state = 3;
            playSlamEffect();
        }
    }

    /**
     * Four dust bursts at the bottom, plus the same six-byte map event that the kind 10 reveal and
     * the kind 33 slam send.
     */
    private void playSlamEffect() {
        for (int i = 0; i < 4; i++) {
            spawnSprite(level.spriteDefs[1], this.animation.getCenterX()
                    + GameCanvas2.randomInt(getWidth() / 2),
                    this.animation.getBottom(), 33,
                    GameCanvas2.randomInt(40960), -GameCanvas2.randomPositive(81920));
        }
        MapEventReader effect = new MapEventReader(new byte[]{6, 1, 1, 0, 4, 4}, -1);
        level.sendEvent(effect);
    }

    /**
     * Triggers the kind's main action. It is called from the kind's own updates, from contact
     * handlers and from other code. Whatever the kind, it ends by marking the slot active.
     */
    public final void activate() {
        int row;
        if (kind == 10) {
            // Only a hidden (state 2) flyer is revealed: sequence 6, map event, impact sprite and
            // particles, and optionally tile value [2] written straight into tileData at its
            // centre. The state stays 2 until onUpdate sees sequence 6 end.
            if (state == 2) {
                this.animation.setVisible(true);
                setAction(6, 1, true);

                MapEventReader effect = new MapEventReader(new byte[]{6, 1, 1, 0, 4, 4}, -1);

                level.sendEvent(effect);
                Sprite impact = new Sprite(level.spriteDefs[3], (byte) 7);
                impact.timer = -1;
                impact.setPosition(this.animation.getCenterX(), this.animation.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
                impact.stopOnEnd = true;
                level.addSprite(impact);
                if (this.attributes[3] != -1) {
                    spawnParticles(level.itemSprites[this.attributes[3]], 4);
                } else {
                    spawnParticles(level.spriteDefs[6], 4);
                }
                if (this.attributes[2] != -1) {
                    int column = this.animation.getCenterX() / level.tileWidth;

                    row = this.animation.getCenterY() / level.tileHeight;

                    level.tileData[row * level.mapWidth + column] = ((byte) this.attributes[2]);
                }
                this.stateTimer = 0;
            }
        } else if (kind == 19) {
            this.attributes[5] = 1;
            setAction(0, 0, false);
        } else if (kind == 28) {
            // Bosses: the first activation wakes them with full health. Kind 28 can be activated
            // again after death to enter its final state 7, and kind 18 is then removed.
            if (state == 0) {
                health = baseHealth;
                state = 1;
            } else if (health == 0) {
                state = 7;
                health = -1;
                setAction(6, 0, true);
            }
        } else if (kind == 18) {
            if (state == 0) {
                this.stateTimer = 0;
                health = baseHealth;
                state = 1;
            } else if (health == 0) {
                remove(true);
            }
        } else if (kind == 35) {
            if (state == 0) {
                this.stateTimer = 0;
                this.attributes[8] = 0;
                health = baseHealth;
                state = 1;
            }
        } else if (kind == 21) {
            if (state != 1) {
                state = 1;
                setAction(1, 1, true);

                // Opened gates leave closedGates; deactivate adds them back, once only.
                level.closedGates.removeElement(this);
            }
        } else if (kind == 16) {
            if (this.attributes[0] != -1) {
                level.playTrack(this.attributes[0]);
            }
            triggered[0] = true;
            if (this.animation.sequences.length > 1) {
                setAction(1, 1, true);
            }
        } else if (kind == 20) {
            // A block with a respawn delay crumbles and stays, switching to mode 0. Without one,
            // it leaves a break effect and is removed.
            if (this.attributes[1] > 0) {
                state = 2;
                mode = 0;
                setAction(1, 1, true);
            } else {
                Sprite breakEffect = new Sprite(this.animation, (byte) 7);
                breakEffect.setPosition(this.animation.posX, this.animation.posY, 0);
                breakEffect.setAction(1, 1, true);
                breakEffect.stopOnEnd = true;
                level.addSprite(breakEffect);
                remove(true);
            }
        } else if ((kind == 30) || (kind == 17) || (kind == 27)) {
            // Kind 27 leaves a blast entity in group 5 with power [3] and health -1. Kinds 30 and
            // 17 leave their breaking sequence as an effect, kind 17's lasting 5 s and blinking,
            // and play sound 7.
            if (kind == 27) {
                GameEntity effectEntity = new GameEntity(this.animation, (byte) -1, (byte) 5, false, null, false, this.animation.posX, this.animation.posY, 0);

                effectEntity.setAction(1, 1, true);
                effectEntity.power = this.attributes[3];
                effectEntity.health = -1;
                effectEntity.stopOnEnd = true;
                effectEntity.timer = -1;
                level.addSprite(effectEntity);
            } else {
                if (this.animation.sequences.length > 1) {
                    GameEntity effectEntity = new GameEntity(this.animation, (byte) -1, (byte) 7, false, null, false, this.animation.posX, this.animation.posY, 0);

                    effectEntity.setAction(1, 1, true);
                    if (kind == 30) {
                        effectEntity.stopOnEnd = true;
                    } else if (kind == 17) {
                        effectEntity.lifeTime = 5000;
                        effectEntity.blinkBeforeExpiry = true;
                    }
                    effectEntity.timer = -1;
                    level.addSprite(effectEntity);
                }
                level.playSound(7);
            }
            remove(true);
            GameEntity drop;
            // A dropped pickup either plays its appear sequence without colliding, when it has
            // one, or pops up and falls with collisions.
            if ((this.attributes[0] != -1)
                    && ((drop = level.spawnEntity(this.attributes[0], this.animation.posX, this.animation.posY, 0)).kind == 13)) {
                if (drop.animation.sequences.length > 1) {

                    drop.setAction(1, 1, true);
                    drop.collideMask = 0;
                } else {
                    drop.maxSpeedY = 262144;
                    drop.speedY = -122880;
                    drop.accelY = 196608;
                    drop.collideMask = 7;
                }
            }
            // Coins worth [3] scatter from the broken object; for kind 27 this is the same value
            // as its blast power.
            if (this.attributes[3] > 0) {
                dropCoins(this.attributes[3]);
            }
            if (this.attributes[1] != -1) {
                spawnParticles(level.itemSprites[this.attributes[1]], 3);
            }
        } else if (kind == 33) {
            if (state != 1) {
                speedY = -40960;
                state = 1;
            }
        } else if ((kind == 34) && ((state == 0) || (state == 1))) {
            // Activation is allowed from idle or from the contact countdown. The hazard gains
            // gravity and its damage [2] and starts falling in state 2.
            maxSpeedY = 262144;
            gravity = 393216;
            collideMask = 6;
            this.power = this.attributes[2];
            state = 2;
            setAction(0, 0, true);
        }
        if (this.slotIndex != -1) {
            level.slotActive[this.slotIndex] = true;
        }
    }

    /**
     * Reverses activate for platforms, gates, switches and vertical gates, then marks the slot
     * inactive.
     */
    public final void deactivate() {
        if (kind == 19) {
            this.attributes[5] = 0;
        } else if (kind == 21) {
            state = 2;

            setAction(2, 1, true);
            if (!level.closedGates.contains(this)) {
                level.closedGates.addElement(this);
            }
        } else if (kind == 16) {
            triggered[0] = false;
            if (this.animation.sequences.length > 2) {
                setAction(2, 1, true);
            }
        } else if (kind == 33) {
            // Starts falling shut unless it already is. updateGate moves it and clears tiles.
            if (state != 2) {
                speedY = 40960;
                state = 2;
            }
        }
        if (this.slotIndex != -1) {
            level.slotActive[this.slotIndex] = false;
        }
    }

    /**
     * Reacts only to the player. A parked rider platform starts its wait, once per boarding. An
     * idle crumbling block starts its delay. An idle drop hazard with a non-negative delay starts
     * shaking.
     */
    public final void onPlayerContact(Sprite other) {
        if (other == level.player) {
            if (kind == 19) {
                if ((this.attributes[4] == 1)
                        && (this.attributes[5] == 1)
                        && (state == 1)
                        && (this.attributes[9] == 0)) {

                    this.stateTimer = 0;
                    state = 0;
                }
                this.attributes[9] = 1;
            } else if (kind == 20) {
                if (state == 0) {
                    this.stateTimer = 0;
                    state = 1;
                    if (this.animation.sequences.length > 2) {
                        setAction(2, 0, true);
                    }
                }
            } else if ((kind == 34)
                    && (state == 0) && (this.attributes[1] >= 0)) {
                setAction(1, 0, true);
                this.stateTimer = 0;
                state = 1;
            }
        }
    }

    /**
     * Scatters count non-colliding debris sprites over the frame. Each is flung upward at a random
     * speed, lives for around 1500 ms and starts on a random frame.
     */
    private void spawnParticles(AnimatedSprite sprite, int count) {
        for (int i = 0; i < count; i++) {
            Sprite s = new Sprite(sprite, (byte) 7);
            s.speedY = (-81920
                    - GameCanvas2.randomPositive(40960));

            s.speedX = GameCanvas2.randomInt(40960);
            s.setPosition(this.animation.getLeft()
                    + GameCanvas2.randomPositive(this.animation.getWidth()),
                    this.animation.getTop()
                    + GameCanvas2.randomPositive(this.animation.getHeight()), 3);

            s.collideMask = 0;
            s.lifeTime = (1500 + GameCanvas2.randomInt(500));
            s.gravity = 196608;
            s.maxSpeedY = 262144;
            s.setAction(0, 0, false);
            s.animation.setFrame(GameCanvas2.randomPositive(s.animation.getFrameCount()));
            level.addSprite(s);
        }
    }

    /**
     * Called with whatever this entity touched. Entities of type 1, 2 and 4 ignore all collisions.
     * Touching a pickup collects it. A breakable that touches anything breaks. A closing gate
     * crushes what stands under its middle. Any other entity with power damages this one unless
     * its cooldown is running.
     */
    public final void onCollide(Sprite other) {
        GameEntity otherEntity;
        if ((this.type == 4)
                || (this.type == 1)
                || (this.type == 2)) {
            return;
        }
        if ((other instanceof GameEntity)) {
            if ((otherEntity = (GameEntity) other).kind == 13) {
                if (((otherEntity.state == 0) || (otherEntity.state == 3))
                        && (this.health != 0)) {

                    GameEntity effectEntity;
                    int amount = otherEntity.attributes[1];
                    // Healing is capped at stat 2 and skipped for health -1, but the heal amount
                    // still floats up.
                    if (otherEntity.attributes[2] > 0) {
                        if (this.health != -1) {
                            int maxHealth = level.getStat(2, 0);
                            this.health += otherEntity.attributes[2];
                            if (this.health > maxHealth) {
                                this.health = maxHealth;
                            }
                        }
                        effectEntity = new GameEntity(null, (byte) 12, (byte) 7, false, null, false, otherEntity.animation.getCenterX(), otherEntity.animation.getBottom(), 0);

                        effectEntity.text = String.valueOf(otherEntity.attributes[2]);
                        level.addSprite(effectEntity);
                    }
                    if ((otherEntity.attributes[3] != -1) || (otherEntity.attributes[5] != -1)) {
                        int itemGroup;
                        // For item groups 0-2 it compares the item's price with the equipped
                        // tier's. An item not priced above the equipped one pays its amountTable
                        // value instead of being equipped. For example, finding tier 1 while a
                        // pricier tier 2 is equipped pays amountTable[group][1].
                        if ((otherEntity.attributes[3] != -1) && ((itemGroup = otherEntity.attributes[3]) <= 2)) {
                            int tier = otherEntity.attributes[4];
                            if (level.priceTable[itemGroup][tier] <= level.priceTable[itemGroup][level.tierCodes[itemGroup][0]]) {
                                amount = level.amountTable[itemGroup][tier];
                            }
                        }
                        // Nothing to pay means the item is awarded. It stops colliding, rises for
                        // 1.5 s in state 1 and freezes player control until onUpdate equips it.
                        if (amount <= 0) {
                            otherEntity.collideMask = 0;
                            otherEntity.lifeTime = 1500;
                            otherEntity.speedY = -102400;
                            otherEntity.maxSpeedY = 0;
                            otherEntity.accelY = 102400;
                            otherEntity.state = 1;
                            level.talkActive = true;
                            level.playerControl = false;
                        }
                    }
                    if (amount > 0) {
                        level.addMoney(amount);
                        effectEntity = new GameEntity(null, (byte) 12, (byte) 7, false, null, false, otherEntity.animation.getCenterX(), otherEntity.animation.getBottom(), 0);

                        effectEntity.text = ("$" + amount);
                        level.addSprite(effectEntity);
                    }
                    Sprite pickupEffect;
                    AnimatedSprite effectSprite;
                    if (otherEntity.attributes[0] != -1) {
                        effectSprite = level.itemSprites[otherEntity.attributes[0]];
                    } else {
                        effectSprite = level.spriteDefs[8];
                    }
                    pickupEffect = new Sprite(effectSprite, (byte) 7);
                    pickupEffect.setPosition(otherEntity.animation.getCenterX(), otherEntity.animation.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
                    pickupEffect.speedY = -20480;
                    pickupEffect.stopOnEnd = true;
                    level.addSprite(pickupEffect);
                    // An item being awarded stays alive for its rise. Anything else is removed at
                    // once.
                    if (otherEntity.state != 1) {
                        otherEntity.remove(true);
                    }
                    level.playSound(8);
                }
            } else if ((this.kind == 17) || (this.kind == 30) || (this.kind == 27)) {
                // A breakable breaks on the first contact that finds it alive. Marking it dead
                // afterwards makes later contacts do nothing.
                if (this.health > 0) {
                    activate();
                    spawnHitEffect(otherEntity);
                }
                this.health = 0;
            } else if (otherEntity.kind == 33) {
                // A gate only hurts while closing (state 2), and only what stands within half a
                // tile of its centre line.
                if ((otherEntity.state == 2)
                        && (this.cooldown <= 0)) {

                    int damage;
                    if ((Math.abs(this.animation.getCenterX() - otherEntity.animation.getCenterX()) < level.tileWidth / 2)
                            && ((damage = otherEntity.power) > 0)) {
                        takeDamage(damage);
                        pushAway(otherEntity);
                    }
                }
            } else {
                int damage;
                if ((this.cooldown <= 0)
                        && ((damage = otherEntity.power) > 0)) {

                    Sprite effectSprite;
                    // A projectile that deals damage is removed with an impact sprite, whichever
                    // entity it hit.
                    if (otherEntity.kind == 11) {
                        effectSprite = new Sprite(level.spriteDefs[3], (byte) 7);

                        effectSprite.setPosition(otherEntity.animation.getCenterX(), otherEntity.animation.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);

                        effectSprite.stopOnEnd = true;
                        level.addSprite(effectSprite);
                        otherEntity.remove(true);
                    }
                    // Type 3 entities take damage, knockback and a spark; hits above the base
                    // melee stat count as strong. The player is only hurt outside dialogue, and is
                    // pushed away instead of taking the knockback from hurt.
                    if (this.type == 3) {
                        takeDamage(damage);
                        if (otherEntity.power > level.getStat(0, 0)) {
                            hurt(true, true);
                        } else {
                            hurt(true, false);
                        }
                        spawnHitEffect(otherEntity);
                    } else if ((!level.talkActive) && (this == level.player)) {
                        takeDamage(damage);
                        pushAway(otherEntity);
                    }
                }
            }
        }
    }

    /**
     * Living targets get 1 s of blinking and immunity and are knocked away from the attacker's
     * side. Dead ones are left as they are.
     */
    private void pushAway(GameEntity attacker) {
        if (this.health > 0) {
            this.hitTimer = 1000;
            this.cooldown = 1000;
            if (attacker.animation.getCenterX() < this.animation.getCenterX()) {
                this.speedX = 81920;
            } else {
                this.speedX = -81920;
            }
        }
    }

    /**
     * Places the spark on the frame edge facing the player's side, at the attacker's centre
     * height.
     */
    private void spawnHitEffect(GameEntity attacker) {
        Sprite effect = new Sprite(level.spriteDefs[3], (byte) 7);

        if (level.player.x < this.x) {
            effect.setPosition(this.animation.posX + this.animation.getFrameX(),
                    attacker.animation.getCenterY(), 3);
        } else {
            effect.setPosition(this.animation.posX + this.animation.getFrameX() + this.animation.getFrameWidth(),
                    attacker.animation.getCenterY(), 3);
        }
        effect.stopOnEnd = true;
        level.addSprite(effect);
    }

    /**
     * Clamps y into the target's vertical span. With top 100 and bottom 140, 90 gives 100, 150
     * gives 140 and 120 stays 120.
     */
    private static int nearestBound(GameEntity target, int y) {
        int yMax = target.animation.getBottom();
        int yMin = target.animation.getTop();
        if (yMax <= y) {
            return yMax;
        }
        if (yMin >= y) {
            return yMin;
        }

        return y;
    }

    /**
     * Hitscan shot. It aims from muzzle point 0/1 at the target's centre x, at the muzzle height
     * clamped into the target's vertical span. With no target it aims straight ahead to the edge
     * of the view. It walks the tile grid to the first blocking tile, stops there or damages the
     * target with stat 1, then starts recovery and plays the flash and impact.
     */
    private void shootAt(GameEntity target) {
        short[] pt = this.animation.getPoint(0 + this.facing);
        this.attributes[2] = (this.animation.posX + pt[0]);
        this.attributes[3] = (this.animation.posY + pt[1]);

        int aimY;
        int aimX;
        if (target == null) {
            aimY = this.attributes[3];
            aimX = level.viewLeft;
            if (this.facing == 1) {
                aimX += level.viewWidth;
            }
        } else {
            aimY = nearestBound(target, this.attributes[3]);
            aimX = target.animation.getCenterX();
        }
        this.attributes[4] = aimX;
        this.attributes[5] = aimY;

        int x1 = this.attributes[2];
        int y1 = this.attributes[3];
        int x2 = aimX;
        int y2 = aimY;

        // first blocking tile edge crossed by the shot, vertical edges first
        int[] closest = null;

        int xDist = x2 - x1;
        int yDist = y2 - y1;
        if (xDist != 0) {
            // k is the first vertical grid line ahead of x1. With tileWidth 16, x1 40 and x2 100,
            // k is 3 and seg is 48, and the loop checks columns 3, 4, 5 and 6 at x 48, 64, 80 and
            // 96 before seg passes 100.
            int k = x1 / level.tileWidth;
            if (x2 > x1) {
                k++;
            }
            int seg = k * level.tileWidth;
            int segY = y1 + (seg - x1) * yDist / xDist;

            int column = (x2 > x1) ? k : k - 1;
            int row = segY / level.tileHeight;

            int step = (x2 > x1) ? level.tileWidth : -level.tileWidth;
            int stepY = step * yDist / xDist;

            int dir = (x2 > x1) ? 1 : -1;
            while ((x1 > x2 && seg > x2) || (x1 < x2 && seg < x2)) {
                // A tile without flag 0 blocks the shot. Its crossing point becomes the closest
                // vertical-edge hit.
                if (!level.hasTileFlag(level.getTile(column, row), (byte) 0)) {
                    closest = new int[]{seg, segY};
                    break;
                }
                seg += step;
                column += dir;
                row = (segY += stepY) / level.tileHeight;
            }
        }
        int[] blocked;
        // Same walk over horizontal grid lines. It stops at the end point, at a blocking tile
        // (which wins, since it lies before closest), or once its crossings have passed closest's
        // x, in which case the vertical-edge hit stands.
        search: {
            if (yDist != 0) {
                int k = y1 / level.tileHeight;
                if (y2 > y1) {
                    k++;
                }
                int seg = k * level.tileHeight;
                int segX = x1 + (seg - y1) * xDist / yDist;

                int row = (y2 > y1) ? k : k - 1;
                int column = segX / level.tileWidth;

                int step = (y2 > y1) ? level.tileHeight : -level.tileHeight;
                int stepX = step * xDist / yDist;

                int dir = (y2 > y1) ? 1 : -1;
                do {
                    // Ends once seg has reached y2 in the direction of travel.
                    if ((y1 <= y2 || seg <= y2) && (y1 >= y2 || seg >= y2)) {
                        break;
                    }
                    if (!level.hasTileFlag(level.getTile(column, row), (byte) 0)) {
                        blocked = new int[]{segX, seg};
                        break search;
                    }
                    seg += step;
                    row += dir;
                    column = (segX += stepX) / level.tileWidth;
                } while (closest == null || (x1 <= x2 || segX >= closest[0]) && (x1 >= x2 || segX <= closest[0]));
            }
            blocked = closest;
        }
        // A blocked shot ends at the hit point. Only an unblocked shot damages the target, and its
        // end point stays the aim point.
        if (blocked != null) {
            this.attributes[4] = blocked[0];
            this.attributes[5] = blocked[1];
        } else if (target != null) {
            target.takeDamage(level.getStat(1, 0));

            target.hurt(false, false);
        }
        level.shotEffect = 1;
        level.shotEffectFrame = GameCanvas2.randomPositive(5);
        byte tier = level.tierCodes[1][0];
        byte weaponLevel = level.itemTable[1][tier][0];
        // Recovery shortens with weapon level: level 3 gives 800 - 300 = 500 ms.
        this.attributes[0] = (800 - weaponLevel * 100);
        // [8] 2 marks shooting, which blocks walking, jumping and attacking until the recovery
        // code resets it.
        this.attributes[8] = 2;
        setAction(20 + this.facing, 1, true);
        Sprite effect = new Sprite(level.spriteDefs[5], (byte) 7);

        // The flash sequence is twice the weapon's flash index, falling back to 0 when the sprite
        // lacks that sequence. facing then picks the mirrored one.
        int flashAction = level.itemTable[1][tier][1] << 1;
        if (flashAction >= effect.animation.sequences.length) {
            flashAction = 0;
        }
        effect.setAction(flashAction + this.facing, 1, false);
        effect.stopOnEnd = true;
        effect.setPosition(this.animation.posX, this.animation.posY, 0);
        level.addSprite(effect);
        if ((blocked != null) || (target != null)) {
            effect = new Sprite(level.spriteDefs[3], (byte) 7);
            effect.setPosition(this.attributes[4], this.attributes[5], Graphics.HCENTER | Graphics.VCENTER);
            effect.stopOnEnd = true;
            level.addSprite(effect);
            level.playSound(6);
        }
    }

    /**
     * Only living entities (health above 0) lose health, clamped at 0. A survivor shows the damage
     * as floating text, with attributes[0] set to 1, which paint passes to drawText.
     */
    private void takeDamage(int damage) {
        if (this.health > 0) {
            this.health -= damage;
            if (this.health < 0) {
                this.health = 0;
            }
            if (this.health > 0) {
                GameEntity effectEntity = new GameEntity(null, (byte) 12, (byte) 7, false, null, false, this.animation
                        .getLeft()
                        + this.animation.getWidth() / 2, this.animation.getCenterY(), 0);

                effectEntity.text = String.valueOf(damage);
                effectEntity.attributes[0] = 1;
                level.addSprite(effectEntity);
            }
        }
    }

    /**
     * Reaction to a hit. far is false when shootAt calls it and true from onCollide. It sets
     * cooldown 500 even for health -1, knocks most kinds back away from the player, and blinks for
     * 600 ms. On death it runs the kind's own ending.
     */
    private void hurt(boolean far, boolean strongHit) {
        this.cooldown = 500;
        if (this.health == -1) {
            return;
        }
        // Kind 35 only counts the hit, feeding its teleport check. Bosses 18 and 28 are never
        // knocked back.
        if (this.kind == 35) {
            this.attributes[7] += 1;
        } else if ((this.kind != 18)
                && (this.kind != 28)) {

            if (strongHit) {
                this.speedX = 153600;
            } else {
                this.speedX = 81920;
            }
            if (level.player.x > this.x) {
                this.speedX = (-this.speedX);
            }
        }
        this.hitTimer = 600;
        if (this.kind == 10) {
            state = 0;
        } else if (this.kind == 15) {
            this.stateTimer = 0;
        } else if ((this.kind == 24)
                && (this.gravity > 0) && (!this.landed)) {

            // A crawler hit while falling from the ceiling keeps drifting at half the knockback
            // speed.
            this.maxSpeedX = (this.speedX / 2);
        }
        level.playSound(7);
        if (this.health == 0) {
            // A dead flyer is not removed here. It falls with gravity, braking horizontally,
            // harmless and immune, and onUpdate finishes it once it lands.
            if (this.kind == 10) {
                this.gravity = 393216;
                if (this.speedX > 0) {
                    this.accelX = (-204800);
                } else if (this.speedX < 0) {
                    this.accelX = 204800;
                } else {
                    this.accelX = 0;
                }

                this.maxSpeedX = 0;
                this.speedY = 0;
                this.maxSpeedY = 262144;
                this.collideMask = 7;
                this.power = 0;
                this.cooldown = 10000;

                setAction(4 + this.facing, 0, true);
                return;
            }
            // Bosses freeze in place with no power and give the player a 100 s cooldown, so
            // nothing can damage the player while the boss smokes.
            if ((this.kind == 28)
                    || (this.kind == 18)
                    || (this.kind == 35)) {

                this.maxSpeedX = 0;
                this.maxSpeedY = 0;
                this.power = 0;
                setAction(0 + this.facing, 0, true);
                level.player.cooldown = 100000;
                return;
            }
            if ((this.kind == 31)
                    && (!far)) {
                // A kind 31 killed by a shot splits into 2 + randomPositive(2) kind 32 shells.
                // Each has half its health and half its power as the power it gains when its 1 s
                // cooldown ends, and flies off at a random angle.
                int count = GameCanvas2.randomPositive(2) + 2;
                for (int i = 0; i < count; i++) {
                    GameEntity shell = new GameEntity(this.animation, (byte) 32, (byte) 3, false, null, false, this.animation
                            .getCenterX()
                            + GameCanvas2.randomInt(this.animation.getWidth() / 2),
                            this.animation.getCenterY()
                            + GameCanvas2.randomInt(this.animation.getHeight() / 2), 3);

                    shell.rangeIndex = this.rangeIndex;
                    shell.hitTimer = 1000;
                    shell.cooldown = 1000;
                    shell.baseHealth = (this.baseHealth / 2);
                    shell.health = shell.baseHealth;
                    shell.attributes[0] = (this.power / 2);
                    shell.collideMask = 5;
                    shell.maxSpeedX = 0;
                    shell.maxSpeedY = 0;
                    shell.setVelocity(122880, GameCanvas2.randomPositive(360));
                    shell.setAction(3, 0, true);
                    level.addSprite(shell);
                }
            }
            remove(true);
            playDeathEffect();
            dropReward();
        }
    }

    /**
     * The reward is ten times base health, always added to money directly. A random part up to a
     * quarter of it is also dropped as coins when it reaches the smallest coin value, and those
     * coins pay again when collected. baseHealth 8 gives 80 plus coins worth up to 20.
     */
    private void dropReward() {
        int money = this.baseHealth * 10;
        int coins = GameCanvas2.randomPositive(money / 4);
        if (coins >= Camera.denominations[0]) {
            dropCoins(coins);
        }
        level.addMoney(money);

        GameEntity effectEntity = new GameEntity(null, (byte) 12, (byte) 7, false, null, false, this.animation.getLeft()
                + this.animation.getWidth() / 2, this.animation.getCenterY(), 0);

        effectEntity.text = (String.valueOf('$') + String.valueOf(money));
        level.addSprite(effectEntity);
    }

    /**
     * With coin values 1, 5 and 10 in that order, 27 becomes two 10s, one 5 and two 1s. Each coin
     * is a kind 13 pickup worth its value in attributes[1], launched upward from the bottom centre
     * in state 3 and blinking out after 5 s.
     */
    private void dropCoins(int money) {
        // split the amount into coins, largest denomination first
        int[] coinTable = new int[Camera.denominations.length];
        int remaining = money;
        for (int i = Camera.denominations.length - 1; i >= 0; i--) {
            coinTable[i] = (remaining / Camera.denominations[i]);
            remaining %= Camera.denominations[i];
        }
        for (int denom = 0; denom < Camera.denominations.length; denom++) {
            // Pickup params: no effect sprite, no healing, the coin value in byte 3, no item and
            // no track.
            byte[] params = {-1, 0, 0, Camera.denominations[denom], -1, -1, -1};

            for (int i = 0; i < coinTable[denom]; i++) {
                GameEntity coin = new GameEntity(level.coinSprites[denom], (byte) 13, (byte) 2, false, params, false, this.animation.getCenterX(), this.animation.posY + this.animation.getFrameY() + this.animation.getFrameHeight(),
                        33);

                coin.state = 3;
                coin.speedY = (-(GameCanvas2.randomPositive(81920) + 81920));

                coin.speedX = GameCanvas2.randomInt(40960);
                coin.gravity = 196608;
                coin.collideMask = 7;
                coin.lifeTime = 5000;
                coin.blinkBeforeExpiry = true;
                level.addSprite(coin);
            }
        }
    }

    private void playDeathEffect() {
        spawnSprite(level.spriteDefs[2], this.animation.getLeft()
                + getWidth() / 2,
                this.animation.getBottom(), 33, 0, 0);

        level.playSound(9);
    }

    /**
     * Creates a one-shot group 7 sprite that stops at the end of its animation and adds it to the
     * level. It is returned so callers can adjust it.
     */
    private static Sprite spawnSprite(AnimatedSprite sprite, int x, int y, int anchor, int speedX, int speedY) {
        Sprite s = new Sprite(sprite, (byte) 7);
        s.setPosition(x, y, anchor);
        s.speedX = speedX;
        s.speedY = speedY;
        s.stopOnEnd = true;
        level.addSprite(s);
        return s;
    }

    /**
     * Besides the base removal, it records in slotFlags how a slotted entity left: 2 when called
     * with true, 0 with false. updateDoor treats slot flag 1 specially.
     */
    public final void remove(boolean decoupleAll) {
        super.remove(decoupleAll);
        if (this.slotIndex >= 0) {
            if (decoupleAll) {
                level.slotFlags[this.slotIndex] = 2;
            } else {
                level.slotFlags[this.slotIndex] = 0;
            }
        }
    }

    /**
     * Kind 12 draws only its text at its fixed-point position. Everything else is skipped on odd
     * frames while hitTimer is positive, adds kind-specific extras (switch marker, chain, gate
     * clip) around the base paint, and active bosses draw a health bar with their name.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (kind == 12) {
            level.drawText(g, text, this.attributes[0],
                    Camera.toScreenX(x >> 10) + offsetX,
                    Camera.toScreenY(y >> 10) + offsetY, 3);
            return;
        }
        if ((this.hitTimer <= 0) || ((GameCanvas2.frameCounter & 0x1) == 0)) {
            if (kind == 16) {
                if (!triggered[0]) {
                    // The marker above an untriggered switch appears only when both [0] and [1]
                    // are set.
                    if ((this.attributes[0] != -1) && (this.attributes[1] != -1)) {
                        level.spriteDefs[10].paint(g,
                                Camera.toScreenX(this.animation.posX) + offsetX,
                                Camera.toScreenY(this.animation.getTop()) + offsetY);
                    }
                }
            } else if ((kind == 19) || (kind == 34)) {
                AnimatedSprite linkSprite;
                if (kind == 19) {
                    linkSprite = level.itemSprites[this.attributes[6]];
                } else {
                    linkSprite = level.itemSprites[this.attributes[0]];
                }
                int topY = this.animation.getTop();
                int spriteH = linkSprite.getHeight();
                int column = this.animation.getX() / level.tileWidth;
                int drawY = topY;
                boolean clipped;
                // draw the chain upward until it enters a blocking tile
                while (drawY > level.viewTop) {
                    int sx = Camera.toScreenX(this.animation.posX) + offsetX;
                    int sy = Camera.toScreenY(drawY) + offsetY;
                    int tileRow;
                    // drawY moves up one link before the tile test, so each link is checked
                    // against the tile it reaches. When that tile blocks, the link is clipped to
                    // start below that tile row and drawing stops.
                    if ((clipped = !level.hasTileFlag(level.getTile(column, tileRow = (drawY -= spriteH) / level.tileHeight),
                            (byte) 0))) {

                        GameCanvas2.saveClip(g);
                        int top = Camera.toScreenY((tileRow + 1) * level.tileHeight) + offsetY;
                        g.clipRect(0, top, GameCanvas2.screenWidth, sy - top);
                    }
                    linkSprite.paint(g, sx, sy);
                    if (clipped) {
                        GameCanvas2.restoreClip(g);

                        break;
                    }
                }
            } else if (kind == 33) {
                // The clip hides whatever part of the gate lies above [0], its closed top, so a
                // raised gate is only drawn below that line.
                GameCanvas2.saveClip(g);

                g.clipRect(0, Camera.toScreenY(this.attributes[0]) + offsetY, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            }
            super.paint(g, offsetX, offsetY);
            if (kind == 33) {
                GameCanvas2.restoreClip(g);
            }
        }
        // Bosses show their bar from activation on, and kind 28 hides it in state 7.
        if (((kind == 28)
                || (kind == 18)
                || (kind == 35)) && (state != 0)) {

            if ((kind == 28)
                    && (state == 7)) {
                return;
            }
            int margin = Camera.margin(2);
            int barX = margin;
            int barW = level.hudWidth - margin - margin;

            // The bar is at least 4 px tall and sits a font line plus a margin above the HUD
            // bottom. The label is drawn above it with anchor 36 (LEFT|BOTTOM).
            int barH = Math.max(margin + margin, 4);
            int barY = level.hudHeight - GameCanvas2.fonts[0].getHeight() - margin - barH;
            Camera.drawHealthBar(g, this.health, this.baseHealth, barX, barY, barW, barH, 0);

            String label = null;
            if (kind == 28) {
                label = GameCanvas2.getText(218);
            } else if (kind == 18) {
                label = GameCanvas2.getText(219);
            } else if (kind == 35) {
                label = GameCanvas2.getText(220);
            }
            FontCache.drawString(3, g, label, barX, barY - margin, 36);
        }
    }

    static {
        // Builds the teleport offset table: 13 (column, row) pairs whose row offsets are all 0 or
        // negative, so kind 35 never reappears below its home row.
        int[][] table = new int[13][];
        int[] first = new int[2];
        first[0] = -1;
        table[0] = first;
        table[1] = new int[]{-1, -3};
        table[2] = new int[]{-3, -3};
        table[3] = new int[]{1, -3};
        table[4] = new int[]{-8, -2};
        table[5] = new int[]{6, -2};
        table[6] = new int[]{-10, -6};
        table[7] = new int[]{8, -6};
        table[8] = new int[]{-5, -8};
        table[9] = new int[]{3, -8};
        table[10] = new int[]{-1, -8};
        table[11] = new int[]{-7, -6};
        table[12] = new int[]{5, -6};
        offsets = table;
    }
}
