/*
 * Simulates one car on a tile track, either the player (mode 0) or a chaser (mode 3), and draws it
 * with its shadow, dust and sparks. Each step turns angle toward targetAngle, moves the car in
 * 8-bit fixed point with the vertical scale halved, applies road pull, bumps and jumps, then
 * clamps speed. advance checks whether the car has crossed one of the entry lines kept in slots;
 * on a crossing it rebuilds the entries from Game.mapRecords for the cell reached. The brake and
 * turn methods only set states and targets that step and applyMovement later consume.
 * applyMovement reads the zone and ramp tile that updateTiles last stored, and much shared state
 * lives in Game statics such as effectTimer, pickupType and aiCars.
 */
package mini;

public final class Racer implements Constants {
    public byte loaded;
    /**
     * Frames the brake has been held: 1 on a fresh press, raised each step and capped at 20,
     * driving the braking ramp.
     */
    public byte holdFrames;
    public byte braking;
    /**
     * -1 means no spin; any other value makes step rotate the heading and slide the car instead of
     * driving, and only resetState sets it here.
     */
    public byte spinTimer;
    /**
     * Motion state: 0 plain driving, 1 and 2 set by tryTurnLeft and tryTurnRight for a junction
     * turn, 3 turning back until the angle reaches its target, 4 and 5 steer +12 and -12, 6
     * airborne.
     */
    public byte state;
    /**
     * Pixels shifted left 8 bits; distance checks shift y right by only 7, so vertical offsets
     * count double against horizontal ones.
     */
    public int posX;
    public int posY;
    public int steer;
    /**
     * One of 12 segments of 16 angle units; headings that are multiples of 3 are the axis headings
     * where ramp tiles count.
     */
    public byte heading;
    public int flipped;
    public byte spriteIndex;
    public byte loadedSprite;
    /**
     * Jump height in posY's fixed point; render lifts the car sprite by it while the shadow stays
     * on the ground.
     */
    public int altitude;
    public short[] spritePixels;
    /**
     * Direction in 192 units per turn, kept in 0..191; forward motion is trig[angle*2] in x and
     * minus trig[angle*2+1] in y, both scaled by 2^14.
     */
    public int angle;
    public int targetAngle;
    /**
     * step keeps the player's speed in 960..2880.
     */
    public int speed;
    public int velX;
    public int velY;
    public byte bumped;
    public int aimX;
    public int aimY;
    /**
     * Copy of the entry last crossed, in the same 10-int layout as a slots row.
     */
    public int[] current;
    // Per entry: 0 index, 1 data offset, 2 kind, 3 direction, 4/5 position, 6 side distance, 7/8 cell, 9 player flag
    public int[][] slots;
    public int targetSide;
    public int prevTargetSide;
    /**
     * Magnitude of the player entry's side distance, refreshed by updateEntry and read by
     * pickPriority.
     */
    public int distance;
    /**
     * Last terrain code 1..4 found under the car, 0 when none; selects the road direction
     * applyMovement pulls against.
     */
    public byte zone;
    public byte[] tileCodes;
    /**
     * Ramp tile code 5 or 6 under the car, 0 when none.
     */
    public byte specialTile;
    public byte prevSpecialTile;
    public byte jumpsLeft;
    /**
     * Cleared when an entry line is crossed, set by engageNearest and resetState; the turn methods
     * act only while it is 0.
     */
    public byte idle;
    /**
     * Added to the steering rate in setTargetSegment; pickPriority recomputes it and engageNearest
     * raises it by 4.
     */
    public int rank;
    public byte sideSign;
    /**
     * -1 with no lead entry, else 1 or 0 by the sign of the lead entry's side distance; breaks
     * ties in setTargetSegment.
     */
    public byte side;
    public short fuel;
    /**
     * Row in slots of the entry the car is steered along, -1 for none.
     */
    public int leadIndex;
    /**
     * Rows of slots in use; slots has 4 rows, so this never exceeds 4 without an index error.
     */
    public byte entryCount;
    public int shade;
    public byte drawFrame;
    public byte loadedFrame;
    public short[] frameBuffer;
    /**
     * Four particles of 5 ints: age frame (-1 when free), x, y, x step, y step.
     */
    public int[][] sparks;
    public byte sparkTimer;
    public byte sparksActive;
    public int[][] dust;
    public byte dustTimer;
    public byte dustActive;
    /**
     * Signed angle change per frame toward targetAngle; positive raises the angle.
     */
    public byte steerSpeed;
    public int verticalSpeed;
    public byte headingLock;
    public byte lastAction;
    /**
     * 0 for the player, 3 for a chaser; also picks the pair in bodySizes.
     */
    public byte mode;
    public int speedDelta;
    /**
     * While nonzero, leaving the road only pushes the car sideways instead of engaging an entry
     * again.
     */
    public byte bumpTimer;
    /**
     * Half-body vector along the angle, y halved; car front is position plus extent, back is
     * position minus extent.
     */
    public int extentX;
    public int extentY;

    /**
     * Only allocates the fixed arrays; position, heading and particle pools come from initPlayer
     * or initChaser, which also set loaded.
     */
    public Racer() {
        this.slots = new int[4][10];
        this.current = new int[10];
        this.spritePixels = null;
        this.frameBuffer = null;
        this.tileCodes = new byte[5];
        this.loaded = 0;
    }

    /**
     * Appends the car's own entry, flagged in index 9 with kind -1, for the cell and index in
     * current, so crossing it again is detected like any other line. distance starts as the
     * magnitude of its side distance, so -37 gives 37. The caller must leave a free row: with four
     * rows, at most three entries may come before it.
     */
    private void addPlayerEntry() {
        this.slots[this.entryCount][9] = 1;
        this.slots[this.entryCount][7] = this.current[7];
        this.slots[this.entryCount][8] = this.current[8];
        this.slots[this.entryCount][2] = -1;
        this.slots[this.entryCount][0] = this.current[0];
        this.placeEntry(this.current[7], this.current[8]);
        this.distance = this.slots[this.entryCount][6];
        if (this.distance < 0) {
            this.distance = -this.distance;
        }
        ++this.entryCount;
    }

    /**
     * Ignored while airborne. holdFrames restarts at 1 only when braking was off, so the ramp in
     * step begins again with each new press.
     */
    public final void pressBrake() {
        if (this.state != 6) {
            if (this.braking == 0) {
                this.holdFrames = 1;
            }
            this.braking = 1;
        }
    }

    /**
     * Each heading owns 8 entries of Game.playerFrames, or 6 of Game.chaserFrames for a chaser, as
     * frame and flip pairs; the column picks the pair. Other modes leave the sprite unchanged.
     */
    public final void updateSprite() {
        if (this.mode == 0) {
            // Column 2 by default, 0 while steerSpeed is negative; on a ramp with an axis heading
            // it becomes 4 for tile 5 and 6 for tile 6.
            byte frameCol = 2;
            if (this.steerSpeed < 0) {
                frameCol = 0;
            }
            if (this.specialTile != 0 && this.heading % 3 == 0) {
                frameCol = (byte)(4 + (this.specialTile - 5) * 2);
            }
            // While rising in a jump the car keeps its last sprite, but the shadow still follows
            // the heading.
            if (this.verticalSpeed <= 0) {
                this.spriteIndex = (byte)Game.playerFrames[(this.heading << 3) + frameCol];
                this.flipped = Game.playerFrames[(this.heading << 3) + frameCol + 1];
            }
            this.drawFrame = (byte)Game.shadowFrames[Game.playerFrames[(this.heading << 3) + frameCol] << 1];
            // The shadow's flip is the car's flip combined by XOR with the shadow table's own flip
            // bit.
            this.shade = (Game.playerFrames[(this.heading << 3) + frameCol + 1] ^ Game.shadowFrames[(Game.playerFrames[(this.heading << 3) + frameCol] << 1) + 1]);
            return;
        }
        if (this.mode == 3) {
            byte frameCol = 0;
            if (this.specialTile != 0 && this.heading % 3 == 0) {
                // Chaser ramp columns are 2 for tile 5 and 4 for tile 6.
                frameCol = (byte)(2 + (this.specialTile - 5) * 2);
            }
            this.spriteIndex = (byte)Game.chaserFrames[this.heading * 6 + frameCol];
            this.flipped = Game.chaserFrames[this.heading * 6 + frameCol + 1];
        }
    }

