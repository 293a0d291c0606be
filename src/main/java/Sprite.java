/**
 * Holds one actor's position, motion, animation state and boxes, with positions stored as
 * fixed-point values whose low 8 bits are sub-pixel, so pixels are xPos >> 8. loadState reads an
 * 11-byte level record, picks the sheet (effect) by type and calls setState, which takes the
 * frame, hitbox and four motion values for an action from that sheet. updateAi and updateAttack
 * run input-driven state machines, with actions per slot offset by selectedSlot * 10, and hand
 * control between actor-grid sections through transferTo. moveX and moveY snap the box against
 * solid tiles (type 3). The rest test and adjust the actor at actorGrid[levelIndex][sectionIndex],
 * which the code calls the player: overlap, pushing, stomping, hits and damage.
 */
public final class Sprite {
   /**
    * Sheet for this type, read by setState, updateHitbox and attackTarget. reset sets it to null,
    * so setState needs a later loadState first.
    */
   SpawnRequest effect;
   /**
    * Four state bits read across this class. Index 0 mirrors the sprite horizontally, 1 negates
    * the vertical speed and acceleration, and 3 enables the player interactions in checkStomp,
    * pushSprites and pushAside. transferTo clears 2 and 3 on the actor it leaves.
    */
   public boolean[] flags;
   /**
    * Body box as pixel offsets from the position: left, top, right, bottom. It comes from bytes 0
    * to 3 of the tile's 8-byte hit table entry.
    */
   private int[] hitbox;
   private byte[] timers;
   /**
    * Fixed point with 8 fraction bits, so 25600 is pixel 100.
    */
   public int xPos;
   public int yPos;
   public int speedX;
   public int speedY;
   /**
    * Frame value from the sheet. It is -1 for action -1, and updateHitbox masks it into 0..255.
    */
   public int tileIndex;
   public byte subState;
   /**
    * Per-slot actions are 0 to 9 plus selectedSlot * 10. Actions 60 and up are shared and are not
    * reduced in updateAi.
    */
   public int action = 1;
   public int frame;
   public int type;
   public int accelX;
   public int accelY;
   public boolean boosted = false;
   /**
    * Counts consecutive idle updates with left or right held. It starts a move on the third one.
    */
   private int bounceCount;
   public boolean attacking;
   /**
    * setState clears it on every state change, and the state machines advance only when it is
    * true.
    */
   public boolean active;
   /**
    * Set from the sheet when a row starts: at the row's end the last frame is held.
    */
   boolean holdLastFrame;
   private int hitPoints;
   public int cooldown;
   /**
    * Always +44 or -44. It follows facing: loadState sets it from bit 16, and setFacing and
    * transferTo keep it in step.
    */
   public int facingOffset = 44;
   public int viewOffsetY = -34;
   /**
    * Attack box of the sprite passed to collidesWith, built from bytes 4 to 7 of its hit table
    * entry and stored on that sprite.
    */
   private int[] cachedHitbox;
   public int counter;
   /**
    * Bit 32 of the record's flag byte. isAnyPushing counts a pushing sprite only when this is set.
    */
   private boolean fastMode;
   /**
    * Set only in state 60 before entering 61, so setState negates speedY for a downward move. Each
    * updateAi clears it first.
    */
   private boolean flipped = false;
   public boolean ready = false;
   public int pendingAction;
   boolean hidden;
   /**
    * Remembers a fire press during attack actions 3 and 6 until the animation ends.
    */
   private boolean pendingCombo;
   /**
    * Last tile types seen by moveY (ceiling, floor) and moveX (left, right). Type 3 is solid and
    * type 4 is a wall at least two tiles high.
    */
   public int ceilingTile;
   public int floorTile;
   public int leftTile;
   public int rightTile;
   /**
    * Side state inside pushSprites, where 1 means the player has been placed on the far position
    * and can step off.
    */
   private byte pushDir;
   boolean pushing;
   /**
    * Set to a random 10..29 by resetTimer.
    */
   int timer;
   int idleTimer;

   /**
    * The four arrays are allocated once here, and reset only zeroes them, so their size stays 4
    * for the sprite's life.
    */
   public Sprite() {
      this.hidden = false;
      this.pendingCombo = false;
      this.pushDir = 0;
      this.pushing = false;
      this.timer = 0;
      this.idleTimer = 0;
      this.flags = new boolean[4];
      this.hitbox = new int[4];
      this.timers = new byte[4];
      this.cachedHitbox = new int[4];
   }

   public final void reset() {
      // Clearing effect means loadState has to run before setState. facingOffset, hitPoints,
      // fastMode, hidden, pendingCombo and pushing keep their values.
      this.effect = null;
      this.xPos = 0;
      this.yPos = 0;
      this.speedX = 0;
      this.speedY = 0;
      this.accelX = 0;
      this.accelY = 0;
      this.bounceCount = 0;

      for(int i = 0; i < 4; ++i) {
         this.flags[i] = false;
         this.hitbox[i] = 0;
         this.timers[i] = 0;
         this.cachedHitbox[i] = 0;
      }

      this.tileIndex = 0;
      this.subState = 0;
      this.action = 0;
      this.frame = 0;
      this.type = 0;
      // -1 marks no queued action, and updateAi writes 0 whenever it starts a new action from
      // input.
      this.pendingAction = -1;
      this.attacking = false;
      this.active = false;
      this.cooldown = 0;
   }

