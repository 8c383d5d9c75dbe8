/*
 * Simulates one vehicle on a block-tiled track: it steers toward gate headings, moves in fixed
 * point, reacts to walls and rivals, jumps, and draws itself with a shadow, skid marks and dust.
 * Each call to update turns the heading toward targetHeading, moves along it with any surface and
 * hit shoves, applies the acceleration and clamps speed, while checkGates, updateZone,
 * checkEnemies, the turn and brake inputs and draw are public and left to the caller. Route
 * knowledge lives in slots, up to four gate records read from RaceWorld.trackData, each holding a
 * world position and the sign of the racer's offset from the gate line when it was stored.
 * scanSlot spots a crossing by a flip of that sign and then rebuilds slots from the crossed gate's
 * exits. Positions carry 8 fraction bits, y distances are taken with one shift less and velY is
 * halved when applied, so the y axis runs at half scale; much state is shared with RaceWorld's
 * static tables and flags.
 */
package mini;

public final class Racer implements FrameSource {
   /**
    * 1 once spawn or placeAt has set the racer up, 0 again after despawn.
    */
   public byte active = 0;
   /**
    * Counts updates spent braking, from 1 on the first brake call up to 20; update turns it into a
    * deceleration of 100 + slideTime * 10, so 110 at first and 300 at the cap.
    */
   public byte slideTime;
   public byte braking;
   public byte spinState;
   /**
    * Driving mode: 0 plain, 1 set by turnLeft and 2 by turnRight when committing to a side row, 3
    * while turning around, 4 and 5 the left and right tilts, 6 airborne. The inputs refuse most
    * changes in 3 and 6.
    */
   public byte state;
   /**
    * World position with 8 fraction bits; draw shifts by 8 to get pixels, while distance tests
    * shift y by only 7, so vertical pixels count double.
    */
   public int posX;
   public int posY;
   /**
    * Tilt added to heading while moving: +12 in state 4, -12 in state 5, a sixteenth of the
    * 192-step circle.
    */
   public int angleOffset;
   /**
    * One of 12 facing steps, normally (heading + 8) / 16; row index into the frame tables.
    */
   public byte phase;
   public int mirror;
   /**
    * Body sprite index chosen by updateSprite; mirror is its flip flag.
    */
   public byte frame;
   /**
    * Frame whose overlay was last unpacked into buffer; reset sets 31 so the first draw of any
    * other frame unpacks.
    */
   public byte lastFrame;
   /**
    * Height above ground in the same fixed point as posY; draw lifts the body by altitude >> 8
    * pixels but not the shadow.
    */
   public int altitude;
   /**
    * Direction of travel in 0..191; updateSteering wraps it into that range.
    */
   public int heading;
   public int targetHeading;
   /**
    * On update's normal path kept within 1920..5760 for kind 0; rivals use a range widened by
    * RaceWorld settings.
    */
   public int speed;
   /**
    * Displacement for this update, rebuilt from zero in move; velY is applied halved.
    */
   public int velX;
   public int velY;
   /**
    * Set by checkEnemies and consumed by the next move as a sideways shove of 2880 in the
    * direction chosen by hit.
    */
   public byte hitFlag;
   /**
    * World point derived by updateTarget from the current gate.
    */
   public int aimX;
   public int aimY;
   /**
    * Copy of the gate last crossed, or of the start or spawn gate, in the same ten-field layout as
    * a row of slots.
    */
   public int[] current = new int[10];
   /**
    * Rows 0..count-1 are gate records: [0] entry number in its block, [1] offset of that entry in
    * trackData, [2] kind (-1 not selectable, 0 straight-on, 2 matched by turnLeft, 1 by
    * turnRight), [3] gate direction, [4]/[5] world position, [6] signed offset from the gate line
    * when stored, [7]/[8] block coordinates, [9] 1 for the gate just passed.
    */
   public int[][] slots = new int[4][10];
   public int sideDist;
   public int lastSideDist;
   /**
    * Absolute offset from the line of the gate just passed, refreshed by scanSlot; classifyThreat
    * compares it with a speed-dependent limit.
    */
   public int distance;
   /**
    * Last tile value 1..4 found by updateZone, 0 for none; minus one it indexes surfaceAngles and
    * surfaceSkids.
    */
   public byte surface;
   public byte[] tiles = new byte[5];
   /**
    * Tile value 5 or 6 under the racer, else 0; lastZone keeps the previous value so updateZone
    * can detect an edge.
    */
   public byte zone;
   public byte lastZone;
   /**
    * Pixels of the item overlay, allocated by placeAt and refilled by draw when the frame changes.
    */
   public short[] buffer = null;
   /**
    * Bounces left after landing; updateZone sets 1 on a jump.
    */
   public byte jumps;
   /**
    * Nonzero blocks committing to a side row and turnAround; checkGates clears it on a crossing,
    * reset and engageNearest set it to 1.
    */
   public byte turnLocked;
   /**
    * Added to the steering rate in setHeading; classifyThreat sets it to distance * 4 / limit and
    * engageNearest adds 4.
    */
   public int heat;
   public byte hit;
   public byte side;
   /**
    * placeAt starts the player at 1000; crash damage lowers it, and below 400 a different banner
    * is chosen.
    */
   public short health;
   /**
    * Row the racer is heading for, or -1 from a crossing until a new one is chosen.
    */
   public int targetIndex;
   /**
    * Rows of slots in use, at most 4.
    */
   public byte count;
   /**
    * Flip flag for the shadow: the frame table's mirror value XOR the shadow table's own flag.
    */
   public int tint;
   public byte spriteIndex;
   /**
    * Four dust particles: [0] animation frame 0..5 or -1 when free, [1]/[2] position, [3]/[4]
    * velocity.
    */
   public int[][] puffs;
   public byte puffTimer;
   public byte puffActive;
   /**
    * Skid marks in the same layout as puffs.
    */
   public int[][] skids;
   public byte skidTimer;
   /**
    * 0 for none; 1 to 4 choose where marks spawn and which layer they draw on; skidTimer ends the
    * effect when it counts down to 0.
    */
   public byte skidType;
   /**
    * Signed heading change per update while turning; setHeading picks its size and sign.
    */
   public byte steer;
   /**
    * Vertical speed in altitude units per update; gravity removes 384 on each airborne update.
    */
   public int vertVel;
   /**
    * -1 for normal steering; any other value makes updateSteering cycle phase instead.
    */
   public byte lockState;
   /**
    * Turn state remembered by the turns, engageNearest and turnAround; -1 after reset.
    */
   public byte nextState;
   /**
    * 0 for the racer set up by placeAt, 3 for one set up by spawn; also selects the bodySizes
    * pair.
    */
   public byte kind;
   /**
    * Speed change applied at the end of update and then cleared; move may overwrite the value set
    * from braking.
    */
   public int accel;
   /**
    * Updates left after engageNearest during which a wall contact shoves sideways instead of
    * snapping to a gate again.
    */
   public byte recoil;
   /**
    * Offset from the centre to the front point along the heading, from the second bodySizes value
    * of this kind; the rear point is the centre minus it.
    */
   public int extentX;
   public int extentY;

   /**
    * Appends the gate held in current as an unselectable row flagged as the one just passed, its
    * offset sign taken from the racer's present position, and restarts distance from that offset.
    * It writes row count, so count must be below 4.
    */
   private void addCurrentSlot() {
      this.slots[this.count][9] = 1;
      this.slots[this.count][7] = this.current[7];
      this.slots[this.count][8] = this.current[8];
      this.slots[this.count][2] = -1;
      this.slots[this.count][0] = this.current[0];
      this.computeSlotPos(this.current[7], this.current[8]);
      this.distance = this.slots[this.count][6];
      if (this.distance < 0) {
         this.distance = -this.distance;
      }

      // computeSlotPos fills row count, so count may rise only after it has run.
      this.count++;
   }

   /**
    * Ignored while airborne; the first call of a press starts slideTime at 1, and update keeps the
    * count running while braking stays 1.
    */
   public final void brake() {
      if (this.state != 6) {
         if (this.braking == 0) {
            this.slideTime = 1;
         }

         this.braking = 1;
      }
   }

