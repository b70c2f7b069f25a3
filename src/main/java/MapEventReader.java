import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class MapEventReader
{
    public static Camera game;
    public int opcode;
    public int scriptId;
    public int scriptIndex = -1;
    public byte[][] tileLayers;
    public byte nextState;
    private byte[] slotCounts = {5, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] flagCounts = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] intVars;
    public boolean[] boolVars;
    public short[][] shortTable;
    
    public MapEventReader(byte[] data, int index)
    {
        scriptId = index;
        try
        {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
            opcode = datainputstream.read();
            if(slotCounts[opcode] > 0)
                intVars = new int[slotCounts[opcode]];
            if(flagCounts[opcode] > 0)
                boolVars = new boolean[flagCounts[opcode]];
            switch(opcode)
            {
                case 21: // '\025'
                {
                    short id = datainputstream.readShort();
                    int script = game.scriptIndexOf(id);
                    for (int i = game.events.size() - 1; i >= 0; i--)
                    {
                        MapEventReader li_7_ = (MapEventReader)game.events.elementAt(i);
                        if (li_7_.scriptIndex == script)
                            game.eventQueue.addElement(li_7_);
                    }
                    break;
                }
                case 0: // '\0'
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
                        intVars[1] = datainputstream.read();
                        intVars[2] = datainputstream.readShort();
                        boolVars[0] = datainputstream.readBoolean();
                        break;
                    }
                    if(intVars[0] == 2)
                    {
                        shortTable = new short[2][];
                        int i1 = datainputstream.read();
                        shortTable[0] = new short[i1];
                        shortTable[1] = new short[i1];
                        for(int l1 = 0; l1 < i1; l1++)
                        {
                            shortTable[0][l1] = datainputstream.readShort();
                        }

                    }
                    break;

                case 5: // '\005'
                    boolVars[0] = datainputstream.readBoolean();
                    intVars[0] = datainputstream.readShort();
                    break;

                case 2: // '\002'
                {
                    byte i = datainputstream.readByte();
                    String s = GameCanvas2.getText(datainputstream.readShort());
                    byte fonts[];
                    if(i == -1)
                    {
                        fonts = null;
                    } else
                    {
                        fonts = game.portraits[i];
                    }
                    
                    game.dialog = Menu.createPagedText(s, fonts, GameCanvas2.screenWidth, Math.max(GameCanvas2.screenHeight / 5, Menu.borderSize + Menu.gutter + (FontCache.lineHeights[3] << 1)), i == 0 ? 4 : 8, 14, false, false);
                    game.dialog.setPosition(0, game.dialogY, 32);
                
                    switch(i)
                    {
                        case -1: 
                            for(int j1 = 0; j1 < game.entities.size(); j1++)
                            {
                                GameEntity gameentity = (GameEntity)game.entities.elementAt(j1);
                                if(gameentity.kind != 16 || gameentity.attributes[1] < 0)
                                    continue;
                                game.speaker = gameentity;
                                break;
                            }

                            break;
                        case 0: // '\0'
                            game.speaker = game.player;
                            break;
                        case 2: // '\002'
                            game.speaker = findEntityById(28);
                            break; 
                        case 3: // '\003'
                            game.speaker = findEntityById(18);
                            break; 
                        case 4: // '\004'
                            game.speaker = findEntityById(35);
                            break;   
                        default:
                            break;
                    }
                    break;
                }

                case 3: // '\003'
                {
                    boolean flag = datainputstream.readBoolean();
                    short i1 = datainputstream.readShort();
                    short nextY = datainputstream.readShort();
                    byte byte1 = datainputstream.readByte();
                    boolean flag1 = datainputstream.readBoolean();
                    
                    if(flag)
                    {
                        game.player.setPosition(i1 * game.tileWidth, (nextY + 1) * game.tileHeight, 0);
                        game.player.facing = byte1;
                        game.player.speedX = 0;
                        game.player.speedY = 0;
                        nextState = 1;
                    } else
                    {
                        game.player.attributes[12] = i1;
                        game.player.attributes[13] = nextY;
                        game.player.collideMask &= -2;
                        if(flag1)
                            nextState = 2;
                    }
                    break;
                }

                case 4: // '\004'
                    byte byte0 = datainputstream.readByte();
                    if(byte0 == 0)
                    {
                        game.inputLocked = false;
                    } else if(byte0 == 1)
                    {
                        game.inputLocked = true;
                    } else if(byte0 == 2)
                    {
                        game.player.attributes[14] |= 0x20;
                    }
                    GameCanvas2.releaseKey(16);
                    nextState = 1;
                    break;

                case 6: // '\006'
                    boolean flag2 = datainputstream.readBoolean();
                    
                    intVars[0] = datainputstream.readShort();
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
                    if(!flag2)
                        nextState = 2;
                    if(intVars[0] == -1)
                    {
                        GameCanvasScreen.vibrate(1000);
                    } else
                    {
                        GameCanvasScreen.vibrate(intVars[0]);
                    }
                    break;

                case 7: // '\007'
                    short i2 = datainputstream.readShort();
                    if(i2 == -1)
                    {
                        GameCanvas2.fadeValue = 0;
                        GameCanvas2.fadeMode = 0;
                        game.gameStage = 3;
                        nextState = 1;
                    } else
                    {
                        game.messageText = GameCanvas2.getText(i2);
                        game.messageTimer = 0;
                    }
                    break;

                case 8: // '\b'
                case 16: // '\020'
                    short i3 = datainputstream.readShort();
                    if(game.slotFlags[game.entitySlots[i3]] != 2)
                    {
                        GameEntity entityBySlot = findEntityBySlot(i3);
                        if(opcode == 8)
                        {
                            if(entityBySlot == null)
                                game.slotActive[game.entitySlots[i3]] = true;
                            else
                                entityBySlot.activate();
                        } else
                        if(entityBySlot == null)
                        {
                            game.slotActive[game.entitySlots[i3]] = false;
                        } else
                        {
                            entityBySlot.deactivate();
                        }
                    }
                    nextState = 1;
                    break;

                case 9: // '\t'
                {
                    byte byte2 = datainputstream.readByte();
                    short i4 = datainputstream.readShort();
                    short j5 = datainputstream.readShort();
                    game.addEffect(byte2, i4, (j5 / game.tileHeight + 1) * game.tileHeight, 0x21);
                    nextState = 1;
                    break;
                }

                case 10: // '\n'
                {
                    byte byte3 = datainputstream.readByte();
                    short i5 = datainputstream.readShort();
                    short k6 = datainputstream.readShort();
                    game.tileData[k6 * game.mapWidth + i5] = byte3;
                    nextState = 1;
                    break;
                }

                case 11: // '\013'
                    game.overlayMode = 1;
                    game.overlayTimer = 0;
                    break;

                case 12: // '\f'
                    game.overlayMode = 0;
                    game.overlayTimer = 0;
                    break;

                case 13: // '\r'
                    game.cutsceneActive = true;
                    nextState = 1;
                    break;

                case 14: // '\016'
                    game.cutsceneActive = false;
                    nextState = 1;
                    break;

                case 15: // '\017'
                    for(int k5 = 0; k5 < game.entities.size(); k5++)
                    {
                        GameEntity gameentity2 = (GameEntity)game.entities.elementAt(k5);
                        if(gameentity2.state == 3 || gameentity2.state == 4)
                            gameentity2.remove(true);
                    }

                    nextState = 1;
                    break;

                case 1: // '\001'
                {
                    game.cameraArrived = false;
                    boolean flag3=!datainputstream.readBoolean();
                    if(flag3)
                        game.cameraSpeed = datainputstream.readShort();
                    boolean flag4 = !datainputstream.readBoolean();
                    if(flag4)
                        nextState = 2;
                    int k = datainputstream.read();
                    if(k == 0)
                    {
                        game.cameraTargetX = datainputstream.readShort();
                        game.cameraTargetY = datainputstream.readShort();
                    } else
                    if(k == 1)
                    {
                        int j7 = datainputstream.read();
                        int l7 = game.entities.size();
                        for(int i8 = 0; i8 < l7; i8++)
                        {
                            GameEntity gameentity3 = (GameEntity)game.entities.elementAt(i8);
                            if(gameentity3.kind != j7)
                                continue;
                            game.cameraTargetX = -1;
                            game.cameraTargetY = -1;
                            game.cameraTargetEntity = gameentity3;
                            break;
                        }

                    } else
                    if(k == 2)
                    {
                        short k7 = datainputstream.readShort();
                        short j8 = game.entitySlots[k7];
                        game.cameraTargetX = game.savedX[j8];
                        game.cameraTargetY = game.savedY[j8];
                    }
                    if(!flag3)
                    {
                        game.updateCamera(0, true);
                        nextState = 1;
                    }
                    break;
                }

                case 17: // '\021'
                {
                    boolean flag5 = !datainputstream.readBoolean();
                    short i6 = datainputstream.readShort();
                    game.messageText = GameCanvas2.getText(i6);
                    game.messageTimer = 0;
                    if(flag5)
                        nextState = 1;
                    break;
                }

                case 18: // '\022'
                    short i7 = datainputstream.readShort();
                    short j6 = datainputstream.readShort();
                    int k8 = datainputstream.readShort();
                    if(k8 == -1)
                        k8 = game.mapWidth - 1;
                    int l8 = datainputstream.readShort();
                    if(l8 == -1)
                        l8 = game.mapRows - 1;
                    game.setScrollArea(i7, j6, k8 + 1, l8 + 1);
                    nextState = 1;
                    break;

                case 19: // '\023'
                {
                    byte byte4 = datainputstream.readByte();
                    short entityId = datainputstream.readShort();
                    short i9 = game.entitySlots[entityId];
                    game.slotTypes[i9] = byte4;
                    game.slotActive[i9] = false;
                    GameEntity gameentity4 = findEntityBySlot(entityId);
                    if(gameentity4 != null)
                    {
                        gameentity4.remove(true);
                        game.clearSlot(game.entitySlots[entityId]);
                    }
                    nextState = 1;
                    break;
                }

                case 20: // '\024'
                {
                    short i1 = datainputstream.readShort();
                    short nextY = datainputstream.readShort();
                    int j9 = datainputstream.readShort();
                    GameEntity gameentity5 = findEntityBySlot(j9);
                    if(gameentity5 != null)
                        gameentity5.setPosition(i1 * game.tileWidth, (nextY + 1) * game.tileHeight, 1);
                    nextState = 1;
                    break;
                }
            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            return;
        }
    }

    private static GameEntity findEntityById(int id)
    {
        int count = game.entities.size();
        for (int i = 0; i < count; i++)
        {
            GameEntity entity = (GameEntity)game.entities.elementAt(i);
            if (entity.kind == id)
                return entity;
        }

        return null;
    }

    public static GameEntity findEntityBySlot(int slot)
    {
        short idx = game.entitySlots[slot];
        int i = game.entities.size();
        for(int j = 0; j < i; j++)
        {
            GameEntity gameentity = (GameEntity)game.entities.elementAt(j);
            if(gameentity.slotIndex == idx)
                return gameentity;
        }

        return null;
    }
}
