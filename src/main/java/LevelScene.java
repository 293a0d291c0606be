/*
 * Holds each level's actor records and their sprites, moves and animates them each tick, draws
 * them with the MIDP Graphics API, and keeps the camera on the controlled sprite. parseLevel
 * splits a level's bytes into 11-byte records and keeps a backup copy. refreshActors restores the
 * live data from that backup, binds sheet images, fills empty record slots from a shared pool of
 * 61 sprites and snaps the camera. Each tick, updateActors writes back and evicts some sprites,
 * runs movement and per-type behaviour for the rest, then eases the camera, while drawSprites
 * renders visible sprites and advances their frame timers. resetFrame and restoreGrid drop
 * pool-backed sprites and release their pool entries. All state is static and keyed by
 * GameCanvas.levelIndex.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so the one instance matters only because its constructor fills the sprite
 * pool.
 */
public final class LevelScene {
   /**
    * Camera position in whole pixels. Sprite coordinates use 1/256 pixel units and are shifted
    * right by 8 before this is subtracted.
    */
   static int cameraX = 0;
   static int cameraY = 0;
   /**
    * Reusable sprites given to record slots that have no sprite of their own. 61 is the fixed
    * capacity used by every pool loop in this class.
    */
   private static Sprite[] actorPool = new Sprite[61];
   /**
    * Record index that holds each pool sprite, or -1 when the entry is free. The level is not
    * stored, so entries are matched by slot index alone.
    */
   private static short[] poolOwner = new short[61];
   private static boolean[] poolInUse = new boolean[61];
   /**
    * One sprite array per level, six levels, indexed like that level's records. Null entries are
    * filled from the pool by refreshActors.
    */
   static Sprite[][] actorGrid = new Sprite[6][];
   /**
    * A separate sprite that updateActors compares against and restoreGrid hides. No method of this
    * class stores it in actorGrid.
    */
   private static Sprite player = new Sprite();
   /**
    * Number of whole 11-byte records per level, set by parseLevel.
    */
   private static int[] gridSizes = new int[6];
   /**
    * Sprite sheets whose image fields refreshActors binds by sheetId and resetFrame clears.
    */
   static SpawnRequest[] sheets;
   /**
    * Live record bytes that sprites load their state from. updateActors writes flag bytes back
    * into them.
    */
   private static byte[][] gridData = new byte[6][];
   /**
    * Copy of the data as parsed. refreshActors restores gridData from it.
    */
   private static byte[][] gridBackup = new byte[6][];
   /**
    * Copy taken at each refreshActors call, which restoreGrid copies back into gridData.
    */
   private static byte[][] gridSnapshot = new byte[6][];
   /**
    * Byte offset of each record inside the level data, which is always the index times 11.
    */
   private static int[][] gridOffsets = new int[6][];

   /**
    * Remaining shake ticks for each axis. centerCamera nudges the camera 2 pixels per tick and
    * counts these down.
    */
   static int shakeY;
   static int shakeX;

   /**
    * Creates the 61 pool sprites and marks them free. This must run before refreshActors, which
    * calls reset and loadState on pool entries.
    */
   public LevelScene() {
      for(int i = 0; i < 61; ++i) {
         actorPool[i] = new Sprite();
         poolOwner[i] = -1;
         poolInUse[i] = false;
      }
   }

   /**
    * Releases the current level's per-visit data: drops sheet image references, removes
    * pool-backed sprites and frees every pool entry. The pool sprites themselves are not reset
    * here.
    */
   public static void resetFrame() {
      int level = GameCanvas.levelIndex;
      if (sheets != null) {
         for(int i = 0; i < sheets.length; ++i) {
            sheets[i].image = null;
         }
      }

      if (actorGrid[level] != null) {
         for(int j = 0; j < gridSizes[level]; ++j) {
            // Slots 0 and 1 keep their sprites, and so do sprites whose counter is not 0
            // (parseLevel sets 1 on records whose first byte is 2). All other entries are cleared
            // so refreshActors can refill them from the pool.
            if (actorGrid[level][j] != null && j > 1 && actorGrid[level][j].counter == 0) {
               actorGrid[level][j] = null;
            }
         }
      }

      // Every pool entry becomes free and unowned, even though the clearing above only covers the
      // current level.
      for(int k = 0; k < 61; ++k) {
         poolOwner[k] = -1;
         poolInUse[k] = false;
      }

   }

   /**
    * Prepares the current level for play: binds each sheet to its image, rebuilds the live data,
    * loads state into existing sprites, gives pool sprites to empty slots and snaps the camera. It
    * needs parseLevel to have run for this level and the constructor to have built the pool.
    */
   public static void refreshActors() {
      int level = GameCanvas.levelIndex;

      for(int sheetIndex = 0; sheetIndex < sheets.length; ++sheetIndex) {
         // Sheet ids below 3 or above 32 match no case and keep the image they already held, which
         // is null if resetFrame ran first. Id 23 is set to null explicitly.
         switch(sheets[sheetIndex].sheetId) {
         case 3:
            sheets[sheetIndex].image = GameCanvas.healthImage;
            break;
         case 4:
            sheets[sheetIndex].image = GameCanvas.lionImage;
            break;
         case 5:
            sheets[sheetIndex].image = GameCanvas.spiderImage;
            break;
         case 6:
            sheets[sheetIndex].image = GameCanvas.batImage;
            break;
         case 7:
            sheets[sheetIndex].image = GameCanvas.beeImage;
            break;
         case 8:
            sheets[sheetIndex].image = GameCanvas.boss5Image;
            break;
         case 9:
            sheets[sheetIndex].image = GameCanvas.boss4Image;
            break;
         case 10:
            sheets[sheetIndex].image = GameCanvas.boss3Image;
            break;
         case 11:
            sheets[sheetIndex].image = GameCanvas.boss2Image;
            break;
         case 12:
            sheets[sheetIndex].image = GameCanvas.magicDoorImage;
            break;
         case 13:
            sheets[sheetIndex].image = GameCanvas.swordImage;
            break;
         case 14:
            sheets[sheetIndex].image = GameCanvas.doorImages[5];
            break;
         case 15:
            sheets[sheetIndex].image = GameCanvas.doorImages[4];
            break;
         case 16:
            sheets[sheetIndex].image = GameCanvas.doorImages[3];
            break;
         case 17:
            sheets[sheetIndex].image = GameCanvas.doorImages[2];
            break;
         case 18:
            sheets[sheetIndex].image = GameCanvas.doorImages[1];
            break;
         case 19:
            sheets[sheetIndex].image = GameCanvas.doorImages[0];
            break;
         case 20:
            sheets[sheetIndex].image = GameCanvas.iceBergImage;
            break;
         case 21:
            sheets[sheetIndex].image = GameCanvas.breakImage4;
            break;
         case 22:
            sheets[sheetIndex].image = GameCanvas.breakImage3;
            break;
         case 23:
            sheets[sheetIndex].image = null;
            break;
         case 24:
            sheets[sheetIndex].image = GameCanvas.enemy2Image;
            break;
         case 25:
            sheets[sheetIndex].image = GameCanvas.enemy1Image;
            break;
         case 26:
            sheets[sheetIndex].image = GameCanvas.enemy3Image;
            break;
         case 27:
            sheets[sheetIndex].image = GameCanvas.boss1Image;
            break;
         case 28:
            sheets[sheetIndex].image = GameCanvas.kickImage;
            break;
         case 29:
            sheets[sheetIndex].image = GameCanvas.breakImage1;
            break;
         case 30:
            sheets[sheetIndex].image = GameCanvas.breakImage2;
            break;
         case 31:
            sheets[sheetIndex].image = GameCanvas.girl2Image;
            break;
         case 32:
            sheets[sheetIndex].image = GameCanvas.girl1Image;
         }
      }

      // The live data and the snapshot both start from the parsed backup. Flag bytes written back
      // by updateActors are replaced by the parsed values, and restoreGrid later returns to
      // exactly this state.
      System.arraycopy(gridBackup[level], 0, gridData[level], 0, gridBackup[level].length);
      System.arraycopy(gridBackup[level], 0, gridSnapshot[level], 0, gridBackup[level].length);

      Sprite placed;
      // Sprites kept through resetFrame reload their state from the fresh bytes before any empty
      // slot is filled.
      for(int actorIndex = 0; actorIndex < gridSizes[level]; ++actorIndex) {
         if ((placed = actorGrid[level][actorIndex]) != null) {
            placed.loadState(gridData[level], gridOffsets[level][actorIndex]);
         }
      }

      // empty slots take the first free sprite of the pool
      for(int slotIndex = 0; slotIndex < gridSizes[level]; ++slotIndex) {
         if (actorGrid[level][slotIndex] == null) {
            placed = null;
            // Linear search from entry 0. The pool needs a free entry for every empty grid slot;
            // otherwise placed stays null when poolSlot reaches 61.
            int poolSlot = 0;
            while (true) {
               if (poolSlot < 61) {
                  if (poolInUse[poolSlot]) {
                     ++poolSlot;
                     continue;
                  }

                  // The owner is the record index, which updateActors and restoreGrid match when
                  // they release the entry.
                  poolOwner[poolSlot] = (short)slotIndex;
                  poolInUse[poolSlot] = true;
                  // reset clears state left by the previous owner before loadState fills the
                  // sprite from this record.
                  actorPool[poolSlot].reset();
                  placed = actorPool[poolSlot];
               }

               actorGrid[level][slotIndex] = placed;
               placed.loadState(gridData[level], gridOffsets[level][slotIndex]);
               break;
            }
         }
      }

      // Snaps straight to the controlled sprite, chosen by sectionIndex, and requests a full
      // redraw.
      centerCamera(true, actorGrid[level][GameCanvas.sectionIndex]);
   }