   /**
    * Picks body frame and mirror from a RaceWorld frame table by phase and column: the player uses
    * column 2, or 0 when steer is negative, and on a zone tile at phases 0, 3, 6 or 9 column 4 for
    * zone 5 and 6 for zone 6. The player also gets a shadow sprite and tint derived from that
    * frame.
    */
   public final void updateSprite() {
      if (this.kind == 0) {
         byte column = 2;
         if (this.steer < 0) {
            column = 0;
         }

         if (this.zone != 0 && this.phase % 3 == 0) {
            column = (byte)(4 + (this.zone - 5) * 2);
         }

         // While rising the body keeps its last frame; the shadow is still updated.
         if (this.vertVel <= 0) {
            this.frame = (byte)RaceWorld.playerFrames[this.phase][column];
            this.mirror = RaceWorld.playerFrames[this.phase][column + 1];
         }

         this.spriteIndex = (byte)RaceWorld.shadowFrames[RaceWorld.playerFrames[this.phase][column]][0];
         this.tint = RaceWorld.playerFrames[this.phase][column + 1] ^ RaceWorld.shadowFrames[RaceWorld.playerFrames[this.phase][column]][1];
      } else if (this.kind == 3) {
         byte column = 0;
         if (this.zone != 0 && this.phase % 3 == 0) {
            column = (byte)(2 + (this.zone - 5) * 2);
         }

         this.frame = (byte)RaceWorld.enemyFrames[this.phase][column];
         this.mirror = RaceWorld.enemyFrames[this.phase][column + 1];
      }
   }

   /**
    * Stops braking and returns a tilt (states 4 and 5) to 0; committed turns, turnaround and
    * flight keep their state.
    */
   public final void releaseKeys() {
      this.braking = 0;
      if (this.state != 2 && this.state != 1 && this.state != 3 && this.state != 6) {
         this.state = 0;
      }
   }

   /**
    * Ballistic flight while airborne. At speed 5760 a jump starts at vertVel 1536 and altitude
    * runs 1536, 2688, 3456, 3840, 3840, 3456, 2688, 1536, 0, landing on the ninth update after
    * peaking 15 pixels up.
    */
   private void updateAltitude() {
      if (this.state == 6) {
         this.altitude += this.vertVel;
         this.vertVel -= 384;
         if (this.altitude <= 0) {
            this.altitude = 0;
            if (this.jumps == 0) {
               this.vertVel = 0;
               this.state = 0;
            } else {
               // A bounce relaunches at half the jump's launch for the same speed, 768 at 5760;
               // above 192, speeds over about 1440, it also starts landing skid marks.
               this.jumps--;
               this.vertVel = this.speed * 768 / 5760;
               if (this.vertVel > 192) {
                  this.skidType = 4;
                  this.skidTimer = 7;
               }
            }
         }
      }
   }

   /**
    * hit becomes 1 when the point lies on the racer's negative side, measured across its heading.
    */
   public final void checkAhead(int x, int y) {
      // The result picks the direction of the sideways shove move applies when hitFlag is set.
      this.hit = 0;
      if (this.sideDot(x, y, this.heading) < 0) {
         this.hit = 1;
      }
   }

   /**
    * side is -1 with no target, else 1 or 0 by the sign of the target's side offset; sideDist
    * holds the absolute value and lastSideDist the signed one.
    */
   public void updateSide() {
      this.side = -1;
      if (this.targetIndex != -1) {
         // With no rows the target index means nothing, so side stays -1.
         if (this.count != 0) {
            this.side = 1;
            // Measured against targetHeading, the heading being steered toward, not the current
            // one.
            this.sideDist = this.sideDot(this.slots[this.targetIndex][4], this.slots[this.targetIndex][5], this.targetHeading);
            this.lastSideDist = this.sideDist;
            if (this.sideDist < 0) {
               this.sideDist = -this.sideDist;
               this.side = 0;
            }
         }
      }
   }

   /**
    * Builds this update's displacement from scratch: tilted heading, a push and possible wall
    * reaction from the surface tile, a pending hit shove, forward motion and the zone slide. It
    * then applies it and refreshes side, aim and altitude in that order, so all three see the new
    * position.
    */
   private void move() {
      this.velX = 0;
      this.velY = 0;
      // heading is within 0..191 and the tilt is at most 12, so one wrap suffices.
      int angle = this.heading + this.angleOffset;
      if (angle >= 192) {
         angle -= 192;
      } else if (angle < 0) {
         angle += 192;
      }

      if (this.surface != 0) {
         // surfaceAngles is in phase steps; times 16 turns it into a heading.
         int angleIndex = FrameSource.surfaceAngles[this.surface - 1] * 16;
         int slope = RaceWorld.wrapDistance(angle, angleIndex);
         // Push scales with wrapDistance between travel and surface direction: slope 48 at speed
         // 3840 gives 1920.
         int push = this.speed * slope / 96;
         this.velX += push * RaceWorld.sinCos[angleIndex << 1] >> 14;
         this.velY -= push * RaceWorld.sinCos[(angleIndex << 1) + 1] >> 14;
         // A wide angle counts as a wall hit: during recoil a sideways shove of 960 uses direction
         // 1 - side (side 1 gives 0, side 0 gives 1, side -1 gives 2); otherwise engageNearest
         // snaps the heading to the nearest gate.
         if (slope > 64) {
            if (this.recoil != 0) {
               this.applyLateral(960, (byte)(1 - this.side), angle);
            } else {
               this.engageNearest();
            }

            // Player damage needs flashCountdown at -1 and sets it to 0, so further wall contacts
            // do no damage here until it is -1 again; checkEnemies' crash sound waits on the same
            // value.
            if (this.kind == 0 && RaceWorld.flashCountdown == -1 && this.state != 6 && RaceWorld.heldItem != 1) {
               if (this.health < 400) {
                  RaceWorld.instance.showBanner((byte)1, false);
               } else {
                  RaceWorld.instance.showBanner((byte)0, false);
               }

               // Damage grows with speed: 20 at 1920, 80 at 3840, 140 at 5760.
               this.health -= 20 + 120 * (this.speed - 1920) / 3840;
               RaceWorld.flashCountdown = 0;
               RaceWorld.playSound(RaceWorld.sfxCrash);
            }
         }

         if (this.state != 6) {
            // phase / 3 groups the 12 facings into four for the surface skid table; no marks start
            // while airborne.
            byte group = (byte)(this.phase / 3);
            this.skidType = FrameSource.surfaceSkids[group][this.surface - 1];
            if (this.skidType != 0) {
               this.skidTimer = 7;
            }
         }

         // Fast racers also brake in proportion to the angle: slope 96 gives -1920.
         if (this.speed > 1920) {
            this.accel = -(1920 * slope / 96);
         }
      }

      if (this.hitFlag != 0) {
         this.applyLateral(2880, this.hit, angle);
         // A hit cancels any speed gain this update; braking still applies.
         if (this.accel > 0) {
            this.accel = 0;
         }

         this.hitFlag = 0;
      }

      // Forward motion along the even sinCos entry for x and the negated odd entry for y, scaled
      // by 1/16384; frontDot and backOff use the same direction.
      this.velX += this.speed * RaceWorld.sinCos[angle << 1] >> 14;
      this.velY -= this.speed * RaceWorld.sinCos[(angle << 1) + 1] >> 14;
      // On a zone tile at phases 0, 3, 6 or 9, y slides by about 0.62 of speed (2521/4096), toward
      // smaller y at phases 6 and 9 and larger y at 0 and 3.
      if (this.zone != 0 && this.phase % 3 == 0) {
         if (this.phase / 6 != 0) {
            this.velY -= this.speed * 2521 >> 12;
         } else {
            this.velY += this.speed * 2521 >> 12;
         }
      }

      this.posX += this.velX;
      // Only half the y step is applied, keeping y at half scale.
      this.posY += this.velY >> 1;
      this.updateSide();
      this.updateTarget();
      this.updateAltitude();
   }

