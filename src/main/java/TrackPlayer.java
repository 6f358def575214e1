/*
 * Plays scripted sequences stored in Game.trackTable, where each sequence is a set of parallel
 * byte tracks that share one step counter. load reads each track's start offset and leaves step at
 * -1, so a caller must follow it with reset (step 0) before update plays anything. Each tick,
 * update runs the records whose step has come: it handles positions, animations and flags itself,
 * passes director commands to executeCommand and passes opcodes of 100 and up to executeOp. State
 * is shared through Game statics, chiefly Game.activeTrack, the skip flags and the game mode,
 * which stop restores after a camera track. A choice opcode can replace the global track in the
 * middle of a frame, and a two-option menu can take over update until handleMenu reads a choice.
 */
import javax.microedition.lcdui.Graphics;

// 轨道播放器 - 播放ctrack脚本系统，控制游戏过场和 cutscene
public final class TrackPlayer {
  /**
   * Set by pause (director command 17) and cleared by unpause; while it is set, update does
   * nothing unless skipping is on.
   */
  public boolean paused;
  /**
   * When true, every update advances one step whatever time has passed, and orders, moves, events,
   * sounds and free-standing dialogue are left out; a global track started by command 2 takes on
   * this value.
   */
  public boolean skipping;
  /**
   * Set by command 1; stop then restarts the same track from step 0 instead of clearing it.
   */
  public boolean looping;
  /**
   * Milliseconds built up toward the next step; update advances once this reaches
   * Timing.tickMillis and keeps the remainder.
   */
  public int elapsedTicks;
  public boolean hidden;
  /**
   * When true, each actor interpolation in update copies its per-step x movement into moveDelta;
   * command 11 toggles it.
   */
  public boolean sharesMove;
  public int moveDelta = 0;
  /**
   * -1 after load (not playing), -2 after stop (finished), 0 or more while playing; update
   * compares record steps with the value before its own increment.
   */
  public short step;
  /**
   * Byte position of the next unread record in each track, parallel to
   * Game.trackTable[trackIndex]; a track is used up once its offset reaches its two trailing
   * offset bytes.
   */
  public int[] trackOffsets;
  /**
   * Stays set after stop, so isFinished relies on step being -2.
   */
  public int trackIndex = -1;  // 轨道索引
  /**
   * When non-null, this replaces the actor lookups of object tracks and of codes 34-36; load sets
   * it and restart keeps it.
   */
  public Actor target = null;
  /**
   * Records that a camera track (kind 1) ran since load, so stop knows to restore the game mode.
   */
  private boolean tookCamera = false;
  /**
   * Set by command 12; update then lets key mask 1048576 start skipping unless Game.skipLocked is
   * set.
   */
  public boolean skipRequested = false;  //是否允许跳过
  /**
   * A reload of this player asked for by command 2 on its own owner; it runs after the frame's
   * tracks are done, so trackOffsets is not replaced while the loop walks it.
   */
  public int pendingTrack = -1; // 待切换的轨道索引
  /**
   * Keys that confirm the prompt set by opcode 109; a single key bit may be widened with a second
   * bit.
   */
  int keyMask = 0;   
  /**
   * Key number of an open prompt from opcode 109: -1 means none, and 10 marks a prompt cancelled
   * by another key.
   */
  int pendingKey = -1;
  /**
   * True once the prompted key was pressed; opcode 110 uses it to pick its confirm or cancel
   * track.
   */
  boolean confirmed = false;
  public int selectedOption = 1; // 选中的选项 (0=左, 1=右)
  /**
   * Set by opcode 112; while true, update only runs handleMenu and render draws the two option
   * icons.
   */
  public boolean menuOpen = false;
  /**
   * Track ids offered by the two-option menu; -1 until opcode 112 sets them.
   */
  private int optionA = -1;
  private int optionB = -1;


  // 加载轨道
  public final void load(int trackIdx) {
    // Loads with no target, so object tracks find their actors by id.
    load(trackIdx, null);
  }

  // 加载轨道到指定目标
  private void load(int trackIdx, Actor newTarget) {
    // Resets per-run state but leaves step at -1, so nothing plays until reset or restart sets
    // step to 0; paused and skipping are not touched here.
    this.target = newTarget;
    // Starting at tickMillis means the first update() call advances a step at once instead of
    // waiting one full tick period.
    elapsedTicks = Timing.tickMillis;  // 立即触发执行
    step = -1;
    tookCamera = false;
    looping = false;
    hidden = false;
    sharesMove = false;
    moveDelta = 0;
    // trackIdx must be a valid index into Game.trackTable; a -1 from findIndex would throw
    // ArrayIndexOutOfBoundsException here.
    byte[][] ops = Game.trackTable[trackIdx];
    trackOffsets = new int[ops.length];
    // 从每个轨道的末尾2字节读取偏移量
    for(int i = 0; i < ops.length; i++) {
      byte[] op = ops[i];
      // Reads the last two bytes of each track as a little-endian start offset.
      trackOffsets[i] = (op[op.length -2] &0xFF) + ((op[op.length -1] &0xFF) << 8);
    }
    this.trackIndex = trackIdx;
  }

  // 重启当前轨道
  private void restart() {
    // Called by stop when looping; it reloads with the same target and jumps straight to step 0
    // without clearing skipping.
    skipRequested = false;
    load(trackIndex, target);
    step = 0;
  }

  // 重置
  public final void reset() {
    // Must follow load for the track to play, since load leaves step at -1; it also turns skipping
    // off.
    skipping = false;
    step = 0;
  }

