/*
 * Drives one track opponent: spawn decodes its kind, top speed, start node and heading from a
 * trackData record, move advances it each tick along its heading, and draw blits the matching
 * vehicle frame. Positions are fixed point with 8 fractional bits, and y differences are shifted
 * by 7 rather than 8, so every distance test here weighs vertical offsets double. Steering follows
 * a chain of route nodes: updateRoute caches the current node's target and direction in state,
 * scanRoute detects when that target has been passed and picks the next node, and findRouteStep
 * carries the chain into a neighbouring map tile. markHits and probeCollision test the front and
 * back points against other positions.
 */
package mini;

public final class Enemy implements FrameSource
{
    /**
     * Offset of the spawning record in trackData; spawn stores it, while the constructor and reset
     * set it back to 0.
     */
    public int            dataOffset;
    /**
     * Left at ~0 by spawn; any other value sends move into the spin-and-slide branch, which skips
     * stepping and route following.
     */
    public byte           dyingTimer;
    /**
     * World x with 8 fractional bits: spawn stores x1 << 8, so the pixel column is x >> 8.
     */
    public int            x;
    /**
     * Position before the last step, read back by restorePosition; move also overwrites it after a
     * pull-back or a stop so that a later restore keeps the corrected position.
     */
    public int            prevX;
    public int            y;
    public int            prevY;
    /**
     * Sprite heading in 0..11; move wraps it at 12, and updateSprite reads row heading / 3, one of
     * four table rows.
     */
    public byte           heading;
    /**
     * Nonzero when the frame is drawn flipped; draw passes it to drawImage and mirrors the anchor
     * with it.
     */
    public int            mirror;
    public byte           frameIndex;
    public byte           lastFrame;
    /**
     * Index of a pair in sinCosTable; only spawn assigns it (heading * 16), so the travel and
     * slide direction stay as spawned.
     */
    public int            angleIndex;
    /**
     * Step length per tick, multiplied by a sinCosTable entry and shifted by 14 for x or 15 for y.
     */
    public int            speed;
    /**
     * Ranges 0..5760, scaled from a five-bit level in the spawn record.
     */
    public int            maxSpeed;
    public int            targetSpeed;
    /**
     * A value of 1 suppresses the step in move; probeCollision clears it to 0.
     */
    public byte           pathState;
    /**
     * Point beside the enemy on the target's side, recomputed by each live call of move, in the
     * same fixed-point units as x.
     */
    public int            aheadX;
    public int            aheadY;
    /**
     * The state slots hold: 0, the node index in the tile; 1, the node's offset in trackData; 3,
     * the direction index; 4 and 5, the fixed-point target; 6, the signed projection toward the
     * target at the last route update; 7 and 8, the tile column and row.
     */
    public int            state[] = new int[10];
    /**
     * Set to 1 when the enemy halts: zero top speed, a route overshoot, or a tile of type 5 or 6.
     * Only spawn clears it.
     */
    public byte           stopped;
    /**
     * Low three bits of the record byte; it selects the frame table in updateSprite and the size
     * pair kindSizes[kind * 2] and kindSizes[kind * 2 + 1].
     */
    public byte           kind;
    public int            offsetX;
    public int            offsetY;

    public Enemy()
    {
        dataOffset = 0;
    }

    /**
     * Copies the frame number and mirror flag from row heading / 3 of the table for kind 1, 2 or
     * 4; heading 7, for example, reads row 2. Any other kind leaves frameIndex and mirror
     * unchanged.
     */
    private void updateSprite()
    {
        if (kind == 1)
        {
            frameIndex = (byte)RaceWorld.frameTableKind1[heading / 3][0];
            mirror = RaceWorld.frameTableKind1[heading / 3][1];
        }
        else if (kind == 2)
        {
            frameIndex = (byte)RaceWorld.frameTableKind2[heading / 3][0];
            mirror = RaceWorld.frameTableKind2[heading / 3][1];
        }
        else if (kind == 4)
        {
            frameIndex = (byte)RaceWorld.frameTableKind4[heading / 3][0];
            mirror = RaceWorld.frameTableKind4[heading / 3][1];
        }
    }