   public final void loadState(byte[] data, int pos) {
      // Record layout is type, action, flag bits, hit points, hidden bit, two skipped bytes, then x
      // and y as shorts in pixels, 11 bytes in all. pos is local, so the caller advances its own
      // offset.
      this.type = data[pos++];
      // The sheet has to be chosen before the setState calls at the end, because they read its
      // tables.
      this.effect = LevelScene.sheets[this.type];
      this.action = data[pos++];
      byte bits = data[pos++];
      this.flags[0] = (bits & 1) != 0;
      this.flags[1] = (bits & 2) != 0;
      this.flags[2] = (bits & 4) != 0;
      this.flags[3] = (bits & 8) != 0;
      // Facing (bit 16) and flags[0] (bit 1) are read from separate bits, so a record can set one
      // without the other.
      this.facingOffset = (bits & 16) != 0 ? -44 : 44;
      this.fastMode = (bits & 32) != 0;
      // While GameCanvas.loading is set, type 0 always has interaction off and type 20 always has
      // it on. The two checks after this can override flags[3] again for type 19.
      if (GameCanvas.loading) {
         if (this.type == 0) {
            this.flags[3] = false;
         } else if (this.type == 20) {
            this.flags[3] = true;
         }
      }

      if (GameCanvas.itemUnlocked[1] && this.type == 19) {
         this.flags[3] = false;
      }

      if (GameCanvas.fightMode && this.type == 19 && this.action == 6) {
         this.flags[3] = true;
      }

      // Masked to read the byte as unsigned, giving 0..255.
      this.hitPoints = data[pos++] & 255;
      this.hidden = (data[pos++] & 1) != 0;
      ++pos;
      ++pos;
      // The short is in pixels. Shifting by 8 gives fixed point, so 100 becomes 25600.
      this.xPos = GameCanvas.readShortAt(data, pos) << 8;
      pos += 2;
      this.yPos = GameCanvas.readShortAt(data, pos) << 8;
      if (this.type == 0) {
         // Type 0 starts in the idle action of the selected slot, for example slot 2 gives action
         // 20. Other types start in the action from the record.
         this.setState(GameCanvas.selectedSlot * 10, 1);
      } else {
         this.setState(this.action, 1);
      }

      // Clearing pushing keeps a reload from carrying a push that the next pushSprites did not
      // confirm.
      this.pushing = false;
   }