   /**
    * Projects the vector to the current gate onto the axis sideDot measures (odd entry for x, even
    * for y), pushes it 37 further from zero and converts back to a world point. A projection of 10
    * becomes 47; one of -5 becomes -42.
    */
   private void updateTarget() {
      int dx = this.current[4] - this.posX >> 8;
      int dy = this.current[5] - this.posY >> 7;
      int axisX = RaceWorld.sinCos[(this.heading << 1) + 1];
      int axisY = RaceWorld.sinCos[this.heading << 1];
      int along = axisX * dx + axisY * dy >> 14;
      if (along < 0) {
         along -= 37;
      } else {
         along += 37;
      }

      // Shifting by 6 rather than 14 leaves the product with 8 fraction bits; y uses 7 to restore
      // half scale.
      this.aimX = along * axisX >> 6;
      this.aimX += this.posX;
      this.aimY = along * axisY >> 7;
      this.aimY += this.posY;
   }

   private void updateTilt() {
      this.angleOffset = 0;
      // Only the tilt states change the angle; all others, committed turns and flight included,
      // get 0.
      if (this.state == 4 || this.state == 5) {
         if (this.state == 4) {
            this.angleOffset = 12;
            return;
         }

         if (this.state == 5) {
            this.angleOffset = -12;
         }
      }
   }

   /**
    * Tests this racer's front and rear points (centre plus and minus the extents) against two
    * world points: 1 front and first, 2 rear and first, 3 front and second, 4 rear and second, 0
    * for none, the first match winning. The threshold is radiusSq plus this kind's squared body
    * size, compared with squared pixel distances where y counts double.
    */
   public final byte hitTest(int x1, int y1, int x2, int y2, int radiusSq) {
      int limit = radiusSq + FrameSource.bodySizes[this.kind << 1] * FrameSource.bodySizes[this.kind << 1];
      int dx = this.posX + this.extentX - x1 >> 8;
      int dy = this.posY + this.extentY - y1 >> 7;
      int distSq = dx * dx + dy * dy;
      if (distSq < limit) {
         return 1;
      } else {
         dx = this.posX - this.extentX - x1 >> 8;
         dy = this.posY - this.extentY - y1 >> 7;
         distSq = dx * dx + dy * dy;
         if (distSq < limit) {
            return 2;
         } else {
            dx = this.posX + this.extentX - x2 >> 8;
            dy = this.posY + this.extentY - y2 >> 7;
            distSq = dx * dx + dy * dy;
            if (distSq < limit) {
               return 3;
            } else {
               dx = this.posX - this.extentX - x2 >> 8;
               dy = this.posY - this.extentY - y2 >> 7;
               distSq = dx * dx + dy * dy;
               return (byte)(distSq < limit ? 4 : 0);
            }
         }
      }
   }

   /**
    * Stops at the first gate crossed; turnLocked goes to 0 so a pass or hop can be asked for again.
    */
   public final byte checkGates() {
      byte result = 0;

      for (int slot = 0; slot < this.count; slot++) {
         // scanSlot rebuilds slots and count on a crossing, so the loop must stop there; later
         // indexes no longer describe the old rows.
         result = (byte)(result | this.scanSlot(slot));
         if (result != 0) {
            this.turnLocked = 0;
            break;
         }
      }

      return result;
   }

   /**
    * Checks one stored gate against the present position. On a crossing it makes that gate
    * current, turns to face through it unless turning around, and rebuilds slots from the exits on
    * the side it came from: same-block exits become rows here, kind-3 exits pull entries from a
    * neighbouring block via loadSlots. Returns 0, 1 when crossed during a turnaround, or 2.
    */
   private byte scanSlot(int slot) {
      byte result = 0;
      int dx = this.slots[slot][4] - this.posX >> 8;
      int dy = this.slots[slot][5] - this.posY >> 7;
      // Signed pixel distance along the gate's normal, y counting double.
      int offset = FrameSource.gateNormals[this.slots[slot][3] << 1] * dx + FrameSource.gateNormals[(this.slots[slot][3] << 1) + 1] * dy >> 14;
      // Only the flagged row, the gate just passed, feeds distance.
      if (this.slots[slot][9] != 0) {
         this.distance = offset;
         if (this.distance < 0) {
            this.distance = -this.distance;
         }
      }

      // The sign flipped since the slot was stored: the gate has been crossed
      if (offset * this.slots[slot][6] < 0) {
         result = 1;
         if (this.state != 6 && this.state != 3) {
            this.state = 0;
         }

         // No target until a kind-0 exit, or a lone exit, is found below.
         this.targetIndex = -1;

         for (int k = 0; k < 10; k++) {
            this.current[k] = this.slots[slot][k];
         }

         if (this.state != 3) {
            byte newPhase = FrameSource.directionPhases[this.current[3]];
            // On the positive side the racer faces the gate's opposite way: phase 3 becomes 9,
            // phase 8 becomes 2.
            if (offset > 0) {
               newPhase += 6;
               if (newPhase >= 12) {
                  newPhase -= 12;
               }
            }

            this.setHeading(newPhase);
            result = 2;
         }

         // The low five bits of the entry's fifth byte count its exits; each exit follows as two
         // bytes: a flag byte with the side in bit 2 and the kind in bits 0..1, then an entry
         // number or a direction.
         byte exits = (byte)(RaceWorld.trackData[this.current[1] + 4] & 31);
         byte backSide = 0;
         // current[6] is the offset sign from before the crossing; only exits whose side bit
         // matches it are kept.
         if (this.current[6] < 0) {
            backSide = 1;
         }

         // Rows are rebuilt from 0; with the crossed gate appended, three exits fill all four
         // rows.
         this.count = 0;

         for (int k = 0; k < exits; k++) {
            if ((RaceWorld.trackData[this.current[1] + 5 + (k << 1)] >> 2 & 1) == backSide) {
               if ((RaceWorld.trackData[this.current[1] + 5 + (k << 1)] & 3) == 3) {
                  this.loadSlots(RaceWorld.trackData[this.current[1] + 5 + (k << 1) + 1]);
               } else {
                  this.slots[this.count][9] = 0;
                  this.slots[this.count][7] = this.current[7];
                  this.slots[this.count][8] = this.current[8];
                  this.slots[this.count][2] = (byte)(RaceWorld.trackData[this.current[1] + 5 + (k << 1)] & 3);
                  if (this.slots[this.count][2] == 0) {
                     this.targetIndex = this.count;
                  }

                  this.slots[this.count][0] = RaceWorld.trackData[this.current[1] + 5 + (k << 1) + 1];
                  this.computeSlotPos(this.current[7], this.current[8]);
                  this.count++;
               }
            }
         }

         // A single exit becomes the target even when it is a side exit.
         if (this.targetIndex == -1 && this.count == 1) {
            this.targetIndex = 0;
         }

         // The crossed gate goes last with flag 1, so later scans measure distance from it and
         // turnAround can head back through it.
         this.addCurrentSlot();
      }

      return result;
   }