    /**
     * When the wrapped angle gap to pursuerCar's heading, divided by 16, is exactly 6, the target
     * becomes 960; otherwise it is maxSpeed. A change of target sets speed to the new target at
     * once, while an unchanged target lets speed climb by 105 per call. The final clamp keeps
     * speed from passing the target: 5700 + 105 = 5805 is cut back to 5760.
     */
    private void updateSpeed()
    {
        int headingGap;
        headingGap = RaceWorld.wrapDistance(angleIndex, RaceWorld.pursuerCar.heading) / 16;
        if (headingGap == 6)
        {
            if (targetSpeed != 960)
            {
                targetSpeed = 960;
                speed = targetSpeed;
            }
        }
        else if (targetSpeed != maxSpeed)
        {
            targetSpeed = maxSpeed;
            speed = targetSpeed;
        }
        else if (speed < targetSpeed)
        {
            speed += 105;
        }
        if (speed > targetSpeed)
        {
            speed = targetSpeed;
        }
    }

    /**
     * Rebuilds every field from the record at offset and the pixel position (x1, y1). Byte offset
     * + 2 holds kind in bits 0..2 and a speed level 0..31 in bits 3..7, scaled to 5760: level 16
     * gives 16 * 5760 / 31 = 2972. Byte offset holds the node index in bits 2..7 and the
     * start-heading choice in bits 0..1. The tile and node slots must be filled before
     * updateRoute, which also reads x and y.
     */
    public final void spawn(int x1, int y1, int offset)
    {
        kind = (byte)(RaceWorld.trackData[offset + 2] & 7);
        lastFrame = 31;
        x = x1 << 8;
        y = y1 << 8;
        prevX = x;
        prevY = y;
        maxSpeed = (RaceWorld.trackData[offset + 2] >> 3 & 31) * 5760 / 31;
        updateSpeed();

        stopped = 0;
        if (maxSpeed == 0)
        {
            stopped = 1;
        }

        pathState = 0;
        // Tiles are 768 pixels wide and 384 high, so x1 = 1600 falls in column 2.
        state[7] = x1 / 768;
        state[8] = y1 / 384;
        state[0] = RaceWorld.trackData[offset] >> 2 & 63;
        updateRoute();

        heading = FrameSource.startHeadings[RaceWorld.trackData[offset] & 3];
        angleIndex = heading * 16;

        // Offset from the centre to the front and back collision points
        offsetX = (FrameSource.kindSizes[(kind << 1) + 1] * RaceWorld.sinCosTable[angleIndex << 1]) >> 6;
        offsetY = -((FrameSource.kindSizes[(kind << 1) + 1] * RaceWorld.sinCosTable[(angleIndex << 1) + 1]) >> 7);

        dataOffset = offset;
        dyingTimer = ~0;
    }