   /**
    * Splits raw level bytes into 11-byte records for the current level, keeping a live copy and a
    * backup. Trailing bytes short of a full record are ignored: 100 bytes give 9 records at
    * offsets 0 to 88. Always returns 0.
    */
   public static int parseLevel(byte[] rawData, int dataLength) {
      int level = GameCanvas.levelIndex;
      // gridSnapshot is allocated here but stays all zero until refreshActors copies into it.
      gridBackup[level] = new byte[dataLength];
      gridSnapshot[level] = new byte[dataLength];
      gridData[level] = new byte[dataLength];
      System.arraycopy(rawData, 0, gridData[level], 0, dataLength);
      System.arraycopy(gridData[level], 0, gridBackup[level], 0, dataLength);
      gridSizes[level] = dataLength / 11;
      gridOffsets[level] = new int[gridSizes[level]];
      actorGrid[level] = new Sprite[gridSizes[level]];
      int byteOffset = 0;

      for(int spriteIndex = 0; spriteIndex < gridSizes[level]; ++spriteIndex) {
         gridOffsets[level][spriteIndex] = byteOffset;
         // Slots 0 and 1 always get a dedicated sprite. Later records get one only when their
         // first byte is 2; spriteIndex * 11 equals byteOffset, so that test reads the current
         // record's first byte. Counter 1 marks these sprites so resetFrame and restoreGrid keep
         // them.
         if (spriteIndex < 2) {
            actorGrid[level][spriteIndex] = new Sprite();
         } else if (gridData[level][spriteIndex * 11] == 2) {
            actorGrid[level][spriteIndex] = new Sprite();
            actorGrid[level][spriteIndex].counter = 1;
         }

         byteOffset += 11;
      }

      return 0;
   }