    // Airborne phase: gravity on altitude, bounces while jumps are left
    private void speedDownCheck() {
        if (this.state == 6) {
            this.altitude += this.verticalSpeed;
            // Gravity removes 192 per frame: a jump starting at 768 reaches altitudes 768, 1344,
            // 1728, 1920, 1920, then falls back.
            this.verticalSpeed -= 192;
            if (this.altitude <= 0) {
                this.altitude = 0;
                if (this.jumpsLeft == 0) {
                    this.verticalSpeed = 0;
                    this.state = 0;
                    return;
                }
                --this.jumpsLeft;
                // The bounce is speed * 384 / 2880: speed 1440 gives 192, above 96, so dust kind 4
                // is raised for 7 frames.
                this.verticalSpeed = this.speed * 384 / 2880;
                if (this.verticalSpeed > 96) {
                    this.dustActive = 4;
                    this.dustTimer = 7;
                }
            }
        }
    }

    /**
     * Sets sideSign to 1 when the point lies on the negative side of the axis across the current
     * angle, else 0; move passes another car's probe point so the bump push goes away from it.
     */
    public final void updateSide(final int targetX, final int targetY) {
        this.sideSign = 0;
        int dotValue;
        if ((dotValue = this.sideDot(targetX, targetY, this.angle)) < 0) {
            this.sideSign = 1;
        }
    }

    /**
     * Measures the lead entry across the target direction rather than the present angle.
     * prevTargetSide keeps the signed value, targetSide its magnitude, and side is 0 for negative,
     * 1 otherwise, or -1 when there is no lead or no entry.
     */
    private void updateTargetSide() {
        this.side = -1;
        if (this.leadIndex != -1 && this.entryCount != 0) {
            this.side = 1;
            this.targetSide = this.sideDot(this.slots[this.leadIndex][4], this.slots[this.leadIndex][5], this.targetAngle);
            this.prevTargetSide = this.targetSide;
            if (this.targetSide < 0) {
                this.targetSide = -this.targetSide;
                this.side = 0;
            }
        }
    }

    /**
     * Velocity is rebuilt from zero each frame. Road pull, bump push and forward motion are summed
     * before the position moves, and only then are side, aim and jump updated from the new
     * position.
     */
    private void applyMovement() {
        this.velX = 0;
        this.velY = 0;
        int headingIdx;
        // The moving direction adds steer of +12 or -12; one wrap is enough because angle stays in
        // 0..191.
        if ((headingIdx = this.angle + this.steer) >= 192) {
            headingIdx -= 192;
        }
        else if (headingIdx < 0) {
            headingIdx += 192;
        }
        if (this.zone != 0) {
            // zoneAngles gives the road direction in segments, times 16 for angle units. thrust is
            // speed * roadDot / 96 along that direction, so roadDot 48 at speed 1920 gives 960.
            final int zoneIdx = zoneAngles[this.zone - 1] * 16;
            final int roadDot = Game.wrapDistance(headingIdx, zoneIdx);
            final int thrust = this.speed * roadDot / 96;
            this.velX += thrust * Game.trig[zoneIdx << 1] >> 14;
            this.velY -= thrust * Game.trig[(zoneIdx << 1) + 1] >> 14;
            // Above 64 the car is treated as off the road: within 8 frames of engaging an entry it
            // is only pushed sideways by 480, with direction from side; otherwise the nearest
            // entry is engaged.
            if (roadDot > 64) {
                if (this.bumpTimer != 0) {
                    this.pushVelocity(480, (byte)(1 - this.side), headingIdx);
                }
                else {
                    this.engageNearest();
                }
                if (this.mode == 0 && Game.effectTimer == -1 && this.state != 6 && Game.pickupType != 1) {
                    // Player fuel cost grows with speed: 20 at 960, 80 at 1920, 140 at 2880.
                    // effectTimer becomes 0, so the -1 check blocks another charge while it stays
                    // there.
                    this.fuel -= 20 + 120 * (this.speed - 960) / 1920;
                    Game.effectTimer = 0;
                    Game.vibrate(100);
                }
            }
            if (this.state != 6) {
                // heading / 3 gives a row 0..3, one per quarter turn.
                final byte rowIdx = (byte)(this.heading / 3);
                this.dustActive = zoneDust[rowIdx][this.zone - 1];
                if (this.dustActive != 0) {
                    this.dustTimer = 7;
                }
            }
            if (this.speed > 960) {
                // Above minimum speed the road drag replaces any brake or acceleration delta set
                // by step: roadDot 48 gives -480.
                this.speedDelta = -(960 * roadDot / 96);
            }
        }
        if (this.bumped != 0) {
            // A hit recorded by move pushes 1440 across the heading on the side sideSign chose,
            // and cancels any acceleration this frame.
            this.pushVelocity(1440, this.sideSign, headingIdx);
            if (this.speedDelta > 0) {
                this.speedDelta = 0;
            }
            this.bumped = 0;
        }
        this.velX += this.speed * Game.trig[headingIdx << 1] >> 14;
        this.velY -= this.speed * Game.trig[(headingIdx << 1) + 1] >> 14;
        // On a ramp with an axis heading, y gets an extra 2521 / 4096 of speed, about 0.62:
        // headings 6..11 lower y, headings 0..5 raise it.
        if (this.specialTile != 0 && this.heading % 3 == 0) {
            if (this.heading / 6 != 0) {
                this.velY -= this.speed * 2521 >> 12;
            }
            else {
                this.velY += this.speed * 2521 >> 12;
            }
        }
        this.posX += this.velX;
        // Only half of velY reaches posY, matching the halved vertical scale used by every
        // distance check.
        this.posY += this.velY >> 1;
        this.updateTargetSide();
        this.computeAim();
        this.speedDownCheck();
    }

    /**
     * Projects the offset to the current entry onto the axis across the angle and pushes it 19
     * units further from zero, so 30 becomes 49 and -5 becomes -24. aimX and aimY are that point
     * along the axis from the car, y scaled back by half.
     */
    private void computeAim() {
        final int dx = this.current[4] - this.posX >> 8;
        final int dy = this.current[5] - this.posY >> 7;
        final short sinVal = Game.trig[(this.angle << 1) + 1];
        final short cosVal = Game.trig[this.angle << 1];
        int dot;
        if ((dot = sinVal * dx + cosVal * dy >> 14) < 0) {
            dot -= 19;
        }
        else {
            dot += 19;
        }
        this.aimX = (dot * sinVal >> 6) + this.posX;
        this.aimY = (dot * cosVal >> 7) + this.posY;
    }

    private void updateSteer() {
        this.steer = 0;
        // Only states 4 and 5 steer; 12 units is 22.5 degrees of a 192-unit turn.
        if (this.state == 4 || this.state == 5) {
            if (this.state == 4) {
                this.steer = 12;
                return;
            }
            if (this.state == 5) {
                this.steer = -12;
            }
        }
    }

