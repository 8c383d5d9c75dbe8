/*
 * Drives one map vehicle along route segments stored in Game.mapRecords. Its position is kept in
 * 8.8 fixed point, and vertical distances are doubled (shift 7 instead of 8) to match the map
 * cells, which are half as tall as they are wide. init must run first: it reads type, speed,
 * starting route and heading from a map record and loads that route. Each move advances the
 * vehicle; when it passes a segment's end, computeSteer follows that segment's links, possibly
 * into a neighbouring cell through findNextRoute, or stops the vehicle. The collision methods test
 * a front point and a back point (position plus or minus dirX/dirY) against points given by the
 * caller, and draw unpacks a new frame only when the image changes.
 */
package mini;

public final class Mover implements Constants {

    public Mover() {
        this.state = 0;
    }

    /**
     * frame / 3 picks a pair of table entries, image index then flip; frame 6 gives 2, so entries
     * 4 and 5 are used. Type 3 and any other type leave imageIndex and flip as they were.
     */
    private void updateFrame() {
        if (this.type == 1) {
            this.imageIndex = (byte) Game.traffic1Frames[this.frame / 3 << 1];
            this.flip = Game.traffic1Frames[(this.frame / 3 << 1) + 1];
        } else if (this.type == 2) {
            this.imageIndex = (byte) Game.traffic2Frames[this.frame / 3 << 1];
            this.flip = Game.traffic2Frames[(this.frame / 3 << 1) + 1];
        } else if (this.type == 4) {
            this.imageIndex = (byte) Game.traffic4Frames[this.frame / 3 << 1];
            this.flip = Game.traffic4Frames[(this.frame / 3 << 1) + 1];
        }
    }

