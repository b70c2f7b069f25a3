/*
 * Decodes one map event record from a byte array. The first byte is an opcode; the constructor
 * reads that opcode's operands and either applies them at once to the shared static Camera in game
 * or stores them in intVars, boolVars and shortTable. nextState is left at 0 or set to 1 or 2,
 * depending on the opcode and its flags, so the caller can tell whether the event finished or must
 * be waited on. game must be assigned before any reader is built, because most opcodes and both
 * lookup helpers read from it. Any exception, such as a short record or an opcode outside the
 * count tables, ends construction quietly and keeps whatever was already read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MapEventReader
{
    /**
     * Shared by every reader and by the static lookups; it must be set before the first record is
     * decoded.
     */
    public static Camera game;
    public int opcode;
    public int scriptId;
    /**
     * Starts at -1 and is not changed here; opcode 21 queues every reader whose value equals the
     * index it looks up.
     */
    public int scriptIndex = -1;
    public byte[][] tileLayers;
    /**
     * Stays 0 unless the opcode sets it to 1 or 2.
     */
    public byte nextState;
    /**
     * Indexed by opcode to size intVars: opcode 0 gets 5 ints and opcodes 5 and 6 get one each,
     * while every other opcode leaves intVars null.
     */
    private byte[] slotCounts = {5, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Indexed by opcode to size boolVars; only opcodes 0 and 5 get a flag.
     */
    private byte[] flagCounts = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] intVars;
    public boolean[] boolVars;
    /**
     * Filled only by opcode 0, subtype 2.
     */
    public short[][] shortTable;
    
    public MapEventReader(byte[] data, int index)
    {
        scriptId = index;
        try
        {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
            // read() returns -1 at the end of the data, and that index makes the count lookup
            // below throw; the catch then ends construction.
            opcode = datainputstream.read();
            if(slotCounts[opcode] > 0)
                intVars = new int[slotCounts[opcode]];
            if(flagCounts[opcode] > 0)
                boolVars = new boolean[flagCounts[opcode]];
            switch(opcode)
            {
                case 21:
                {
                    short id = datainputstream.readShort();
                    int script = game.scriptIndexOf(id);
                    // Walks game.events from last to first, so matching readers are queued in
                    // reverse list order, and this reader can be one of them.
                    for (int i = game.events.size() - 1; i >= 0; i--)
                    {
                        MapEventReader trigger = (MapEventReader)game.events.elementAt(i);
                        if (trigger.scriptIndex == script)
                            game.eventQueue.addElement(trigger);
                    }
                    break;
                }
                case 0:
                    // The subtype byte decides the layout of what follows; any subtype other than
                    // 0, 1 or 2 reads nothing more.
                    intVars[0] = datainputstream.readByte();
                    if(intVars[0] == 0)
                    {
                        intVars[1] = datainputstream.readShort();
                        intVars[2] = datainputstream.readShort();
                        intVars[3] = datainputstream.readShort();
                        intVars[4] = datainputstream.readShort();
                        break;
                    }
                    if(intVars[0] == 1)
                    {
                        // Read as an unsigned byte (0 to 255), unlike the signed subtype above.
                        intVars[1] = datainputstream.read();
                        intVars[2] = datainputstream.readShort();
                        boolVars[0] = datainputstream.readBoolean();
                        break;
                    }
                    if(intVars[0] == 2)
                    {
                        shortTable = new short[2][];
                        // The count is an unsigned byte, and shortTable[1] gets the same length
                        // but is left all zeros here.
                        int count = datainputstream.read();
                        shortTable[0] = new short[count];
                        shortTable[1] = new short[count];
                        for(int i = 0; i < count; i++)
                        {
                            shortTable[0][i] = datainputstream.readShort();
                        }

                    }
                    break;

                case 5:
                    boolVars[0] = datainputstream.readBoolean();
                    intVars[0] = datainputstream.readShort();
                    break;

                case 2:
                {
                    byte portraitIndex = datainputstream.readByte();
                    String s = GameCanvas2.getText(datainputstream.readShort());
                    byte portrait[];
                    // A portrait index of -1 means the dialog is shown without a portrait.
                    if(portraitIndex == -1)
                    {
                        portrait = null;
                    } else
                    {
                        portrait = game.portraits[portraitIndex];
                    }
                    
                    // Box height is the larger of a fifth of the screen and the border, gutter and
                    // two lines of font 3; on a 320-pixel screen that is 64 unless the frame and
                    // two lines need more. Portrait 0 passes 4, and every other value passes 8.
                    game.dialog = Menu.createPagedText(s, portrait, GameCanvas2.screenWidth, Math.max(GameCanvas2.screenHeight / 5, Menu.borderSize + Menu.gutter + (FontCache.lineHeights[3] << 1)), portraitIndex == 0 ? 4 : 8, 14, false, false);
                    game.dialog.setPosition(0, game.dialogY, Graphics.BOTTOM);
                
                    // Picks the speaker from the portrait index. For -1 it is the first kind-16
                    // entity with attributes[1] >= 0, and it is left unchanged if none matches.
                    // Indexes 2, 3 and 4 take the first entity of kind 28, 18 or 35, or null if
                    // none exists. Any other index keeps the previous speaker.
                    switch(portraitIndex)
                    {
                        case -1: 
                            for(int i = 0; i < game.entities.size(); i++)
                            {
                                GameEntity entity = (GameEntity)game.entities.elementAt(i);
                                if(entity.kind != 16 || entity.attributes[1] < 0)
                                    continue;
                                game.speaker = entity;
                                break;
                            }

                            break;
                        case 0:
                            game.speaker = game.player;
                            break;
                        case 2:
                            game.speaker = findEntityByKind(28);
                            break; 
                        case 3:
                            game.speaker = findEntityByKind(18);
                            break; 
                        case 4:
                            game.speaker = findEntityByKind(35);
                            break;   
                        default:
                            break;
                    }
                    break;
                }

                case 3:
                {
                    boolean teleport = datainputstream.readBoolean();
                    short column = datainputstream.readShort();
                    short row = datainputstream.readShort();
                    byte facing = datainputstream.readByte();
                    boolean wait = datainputstream.readBoolean();
                    
                    // The position is set to the bottom of the tile row; for example, row 4 with
                    // 16-pixel tiles gives a y of 80.
                    if(teleport)
                    {
                        game.player.setPosition(column * game.tileWidth, (row + 1) * game.tileHeight, 0);
                        game.player.facing = facing;
                        game.player.speedX = 0;
                        game.player.speedY = 0;
                        nextState = 1;
                    } else
                    {
                        // When not teleporting, the target tile is stored for the player to walk
                        // to and bit 0 of collideMask is cleared; facing is read but not used in
                        // this branch.
                        game.player.attributes[12] = column;
                        game.player.attributes[13] = row;
                        game.player.collideMask &= -2;
                        // Without the wait flag, nextState stays 0.
                        if(wait)
                            nextState = 2;
                    }
                    break;
                }

                case 4:
                    byte inputMode = datainputstream.readByte();
                    if(inputMode == 0)
                    {
                        game.inputLocked = false;
                    } else if(inputMode == 1)
                    {
                        game.inputLocked = true;
                    } else if(inputMode == 2)
                    {
                        // Mode 2 sets bit 0x20 in attributes[14] and leaves inputLocked as it was,
                        // while any other mode changes nothing except the key release below.
                        game.player.attributes[14] |= 0x20;
                    }
                    // Clears mask 16, which getKeyMask gives to key 5 and fire, whatever the mode.
                    GameCanvas2.releaseKey(16);
                    nextState = 1;
                    break;

                case 6:
                    boolean noWait = datainputstream.readBoolean();
                    
                    intVars[0] = datainputstream.readShort();
                    // Shake amounts are unsigned bytes; when both are zero the shake is stopped,
                    // the offsets are reset, vibration is cancelled and the event ends.
                    game.shakeAmountX = datainputstream.read();
                    game.shakeAmountY = datainputstream.read();
                    if(game.shakeAmountX == 0 && game.shakeAmountY == 0)
                    {
                        game.shakeOffsetX=0;
                        game.shakeOffsetY=0;
                        GameCanvasScreen.vibrate(0);
                        nextState=1;
                        break;
                    } else
                    if(intVars[0] == -1)
                    {
                        nextState = 1;
                    } else
                    if(!noWait)
                        nextState = 2;
                    if(intVars[0] == -1)
                    {
                        GameCanvasScreen.vibrate(1000);
                    } else
                    {
                        GameCanvasScreen.vibrate(intVars[0]);
                    }
                    break;

                case 7:
                    short textId = datainputstream.readShort();
                    // Text id -1 resets the fade and sets gameStage to 3. Any other id shows that
                    // message with a fresh timer and leaves nextState at 0.
                    if(textId == -1)
                    {
                        GameCanvas2.fadeValue = 0;
                        GameCanvas2.fadeMode = 0;
                        game.gameStage = 3;
                        nextState = 1;
                    } else
                    {
                        game.messageText = GameCanvas2.getText(textId);
                        game.messageTimer = 0;
                    }
                    break;

                case 8:
                case 16:
                    short id = datainputstream.readShort();
                    // The id is mapped through entitySlots first, and slots whose flag is 2 are
                    // left alone. Opcode 8 activates and 16 deactivates; when no live entity holds
                    // the slot, only slotActive is changed.
                    if(game.slotFlags[game.entitySlots[id]] != 2)
                    {
                        GameEntity entityBySlot = findEntityBySlot(id);
                        if(opcode == 8)
                        {
                            if(entityBySlot == null)
                                game.slotActive[game.entitySlots[id]] = true;
                            else
                                entityBySlot.activate();
                        } else
                        if(entityBySlot == null)
                        {
                            game.slotActive[game.entitySlots[id]] = false;
                        } else
                        {
                            entityBySlot.deactivate();
                        }
                    }
                    nextState = 1;
                    break;

                case 9:
                {
                    byte effectSprite = datainputstream.readByte();
                    short x = datainputstream.readShort();
                    short y = datainputstream.readShort();
                    // The x value is used as given, while y is snapped to the bottom of its tile
                    // row; for example, y 37 with 16-pixel tiles gives (2 + 1) * 16 = 48.
                    game.addEffect(effectSprite, x, (y / game.tileHeight + 1) * game.tileHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    nextState = 1;
                    break;
                }

                case 10:
                {
                    byte tile = datainputstream.readByte();
                    short column = datainputstream.readShort();
                    short row = datainputstream.readShort();
                    // tileData is stored row by row; with mapWidth 50, column 3 and row 2 land at
                    // index 103.
                    game.tileData[row * game.mapWidth + column] = tile;
                    nextState = 1;
                    break;
                }

                // Opcodes 11 and 12 switch the overlay mode and restart its timer, but leave
                // nextState at 0.
                case 11:
                    game.overlayMode = 1;
                    game.overlayTimer = 0;
                    break;

                case 12:
                    game.overlayMode = 0;
                    game.overlayTimer = 0;
                    break;

                case 13:
                    game.cutsceneActive = true;
                    nextState = 1;
                    break;

                case 14:
                    game.cutsceneActive = false;
                    nextState = 1;
                    break;

                case 15:
                    for(int i = 0; i < game.entities.size(); i++)
                    {
                        GameEntity entity = (GameEntity)game.entities.elementAt(i);
                        // Every entity in state 3 or 4 is asked to remove itself.
                        if(entity.state == 3 || entity.state == 4)
                            entity.remove(true);
                    }

                    nextState = 1;
                    break;

                case 1:
                {
                    game.cameraArrived = false;
                    // Both flags are stored inverted: a false first flag means a smooth move with
                    // a speed short after it, and a false second flag means the script waits.
                    boolean smooth=!datainputstream.readBoolean();
                    if(smooth)
                        game.cameraSpeed = datainputstream.readShort();
                    boolean wait = !datainputstream.readBoolean();
                    if(wait)
                        nextState = 2;
                    int targetType = datainputstream.read();
                    if(targetType == 0)
                    {
                        game.cameraTargetX = datainputstream.readShort();
                        game.cameraTargetY = datainputstream.readShort();
                    } else
                    if(targetType == 1)
                    {
                        // The camera follows the first entity of the given kind; if none exists,
                        // the earlier target is kept.
                        int kind = datainputstream.read();
                        int count = game.entities.size();
                        for(int i = 0; i < count; i++)
                        {
                            GameEntity entity = (GameEntity)game.entities.elementAt(i);
                            if(entity.kind != kind)
                                continue;
                            game.cameraTargetX = -1;
                            game.cameraTargetY = -1;
                            game.cameraTargetEntity = entity;
                            break;
                        }

                    } else
                    if(targetType == 2)
                    {
                        short entityId = datainputstream.readShort();
                        short slot = game.entitySlots[entityId];
                        // Type 2 aims at the saved coordinates of the entity's slot rather than at
                        // a live entity.
                        game.cameraTargetX = game.savedX[slot];
                        game.cameraTargetY = game.savedY[slot];
                    }
                    // A camera that is not smooth jumps at once and ends the event, which
                    // overrides any wait set above.
                    if(!smooth)
                    {
                        game.updateCamera(0, true);
                        nextState = 1;
                    }
                    break;
                }

                case 17:
                {
                    // A false flag means the message event ends at once; otherwise nextState stays
                    // 0.
                    boolean immediate = !datainputstream.readBoolean();
                    game.messageText = GameCanvas2.getText(datainputstream.readShort());
                    game.messageTimer = 0;
                    if(immediate)
                        nextState = 1;
                    break;
                }

                case 18:
                    short firstColumn = datainputstream.readShort();
                    short firstRow = datainputstream.readShort();
                    int lastColumn = datainputstream.readShort();
                    // A last column or row of -1 stretches the area to the map edge, and the end
                    // passed on is one past the last cell; for example, mapWidth 40 with -1 passes
                    // 40.
                    if(lastColumn == -1)
                        lastColumn = game.mapWidth - 1;
                    int lastRow = datainputstream.readShort();
                    if(lastRow == -1)
                        lastRow = game.mapRows - 1;
                    game.setScrollArea(firstColumn, firstRow, lastColumn + 1, lastRow + 1);
                    nextState = 1;
                    break;

                case 19:
                {
                    byte template = datainputstream.readByte();
                    short entityId = datainputstream.readShort();
                    // The slot gets the new template and is marked inactive; any live entity in it
                    // is removed and the slot cleared, so the new template only applies from then
                    // on.
                    short slot = game.entitySlots[entityId];
                    game.slotTypes[slot] = template;
                    game.slotActive[slot] = false;
                    GameEntity entity = findEntityBySlot(entityId);
                    if(entity != null)
                    {
                        entity.remove(true);
                        game.clearSlot(game.entitySlots[entityId]);
                    }
                    nextState = 1;
                    break;
                }

                case 20:
                {
                    short column = datainputstream.readShort();
                    short row = datainputstream.readShort();
                    int entityId = datainputstream.readShort();
                    GameEntity entity = findEntityBySlot(entityId);
                    if(entity != null)
                        entity.setPosition(column * game.tileWidth, (row + 1) * game.tileHeight, Graphics.HCENTER);
                    nextState = 1;
                    break;
                }
            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            // Fields already read are kept, and nextState keeps whatever value was set before the
            // failure.
            return;
        }
    }

    private static GameEntity findEntityByKind(int kind)
    {
        int count = game.entities.size();
        for (int i = 0; i < count; i++)
        {
            GameEntity entity = (GameEntity)game.entities.elementAt(i);
            if (entity.kind == kind)
                return entity;
        }

        return null;
    }

    public static GameEntity findEntityBySlot(int entityId)
    {
        // The entity id must be a valid index into entitySlots; the first live entity holding that
        // slot is returned, or null if there is none.
        short slot = game.entitySlots[entityId];
        int i = game.entities.size();
        for(int j = 0; j < i; j++)
        {
            GameEntity entity = (GameEntity)game.entities.elementAt(j);
            if(entity.slotIndex == slot)
                return entity;
        }

        return null;
    }
}