    /**
     * Tests this car's front and back points against the caller's points 1 and 2, in pixels with y
     * doubled. The limit sums the two body sizes squared, so sizes 6 and 8 give 100. Returns 1
     * front near point 1, 2 back near point 1, 3 front near point 2, 4 back near point 2, checked
     * in that order, else 0.
     */
    public final byte checkCollision(final int x1, final int y1, final int x2, final int y2, final int radiusSq) {
        int limit = radiusSq + bodySizes[this.mode << 1] * bodySizes[this.mode << 1];
        int dx1 = this.posX + this.extentX - x1 >> 8;
        int dy1 = this.posY + this.extentY - y1 >> 7;
        int d1;
        if ((d1 = dx1 * dx1 + dy1 * dy1) < limit) {
            return 1;
        }
        int dx2 = this.posX - this.extentX - x1 >> 8;
        int dy2 = this.posY - this.extentY - y1 >> 7;
        int d2;
        if ((d2 = dx2 * dx2 + dy2 * dy2) < limit) {
            return 2;
        }
        int dx3 = this.posX + this.extentX - x2 >> 8;
        int dy3 = this.posY + this.extentY - y2 >> 7;
        int d3;
        if ((d3 = dx3 * dx3 + dy3 * dy3) < limit) {
            return 3;
        }
        int dx4 = this.posX - this.extentX - x2 >> 8;
        int dy4 = this.posY - this.extentY - y2 >> 7;
        int d4;
        if ((d4 = dx4 * dx4 + dy4 * dy4) < limit) {
            return 4;
        }
        return 0;
    }

    /**
     * Entries are checked in order and the loop stops at the first crossing, so at most one is
     * handled per call. A crossing clears idle, letting the turn methods act again, and returns 1
     * or 2 from updateEntry.
     */
    public final byte advance() {
        byte hit = 0;
        int i = 0;
        while (i < this.entryCount) {
            if ((hit |= this.updateEntry(i)) != 0) {
                this.idle = 0;
                break;
            }
            ++i;
        }
        return hit;
    }

    private byte updateEntry(final int i) {
        int result = 0;
        int dx = this.slots[i][4] - this.posX >> 8;
        int dy = this.slots[i][5] - this.posY >> 7;
        // Signed distance of the car from entry i along the entry's direction vector, y doubled.
        final int dot = directionVectors[this.slots[i][3] << 1] * dx + directionVectors[(this.slots[i][3] << 1) + 1] * dy >> 14;
        // For the car's own entry this distance is kept for pickPriority.
        if (this.slots[i][9] != 0) {
            this.distance = dot;
            if (this.distance < 0) {
                this.distance = -this.distance;
            }
        }
        // Crossed the entry line: its side sign has flipped
        if (dot * this.slots[i][6] < 0) {
            result = 1;
            // A crossing ends steering and junction states but leaves a jump or a turn-back
            // running.
            if (this.state != 6 && this.state != 3) {
                this.state = 0;
            }
            this.leadIndex = -1;
            for (int k = 0; k < 10; ++k) {
                this.current[k] = this.slots[i][k];
            }
            // Unless turning back, the car is aimed along the crossed entry's heading, reversed by
            // 6 segments when it ended on the positive side, so heading 9 becomes 3; result 2
            // marks that retargeting.
            if (this.state != 3) {
                byte dirIdx = directionHeadings[this.current[3]];
                if (dot > 0 && (dirIdx += 6) >= 12) {
                    dirIdx -= 12;
                }
                this.setTargetSegment(dirIdx);
                result = 2;
            }
            // The crossed entry's record lists links as byte pairs after 5 header bytes, counted
            // by the low 5 bits of byte 4. Only links whose bit 2 matches the side the car came
            // from are used: wantSign is 1 when the stored side distance was negative.
            byte count = (byte)(Game.mapRecords[this.current[1] + 4] & 0x1F);
            int wantSign = 0;
            if (this.current[6] < 0) {
                wantSign = 1;
            }
            this.entryCount = 0;
            for (int j = 0; j < count; ++j) {
                if ((Game.mapRecords[this.current[1] + 5 + (j << 1)] >> 2 & 0x1) == wantSign) {
                    // Link kind 3 leads into a neighbouring cell and is expanded by spawnEntries;
                    // kinds 0..2 name another entry of this cell by index, and kind 0 becomes the
                    // lead.
                    if ((Game.mapRecords[this.current[1] + 5 + (j << 1)] & 0x3) == 0x3) {
                        this.spawnEntries(Game.mapRecords[this.current[1] + 5 + (j << 1) + 1]);
                    }
                    else {
                        this.slots[this.entryCount][9] = 0;
                        this.slots[this.entryCount][7] = this.current[7];
                        this.slots[this.entryCount][8] = this.current[8];
                        this.slots[this.entryCount][2] = (byte)(Game.mapRecords[this.current[1] + 5 + (j << 1)] & 0x3);
                        if (this.slots[this.entryCount][2] == 0) {
                            this.leadIndex = this.entryCount;
                        }
                        this.slots[this.entryCount][0] = Game.mapRecords[this.current[1] + 5 + (j << 1) + 1];
                        this.placeEntry(this.current[7], this.current[8]);
                        ++this.entryCount;
                    }
                }
            }
            // With no kind-0 entry, a lone remaining entry still becomes the lead.
            if (this.leadIndex == -1 && this.entryCount == 1) {
                this.leadIndex = 0;
            }
            // The car's own entry goes last, so the rebuilt list may hold at most three map
            // entries.
            this.addPlayerEntry();
            return (byte)result;
        }
        return (byte)result;
    }

    /**
     * Collision with the three AI cars, skipped in the air. This car's front and back are passed
     * as points 1 and 2, so hitKind 1 or 2 means this car's front touched and 1 or 3 means the AI
     * car's front touched.
     */
    public final void move() {
        if (this.state == 6) {
            return;
        }
        final int x1 = this.posX + this.extentX;
        final int y1 = this.posY + this.extentY;
        final int x2 = this.posX - this.extentX;
        final int y2 = this.posY - this.extentY;
        final int radiusSq = bodySizes[this.mode << 1] * bodySizes[this.mode << 1];
        int unused = 0;
        for (int t = 0; t < 3; ++t) {
            byte hitKind;
            // The bump branch returns after the first touching AI car; the pickup-2 branch keeps
            // checking the rest.
            if (Game.aiCars[t].state != 0 && (hitKind = Game.aiCars[t].checkCollision(x1, y1, x2, y2, radiusSq)) != 0) {
                if (this.mode == 0 && Game.effectTimer == -1 && Game.pickupType != 1) {
                    Game.effectTimer = 0;
                    Game.vibrate(100);
                }
                this.dustActive = 4;
                this.dustTimer = 7;
                if (hitKind == 1 || hitKind == 2) {
                    this.dustActive = 3;
                }
                // With pickup 2 the player is not slowed; the AI car gets dir 0 and the player's
                // target angle instead.
                if (this.mode == 0 && Game.pickupType == 2) {
                    Game.aiCars[t].dir = 0;
                    Game.aiCars[t].angleIndex = this.targetAngle;
                }
                else {
                    if (hitKind == 1 || hitKind == 2) {
                        this.recoilBack();
                    }
                    this.bumped = 1;
                    this.updateSide(Game.aiCars[t].probeX, Game.aiCars[t].probeY);
                    int fuelCost = 50;
                    int cell;
                    // When Game.wrapDistance of the two angles divided by 16 is 0 or 6 and the AI
                    // car's front touched, that car is restored, slowed to 480 and blocked, and
                    // the fuel cost rises to 110.
                    if (((cell = Game.wrapDistance(this.angle, Game.aiCars[t].angleIndex) / 16) == 0 || cell == 6) && (hitKind == 1 || hitKind == 3)) {
                        Game.aiCars[t].restorePosition();
                        Game.aiCars[t].speed = 480;
                        Game.aiCars[t].blocked = 1;
                        fuelCost = 110;
                    }
                    // The charge applies to chasers and to a player without pickup 1, only while
                    // effectTimer is 0. Cost 50 takes 50 at speed 2880, 25 at 1920 and none at
                    // 960.
                    if (this.mode != 0 || (this.mode == 0 && Game.pickupType != 1)) {
                        if (Game.effectTimer == 0) {
                            this.fuel -= fuelCost * (this.speed - 960) / 1920;
                        }
                    }
                    // Speed is halved and capped at 960 after the charge, so the cost uses the
                    // speed before impact.
                    this.speed >>= 1;
                    if (this.speed > 960) {
                        this.speed = 960;
                        return;
                    }
                    return;
                }
            }
        }
    }