  //停止当前轨道
  public final void stop() {
    // Marks the track finished (step -2) and undoes the skip and input state it held.
    skipRequested = false;
    skipping = false;
    step = -2;
    // Game.skipLocked is cleared only if command 12 had set Game.skipPending, so a lock set
    // without a skip offer stays.
    if (Game.skipPending) Game.skipLocked = false;
    Game.skipPending = false;
    // Both input locks are set on every stop, whatever they were during the track.
    Game.inputLockA = true;
    Game.inputLockB = true;
    // Focus and the player's target are cleared only when this player is the global track.
    if (Game.activeTrack == this) {
      Game.focusActor = null;
      if (Game.player != null && Game.player.isNotFollowing()) Game.player.target = null;
    }
    // The game mode is set back only when a camera track of this player ran, which put the game
    // in mode 2.
    if (tookCamera) {
      // The player's state is checked in this order to choose the mode; the default mode 1 is not
      // set on stage 10.
      if (Game.player != null && Game.player.isInDeathCam()) {
        Game.setMode(6);
        Game.resetFlags(Game.scriptFlags);
      }
      else if (Game.player != null && Game.player.isMounted()) Game.setMode(9);
      else if (Game.player != null && Game.player.isStunned()) Game.setMode(12);
      else {
        if (Game.stage != 10) Game.setMode(1);
        Game.resetFlags(Game.scriptFlags);
      }
    }
    // A looping track restarts here and keeps its trackOffsets and target.
    if (looping) { restart(); return; }
    // update never reads trackOffsets again, because step is now -2 and fails its step >= 0 check.
    trackOffsets = null;
    target = null;
  }

  // 暂停
  public final void pause() {
    paused = true;
  }

  // 取消暂停
  public final void unpause() {
    paused = false;
  }

  // 根据轨道ID查找索引
  public static int findIndex(int trackId) {
    // Linear search of Game.trackIds, whose index also indexes Game.trackTable; it returns -1 when
    // no id matches, and the callers here pass that to load unchecked.
    for(int i = 0; i < Game.trackIds.length; i++) {
      if(Game.trackIds[i] == trackId) return i;
    }
    return -1;
  }

  // 检查是否正在播放
  public final boolean isPlaying() {
    // True only between reset and stop, because load alone leaves step at -1.
    if(trackIndex >= 0 && step >= 0) return true;
    return false;
  }

  // 检查是否已结束
  public final boolean isFinished() {
    // A player that never loaded counts as finished; one loaded but not reset (step -1) does not.
    if(trackIndex < 0) return true;
    if(step == -2) return true;
    return false;
  }