    private void updateSpeed() {
        int chaserHeading = Game.chaserCar.angle;
        int angleDelta = Game.wrapDistance(this.angleIndex, chaserHeading);
        int sector;
        // The sector is 6 only when wrapDistance gives 96 to 111. In that case top speed drops to
        // 480 at once; otherwise targetSpeed is restored at once, and speed then climbs by 52 per
        // call up to it.
        if ((sector = angleDelta / 16) == 6) {
            if (this.maxSpeed != 480) {
                this.maxSpeed = 480;
                this.speed = this.maxSpeed;
            }
        } else if (this.maxSpeed != this.targetSpeed) {
            this.maxSpeed = this.targetSpeed;
            this.speed = this.maxSpeed;
        } else if (this.speed < this.maxSpeed) {
            this.speed += 52;
        }

        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        }
    }

    public final void computeProximityFlags(int px, int py,
            int x2, int y2, int x3, int y3, int x4, int y4, int radius) {
        // The threshold adds the square of this type's size to radius and is compared with squared
        // distances. With size 3 and radius 20 it is 29.
        int collisionRadius = radius + typeSizes[this.type << 1] * typeSizes[this.type << 1];

        int dx = this.posX + this.dirX - px >> 8;
        // Shifting y by 7 doubles vertical gaps. A point 5 pixels across and 2 down scores 25 + 16
        // = 41, which is not under 29.
        int dy = this.posY + this.dirY - py >> 7;
        int distAB;
        if ((distAB = dx * dx + dy * dy) < collisionRadius) {
            // Bits 0 and 1 mean front or back near the first point, bits 2 and 3 the second point.
            // Bits 4 to 7 cover the third and fourth points against twice the threshold. Bits are
            // only ORed in here, so the caller must clear Game.hitFlags beforehand.
            Game.hitFlags |= 1;
        }
        dx = this.posX - this.dirX - px >> 8;
        dy = this.posY - this.dirY - py >> 7;
        int distBA;
        if ((distBA = dx * dx + dy * dy) < collisionRadius) {
            Game.hitFlags |= 2;
        }
        dx = this.posX + this.dirX - x2 >> 8;
        dy = this.posY + this.dirY - y2 >> 7;
        int distAC;
        if ((distAC = dx * dx + dy * dy) < collisionRadius) {
            Game.hitFlags |= 4;
        }
        dx = this.posX - this.dirX - x2 >> 8;
        dy = this.posY - this.dirY - y2 >> 7;
        int distCA;
        if ((distCA = dx * dx + dy * dy) < collisionRadius) {
            Game.hitFlags |= 8;
        }
        dx = this.posX + this.dirX - x3 >> 8;
        dy = this.posY + this.dirY - y3 >> 7;
        int distADC;
        if ((distADC = dx * dx + dy * dy) < 2 * collisionRadius) {
            Game.hitFlags |= 16;
        }
        dx = this.posX - this.dirX - x3 >> 8;
        dy = this.posY - this.dirY - y3 >> 7;
        int distADC2;
        if ((distADC2 = dx * dx + dy * dy) < 2 * collisionRadius) {
            Game.hitFlags |= 32;
        }
        dx = this.posX + this.dirX - x4 >> 8;
        dy = this.posY + this.dirY - y4 >> 7;
        int distBDC;
        if ((distBDC = dx * dx + dy * dy) < 2 * collisionRadius) {
            Game.hitFlags |= 64;
        }
        dx = this.posX - this.dirX - x4 >> 8;
        dy = this.posY - this.dirY - y4 >> 7;
        int distBDC2;
        if ((distBDC2 = dx * dx + dy * dy) < 2 * collisionRadius) {
            Game.hitFlags |= 128;
        }
    }

    public final byte checkCollision(int px, int py, int x3, int y3, int radius) {
        // Uses the same tests as computeProximityFlags, but returns the first hit: 1 or 2 for
        // front or back near (px, py), 3 or 4 for front or back near (x3, y3), and 0 for none. It
        // also clears blocked as a side effect.
        int collisionRadius = radius + typeSizes[this.type << 1] * typeSizes[this.type << 1];
        this.blocked = 0;

        int dx = this.posX + this.dirX - px >> 8;
        int dy = this.posY + this.dirY - py >> 7;
        int distAB;
        if ((distAB = dx * dx + dy * dy) < collisionRadius) {
            return 1;
        }
        dx = this.posX - this.dirX - px >> 8;
        dy = this.posY - this.dirY - py >> 7;
        int distBA;
        if ((distBA = dx * dx + dy * dy) < collisionRadius) {
            return 2;
        }
        dx = this.posX + this.dirX - x3 >> 8;
        dy = this.posY + this.dirY - y3 >> 7;
        int distAC;
        if ((distAC = dx * dx + dy * dy) < collisionRadius) {
            return 3;
        }
        dx = this.posX - this.dirX - x3 >> 8;
        dy = this.posY - this.dirY - y3 >> 7;
        int distCA;
        if ((distCA = dx * dx + dy * dy) < collisionRadius) {
            return 4;
        } else {
            return 0;
        }
    }

    // Returns how far the mover overshot the end of its route segment, or 0
    private int computeSteer(int dx, int dy) {
        int along;
        boolean dir = false;

        // along projects the offset to the segment end onto the segment axis; the shift by 14
        // removes the axis vector scale. Multiplying by the signed distance saved in loadRoute
        // gives 0 or less once the end is reached or passed. For example, a saved 40 with along
        // now -3 gives -120.
        if ((along = axisVectors[this.stateVars[3] << 1] * dx + axisVectors[
                (this.stateVars[3] << 1) + 1] * dy >> 14) * this.stateVars[6] <= 0) {
            if (along < 0) {
                along = -along;
            }

            // The route record holds the end x and y as 16-bit values, then a byte whose low 5
            // bits count the links and whose bits 5 and 6 give the axis, then two bytes per link.
            int linkCount = (byte) (Game.mapRecords[this.stateVars[1] + 4] & 31);
            if (this.stateVars[6] < 0) {
                dir = true;
            } else {
                dir = false;
            }

            // Only links whose bit 2 matches the direction of travel are tried. Type 3 crosses
            // into a neighbouring cell; type 0 switches to another route in the same cell, whose
            // index is in the link's second byte.
            for (int link = 0; link < linkCount; ++link) {
                if ((Game.mapRecords[this.stateVars[1] + 5 + (link << 1)] >> 2 & 1)
                        == (dir ? 1 : 0)) {
                    if ((Game.mapRecords[this.stateVars[1] + 5 + (link << 1)] & 3) == 3) {
                        if (this.findNextRoute(Game.mapRecords[this.stateVars[1] + 5
                                + (link << 1) + 1]) != 0) {
                            this.loadRoute();
                            return 0;
                        }
                    } else if ((Game.mapRecords[this.stateVars[1] + 5 + (link
                            << 1)] & 3) == 0) {
                        this.stateVars[2] = (byte) (Game.mapRecords[this.stateVars[1] + 5
                                + (link << 1)] & 3);
                        this.stateVars[0] = Game.mapRecords[this.stateVars[1] + 5
                                + (link << 1) + 1];
                        this.loadRoute();
                        return 0;
                    }
                }
            }
            // No link was taken, so the overshoot in pixels is returned; with the numbers above
            // that is 3.
            return along;
        }
        return 0;
    }

    public final void reset() {
        this.state = 0;
        this.pixelBuffer = null;
        System.gc();
    }

    // Looks for a route in the neighbouring map cell that continues on the given side
    private byte findNextRoute(int dir) {
        // The entry side is the opposite side of the neighbour: moving with dir 0 (x + 1) enters
        // through side 1, dir 2 through side 3, and so on. Any other dir keeps the current cell
        // and side 1.
        int entrySide = 1;
        int cellX = this.stateVars[7];
        int cellY = this.stateVars[8];

        if (dir == 0) {
            ++cellX;
        } else if (dir == 1) {
            --cellX;
            entrySide = 0;
        } else if (dir == 2) {
            --cellY;
            entrySide = 3;
        } else if (dir == 3) {
            ++cellY;
            entrySide = 2;
        }

        // Tile lookups wrap onto the 15 by 30 grid, but cell coordinates are stored unwrapped
        // because world positions are built from them.
        int block = Game.mapTiles[cellY % 30 * 15 + cellX % 15] & 127;
        int pos = Game.routeIndex[block];
        // Skips a leading block of 7-byte entries, whose count is its first byte, to reach the
        // route count.
        pos = pos + (Game.mapRecords[pos] * 7 + 1);

        byte routeCount = Game.mapRecords[pos++];

        for (int route = 0; route < routeCount; ++route) {
            byte linkCount = (byte) (Game.mapRecords[pos + 4] & 31);

            for (int link = 0; link < linkCount; ++link) {
                if ((Game.mapRecords[pos + 5 + (link << 1)] & 3) == 3 && Game.mapRecords[pos
                        + 5 + (link << 1) + 1] == entrySide) {
                    int offset = Game.mapRecords[pos] << 8 | Game.mapRecords[pos + 1] & 255;
                    int localY = Game.mapRecords[pos + 2] << 8 | Game.mapRecords[pos + 3] & 255;
                    int offsetX = this.stateVars[4] - (cellX * 384 + offset << 8) >> 8;
                    offset = this.stateVars[5] - (cellY * 192 + localY << 8) >> 7;
                    // A cross product of the axis vector with the offset gives the sideways
                    // distance from the current segment end to the candidate route's point. A
                    // route is accepted when it lines up within 10 units.
                    if ((offset = axisVectors[this.stateVars[3] << 1] * offset - axisVectors[
                            (this.stateVars[3] << 1) + 1] * offsetX >> 14) < 0) {
                        offset = -offset;
                    }

                    if (offset < 10) {
                        this.stateVars[7] = cellX;
                        this.stateVars[8] = cellY;
                        this.stateVars[0] = (byte) route;
                        return 1;
                    }
                }
            }

            // Each route record takes 5 bytes plus 2 for each link.
            pos += linkCount * 2 + 5;
        }

        return 0;
    }

    private void loadRoute() {
        int block = Game.mapTiles[this.stateVars[8] % 30 * 15 + this.stateVars[7] % 15]
                & 127;
        // stateVars holds 0 for the route index and 1 for its record offset, 3 for the axis and 4,
        // 5 for the end point. It also holds 6 for the signed distance to that end and 7, 8 for
        // the cell.
        this.stateVars[1] = Game.recordOffset(block, this.stateVars[0]);

        this.stateVars[4] = Game.mapRecords[this.stateVars[1]] << 8 | Game.mapRecords[this.stateVars[1]
                + 1] & 255;
        this.stateVars[5] = Game.mapRecords[this.stateVars[1] + 2] << 8 | Game.mapRecords[this.stateVars[1]
                + 3] & 255;
        // Cell-local coordinates become world 8.8 values; cell (2, 1) with local (100, 50) gives x
        // 868 << 8 = 222208 and y 242 << 8 = 61952.
        this.stateVars[4] = this.stateVars[7] * 384 + this.stateVars[4] << 8;
        this.stateVars[5] = this.stateVars[8] * 192 + this.stateVars[5] << 8;
        this.stateVars[3] = (byte) (Game.mapRecords[this.stateVars[1] + 4] >> 5 & 3);
        int dx = this.stateVars[4] - this.posX >> 8;
        int dy = this.stateVars[5] - this.posY >> 7;

        // The sign of this projection tells which way along the axis the end lies, and
        // computeSteer checks it for a change each tick.
        this.stateVars[6] = axisVectors[this.stateVars[3] << 1] * dx + axisVectors[(this.stateVars[3]
                << 1) + 1] * dy >> 14;
    }

    public final void init(int x, int y, int offset) {
        this.type = (byte) (Game.mapRecords[offset + 2] & 7);
        // sizeIndex records which image pixelBuffer holds; draw unpacks whenever imageIndex
        // differs from it.
        this.sizeIndex = 31;
        this.pixelBuffer =
                new short[frameSizes[typeFrames[this.type] << 1] * frameSizes[(typeFrames[this.type] << 1)
                + 1]];

        this.posX = x << 8;
        this.posY = y << 8;
        this.prevX = this.posX;
        this.prevY = this.posY;

        // The 5-bit speed field in bits 3 to 7 is scaled to 0 to 2880; a value of 15 gives 15 *
        // 2880 / 31 = 1393. A speed of 0 leaves the vehicle stopped.
        this.targetSpeed = (Game.mapRecords[offset + 2] >> 3 & 31) * 2880 / 31;
        this.updateSpeed();
        this.stopped = 0;
        if (this.targetSpeed == 0) {
            this.stopped = 1;
        }

        this.blocked = 0;

        // The cell and route index must be set before loadRoute, which reads them.
        this.stateVars[7] = x / 384;
        this.stateVars[8] = y / 192;
        this.stateVars[0] = Game.mapRecords[offset] >> 2 & 63;
        this.loadRoute();

        this.frame = directionFrames[Game.mapRecords[offset] & 3];
        this.angleIndex = this.frame * 16;

        // dirX and dirY are the offset from the centre to the front along the heading, using this
        // type's length. Y is halved again and negated because screen y grows downward.
        this.dirX = typeSizes[(this.type << 1) + 1] * Game.trig[this.angleIndex << 1] >> 6;
        this.dirY = -(typeSizes[(this.type << 1) + 1] * Game.trig[(this.angleIndex << 1) + 1] >> 7);

        // state keeps the map record offset; reset sets it back to 0.
        this.state = offset;
        this.dir = -1;
    }

    public final void restorePosition() {
        this.posX = this.prevX;
        this.posY = this.prevY;
    }

    public final void move() {
        // Any dir other than -1 cycles frame through 0, 3, 6 and 9 and moves at a fixed 5760,
        // ignoring routes, blocking and stopping.
        if (this.dir != -1) {
            this.frame += 3;
            if (this.frame >= 12) {
                this.frame -= 12;
            }

            this.updateFrame();

            this.posX += 5760 * Game.trig[this.angleIndex << 1] >> 14;
            this.posY -= 5760 * Game.trig[(this.angleIndex << 1) + 1] >> 15;
        } else {
            int dy;
            this.updateFrame();
            if (this.blocked != 1 && this.stopped != 1) {
                // The previous position is saved only when the vehicle actually steps, so
                // restorePosition undoes just the last step.
                this.prevX = this.posX;
                this.prevY = this.posY;

                // At speed 1393 with a trig x value of 8192, the step is 1393 * 8192 >> 14 = 696,
                // about 2.7 pixels in 8.8.
                this.posX += this.speed * Game.trig[this.angleIndex << 1] >> 14;
                this.posY -= this.speed * Game.trig[(this.angleIndex << 1) + 1] >> 15;

                this.updateSpeed();
            }

            int dx = this.stateVars[4] - this.posX >> 8;
            dy = this.stateVars[5] - this.posY >> 7;

            short tableY = Game.trig[(this.angleIndex << 1) + 1];
            short tableX = Game.trig[this.angleIndex << 1];

            int along;
            if ((along = tableY * dx + tableX * dy >> 14) < 0) {
                along -= 19;
            } else {
                along += 19;
            }

            // The probe point is offset from the position by the projection, pushed out by 19
            // units in the direction of its sign; it is only stored here.
            this.probeX = this.posX + (along * tableY >> 6);
            this.probeY = this.posY + (along * tableX >> 7);

            int steer;
            if ((steer = this.computeSteer(dx, dy)) != 0) {
                this.stopped = 1;
                // steer is in pixels, so shifting by 6 instead of 14 also converts back to 8.8
                // while pulling the vehicle back by the overshoot. prev is reset so
                // restorePosition does not undo the pull-back.
                this.posX -= steer * Game.trig[this.angleIndex << 1] >> 6;
                this.posY += steer * Game.trig[(this.angleIndex << 1) + 1] >> 7;
                this.prevX = this.posX;
                this.prevY = this.posY;
            } else {
                byte tile;
                // Terrain values 5 and 6 stop the vehicle; in this class only init clears stopped
                // again.
                if ((tile = Game.terrainAt(this.posX >> 8, this.posY >> 8)) == 5 || tile
                        == 6) {
                    this.stopped = 1;
                    this.prevX = this.posX;
                    this.prevY = this.posY;
                }
            }
        }
    }

    public final void draw() {
        if (this.sizeIndex != this.imageIndex) {
            Game.carSprites.unpackFrame(this.pixelBuffer, (short) this.imageIndex);
            this.sizeIndex = this.imageIndex;
        }

        int anchorX = frameAnchors[this.imageIndex << 1];

        if (this.flip != 0) {
            // Flipping mirrors the anchor; for a frame 24 wide, anchor 5 becomes 18.
            anchorX = frameSizes[this.imageIndex << 1] - 1 - anchorX;
        }

        // Screen position is the world pixel minus the camera and the frame anchor; 4444 is the
        // 16-bit ARGB pixel format.
        Game.directGfx.drawPixels(this.pixelBuffer, true, 0, frameSizes[this.imageIndex
                << 1], (this.posX >> 8) - Game.camX - anchorX + 0,
                (this.posY >> 8) - Game.camY - frameAnchors[(this.imageIndex << 1)
                + 1] + 0, frameSizes[this.imageIndex << 1], frameSizes[(this.imageIndex
                << 1) + 1], this.flip, 4444);
    }

    public final int dotToward(int px, int py, int angleIndex) {
        int dx = px - this.posX >> 8;
        int dy = py - this.posY >> 7;

        // Projects the offset to the point onto the heading, with y doubled and negated as in
        // dirY. The result in pixels is positive ahead and negative behind.
        return Game.trig[angleIndex << 1] * dx + -Game.trig[(angleIndex << 1) + 1] * dy
                >> 14;
    }

    public int posX, posY, prevX, prevY, state;
    public byte type, frame;
    public int flip;
    /**
     * The slots are described at loadRoute; slot 2 is written by computeSteer.
     */
    public int[] stateVars = new int[10];
    public int dirX, dirY, speed, targetSpeed, maxSpeed;
    public int angleIndex, probeX, probeY;
    public byte dir, stopped, blocked;
    public byte sizeIndex;
    public short[] pixelBuffer;
    public byte imageIndex;
}