    private byte pickPriority() {
        int best = 0;
        // The threshold shrinks with speed: 50 at rest, 46 at 960, 38 at 2880; rank becomes
        // distance * 4 / threshold.
        final int threshold = 38 + (12 - this.speed * 12 / 2880);
        this.rank = this.distance * 4 / threshold;
        int k = 0;
        // Only the first non-player entry of kind 0 is judged: 2 when distance exceeds 50, 1 when
        // it exceeds only the threshold, else 0, and 0 with no such entry. At speed 1440 the
        // threshold is 44, so distance 47 gives 1 and 60 gives 2.
        while (k < this.entryCount) {
            if (this.slots[k][2] != 0 || this.slots[k][9] != 0) {
                ++k;
            }
            else {
                if (this.distance > threshold) {
                    best = 1;
                }
                if (this.distance > 50) {
                    best = 2;
                    break;
                }
                break;
            }
        }
        return (byte)best;
    }

    /**
     * Returns effects and motion flags to rest without touching speed, position or entries.
     * loadedSprite 31 makes render unpack on first draw unless spriteIndex is also 31; -1 in a
     * particle's first int marks it free, and -1 turns spinTimer and headingLock off.
     */
    private void resetState() {
        this.loadedSprite = 31;
        this.dust = new int[4][5];
        for (int i = 0; i < 4; ++i) {
            this.dust[i][0] = -1;
        }
        this.dustActive = 0;
        this.dustTimer = 0;
        this.sparks = new int[4][5];
        for (int i = 0; i < 4; ++i) {
            this.sparks[i][0] = -1;
        }
        this.sparksActive = 0;
        this.sparkTimer = 0;
        this.verticalSpeed = 0;
        this.altitude = 0;
        this.speedDelta = 0;
        this.state = 0;
        this.braking = 0;
        this.lastAction = -1;
        this.idle = 1;
        this.bumpTimer = 0;
        this.spinTimer = -1;
        this.headingLock = -1;
    }

    /**
     * Drops the sprite pixels and marks the car unloaded; frameBuffer is kept, and System.gc only
     * asks the VM to collect.
     */
    public final void release() {
        this.loaded = 0;
        this.spritePixels = null;
        System.gc();
    }

    /**
     * Samples five terrain codes: one ahead of the car and a 2-by-2 block of tiles around it.
     */
    public final void updateTiles() {
        int sample = 1;
        if (this.state == 3) {
            sample = 0;
        }
        // The front probe goes two extents ahead, or one when turning back (state 3). Coordinates snap
        // to the 6-pixel tile grid, offset by 3.
        final int tx = ((this.posX + (this.extentX << sample) >> 8) - 3) / 6 * 6;
        final int ty = ((this.posY + (this.extentY << sample) >> 8) - 3) / 6 * 6;
        this.tileCodes[0] = Game.terrainAt(tx, ty);
        final int bx = ((this.posX >> 8) - 3) / 6 * 6;
        final int by = ((this.posY >> 8) - 3) / 6 * 6;
        this.tileCodes[1] = Game.terrainAt(bx, by);
        this.tileCodes[2] = Game.terrainAt(bx + 6, by);
        this.tileCodes[3] = Game.terrainAt(bx, by + 6);
        this.tileCodes[4] = Game.terrainAt(bx + 6, by + 6);
        this.zone = 0;
        this.prevSpecialTile = this.specialTile;
        this.specialTile = 0;
        // Codes 1..4 set zone and 5 or 6 set specialTile; when several appear, the last of the
        // five samples wins.
        for (int k = 0; k < 5; ++k) {
            if (this.tileCodes[k] != 1 && this.tileCodes[k] != 2 && this.tileCodes[k] != 3 && this.tileCodes[k] != 4) {
                if (this.tileCodes[k] == 5 || this.tileCodes[k] == 6) {
                    this.specialTile = this.tileCodes[k];
                }
            }
            else {
                this.zone = this.tileCodes[k];
            }
        }
        // Leaving or entering a ramp tile in the right heading starts a jump
        if (this.mode == 0 && this.state != 6 && this.heading % 3 == 0) {
            if (this.specialTile == 0) {
                if (this.prevSpecialTile == 6 && this.heading == 6 || this.prevSpecialTile == 5 && this.heading == 9) {
                    // Take-off speed is speed * 768 / 2880, so 2880 gives 768 and 1440 gives 384;
                    // jumpsLeft 1 allows one bounce on landing.
                    this.verticalSpeed = this.speed * 768 / 2880;
                    this.altitude = 0;
                    this.jumpsLeft = 1;
                    this.state = 6;
                }
            }
            else if (this.prevSpecialTile == 0 && (this.specialTile == 6 && this.heading == 0 || this.specialTile == 5 && this.heading == 3)) {
                this.verticalSpeed = this.speed * 768 / 2880;
                this.altitude = 0;
                this.jumpsLeft = 1;
                this.state = 6;
            }
        }
    }

    /**
     * Adds the entries of a neighbouring cell that link back into this one. kind 0 picks the next
     * column, 1 the previous column, 2 the previous row, 3 the next row; dc is the link value the
     * neighbour must carry, 1, 0, 3 and 2 respectively. Any other kind keeps the current cell with
     * dc 1.
     */
    private void spawnEntries(final int kind) {
        int dc = 1;
        int col = this.current[7];
        int row = this.current[8];
        if (kind == 0) {
            ++col;
        }
        else if (kind == 1) {
            --col;
            dc = 0;
        }
        else if (kind == 2) {
            --row;
            dc = 3;
        }
        else if (kind == 3) {
            ++row;
            dc = 2;
        }
        // The map is 15 columns by 30 rows, wrapped by modulo; the low 7 bits give the cell type.
        final int cellIdx = Game.mapTiles[row % 30 * 15 + col % 15] & 0x7F;
        short ptr;
        // routeIndex points at the cell's record block; skipping its first byte times 7, plus 1,
        // reaches the entry count, and each entry then spans 5 header bytes and 2 per link.
        int p = (ptr = Game.routeIndex[cellIdx]) + (Game.mapRecords[ptr] * 7 + 1);
        final byte count = Game.mapRecords[p++];
        for (int j = 0; j < count; ++j) {
            final int n = Game.mapRecords[p + 4] & 0x1F;
            for (int q = 0; q < n; ++q) {
                if ((Game.mapRecords[p + 5 + (q << 1)] & 0x3) == 0x3 && Game.mapRecords[p + 5 + (q << 1) + 1] == dc) {
                    this.slots[this.entryCount][9] = 0;
                    this.slots[this.entryCount][7] = col;
                    this.slots[this.entryCount][8] = row;
                    this.slots[this.entryCount][0] = (byte)j;
                    // checkVisibility classifies the new entry against the current one: 0 near its
                    // line, 1 or 2 by side.
                    this.slots[this.entryCount][2] = this.checkVisibility(p);
                    if (this.slots[this.entryCount][2] == 0) {
                        this.leadIndex = this.entryCount;
                    }
                    this.placeEntry(this.slots[this.entryCount][7], this.slots[this.entryCount][8]);
                    ++this.entryCount;
                }
            }
            p += n * 2 + 5;
        }
    }