  // 每帧调用，执行当前轨道的命令序列
  public final void update(int elapsed) {
    // The menu takes the whole frame, so steps do not advance until a choice closes it.
    if (menuOpen) { handleMenu(); return; }
    // A paused track still advances if skipping is set, which lets a skip run through a paused
    // track.
    if(paused && skipping != true) return;
    // Cleared each frame so that only a request made by this frame's commands is acted on at the
    // end.
    this.pendingTrack = -1;
	// Holds the actor resolved by codes 34-36 until the command branch that follows reads it, so
	// it is declared outside the loops.
	Actor actor = null;

    //处理跳过请求
    if (skipRequested && !Game.skipLocked && Game.isKeyPressed(1048576)) {
      Game.playSound(30);
      skipping = true;
      Game.clearScreen();
    }

    if(trackIndex >= 0 && step >= 0) {
      // Stays 1 only if every track has run out of records by the end of the loop, and the player
      // then stops.
      int endTrack = 1;
      byte[][] tracks = Game.trackTable[trackIndex];
      // Records are compared with this pre-increment value, so after reset the first frame runs
      // step 0.
      short stepNow = step;

      //控制播放速度
      if (skipping || elapsedTicks >= Timing.tickMillis) {
        elapsedTicks -= Timing.tickMillis;
        elapsedTicks += elapsed;
        step++;
      } else {
        elapsedTicks += elapsed;
        return;
      }
      
      // 遍历所有轨道 每个轨道独立执行
      for(int i = 0; i < tracks.length; i++) {
        // Only object tracks (kinds 2 and 3) set this, so on a camera track the actor-only codes
        // find no actor.
        Actor trackActor = null;
        byte[] data = tracks[i];  // 当前轨道的命令数据

        // 检查当前命令是否完成
        if(trackOffsets[i] < data.length - 2) {
          byte kind;
      	  switch (kind = data[0]) {
      		case 1:
      			// 1 - 镜头轨道
      			Game.setMode(2);
      			tookCamera = true;
      			Game.scriptFlag = true;
      			break;
      		case 2:
      		    // 2 - 对象轨道
      			int actorId = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8);
      			if(target != null) {
      				trackActor = target;
      			} else {
      				trackActor = Game.findActor(actorId);
      			}
      			// On the first step the actor's two lowest flag bits are cleared, since -4 masks
      			// out bits 0 and 1.
      			if(stepNow == 0 && trackActor != null) trackActor.flags &= -4;
      			break;
      		case 3:
      			// 3 - 按轨道编号生成的对象
      			short objectId = (short)((data[2] & 0xFF) + ((data[3] & 0xFF) << 8));
      			// Spawned objects are found by a composite id: objectId 5, track 2 and slot 1 give
      			// 327680 + 512 + 1 = 328193.
      			actorId = ((objectId << 16) + (trackIndex << 8)) + i;
      			if(target != null) {
      				trackActor = target;
      			} else {
      				trackActor = Game.findActor(actorId);
      			}
      			break;
      		default:
      			break;
      		}
          // A record holds two bytes of step, one byte of op count, then that many ops, each a
          // code byte followed by its arguments.
          int pos = trackOffsets[i];

          // 执行当前命令的所有操作
          int valueX = 0;
          int valueY = 0;
          // Stays -1 unless a position op sets a goal; if one does, the interpolation after the op
          // loop moves toward valueX and valueY.
          short endStep = -1;
          short opStep = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
          pos += 2;
          byte count =  data[pos++];
          for (int j = 0; j < count; j++) {
            byte code;
            // Extended codes return their argument length, so pos skips them even on steps where
            // they do nothing.
            if ((code = data[pos++]) >= 100) {
              TrackPlayer before = Game.activeTrack;
              pos += executeOp(code, data, pos, stepNow, opStep);
              // When the choice op loads a new track on its step, the rest of this frame is
              // abandoned so the newly loaded track is not overwritten by this one.
              if (code == 110 && stepNow == opStep && Game.activeTrack != before) return;
            } else {
              switch (code) {
              case 11:
              case 12:
              case 21:
              case 31:
              case 41:
                short rawX = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                short rawY = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                short x = rawX;
                int y = rawY;
                // These builds read y as unsigned, so bytes 0xFF 0xFF give 65535 instead of -1.
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                  y = rawY & 0xFFFF;
                }
                // A position record is read on every step up to and including its own, because its
                // offset does not advance before then; each read sets the goal and endStep again.
                if (stepNow <= opStep) {
                  valueX = x;
                  valueY = y;
                  // Code 12 shifts the point by 400 and 240 before scaling; codes 11 and 12 are
                  // scaled by viewport factors, and the other position codes are used as stored.
                  if (code == 12) {
                    valueX -= 400;
                    valueY -= 240;
                  }
                  if (code == 11 || code == 12) {
                    valueX = Game.scaleCoord(valueX, Game.viewport[7], Game.viewport[8]);
                    valueY = Game.scaleCoord(valueY, Game.viewport[9], Game.viewport[10]);
                  }
                  endStep = opStep;
                }
                continue;
              case 22:
              case 32:
              case 42:
            	  // The offset advances as soon as opStep <= stepNow, so these ops fire once, on
            	  // the first step at or after opStep; earlier reads only skip their bytes.
            	  if (opStep <= stepNow) {
            		  short anim = Game.readShort(data, pos);
            		  if (trackActor != null) {
                          // Type 0 actors are cast to Player2, which also queues the action and
                          // moves its overlay to the actor's position.
                          if (trackActor.type == 0) {
                            ((Player2) trackActor).queueAction(anim, -1);
                            ((Player2) trackActor).overlay.posX = trackActor.posX;
                            ((Player2) trackActor).overlay.posY = trackActor.posY;
                          }
                          trackActor.setFrame(anim, -1);
                          trackActor.sprite.delay = Timing.tickMillis;
                        }
            	  }
            	  pos += 2;
                continue;
              case 23:
              case 43:   
            	  if (opStep <= stepNow) {
                      // A four-byte little-endian mask is ORed into the actor's flags, and
                      // applyFlip is called after it.
                      int setMask = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                      if (trackActor != null) {
                        trackActor.flags |= setMask;
                        trackActor.applyFlip();
                      }
            	  }
            	  pos += 4;
            	  continue;
              case 24:
              case 44:
                if (opStep <= stepNow) {
                  int clearMask = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                  if (trackActor != null) {
                    // XOR with all ones inverts the mask, so only the listed bits are cleared.
                    trackActor.flags &= clearMask ^ 0xFFFFFFFF;
                  }
                }
                pos += 4;
                continue;
              case 25:
                // The effect runs only when the step matches; pos moves past the four bytes on
                // every step, so the ops after it are read from their own bytes.
                int effectType = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                pos += 2;
                int param = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                pos += 2;
                if (opStep == stepNow) {
                if (trackActor != null) {
                	applyEffect(trackActor, effectType, param);
                }
                }
                continue;
              case 34:
              case 35:
              case 36:
                // Codes 34-36 carry an actor reference before the command; when a target is set,
                // the reference is read but not used.
                int refId = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                pos += 2;
                if(target != null) {
                    actor = target;
                    break;
                }
                actor = Game.findActor(refId);
                break;
              case 37:
              case 38:
              case 39:
                break;
              default:
                continue;
              }
              // 34-39: 带1~3个参数的导演指令
              int argCount = (code - 34) % 3 + 1;
              int arg2 = -1;
              int arg1 = -1;
              int cmd = -1;
              if (argCount >= 1) {
                  cmd = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                  pos += 2;
              }
              if (argCount >= 2) {
                  arg1 = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                  pos += 2;
              }
              if (argCount >= 3) {
                  arg2 = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                  pos += 2;
              }
              // If codes 34-36 resolved an actor, it is cleared here and none of the branches
              // below runs; commands run only when no actor was resolved, as with codes 37-39 or a
              // failed lookup.
              if(actor != null) {
                actor = null;
              } else if (stepNow <= opStep && argCount == 3 && cmd == 8) {
                trackActor = Game.findActor(arg1);
                // Duration counts the remaining steps including this one, so the value reaches
                // arg2 exactly on opStep; for example 10 steps from 0 to 100 moves by 10 each
                // step.
                int duration = (opStep - stepNow) + 1;
                if (trackActor != null && trackActor.type == 0) {
                  // Changes stat 19 for type 0 actors and stat 1 for type 8; other types are left
                  // unchanged.
                  trackActor.stats[19] = trackActor.stats[19] + ((arg2 - trackActor.stats[19]) / duration);
                } else if (trackActor != null && trackActor.type == 8) {
                  trackActor.stats[1] = trackActor.stats[1] + ((arg2 - trackActor.stats[1]) / duration);
                }
              } else if (stepNow <= opStep && argCount == 3 && cmd == 27) {
                // The same stepwise approach applies to Game.cameraSpeed, with arg1 as the goal
                // value.
                Game.cameraSpeed = Game.cameraSpeed + ((arg1 - Game.cameraSpeed) / ((opStep - stepNow) + 1));
              } else if (opStep == stepNow) {
                executeCommand(cmd, arg1, arg2, argCount);
                // Once command 2 has replaced the global track (arg1 zero or less), the frame ends
                // at once, and no further op, offset update or end check runs for this player.
                if (cmd == 2 && arg1 <= 0 && argCount == 3) {
                  return;
                }
              }
            }
          }

          // 更新偏移量到下一条命令
          if(opStep == stepNow) {
            trackOffsets[i] = pos;
          } else if(opStep < stepNow) {
            trackOffsets[i] = pos;
          }
        //检查轨道是否全部执行完毕
          if(trackOffsets[i] < data.length - 2) {
            endTrack = 0;
          }

        //插值更新位置
          if(endStep >= 0) {
            // Camera and actor both move by the remaining distance over the remaining steps: going
            // from 0 to 100 with endStep 4 moves 20 at step 0, then 80 / 4 = 20 at step 1.
            if(kind == 1) {
              Game.setCamera(Game.cameraX + (valueX - Game.cameraX) / (endStep - stepNow + 1), Game.cameraY + (valueY - Game.cameraY) / (endStep - stepNow + 1));
            } else if(trackActor != null) {
              // Actor positions hold 8 fractional bits, so they are shifted down to compare and
              // the result is shifted back up.
              int dx = (valueX - (trackActor.posX >> 8)) / (endStep - stepNow + 1);
              int dy = (valueY - (trackActor.posY >> 8)) / (endStep - stepNow + 1);

              if(sharesMove) moveDelta = dx;

              trackActor.posX += dx << 8;
              trackActor.posY += dy << 8;
            }
          }
        }
      }