    /**
     * ORs one bit per touching pair into RaceWorld.collisionFlags without clearing it first, so
     * earlier bits stay set until the flags are reset. The enemy's front and back points are each
     * tested against four points: bits 1 and 2 for (bx0, by0) and bits 4 and 8 for (bx1, by1) use
     * radius squared plus extraRadius, while bits 16 to 128 for the c points use twice that
     * threshold.
     */
    public final void markHits(int bx0, int by0, int bx1, int by1, int cx1, int cy1, int cx2, int cy2, int extraRadius)
    {
        int threshold;
        int dxFront;
        int dyFront;
        int distFront;
        int dxBack;
        int dyBack;
        int distBack;

        // Squared-distance limit in pixels: a size of 6 with extraRadius 10 gives 6 * 6 + 10 = 46.
        threshold = (extraRadius + FrameSource.kindSizes[kind << 1] * FrameSource.kindSizes[kind << 1]);

        // Each bit marks one point touching the front or back of this enemy
        dxFront = (x + offsetX - bx0) >> 8;
        dyFront = (y + offsetY - by0) >> 7;
        distFront = (dxFront * dxFront + dyFront * dyFront);
        if (distFront < threshold)
        {
            RaceWorld.collisionFlags |= 1;
        }

        dxBack = (x - offsetX - bx0) >> 8;
        dyBack = (y - offsetY - by0) >> 7;
        distBack = (dxBack * dxBack + dyBack * dyBack);
        if (distBack < threshold)
        {
            RaceWorld.collisionFlags |= 2;
        }

        dxFront = (x + offsetX - bx1) >> 8;
        dyFront = (y + offsetY - by1) >> 7;
        distFront = (dxFront * dxFront + dyFront * dyFront);
        if (distFront < threshold)
        {
            RaceWorld.collisionFlags |= 4;
        }

        dxBack = (x - offsetX - bx1) >> 8;
        dyBack = (y - offsetY - by1) >> 7;
        distBack = (dxBack * dxBack + dyBack * dyBack);
        if (distBack < threshold)
        {
            RaceWorld.collisionFlags |= 8;
        }

        dxFront = (x + offsetX - cx1) >> 8;
        dyFront = (y + offsetY - cy1) >> 7;
        distFront = (dxFront * dxFront + dyFront * dyFront);
        if (distFront < (threshold << 1))
        {
            RaceWorld.collisionFlags |= 16;
        }

        dxBack = (x - offsetX - cx1) >> 8;
        dyBack = (y - offsetY - cy1) >> 7;
        distBack = (dxBack * dxBack + dyBack * dyBack);
        if (distBack < (threshold << 1))
        {
            RaceWorld.collisionFlags |= 32;
        }

        dxFront = (x + offsetX - cx2) >> 8;
        dyFront = (y + offsetY - cy2) >> 7;
        distFront = (dxFront * dxFront + dyFront * dyFront);
        if (distFront < (threshold << 1))
        {
            RaceWorld.collisionFlags |= 64;
        }

        dxBack = (x - offsetX - cx2) >> 8;
        dyBack = (y - offsetY - cy2) >> 7;
        distBack = (dxBack * dxBack + dyBack * dyBack);
        if (distBack < (threshold << 1))
        {
            RaceWorld.collisionFlags |= 128;
        }
    }

    /**
     * Runs the same tests as the first four in markHits but returns at the first hit: 1 for front
     * or 2 for back against (bx0, by0), 3 or 4 against (bx1, by1), and 0 when nothing touches.
     * Every call also clears pathState.
     */
    public final byte probeCollision(int bx0, int by0, int bx1, int by1, int extraRadius)
    {
        int threshold;
        int dxFront;
        int dyFront;
        int distFront;
        int dxBack;
        int dyBack;
        int distBack;

        threshold = extraRadius + FrameSource.kindSizes[kind << 1] * FrameSource.kindSizes[kind << 1];
        pathState = 0;

        dxFront = (x + offsetX - bx0) >> 8;
        dyFront = (y + offsetY - by0) >> 7;
        distFront = (dxFront * dxFront + dyFront * dyFront);
        if (distFront < threshold)
        {
            return 1;
        }

        dxBack = (x - offsetX - bx0) >> 8;
        dyBack = (y - offsetY - by0) >> 7;
        distBack = (dxBack * dxBack + dyBack * dyBack);
        if (distBack < threshold)
        {
            return 2;
        }

        dxFront = (x + offsetX - bx1) >> 8;
        dyFront = (y + offsetY - by1) >> 7;
        distFront = (dxFront * dxFront + dyFront * dyFront);
        if (distFront < threshold)
        {
            return 3;
        }

        dxBack = (x - offsetX - bx1) >> 8;
        dyBack = (y - offsetY - by1) >> 7;
        distBack = (dxBack * dxBack + dyBack * dyBack);
        if (distBack < threshold)
        {
            return 4;
        }
        return 0;
    }