    /**
     * Fills indexes 1 and 3..6 of the row at entryCount, which the caller counts afterwards, using
     * the entry index already in index 0. The record gives a signed 16-bit offset inside the cell,
     * 384 pixels wide and 192 tall, and a direction in bits 5..6 of byte 4.
     */
    private void placeEntry(final int col, final int row) {
        final int cell = Game.mapTiles[row % 30 * 15 + col % 15] & 0x7F;
        this.slots[this.entryCount][1] = Game.recordOffset(cell, this.slots[this.entryCount][0]);
        this.slots[this.entryCount][4] = (Game.mapRecords[this.slots[this.entryCount][1]] << 8 | (Game.mapRecords[this.slots[this.entryCount][1] + 1] & 0xFF));
        this.slots[this.entryCount][5] = (Game.mapRecords[this.slots[this.entryCount][1] + 2] << 8 | (Game.mapRecords[this.slots[this.entryCount][1] + 3] & 0xFF));
        this.slots[this.entryCount][4] = col * 384 + this.slots[this.entryCount][4] << 8;
        this.slots[this.entryCount][5] = row * 192 + this.slots[this.entryCount][5] << 8;
        this.slots[this.entryCount][3] = (byte)(Game.mapRecords[this.slots[this.entryCount][1] + 4] >> 5 & 0x3);
        int dx= this.slots[this.entryCount][4] - this.posX >> 8;
        int dy= this.slots[this.entryCount][5] - this.posY >> 7;
        // Side distance at placement; updateEntry reports a crossing once the live distance has
        // the opposite sign, so a stored 0 never counts as crossed.
        this.slots[this.entryCount][6] = directionVectors[this.slots[this.entryCount][3] << 1] * dx + directionVectors[(this.slots[this.entryCount][3] << 1) + 1] * dy >> 14;
    }

    /**
     * Cross product of the current entry's direction with the offset from the candidate to the
     * current entry, y doubled. Below 10 in magnitude gives 0, negative gives 2, else 1: -4 gives
     * 0, -25 gives 2, 25 gives 1.
     */
    private byte checkVisibility(final int p) {
        int result = 1;
        int ex = Game.mapRecords[p] << 8 | (Game.mapRecords[p + 1] & 0xFF);
        final int ey = Game.mapRecords[p + 2] << 8 | (Game.mapRecords[p + 3] & 0xFF);
        final int wx = this.slots[this.entryCount][7] * 384 + ex << 8;
        final int dx = this.current[4] - wx >> 8;
        final int wy = this.slots[this.entryCount][8] * 192 + ey << 8;
        final int dy = this.current[5] - wy >> 7;
        int cross;
        if ((cross = directionVectors[this.current[3] << 1] * dy - directionVectors[(this.current[3] << 1) + 1] * dx >> 14) < 0) {
            result = 2;
            cross = -cross;
        }
        if (cross < 10) {
            result = 0;
        }
        return (byte)result;
    }

    /**
     * x and y are pixels; the start cell is x / 384 and y / 192. Bits 3..7 of record byte p + 2
     * give a level 0..31 scaled to 0..2880, so 31 gives 2880 and 10 gives 929. resetState leaves
     * speed alone, so it may run after speed is set.
     */
    public final void initChaser(final int x, final int y, final int p) {
        this.mode = 3;
        this.spritePixels = new short[spriteSizes[(spriteSets[3] << 1) + 12] * spriteSizes[(spriteSets[3] << 1) + 13]];
        this.speed = (Game.mapRecords[p + 2] >> 3 & 0x1F) * 2880 / 31;
        this.resetState();
        this.posX = x << 8;
        this.posY = y << 8;
        this.entryCount = 0;
        this.slots[this.entryCount][7] = x / 384;
        this.slots[this.entryCount][8] = y / 192;
        this.initEntry(p);
        this.loaded = 1;
    }

    /**
     * x and y are the start cell's column and row. Adding 10920 = 15 * 728 and 21840 = 30 * 728
     * keeps the same cell under the modulo 15 and 30 lookups while keeping column and row
     * positive. Speed 0 is lifted to 960 by the first step.
     */
    public final void initPlayer(final int x, final int y) {
        this.mode = 0;
        this.spritePixels = new short[spriteSizes[20] * spriteSizes[21]];
        this.loadedFrame = 31;
        this.frameBuffer = new short[shadowSizes[0] * shadowSizes[1]];
        this.speed = 0;
        this.resetState();
        this.current[7] = x + 10920;
        this.current[8] = y + 21840;
        this.placeOnTrack();
        this.loaded = 1;
        this.fuel = 1000;
    }

    /**
     * Record byte p gives the entry index in bits 2..7 and its direction in bits 0..1, which sets
     * the car's heading. The single entry becomes current and the lead, with no player entry
     * added.
     */
    private void initEntry(final int p) {
        this.slots[this.entryCount][0] = Game.mapRecords[p] >> 2 & 0x3F;
        this.heading =  directionHeadings[Game.mapRecords[p] & 0x3];
        this.angle = this.heading * 16;
        this.targetAngle = this.angle;
        this.slots[this.entryCount][2] = 0;
        this.placeEntry(this.slots[this.entryCount][7], this.slots[this.entryCount][8]);
        this.slots[this.entryCount][9] = 0;
        for (int k = 0; k < 10; ++k) {
            this.current[k] = this.slots[this.entryCount][k];
        }
        this.leadIndex = 0;
        this.entryCount = 1;
        this.distance = 0;
    }

    /**
     * Puts the player on the marked entry of its start cell and publishes that cell and offset
     * through Game.startTileX/Y and startOffsetX/Y. The first link whose low 3 bits are all 0,
     * kind 0 on side flag 0, becomes the lead and the aim target, and the player entry follows it,
     * leaving two entries; without such a link entryCount stays 0.
     */
    private void placeOnTrack() {
        final int cell = Game.mapTiles[this.current[8] % 30 * 15 + this.current[7] % 15] & 0x7F;
        this.current[0] = Game.findMarkedEntry(cell);
        final int c1 = Game.recordOffset(cell, this.current[0]);
        final int ex = Game.mapRecords[c1] << 8 | (Game.mapRecords[c1 + 1] & 0xFF);
        final int ey = Game.mapRecords[c1 + 2] << 8 | (Game.mapRecords[c1 + 3] & 0xFF);
        Game.startOffsetX = (short)ex;
        Game.startOffsetY = (short)ey;
        Game.startTileX = this.current[7];
        Game.startTileY = this.current[8];
        this.posX = this.current[7] * 384 + ex << 8;
        this.posY = this.current[8] * 192 + ey << 8;
        this.entryCount = 0;
        final byte count = (byte)(Game.mapRecords[c1 + 4] & 0x1F);
        this.current[3] = (byte)(Game.mapRecords[c1 + 4] >> 5 & 0x3);
        int k = 0;
        while (k < count) {
            if ((Game.mapRecords[c1 + 5 + (k << 1)] & 0x7) != 0) {
                ++k;
            }
            else {
                this.slots[this.entryCount][9] = 0;
                this.slots[this.entryCount][7] = this.current[7];
                this.slots[this.entryCount][8] = this.current[8];
                this.slots[this.entryCount][2] = 0;
                this.slots[this.entryCount][0] = Game.mapRecords[c1 + 5 + (k << 1) + 1];
                this.placeEntry(this.slots[this.entryCount][7], this.slots[this.entryCount][8]);
                this.current[4] = this.slots[this.entryCount][4];
                this.current[5] = this.slots[this.entryCount][5];
                this.leadIndex = 0;
                this.entryCount = 1;
                this.addPlayerEntry();
                break;
            }
        }
        this.distance = 0;
        this.heading = directionHeadings[this.current[3]];
        this.angle = this.heading * 16;
        this.targetAngle = this.angle;
    }