   /**
    * Draws every visible sprite (flags[3]) of the current level and, in game state 7, advances its
    * animation timer. Does nothing while GameCanvas.suspended is set. Slots are visited from the
    * last down, so slots 0 and 1 are painted last and appear on top. The clip is restored to the
    * full screen at the end.
    */
   public static void drawSprites() {
      if (!GameCanvas.suspended) {
         int level = GameCanvas.levelIndex;

         for(int spriteIndex = gridSizes[level] - 1; spriteIndex >= 0; --spriteIndex) {
            Sprite sprite;
            if ((sprite = actorGrid[level][spriteIndex]) != null && sprite.flags[3]) {
               // Types below 1 are drawn wherever they are. Other types are drawn only when
               // Sprite.isOnScreen accepts them, so their animation also advances only while on
               // screen.
               if (sprite.type < 1 || Sprite.isOnScreen(sprite)) {
                  // Positions are fixed point with 8 fractional bits, so xPos 25600 is pixel 100.
                  // With the camera at 60, that is screen x 40.
                  int screenX = (sprite.xPos >> 8) - cameraX;
                  int screenY = (sprite.yPos >> 8) - cameraY;
                  SpawnRequest effect = sprite.effect;
                  boolean flipX = sprite.flags[0];
                  boolean flipY = sprite.flags[1];
                  // tileIndex selects the frame. Each 4-byte part of the frame is drawn as one
                  // clipped piece of the sheet image.
                  byte[] frameRects = effect.frames[sprite.tileIndex];
                  int imgW = effect.image.getWidth();
                  int imgH = effect.image.getHeight();

                  // each part of the frame: rect index, transform, x offset, y offset
                  for(int part = 0; part < frameRects.length; part += 4) {
                     // Each entry in imageRects takes 4 bytes (x, y, w, h), so the rect index is
                     // multiplied by 4. All bytes are read unsigned.
                     int rectOffset = (frameRects[part] & 255) << 2;
                     // Transform bits: 1 mirrors horizontally, 2 mirrors vertically, and 4 swaps
                     // the piece's width and height on screen.
                     int transform = frameRects[part + 1] & 255;
                     int frameX = effect.imageRects[rectOffset] & 255;
                     int frameY = effect.imageRects[rectOffset + 1] & 255;
                     int frameW = effect.imageRects[rectOffset + 2] & 255;
                     int frameH = effect.imageRects[rectOffset + 3] & 255;
                     // Rects reaching past the image edge are trimmed: image width 64 with rect x
                     // 60 and width 8 trims to width 4. A rect that starts outside the image gets
                     // a zero or negative size and is skipped by the check below.
                     if (frameX + frameW > imgW) {
                        frameW = imgW - frameX;
                     }

                     if (frameY + frameH > imgH) {
                        frameH = imgH - frameY;
                     }

                     if (frameW > 0 && frameH > 0) {
                        int drawX;
                        // A mirrored sprite negates the part's offset and toggles the matching
                        // transform bit, so a part already mirrored in the data is drawn
                        // unmirrored.
                        if (flipX) {
                           drawX = screenX - frameRects[part + 2];
                           transform ^= 1;
                        } else {
                           drawX = screenX + frameRects[part + 2];
                        }

                        int drawY;
                        if (flipY) {
                           drawY = screenY - frameRects[part + 3];
                           transform ^= 2;
                        } else {
                           drawY = screenY + frameRects[part + 3];
                        }

                        int clipW;
                        int clipH;
                        // With bit 4 set, the piece covers frameH by frameW on screen. drawX moves
                        // left by that width unless bit 1 is set, and drawY moves up by that
                        // height when bit 2 is set. Without bit 4, bits 1 and 2 move the piece
                        // left or up by its own size.
                        if ((transform & 4) != 0) {
                           if ((transform & 1) == 0) {
                              drawX -= frameH;
                           }

                           if ((transform & 2) != 0) {
                              drawY -= frameW;
                           }

                           clipW = frameH;
                           clipH = frameW;
                        } else {
                           if ((transform & 1) != 0) {
                              drawX -= frameW;
                           }

                           if ((transform & 2) != 0) {
                              drawY -= frameH;
                           }

                           clipW = frameW;
                           clipH = frameH;
                        }

                        // rotation is a MIDP transform constant for drawRegion: 2 is TRANS_MIRROR,
                        // 1 is TRANS_MIRROR_ROT180 and 3 is TRANS_ROT180. The whole sheet is
                        // transformed, so the rect's source position is remapped into the
                        // transformed image: width 100, x 10, w 20 mirrored gives x 70. Values 4
                        // to 7 remap with width and height exchanged and keep rotation 0.
                        int rotation;
                        int swap;
                        switch(transform) {
                        case 1:
                           rotation = 2;
                           frameX = imgW - frameX - frameW;
                           break;
                        case 2:
                           rotation = 1;
                           frameY = imgH - frameY - frameH;
                           break;
                        case 3:
                           rotation = 3;
                           frameX = imgW - frameX - frameW;
                           frameY = imgH - frameY - frameH;
                           break;
                        case 4:
                           rotation = 0;
                           swap = frameX;
                           frameX = imgH - frameY - frameH;
                           frameY = swap;
                           break;
                        case 5:
                           rotation = 0;
                           swap = frameX;
                           frameX = frameY;
                           frameY = swap;
                           break;
                        case 6:
                           rotation = 0;
                           swap = frameX;
                           frameX = imgH - frameY - frameH;
                           frameY = imgW - swap - frameW;
                           break;
                        case 7:
                           rotation = 0;
                           swap = frameX;
                           frameX = frameY;
                           frameY = imgW - swap - frameW;
                           break;
                        default:
                           rotation = 0;
                        }

                        // Pieces wholly above or below the screen are skipped. Partly visible ones
                        // get a clip cut at the screen's top or bottom edge: drawY -5 with height
                        // 20 clips to rows 0 to 14.
                        if (drawY + clipH >= 0 && drawY < GameCanvas.screenHeight) {
                           if (drawY < 0) {
                              GameCanvas.screenGraphics.setClip(drawX, 0, clipW, clipH + drawY);
                              GameCanvas.screenGraphics.clipRect(drawX, 0, clipW, clipH + drawY);
                           } else if (drawY + clipH > GameCanvas.screenHeight) {
                              GameCanvas.screenGraphics.setClip(drawX, drawY, clipW, GameCanvas.screenHeight - drawY);
                              GameCanvas.screenGraphics.clipRect(drawX, drawY, clipW, GameCanvas.screenHeight - drawY);
                           } else {
                              GameCanvas.screenGraphics.setClip(drawX, drawY, clipW, clipH);
                              GameCanvas.screenGraphics.clipRect(drawX, drawY, clipW, clipH);
                           }

                           // The full sheet is drawn shifted by the rect position so that only the
                           // clipped rect shows. With a rotation, drawRegion transforms the whole
                           // image first.
                           if (rotation == 0) {
                              GameCanvas.screenGraphics.drawImage(effect.image, drawX - frameX, drawY - frameY, Graphics.TOP | Graphics.LEFT);
                           } else {
                              GameCanvas.screenGraphics.drawRegion(effect.image, 0, 0, effect.image.getWidth(), effect.image.getHeight(), rotation, drawX - frameX, drawY - frameY, Graphics.TOP | Graphics.LEFT);
                           }
                        }
                     }
                  }

                  // An active overlay draws one of three pieces of attackProImage at the effect's
                  // world position. It steps through pieces 0, 1 and 2, one per drawn frame, then
                  // switches itself off. Each piece is chosen by shifting the image left by 0, 33
                  // or 82 pixels inside a clip window of that piece's size.
                  if ((effect = sprite.effect).animating) {
                     // The two branches differ only in the x offset used for piece 2: 4 pixels
                     // here versus 5 below.
                     if (effect.mirrored) {
                        switch(effect.animFrame) {
                        case 0:
                           GameCanvas.screenGraphics.setClip(effect.fxX - cameraX, effect.fxY - cameraY, 33, 55);
                           GameCanvas.screenGraphics.drawImage(GameCanvas.attackProImage, effect.fxX - cameraX, effect.fxY - cameraY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 1:
                           GameCanvas.screenGraphics.setClip(effect.fxX - 9 - cameraX, effect.fxY - cameraY, 49, 62);
                           GameCanvas.screenGraphics.drawImage(GameCanvas.attackProImage, effect.fxX - 9 - cameraX - 33, effect.fxY - cameraY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 2:
                           GameCanvas.screenGraphics.setClip(effect.fxX - 4 - cameraX, effect.fxY - cameraY, 54, 62);
                           GameCanvas.screenGraphics.drawImage(GameCanvas.attackProImage, effect.fxX - 4 - cameraX - 82, effect.fxY - cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                     } else {
                        switch(effect.animFrame) {
                        case 0:
                           GameCanvas.screenGraphics.setClip(effect.fxX - cameraX, effect.fxY - cameraY, 33, 55);
                           GameCanvas.screenGraphics.drawImage(GameCanvas.attackProImage, effect.fxX - cameraX, effect.fxY - cameraY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 1:
                           GameCanvas.screenGraphics.setClip(effect.fxX - 9 - cameraX, effect.fxY - cameraY, 49, 62);
                           GameCanvas.screenGraphics.drawImage(GameCanvas.attackProImage, effect.fxX - 9 - cameraX - 33, effect.fxY - cameraY, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 2:
                           GameCanvas.screenGraphics.setClip(effect.fxX - 5 - cameraX, effect.fxY - cameraY, 54, 62);
                           GameCanvas.screenGraphics.drawImage(GameCanvas.attackProImage, effect.fxX - 5 - cameraX - 82, effect.fxY - cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                     }

                     ++effect.animFrame;
                     if (effect.animFrame > 2) {
                        effect.animating = false;
                     }
                  }

                  // Frame timing runs only in game state 7 and only for sprites with a tile and a
                  // non-negative subState, so a negative subState holds the animation still.
                  if (GameCanvas.gameState == 7 && sprite.tileIndex != -1 && sprite.subState >= 0) {
                     ++sprite.subState;
                     int action = sprite.action;
                     int frame = sprite.frame;
                     // duration of the current frame, -1 when out of range
                     int duration = action >= 0 && action < effect.rowLengths.length ? (frame >= 0 && frame < effect.rowLengths[action] ? effect.rowData[action][(frame << 1) + 1] : -1) : -1;
                     // subState counts draws since the frame began, so a frame with duration 3
                     // changes on its third draw. An out-of-range frame gives -1 and advances at
                     // once.
                     if (sprite.subState >= duration) {
                        ++sprite.frame;
                        // At the end of the row, a sprite with holdLastFrame set stays on the last
                        // frame, and any other sprite wraps to frame 0. Either way active is set,
                        // and the update code waits for active before changing state.
                        if (sprite.frame >= sprite.effect.rowLengths[sprite.action]) {
                           if (sprite.holdLastFrame) {
                              --sprite.frame;
                           } else {
                              sprite.frame = 0;
                           }

                           sprite.active = true;
                        }

                        // The new tileIndex comes from the row's frame value, read unsigned, and
                        // the frame timer restarts at 0.
                        sprite.tileIndex = sprite.effect.frameValue(sprite.action, sprite.frame) & 255;
                        sprite.subState = 0;
                     }
                  }
               }
            }
         }

         GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
   }

   /**
    * Returns the visible sprite of type 0 or 1, other than the given one, that the given sprite
    * collides with. Searches from the highest slot down, so the highest matching index wins.
    * Returns null if there is none.
    */
   static Sprite findNearbyActor(Sprite sourceSprite) {
      int level = GameCanvas.levelIndex;

      for(int spriteIndex = gridSizes[level] - 1; spriteIndex >= 0; --spriteIndex) {
         Sprite nearby;
         if ((nearby = actorGrid[level][spriteIndex]) != null && nearby.flags[3] && nearby != sourceSprite && nearby.type <= 1 && sourceSprite.collidesWith(nearby)) {
            return nearby;
         }
      }

      return null;
   }

   /**
    * Runs one game tick for the current level, slot by slot from the highest index down, then
    * eases the camera. Slots above 1 whose sprite has flags[2] clear are written back and evicted.
    * Other sprites get movement, physics and per-type behaviour if they are visible, have a tile,
    * are on screen or of type 0 or 1, and are not frozen by a story scene.
    */
   public final void updateActors() {
      int level = GameCanvas.levelIndex;

      for(int spriteIndex = gridSizes[level] - 1; spriteIndex >= 0; --spriteIndex) {
         Sprite sprite;
         // Eviction covers slots above 1 whose sprite has flags[2] false and is not the player
         // field. Such a sprite leaves its flags in the data and gives its pool entry back.
         if ((sprite = actorGrid[level][spriteIndex]) != null && spriteIndex > 1 && !sprite.flags[2] && !sprite.equals(player)) {
            int slotIndex = spriteIndex;
            int spriteLevel = GameCanvas.levelIndex;
            Sprite removedSprite = actorGrid[spriteLevel][slotIndex];
            byte[] levelData = gridData[spriteLevel];
            // the flag byte lies two bytes into the sprite's record
            int dataOff = gridOffsets[spriteLevel][slotIndex] + 2;
            // Flags pack as bits 1, 2, 4 and 8 for flags 0 to 3, so flags 0 and 3 set give 9.
            // flags[2] is false on this path, so bit 4 stays clear.
            byte flagBits = 0;
            if (removedSprite.flags[0]) {
               flagBits = 1;
            }

            if (removedSprite.flags[1]) {
               flagBits = (byte)(flagBits + 2);
            }

            if (removedSprite.flags[2]) {
               flagBits = (byte)(flagBits + 4);
            }

            if (removedSprite.flags[3]) {
               flagBits = (byte)(flagBits + 8);
            }

            levelData[dataOff] = flagBits;
            // Only the first pool entry owned by this slot index is freed and reset. The slot
            // stays null until refreshActors refills it.
            actorGrid[spriteLevel][slotIndex] = null;

            for(int poolSlot = 0; poolSlot < 61; ++poolSlot) {
               if (poolOwner[poolSlot] == slotIndex) {
                  poolInUse[poolSlot] = false;
                  actorPool[poolSlot].reset();
                  break;
               }
            }
         } else if (sprite != null) {
            Sprite spriteRef = sprite;
            // During a story scene, types 2 to 5, 8 and 21 to 28 are frozen. Otherwise a visible
            // sprite with a tile updates when it is of type 0 or 1 or is on screen.
            if (sprite.flags[3] && spriteRef.tileIndex != -1 && (spriteRef.type <= 1 || Sprite.isOnScreen(spriteRef)) && (!GameCanvas.storyActive || (spriteRef.type < 2 || spriteRef.type > 5) && spriteRef.type != 8 && (spriteRef.type < 21 || spriteRef.type > 28))) {
               if (spriteRef.cooldown > 0) {
                  --spriteRef.cooldown;
               }

               // Only these types move physically. All other types go straight to the velocity
               // update below.
               switch(spriteRef.type) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 24:
               case 25:
               case 26:
               case 27:
               case 28: {
                  if (spriteRef.speedX == 0 && spriteRef.speedY == 0) {
                     break;
                  }

                  // move in small steps so collisions are not skipped
                  int moveSteps = Math.max(Math.abs(spriteRef.speedX / GameCanvas.tileWidth) >> 8, Math.abs(spriteRef.speedY / GameCanvas.tileHeight) >> 8) + 1;
                  // With tileWidth 16, speedX 8192 gives 8192 / 16 = 512, which shifts down to 2,
                  // so there are 3 steps of 2730 units each. Slower sprites move in a single step.
                  int stepX = spriteRef.speedX / moveSteps;
                  int stepY = spriteRef.speedY / moveSteps;
                  // Contact tiles are cleared and probed again during this move. Any side still at
                  // -1 afterwards gets a final moveX or moveY call with true below.
                  spriteRef.leftTile = -1;
                  spriteRef.rightTile = -1;
                  spriteRef.ceilingTile = -1;
                  spriteRef.floorTile = -1;
                  spriteRef.pushing = false;
                  // pushing is first cleared, then set from the shared Sprite.isAnyPushing result.
                  spriteRef.pushing = Sprite.isAnyPushing();
                  // Before moving, the sprite probes both sides and drops horizontal motion toward
                  // any side that reports blocked. Types 0 and 1 in action 3 probe only downward.
                  // The facing flag changes only which side is probed first.
                  if (spriteRef.type <= 1 && spriteRef.action == 3) {
                     spriteRef.moveY(1, false);
                  } else if (spriteRef.flags[0]) {
                     if (spriteRef.moveX(-1, false) && stepX < 0) {
                        stepX = 0;
                     }

                     if (spriteRef.moveX(1, false) && stepX > 0) {
                        stepX = 0;
                     }
                  } else {
                     if (spriteRef.moveX(1, false) && stepX > 0) {
                        stepX = 0;
                     }

                     if (spriteRef.moveX(-1, false) && stepX < 0) {
                        stepX = 0;
                     }
                  }

                  // Each step applies x and then y and re-checks the side it moves toward. Once an
                  // axis is blocked it stays at zero for the remaining steps.
                  for(int step = 0; step < moveSteps; ++step) {
                     spriteRef.xPos += stepX;
                     if (spriteRef.speedX != 0) {
                        boolean blockedX;
                        if (spriteRef.speedX > 0) {
                           blockedX = spriteRef.moveX(1, false);
                        } else {
                           blockedX = spriteRef.moveX(-1, false);
                        }

                        if (blockedX) {
                           stepX = 0;
                        }
                     }

                     spriteRef.yPos += stepY;
                     if (spriteRef.speedY != 0) {
                        boolean blockedY;
                        if (spriteRef.speedY > 0) {
                           // A type 0 sprite landing while its action is below 60 clears boosted
                           // and switches to action 6 of the current selectedSlot group; slot 2
                           // gives action 26.
                           if ((blockedY = spriteRef.moveY(1, false)) && spriteRef.type <= 0 && spriteRef.action < 60) {
                              spriteRef.boosted = false;
                              spriteRef.setState(6 + GameCanvas.selectedSlot * 10, 1);
                           }
                        } else {
                           blockedY = spriteRef.moveY(-1, false);
                        }

                        if (blockedY) {
                           stepY = 0;
                        }
                     }
                  }

                  // A blocked vertical move ends vertical speed. accelY is cleared only when the
                  // sprite was moving down, so a sprite blocked upward keeps its acceleration.
                  if (stepY == 0) {
                     if (spriteRef.speedY > 0) {
                        spriteRef.accelY = 0;
                     }

                     spriteRef.speedY = 0;
                  }

                  if (spriteRef.leftTile == -1) {
                     spriteRef.moveX(-1, true);
                  }

                  if (spriteRef.rightTile == -1) {
                     spriteRef.moveX(1, true);
                  }

                  if (spriteRef.ceilingTile == -1) {
                     spriteRef.moveY(-1, true);
                  }

                  if (spriteRef.floorTile == -1) {
                     spriteRef.moveY(1, true);
                  }
                  break;
               }
               }

               // Acceleration is applied after the move, so it shapes next tick's motion. Downward
               // speed is capped at 4096, which is 16 pixels per tick.
               spriteRef.speedX += spriteRef.accelX;
               spriteRef.speedY += spriteRef.accelY;
               if (spriteRef.speedY > 4096) {
                  spriteRef.speedY = 4096;
               }

               // Per-type behaviour. Every case that uses a target takes the controlled sprite in
               // slot sectionIndex.
               switch(spriteRef.type) {
               case 0:
                  spriteRef.updateAi();
                  break;
               case 1:
                  spriteRef.updateAttack();
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
               case 25:
               case 26:
               case 28: {
                  Sprite target = actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
                  // Contact hurts the target by 5 when sectionIndex is 1, or when its action is
                  // below 60 and its action modulo 10 is 0, 1, 7 or 8.
                  boolean touched = target.collidesWith(spriteRef);
                  if (touched && (GameCanvas.sectionIndex == 1 || target.action < 60 && (target.action % 10 <= 1 || target.action % 10 <= 8 && target.action % 10 >= 7))) {
                     target.takeDamage(5);
                  }

                  // Action 0 idles, counting pendingAction while active and near the player. With
                  // the target in range in x (8192, i.e. 32 pixels, or 64 for type 28), passing
                  // isWithinY(2560), with action below 60 and on the side the sprite faces, more
                  // than 10 counts start attack action 2. Out of range, more than 8 counts reset
                  // the timer and start walking in action 1.
                  switch(spriteRef.action) {
                  case 0:
                     spriteRef.pushAside();
                     if (!spriteRef.attackTarget(target)) {
                        if (spriteRef.active && spriteRef.isNearPlayer()) {
                           int range = 8192;
                           if (spriteRef.type == 28) {
                              range = 16384;
                           }

                           ++spriteRef.pendingAction;
                           // Facing test: when the sprite is right of the target, flags[0] must be
                           // false; otherwise it must be true.
                           if (Math.abs(spriteRef.xPos - target.xPos) <= range && spriteRef.isWithinY(2560) && target.action < 60 && (spriteRef.xPos - target.xPos > 0 ? !spriteRef.flags[0] : spriteRef.flags[0])) {
                              if (spriteRef.pendingAction > 10) {
                                 spriteRef.setState(2, 1);
                                 spriteRef.pendingAction = 0;
                              }
                              // continue moves on to the next sprite, so the in-range case never
                              // reaches the walk check below.
                              continue;
                           }

                           if (spriteRef.pendingAction > 8) {
                              spriteRef.resetTimer();
                              spriteRef.setState(1, 1);
                              spriteRef.pendingAction = 0;
                           }
                        }
                     }
                     break;
                  case 1:
                     spriteRef.pushAside();
                     // While walking, a target that comes into range on the facing side returns
                     // the sprite to action 0 at once.
                     if (!spriteRef.attackTarget(target) && spriteRef.isNearPlayer()) {
                        int range = 8192;
                        if (spriteRef.type == 28) {
                           range = 16384;
                        }

                        if (Math.abs(spriteRef.xPos - target.xPos) <= range && spriteRef.isWithinY(2560) && target.action < 60 && (spriteRef.xPos - target.xPos > 0 ? !spriteRef.flags[0] : spriteRef.flags[0])) {
                           spriteRef.setState(0, 1);
                           spriteRef.pendingAction = 0;
                           continue;
                        }

                        ++spriteRef.pendingAction;
                        if (spriteRef.ready) {
                           ++spriteRef.timer;
                        }

                        // A walking sprite turns around and goes idle in either case. Without
                        // ready, it turns after timer ticks or when canFall finds no ground ahead.
                        // With ready, it turns after 32 timer ticks.
                        if (!spriteRef.ready && (spriteRef.pendingAction > spriteRef.timer || !spriteRef.canFall(spriteRef.flags[0], 16)) || spriteRef.ready && spriteRef.timer >= 32) {
                           spriteRef.setFacing(!spriteRef.flags[0]);
                           spriteRef.setState(0, 1);
                           spriteRef.pendingAction = 0;
                           spriteRef.timer = 0;
                        }
                     }
                     break;
                  case 2:
                     spriteRef.pushAside();
                     // Action 2 is the attack. A type 2 sprite showing tile 6 shakes the screen
                     // vertically for 6 ticks, and the sprite returns to action 0 once its
                     // animation row completes and sets active.
                     if (spriteRef.type == 2 && spriteRef.tileIndex == 6) {
                        shakeY = 6;
                     }

                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  case 3:
                     spriteRef.pushAside();
                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  case 4:
                     // Action 4 hides the sprite once its animation completes. Hidden sprites are
                     // skipped by drawSprites and by this update.
                     if (spriteRef.active) {
                        spriteRef.flags[3] = false;
                     }
                  }
                  break;
               }
               case 6:
                  spriteRef.checkStomp();
                  break;
               case 7:
               case 9:
               case 10:
               case 11:
                  // Types 7, 9, 10 and 11 push other sprites in action 0 or 1, passing that action
                  // number to pushSprites.
                  switch(spriteRef.action) {
                  case 0:
                     spriteRef.pushSprites(0);
                     break;
                  case 1:
                     spriteRef.pushSprites(1);
                  }
                  break;
               case 8: {
                  // When storyIndex is 3, the sprite only waits for the controlled sprite to come
                  // within 5632 units in x and pass isWithinY(15360) while its action modulo 10 is
                  // 0 or 1. It then puts that sprite in its group's action 0 and starts the story
                  // scene; no damage or behaviour runs.
                  int spriteLevel = GameCanvas.levelIndex;
                  Sprite target = actorGrid[spriteLevel][GameCanvas.sectionIndex];
                  if (GameCanvas.storyIndex == 3) {
                     if (Math.abs(spriteRef.xPos - actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex].xPos) <= 5632 && spriteRef.isWithinY(15360) && target.action % 10 <= 1) {
                        target.setState(GameCanvas.selectedSlot * 10, 1);
                        GameCanvas.storyActive = true;
                     }
                     break;
                  }

                  boolean touched = target.collidesWith(spriteRef);
                  // Contact deals 10 when sectionIndex is 1 or the target's action modulo 10 is 0,
                  // 1, 7 or 8, with no limit on the action value.
                  if (touched && (GameCanvas.sectionIndex == 1 || target.action % 10 <= 1 || target.action % 10 <= 8 && target.action % 10 >= 7)) {
                     target.takeDamage(10);
                  }

                  // Cases that break fall through to the step after the switch, which moves to
                  // action + 1 once the animation completes; cases that continue skip it. Action 7
                  // therefore advances to 8. Actions 2 to 6 and 8 first call setState(0, 1) and
                  // then reach that step with whatever state it left.
                  switch(spriteRef.action) {
                  case 0:
                     if (!spriteRef.attackTarget(target)) {
                        if (spriteRef.active && spriteRef.isNearPlayer()) {
                           ++spriteRef.pendingAction;
                           if (spriteRef.isWithinY(15360) && spriteRef.pendingAction > 16) {
                              spriteRef.setState(spriteRef.action + 1, 1);
                              spriteRef.pendingAction = 0;
                           }
                        }
                     }
                     continue;
                  case 1:
                     if (spriteRef.active) {
                        // Picks action 2 to 7 at random and shakes both axes for 12 ticks.
                        spriteRef.setState(Math.abs(GameCanvas.random.nextInt()) % 6 + 2, 1);
                        shakeY = 12;
                        shakeX = 12;
                     }
                     continue;
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 8:
                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  case 7:
                     break;
                  case 9:
                     // On defeat the sprite hides and slot 2 is shown, or slot 3 when
                     // itemUnlocked[2] is already set. With storyIndex 4 a story scene then
                     // starts.
                     if (spriteRef.active) {
                        if (!GameCanvas.itemUnlocked[2]) {
                           actorGrid[spriteLevel][2].flags[3] = true;
                        } else {
                           actorGrid[spriteLevel][3].flags[3] = true;
                        }

                        spriteRef.flags[3] = false;
                        if (GameCanvas.storyIndex == 4) {
                           GameCanvas.storyActive = true;
                        }
                     }
                     continue;
                  default:
                     continue;
                  }

                  if (spriteRef.active) {
                     spriteRef.setState(spriteRef.action + 1, 1);
                  }
                  break;
               }
               // Actions 0 to 2 push aside and attack the target. Action 3 hides the sprite after
               // its animation.
               case 12: {
                  Sprite target = actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
                  switch(spriteRef.action) {
                  case 0:
                     spriteRef.pushAside();
                     spriteRef.attackTarget(target);
                     break;
                  case 1:
                     spriteRef.pushAside();
                     spriteRef.attackTarget(target);
                     break;
                  case 2:
                     spriteRef.pushAside();
                     spriteRef.attackTarget(target);
                     break;
                  case 3:
                     if (spriteRef.active) {
                        spriteRef.flags[3] = false;
                     }
                  }
                  break;
               }
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18: {
                  Sprite target = actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
                  switch(spriteRef.action) {
                  case 0:
                     // Action 0 reacts once pushAside reports contact while sectionIndex is 0 and
                     // the animation has completed. A locked door (types 13 to 17 with
                     // itemUnlocked[type - 12] false) starts the ending story only while the
                     // controlled sprite's flags[0] is clear. An unlocked door at its matching
                     // segment start begins a story scene. Otherwise the door opens and locks
                     // input for 10 ticks.
                     if (spriteRef.active && spriteRef.pushAside() && GameCanvas.sectionIndex == 0) {
                        if (spriteRef.type != 18 && !GameCanvas.itemUnlocked[spriteRef.type - 12]) {
                           if (!target.flags[0]) {
                              GameCanvas.storyActive = true;
                              GameCanvas.endingStoryActive = true;
                           }
                           continue;
                        }

                        if (spriteRef.type != 18 && GameCanvas.storyIndex == GameCanvas.segmentStarts[spriteRef.type - 13]) {
                           target.setState(GameCanvas.selectedSlot * 10, 1);
                           GameCanvas.storyActive = true;
                           continue;
                        }

                        target.setState(GameCanvas.selectedSlot * 10, 1);
                        // elapsedFrames carries the chosen door number, from 1 for type 13 to 6
                        // for type 18. centerCamera uses it as the next levelIndex when the
                        // controlled sprite reaches the right edge of level 0.
                        GameCanvas.elapsedFrames = spriteRef.type - 12;
                        spriteRef.setState(1, 1);
                        GameCanvas.inputLockTicks = 10;
                        shakeY = 8;
                        shakeY = 8;
                     }
                     break;
                  // Actions 1 to 3 keep input locked while the door advances. Action 1 puts the
                  // controlled sprite into its group's action 1, and action 2 waits for contact
                  // before returning it to action 0.
                  case 1:
                     GameCanvas.inputLockTicks = 10;
                     if (spriteRef.active) {
                        spriteRef.setState(2, 1);
                        target.setState(GameCanvas.selectedSlot * 10 + 1, 1);
                     }
                     break;
                  case 2:
                     GameCanvas.inputLockTicks = 10;
                     if (spriteRef.active && target.collidesWith(spriteRef)) {
                        target.setState(GameCanvas.selectedSlot * 10, 1);
                        spriteRef.setState(3, 1);
                        shakeY = 8;
                        shakeY = 8;
                     }
                     break;
                  case 3:
                     GameCanvas.inputLockTicks = 10;
                     if (spriteRef.active) {
                        spriteRef.setState(spriteRef.action + 1, 1);
                     }
                     break;
                  case 4:
                     spriteRef.pushAside();
                  }
                  break;
               }
               case 19: {
                  // Action 0 moves to action levelIndex + 1 after its animation, so levelIndex 0
                  // gives variant 1 and levelIndex 5 gives variant 6.
                  int spriteLevel = GameCanvas.levelIndex;
                  Sprite target = actorGrid[spriteLevel][GameCanvas.sectionIndex];
                  switch(spriteRef.action) {
                  case 0:
                     if (spriteRef.active) {
                        spriteRef.setState(GameCanvas.levelIndex + 1, 1);
                     }
                     break;
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                     // Touching variants 1 to 5 moves them to action + 6 (7 to 11) and plays sound
                     // 2. Variant 6 instead rises 6144 units (24 pixels) and moves to action 12.
                     if (spriteRef.pushAside()) {
                        spriteRef.setState(spriteRef.action + 6, 1);
                        GameCanvas.playSound(2);
                     }
                     break;
                  case 6:
                     if (spriteRef.pushAside()) {
                        spriteRef.yPos -= 6144;
                        spriteRef.setState(spriteRef.action + 6, 1);
                     }
                     break;
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                     // Collecting hides the sprite and unlocks item action - 6 (1 to 5). Every
                     // action except 7 also shows slot 3, and a story scene starts when storyIndex
                     // equals segmentEnds[action - 7].
                     if (spriteRef.active) {
                        spriteRef.flags[3] = false;
                        GameCanvas.itemUnlocked[spriteRef.action - 6] = true;
                        if (spriteRef.action != 7) {
                           actorGrid[spriteLevel][3].flags[3] = true;
                        }

                        if (GameCanvas.storyIndex == GameCanvas.segmentEnds[spriteRef.action - 7]) {
                           GameCanvas.storyActive = true;
                        }
                     }
                     break;
                  case 12:
                     // Action 12 starts a story scene at storyIndex 14. Otherwise it moves to
                     // action 13, resets the controlled sprite to action 0 and sets selectedSlot
                     // to 0. Action 13 then moves to action 5 and clears itemUnlocked 1 to 4.
                     if (spriteRef.active) {
                        if (GameCanvas.storyIndex == 14) {
                           GameCanvas.storyActive = true;
                           continue;
                        }

                        spriteRef.setState(13, 1);
                        target.setState(0, 1);
                        GameCanvas.selectedSlot = 0;
                     }
                     break;
                  case 13:
                     if (spriteRef.active) {
                        spriteRef.setState(5, 1);
                        GameCanvas.itemUnlocked[1] = false;
                        GameCanvas.itemUnlocked[2] = false;
                        GameCanvas.itemUnlocked[3] = false;
                        GameCanvas.itemUnlocked[4] = false;
                     }
                  }
                  break;
               }
               // A fixed sequence. Action 0 waits for sectionIndex 0, and action 1 hides the
               // controlled sprite on contact. Action 2 hides this sprite and sets loading, which
               // centerCamera turns into a level change. Actions 3 to 5 show the controlled sprite
               // again and finally hide this one.
               case 20: {
                  Sprite target = actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
                  switch(spriteRef.action) {
                  case 0:
                     if (spriteRef.active && GameCanvas.sectionIndex == 0) {
                        spriteRef.setState(1, 1);
                     }
                     break;
                  case 1:
                     if (spriteRef.active && spriteRef.pushAside()) {
                        spriteRef.setState(2, 1);
                        target.flags[3] = false;
                     }
                     break;
                  case 2:
                     if (spriteRef.active) {
                        spriteRef.flags[3] = false;
                        GameCanvas.loading = true;
                     }
                     break;
                  case 3:
                     if (spriteRef.active) {
                        spriteRef.setState(4, 1);
                     }
                     break;
                  case 4:
                     if (spriteRef.active) {
                        spriteRef.setState(5, 1);
                        target.flags[3] = true;
                     }
                     break;
                  case 5:
                     if (spriteRef.active) {
                        spriteRef.flags[3] = false;
                     }
                  }
                  break;
               }
               case 21: {
                  // With storyIndex 7 only the story trigger runs, as for type 8. Otherwise
                  // contact deals 10, and the idle action picks action 1 or 3 with equal chance
                  // after more than 16 counts.
                  int spriteLevel = GameCanvas.levelIndex;
                  Sprite target = actorGrid[spriteLevel][GameCanvas.sectionIndex];
                  if (GameCanvas.storyIndex == 7) {
                     if (Math.abs(spriteRef.xPos - actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex].xPos) <= 5632 && spriteRef.isWithinY(15360) && target.action % 10 <= 1) {
                        target.setState(GameCanvas.selectedSlot * 10, 1);
                        GameCanvas.storyActive = true;
                     }
                     break;
                  }

                  boolean touched = target.collidesWith(spriteRef);
                  if (touched && (GameCanvas.sectionIndex == 1 || target.action % 10 <= 1 || target.action % 10 <= 8 && target.action % 10 >= 7)) {
                     target.takeDamage(10);
                  }

                  switch(spriteRef.action) {
                  case 0:
                     if (!spriteRef.attackTarget(target)) {
                        if (spriteRef.active && spriteRef.isNearPlayer()) {
                           ++spriteRef.pendingAction;
                           if (spriteRef.isWithinY(15360) && spriteRef.pendingAction > 16) {
                              if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                 spriteRef.setState(1, 1);
                              } else {
                                 spriteRef.setState(3, 1);
                              }

                              spriteRef.pendingAction = 0;
                           }
                        }
                     }
                     break;
                  case 1:
                     if (spriteRef.active) {
                        spriteRef.setState(2, 1);
                        shakeY = 12;
                        shakeX = 12;
                     }
                     break;
                  case 2:
                  case 6:
                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  case 3:
                  case 4:
                  case 5:
                     if (spriteRef.active) {
                        spriteRef.setState(spriteRef.action + 1, 1);
                     }
                     break;
                  // On defeat slot 2 is shown, or slot 3 once itemUnlocked[3] is set, and the
                  // sprite hides.
                  case 7:
                     if (spriteRef.active) {
                        if (!GameCanvas.itemUnlocked[3]) {
                           actorGrid[spriteLevel][2].flags[3] = true;
                        } else {
                           actorGrid[spriteLevel][3].flags[3] = true;
                        }

                        spriteRef.flags[3] = false;
                     }
                  }
                  break;
               }
               case 22: {
                  // Triggered by storyIndex 13, with a wider x range of 23040 units (90 pixels)
                  // than the other story triggers.
                  int spriteLevel = GameCanvas.levelIndex;
                  Sprite target = actorGrid[spriteLevel][GameCanvas.sectionIndex];
                  if (GameCanvas.storyIndex == 13) {
                     if (Math.abs(spriteRef.xPos - actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex].xPos) <= 23040 && spriteRef.isWithinY(15360) && target.action % 10 <= 1) {
                        target.setState(GameCanvas.selectedSlot * 10, 1);
                        GameCanvas.storyActive = true;
                     }
                     break;
                  }

                  boolean touched = target.collidesWith(spriteRef);
                  if (touched && (GameCanvas.sectionIndex == 1 || target.action % 10 <= 1 || target.action % 10 <= 8 && target.action % 10 >= 7)) {
                     target.takeDamage(10);
                  }

                  switch(spriteRef.action) {
                  case 0:
                     if (!spriteRef.attackTarget(target)) {
                        if (spriteRef.active && spriteRef.isNearPlayer()) {
                           ++spriteRef.pendingAction;
                           if (spriteRef.isWithinY(15360) && spriteRef.pendingAction > 16) {
                              spriteRef.setState(spriteRef.action + 1, 1);
                              spriteRef.pendingAction = 0;
                           }
                        }
                     }
                     break;
                  case 1:
                     if (spriteRef.active) {
                        // Picks action 2 or 3 at random. Only action 2 shakes the screen here;
                        // action 3 shakes when its animation completes, below.
                        int nextAction = Math.abs(GameCanvas.random.nextInt()) % 2 + 2;
                        spriteRef.setState(nextAction, 1);
                        if (nextAction == 2) {
                           shakeY = 12;
                           shakeX = 12;
                        }
                     }
                     break;
                  case 2:
                  case 6:
                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  case 3:
                     if (spriteRef.active) {
                        shakeY = 12;
                        shakeX = 12;
                        spriteRef.setState(spriteRef.action + 1, 1);
                     }
                     break;
                  case 4:
                  case 5:
                     if (spriteRef.active) {
                        spriteRef.setState(spriteRef.action + 1, 1);
                     }
                     break;
                  // On defeat slot 3 is shown, the sprite hides and fightMode is set.
                  case 7:
                     if (spriteRef.active) {
                        actorGrid[spriteLevel][3].flags[3] = true;
                        spriteRef.flags[3] = false;
                        GameCanvas.fightMode = true;
                     }
                  }
                  break;
               }
               case 23: {
                  int spriteLevel = GameCanvas.levelIndex;
                  Sprite target = actorGrid[spriteLevel][GameCanvas.sectionIndex];
                  // Triggered by storyIndex 10. After its attack wind-up, action 1 picks action 2
                  // to 5 at random, and each of those returns to action 0 after its animation.
                  // Action 6 shows slot 2 or slot 3 depending on itemUnlocked[4].
                  if (GameCanvas.storyIndex == 10) {
                     if (Math.abs(spriteRef.xPos - actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex].xPos) <= 5632 && spriteRef.isWithinY(15360) && target.action % 10 <= 1) {
                        target.setState(GameCanvas.selectedSlot * 10, 1);
                        GameCanvas.storyActive = true;
                     }
                     break;
                  }

                  boolean touched = target.collidesWith(spriteRef);
                  if (touched && (GameCanvas.sectionIndex == 1 || target.action % 10 <= 1 || target.action % 10 <= 8 && target.action % 10 >= 7)) {
                     target.takeDamage(10);
                  }

                  switch(spriteRef.action) {
                  case 0:
                     spriteRef.pushAside();
                     if (!spriteRef.attackTarget(target)) {
                        if (spriteRef.active && spriteRef.isNearPlayer()) {
                           ++spriteRef.pendingAction;
                           if (spriteRef.isWithinY(15360) && spriteRef.pendingAction > 16) {
                              spriteRef.setState(1, 1);
                              spriteRef.pendingAction = 0;
                           }
                        }
                     }
                     break;
                  case 1:
                     spriteRef.pushAside();
                     if (spriteRef.active) {
                        spriteRef.setState(Math.abs(GameCanvas.random.nextInt()) % 4 + 2, 1);
                     }
                     break;
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                     spriteRef.pushAside();
                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  case 6:
                     if (spriteRef.active) {
                        if (!GameCanvas.itemUnlocked[4]) {
                           actorGrid[spriteLevel][2].flags[3] = true;
                        } else {
                           actorGrid[spriteLevel][3].flags[3] = true;
                        }

                        spriteRef.flags[3] = false;
                     }
                  }
                  break;
               }
               case 24: {
                  Sprite target = actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
                  // Triggered by storyIndex 17 within 15360 units in x.
                  if (GameCanvas.storyIndex == 17) {
                     if (Math.abs(spriteRef.xPos - actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex].xPos) <= 15360 && spriteRef.isWithinY(15360) && target.action % 10 <= 1) {
                        target.setState(GameCanvas.selectedSlot * 10, 1);
                        GameCanvas.storyActive = true;
                     }
                     break;
                  }

                  boolean touched = target.collidesWith(spriteRef);
                  if (touched && (GameCanvas.sectionIndex == 1 || target.action % 10 <= 1 || target.action % 10 <= 8 && target.action % 10 >= 7)) {
                     target.takeDamage(10);
                  }

                  switch(spriteRef.action) {
                  case 0:
                     spriteRef.pushAside();
                     if (!spriteRef.attackTarget(target)) {
                        if (spriteRef.active && spriteRef.isNearPlayer()) {
                           ++spriteRef.pendingAction;
                           // In range (20480 units, 80 pixels) and facing the target, more than 16
                           // counts roll 0 to 4. A roll of 0 or 1 (two chances in five) starts
                           // action 1; any other roll resets the timer and starts action 2. Out of
                           // range, more than 8 counts also start action 2.
                           if (Math.abs(spriteRef.xPos - target.xPos) <= 20480 && spriteRef.isWithinY(2560) && target.action < 60 && (spriteRef.xPos - target.xPos > 0 ? !spriteRef.flags[0] : spriteRef.flags[0])) {
                              if (spriteRef.pendingAction > 16) {
                                 int roll = Math.abs(GameCanvas.random.nextInt()) % 5;
                                 if (roll <= 1) {
                                    spriteRef.setState(1, 1);
                                 } else {
                                    spriteRef.resetTimer();
                                    spriteRef.setState(2, 1);
                                 }

                                 spriteRef.pendingAction = 0;
                              }
                              continue;
                           }

                           if (spriteRef.pendingAction > 8) {
                              spriteRef.resetTimer();
                              spriteRef.setState(2, 1);
                              spriteRef.pendingAction = 0;
                           }
                        }
                     }
                     break;
                  case 1:
                  case 5:
                  case 6:
                     spriteRef.pushAside();
                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  // Action 2 leads into action 3, a walk. It switches to 4 or 5 at random when the
                  // target is within 20480 in x on the facing side, and turns and goes to 5 on
                  // timeout; unlike the walk of types 2 to 5 it does not test canFall.
                  case 2:
                     if (spriteRef.active) {
                        spriteRef.setState(3, 1);
                     }
                     break;
                  case 3:
                     spriteRef.pushAside();
                     if (!spriteRef.attackTarget(target) && spriteRef.isNearPlayer()) {
                        if (Math.abs(spriteRef.xPos - target.xPos) <= 20480 && (spriteRef.xPos - target.xPos > 0 ? !spriteRef.flags[0] : spriteRef.flags[0])) {
                           int roll = Math.abs(GameCanvas.random.nextInt()) % 2;
                           if (roll == 0) {
                              spriteRef.setState(4, 1);
                           } else {
                              spriteRef.setState(5, 1);
                           }

                           spriteRef.pendingAction = 0;
                           continue;
                        }

                        ++spriteRef.pendingAction;
                        if (spriteRef.ready) {
                           ++spriteRef.timer;
                        }

                        if (!spriteRef.ready && spriteRef.pendingAction > spriteRef.timer || spriteRef.ready && spriteRef.timer >= 32) {
                           spriteRef.setFacing(!spriteRef.flags[0]);
                           spriteRef.setState(5, 1);
                           spriteRef.pendingAction = 0;
                           spriteRef.timer = 0;
                        }
                     }
                     break;
                  case 4:
                     if (spriteRef.active) {
                        spriteRef.setState(5, 1);
                     }
                     break;
                  // On defeat the sprite hides and sets loading for centerCamera.
                  case 7:
                     if (spriteRef.active) {
                        spriteRef.flags[3] = false;
                        GameCanvas.loading = true;
                     }
                  }
                  break;
               }
               case 27: {
                  // Follows the same plan as types 2 to 5, but with a fixed range of 12288 units
                  // (48 pixels), contact damage 5 and defeat at action 5.
                  Sprite target = actorGrid[GameCanvas.levelIndex][GameCanvas.sectionIndex];
                  boolean touched = target.collidesWith(spriteRef);
                  if (touched && (GameCanvas.sectionIndex == 1 || target.action < 60 && (target.action % 10 <= 1 || target.action % 10 <= 8 && target.action % 10 >= 7))) {
                     target.takeDamage(5);
                  }

                  switch(spriteRef.action) {
                  case 0:
                     spriteRef.pushAside();
                     if (!spriteRef.attackTarget(target)) {
                        if (spriteRef.active && spriteRef.isNearPlayer()) {
                           ++spriteRef.pendingAction;
                           if (Math.abs(spriteRef.xPos - target.xPos) <= 12288 && spriteRef.isWithinY(2560) && target.action < 60 && (spriteRef.xPos - target.xPos > 0 ? !spriteRef.flags[0] : spriteRef.flags[0])) {
                              if (spriteRef.pendingAction > 10) {
                                 spriteRef.setState(2, 1);
                                 spriteRef.pendingAction = 0;
                              }
                              continue;
                           }

                           if (spriteRef.pendingAction > 8) {
                              spriteRef.resetTimer();
                              spriteRef.setState(1, 1);
                              spriteRef.pendingAction = 0;
                           }
                        }
                     }
                     break;
                  case 1:
                     spriteRef.pushAside();
                     if (!spriteRef.attackTarget(target) && spriteRef.isNearPlayer()) {
                        if (Math.abs(spriteRef.xPos - target.xPos) <= 12288 && spriteRef.isWithinY(2560) && target.action < 60 && (spriteRef.xPos - target.xPos > 0 ? !spriteRef.flags[0] : spriteRef.flags[0])) {
                           spriteRef.setState(0, 1);
                           spriteRef.pendingAction = 0;
                           continue;
                        }

                        ++spriteRef.pendingAction;
                        if (spriteRef.ready) {
                           ++spriteRef.timer;
                        }

                        if (!spriteRef.ready && (spriteRef.pendingAction > spriteRef.timer || !spriteRef.canFall(spriteRef.flags[0], 16)) || spriteRef.ready && spriteRef.timer >= 32) {
                           spriteRef.setFacing(!spriteRef.flags[0]);
                           spriteRef.setState(0, 1);
                           spriteRef.pendingAction = 0;
                           spriteRef.timer = 0;
                        }
                     }
                     break;
                  case 2:
                     spriteRef.pushAside();
                     if (spriteRef.type == 2 && spriteRef.tileIndex == 6) {
                        shakeY = 6;
                     }

                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  case 3:
                  case 4:
                     spriteRef.pushAside();
                     if (spriteRef.active) {
                        spriteRef.setState(0, 1);
                     }
                     break;
                  case 5:
                     if (spriteRef.active) {
                        spriteRef.flags[3] = false;
                     }
                  }
                  break;
               }
               // On contact after its animation, the pickup moves to action 1, then hides and sets
               // healthPercent to 100.
               case 29:
                  switch(spriteRef.action) {
                  case 0:
                     if (spriteRef.active && spriteRef.pushAside()) {
                        spriteRef.setState(1, 1);
                     }
                     break;
                  case 1:
                     if (spriteRef.active) {
                        spriteRef.flags[3] = false;
                        GameCanvas.healthPercent = 100;
                     }
                  }
               }
            }
         }
      }

      centerCamera(false, actorGrid[level][GameCanvas.sectionIndex]);
   }

   /**
    * Returns how far the camera moves toward a target delta, given the followed sprite's velocity
    * in pixels. A delta no larger than the velocity is returned whole, which snaps. Otherwise a
    * delta pointing the way of motion first loses the velocity. It then becomes a step of 1, 2 or
    * 4 by size, and the velocity is added back when it points the same way. Delta 50 with velocity
    * 3 gives 47, a step of 4 and a result of 7; delta 20 with velocity -3 gives 2.
    */
   private static int stepToward(int delta, int velocity) {
      if (Math.abs(delta) > Math.abs(velocity)) {
         if (velocity != 0 && delta / velocity > 0) {
            delta -= velocity;
         }

         if (delta > 0) {
            if (delta < 8) {
               delta = 1;
            } else if (delta < 32) {
               delta = 2;
            } else {
               delta = 4;
            }

            if (velocity > 0) {
               delta += velocity;
            }
         } else {
            if (delta > -8) {
               delta = -1;
            } else if (delta > -32) {
               delta = -2;
            } else {
               delta = -4;
            }

            if (velocity < 0) {
               delta += velocity;
            }
         }
      }

      return delta;
   }

   /**
    * Rolls the level data back to the snapshot taken by refreshActors. Drops the sprite in each
    * slot above 1 whose counter is 0 and frees every pool entry owned by that index, then hides
    * the player field sprite. Pool sprites are not reset here; refreshActors resets them when it
    * reassigns them.
    */
   static void restoreGrid(boolean resetAll) {
      int level = GameCanvas.levelIndex;
      System.arraycopy(gridSnapshot[level], 0, gridData[level], 0, gridData[level].length);

      for(int i = 0; i < gridSizes[level]; ++i) {
         if (actorGrid[level][i] != null && !actorGrid[level][i].equals(actorGrid) && i > 1 && actorGrid[level][i].counter == 0) {
            actorGrid[level][i] = null;
            for(int k = 0; k < 61; ++k) {
               if (poolOwner[k] == i) {
                  poolInUse[k] = false;
               }
            }
         }
      }

      if (player != null) {
         player.flags[3] = false;
      }

   }

   /**
    * Moves the camera toward a point 88 pixels left of the sprite and 104 pixels above it (124 on
    * levels above 4), shifted by its facingOffset and viewOffsetY. It then clamps the camera to
    * the map and handles leaving a level at the right edge.
    */
   static void centerCamera(boolean forceSnap, Sprite playerSprite) {
      int targetCamX = 0;
      int targetCamY = 0;
      targetCamX = (playerSprite.xPos >> 8) - 88;
      if (GameCanvas.levelIndex > 4) {
         targetCamY = (playerSprite.yPos >> 8) - 124;
      } else {
         targetCamY = (playerSprite.yPos >> 8) - 104;
      }

      // The targets become deltas from the current camera. With forceSnap the camera jumps there
      // and a full redraw is requested; otherwise stepToward eases it using the sprite's speed in
      // pixels.
      targetCamX += playerSprite.facingOffset - cameraX;
      targetCamY += playerSprite.viewOffsetY - cameraY;
      if (forceSnap) {
         GameCanvas.needsFullRedraw = true;
         cameraX += targetCamX;
         cameraY += targetCamY;
      } else {
         cameraX += stepToward(targetCamX, playerSprite.speedX >> 8);
         cameraY += stepToward(targetCamY, playerSprite.speedY >> 8);
         // Shake alternates sign each tick, +2 on odd counts and -2 on even counts. shakeY 6 gives
         // -2, +2, -2, +2, -2, +2, so the camera ends where it started.
         if (shakeY > 0) {
            cameraY += shakeY % 2 == 1 ? 2 : -2;
            --shakeY;
         }

         if (shakeX > 0) {
            cameraX += shakeX % 2 == 1 ? 2 : -2;
            --shakeX;
         }
      }

      int currentLevel = GameCanvas.levelIndex;
      if (cameraX < 0) {
         cameraX = 0;
      }

      int playerSlot = GameCanvas.sectionIndex;
      // The controlled sprite is kept at least 16 pixels from the left edge; 4096 is 16 in 8-bit
      // fixed point.
      if (actorGrid[currentLevel][playerSlot].xPos >> 8 < 16) {
         actorGrid[currentLevel][playerSlot].xPos = 4096;
      }

      // The right limit is the width of map 0 in pixels minus 176, so 40 tiles of 16 pixels give
      // 464.
      if (cameraX > GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 176) {
         cameraX = GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 176;
         // The sprite may not pass 160 pixels right of the camera. (cameraX + 160) << 8 converts
         // back to fixed point, since + binds tighter than <<. Reaching that edge on level 0
         // switches to level elapsedFrames, the door chosen earlier; on level 5 with loading set,
         // it requests exit.
         if (actorGrid[currentLevel][playerSlot].xPos >> 8 > cameraX + 160) {
            actorGrid[currentLevel][playerSlot].xPos = cameraX + 160 << 8;
            if (GameCanvas.levelIndex == 0) {
               GameCanvas.levelIndex = GameCanvas.elapsedFrames;
               GameCanvas.stateTimer = 0;
               GameCanvas.gameState = 2;
               GameCanvas.suspended = true;
            } else if (GameCanvas.levelIndex == 5 && GameCanvas.loading) {
               GameCanvas.exitRequested = true;
               GameCanvas.loading = false;
               GameCanvas.suspended = true;
            }
         }
      }

      if (cameraY < 0) {
         cameraY = 0;
      }

      // The vertical limit is the height of map 0 in pixels minus the screen height.
      if (cameraY > GameCanvas.mapHeights[0] * GameCanvas.tileHeight - GameCanvas.screenHeight) {
         cameraY = GameCanvas.mapHeights[0] * GameCanvas.tileHeight - GameCanvas.screenHeight;
      }

      // On levels 1 to 4, loading set by a finished sequence returns to level 0 through game state
      // 2 at once, regardless of position.
      if ((GameCanvas.levelIndex == 1 || GameCanvas.levelIndex == 2 || GameCanvas.levelIndex == 3 || GameCanvas.levelIndex == 4) && GameCanvas.loading) {
         GameCanvas.levelIndex = 0;
         GameCanvas.stateTimer = 0;
         GameCanvas.gameState = 2;
         GameCanvas.suspended = true;
      }

   }
}