   public final void updateAi() {
      this.flipped = false;
      int state;
      // Below 60 the slot offset is dropped, so action 23 runs case 3. From 60 up the raw value is
      // the case, and values with no case do nothing.
      switch(state = this.action < 60 ? this.action % 10 : this.action) {
      case 0:
         // Fire passes control to section 1 through transferTo, which copies position and facing
         // to that actor.
         if (isFirePressed()) {
            this.transferTo(1, 0);
            GameCanvas.playSound(1);
            this.pendingAction = 0;
            return;
         }

         if (isUpPressed(true)) {
            // Boosted stays set after the jump, so the air steering in cases 3 to 5 uses 8-pixel
            // steps.
            this.boosted = true;
            this.setState(2 + GameCanvas.selectedSlot * 10, 1);
            this.attacking = true;
            this.pendingAction = 0;
            return;
         }

         if (isDownPressed(true)) {
            this.setState(7 + GameCanvas.selectedSlot * 10, 1);
            this.attacking = true;
            this.pendingAction = 0;
            return;
         }

         if (isLeftOrRightPressed(true)) {
            // Left or right has to stay held for three updates in a row before the next action
            // starts. A release resets the count in the else branch.
            if (++this.bounceCount > 2) {
               int nextAction = this.action + 1;
               int keys;
               // Facing comes from the held key in keysPrevious: the mask isLeftPressed uses for
               // left turns left and 8256 turns right.
               if (((keys = GameCanvas.keysPrevious) & 4112) != 0) {
                  this.flags[0] = true;
                  this.facingOffset = -44;
               } else if ((keys & 8256) != 0) {
                  this.facingOffset = 44;
                  this.flags[0] = false;
               }

               this.bounceCount = 0;
               this.setState(nextAction, 1);
               this.pendingAction = 0;
               return;
            }
         } else {
            this.bounceCount = 0;
         }

         // isLeftOrRightPressed(false) reads keysPressed while isLeftOrRightPressed(true) reads
         // keysPrevious. isLeftPressed gives its argument the opposite meaning.
         if (isLeftOrRightPressed(false)) {
            this.setFacing(isLeftPressed(true));
            this.setState(this.action, 1);
            this.pendingAction = 0;
            return;
         }

         // moveY(1, true) probes one pixel below the feet and is true on solid ground. On ground
         // or while a sprite is pushing, idle continues. Otherwise the slot's fall action 4
         // starts.
         if (this.moveY(1, true) || isAnyPushing()) {
            return;
         }

         this.setState(4 + GameCanvas.selectedSlot * 10, 1);
         return;
      case 1:
         if (isDownPressed(true) && !isAnyPushing()) {
            // Down while walking jumps seven actions ahead to the slot's action 8.
            this.setState(this.action + 7, 1);
            return;
         }

         // inputLockTicks above zero keeps the walk going even with no direction held.
         if (!isLeftOrRightPressed(true) && GameCanvas.inputLockTicks == 0) {
            this.setState(0 + GameCanvas.selectedSlot * 10, 1);
            return;
         }

         // floorTile holds the last downward probe result, so 3 means ground is under the feet.
         if (this.floorTile == 3) {
            return;
         }

         if (this.pushing) {
            return;
         }

         this.setState(4 + GameCanvas.selectedSlot * 10, 1);
         return;
      case 2:
         if (this.active) {
            this.setState(this.action + 1, 1);
            return;
         }
         break;
      case 3:
      case 4:
         // Cases 3 and 4 fall through into case 5 with no break, so rising and falling also get
         // the steering below after any advance.
         if (this.active) {
            this.setState(this.action + 1, 1);
         }
      case 5: {
         int step = 0;
         if (isLeftPressed(false)) {
            // Without boosted the step stays 0, so only a boosted sprite can steer in the air.
            step = this.boosted ? -8 : 0;
            this.setFacing(true);
         } else {
            boolean held;
            if (GameCanvas.healthPercent >= 0 && !GameCanvas.storyActive) {
               held = (GameCanvas.keysPrevious & 8256) != 0;
            } else {
               held = false;
            }

            if (held) {
               step = this.boosted ? 8 : 0;
               this.setFacing(false);
            }
         }

         if (step != 0) {
            // Example: step -8 moves xPos by -2048. moveX then snaps the box back out of a wall
            // and returns true if it hit one.
            this.xPos += step << 8;
            if (step > 0) {
               if (this.moveX(1, false)) {
                  return;
               }
            } else if (this.moveX(-1, false)) {
               return;
            }
         }
         break;
      }
      case 6:
         if (this.active) {
            this.setState(0 + GameCanvas.selectedSlot * 10, 1);
            return;
         }
         break;
      case 7:
         // Up stands the sprite up only when moveY(-1, true) finds no solid tile just above the
         // head.
         if (isUpPressed(true) && !this.moveY(-1, true)) {
            this.setState(0 + GameCanvas.selectedSlot * 10, 1);
            return;
         }

         if (isLeftOrRightPressed(false) && !isAnyPushing()) {
            this.setFacing(isLeftPressed(true));
            this.setState(this.action + 1, 1);
            return;
         }

         // When floorTile is not 3 the && skips moveY. The sprite falls unless the ground probe
         // succeeds or something is pushing.
         if (this.floorTile != 3 || !this.moveY(1, true)) {
            if (isAnyPushing()) {
               return;
            }

            this.setState(4 + GameCanvas.selectedSlot * 10, 1);
            return;
         }
         break;
      case 8:
         if (this.active) {
            // The sprite drops back to action 7 first. moveY(-2, true) then tests the row above
            // the head without snapping, since only -1 and 1 snap. A solid tile there returns the
            // sprite to action 8 at once.
            this.setState(this.action - 1, 1);
            if (this.moveY(-2, true)) {
               this.setState(this.action + 1, 1);
               return;
            }
         }
         break;
      case 9:
         if (this.active) {
            // Health left returns to idle. Otherwise the free version plays actions 62 to 64, and
            // any other build goes to gameState 100.
            if (GameCanvas.healthPercent > 0) {
               this.setState(0 + GameCanvas.selectedSlot * 10, 1);
               return;
            }

            if (GameCanvas.freeVersion) {
               this.setState(62, 1);
               return;
            }

            GameCanvas.gameState = 100;
            GameCanvas.endingStep = 0;
            return;
         }
         break;
      case 60:
         if (isUpPressed(true)) {
            this.flipped = false;
            // Up and down both enter 61. Down sets flipped first, so setState negates speedY and
            // the move reverses.
            this.setState(61, 1);
            this.pendingAction = 0;
            return;
         }

         if (isDownPressed(true)) {
            this.flipped = true;
            this.setState(61, 1);
            this.pendingAction = 0;
            return;
         }
         break;
      case 61: {
         boolean held;
         if (GameCanvas.healthPercent >= 0 && !GameCanvas.storyActive) {
            // 61 lasts only while a key in this mask is held in keysPrevious. On release the
            // sprite returns to 60.
            held = (GameCanvas.keysPrevious & 3332) != 0;
         } else {
            held = false;
         }

         if (!held) {
            this.setState(60, 1);
            this.pendingAction = 0;
            return;
         }
         break;
      }
      case 62:
      case 63:
         if (this.active) {
            this.setState(this.action + 1, 1);
            return;
         }
         break;
      case 64:
         if (this.active) {
            // 64 is the last step of the sequence started at 62, and game over comes only once its
            // animation is done.
            GameCanvas.triggerGameOver();
         }
      }

   }