    /**
     * Undoes one frame of forward motion along angle at the current speed; y shifts by 15 for the
     * halved vertical scale.
     */
    public final void recoilBack() {
        this.posX -= this.speed * Game.trig[this.angle << 1] >> 14;
        this.posY += this.speed * Game.trig[(this.angle << 1) + 1] >> 15;
    }

    /**
     * While spinning the heading turns one segment per call, a full turn every 12, and the car
     * slides 5760 along its unchanged angle with no speed update.
     */
    public final void step() {
        if (this.spinTimer != -1) {
            ++this.heading;
            if (this.heading >= 12) {
                this.heading -= 12;
            }
            this.specialTile = 0;
            this.updateSprite();
            this.posX += 5760 * Game.trig[this.angle << 1] >> 14;
            this.posY -= 5760 * Game.trig[(this.angle << 1) + 1] >> 15;
            return;
        }
        if (this.bumpTimer != 0) {
            --this.bumpTimer;
        }
        if (this.braking == 1) {
            ++this.holdFrames;
            if (this.holdFrames > 20) {
                this.holdFrames = 20;
            }
            // Holding the brake slows harder each frame: -110 at first, reaching -300 by 20 frames.
            // Release gives +105.
            this.speedDelta = -(100 + this.holdFrames * 10);
        }
        else {
            this.speedDelta = 105;
        }
        // Heading and sprite update first so movement uses the new angle; applyMovement may
        // replace speedDelta with road drag or cancel acceleration after a bump before it reaches
        // speed.
        this.updateHeading();
        this.updateSprite();
        this.updateSteer();
        this.applyMovement();
        this.updateDust();
        this.updateSparks();
        this.speed += this.speedDelta;
        this.speedDelta = 0;
        // The player stays in 960..2880; a chaser's limits move by Game.minSpeedDrop and
        // Game.maxSpeedBonus. From 960 with no brake or drag, 19 frames of +105 reach the cap.
        short minSpeed = 960;
        if (this.mode == 3) {
            minSpeed = (short)(960 - Game.minSpeedDrop);
        }
        short maxSpeed = 2880;
        if (this.mode == 3) {
            maxSpeed = (short)(2880 + Game.maxSpeedBonus);
        }
        if (this.speed < minSpeed) {
            this.speed = minSpeed;
            return;
        }
        if (this.speed > maxSpeed) {
            this.speed = maxSpeed;
        }
    }

    /**
     * Pool of four particles. A nonzero sparkTimer counts down and frees all four when it reaches
     * 0; with sparkTimer already 0 the effect runs until sparksActive is set to 0.
     */
    private void updateSparks() {
        if (this.sparksActive == 0) {
            return;
        }
        if (this.sparkTimer != 0) {
            --this.sparkTimer;
            if (this.sparkTimer == 0) {
                this.sparksActive = 0;
                for (int i = 0; i < 4; ++i) {
                    this.sparks[i][0] = -1;
                }
                return;
            }
        }
        // At most one free slot gets a new particle per frame, 6 pixels behind the car along
        // angle, half that vertically, moving at a quarter of the car's velocity; live ones move,
        // age, and are freed at frame 6.
        int spawned = 0;
        for (int i = 0; i < 4; ++i) {
            if (this.sparks[i][0] == -1) {
                if (spawned != 1) {
                    this.sparks[i][0] = Game.randomBelow(2);
                    this.sparks[i][1] = this.posX - (6 * Game.trig[this.angle << 1] >> 6);
                    this.sparks[i][2] = this.posY + (6 * Game.trig[(this.angle << 1) + 1] >> 7);
                    this.sparks[i][3] = this.velX >> 2;
                    this.sparks[i][4] = this.velY >> 2;
                    spawned = 1;
                }
            }
            else {
                final int[] array = this.sparks[i];
                final int n = 1;
                array[n] += this.sparks[i][3];
                final int[] array2 = this.sparks[i];
                final int n2 = 2;
                array2[n2] += this.sparks[i][4] >> 1;
                final int[] array3 = this.sparks[i];
                final int n3 = 0;
                ++array3[n3];
                if (this.sparks[i][0] == 6) {
                    this.sparks[i][0] = -1;
                }
            }
        }
    }

    /**
     * Same pool logic as updateSparks with dustTimer and dustActive; new dust starts 1 pixel
     * behind the car.
     */
    private void updateDust() {
        if (this.dustActive == 0) {
            return;
        }
        if (this.dustTimer != 0) {
            --this.dustTimer;
            if (this.dustTimer == 0) {
                this.dustActive = 0;
                for (int i = 0; i < 4; ++i) {
                    this.dust[i][0] = -1;
                }
                return;
            }
        }
        int spawned = 0;
        for (int i = 0; i < 4; ++i) {
            if (this.dust[i][0] == -1) {
                if (spawned != 1) {
                    this.dust[i][0] = Game.randomBelow(2);
                    this.dust[i][1] = this.posX - (Game.trig[this.angle << 1] >> 6);
                    this.dust[i][2] = this.posY + (Game.trig[(this.angle << 1) + 1] >> 7);
                    this.dust[i][3] = this.velX >> 2;
                    this.dust[i][4] = this.velY >> 2;
                    spawned = 1;
                }
            }
            else {
                final int[] array = this.dust[i];
                final int n = 1;
                array[n] += this.dust[i][3];
                final int[] array2 = this.dust[i];
                final int n2 = 2;
                array2[n2] += this.dust[i][4] >> 1;
                final int[] array3 = this.dust[i];
                final int n3 = 0;
                ++array3[n3];
                if (this.dust[i][0] == 6) {
                    this.dust[i][0] = -1;
                }
            }
        }
    }