    /**
     * Takes the offset from the enemy to the current target and returns the overshoot past that
     * target, or 0. While the target is still ahead, the dot product with the node's direction
     * keeps the sign stored in state[6]. Once the signs differ or the product is zero, the node's
     * links on the matching side are scanned: a type 3 link passes its argument as a direction to
     * findRouteStep, a type 0 link names the next node in the same tile, and types 1 and 2 are
     * skipped. With state[6] = 20 and a projection of -5, the product is -100; if no link fits, 5
     * is returned.
     */
    private int scanRoute(int dx, int dy)
    {
        int retorno = 0;
        int projection;
        byte linkCount;

        projection = (FrameSource.directionVectors[state[3] << 1] * dx + FrameSource.directionVectors[(state[3] << 1) + 1] * dy) >> 14;
        // The current node has been passed: look for the next one
        if (projection * state[6] <= 0)
        {
            retorno = projection;
            if (projection < 0)
            {
                retorno = -projection;
            }

            // The low five bits of the node's fifth byte count its links. Each link is two bytes
            // starting at offset 5: a flag byte with the side in bit 2 and the type in bits 0..1,
            // followed by its argument.
            linkCount = (byte)(RaceWorld.trackData[state[1] + 4] & 31);
            int side = 0;
            // A negative projection at the last route update selects the links whose side bit is
            // 1.
            if (state[6] < 0)
            {
                side = 1;
            }

            for (int link = 0; link < linkCount; link++)
            {
                if ((RaceWorld.trackData[state[1] + 5 + (link << 1)] >> 2 & 1) != side)
                {
                    continue;
                }

                if ((RaceWorld.trackData[state[1] + 5 + (link << 1)] & 3) == 3)
                {
                    if (findRouteStep(RaceWorld.trackData[state[1] + 5 + (link << 1) + 1]) != 0)
                    {
                        // updateRoute reloads the target and projection sign for the tile and node
                        // that findRouteStep selected.
                        updateRoute();
                        return 0;
                    }
                    continue;
                }

                if ((RaceWorld.trackData[state[1] + 5 + (link << 1)] & 3) != 0)
                {
                    continue;
                }

                state[2] = (byte)(RaceWorld.trackData[state[1] + 5 + (link << 1)] & 3);
                state[0] = RaceWorld.trackData[state[1] + 5 + (link << 1) + 1];
                updateRoute();
                retorno = 0;
                break;
            }
        }
        return retorno;
    }

    public final void reset()
    {
        dataOffset = 0;
    }