   public final void updateAttack() {
      // Switches on the raw action with no slot offset, unlike updateAi.
      switch(this.action) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 5:
      case 7:
         if (this.active) {
            // Each plain attack returns control to section 0 at the slot's idle action once its
            // animation ends.
            this.transferTo(0, 0);
            return;
         }
         break;
      case 3:
         // A fire press during the animation is remembered and chains the next action (3 to 6, 6
         // to 7). Without one, control returns to section 0. The active check runs first, so a
         // press in the final update carries into the new action.
         if (this.active) {
            if (this.pendingCombo) {
               this.setState(6, 1);
               GameCanvas.playSound(1);
            } else {
               this.transferTo(0, 0);
            }

            // The flag is cleared whether or not it chained, so one press carries over at most one
            // step.
            this.pendingCombo = false;
         }

         if (isFirePressed()) {
            this.pendingCombo = true;
            return;
         }
         break;
      case 6:
         if (this.active) {
            if (this.pendingCombo) {
               this.setState(7, 1);
               GameCanvas.playSound(1);
            } else {
               this.transferTo(0, 0);
            }

            this.pendingCombo = false;
         }

         if (isFirePressed()) {
            this.pendingCombo = true;
         }
      }

   }

   private void transferTo(int section, int stateOffset) {
      // sectionIndex has to change before the lookup so that the grid returns the new section's
      // actor.
      GameCanvas.sectionIndex = section;
      Sprite target = LevelScene.actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
      target.flags[0] = this.flags[0];
      target.flags[1] = this.flags[1];
      target.flags[2] = this.flags[2];
      target.flags[3] = this.flags[3];
      target.facingOffset = this.facingOffset;
      target.xPos = this.xPos;
      target.yPos = this.yPos;
      // Section 0 gets the slot's action plus stateOffset, for example slot 1 with offset 9 gives
      // 19. Any other section gets selectedSlot itself as its action.
      target.setState(section == 0 ? GameCanvas.selectedSlot * 10 + stateOffset : GameCanvas.selectedSlot, 1);
      // The actor left behind loses flags 2 and 3, which turns off its player interactions.
      this.flags[2] = false;
      this.flags[3] = false;
   }

   public static boolean isOnScreen(Sprite sprite) {
      // Compares the pixel box with a window 88 pixels wider than the 176-pixel view on each side,
      // and with screenHeight vertically. Example: with cameraX 100 the box must end at or after x
      // 12 and start at or before x 364.
      return (sprite.xPos >> 8) + sprite.hitbox[0] <= LevelScene.cameraX + 176 + 88 && (sprite.xPos >> 8) + sprite.hitbox[2] >= LevelScene.cameraX - 88 && (sprite.yPos >> 8) + sprite.hitbox[1] <= LevelScene.cameraY + GameCanvas.screenHeight && (sprite.yPos >> 8) + sprite.hitbox[3] >= LevelScene.cameraY;
   }

   /**
    * Checks the column at the left edge for dir -1 and the right edge for any other dir. probe
    * looks one pixel outside. On a solid tile the box is snapped flush and true is returned.
    */
   public final boolean moveX(int dir, boolean probe) {
      int x = this.xPos >> 8;
      int edge;
      if (dir == -1) {
         edge = x + this.hitbox[0];
         if (probe) {
            edge--;
         }
      } else {
         edge = x + this.hitbox[2];
         if (probe) {
            edge++;
         }
      }

      int column;
      if (edge < 0) {
         // Pixels left of x 0 map to column -1 rather than 0, because division truncates toward
         // zero.
         column = -1;
      } else {
         column = edge / GameCanvas.tileWidth;
      }

      // The +1 skips the top pixel row. Rows are scanned from the bottom up, so the lowest solid
      // tile in the column wins.
      int topRow = ((this.yPos >> 8) + this.hitbox[1] + 1) / GameCanvas.tileHeight;
      int bottomRow = ((this.yPos >> 8) + this.hitbox[3]) / GameCanvas.tileHeight;
      byte tile = 0;
      int row = bottomRow;

      while(row >= topRow) {
         if ((tile = GameCanvas.getTileType(column, row)) != 3) {
            --row;
            continue;
         }

         // a wall at least two tiles high
         if (row != topRow && GameCanvas.getTileType(column, row - 1) == 3) {
            tile = 4;
         }

         if (dir != -1 && (dir != 0 || !this.flags[0])) {
            // Example with tileWidth 16, column 5 and hitbox[2] 10: the right edge is placed at
            // pixel 69, one left of the wall, so xPos becomes 69 << 8. The whole expression is
            // shifted because << binds looser than -.
            this.xPos = column * GameCanvas.tileWidth - 1 - this.hitbox[2] << 8;
         } else {
            // On the left side the box's left edge is placed at the first pixel of the column
            // after the wall.
            this.xPos = (column + 1) * GameCanvas.tileWidth - this.hitbox[0] << 8;
         }

         // probe doubles as a hit flag here, so leftTile and rightTile are written on every
         // probe and on every hit.
         probe = true;
         break;
      }

      if (probe) {
         if (dir == -1) {
            this.leftTile = tile;
         } else if (dir == 1) {
            this.rightTile = tile;
         }
      }

      // Returns true when tile is 3 or more: a hit leaves 3 or 4. With no rows to scan, tile stays
      // 0.
      if (tile >= 3) {
         return true;
      }

      return false;
   }

   public final boolean moveY(int dir, boolean probe) {
      // Only types 0 and 1 take vertical tile collision. For any other type this returns false and
      // changes nothing.
      if (this.type > 1) {
         return false;
      } else {
         int leftColumn = ((this.xPos >> 8) + this.hitbox[0]) / GameCanvas.tileWidth;
         int rightColumn = ((this.xPos >> 8) + this.hitbox[2]) / GameCanvas.tileWidth;
         // Negative dir checks the top edge and positive dir the bottom edge, with probe adding
         // one pixel outward. Dir 0 checks the row at yPos.
         int edge = this.yPos >> 8;
         if (dir < 0) {
            edge += this.hitbox[1];
            if (probe) {
               edge--;
            }
         } else if (dir > 0) {
            edge += this.hitbox[3];
            if (probe) {
               edge++;
            }
         }

         int row = edge / GameCanvas.tileHeight;
         byte tile = 0;
         int column = leftColumn;

         while(column <= rightColumn) {
            if ((tile = GameCanvas.getTileType(column, row)) != 3) {
               ++column;
               continue;
            }

            if (dir == -1) {
               // Snapping happens only for exactly -1 or 1, so other magnitudes are pure tests.
               // Example going down with tileHeight 16, row 10 and hitbox[3] 0: yPos becomes 159
               // << 8.
               this.yPos = (row + 1) * GameCanvas.tileHeight - this.hitbox[1] << 8;
            } else if (dir == 1) {
               this.yPos = row * GameCanvas.tileHeight - 1 - this.hitbox[3] << 8;
            }

            probe = true;
            break;
         }

         if (probe) {
            if (dir < 0) {
               // Upward results go to ceilingTile and downward results to floorTile. Direction 0
               // tests the row at yPos itself.
               this.ceilingTile = tile;
            } else if (dir > 0) {
               this.floorTile = tile;
            }
         }

         // Unlike moveX, only tile 3 counts here.
         if (tile == 3) {
            return true;
         } else {
            return false;
         }
      }
   }

   private static boolean isFirePressed() {
      // Each input helper returns false while healthPercent is negative or a story is active. This
      // blocks all control during those phases.
      if (GameCanvas.healthPercent >= 0 && !GameCanvas.storyActive) {
         return (GameCanvas.keysPressed & 16416) != 0;
      }

      return false;
   }

   private static boolean isDownPressed(boolean unused) {
      if (GameCanvas.healthPercent >= 0 && !GameCanvas.storyActive) {
         return (GameCanvas.keysPressed & 2304) != 0;
      }

      return false;
   }

   private static boolean isUpPressed(boolean unused) {
      if (GameCanvas.healthPercent >= 0 && !GameCanvas.storyActive) {
         return (GameCanvas.keysPressed & 1028) != 0;
      }

      return false;
   }

   private static boolean isLeftPressed(boolean current) {
      if (GameCanvas.healthPercent >= 0 && !GameCanvas.storyActive) {
         // true reads keysPressed and false reads keysPrevious, the opposite of
         // isLeftOrRightPressed.
         int keys = current ? GameCanvas.keysPressed : GameCanvas.keysPrevious;
         return (keys & 4112) != 0;
      }

      return false;
   }

   private static boolean isLeftOrRightPressed(boolean previous) {
      if (GameCanvas.healthPercent >= 0 && !GameCanvas.storyActive) {
         int keys = previous ? GameCanvas.keysPrevious : GameCanvas.keysPressed;
         return (keys & 12368) != 0;
      }

      return false;
   }

   public final void setFacing(boolean left) {
      // Nothing changes when the facing already matches. Otherwise the horizontal speed,
      // acceleration and facingOffset are mirrored together.
      if (this.flags[0] == left) {
         return;
      } else {
         this.flags[0] = left;
         this.speedX = -this.speedX;
         this.accelX = -this.accelX;
         this.facingOffset = -this.facingOffset;
         // The box is rebuilt at once only in the slot's action 0. In any other action it keeps
         // the old side until the next setState.
         if (this.action % 10 == 0) {
            this.updateHitbox();
         }

      }
   }

   final void setState(int newAction, int unused) {
      // active is cleared on every change, so a new animation has to finish before the state
      // machines advance again.
      this.active = false;
      this.action = newAction;
      if (this.action == -1) {
         // Action -1 shows no frame. tileIndex -1 makes updateHitbox leave the box at zero.
         this.tileIndex = -1;
         this.frame = -1;
         this.updateHitbox();
      } else {
         this.frame = 0;
         this.subState = 0;
         this.tileIndex = this.effect.frameValue(this.action, this.frame);
         // holdLast is indexed by action, so the sheet needs an entry for every action used.
         this.holdLastFrame = this.effect.holdLast[this.action] != 0;
         this.attacking = false;
         this.updateHitbox();
         // stepTable holds four values per action: speedX, speedY, accelX, accelY. For action 5
         // that is entries 20 to 23. flags[0] negates the X pair and flags[1] the Y pair, and
         // flipped negates only speedY.
         this.speedX = this.effect.stepTable[this.action << 2];
         if (this.flags[0]) {
            this.speedX = -this.speedX;
         }

         this.speedY = this.effect.stepTable[(this.action << 2) + 1];
         if (this.flags[1] || this.flipped) {
            this.speedY = -this.speedY;
         }

         this.accelX = this.effect.stepTable[(this.action << 2) + 2];
         if (this.flags[0]) {
            this.accelX = -this.accelX;
         }

         this.accelY = this.effect.stepTable[(this.action << 2) + 3];
         if (this.flags[1]) {
            this.accelY = -this.accelY;
         }

      }
   }

   private int[] updateHitbox() {
      // The box is zeroed first, so a missing table or tileIndex -1 leaves a zero box.
      for(int i = 0; i < 4; ++i) {
         this.hitbox[i] = 0;
      }

      byte[] table = this.effect.hitTable;
      if (this.tileIndex != -1 && table != null) {
         // Writes the masked value back into tileIndex, so it stays in 0..255 for later table
         // reads.
         this.tileIndex &= 255;
         this.hitbox[1] = table[(this.tileIndex << 3) + 1];
         this.hitbox[3] = table[(this.tileIndex << 3) + 3];
         if (this.flags[0]) {
            // Mirroring swaps and negates the sides to keep left at or below right. Example: left
            // -6 and right 10 become -10 and 6.
            this.hitbox[0] = (byte)(-table[(this.tileIndex << 3) + 2]);
            this.hitbox[2] = (byte)(-table[this.tileIndex << 3]);
         } else {
            this.hitbox[0] = table[this.tileIndex << 3];
            this.hitbox[2] = table[(this.tileIndex << 3) + 2];
         }
      }

      return this.hitbox;
   }

   final boolean isNearPlayer() {
      // 67584 is 264 pixels in fixed point, the same reach as the horizontal margin in isOnScreen.
      return Math.abs(this.xPos - LevelScene.actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex].xPos) < 67584;
   }

   final boolean isWithinY(int range) {
      // range is in fixed-point units, so 256 allows one pixel.
      return Math.abs(this.yPos - LevelScene.actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex].yPos) <= range;
   }

   final void checkStomp() {
      if (this.flags[3]) {
         Sprite player = LevelScene.actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
         // Only applies while this sprite's y lies between the player's top and the player's y,
         // and the boxes overlap horizontally. Up or down in state 0 moves the player to
         // action 60 at this x, and left or right in 60 drops the player to the slot's state 4.
         if (this.yPos >= player.yPos + (player.hitbox[1] << 8) && this.yPos + (this.hitbox[1] << 8) <= player.yPos) {
            if (this.xPos > player.xPos) {
               // The player is left of this sprite but past the point where its right edge would
               // touch this sprite's left edge, so the boxes overlap.
               if (player.xPos > this.xPos + (this.hitbox[0] - player.getHitbox()[2] << 8)) {
                  if ((isUpPressed(true) || isDownPressed(true)) && player.action % 10 == 0) {
                     player.setState(60, 1);
                     player.xPos = this.xPos;
                  }

                  if (isLeftOrRightPressed(true) && player.action == 60) {
                     player.setState(4 + GameCanvas.selectedSlot * 10, 1);
                  }
               }
            } else if (player.xPos < this.xPos + (this.hitbox[2] - player.getHitbox()[0] << 8)) {
               if ((isUpPressed(true) || isDownPressed(true)) && player.action % 10 == 0) {
                  player.setState(60, 1);
                  player.xPos = this.xPos;
               }

               if (isLeftOrRightPressed(true) && player.action == 60) {
                  player.setState(4 + GameCanvas.selectedSlot * 10, 1);
               }
            }
         }

      }
   }

   public static boolean isAnyPushing() {
      int level = GameCanvas.levelIndex;

      // The loop stops above index 1, so grid entries 0 and 1 are never checked.
      for(int i = LevelScene.actorGrid[level].length - 1; i > 1; --i) {
         Sprite sprite = LevelScene.actorGrid[level][i];
         if (sprite.fastMode && sprite.pushing) {
            return true;
         }
      }

      return false;
   }

   final void pushSprites(int side) {
      if (this.flags[3]) {
         int level = GameCanvas.levelIndex;
         Sprite player = LevelScene.actorGrid[level][GameCanvas.sectionIndex];
         // Nothing happens while the player is in slot action 3 or 8. pushing keeps its last value
         // then.
         if (player.action % 10 != 8 && player.action % 10 != 3) {
            // This sprite's y has to lie below the player's top and less than 4864 (19 pixels)
            // below the player's y. Outside that band pushing is cleared.
            if (this.yPos > player.yPos + (player.hitbox[1] << 8) && this.yPos - 4864 < player.yPos) {
               // pushDir is reset on each call, so the placement checks below always run before
               // the step-off checks.
               this.pushDir = 0;
               if (side == 0) {
                  if (this.pushDir == 0) {
                     if (!player.flags[0]) {
                        // Offsets are fixed point: 1024 is 4 pixels, 2048 is 8 and 3072 is 12. A
                        // hit in the near band sets the player 4 pixels in and 4 up. The far band
                        // sets it 12 pixels in and 12 up.
                        if (player.xPos + 2048 > this.xPos && player.xPos + 2048 <= this.xPos + 2048) {
                           player.xPos = this.xPos + 1024 - 2048;
                           player.yPos = this.yPos - 1024;
                           this.pushing = true;
                        } else if (player.xPos + 2048 > this.xPos + 2048 && player.xPos + 2048 < this.xPos + 4096) {
                           player.xPos = this.xPos + 3072 - 2048;
                           player.yPos = this.yPos - 3072;
                           this.pushDir = 1;
                           this.pushing = true;
                        }
                     } else if (player.xPos + 2048 > this.xPos - 1024 && player.xPos + 2048 <= this.xPos + 2048) {
                        player.xPos = this.xPos + 1024 - 2048;
                        player.yPos = this.yPos - 1024;
                        this.pushDir = 1;
                        this.pushing = true;
                     } else if (player.xPos + 2048 > this.xPos + 2048 && player.xPos + 2048 < this.xPos + 5632) {
                        player.xPos = this.xPos + 3072 - 2048;
                        player.yPos = this.yPos - 3072;
                        this.pushing = true;
                     }
                  }

                  // After a placement with pushDir 1, walking (slot action 1) away from the sprite
                  // moves the player off and clears pushing.
                  if (this.pushDir == 1) {
                     if (player.yPos == this.yPos - 1024) {
                        if (player.flags[0] && player.action % 10 == 1) {
                           player.xPos = this.xPos - 3072;
                           player.yPos = this.yPos - 512;
                           this.pushDir = 0;
                           this.pushing = false;
                           return;
                        }
                     } else if (player.yPos == this.yPos - 3072 && !player.flags[0] && player.action % 10 == 1) {
                        player.xPos = this.xPos + 4096 - 2048;
                        player.yPos = this.yPos - 4608;
                        this.pushDir = 0;
                        this.pushing = false;
                        return;
                     }
                  }
               } else {
                  // The mirror case uses player.xPos - 2048 as its reference point, with the
                  // offsets reflected.
                  if (this.pushDir == 0) {
                     if (player.flags[0]) {
                        if (player.xPos - 2048 > this.xPos && player.xPos - 2048 < this.xPos + 2048) {
                           player.xPos = this.xPos + 1024 - -2048;
                           player.yPos = this.yPos - 3072;
                           this.pushDir = 1;
                           this.pushing = true;
                        } else if (player.xPos - 2048 >= this.xPos + 2048 && player.xPos - 2048 < this.xPos + 4096) {
                           player.xPos = this.xPos + 3072 - -2048;
                           player.yPos = this.yPos - 1024;
                           this.pushing = true;
                        }
                     } else if (player.xPos - 2048 > this.xPos + 2048 && player.xPos - 2048 < this.xPos + 4096) {
                        player.xPos = this.xPos + 3072 - -2048;
                        player.yPos = this.yPos - 1024;
                        this.pushDir = 1;
                        this.pushing = true;
                     } else if (player.xPos - 2048 > this.xPos - 2048 && player.xPos - 2048 <= this.xPos + 2048) {
                        player.xPos = this.xPos + 1024 - -2048;
                        player.yPos = this.yPos - 3072;
                        this.pushing = true;
                     }
                  }

                  if (this.pushDir == 1) {
                     if (player.yPos == this.yPos - 1024) {
                        if (!player.flags[0] && player.action % 10 == 1) {
                           player.xPos = this.xPos + 4096 - -2048;
                           player.yPos = this.yPos - 512;
                           this.pushDir = 0;
                           this.pushing = false;
                           return;
                        }
                     } else if (player.yPos == this.yPos - 3072 && player.flags[0] && player.action % 10 == 1) {
                        player.xPos = this.xPos - -2048;
                        player.yPos = this.yPos - 4608;
                        this.pushDir = 0;
                        this.pushing = false;
                     }
                  }
               }

            } else {
               this.pushing = false;
            }
         }
      }
   }

   public final boolean canFall(boolean toRight, int unused) {
      // Tests the row one pixel below the feet, in a column 16 pixels beyond the left or right
      // edge.
      int bottom = (this.yPos >> 8) + this.hitbox[3];
      bottom++;
      int row = bottom / GameCanvas.tileHeight;
      int column;
      if (!toRight) {
         column = ((this.xPos >> 8) + this.hitbox[0] - 16) / GameCanvas.tileWidth;
      } else {
         column = ((this.xPos >> 8) + this.hitbox[2] + 16) / GameCanvas.tileWidth;
         // Past the right end of map 0 this answers false.
         if ((this.xPos >> 8) + this.hitbox[2] + 16 >= GameCanvas.mapWidths[0] * GameCanvas.tileWidth) {
            return false;
         }
      }

      // Answers true only when that tile is solid and moveX reports no wall at the current edge.
      if (GameCanvas.getTileType(column, row) != 3) {
         return false;
      } else {
         boolean blocked;
         if (this.xPos > 0) {
            blocked = this.moveX(1, false);
         } else {
            blocked = this.moveX(-1, false);
         }

         if (blocked) {
            return false;
         } else {
            return true;
         }
      }
   }

   public final void resetTimer() {
      // nextInt() % 20 lies in -19..19, and abs gives 0..19, so the timer ends up 10..29.
      this.timer = Math.abs(GameCanvas.random.nextInt() % 20) + 10;
   }

   final boolean attackTarget(Sprite attacker) {
      Sprite nearby = LevelScene.findNearbyActor(this);
      // Hits count only while the argument sprite is in action 7 or below and control is away from
      // section 0.
      if (attacker.action <= 7 && GameCanvas.sectionIndex != 0) {
         if (nearby == null) {
            return false;
         }

         if (nearby.type > 1) {
            return false;
         }

         switch(nearby.type) {
         case 1:
            // A type 1 actor deals selectedSlot + 1, so slot 2 takes 3 hit points. Any other type
            // at 1 or below sets hit points to 0.
            this.hitPoints -= GameCanvas.selectedSlot + 1;
            int baseX = nearby.xPos >> 8;
            // The effect spawns 72 pixels left or 39 pixels right of the actor, by its facing, and
            // 58 pixels above. A request already animating is left alone.
            int offsetX = nearby.flags[0] ? -72 : 39;
            int spawnY = (nearby.yPos >> 8) - 58;
            boolean facingLeft = nearby.flags[0];
            SpawnRequest request = this.effect;
            if (!request.animating) {
               request.animating = true;
               request.animFrame = 0;
               request.fxX = baseX + offsetX;
               request.fxY = spawnY;
               request.mirrored = facingLeft;
            }
            break;
         default:
            this.hitPoints = 0;
         }

         // Cases that break instead of returning end in action 6: type 23 with no hit points and
         // type 24 with hit points left.
         switch(this.type) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 25:
         case 26:
         case 28:
            if (this.hitPoints <= 0) {
               // No hit points gives action 4. Otherwise the screen shakes by 6, the sprite faces
               // the other actor and plays action 3.
               this.setState(4, 1);
               return true;
            } else {
               LevelScene.shakeY = 6;
               LevelScene.shakeX = 6;
               // turn towards the attacker
               if (this.xPos - nearby.xPos > 0 ? this.flags[0] : !this.flags[0]) {
                  this.setFacing(!this.flags[0]);
               }

               this.setState(3, 1);
               return true;
            }
         case 8:
            // With no hit points left the screen shakes by 18 and action 9 starts. Otherwise the
            // screen flashes white and the state is kept.
            if (this.hitPoints <= 0) {
               GameCanvas.shakeActive = true;
               LevelScene.shakeY = 18;
               LevelScene.shakeX = 18;
               this.setState(9, 1);
               return true;
            }

            GameCanvas.flashScreen(16777215);
            return true;
         case 12:
            LevelScene.shakeY = 6;
            LevelScene.shakeX = 6;
            // No hit points gives action 3, under 10 gives 2, and anything else gives 1.
            if (this.hitPoints <= 0) {
               this.setState(3, 1);
            } else if (this.hitPoints < 10) {
               this.setState(2, 1);
            } else {
               this.setState(1, 1);
            }

            return true;
         case 21:
         case 22:
            if (this.hitPoints <= 0) {
               GameCanvas.shakeActive = true;
               LevelScene.shakeY = 18;
               LevelScene.shakeX = 18;
               this.setState(7, 1);
               return true;
            }

            GameCanvas.flashScreen(16777215);
            return true;
         case 23:
            if (this.hitPoints <= 0) {
               GameCanvas.shakeActive = true;
               LevelScene.shakeY = 18;
               LevelScene.shakeX = 18;
               break;
            }

            GameCanvas.flashScreen(16777215);
            return true;
         case 24:
            if (this.hitPoints <= 0) {
               GameCanvas.shakeActive = true;
               LevelScene.shakeY = 18;
               LevelScene.shakeX = 18;
               this.setState(7, 1);
               return true;
            }
            break;
         case 27:
            if (this.hitPoints <= 0) {
               this.setState(5, 1);
               return true;
            } else {
               LevelScene.shakeY = 6;
               LevelScene.shakeX = 6;
               // Facing away only turns the sprite and then gives action 4. When it already faces
               // the actor, a random value % 6 below 2 gives action 3 and anything else gives
               // action 4.
               if (this.xPos - nearby.xPos > 0 ? this.flags[0] : !this.flags[0]) {
                  this.setFacing(!this.flags[0]);
               } else if (Math.abs(GameCanvas.random.nextInt()) % 6 < 2) {
                  this.setState(3, 1);
                  return true;
               }

               this.setState(4, 1);
               return true;
            }
         default:
            // Types with no case keep their state but still report the hit.
            return true;
         }

         this.setState(6, 1);
         return true;
      } else {
         return false;
      }
   }

   private int[] getHitbox() {
      // Returns the live array rather than a copy, so later setState calls change what callers
      // hold.
      if (this.hitbox == null) {
         this.updateHitbox();
      }

      return this.hitbox;
   }

   final boolean pushAside() {
      if (!this.flags[3]) {
         return false;
      } else {
         Sprite player = LevelScene.actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
         // The player is not moved while in an action of 60 or more.
         if (player.action >= 60) {
            return false;
         } else if (this.yPos + (this.hitbox[1] << 8) > player.yPos + (player.hitbox[3] << 8)) {
            return false;
         } else if (this.yPos + (this.hitbox[3] << 8) < player.yPos + (player.hitbox[1] << 8)) {
            return false;
         } else {
            if (this.xPos > player.xPos) {
               if (player.xPos > this.xPos + (this.hitbox[0] - player.getHitbox()[2] << 8)) {
                  // The player moves at most 8 pixels (2048) plus its own speed per call. A
                  // smaller overlap snaps it to touching. Example: a 3-pixel overlap (768) snaps,
                  // and a 12-pixel one steps.
                  if (player.xPos - (this.xPos + (this.hitbox[0] - player.getHitbox()[2] << 8)) > 2048) {
                     player.xPos -= 2048 + player.speedX;
                  } else {
                     player.xPos = this.xPos + (this.hitbox[0] - player.getHitbox()[2] << 8);
                  }

                  // After the push, moveX snaps the player back out of any wall the push moved it
                  // into.
                  player.moveX(-1, false);
                  return true;
               }
            } else if (player.xPos < this.xPos + (this.hitbox[2] - player.getHitbox()[0] << 8)) {
               if (this.xPos + (this.hitbox[2] - player.getHitbox()[0] << 8) - player.xPos > 2048) {
                  player.xPos += 2048 - player.speedX;
               } else {
                  player.xPos = this.xPos + (this.hitbox[2] - player.getHitbox()[0] << 8);
               }

               player.moveX(1, false);
               return true;
            }

            return false;
         }
      }
   }

   final boolean collidesWith(Sprite other) {
      // Reads the other sprite's table, since the attack box belongs to that sprite.
      byte[] table = other.effect.hitTable;

      for(int i = 0; i < 4; ++i) {
         other.cachedHitbox[i] = 0;
      }

      // the attack box sits in the second half of each 8-byte hit table entry
      if (other.tileIndex != -1 && table != null) {
         int index = (other.tileIndex << 3) + 4 + 1;
         table[index] = table[index];
         index = (other.tileIndex << 3) + 4 + 3;
         table[index] = table[index];
         if (table[(other.tileIndex << 3) + 4 + 2] > 0) {
            index = (other.tileIndex << 3) + 4 + 2;
            table[index] = table[index];
         }

         if (table[(other.tileIndex << 3) + 4] > 0) {
            index = (other.tileIndex << 3) + 4;
            table[index] = table[index];
         }

         // The attack box uses bytes 4 to 7 of the entry and is mirrored like the body box when
         // flags[0] is set.
         other.cachedHitbox[1] = table[(other.tileIndex << 3) + 4 + 1];
         other.cachedHitbox[3] = table[(other.tileIndex << 3) + 4 + 3];
         if (other.flags[0]) {
            other.cachedHitbox[0] = -table[(other.tileIndex << 3) + 4 + 2];
            other.cachedHitbox[2] = -table[(other.tileIndex << 3) + 4];
         } else {
            other.cachedHitbox[0] = table[(other.tileIndex << 3) + 4];
            other.cachedHitbox[2] = table[(other.tileIndex << 3) + 4 + 2];
         }
      }

      int[] attackBox = other.cachedHitbox;
      // A box with equal left and right, including the all-zero box, never hits.
      if (attackBox[0] != attackBox[2]) {
         int[] ownBox = this.getHitbox();
         // dx and dy are the pixel offsets of the other sprite from this one, so the attack box
         // can be compared in this sprite's frame. The two tests together are a box overlap test,
         // and touching edges count.
         int dx = other.xPos - this.xPos >> 8;
         int dy = other.yPos - this.yPos >> 8;
         if (dx + attackBox[0] > ownBox[2] || dy + attackBox[1] > ownBox[3]) {
            return false;
         }

         if (dx + attackBox[2] >= ownBox[0] && dy + attackBox[3] >= ownBox[1]) {
            return true;
         }
      }

      return false;
   }

   final void takeDamage(int amount) {
      // A nonzero cooldown ignores the hit completely: no health loss and no state change.
      if (this.cooldown != 0) {
         return;
      } else {
         GameCanvas.healthPercent -= amount;
         GameCanvas.healthBarFlash = 2;
         if (GameCanvas.sectionIndex == 1) {
            // In section 1 control returns to section 0 at its hurt action, for example action 19
            // for slot 1. Elsewhere this sprite plays the slot's hurt action.
            this.transferTo(0, 9);
         } else {
            this.setState(9 + GameCanvas.selectedSlot * 10, 1);
         }

         // Three is the cooldown value set here, blocking damage until something lowers it to 0.
         this.cooldown = 3;
      }
   }
}