   /**
    * Scans the first rivalCount entries of RaceWorld.bullets with a nonzero dataOffset for contact
    * with this racer's front and rear points; nothing happens while airborne. With item 2 the
    * player sets the rival's dyingTimer to 0 and its angleIndex to targetHeading and moves on; any
    * other contact pushes back, shoves, damages and slows this racer, then returns.
    */
   public final void checkEnemies(int rivalCount) {
      if (rivalCount != 0) {
         if (this.state != 6) {
            int frontX = this.posX + this.extentX;
            int frontY = this.posY + this.extentY;
            int rearX = this.posX - this.extentX;
            int rearY = this.posY - this.extentY;
            int radiusSq = FrameSource.bodySizes[this.kind << 1] * FrameSource.bodySizes[this.kind << 1];

            for (int k = 0; k < rivalCount; k++) {
               byte contact;
               if (RaceWorld.bullets[k].dataOffset != 0) {
                  contact = RaceWorld.bullets[k].probeCollision(frontX, frontY, rearX, rearY, radiusSq);
                  if (contact != 0) {
                     if (this.kind == 0 && RaceWorld.flashCountdown == -1 && RaceWorld.heldItem != 1) {
                        RaceWorld.playSound(RaceWorld.sfxCrash);
                        RaceWorld.flashCountdown = 0;
                     }

                     this.skidType = 4;
                     this.skidTimer = 7;
                     // Contacts 1 and 2 use skid type 3; 3 and 4 keep type 4.
                     if (contact == 1 || contact == 2) {
                        this.skidType = 3;
                     }

                     if (this.kind == 0 && RaceWorld.heldItem == 2) {
                        RaceWorld.bullets[k].dyingTimer = 0;
                        RaceWorld.bullets[k].angleIndex = this.targetHeading;
                        if (RaceWorld.randomBelow(10) < 2) {
                           RaceWorld.instance.showBanner((byte)(RaceWorld.randomBelow(1) + 18), false);
                        }

                        continue;
                     }

                     // Contacts 1 and 2 also undo one update of forward motion.
                     if (contact == 1 || contact == 2) {
                        this.backOff();
                     }

                     this.hitFlag = 1;
                     // Sets hit from the rival's ahead point, choosing the direction of the shove
                     // in the next move.
                     this.checkAhead(RaceWorld.bullets[k].aheadX, RaceWorld.bullets[k].aheadY);
                     int damage = 50;
                     // Sector 0 or 6 means wrapDistance falls in 0..15 or 96..111; with contact 1
                     // or 3 the rival is restored, slowed to 960, put in pathState 1, and damage
                     // rises to 110.
                     int sector = RaceWorld.wrapDistance(this.heading, RaceWorld.bullets[k].angleIndex) / 16;
                     if ((sector == 0 || sector == 6) && (contact == 1 || contact == 3)) {
                        RaceWorld.bullets[k].restorePosition();
                        RaceWorld.bullets[k].speed = 960;
                        RaceWorld.bullets[k].pathState = 1;
                        damage = 110;
                        if (this.kind == 0 && RaceWorld.heldItem != 1) {
                           if (this.health < 400) {
                              RaceWorld.instance.showBanner((byte)3, false);
                           } else {
                              RaceWorld.instance.showBanner((byte)2, false);
                           }
                        }
                     }

                     if (this.kind != 0 || this.kind == 0 && RaceWorld.heldItem != 1) {
                        // Damage lands only while flashCountdown is 0, as the player's crash above
                        // sets it, and scales with speed above 1920: 110 gives 110 at 5760, 55 at
                        // 3840, nothing at 1920.
                        if (RaceWorld.flashCountdown == 0) {
                           this.health = (short)(this.health - damage * (this.speed - 1920) / 3840);
                        }

                        if (this.health < 0) {
                           this.health = 0;
                        }
                     }

                     // Halved and capped: 5760 becomes 1920, while 3000 becomes 1500 and for the
                     // player the next update's clamp raises it to 1920.
                     this.speed >>= 1;
                     if (this.speed > 1920) {
                        this.speed = 1920;
                     }

                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Rates a side turn by the distance from the gate just passed against a limit that shrinks with
    * speed: 93 at 0, 87 at 1920, 75 at 5760. Returns 1 beyond the limit, 2 beyond 93, 0 otherwise
    * or with no unflagged kind-0 row; heat is set too, distance 50 at limit 87 giving 2.
    */
   private byte classifyThreat() {
      byte threat = 0;
      int limit = 75 + (18 - this.speed * 18 / 5760);
      this.heat = this.distance * 4 / limit;

      // Only the first unflagged kind-0 row counts.
      for (int k = 0; k < this.count; k++) {
         if (this.slots[k][2] == 0 && this.slots[k][9] == 0) {
            if (this.distance > limit) {
               threat = 1;
            }

            if (this.distance > 93) {
               threat = 2;
            }
            break;
         }
      }

      return threat;
   }

   /**
    * Returns effects and control state to defaults; spawn and placeAt set position, speed, heading
    * and slots around it.
    */
   private void reset() {
      this.lastFrame = 31;
      this.skids = new int[4][5];

      for (int k = 0; k < 4; k++) {
         // -1 marks a free particle row.
         this.skids[k][0] = -1;
      }

      this.skidType = 0;
      this.skidTimer = 0;
      this.puffs = new int[4][5];

      for (int k = 0; k < 4; k++) {
         this.puffs[k][0] = -1;
      }

      this.puffActive = 0;
      this.puffTimer = 0;
      this.vertVel = 0;
      this.accel = 0;
      this.altitude = 0;
      this.state = 0;
      this.braking = 0;
      this.nextState = -1;
      this.turnLocked = 1;
      this.recoil = 0;
      // spinState and lockState at -1 select normal driving in update and updateSteering.
      this.spinState = -1;
      this.lockState = -1;
   }

   public final void despawn() {
      this.active = 0;
   }

   /**
    * One simulation step. With spinState set the racer cycles its phase and drifts forward by a
    * fixed 11520, with no steering, collisions or speed clamp; otherwise it picks an acceleration,
    * steers, updates sprite, tilt, motion and effects, then applies the acceleration and clamps
    * speed.
    */
   public final void update() {
      if (this.spinState != -1) {
         this.phase++;
         if (this.phase >= 12) {
            this.phase -= 12;
         }

         this.zone = 0;
         this.updateSprite();
         this.posX += 11520 * RaceWorld.sinCos[this.heading << 1] >> 14;
         // >> 15 instead of 14 halves the y step, as move does with velY.
         this.posY -= 11520 * RaceWorld.sinCos[(this.heading << 1) + 1] >> 15;
      } else {
         if (this.recoil != 0) {
            this.recoil--;
         }

         if (this.braking == 1) {
            this.slideTime++;
            if (this.slideTime > 20) {
               this.slideTime = 20;
            }

            this.accel = -(100 + this.slideTime * 10);
         } else {
            // Without braking the racer gains 210 per update.
            this.accel = 210;
         }

         this.updateSteering();
         this.updateSprite();
         this.updateTilt();
         this.move();
         this.updateSkids();
         this.updatePuffs();
         // accel is applied after move, so the surface braking and hit cancel written there take
         // effect this update.
         this.speed += this.accel;
         this.accel = 0;
         // From placeAt's speed 0 the first update reaches 210 and is clamped to 1920.
         short minSpeed = 1920;
         if (this.kind == 3) {
            minSpeed = (short)(1920 - RaceWorld.minSpeedDrop);
         }

         short maxSpeed = 5760;
         if (this.kind == 3) {
            maxSpeed = (short)(5760 + RaceWorld.maxSpeedBonus);
         }

         if (this.speed < minSpeed) {
            this.speed = minSpeed;
         } else if (this.speed > maxSpeed) {
            this.speed = maxSpeed;
         }
      }
   }

   /**
    * Advances the four dust particles while puffActive is set. A nonzero puffTimer counts down and
    * at 0 ends the effect, freeing every particle; with puffTimer at 0 the particles keep cycling.
    */
   private void updatePuffs() {
      if (this.puffActive == 0) {
         return;
      }

      if (this.puffTimer != 0) {
         this.puffTimer--;
         if (this.puffTimer == 0) {
            this.puffActive = 0;

            for (int k = 0; k < 4; k++) {
               this.puffs[k][0] = -1;
            }

            return;
         }
      }

      // At most one new puff is emitted per update
      boolean spawned = false;

      for (int k = 0; k < 4; k++) {
         if (this.puffs[k][0] == -1) {
            if (!spawned) {
               this.puffs[k][0] = RaceWorld.randomBelow(2);
               // A new puff starts 20 pixels behind the racer, y at half scale, with a quarter of
               // its velocity.
               this.puffs[k][1] = this.posX - (20 * RaceWorld.sinCos[this.heading << 1] >> 6);
               this.puffs[k][2] = this.posY + (20 * RaceWorld.sinCos[(this.heading << 1) + 1] >> 7);
               this.puffs[k][3] = this.velX >> 2;
               this.puffs[k][4] = this.velY >> 2;
               spawned = true;
            }
         } else {
            this.puffs[k][1] += this.puffs[k][3];
            // Particles move like the racer: x by the full step, y by half.
            this.puffs[k][2] += this.puffs[k][4] >> 1;
            this.puffs[k][0]++;
            // Six frames of life, then the row is free again.
            if (this.puffs[k][0] == 6) {
               this.puffs[k][0] = -1;
            }
         }
      }
   }

   /**
    * Same particle scheme as updatePuffs, for skid marks; every trigger in this class sets
    * skidTimer to 7, so marks spawn and move for six updates and are all freed on the seventh.
    */
   private void updateSkids() {
      if (this.skidType == 0) {
         return;
      }

      if (this.skidTimer != 0) {
         this.skidTimer--;
         if (this.skidTimer == 0) {
            this.skidType = 0;

            for (int k = 0; k < 4; k++) {
               this.skids[k][0] = -1;
            }

            return;
         }
      }

      // At most one new skid mark is emitted per update
      boolean spawned = false;

      for (int k = 0; k < 4; k++) {
         if (this.skids[k][0] == -1) {
            if (!spawned) {
               this.skids[k][0] = RaceWorld.randomBelow(2);
               // Base point 8 pixels behind; types 1 and 2 add 8 pixels to either side, type 3
               // adds 16 forward so the mark sits 8 ahead, type 4 stays behind.
               int offsetX = -(8 * RaceWorld.sinCos[this.heading << 1]) >> 6;
               int offsetY = 8 * RaceWorld.sinCos[(this.heading << 1) + 1] >> 6;
               if (this.skidType == 1) {
                  offsetX += -(8 * RaceWorld.sinCos[(this.heading << 1) + 1]) >> 6;
                  offsetY += -(8 * RaceWorld.sinCos[this.heading << 1]) >> 6;
               } else if (this.skidType == 2) {
                  offsetX += 8 * RaceWorld.sinCos[(this.heading << 1) + 1] >> 6;
                  offsetY += 8 * RaceWorld.sinCos[this.heading << 1] >> 6;
               } else if (this.skidType == 3) {
                  offsetX += 16 * RaceWorld.sinCos[this.heading << 1] >> 6;
                  offsetY += -(16 * RaceWorld.sinCos[(this.heading << 1) + 1]) >> 6;
               }

               this.skids[k][1] = this.posX + offsetX;
               // offsetY was built at full scale, so it is halved here.
               this.skids[k][2] = this.posY + (offsetY >> 1);
               this.skids[k][3] = this.velX >> 2;
               this.skids[k][4] = this.velY >> 2;
               spawned = true;
            }
         } else {
            this.skids[k][1] += this.skids[k][3];
            this.skids[k][2] += this.skids[k][4] >> 1;
            this.skids[k][0]++;
            if (this.skids[k][0] == 6) {
               this.skids[k][0] = -1;
            }
         }
      }
   }

   /**
    * Wall reaction: finds the row nearest the racer by squared pixel distance (y doubled), turns
    * to that gate's direction, flipped by half a turn when its normal offset is negative, commits
    * to it as a side turn and starts an 8-update recoil. With no rows nothing changes.
    */
   private void engageNearest() {
      // 2^29 - 1, so the first row wins unless its squared distance is even larger.
      int bestDist = 536870911;
      int bestOffset = 0;
      int best = -1;

      for (int k = 0; k < this.count; k++) {
         int dx = this.slots[k][4] - this.posX >> 8;
         int dy = this.slots[k][5] - this.posY >> 7;
         int distSq = dx * dx + dy * dy;
         if (distSq < bestDist) {
            bestDist = distSq;
            bestOffset = FrameSource.gateNormals[this.slots[k][3] << 1] * dx + FrameSource.gateNormals[(this.slots[k][3] << 1) + 1] * dy >> 14;
            best = k;
         }
      }

      if (best != -1) {
         byte newPhase = FrameSource.directionPhases[this.slots[best][3]];
         if (bestOffset < 0) {
            newPhase += 6;
            if (newPhase >= 12) {
               newPhase -= 12;
            }
         }

         this.setHeading(newPhase);
         this.targetIndex = best;
         // Follows the steer sign just chosen by setHeading: 1 for negative, 2 otherwise; an
         // airborne racer keeps state 6.
         this.nextState = 2;
         if (this.steer < 0) {
            this.nextState = 1;
         }

         if (this.state != 6) {
            this.state = this.nextState;
         }

         this.turnLocked = 1;
         // heat raises the steer rate of later setHeading calls.
         this.heat += 4;
         this.recoil = 8;
      }
   }

   /**
    * Draws back to front: the player's shadow at ground level, skid marks below the body, the body
    * lifted by altitude, the item overlay, skid marks above, then dust. Screen positions are world
    * pixels minus the view origin plus fixed offsets of 4 and 40.
    */
   public final void draw() {
      if (this.kind == 0) {
         RaceWorld.directPainter
            .drawPixels(
               RaceWorld.shadowSprites.pixelFrames[this.spriteIndex],
               true,
               0,
               FrameSource.shadowSizes[this.spriteIndex << 1],
               (this.posX >> 8) - RaceWorld.viewX - (FrameSource.shadowSizes[this.spriteIndex << 1] >> 1) + 4 + FrameSource.shadowOffsets[this.spriteIndex << 1],
               (this.posY >> 8) - RaceWorld.viewY - (FrameSource.shadowSizes[(this.spriteIndex << 1) + 1] >> 1) + 40 + FrameSource.shadowOffsets[(this.spriteIndex << 1) + 1],
               FrameSource.shadowSizes[this.spriteIndex << 1],
               FrameSource.shadowSizes[(this.spriteIndex << 1) + 1],
               this.tint,
               4444
            );
      }

      // -1 draws the skid marks below the body, 1 above it
      byte layer = FrameSource.skidLayers[this.phase];
      // Type 1 swaps the phase's layer; type 3 goes above, type 4 below.
      if (this.skidType == 1) {
         layer = (byte)(-layer);
      } else if (this.skidType == 3) {
         layer = 1;
      } else if (this.skidType == 4) {
         layer = -1;
      }

      if (layer == -1) {
         this.drawSkids();
      }

      byte shake = 0;
      // The player shakes while moving in raceStage 0, by whatever randomBelow(1) returns.
      if (this.speed != 0 && this.kind == 0 && RaceWorld.instance.raceStage == 0) {
         shake = (byte)RaceWorld.randomBelow(1);
      }

      // The overlay is unpacked only on a frame change, so buffer is reused while the frame stays.
      if (this.frame != this.lastFrame) {
         if (this.kind == 0 && RaceWorld.heldItem != -1 && FrameSource.overlayBases[RaceWorld.heldItem] != -1) {
            RaceWorld.carModSprites.unpackFrame(this.buffer, (short)((byte)(FrameSource.overlayBases[RaceWorld.heldItem] + this.frame)));
         }

         this.lastFrame = this.frame;
      }

      int anchorX = FrameSource.frameAnchors[this.frame << 1];
      // Mirrored sprites measure the anchor from the other edge: width 20 and anchor 6 become 13.
      if (this.mirror != 0) {
         anchorX = FrameSource.frameSizes[this.frame << 1] - 1 - anchorX;
      }

      RaceWorld.directPainter
         .drawImage(RaceWorld.vehicleSprites.images[this.frame], (this.posX >> 8) - RaceWorld.viewX - anchorX + 4, (this.posY >> 8) - (this.altitude >> 8) - RaceWorld.viewY - FrameSource.frameAnchors[(this.frame << 1) + 1] + 40 + shake, 0, this.mirror);
      // The overlay shows while itemTimer is nonzero, or on even nonzero itemBlink values.
      if (this.kind == 0 && RaceWorld.heldItem != -1 && FrameSource.overlayBases[RaceWorld.heldItem] != -1 && (RaceWorld.itemTimer != 0 || RaceWorld.itemBlink != 0 && RaceWorld.itemBlink % 2 == 0)) {
         byte overlayFrame = (byte)(FrameSource.overlayBases[RaceWorld.heldItem] + this.frame);
         int overlayX = FrameSource.frameAnchors[this.frame << 1] - (FrameSource.frameSizes[this.frame << 1] >> 1) + (FrameSource.overlaySizes[overlayFrame << 1] >> 1);
         int overlayY = FrameSource.frameAnchors[(this.frame << 1) + 1] - (FrameSource.frameSizes[(this.frame << 1) + 1] >> 1) + (FrameSource.overlaySizes[(overlayFrame << 1) + 1] >> 1);
         if (this.mirror != 0) {
            overlayX = FrameSource.overlaySizes[overlayFrame << 1] - 1 - overlayX;
         }

         RaceWorld.directPainter
            .drawPixels(
               this.buffer,
               true,
               0,
               FrameSource.overlaySizes[overlayFrame << 1],
               (this.posX >> 8) - RaceWorld.viewX - overlayX + 4,
               (this.posY >> 8) - (this.altitude >> 8) - RaceWorld.viewY - overlayY + 40 + shake,
               FrameSource.overlaySizes[overlayFrame << 1],
               FrameSource.overlaySizes[(overlayFrame << 1) + 1],
               this.mirror,
               4444
            );
      }

      if (layer == 1) {
         this.drawSkids();
      }

      this.drawPuffs();
   }

   /**
    * Each live puff unpacks frame effectFrames + 40 into the shared pixelBuffer and draws it
    * centred, 3 pixels higher; effectSizes[80] and [81] are the width and height pair of entry 40.
    */
   private void drawPuffs() {
      if (this.puffActive != 0) {
         for (int k = 0; k < 4; k++) {
            if (this.puffs[k][0] != -1) {
               RaceWorld.uiSprites.unpackFrame(RaceWorld.pixelBuffer, (short)((byte)(FrameSource.effectFrames[this.puffs[k][0]] + 40)));
               RaceWorld.directPainter
                  .drawPixels(
                     RaceWorld.pixelBuffer,
                     true,
                     0,
                     FrameSource.effectSizes[80],
                     (this.puffs[k][1] >> 8) - RaceWorld.viewX - (FrameSource.effectSizes[80] >> 1) + 4,
                     (this.puffs[k][2] >> 8) - RaceWorld.viewY - (FrameSource.effectSizes[81] >> 1) + 40 - 3,
                     FrameSource.effectSizes[80],
                     FrameSource.effectSizes[81],
                     0,
                     4444
                  );
            }
         }
      }
   }

   /**
    * As drawPuffs, with entry 9 and its size pair effectSizes[18] and [19], and no raise.
    */
   private void drawSkids() {
      if (this.skidType != 0) {
         for (int k = 0; k < 4; k++) {
            if (this.skids[k][0] != -1) {
               RaceWorld.uiSprites.unpackFrame(RaceWorld.pixelBuffer, (short)((byte)(FrameSource.effectFrames[this.skids[k][0]] + 9)));
               RaceWorld.directPainter
                  .drawPixels(
                     RaceWorld.pixelBuffer,
                     true,
                     0,
                     FrameSource.effectSizes[18],
                     (this.skids[k][1] >> 8) - RaceWorld.viewX - (FrameSource.effectSizes[18] >> 1) + 4,
                     (this.skids[k][2] >> 8) - RaceWorld.viewY - (FrameSource.effectSizes[19] >> 1) + 40,
                     FrameSource.effectSizes[18],
                     FrameSource.effectSizes[19],
                     0,
                     4444
                  );
            }
         }
      }
   }

   /**
    * Moves heading toward targetHeading by steer each update, snapping when the raw gap is smaller
    * than the step, then refreshes extents and phase; with lockState set it cycles phase instead.
    * The gap ignores wrap-around: heading 4, target 8, steer 6 snaps, while heading 184 with
    * target 8 keeps stepping across 0.
    */
   private void updateSteering() {
      if (this.lockState != -1) {
         this.phase++;
         if (this.phase >= 12) {
            this.phase -= 12;
         }
      } else {
         if (this.targetHeading != this.heading) {
            int diff = this.targetHeading - this.heading;
            if (diff < 0) {
               diff = -diff;
            }

            if (diff < (this.steer < 0 ? -this.steer : this.steer)) {
               this.heading = this.targetHeading;
            } else {
               this.heading += this.steer;
               if (this.heading >= 192) {
                  this.heading -= 192;
               } else if (this.heading < 0) {
                  this.heading += 192;
               }
            }

            // Extents are refreshed only while the heading is changing.
            this.extentX = FrameSource.bodySizes[(this.kind << 1) + 1] * RaceWorld.sinCos[this.heading << 1] >> 6;
            this.extentY = -(FrameSource.bodySizes[(this.kind << 1) + 1] * RaceWorld.sinCos[(this.heading << 1) + 1] >> 7);
            // Rounds to the nearest of 12 phases: heading 40 gives 3, heading 190 wraps to 6 and
            // gives 0.
            int rounded = this.heading + 8;
            if (rounded >= 192) {
               rounded -= 192;
            }

            this.phase = (byte)(rounded / 16);
            // A turnaround ends when the heading reaches its target.
            if (this.targetHeading == this.heading && this.state == 3) {
               this.state = 0;
            }
         }
      }
   }

   /**
    * Classifies an entry of the block being loaded against the current gate: the cross product of
    * the current gate's normal with the vector between the two gates gives 1 or 2 by its sign, and
    * 0 when its size is under 10 pixels. It reads the block from row count, so loadSlots sets [7]
    * and [8] first.
    */
   private byte checkSlotSide(int offset) {
      byte side = 1;
      // Each coordinate is a big-endian 16-bit value with a signed high byte.
      int localX = RaceWorld.trackData[offset] << 8 | RaceWorld.trackData[offset + 1] & 255;
      int localY = RaceWorld.trackData[offset + 2] << 8 | RaceWorld.trackData[offset + 3] & 255;
      int gateX = this.slots[this.count][7] * 768 + localX << 8;
      int dx = this.current[4] - gateX >> 8;
      int gateY = this.slots[this.count][8] * 384 + localY << 8;
      int dy = this.current[5] - gateY >> 7;
      int cross = FrameSource.gateNormals[this.current[3] << 1] * dy - FrameSource.gateNormals[(this.current[3] << 1) + 1] * dx >> 14;
      if (cross < 0) {
         side = 2;
         cross = -cross;
      }

      if (cross < 10) {
         side = 0;
      }

      return side;
   }

   /**
    * Sets up a rival at pixel position x, y from a track record: bits 3..7 of byte 2 give speed in
    * 31 steps up to 5760 (16 gives 2972), byte 0 gives entry and direction via setFromRecord.
    */
   public final void spawn(int x, int y, int record) {
      this.kind = 3;
      this.speed = (RaceWorld.trackData[record + 2] >> 3 & 31) * 5760 / 31;
      this.reset();
      this.posX = x << 8;
      this.posY = y << 8;
      this.count = 0;
      // Blocks are 768 by 384 pixels, as in computeSlotPos.
      this.slots[this.count][7] = x / 768;
      this.slots[this.count][8] = y / 384;
      this.setFromRecord(record);
      this.active = 1;
   }

   public final void placeAt(int blockX, int blockY) {
      this.kind = 0;
      this.buffer = new short[FrameSource.overlaySizes[24] * FrameSource.overlaySizes[25]];
      this.speed = 0;
      this.reset();
      // 5460 and 10920 are multiples of the map's 15 columns and 30 rows, so lookups with % 15 and
      // % 30 see the same cell, while the coordinates stay far from zero when loadSlots steps to a
      // lower block; Java's % keeps the sign of a negative value.
      this.current[7] = blockX + 5460;
      this.current[8] = blockY + 10920;
      this.loadStartState();
      this.active = 1;
      this.health = 1000;
   }

   /**
    * Unpacks a rival start record: bits 2..7 of the first byte are the entry number, bits 0..1 the
    * direction. That gate becomes row 0, the target, and is copied into current, with heading
    * aligned to its phase.
    */
   private void setFromRecord(int record) {
      this.slots[this.count][0] = RaceWorld.trackData[record] >> 2 & 63;
      this.phase = FrameSource.directionPhases[RaceWorld.trackData[record] & 3];
      this.heading = this.phase * 16;
      this.targetHeading = this.heading;
      this.slots[this.count][2] = 0;
      this.computeSlotPos(this.slots[this.count][7], this.slots[this.count][8]);
      this.slots[this.count][9] = 0;

      for (int k = 0; k < 10; k++) {
         this.current[k] = this.slots[this.count][k];
      }

      this.targetIndex = 0;
      this.count = 1;
      this.distance = 0;
   }

   /**
    * Reads the player's start entry in the current block, publishes its fine and block position to
    * RaceWorld and places the racer there. The first exit with flag bits 0..2 all clear becomes
    * target row 0, and the start gate is appended as flagged row 1; with no such exit count stays
    * 0.
    */
   private void loadStartState() {
      int block = RaceWorld.tileMap[this.current[8] % 30 * 15 + this.current[7] % 15] & 127;
      this.current[0] = RaceWorld.startEntry(block);
      int entry = RaceWorld.findTileEntry(block, this.current[0]);
      int localX = RaceWorld.trackData[entry] << 8 | RaceWorld.trackData[entry + 1] & 255;
      int localY = RaceWorld.trackData[entry + 2] << 8 | RaceWorld.trackData[entry + 3] & 255;
      RaceWorld.spawnFineX = (short)localX;
      RaceWorld.spawnFineY = (short)localY;
      RaceWorld.startCellX = this.current[7];
      RaceWorld.startCellY = this.current[8];
      this.posX = this.current[7] * 768 + localX << 8;
      this.posY = this.current[8] * 384 + localY << 8;
      this.count = 0;
      byte exits = (byte)(RaceWorld.trackData[entry + 4] & 31);
      this.current[3] = (byte)(RaceWorld.trackData[entry + 4] >> 5 & 3);

      for (int k = 0; k < exits; k++) {
         if ((RaceWorld.trackData[entry + 5 + (k << 1)] & 7) == 0) {
            this.slots[this.count][9] = 0;
            this.slots[this.count][7] = this.current[7];
            this.slots[this.count][8] = this.current[8];
            this.slots[this.count][2] = 0;
            this.slots[this.count][0] = RaceWorld.trackData[entry + 5 + (k << 1) + 1];
            this.computeSlotPos(this.slots[this.count][7], this.slots[this.count][8]);
            // current takes the target's position, so updateTarget aims at the first exit rather
            // than the start point.
            this.current[4] = this.slots[this.count][4];
            this.current[5] = this.slots[this.count][5];
            this.targetIndex = 0;
            // count is 1 before addCurrentSlot, so the start gate lands in row 1.
            this.count = 1;
            this.addCurrentSlot();
            break;
         }
      }

      this.distance = 0;
      this.phase = FrameSource.directionPhases[this.current[3]];
      this.heading = this.phase * 16;
      this.targetHeading = this.heading;
   }

   /**
    * Starts at the row given by randomBelow(count - 1) and steps forward cyclically past rows
    * flagged as the gate just passed, giving up after count steps; with count 3 and the start row
    * 1 flagged, row 2 is returned.
    */
   public final byte pickSlot() {
      byte slot = (byte)RaceWorld.randomBelow(this.count - 1);

      for (int k = 0; k < this.count && this.slots[slot][9] != 0; k++) {
         slot++;
         if (slot >= this.count) {
            slot -= this.count;
         }
      }

      return slot;
   }

   /**
    * The offset across the heading direction; its sign gives the side.
    */
   public final int sideDot(int x, int y, int angle) {
      x -= this.posX;
      x >>= 8;
      y -= this.posY;
      y >>= 7;
      // Same axis that applyLateral pushes along and updateTarget projects onto.
      return RaceWorld.sinCos[(angle << 1) + 1] * x + RaceWorld.sinCos[angle << 1] * y >> 14;
   }

   /**
    * Offset along the direction move travels in (even entry for x, negated odd for y): positive
    * for points ahead at the given angle.
    */
   public final int frontDot(int x, int y, int angle) {
      x -= this.posX;
      x >>= 8;
      y -= this.posY;
      y >>= 7;
      return RaceWorld.sinCos[angle << 1] * x + -RaceWorld.sinCos[(angle << 1) + 1] * y >> 14;
   }

   /**
    * Undoes one update of forward motion at the present speed, y halved as in move; tilt, surface
    * and hit shoves are not undone.
    */
   public final void backOff() {
      this.posX -= this.speed * RaceWorld.sinCos[this.heading << 1] >> 14;
      this.posY += this.speed * RaceWorld.sinCos[(this.heading << 1) + 1] >> 15;
   }

   /**
    * Fills row count from its entry number [0] and the given block: looks the entry up in the
    * block's tile, converts local coordinates to a world position (block 2, local 100 gives (1536
    * + 100) << 8 = 418816), reads the gate direction and stores the racer's present signed offset
    * from the gate line in [6], the sign scanSlot compares against.
    */
   private void computeSlotPos(int blockX, int blockY) {
      int block = RaceWorld.tileMap[blockY % 30 * 15 + blockX % 15] & 127;
      this.slots[this.count][1] = RaceWorld.findTileEntry(block, this.slots[this.count][0]);
      this.slots[this.count][4] = RaceWorld.trackData[this.slots[this.count][1]] << 8 | RaceWorld.trackData[this.slots[this.count][1] + 1] & 255;
      this.slots[this.count][5] = RaceWorld.trackData[this.slots[this.count][1] + 2] << 8 | RaceWorld.trackData[this.slots[this.count][1] + 3] & 255;
      this.slots[this.count][4] = blockX * 768 + this.slots[this.count][4] << 8;
      this.slots[this.count][5] = blockY * 384 + this.slots[this.count][5] << 8;
      this.slots[this.count][3] = (byte)(RaceWorld.trackData[this.slots[this.count][1] + 4] >> 5 & 3);
      int dx = this.slots[this.count][4] - this.posX >> 8;
      int dy = this.slots[this.count][5] - this.posY >> 7;
      this.slots[this.count][6] = FrameSource.gateNormals[this.slots[this.count][3] << 1] * dx + FrameSource.gateNormals[(this.slots[this.count][3] << 1) + 1] * dy >> 14;
   }

   /**
    * Adds rows for the entries of the neighbouring block in the given direction (0 +x, 1 -x, 2 -y,
    * 3 +y) that have a kind-3 exit whose value is entrySide, the opposite side's code: moving +x
    * looks for exits toward 1, the -x side.
    */
   private void loadSlots(int direction) {
      int blockX = this.current[7];
      int blockY = this.current[8];
      byte entrySide = 1;
      if (direction == 0) {
         blockX++;
      } else if (direction == 1) {
         blockX--;
         entrySide = 0;
      } else if (direction == 2) {
         blockY--;
         entrySide = 3;
      } else if (direction == 3) {
         blockY++;
         entrySide = 2;
      }

      int block = RaceWorld.tileMap[blockY % 30 * 15 + blockX % 15] & 127;
      short base = RaceWorld.cellDataOffsets[block];
      // Skips the block header, a count byte and that many 7-byte records, to the entry count;
      // each entry is 5 bytes plus 2 per exit.
      int offset = base + (RaceWorld.trackData[base] * 7 + 1);
      byte entries = RaceWorld.trackData[offset++];

      for (int entry = 0; entry < entries; entry++) {
         int exits = RaceWorld.trackData[offset + 4] & 31;

         for (int k = 0; k < exits; k++) {
            if ((RaceWorld.trackData[offset + 5 + (k << 1)] & 3) == 3 && RaceWorld.trackData[offset + 5 + (k << 1) + 1] == entrySide) {
               this.slots[this.count][9] = 0;
               this.slots[this.count][7] = blockX;
               this.slots[this.count][8] = blockY;
               this.slots[this.count][0] = (byte)entry;
               // [7] and [8] must already be set for checkSlotSide.
               this.slots[this.count][2] = this.checkSlotSide(offset);
               if (this.slots[this.count][2] == 0) {
                  this.targetIndex = this.count;
               }

               this.computeSlotPos(this.slots[this.count][7], this.slots[this.count][8]);
               this.count++;
            }
         }

         offset += exits * 2 + 5;
      }
   }

   /**
    * Sets targetHeading to phase * 16 and picks steer: size from steerRates at speed * 4 / 5760
    * (capped at 6) plus heat, sign toward the shorter way round. Heading 16 to target 160 gives
    * backward 48 and forward 144, so steer goes negative; a half turn ties at 96 each and uses
    * -32, or 32 when side is 0.
    */
   private void setHeading(byte newPhase) {
      this.targetHeading = newPhase * 16;
      if (this.targetHeading != this.heading) {
         byte rate = (byte)((this.speed << 2) / 5760);
         if (rate > 6) {
            rate = 6;
         }

         this.steer = (byte)(FrameSource.steerRates[rate] + this.heat);
         int wrap = 0;
         if (this.targetHeading > this.heading) {
            wrap = 192;
         }

         int backward = this.heading - this.targetHeading + wrap;
         wrap = 0;
         if (this.targetHeading <= this.heading) {
            wrap = 192;
         }

         int forward = this.targetHeading - this.heading + wrap;
         if (backward == forward) {
            this.steer = -32;
            if (this.side == 0) {
               this.steer = 32;
            }
         } else if (backward < forward) {
            this.steer = (byte)(-this.steer);
         }
      }
   }

   /**
    * Adds force along the axis sideDot measures for direction 0 and subtracts it for any other
    * value; move later halves the y part when applying velY.
    */
   private void applyLateral(int force, byte direction, int angle) {
      if (direction == 0) {
         this.velX += force * RaceWorld.sinCos[(angle << 1) + 1] >> 14;
         this.velY += force * RaceWorld.sinCos[angle << 1] >> 14;
      } else {
         this.velX -= force * RaceWorld.sinCos[(angle << 1) + 1] >> 14;
         this.velY -= force * RaceWorld.sinCos[angle << 1] >> 14;
      }
   }

   /**
    * True when any row has kind 0, checking every row.
    */
   public final boolean hasLeadingSlot() {
      boolean found = false;

      for (int k = 0; k < this.count; k++) {
         if (this.slots[k][2] == 0) {
            found = true;
         }
      }

      return found;
   }

   /**
    * Starts a half turn back toward the gate just passed, only from states 0, 4 or 5 with a target
    * and turnLocked clear. The flagged row becomes the unflagged target and every other row
    * unselectable, and RaceWorld.pressedKey is cleared; targetHeading 32 gives phase 8.
    */
   public final void turnAround() {
      if (this.state != 2 && this.state != 1 && this.state != 6 && this.state != 3) {
         if (this.side != -1 && this.turnLocked == 0) {
            byte newPhase = (byte)((this.targetHeading + 96) / 16);
            if (newPhase >= 12) {
               newPhase -= 12;
            }

            this.setHeading(newPhase);
            this.state = 3;
            this.nextState = 3;

            for (int k = 0; k < this.count; k++) {
               if (this.slots[k][9] == 0) {
                  this.slots[k][2] = -1;
               } else {
                  this.slots[k][9] = 0;
                  this.targetIndex = k;
               }
            }

            RaceWorld.pressedKey = 0;
         }
      }
   }

   /**
    * Cancels a right commitment or commits to a kind-2 row. From state 2, an unflagged kind-0 row
    * swings the target 48 steps, a quarter turn, and returns to state 0. Otherwise kind-2 rows are
    * tried while not in state 1 and with turnLocked clear: a threat of 2 aborts the call, 1 turns
    * without setting nextState. A state still 0 or 5 afterwards becomes the left tilt 4.
    */
   public final void turnLeft() {
      if (this.state != 3 && this.state != 6) {
         boolean turned = false;
         if (this.state == 2) {
            // The loop does not stop at a match, so with several matching rows the last becomes
            // the target.
            for (int k = 0; k < this.count; k++) {
               if (this.slots[k][2] == 0 && this.slots[k][9] == 0) {
                  // targetHeading 160 gives 208 / 16 = 13, wrapped to phase 1.
                  byte newPhase = (byte)((this.targetHeading + 48) / 16);
                  if (newPhase >= 12) {
                     newPhase -= 12;
                  }

                  this.setHeading(newPhase);
                  this.state = 0;
                  this.targetIndex = k;
                  turned = true;
                  this.nextState = 1;
               }
            }
         }

         if (!turned) {
            for (int k = 0; k < this.count; k++) {
               if (this.slots[k][2] == 2 && this.state != 1) {
                  if (this.turnLocked == 0) {
                     byte threat = this.classifyThreat();
                     if (threat == 2) {
                        return;
                     }

                     byte newPhase = (byte)((this.targetHeading + 48) / 16);
                     if (newPhase >= 12) {
                        newPhase -= 12;
                     }

                     this.setHeading(newPhase);
                     this.state = 1;
                     this.targetIndex = k;
                     if (threat != 1) {
                        this.nextState = 1;
                     }
                  }
               }
            }

            if (this.state == 0 || this.state == 5) {
               this.state = 4;
            }
         }
      }
   }

   /**
    * The mirror of turnLeft: it uses slot type 1 and state 2, and tilts with state 5.
    */
   public final void turnRight() {
      if (this.state != 3 && this.state != 6) {
         boolean turned = false;
         if (this.state == 1) {
            for (int k = 0; k < this.count; k++) {
               if (this.slots[k][2] == 0 && this.slots[k][9] == 0) {
                  // Every assignment of targetHeading is a multiple of 16, so this division is
                  // exact: targetHeading 0 gives -3, wrapped to phase 9.
                  byte newPhase = (byte)((this.targetHeading - 48) / 16);
                  if (newPhase < 0) {
                     newPhase += 12;
                  }

                  this.setHeading(newPhase);
                  this.state = 0;
                  this.targetIndex = k;
                  turned = true;
                  this.nextState = 2;
               }
            }
         }

         if (!turned) {
            for (int k = 0; k < this.count; k++) {
               if (this.slots[k][2] == 1 && this.state != 2) {
                  if (this.turnLocked == 0) {
                     byte threat = this.classifyThreat();
                     if (threat == 2) {
                        return;
                     }

                     byte newPhase = (byte)((this.targetHeading - 48) / 16);
                     if (newPhase < 0) {
                        newPhase += 12;
                     }

                     this.setHeading(newPhase);
                     this.state = 2;
                     this.targetIndex = k;
                     if (threat != 1) {
                        this.nextState = 2;
                     }
                  }
               }
            }

            if (this.state == 0 || this.state == 4) {
               this.state = 5;
            }
         }
      }
   }

   /**
    * Samples the tile map on a 12-pixel grid at five points: one ahead of the centre (twice the
    * extent, once while turning around) and the four cells around the centre. Later samples
    * override earlier ones, so the last surface 1..4 and the last zone 5 or 6 found win.
    */
   public final void updateZone() {
      byte shift = 1;
      if (this.state == 3) {
         shift = 0;
      }

      // Subtracting 6, dividing by 12 and multiplying back snaps to the grid: pixel 30 gives 24,
      // pixel 17 gives 0.
      int tileX = ((this.posX + (this.extentX << shift) >> 8) - 6) / 12 * 12;
      int tileY = ((this.posY + (this.extentY << shift) >> 8) - 6) / 12 * 12;
      this.tiles[0] = RaceWorld.tileAt(tileX, tileY);
      tileX = ((this.posX >> 8) - 6) / 12 * 12;
      tileY = ((this.posY >> 8) - 6) / 12 * 12;
      this.tiles[1] = RaceWorld.tileAt(tileX, tileY);
      this.tiles[2] = RaceWorld.tileAt(tileX + 12, tileY);
      this.tiles[3] = RaceWorld.tileAt(tileX, tileY + 12);
      this.tiles[4] = RaceWorld.tileAt(tileX + 12, tileY + 12);
      this.surface = 0;
      this.lastZone = this.zone;
      this.zone = 0;

      for (int k = 0; k < 5; k++) {
         if (this.tiles[k] == 1 || this.tiles[k] == 2 || this.tiles[k] == 3 || this.tiles[k] == 4) {
            this.surface = this.tiles[k];
         } else if (this.tiles[k] == 5 || this.tiles[k] == 6) {
            this.zone = this.tiles[k];
         }
      }

      // Entering or leaving a zone 5/6 tile while facing along it starts a jump
      if (this.kind == 0 && this.state != 6) {
         // Only at phases 0, 3, 6 and 9; zone 6 launches when entered at phase 0 or left at 6,
         // zone 5 when entered at 3 or left at 9.
         if (this.phase % 3 == 0) {
            if (this.zone == 0) {
               if (this.lastZone == 6 && this.phase == 6 || this.lastZone == 5 && this.phase == 9) {
                  // Launch grows with speed, 1536 at 5760 and 512 at 1920; jumps 1 allows one
                  // bounce on landing.
                  this.vertVel = this.speed * 1536 / 5760;
                  this.altitude = 0;
                  this.jumps = 1;
                  this.state = 6;
               }
            } else if (this.lastZone == 0 && (this.zone == 6 && this.phase == 0 || this.zone == 5 && this.phase == 3)) {
               this.vertVel = this.speed * 1536 / 5760;
               this.altitude = 0;
               this.jumps = 1;
               this.state = 6;
            }
         }
      }
   }

   public Racer() {
   }
}