    /**
     * Runs when the car leaves the road: picks the entry with the smallest squared distance, y
     * doubled, starting from 2^29 - 1 as the bound.
     */
    private void engageNearest() {
        int bestIdx = 0;
        int bestDist = 536870911;
        int bestDot = 0;
        int bestSlot = -1;
        for (int k = 0; k < this.entryCount; ++k) {
            int dx = this.slots[k][4] - this.posX >> 8;
            int dy = this.slots[k][5] - this.posY >> 7;
            int d2ss;
            if ((d2ss = dx * dx + dy * dy) < bestDist) {
                bestDist = d2ss;
                bestDot = directionVectors[this.slots[k][3] << 1] * dx + directionVectors[(this.slots[k][3] << 1) + 1] * dy >> 14;
                bestSlot = k;
            }
        }
        if (bestSlot != -1) {
            // The car is aimed along that entry's heading, reversed by 6 segments when the dot
            // against the entry's direction is negative.
            byte dirIdx = directionHeadings[this.slots[bestSlot][3]];
            if (bestDot < 0 && (dirIdx += 6) >= 12) {
                dirIdx -= 12;
            }
            this.setTargetSegment(dirIdx);
            this.leadIndex = bestSlot;
            // lastAction and, unless airborne, state become 1 or 2 by the steering sign
            // setTargetSegment just chose. idle 1 holds the turn methods until a line is crossed,
            // rank +4 speeds the next turn, and bumpTimer 8 means the next 8 off-road frames only
            // push sideways.
            this.lastAction = 2;
            if (this.steerSpeed < 0) {
                this.lastAction = 1;
            }
            if (this.state != 6) {
                this.state = this.lastAction;
            }
            this.idle = 1;
            this.rank += 4;
            this.bumpTimer = 8;
        }
    }

    public final void render() {
        // The player's shadow is drawn first at ground position, so altitude lifts only the car;
        // frames are unpacked only when they differ from the cached index.
        if (this.mode == 0) {
            if (this.loadedFrame != this.drawFrame) {
                Game.shadowSprites.unpackFrame(this.frameBuffer, (short)this.drawFrame);
                this.loadedFrame = this.drawFrame;
            }
            Game.directGfx.drawPixels(this.frameBuffer, true, 0, shadowSizes[this.drawFrame << 1], (this.posX >> 8) - Game.camX - (shadowSizes[this.drawFrame << 1] >> 1) + 0 + shadowOffsets[this.drawFrame << 1], (this.posY >> 8) - Game.camY - (shadowSizes[(this.drawFrame << 1) + 1] >> 1) + 0 + shadowOffsets[(this.drawFrame << 1) + 1], shadowSizes[this.drawFrame << 1], shadowSizes[(this.drawFrame << 1) + 1], this.shade, 4444);
        }
        // Dust is drawn behind or in front of the car depending on heading
        byte order = dustOrder[this.heading];
        // Dust kind 1 swaps the order; -1 draws dust before the car, 1 after it.
        if (this.dustActive == 1) {
            order = (byte)(-order);
        }
        if (order == -1) {
            this.drawDust();
        }
        byte tileOffset = 0;
        // A moving player in playState 0 gets a vertical offset from Game.randomBelow(1).
        if (this.speed != 0) {
            if (this.mode == 0) {
                if (Game.instance.playState == 0) {
                    tileOffset = (byte)Game.randomBelow(1);
                }
            }
        }
        if (this.loadedSprite != this.spriteIndex) {
            Game.carSprites.unpackFrame(this.spritePixels, (short)this.spriteIndex);
            this.loadedSprite = this.spriteIndex;
        }
        // Mirrored sprites measure the anchor from the right edge: width 20 and anchor 4 give 15.
        int ox = spriteAnchors[this.spriteIndex << 1];
        if (this.flipped != 0) {
            ox = spriteSizes[this.spriteIndex << 1] - 1 - ox;
        }
        Game.directGfx.drawPixels(this.spritePixels, true, 0, spriteSizes[this.spriteIndex << 1], (this.posX >> 8) - Game.camX - ox + 0, (this.posY >> 8) - (this.altitude >> 8) - Game.camY - spriteAnchors[(this.spriteIndex << 1) + 1] + 0 + tileOffset, spriteSizes[this.spriteIndex << 1], spriteSizes[(this.spriteIndex << 1) + 1], this.flipped, 4444);
        if (order == 1) {
            this.drawDust();
        }
        // Sparks are drawn last, 3 pixels above their stored position.
        if (this.sparksActive != 0) {
            for (int i = 0; i < 4; ++i) {
                if (this.sparks[i][0] != -1) {
                    Game.uiSprites.unpackFrame(Game.spriteBuf, (short)(byte)(effectFrames[this.sparks[i][0]] + 36));
                    Game.directGfx.drawPixels(Game.spriteBuf, true, 0, effectSizes[72], (this.sparks[i][1] >> 8) - Game.camX - (effectSizes[72] >> 1) + 0, (this.sparks[i][2] >> 8) - Game.camY - (effectSizes[73] >> 1) + 0 - 3, effectSizes[72], effectSizes[73], 0, 4444);
                }
            }
        }
    }

    /**
     * Draws each live dust particle centred on its position, the frame chosen by its age through
     * effectFrames.
     */
    private void drawDust() {
        if (this.dustActive != 0) {
            for (int i = 0; i < 4; ++i) {
                if (this.dust[i][0] != -1) {
                    Game.uiSprites.unpackFrame(Game.spriteBuf, (short)(byte)(effectFrames[this.dust[i][0]] + 9));
                    Game.directGfx.drawPixels(Game.spriteBuf, true, 0, effectSizes[18], (this.dust[i][1] >> 8) - Game.camX - (effectSizes[18] >> 1) + 0, (this.dust[i][2] >> 8) - Game.camY - (effectSizes[19] >> 1) + 0, effectSizes[18], effectSizes[19], 0, 4444);
                }
            }
        }
    }

    /**
     * With headingLock set the heading spins one segment per frame and angle is left alone.
     * Otherwise angle moves by steerSpeed toward targetAngle and snaps once the plain numeric
     * difference is below the step size; that difference ignores wrap-around.
     */
    private void updateHeading() {
        if (this.headingLock != -1) {
            ++this.heading;
            if (this.heading >= 12) {
                this.heading -= 12;
            }
            return;
        }
        if (this.targetAngle != this.angle) {
            int diff;
            if ((diff = this.targetAngle - this.angle) < 0) {
                diff = -diff;
            }
            if (diff < ((this.steerSpeed < 0) ? (-this.steerSpeed) : ((int)this.steerSpeed))) {
                this.angle = this.targetAngle;
            }
            else {
                this.angle += this.steerSpeed;
                if (this.angle >= 192) {
                    this.angle -= 192;
                }
                else if (this.angle < 0) {
                    this.angle += 192;
                }
            }
            // The half-body vector follows the angle, y halved, and is refreshed only while the
            // angle changes.
            this.extentX = bodySizes[(this.mode << 1) + 1] * Game.trig[this.angle << 1] >> 6;
            this.extentY = -(bodySizes[(this.mode << 1) + 1] * Game.trig[(this.angle << 1) + 1] >> 7);
            final int hIdx;
            // Rounds to the nearest segment: angle 24 gives 2, angle 187 gives 0.
            if ((hIdx = this.angle + 8) >= 192) {
                this.heading = (byte)((hIdx - 192) / 16);
            }
            else {
                this.heading = (byte)(hIdx / 16);
            }
            // Turning back ends once the target is reached.
            if (this.targetAngle == this.angle && this.state == 3) {
                this.state = 0;
            }
        }
    }

    /**
     * Starts at Game.randomBelow(entryCount - 1) and walks forward cyclically past player entries,
     * taking at most entryCount steps.
     */
    public final byte nextEntryIndex() {
        byte idx = (byte)Game.randomBelow(this.entryCount - 1);
        for (int i = 0; i < this.entryCount && this.slots[idx][9] != 0; ++i) {
            if (++idx >= this.entryCount) {
                idx -= this.entryCount;
            }
        }
        return idx;
    }