    /**
     * Moves one tile in the given direction (0 right, 1 left, 2 up, 3 down) and searches that
     * tile's nodes for a type 3 link whose argument is the side just crossed. The first such node
     * lying under 10 pixels from the line through the current target along the current direction
     * becomes the new tile and node, and 1 is returned. Otherwise state is left untouched and 0 is
     * returned. A direction outside 0..3 keeps the same tile, with entry side 1.
     */
    private byte findRouteStep(int direction)
    {
        int entrySide = 1;
        int tileX = state[7];
        int tileY = state[8];
        // Step into the neighbouring tile and note which side it is entered from
        if (direction == 0)
        {
            tileX++;
        }
        else if (direction == 1)
        {
            tileX--;
            entrySide = 0;
        }
        else if (direction == 2)
        {
            tileY--;
            entrySide = 3;
        }
        else if (direction == 3)
        {
            tileY++;
            entrySide = 2;
        }
        // The map is 15 columns by 30 rows, and the modulo wraps column 15 back to 0. Bit 7 of a
        // map byte is masked off before the value is used as a tile id.
        int tile = RaceWorld.tileMap[tileY % 30 * 15 + tileX % 15] & 0x7f;
        short tileOffset = RaceWorld.cellDataOffsets[tile];
        // Skips a leading count byte and that many 7-byte entries to reach the node count. Each
        // node then takes 5 bytes plus 2 per link, which matches the advance at the end of the
        // loop.
        int pos = tileOffset + (RaceWorld.trackData[tileOffset] * 7 + 1);
        byte nodeCount = RaceWorld.trackData[pos++];
        for (int node = 0; node < nodeCount; node++)
        {
            int linkCount = RaceWorld.trackData[pos + 4] & 31;
            for (int link = 0; link < linkCount; link++)
            {
                if ((RaceWorld.trackData[pos + 5 + (link << 1)] & 3) == 3
                    && RaceWorld.trackData[pos + 5 + (link << 1) + 1] == entrySide)
                {
                    // Node coordinates are big-endian 16-bit values local to the tile; the low
                    // byte is masked to stop sign extension.
                    int nodeX = RaceWorld.trackData[pos] << 8 | RaceWorld.trackData[pos + 1] & 255;
                    int nodeY = RaceWorld.trackData[pos + 2] << 8 | RaceWorld.trackData[pos + 3] & 255;
                    int dx = (state[4] - ((tileX * 768 + nodeX) << 8)) >> 8;
                    int dy = (state[5] - ((tileY * 384 + nodeY) << 8)) >> 7;

                    // Cross product of the offset with the direction vector: the perpendicular
                    // distance, in pixels with y doubled, from the node to the current route line.
                    int distance = (FrameSource.directionVectors[state[3] << 1] * dy - FrameSource.directionVectors[(state[3] << 1) + 1] * dx) >> 14;

                    if (distance < 0)
                    {
                        distance = -distance;
                    }

                    if (distance < 10)
                    {
                        state[7] = tileX;
                        state[8] = tileY;
                        state[0] = (byte)node;
                        return 1;
                    }
                }
            }
            pos += linkCount * 2 + 5;
        }
        return 0;
    }

    /**
     * Resolves the current tile and node (state[7], state[8], state[0]) into the node's record
     * offset, its world target, its direction, and the sign of the enemy's position along that
     * direction, which scanRoute later compares against. A local node x of 100 in column 2 becomes
     * (2 * 768 + 100) << 8 = 1636 << 8.
     */
    private void updateRoute()
    {
        int i = RaceWorld.tileMap[state[8] % 30 * 15 + state[7] % 15] & 0x7f;

        // bucar posicion y angulo optimo en el mapa de colision
        state[1] = RaceWorld.findTileEntry(i, state[0]);

        state[4] = RaceWorld.trackData[state[1]] << 8 | RaceWorld.trackData[state[1] + 1] & 255;
        state[5] = RaceWorld.trackData[state[1] + 2] << 8 | RaceWorld.trackData[state[1] + 3] & 255;
        state[4] = ((state[7] * 768 + state[4])) << 8;
        state[5] = ((state[8] * 384 + state[5])) << 8;

        // Bits 5..6 of the node's fifth byte select one of four direction vectors.
        state[3] = (byte)(RaceWorld.trackData[state[1] + 4] >> 5 & 3);
        int dx = ((state[4] - x)) >> 8;
        int dy = ((state[5] - y)) >> 7;

        state[6] = (FrameSource.directionVectors[state[3] << 1] * dx + FrameSource.directionVectors[(state[3] << 1) + 1] * dy) >> 14;
    }

    /**
     * Undoes the most recent step of move, because move saves prevX and prevY just before it
     * steps.
     */
    public final void restorePosition()
    {
        x = prevX;
        y = prevY;
    }