      // 如果所有轨道都执行完毕，停止播放
      if(endTrack != 0) {
        stop();
      } 
      // Loading goes through stop first, and reset after load sets step 0, so the new track starts
      // on the next frame.
      if (pendingTrack != -1) {
        stop();
        load(pendingTrack);
        reset();
      }
    }
  }

  // 执行单条命令
  private void executeCommand(int cmd, int arg1, int arg2, int argCount) {
    // argCount comes from the command: 1 runs flag-style actions, 2 one-argument
    // actions, 3 two-argument actions.
    if (argCount == 1) {
      switch (cmd) {
      case 1:
        looping = true;
        break;
      case 2:
        // The player's aim is cleared only when this player is the global track.
        Game.resetCamera();
        if(Game.activeTrack != null && Game.activeTrack == this) {
          Game.player.aimX = 0;
          Game.player.aimY = 0;
        }
        break;
      case 3:
        Game.toggleMap();
        break;
      case 4:
        // A held type 6 object is reset to its first frame, the player gets a 20-tick cooldown,
        // and the object is released; a type 22 object is set to operated state 2 and the player's
        // flag 16 is cleared.
        if (Game.player.heldObject != null) {
          if (Game.player.heldObject.type == 6) {
            Game.player.heldObject.state = 0;
            Game.player.heldObject.stats[3] = 0;
            Game.player.heldObject.setFrame(Game.player.heldObject.stats[0], -1);
            Game.player.heldObject.owner = null;
            Game.player.setCooldown(20);
            Game.player.heldObject = null;
          } else if (Game.player.heldObject.type == 22) {
            Game.player.heldObject.setOperatedState(2);
            Game.player.heldObject = null;
            Game.player.clearFlags(16);
          }
        }
        // The player is then reset, the mode set to 1 and the player respawned; state 78 also
        // switches the screen first.
        Game.player.useTarget = null;
        Game.player.resetState();
        Game.setMode(1);
        if (Game.player.state == 78) Game.switchScreen(-4, -2, false);
        Game.player.respawn(true);
        break;
      case 5:
        Game.nextStage();
        break;
      case 6:
        Game.endMenu();
        break;
      case 7:
        Player2 player = Game.player;
        player.toggled = !player.toggled;
        break;
      case 8:
        Game.openMenu();
        break;
      case 9:
        Game.closeMenu();
        break;
      case 10:
        hidden = !hidden;
        break;
      case 11:
        sharesMove = !sharesMove;
        break;
      case 12:
        //允许跳过cutscene
        skipRequested = true; Game.skipPending = true;
        break;
      case 13:
        break;
      case 14:
        if (Game.player != null && Game.player.useTarget != null) Game.player.useTarget = null;
        Game.sequenceIndex = 0;
        break;
      case 15:
        break;
      case 16:
        Actor.setCameraMode(1);
        Actor.snapCameraX();
        break;
      case 17:
        // Takes effect from the next update, which returns early while paused unless skipping.
        pause();
        break;
      case 18:
        Game.skipLine();
        break;
      case 19:
        Actor.setCameraMode(0);
        Actor.snapCameraY();
        break;
      case 20:
        Game.player.stats[19] = 100;
        break;
      case 21:
        Game.player.aimX = 0;
        Game.player.aimY = 0;
        Game.player.aimZ = 0;
        Game.player.moveState = 0;
        break;
      case 22:
        Game.pendingFlag = true;
        Game.pendingTimer = 0;
        break;
      case 23:
        Game.selectedActor = null;
        Game.menuLocked = true;
        Game.menuVisible = false;
        Sprite.invalidateLayer(0);
        Sprite.invalidateLayer(2);
        Sprite.invalidateLayer(3);
        break;
      case 24:
        Game.clearScene();
        break;
      case 25:
        Game.scriptFlag = false;
        break;
      case 26:
        Game.hasPendingActor = false;
        Game.pendingActor = null;
        break;
      case 27:
        Game.player.setActionState(9);
        break;
      case 28:
        Game.player.setActionState(11);
        break;
      case 29:
        Game.player.exitSwapMode();
        break;
      case 30:
        Game.player.respawn(false);
        break;
      case 31:
        Game.requestResume = true;
        break;
      case 32:
        Player2.runMenuSelect();
        Player2.menuState = -1;
        Game.switchScreen(-4, -2, false);
        break;
      case 33:
        Game.player.setActionState(1);
		break;
      default:
        break;
      }
    } else if (argCount == 2) {
      switch (cmd) {
      case 1:
        // arg1 values 0 to 5 select modes 0, 1, 3, 5, 10 and 2; any other value leaves the mode as
        // it is.
        if (arg1 == 0) {
          Game.setMode(0);
        } else if (arg1 == 1) {
          Game.setMode(1);
        } else if (arg1 == 2) { 
        Game.setMode(3);
        } else if (arg1 == 3) { 
        Game.setMode(5);
        } else if (arg1 == 4) {
          Game.setMode(10);
        } else if (arg1 == 5) { 
        Game.setMode(2);
        }
        break;
      case 2:
        // ignored
        break;
      case 3:
        break;
      case 4:
        Game.player.takeDamage(null, arg1, 0);
        break;
      case 5:
        Game.flash(arg1);
        break;
      case 6:
        if (Game.focusActor != null) {
          // arg1 indexes slots and scriptFlags and clears the same bit of stats[1]; Java takes the
          // shift count modulo 32.
          Game.focusActor.slots[arg1] = 0;
          Game.scriptFlags[arg1] = 0;
          Game.focusActor.stats[1] &= ~(1 << arg1);
        }
        break;
      case 7:
        // arg1 must name an existing actor, since the result is dereferenced directly, as in
        // command 8.
        Actor stopActor = Game.findActor(arg1);
        // Type 27 actors are also hidden and get previousAnim 2, others get 5; all get a 60-tick
        // cooldown and have stopped cleared.
        if (stopActor.type == 27) {
          stopActor.setVisible(false);
          stopActor.previousAnim = 2;
          stopActor.setCooldown(60);
        } else {
          stopActor.previousAnim = 5;
          stopActor.setCooldown(60);
        }
        stopActor.stopped = false;
        break;
      case 8:
        Actor wakeActor = Game.findActor(arg1);
        // The reverse of command 7: type 27 actors are shown again, and all get previousAnim 0, a
        // 20-tick cooldown and stopped cleared.
        if (wakeActor.type == 27) {
          wakeActor.previousAnim = 0;
          wakeActor.setVisible(true);
          wakeActor.setCooldown(20);
        } else {
          wakeActor.previousAnim = 0;
          wakeActor.setCooldown(20);
        }
        wakeActor.stopped = false;
        break;
      case 9:
        Game.showHint(arg1);
        break;
      case 10:
        Game.selectedActor = Game.findActor(arg1);
        Game.menuLocked = false;
        Game.menuVisible = true;
        Actor.updateViewport(true);
        break;
      case 11:
        Actor unitActor = Game.findActor(arg1);
        // Type 8 actors lose their buffer and the shared frameSprite, while type 0 actors are
        // disengaged and drop their inset image.
        if (unitActor.type == 8) {
          ((UnitController) unitActor).dirty = false;
          ((UnitController) unitActor).buf = null;
          UnitController.frameSprite = null;
        } else if (unitActor.type == 0) {
          ((Player2) unitActor).engaged = false;
          ((Player2) unitActor).insetImage = null;
        }
        break;
      case 12:
        Actor grabbed = Game.findActor(arg1);
        // A missing actor leaves the player as it is; otherwise the player's held object is
        // cleared and replaced.
        if (grabbed == null) break;
        Game.player.clearHeld();
        Game.player.setActionState(20);
        Game.player.heldObject = grabbed;
        Game.player.heldObject.wake();
        Game.clearScreen();
        break;
      case 13:
        Game.hasPendingActor = true;
        Game.pendingActor = Game.findActor(arg1);
        break;
      case 14:
        Game.player.setFacing(arg1);
        break;
      case 15:
        Game.scriptToggle = (arg1 == 1);
        break;
      case 16:
        Game.scriptSignal = true;
        break;
      case 17:
        Game.player.route = Actor.findNode(arg1);
        break;
      case 18:
        // arg1 1 enters swap mode only if the player is ready; any other value leaves swap mode.
        if (arg1 == 1) {
          if(Game.player.isSwapReady()) {
          Game.switchScreen(-5, -2, false);
          Game.player.enterSwapMode();
          Player2.menuState = 1;
          }
        } else {
        Game.switchScreen(-4, -2, false);
        Game.player.exitSwapMode();
        }
        break;
      case 19:
        if (arg1 == 1) {
          // Music is kept only for arg1 1: arg2 1 gives volume 255, anything else 127.
          if (arg2 == 1) {
            Game.setVolume(0, 255);
          } else {
            Game.setVolume(0, 127);
          }
        }else
        Game.stopMusic();
        break;
      case 20:
        if(arg1 == 0) {
          Game.lockInput = false;
        } else {
          Game.lockInput = true;
        }
        break;
      default:
        break;
      }
    } else if (argCount == 3) {
      switch (cmd) {
      case 0:
        // Move orders are left out while skipping; coordinates are shifted into 8-bit fixed point.
        if(skipping) break;
        Actor.queueOrderWithTarget(2, arg1 << 8, arg2 << 8, 0, true, true, true, true, null);
        break;
      case 1:
        if(skipping) break;
        Actor.queueOrderWithTarget(2, arg1 << 8, arg2 << 8, -1, false, true, false, true, null);
        break;
      case 2:
        short trackArg;
        // An arg1 of zero or less addresses the global track; a positive arg1 addresses the player
        // of actor arg1.
        if((trackArg = (short)arg1) <= 0) {
          boolean wasSkipping = this.skipping;
          int stage = 0;
          // On stage 2 the new global track is also put in mode 2.
          if (Game.stage == 2) {
            stage = 1;
          }
          if (Game.activeTrack != null) {
            Game.activeTrack.stop();
            Game.activeTrack = null;
            // arg1 -1 marks a skip as pending, so a later stop clears Game.skipLocked.
            if (trackArg == -1) Game.skipPending = true;
          }
          // 切换轨道
          if(arg2 > 0) {
            // If this player was the global track, it has just stopped itself, and update's check
            // for command 2 ends the frame.
            Game.activeTrack = new TrackPlayer();
            int index = TrackPlayer.findIndex(arg2);
            Game.activeTrack.load(index);
            Game.activeTrack.reset();
            // The new global track takes on this player's skipping state, so a skip in progress
            // carries through.
            Game.activeTrack.skipping = wasSkipping;
            Actor.snapCameraY();
            if (stage != 0) Game.setMode(2);
          }
        } else {
          Actor owner;
          if((owner = Game.findActor(arg1)) != null) {
        	  // Another player on the actor is stopped, but this player keeps running until the
        	  // frame ends.
        	  if (owner.trackPlayer != null) {
                  if (owner.trackPlayer != this) {
                    owner.trackPlayer.stop();
                  }
                } else {
                  owner.trackPlayer = new TrackPlayer();
                }
        	  if(arg2 > 0) {
                  int index = TrackPlayer.findIndex(arg2);
                  if (owner.trackPlayer != this) {
                    owner.trackPlayer.load(index);
                    owner.trackPlayer.reset();
                  } else {
                    // Loading this player now would replace the offsets that update is walking, so
                    // the load waits in pendingTrack.
                    pendingTrack = index;
                  }
                } else {
                  // An arg2 of zero or less detaches the actor's player.
                  owner.trackPlayer = null;
                }
        	  }
        }
        break;
      case 3:
        break;
      case 4:
        Actor.offsetX = arg1;
        Actor.offsetY = arg2;
        break;
      case 5:
        if(skipping) break;
        // arg1 goes into the high 16 bits and arg2 into the low; both were read as 16-bit values,
        // so they do not overlap.
        Game.packedTarget = (arg1 << 16 | arg2);
        Game.flushMove();
        break;
      case 6:
        break;
      case 7:
        break;
      case 9:
        if(skipping) break;
        Game.runEvent(arg1);
        break;
      case 10:
        // Converts seconds to milliseconds: 30 gives 30000 for both the time limit and the time
        // left.
        Actor.timeLeft = Actor.timeLimit = (arg1 * 1000);
        break;
      case 11:
        Game.setStat(2, 4, arg1);
        break;
      case 12:
        Actor talker;
        // Only the talker's dialogue is reset and removed; a missing actor or dialogue leaves
        // things as they are.
        if((talker = Game.findActor(arg1)) != null) {
          if(talker.dialogue != null) {
            talker.dialogue.reset();
            talker.dialogue = null;
            break;
          }
          break;
        }
        break;
      case 13:
        break;
      case 14:
    	  break;
      case 15:
    	  break;
      case 16:
    	  break;
      case 17:
    	  Actor unit;
    	 if((unit = Game.findActor(arg1)) != null && unit.type == 8) unit.stats[16] = arg2;
        break;
      case 18:
    	Actor scaledUnit; 
        if((scaledUnit = Game.findActor(arg1)) != null && scaledUnit.type == 8) {
          scaledUnit.stats[8] = arg2;
          scaledUnit.stats[17] = arg2;
        }
        break;
      case 19:
        break;
      case 20:
        break;
      case 21:
        break;
      case 22:
      	  Actor animActor;
        if((animActor = Game.findActor(arg1)) != null) {
          switch(animActor.type) {
          case 0:
            // arg2 is held below stats[2] for type 0 and below getHp() for type 27, so with
            // stats[2] 50 an arg2 of 80 becomes 49.
            if(arg2 >= animActor.stats[2]) {
              arg2 = animActor.stats[2]-1;
            }
            animActor.applyEffect(animActor, arg2, 2, 0, 0, 5);
            break;
          case 27:
            if(arg2 >= animActor.getHp()) {
              arg2 = animActor.getHp() - 1;
            }
            animActor.applyEffect(animActor, arg2, 2, 0, 0, 0);
            break;
          default:
            animActor.applyEffect(animActor, arg2, 0, 0, 0, -1);
            break;
          }
        }
        break;
      case 23:
        break;
      case 24:
        break;
      case 25:
        // 从地块位置朝目标对象发射效果
        MapTile tile = Actor.findNode(arg1);
        Actor source = Game.findActor(arg2);
        source.setAnim(0);
        int dir = Game.directionOf(source.getCenterX(0) - tile.positionX, source.getCenterY(0) - tile.positionY);
        int velX = 40 * Game.dirX(dir);
        int velY = 40 * Game.dirY(dir);
        Game.spawnEffect(22, tile.positionX, tile.positionY, 5120, velX, velY, source.accelX, tile.positionX, tile.positionY, dir, source.flags, 100);
        break;
      case 26:
        Game.moveUnit(arg1, arg2);
        break;
      case 27:
    	  break;
      case 28:
        Actor modeActor;
        // Only type 8 actors are changed.
        if((modeActor = Game.findActor(arg1)) != null && modeActor.type == 8) {
          modeActor.state = 6;
          modeActor.stats[13] = 0;
        }
        break;
      default:
        break;
      }
    }
  }

  // 执行扩展指令 (>=100)，返回其参数长度
  private int executeOp(int op, byte[] data, int pos, int curStep, int targetStep) {
    // The length comes from Game.opLength and is returned on both paths, so the caller can step
    // past the op even when it does not run.
    int length = Game.opLength(op);
    // Parsed as (pendingKey >= 0 && op == 110) || curStep == targetStep: ops run on their own
    // step, and 110 also runs on earlier steps while a prompt is pending, so it can poll keys.
    if(pendingKey >= 0 && op == 110 || curStep == targetStep) {
      switch (op) {
      case 100:
        short effectActorId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short effectType = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short effectParam = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        Actor actor;
        if((actor = Game.findActor(effectActorId)) != null) {
          applyEffect(actor, effectType, effectParam);
        }
        break;
      case 101:
        short holderId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short heldId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        Actor holder;
        Actor held;
        // The holder only gates the change; the held object is given to Game.player.
        if((holder = Game.findActor(holderId)) != null && holder.type == 0 && (held = Game.findActor(heldId)) != null && held.type == 6) {
          Game.player.heldObject = held;
        }
        break;
      case 102:
        short speakerId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        boolean isNumeric = (data[pos] & 0xFF) == 1;
        pos++;
        short firstLine = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short lastLine = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short duration = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        Actor speaker = Game.findActor(speakerId);
        // Zero or a negative duration locks skipping for this dialogue.
        if(duration <= 0) {
          Game.skipLocked = true;
        }
        if(speaker == null) {
          if (Game.activeDialogue != null) {
            Game.activeDialogue.reset();
            Game.activeDialogue.releaseSprites();
            Game.activeDialogue = null;
          }
          // A skipping track does not open a free-standing dialogue, but it still
          // replaces one owned by an actor.
          if(skipping) break;
          Game.activeDialogue = new Dialogue();
          Game.activeDialogue.init(null, Game.spriteSheets[3], isNumeric, firstLine, lastLine, duration);
        } else {
          if(speaker.dialogue != null) {
            speaker.dialogue.reset();
            speaker.dialogue = null;
          }
          speaker.dialogue = new Dialogue();
          speaker.dialogue.init(speaker, Game.spriteSheets[3], isNumeric, firstLine, lastLine, duration);
        }
        Game.playSound(32);
        break;
      case 103:
        Actor attachable;
        // Only type 30 or 26 actors can be attached to.
        if((attachable = Game.findActor((short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)))) != null && (attachable.type == 30 || attachable.type == 26)) {
          Game.player.attachTo(attachable);
        }
        break;
      case 104:
        short modeActorId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short newMode = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        Actor modeActor;
        if((modeActor = Game.findActor(modeActorId)) != null && modeActor.type == 6) {
          modeActor.state = newMode;
          // State 8 also sets stats[11] to 1.
          if(modeActor.state == 8) {
            modeActor.stats[11] = 1;
          }
        }
        break;
      case 105:
        short lockActorId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short lockValue = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        Actor lockActor;
        // For a type 0 actor the lock goes on Game.player, not the found actor; type 8 actors
        // store the value in stats[13].
        if((lockActor = Game.findActor(lockActorId)) != null && lockActor.type == 0) {
          Game.player.locked = lockValue == 1;
          if(lockValue == 1) {
            Game.player.moveDir = 3;
            Game.player.altitude = 100;
          } else {
            Game.player.moveDir = 0;
            Game.player.altitude = 0;
          }
        } else if(lockActor != null && lockActor.type == 8) {
          lockActor.stats[13] = lockValue;
        }
        break;
      case 106:
        short musicMode = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short musicId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));

        // Mode 1 plays musicId on loop (-1); any other mode stops the music.
        if(musicMode == 1) {
          Game.setSound(musicId);
          Game.setLoop(-1);
        } else {
          Game.stopMusic();
        }
        break;
      case 110: 
        int confirmTrack = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        int cancelTrack = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
        // While the prompt is unconfirmed, it is shown again each step and the camera places the
        // player at screen point 400,240.
        if(!confirmed && pendingKey >= 0) {
          if (Game.player.showKeyPrompt(94+ pendingKey, Game.player.posX, Game.player.posY)) {
            Game.player.clearPlayerFlags();
          }
          Game.player.camera.playerScreenX = 400;
          Game.player.camera.playerScreenY = 240;
          Game.player.camera.apply();
        }
        // Keys are polled only before the op's own step: the confirm mask confirms and clears
        // pendingKey, while any key in mask 32766 cancels by setting pendingKey to 10, which ends
        // polling.
        if (curStep < targetStep && pendingKey < 10 && !confirmed) {
          if (Game.isKeyPressed(keyMask)) {
            confirmed = true;
            pendingKey = -1;
            Game.player.cancelUse();
          } else if(Game.isKeyPressed(32766)) {
            confirmed = false;
            pendingKey = 10;
            Game.player.cancelUse();
          }
        }
        // On the op's step the choice resolves to confirmTrack if confirmed, or to cancelTrack
        // otherwise; the global track is replaced, and the caller ends its frame when that changes
        // Game.activeTrack.
        if (curStep == targetStep) {
          Game.player.cancelUse();
          if(confirmed) {
          	// 检查轨道ID是否在有效范围内 (1-59999)
            if (confirmTrack > 0 && confirmTrack < 60000) {
            	// 停止当前可能正在播放的轨道
              if (Game.activeTrack != null) {
                Game.activeTrack.stop();
                Game.activeTrack = null;
              }
              pendingKey = -1; 
              Game.activeTrack = new TrackPlayer();
              int index = TrackPlayer.findIndex(confirmTrack);
              Game.activeTrack.load(index);
              Game.activeTrack.reset();
              Actor.countdown = 0;
            }
          } else {
            // 同上，这是用于未按下指定键时执行的轨道
            if (cancelTrack > 0 && cancelTrack < 60000) {
              if (Game.activeTrack != null) {
                Game.activeTrack.stop();
                Game.activeTrack = null;
              }
              pendingKey = -1;
              Game.activeTrack = new TrackPlayer();
              int index = TrackPlayer.findIndex(cancelTrack);
              Game.activeTrack.load(index);
              Game.activeTrack.reset();
              Actor.countdown = 0;
            }
          }
        }
        break;
      case 108:
        short attachId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short attachParam = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        Actor attachActor;
        if((attachActor = Game.findActor(attachId)) != null) {
          Game.attachTarget(attachActor, attachParam);
        }
        break;
      case 109:
        // Key 2, for example, gives keyMask 4, which is widened below to 4 | 1024 = 1028, so
        // either bit confirms.
        pendingKey = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
        keyMask = 1 << pendingKey;
        if (Game.player.showKeyPrompt(94+ pendingKey, Game.player.posX, Game.player.posY)) {
          Game.player.clearPlayerFlags();
          Game.player.camera.playerScreenX = 400;
          Game.player.camera.playerScreenY = 240;
          Game.player.camera.apply();
        }
        confirmed = false;
        if (keyMask == 4) {
          keyMask = 1028;
        } else if (keyMask == 256) {
          keyMask = 2304;
        } else if (keyMask == 16) {
          keyMask = 4112;
        } else if (keyMask == 64) {
          keyMask = 8256;
        } else if (keyMask == 32) {
          keyMask = 16416;
        }
        break;
      case 111:
        short moverId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short moveX = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        short moveY = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        Actor mover;
        if((mover = Game.findActor(moverId)) != null) {
          mover.moveTo(moveX, moveY);
        }
        break;
      case 112:
        int optA = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        int optB = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
        // Stores the two track ids and opens the menu; update switches to handleMenu from the next
        // frame.
        optionA = optA;
        optionB = optB;
        menuOpen = true;
        break;
      case 114:
        if(skipping) break;
        int sfxIndex = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
        // The argument indexes KeyMap.keyCodeMap, and the entry found there is the sound played.
        Game.playSound(KeyMap.keyCodeMap[sfxIndex]);
        break;
      default:
        break;
      }

      return length;
    }
    return length;
  }

  // 应用效果
  private static void applyEffect(Actor actor, int effectType, int param) {
    // effectType picks the action and param qualifies it; unknown types or params do nothing.
    switch(effectType) {
    case 0: 
      // A negative param leaves the cooldown unchanged.
      if (param >= 0) {
        actor.setCooldown(param);
      }
      break;
    case 1:
      // param selects a flag to toggle (2048, 16, 64), suspension, waking with flags, clearing,
      // the global input locks, or mode 1.
      switch(param) {
      case 0: 
        if(actor.hasFlag(2048)) {
          actor.clearFlags(2048);
        } else {
          actor.addFlags(2048);
        }
        break;
      case 1:
        if(actor.hasFlag(16)) {
          actor.clearFlags(16);
        } else {
          actor.addFlags(16);
        }
        break;
      case 2:
        // Wakes the actor when flag 32 is set, and suspends it otherwise.
        if(actor.hasFlag(32)) {
          actor.wake();
        } else {
          actor.suspend();
        }
        break;
      case 3:
        if(actor.hasFlag(64)) {
          actor.clearFlags(64);
        } else {
          actor.addFlags(64);
        }
        break;
      case 4: 
        actor.wake();
        // Wakes the actor and adds flags 4 and 8 (12).
        actor.addFlags(12);
        break;
      case 5: 
        actor.clearAll();
        actor.addFlags(256);
        break;
      case 6: 
        actor.clearAll();
        break;
      case 7: 
        Game.inputLockA = true;
        break;
      case 8:
        Game.inputLockA = false;
        break;
      case 9:
        Game.inputLockB = true;
        break;
      case 10:
        Game.inputLockB = false;
        break;
      case 11: 
    	  Game.setMode(1);
    	  break;
      default:
        break;
      }
      break;
    case 2:
      actor.wake();
      break;
    case 3: 
      // Types 3 and 4 toggle bits 0x200 and 0x400, and the AND masks are the inverses of those
      // bits; types 6 and 7 clear and set the same 0x200 bit (512) without toggling.
      if ((actor.flags & 0x200) == 0) {
        actor.flags |= 0x200;
        
      } else {
        actor.flags &= 0xFFFFFDFF;
      }
      break;
    case 4: 
      if ((actor.flags & 0x400) == 0) {
        actor.flags |= 0x400;
      } else {
        actor.flags &= 0xFFFFFBFF;
      }
      break;
    case 5:
      // stopped becomes true only for a positive param.
      actor.stopped = (param > 0);
      break;
    case 6: 
      actor.clearFlags(512);
      break;
    case 7:
      actor.addFlags(512);
      break;
    case 8:  
      // 重新播放当前动画
      int oldAction = actor.getSpriteIndex();
      actor.setFrame(-1, 1); 
      actor.setFrame(oldAction, 1);
      break;
    default:
      break;
    }
  }

  // 处理二选一菜单的输入
  private void handleMenu() {
    // Each press in mask 12368 flips selectedOption between 0 and 1.
    if (Game.isKeyPressed(12368)) {
      selectedOption = (selectedOption == 1) ? 0 : 1;
    }
    int chosen = -1;
    // A press in mask 49184 plays sound 32 and closes the menu, with option 0 taking optionA and
    // option 1 taking optionB.
    if (Game.isKeyPressed(49184)) {
      Game.playSound(32);
      if (selectedOption == 0) {
        chosen = optionA;
        menuOpen = false;
      } else {
        chosen = optionB;
        menuOpen = false;
      }
    }
    // An id outside 1-59999 closes the menu without starting a track; otherwise the global track
    // is replaced as in opcode 110, and Actor.countdown is reset.
    if (chosen > 0 && chosen < 60000) {
      if (Game.activeTrack != null) {
        Game.activeTrack.stop();
        Game.activeTrack = null;
      }
      Game.activeTrack = new TrackPlayer();
      int index = TrackPlayer.findIndex(chosen);
      Game.activeTrack.load(index);
      Game.activeTrack.reset();
      Actor.countdown = 0;
    }
  }

  /**
   * Reads menuOpen from Game.activeTrack rather than from this player, so Game.activeTrack must be
   * non-null; it draws iconFrame(6) and iconFrame(7) from sprite sheet 3 at x 340 and 460, y 240.
   */
  final void render(Graphics graphics) {
    if(!Game.activeTrack.menuOpen) return;
    Game.spriteSheets[3].drawFrame(graphics, Game.iconFrame(6), 340, 240, 3);
    Game.spriteSheets[3].drawFrame(graphics, Game.iconFrame(7), 460, 240, 3);
  }
}