    /**
     * Projects the offset onto the axis across dir, in pixels with y doubled; the sign tells which
     * side of that direction the point lies on.
     */
    public final int sideDot(final int x, int y, final int dir) {
        final int dx = x - this.posX >> 8;
        final int dy = y - this.posY >> 7;
        return Game.trig[(dir << 1) + 1] * dx + Game.trig[dir << 1] * dy >> 14;
    }

    /**
     * Projects the offset onto the forward direction that movement uses for dir; positive means
     * ahead.
     */
    public final int frontDot(final int x, final int y, final int dir) {
        final int dx = x - this.posX >> 8;
        final int dy = y - this.posY >> 7;
        return Game.trig[dir << 1] * dx + -Game.trig[(dir << 1) + 1] * dy >> 14;
    }

    /**
     * Steering states 4 and 5 fall back to 0, while junction turns, turn-back and jumps keep their
     * state.
     */
    public final void releaseBrake() {
        this.braking = 0;
        if (this.state != 2 && this.state != 1 && this.state != 3 && this.state != 6) {
            this.state = 0;
        }
    }

    /**
     * Adds amount across dirIdx, perpendicular to forward motion: dir 0 one way, any other value
     * the opposite way.
     */
    private void pushVelocity(final int amount, final byte dir, final int dirIdx) {
        if (dir == 0) {
            this.velX += amount * Game.trig[(dirIdx << 1) + 1] >> 14;
            this.velY += amount * Game.trig[dirIdx << 1] >> 14;
            return;
        }
        this.velX -= amount * Game.trig[(dirIdx << 1) + 1] >> 14;
        this.velY -= amount * Game.trig[dirIdx << 1] >> 14;
    }

    /**
     * True when any entry has kind 0; the player entry has kind -1 and never counts.
     */
    public final boolean hasRoadEntry() {
        boolean found = false;
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.slots[i][2] == 0) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Allowed only in states 0, 4 and 5, with a lead measured and idle 0. The target moves 96
     * units, half a turn: targetAngle 32 gives segment 8.
     */
    public final void tryTurnBack() {
        if (this.state != 2 && this.state != 1 && this.state != 6 && this.state != 3) {
            if (this.side != -1) {
                if (this.idle == 0) {
                    byte seg;
                    if ((seg = (byte)((this.targetAngle + 96) / 16)) >= 12) {
                        seg -= 12;
                    }
                    this.setTargetSegment(seg);
                    this.state = 3;
                    this.lastAction = 3;
                    // Every map entry gets kind -1 so no junction turn applies, and the car's own
                    // entry loses its flag and becomes the lead, so crossing back works as a
                    // normal line.
                    for (int i = 0; i < this.entryCount; ++i) {
                        if (this.slots[i][9] == 0) {
                            this.slots[i][2] = -1;
                        }
                        else {
                            this.slots[i][9] = 0;
                            this.leadIndex = i;
                        }
                    }
                    // Clearing Game.keyCode consumes the pressed key.
                    Game.keyCode = 0;
                }
            }
        }
    }

    /**
     * Does nothing while turning back or airborne. In state 2, a plain non-player kind-0 entry
     * cancels the turn: the target rises 48 units and state returns to 0, with the last qualifying
     * entry as lead.
     */
    public final void tryTurnLeft() {
        if (this.state == 3 || this.state == 6) {
            return;
        }
        int found = 0;
        if (this.state == 2) {
            for (int i = 0; i < this.entryCount; ++i) {
                if (this.slots[i][2] == 0 && this.slots[i][9] == 0) {
                    byte seg;
                    if ((seg = (byte)((this.targetAngle + 48) / 16)) >= 12) {
                        seg -= 12;
                    }
                    this.setTargetSegment(seg);
                    this.state = 0;
                    this.leadIndex = i;
                    found = 1;
                    this.lastAction = 1;
                }
            }
        }
        if (found != 0) {
            return;
        }
        // Otherwise a kind-2 entry starts a 90-degree turn, 48 units up, in state 1, unless
        // pickPriority returns 2, which ends the whole call. Once state is 1, later entries are
        // skipped.
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.slots[i][2] == 2) {
                if (this.state != 1) {
                    if (this.idle == 0) {
                        byte priority;
                        if ((priority = this.pickPriority()) == 2) {
                            return;
                        }
                        byte seg;
                        if ((seg = (byte)((this.targetAngle + 48) / 16)) >= 12) {
                            seg -= 12;
                        }
                        this.setTargetSegment(seg);
                        this.state = 1;
                        this.leadIndex = i;
                        if (priority != 1) {
                            this.lastAction = 1;
                        }
                    }
                }
            }
        }
        // If no junction turn started, state 0 or 5 becomes state 4, steer +12.
        if (this.state != 0 && this.state != 5) {
            return;
        }
        this.state = 4;
    }

    /**
     * Mirror of tryTurnLeft: cancels a state 1 turn, starts state 2 from a kind-1 entry 48 units
     * down, or falls back to state 5, steer -12.
     */
    public final void tryTurnRight() {
        if (this.state == 3 || this.state == 6) {
            return;
        }
        int found = 0;
        if (this.state == 1) {
            for (int i = 0; i < this.entryCount; ++i) {
                if (this.slots[i][2] == 0 && this.slots[i][9] == 0) {
                    byte seg;
                    // Truncating division gives (32 - 48) / 16 = -1, wrapped to 11.
                    if ((seg = (byte)((this.targetAngle - 48) / 16)) < 0) {
                        seg += 12;
                    }
                    this.setTargetSegment(seg);
                    this.state = 0;
                    this.leadIndex = i;
                    found = 1;
                    this.lastAction = 2;
                }
            }
        }
        if (found != 0) {
            return;
        }
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.slots[i][2] == 1) {
                if (this.state != 2) {
                    if (this.idle == 0) {
                        byte priority;
                        if ((priority = this.pickPriority()) == 2) {
                            return;
                        }
                        byte seg;
                        if ((seg = (byte)((this.targetAngle - 48) / 16)) < 0) {
                            seg += 12;
                        }
                        this.setTargetSegment(seg);
                        this.state = 2;
                        this.leadIndex = i;
                        if (priority != 1) {
                            this.lastAction = 2;
                        }
                    }
                }
            }
        }
        if (this.state != 0 && this.state != 4) {
            return;
        }
        this.state = 5;
    }

    // Picks the turn direction and rate toward the given 30-degree segment
    private void setTargetSegment(final byte seg) {
        this.targetAngle = seg * 16;
        if (this.targetAngle != this.angle) {
            byte speedIdx;
            // The rate is steerSpeeds at index speed * 4 / 2880, capped at 6 (2880 gives 4), plus
            // rank.
            if ((speedIdx = (byte)((this.speed << 2) / 2880)) > 6) {
                speedIdx = 6;
            }
            this.steerSpeed = (byte)(steerSpeeds[speedIdx] + this.rank);
            int plus = 0;
            if (this.targetAngle > this.angle) {
                plus = 192;
            }
            // leftDist is how far the angle must fall and rightDist how far it must rise, each in
            // 1..192: from 0 to 48 they are 144 and 48, so the angle rises.
            final int leftDist = this.angle - this.targetAngle + plus;
            int plus2 = 0;
            if (this.targetAngle <= this.angle) {
                plus2 = 192;
            }
            final int rightDist = this.targetAngle - this.angle + plus2;
            // Exactly opposite targets turn at 32, falling unless side is 0.
            if (leftDist == rightDist) {
                this.steerSpeed = -32;
                if (this.side == 0) {
                    this.steerSpeed = 32;
                }
                return;
            }
            if (leftDist < rightDist) {
                this.steerSpeed = (byte)(-this.steerSpeed);
            }
        }
    }
}