    /**
     * Runs one tick of motion. A live enemy refreshes its frame and steps along angleIndex unless
     * pathState is 1 or it is stopped. It then checks the route: an overshoot from scanRoute pulls
     * it back by that distance and stops it; otherwise a tile of type 5 or 6 under its pixel
     * position stops it.
     */
    public final void move()
    {
        // A hit enemy spins and slides away
        if (dyingTimer != ~0)
        {
            // Adding three heading steps per tick raises heading / 3 by one on each call, so the
            // sprite cycles through all four rows while the slide direction stays fixed.
            heading += 3;
            if (heading >= 12)
            {
                heading -= 12;
            }
            updateSprite();
            // The slide uses a fixed speed of 11520, twice the highest maxSpeed of 5760.
            x += (11520 * RaceWorld.sinCosTable[angleIndex << 1]) >> 14;
            y -= (11520 * RaceWorld.sinCosTable[(angleIndex << 1) + 1]) >> 15;
            return;
        }
        updateSprite();

        if (pathState != 1)
        {
            if (!(this.stopped == 1))
            {
                prevX = x;
                prevY = y;
                x += (speed * RaceWorld.sinCosTable[angleIndex << 1]) >> 14;
                y -= (speed * RaceWorld.sinCosTable[(angleIndex << 1) + 1]) >> 15;

                updateSpeed();
            }
        }

        int dx = ((state[4] - x)) >> 8;
        int dy = ((state[5] - y)) >> 7;

        short dirY = RaceWorld.sinCosTable[(angleIndex << 1) + 1];
        short dirX = RaceWorld.sinCosTable[angleIndex << 1];

        // (dirY, dirX) is perpendicular to the travel vector (dirX, -dirY) used when stepping, so
        // along is the target's sideways offset. Padding it by 37 away from zero places aheadX,
        // aheadY slightly beyond that offset, on the target's side of the enemy.
        int along = ((dirY * dx + dirX * dy) >> 14);
        if (along < 0)
        {
            along -= 37;
        }
        else
        {
            along += 37;
        }

        aheadX = ((along * dirY) >> 6) + x;
        aheadY = ((along * dirX) >> 7) + y;

        // A nonzero result is the overshoot in pixels. The pull-back runs opposite to the step,
        // and the shifts of 6 and 7 turn it back into fixed point.
        along = scanRoute(dx, dy);
        if (along != 0)
        {
            stopped = 1;
            x -= (along * RaceWorld.sinCosTable[angleIndex << 1]) >> 6;
            y += (along * RaceWorld.sinCosTable[(angleIndex << 1) + 1]) >> 7;
            // Saving the pulled-back position means a later restorePosition keeps it.
            prevX = x;
            prevY = y;
        }
        else
        {
            byte tipo = RaceWorld.tileAt(x >> 8, y >> 8);
            if (tipo == 5 || tipo == 6)
            {
                stopped = 1;
                prevX = x;
                prevY = y;
            }
        }
    }

    /**
     * Blits the current frame at the enemy's pixel position relative to the view, shifted by the
     * frame anchor and the fixed screen offsets of 4 and 40. A mirrored frame measures the anchor
     * from the opposite edge: a width of 20 with anchor 5 gives 20 - 1 - 5 = 14.
     */
    public final void draw()
    {
        if (lastFrame != frameIndex)
        {
            lastFrame = frameIndex;
        }
        int anchorX = frameAnchors[frameIndex << 1];
        if (mirror != 0)
        {
            anchorX = frameWidths[frameIndex << 1] - 1 - anchorX;
        }
        RaceWorld.directPainter.drawImage(RaceWorld.vehicleSprites.images[frameIndex], (x >> 8) - RaceWorld.viewX - anchorX + 4, (y >> 8) - RaceWorld.viewY
            - FrameSource.frameAnchors[(frameIndex << 1) + 1] + 40, 0, mirror);
    }

    /**
     * Returns the signed distance of (x1, y1) from the enemy along the travel vector for angle,
     * the same vector move steps along. The result is positive ahead and negative behind, in
     * pixels with y doubled.
     */
    public final int sideOf(int x1, int y1, int angle)
    {
        int dx = (x1 - x) >> 8;
        int dy = (y1 - y) >> 7;
        int someValue = (RaceWorld.sinCosTable[angle << 1] * dx + -RaceWorld.sinCosTable[(angle << 1) + 1] * dy) >> 14;
        return someValue;
    }

}
