/*
 * Drives one fighting-game actor. It loads per-character tables step by step, plays animations
 * through frame and movement sequences, and records directional input to match against a command
 * table. It also pushes overlapping actors apart, applies hits, and runs a weighted-random AI that
 * rolls and replays action sequences. inputHistory, historyIndex, repeatCount, loadStage and the
 * static tables are shared by every instance. Loading must run to completion before playAnimation
 * and update are used, and update is expected once per tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteActor extends BaseEngine
{
	public int characterId;
	public int imageIndex;
	/**
	 * The other actor. Facing, separation, distance and some trigger conditions are measured
	 * against it.
	 */
	public SpriteActor opponent;
	/**
	 * Companion actor that copies this one's position and facing when animTick reaches
	 * effectFrame. moveHorizontal drags it along.
	 */
	public SpriteActor effect;
	/**
	 * Slot 0 and 1 take different loading paths in loadStep, and only slots below 2 lose health in
	 * processInteraction.
	 */
	public int slot;
	public int startX;
	public int groundY;
	public int x;
	public int y;
	public int health;
	public int facing;
	public int currentAnim;
	public int animOffset;
	public int stateType;
	public int effectFrame;
	public int frameSeqIndex;
	public int moveSeqIndex;
	public int cancelIndex;
	public int stance;
	public int hitType;
	public int pendingAnim;
	public int animCount;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int offsetX;
	public int offsetY;
	/**
	 * Byte offsets into boxData (box index times 4) for the current frame's boxes; getProbeOffset
	 * hands them out.
	 */
	public int boxOffset0;
	public int boxOffset8;
	public int boxOffset4;
	public int bodyBoxOffset;
	/**
	 * Body box as left, top, right, bottom, already mirrored for the current flip by
	 * readDirectionFrame.
	 */
	public byte bodyBox[];
	public int flip;
	public int movePos;
	public int moveEnd;
	public int moveTimer;
	public int velocityX;
	public int velocityY;
	public int framePos;
	public int frameEnd;
	public int frameTimer;
	public int animTick;
	/**
	 * 32-entry ring of direction codes, shared by all actors; it is allocated only by
	 * loadCommands.
	 */
	public static byte inputHistory[];
	public static int historyIndex;
	public static int repeatCount;
	/**
	 * frameData and animData hold 16 bytes per record. Each header array holds a start byte and a
	 * length byte per sequence, indexing the matching data array.
	 */
	public byte frameData[],animData[],boxData[],frameSeqHeader[],frameSeqData[],moveSeqHeader[],moveSeqData[],cancelHeader[],cancelData[];
	/**
	 * commandTable gives each button a 32-byte block of 8 entries, each entry a sequence byte plus
	 * up to three animation ids.
	 */
	public static byte damageTable[],commandTable[],aiStateTable[];
	public byte aiSeqHeader[],aiSeqData[],aiWeights[];
	public int weightBase,chosenSlot,chosenSeq,aiTimer,aiPos,aiEnd,lastResult,distance;
	public byte weightAdjust[];
	/**
	 * loadStage is used both by loadStaticTables and by every instance's loadStep, so only one
	 * staged load can run at a time.
	 */
	public static int loadBase,loadStage;
	public boolean debugEnabled = false;

	public final void setCharacterId(int id)
	{
		// Resetting the shared counters makes the next loadStep or loadStaticTables call start at
		// stage 0.
		characterId=id;
		loadStage=0;
		loadBase=0;
	}

	public static final boolean loadStaticTables()
	{
		// Loads one table per call and returns true on the third call, so callers loop until true.
		switch(loadStage)
		{
			default:
				break;
			case 0:
			aiStateTable=loadTable(57);
				break;
			case 1:
			damageTable=loadTable(56);
				break;
			case 2:
			return true;
		}
		loadStage++;
		return false;
	}

	public static final void clearTables()
	{
		aiStateTable=null;
		damageTable=null;
		commandTable=null;
	}

	public SpriteActor(int slotIndex, int originX, int originY)
	{
		slot=slotIndex;
		// Places slot 0 24 pixels left and slot 1 24 pixels right of originX plus half the screen;
		// with screenWidth 176 and originX 0 that gives 64 and 112.
		startX=originX+(screenWidth>>1)+((slot<<1)-1)*24;
		groundY=originY-16;
		imageIndex=2+(slot&0x1);
		// aiPos -1 with aiEnd 0 makes the first stepSequence call see the end of a sequence and
		// roll a new action.
		aiPos=-1;
		weightBase=-1;
	}

	public final boolean loadStep()
	{
		// Stages 0 to 4 run for every slot. Stage 5 jumps without incrementing, so the next call
		// runs the target stage: slot 0 goes to cancel table and commands, slot 1 to cancel table
		// and AI data, other slots straight to the finish. loadCommands needs animData, so stage 3
		// must come first.
		switch(loadStage)
		{
			default:
				break;
			case 0:
				loadFrameSequences();
				break;
			case 1:
				loadMoveSequences();
				break;
			case 2:
				loadFrames();
				break;
			case 3:
				loadAnimations();
				break;
			case 4:
				loadBoxes();
				break;
			case 5:
				switch(slot)
				{
					case 0:
						loadStage=7;
						break;
					case 1:
						loadStage=10;
						break;
					default:
						loadStage=6;
						break;
				}
				return false;
			case 6:
			case 9:
			case 13:
				// Finishing stages return true without advancing, so repeated calls keep returning
				// true.
				bodyBox=new byte[4];
				return true;
			case 7:
			case 10:
				loadCancelTable();
				break;
			case 8:
				loadCommands();
				break;
			case 11:
				// When this setting is 0, slot 1 skips its AI data and finishes at stage 6.
				if(readSetting(2,1)==0)
				{
					loadStage=6;
					return false;
				}
				loadAiSequences();
				break;
			case 12:
				loadAiWeights();
				break;
		}
		// After each loading stage the resource is closed and loadBase cleared before the next
		// call.
		loadStage++;
		closeResource();
		loadBase=0;
		return false;
	}

	public final void loadFrameSequences()
	{
		// Resource id is (characterId%9)*13 + characterId/9 plus a per-table offset; for
		// characterId 10 that is 13+1+3 = 17.
		openResource(3+((characterId%9)*13+(characterId/9)));
		int count=readInt(4);
		int size=readInt(10);
		frameSeqHeader=new byte[count<<1];
		frameSeqData=new byte[size];
		readIndexedData(0,frameSeqHeader,frameSeqData,count);
	}

	public final void loadMoveSequences()
	{
		openResource(11+(characterId%9)*13+(characterId/9));
		int count=readInt(4);
		int size=readInt(10);
		moveSeqHeader=new byte[count<<1];
		moveSeqData=new byte[size];
		readIndexedData(0,moveSeqHeader,moveSeqData,count);
	}

	public final void loadAnimations()
	{
		openResource(1+((characterId%9)*13+(characterId/9)));
		animCount=readInt(4);
		animData=new byte[animCount<<4];
		for(int i=0;i<animCount;i++)
		{
			int offset=i<<4;
			int length;
			// A record that reads zero bytes gets command group -1, which no group number in
			// loadCommands matches.
			if((length=readRecord(animData,offset))==0)
				animData[offset+15]=(byte)-1;
		}
	}

	public final void loadCancelTable()
	{
		// The cancel table, AI sequences and AI weights drop the characterId/9 term, so ids 9
		// apart share them.
		openResource(0+(characterId%9)*13);
		int count=readInt(4);
		int size=readInt(10);
		cancelHeader=new byte[count<<1];
		cancelData=new byte[size];
		readIndexedData(0,cancelHeader,cancelData,count);
	}

	public final void loadBoxes()
	{
		openResource(5+((characterId%9)*13+(characterId/9)));
		int count=readInt(4);
		boxData=new byte[count<<2];
		byte b[]=new byte[4];
		int index=0;
		for(int i=0;i<count;i++)
		{
			int offset=i<<2;
			int length;
			// Converts x, y, width, height into corner pairs: the record -5, -30, 10, 30 becomes
			// -5, -30, 5, 0. Empty records stay all zero.
			if((length=readRecord(b,0))>0)
			{
				boxData[offset]=b[0];
				boxData[offset+1]=b[1];
				boxData[offset+2]=(byte)(b[0]+b[2]);
				boxData[offset+3]=(byte)(b[1]+b[3]);
			}
		}
	}

	public final void loadAiWeights()
	{
		openResource(8+(characterId%9)*13);
		int count=readInt(4);
		// Four bytes per entry: sequence index, weight and result code, as read by rollAction.
		aiWeights=new byte[count*4];
		for(int i=0;i<count;i++)
			readRecord(aiWeights,i<<2);
	}

	public final void loadAiSequences()
	{
		openResource(7+(characterId%9)*13);
		int count=readInt(4);
		int size=readInt(10);
		aiSeqHeader=new byte[count<<1];
		aiSeqData=new byte[size];
		// Unlike the other indexed loads, this one starts at loadBase.
		readIndexedData(loadBase,aiSeqHeader,aiSeqData,count);
	}

	public final void loadFrames()
	{
		openResource(9+((characterId%9)*13+(characterId/9)));
		int count=readInt(4);
		frameData=new byte[count<<4];
		byte b[]=new byte[10];
		for(int i=0;i<count;i++)
		{
			int length;
			if((length=readRecord(b,0))>0)
			{
				// Repacks a 10-byte record into a 16-byte slot: clipY, offsetY, width, height,
				// clipX, then the x offset for each flip, then four box indices.
				int offset=i<<4;
				frameData[offset+0]=b[1];
				byte width = b[2];
				frameData[offset+2]=width;
				byte height = b[3];
				frameData[offset+3]=height;
				frameData[offset+1]=b[5];
				frameData[offset+4]=b[0];
				byte drawOffset = b[4];
				frameData[offset+6]=drawOffset;
				// Mirrored draw offset keeps the image symmetric around x: offset -4 with width 20
				// spans -4..16 unflipped and -16..4 flipped.
				frameData[offset+7]=(byte)-(drawOffset+width);
				for(int j=0;j<4;j++)
					frameData[offset+8+j]=b[6+j];
			}
		}
	}

	//读取出招指令表，调试模式下未解锁角色的招式会被跳过
	public final void loadCommands()
	{
		openResource(59);
		int count=readInt(4);
		// -1 marks every entry and animation slot as empty.
		commandTable=new byte[490];
		for(int i=0;i<490;i++)
			commandTable[i]=(byte)-1;
		// Clears flags 29 to 49; the loop below sets flag 29+n for each flagged move it registers.
		for(int i=0;i<=20;i++)
			setFlag(29+i,1,0);
		inputHistory=new byte[32];
		byte b[]=new byte[64];
		int index=0;
		int lockedCount=0;
		if(debugEnabled)
		{
			System.out.println(new StringBuffer("characterId  ").append(characterId).toString());
		}
		for(int group=0;group<count;group++)
		{
			int length=readRecord(b,0);
			// Scans animations from the highest id down, so higher ids take earlier slots and
			// matchActionPattern tries them first.
			for(int anim=animCount-1;anim>=0;anim--)
			{
				if(animData[(anim<<4)+15]==group)
				{
					for(int pos=0;pos<length;pos+=4)
					{
						byte flag;
						// Each 4-byte entry is button, first, second, flag. Entries with flag -1
						// are always registered.
						if((flag=b[pos+3])!=(byte)-1)
						{
							// With debugEnabled and the character's unlock flag false, lockedCount
							// rises on each flagged entry, and only the entry on which it reaches
							// the character's limit is skipped. Ids above 7 never skip.
							if(!debugEnabled||(characterId==0?GameProgress.moveUnlocked0||++lockedCount!=5
									:characterId==1?GameProgress.moveUnlocked1||++lockedCount!=5
									:characterId==2?GameProgress.moveUnlocked2||++lockedCount!=5
									:characterId==3?GameProgress.moveUnlocked3||++lockedCount!=4
									:characterId==4?GameProgress.moveUnlocked4||++lockedCount!=3
									:characterId==5?GameProgress.moveUnlocked5||++lockedCount!=4
									:characterId==6?GameProgress.moveUnlocked6||++lockedCount!=5
									:characterId!=7||GameProgress.moveUnlocked7||++lockedCount!=5))
							{
								addHitEntry(b[pos],b[pos+1],b[pos+2],anim);
								setFlag(29+flag,1,1);
							}
						}
						else
							addHitEntry(b[pos],b[pos+1],b[pos+2],anim);
					}
				}
			}
		}
	}

	public final void addHitEntry(int button, int first, int second, int anim)
	{
		// Example: button 2, first 3, second 1 gives block offset 32 and sequence 49. The sequence
		// is stored as a byte and read back with &0xff.
		int sequence=(first<<4)+second;
		int offset=(button-1)<<5;
		for(int i=0;i<8;i++)
		{
			int stored;
			// The first empty entry takes the sequence and one animation; its other two slots keep
			// the -1 set in loadCommands.
			if((stored=commandTable[offset]&0xff)==255)
			{
				commandTable[offset]=(byte)sequence;
				commandTable[offset+1]=(byte)anim;
				return;
			}
			if(stored==sequence)
			{
				for(int j=0;j<3;j++)
				{
					byte entry;
					if((entry=commandTable[offset+1+j])==(byte)-1)
					{
						commandTable[offset+1+j]=(byte)anim;
						return;
					}
				}
			}
			// An entry with the same sequence but all three slots full is passed over. If all 8
			// entries are used, the animation is dropped.
			offset+=4;
		}
	}

	public final void setSpeedLevel(int level,int step)
	{
		// Every 8 steps carry into the row, so level 2 with step 13 gives row 3, step 5. Rows
		// above 4 clamp to row 4, step 7.
		int row=level+(step>>3);
		step&=0x7;
		if(row>4)
		{
			row=4;
			step=7;
		}
		addWeightDelta(60,row-1);
		addWeightDelta(61,step);
		weightAdjust=getTableRow(58,row-1);
	}

	public final void addWeightDelta(int table,int row)
	{
		byte b[]=getTableRow(table,row);
		// Adds b[i%8] to the weight byte of 112 entries, which is 14 groups of 8. The byte sum
		// wraps on overflow.
		for(int offset=1,i=0;i<112;i++)
		{
			aiWeights[offset]+=b[i%8];
			offset+=4;
		}
	}

	public final void releaseTables()
	{
		frameData=null;
		animData=null;
		boxData=null;
		// commandTable and inputHistory are static, so this also clears them for every other
		// actor.
		commandTable=null;
		inputHistory=null;
		bodyBox=null;
		frameSeqHeader=null;
		frameSeqData=null;
		moveSeqHeader=null;
		moveSeqData=null;
		opponent=null;
		effect=null;
		cancelHeader=null;
		cancelData=null;
		aiSeqHeader=null;
		aiSeqData=null;
		aiWeights=null;
		weightAdjust=null;
	}

	public final void loadEntryFields(int anim)
	{
		// Record layout: 0 state type, 1 hit type, 2 stance, 3 trigger condition, 4 loop
		// condition, 5 frame sequence, 6 move sequence, 7 effect tick, 8 effect animation, 9 next,
		// 10 and 11 reactions, 12 facing lock, 13 damage row, 14 cancel list.
		animOffset=anim<<4;
		stateType=animData[animOffset];
		stance=animData[animOffset+2];
		effectFrame=animData[animOffset+7];
		hitType=animData[animOffset+1];
		// Indices are doubled into header offsets; negative values stay negative (-1 becomes -2,
		// -2 becomes -4), which playAnimation and canTrigger test.
		frameSeqIndex=animData[animOffset+5]<<1;
		moveSeqIndex=animData[animOffset+6]<<1;
		cancelIndex=animData[animOffset+14]<<1;
	}

	public final void updateFrame()
	{
		// Each frame step is a duration byte and a frame byte. A frame of 64 or more is drawn
		// mirrored against facing, so 70 with facing 0 shows frame 6 with flip 1.
		frameTimer=frameSeqData[framePos];
		int frame;
		if((frame=frameSeqData[framePos+1])>=64)
		{
			flip=1-facing;
			frame-=64;
		}
		else
			flip=facing;
		int offset=frame<<4;
		clipY=frameData[offset]&0xff;
		clipX=frameData[offset+4];
		offsetY=frameData[offset+1];
		clipWidth=frameData[offset+2];
		clipHeight=frameData[offset+3];
		offsetX=frameData[offset+6+flip];
		int box;
		// bodyBox is re-read only when the box index changes; updateFacing sets bodyBoxOffset to
		// -1 to force this. A negative index keeps the previous bodyBox.
		if((box=frameData[offset+11]<<2)!=bodyBoxOffset)
		{
			bodyBoxOffset=box;
			if(bodyBoxOffset>=0)
				readDirectionFrame(bodyBoxOffset,bodyBox);
		}
		boxOffset0=frameData[offset+8]<<2;
		boxOffset8=frameData[offset+9]<<2;
		boxOffset4=frameData[offset+10]<<2;
	}

	public final void loadMoveStep()
	{
		// Each movement step is 3 bytes: duration, horizontal speed (negated when facing 1),
		// vertical speed.
		moveTimer=moveSeqData[movePos];
		if(facing==0)
			velocityX=moveSeqData[movePos+1];
		else
			velocityX=-moveSeqData[movePos+1];
		velocityY=moveSeqData[movePos+2];
	}

	public final void clampToView()
	{
		byte edge=bodyBox[0];
		// Keeps the body's left edge at or right of cameraX, else its right edge within the
		// screen: cameraX 40, edge -8, x 45 gives 45-8-40 = -3, so x becomes 48.
		if((x+edge-cameraX)<0)
		{
			x=cameraX-edge;
			return;
		}
		edge=bodyBox[2];
		if((x+edge-cameraX)>screenWidth)
			x=cameraX-edge+screenWidth;
	}

	public final int getProbeOffset(int i)
	{
		int offset=-1;
		// Probe ids 0, 4, 8 and 12 select a box offset; any other id gives -1.
		switch(i)
		{
		default:
			break;
		case 12:
			offset=bodyBoxOffset;
			break;
		case 0:
			offset=boxOffset0;
			break;
		case 4:
			offset=boxOffset4;
			break;
		case 8:
			offset=boxOffset8;
			break;
		}
		return offset;
	}

	public final void readDirectionFrame(int i,byte[] buf)
	{
		int out0;
		int out2;
		// Mirroring swaps and negates the horizontal edges, so -3..9 becomes -9..3. The vertical
		// edges are copied.
		if(flip==0)
		{
			out0=boxData[i];
			out2=boxData[i+2];
		}
		else
		{
			out0=-boxData[i+2];
			out2=-boxData[i];
		}
		buf[0]=(byte)out0;
		buf[2]=(byte)out2;
		buf[1]=boxData[i+1];
		buf[3]=boxData[i+3];
	}

	public final void separateFromOpponent()
	{
		// Assumes this actor is on the left: overlap is its right edge minus the opponent's left
		// edge. Hit type 5 on either side disables pushing.
		if(hitType!=5&&opponent.hitType!=5)
		{
			int overlap=x+bodyBox[2]-(opponent.x+opponent.bodyBox[0]);
			if(overlap>0)
			{
				int ownShift;
				int otherShift;
				if(velocityX==0)
				{
					otherShift=0;
					ownShift=-overlap;
				}
				else if(opponent.velocityX==0)
				{
					ownShift=0;
					otherShift=overlap;
				}
				else
				{
					// When both move, the faster actor takes the smaller half: overlap 5 moves it
					// back 2 and the other forward 3.
					int half=(overlap>>1);
					int rest=overlap-half;
					if(abs(velocityX)>=abs(opponent.velocityX))
					{
						ownShift=-half;
						otherShift=rest;
					}
					else
					{
						ownShift=-rest;
						otherShift=half;
					}
				}
				int excess;
				// If the push would carry this actor's left edge below 0 or the opponent's right
				// edge past 176, both shifts move by the excess so the pair stays inside.
				if((excess=x+bodyBox[0]+ownShift)<0)
				{
					ownShift-=excess;
					otherShift-=excess;
				}
				else if((excess=opponent.x+opponent.bodyBox[2]+otherShift-176)>0)
				{
					ownShift-=excess;
					otherShift-=excess;
				}
				moveHorizontal(ownShift);
				opponent.moveHorizontal(otherShift);
			}
		}
	}

	public final void moveHorizontal(int i)
	{
		x+=i;
		// The effect follows only while it is playing and is not state type 7.
		if(effect.currentAnim!=-1&&effect.stateType!=7)
			effect.x+=i;
	}

	public final void update()
	{
		// Order per tick: pending animation, movement step, frame step, motion, timers, effect
		// spawn. Each sequence advances when its timer reached 0 last tick, so a duration d holds
		// a step for d ticks.
		if(pendingAnim!=-1)
		{
			playAnimation(pendingAnim);
			pendingAnim=-1;
		}
		if(moveTimer==0)
		{
			movePos+=3;
			if(movePos==moveEnd)
				chooseNextAnimation();
			else
				loadMoveStep();
		}
		if(frameTimer==0)
		{
			framePos+=2;
			if(framePos==frameEnd)
				chooseNextAnimation();
			else
				updateFrame();
		}
		x+=velocityX;
		y+=velocityY;
		// y grows downward, so groundY is the lowest position allowed.
		if(y>groundY)
			y=groundY;
		frameTimer--;
		moveTimer--;
		if(animTick==effectFrame)
		{
			effect.x=x;
			effect.y=y;
			effect.facing=facing;
			effect.opponent=opponent;
			effect.playAnimation(animData[animOffset+8]);
		}
		animTick++;
	}

	public final void recordAction(int i)
	{
		byte last=inputHistory[historyIndex];
		// On the opponent's right, direction codes are mirrored (1 and 5, 2 and 4, 6 and 8 swap)
		// so history is stored relative to the opponent.
		if((x+bodyBox[0])>(opponent.x+opponent.bodyBox[0]))
		{
			switch(i)
			{
			default:
				break;
			case 1:
				i=5;
				break;
			case 4:
				i=2;
				break;
			case 8:
				i=6;
				break;
			case 2:
				i=4;
				break;
			case 5:
				i=1;
				break;
			case 6:
				i=8;
				break;
			}
		}
		// A new code advances the ring only if the current slot is non-zero, so a 0 is overwritten
		// in place. Index wraps at 32.
		if(i!=last)
		{
			if(inputHistory[historyIndex]!=0)
			{
				historyIndex++;
				historyIndex&=0x1f;
			}
			repeatCount=0;
		}
		else
		{
			repeatCount++;
			// Holding a code past 2 + (stance/2)*4 repeats (2 for stance 0, 6 for stance 2)
			// restarts the history at index 0.
			if(repeatCount>=(2+((stance>>1)<<2)))
				historyIndex=0;
		}
		inputHistory[historyIndex]=(byte)i;
	}

	public final void matchRecentActions()
	{
		int current=inputHistory[historyIndex];
		int pairLimit=historyIndex+1;
		int probeStart=0;
		int reserved=0;
		// The window is at most the last three entries. Matching tries the longest window first,
		// then shorter ones ending at the same place.
		if(historyIndex>2)
		{
			probeStart=historyIndex-2;
			pairLimit=3;
		}
		int searchCount=pairLimit;
		// A trailing 0 is excluded: with historyIndex 5 and current 0, windows are 2..4, then
		// 3..4, then 4. A repeated 0 matches nothing.
		if(current==0)
		{
			if(repeatCount!=0)
				return;
			if(probeStart>0)
				probeStart--;
			else
				searchCount--;
		}
		while(searchCount>0)
		{
			if(matchActionPattern(probeStart,searchCount))
				return;
			searchCount--;
			probeStart++;
		}
	}

	public final boolean matchActionPattern(int historyStart,int pairCount)
	{
		// The oldest entry in the window picks the button block, and the next two form the
		// sequence second*16+third, the same encoding addHitEntry stores.
		int button=inputHistory[historyStart];
		int sequence=0;
		if(pairCount>1)
		{
			sequence=0+inputHistory[historyStart+1];
			sequence<<=4;
			if(pairCount>2)
				sequence+=inputHistory[historyStart+2];
		}
		if(button==0)
			return false;
		int offset=((button-1)<<5);
		for(int i=0;i<8;i++)
		{
			int stored;
			// Stops at the first empty entry or the first matching sequence, then plays the first
			// of its animations that canTrigger accepts.
			if((stored=commandTable[offset]&0xff)==255)
				return false;
			if(stored==sequence)
			{
				for(int j=0;j<3;j++)
				{
					byte anim;
					if((anim=commandTable[offset+1+j])==(byte)-1)
						return false;
					if(canTrigger(anim))
					{
						playAnimation(anim);
						return true;
					}
				}
				return false;
			}
			offset+=4;
		}
		return false;
	}

	public final void drawHistory(Graphics g)
	{
		int drawY=hudY+9;
		// Shows up to the 8 newest entries, including the current one when non-zero, stacked 10
		// pixels apart; codes are mirrored back when facing 1.
		int start=historyIndex-8;
		int end=historyIndex;
		if(inputHistory[historyIndex]!=0)
		{
			end++;
			start++;
		}
		if(start<0)
			start=0;
		for(int probeIndex=start;probeIndex<end;probeIndex++)
		{
			int actionCode;
			if((actionCode=inputHistory[probeIndex])>0)
			{
				if(facing==1)
				{
					switch(actionCode)
					{
					default:
						break;
					case 1:
						actionCode=5;
						break;
					case 4:
						actionCode=2;
						break;
					case 8:
						actionCode=6;
						break;
					case 2:
						actionCode=4;
						break;
					case 5:
						actionCode=1;
						break;
					case 6:
						actionCode=8;
						break;
					}
				}
				drawIcon(g,1,drawY,2,actionCode-1);
				drawY+=10;
			}
		}
	}

    //实际执行触发条件的功能
	public final boolean checkCondition(int condition)
	{
		switch(condition)
		{
		default:
			break;
		case 0:
			return true;
		// Codes 18 and 23 fall through to the grounded and airborne tests only while the effect is
		// idle.
		case 18:
			if(effect.currentAnim!=-1)
				break;
		case 14:
			if(y==groundY)
				return true;
			break;
		case 23:
			if(effect.currentAnim!=-1)
				break;
		case 15:
			if(y<groundY)
				return true;
			break;
		case 19:
		case 20:
			// Passes when more than 16 pixels short of the opponent in the facing direction.
			// Otherwise x snaps beside the opponent: facing 0 gives opponent.x-34 for code 19 and
			// opponent.x+30 for code 20, mirrored for facing 1.
			if(facing==0)
			{
				if((x+16)<opponent.x)
					return true;
				x=opponent.x-34+((condition-19)<<6);
			}
			else
			{
				if((x-16)>opponent.x)
					return true;
				x=opponent.x+34-((condition-19)<<6);
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			// Codes 1 to 10 test the newest history entry; codes 11 to 13 test stance 0 to 2.
			if(inputHistory[historyIndex]==condition)
				return true;
			break;
		case 11:
		case 12:
		case 13:
			if(11+stance==condition)
				return true;
			break;
		case 24:
		case 25:
			// True only while currentAnim is 40 for code 24 or 41 for code 25.
			if(currentAnim-40+24==condition)
				return true;
			break;
		case 22:
			if(currentAnim==23&&11+stance==13)
				return true;
			break;
		case 21:
			if(opponent.y<groundY&&11+stance==12)
				return true;
			break;
		case 17:
			// On-screen test; when it fails, the actor is also moved to hiddenY.
			if(((x-cameraX)>0)&&((x-cameraX)<screenWidth))
				return true;
			y=hiddenY;
			break;
		}
		return false;
	}

	public final void chooseNextAnimation()
	{
		// A true loop condition replays the current animation; otherwise byte 9 follows, and -1
		// stops the actor.
		byte condition=animData[animOffset+4];
		int next=animData[animOffset+9];
		if(checkCondition(condition))
			next=currentAnim;
		if(next!=-1)
			playAnimation(next);
		else
			currentAnim=-1;
	}

	public final boolean canTrigger(int i)
	{
		// Needs both the candidate's own condition and a cancel rule on the current animation.
		if(checkCondition(animData[(i<<4)+3]))
		{
			switch(cancelIndex)
			{
			default:
			{
				// Scans 3-byte entries of animation, from, to. The first entry for the candidate
				// decides, allowing ticks after from up to to: from 3, to 8 allows 4 to 8.
				int start=cancelHeader[cancelIndex]&0xff;
				int length=cancelHeader[cancelIndex+1]&0xff;
				for(int j=0;j<length;j+=3)
				{
					if(cancelData[start+j]!=i)
						continue;
					byte from=cancelData[start+j+1];
					byte to=cancelData[start+j+2];
					if((animTick>from)&&(animTick<=to))
						return true;
					return false;
				}
			}
			break;
			// List -2 forbids all cancels. List -1 allows any other animation, or any at all for
			// slot 1.
			case -4:
				return false;
			case -2:
				if(slot==1||(i!=currentAnim))
					return true;
				break;
			}
		}
		return false;
	}

    //更新朝向
	public final void updateFacing()
	{
		// Compares left body edges, as recordAction does. Resetting bodyBoxOffset makes the next
		// updateFrame rebuild bodyBox for the new flip.
		if((x+bodyBox[0])>(opponent.x+opponent.bodyBox[0]))
		{
			if(facing!=1)
			{
				facing=1;
				bodyBoxOffset=-1;
			}
		}
		else
		{
			if(facing!=0)
			{
				facing=0;
				bodyBoxOffset=-1;
			}
		}
	}

	public final int prepareTransition(int i,byte buf[])
	{
		lastResult=2;
		int column=0;
		int reserved=0;
		int result=-1;
		int entry=10;
		// Code 3 reports result 1, code 2 result 2 using damage columns 2 and 3 with reaction byte
		// 11, and any other code result -1. lastResult feeds the next weight update.
		switch(i)
		{
		default:
			break;
		case 3:
			result=1;
			break;
		case 2:
			column=2;
			entry=11;
			result=2;
			lastResult=0;
			break;
		}
		pendingAnim=animData[animOffset+entry];
		// Row -1 (offset -4) leaves damage and return value 0.
		int offset=animData[animOffset+13]<<2;
		byte b=0;
		byte b2=0;
		if(offset>=0)
		{
			b=damageTable[offset+column];
			b2=damageTable[offset+column+1];
		}
		buf[2]=b;
		buf[0]=(byte)result;
		if(result==0)
			buf[1]=(byte)-1;
		else
			buf[1]=(byte)hitType;
		return b2;
	}

	public final int processInteraction(byte[] interaction)
	{
		int i=0;
		// Slots 0 and 1 take damage: health 30 hit for 12 becomes 18 and returns 1. Reaching 0
		// plays animation 12 and returns 2.
		if(slot<2)
		{
			byte damage;
			if((damage=interaction[2])!=0)
			{
				health-=damage;
				i=1;
			}
			if(health<=0)
			{
				health=0;
				i=2;
				playAnimation(12);
			}
			else
			{
				byte kind=interaction[1];
				// Result 1 queues 8+stance, or 11 for a non-zero kind. Result 2 queues 4+stance*2.
				switch(interaction[0])
				{
				default:
					break;
				case 1:
					if(kind==0)
						pendingAnim=8+stance;
					else
						pendingAnim=11;
					break;
				case 2:
					pendingAnim=4+(stance<<1);
					break;
				}
			}
			if(effect.stateType!=7)
				effect.currentAnim=-1;
			lastResult=1;
		}
		else
		{
			// Other slots never take damage: kind 4 reverses facing and swaps target to the
			// opponent's opponent; kind 1 plays the current animation's reaction, if any.
			byte kind=interaction[1];
			switch(kind)
			{
			default:
				break;
			case 4:
				facing=1-facing;
				opponent=opponent.opponent;
				playAnimation(0);
				break;
			case 1:
				if((kind=animData[animOffset+11])!=-1)
					playAnimation(kind);
				break;
			}
		}
		return i;
	}

    //播放动画
	public final void playAnimation(int anim)
	{
		currentAnim=anim;
		loadEntryFields(anim);
		// Byte 12 zero lets the actor turn toward the opponent before sequences start.
		if(animData[(anim<<4)+12]==0)
			updateFacing();
		// Without a move sequence, the previous motion step and timer carry on.
		if(moveSeqIndex>=0)
		{
			movePos=moveSeqHeader[moveSeqIndex]&0xff;
			moveEnd=movePos+moveSeqHeader[moveSeqIndex+1];
			loadMoveStep();
		}
		framePos=frameSeqHeader[frameSeqIndex]&0xff;
		frameEnd=framePos+frameSeqHeader[frameSeqIndex+1];
		// Resetting animTick makes effect timing and cancel windows count from this animation's
		// start.
		animTick=0;
		updateFrame();
	}

	public final void stepSequence()
	{
		if(aiTimer==0)
		{
			// AI steps are anim, duration pairs. At the end, the previous choice is scored and a
			// new sequence rolled.
			aiPos+=2;
			if(aiPos>=aiEnd)
			{
				if(lastResult!=0)
					applyActionWeight();
				rollAction();
			}
			byte anim=aiSeqData[aiPos];
			// A refused animation jumps to the end with aiTimer still 0, so the next call rolls
			// again.
			if(!canTrigger(anim))
			{
				aiPos=aiEnd;
				return;
			}
			playAnimation(anim);
			aiTimer=aiSeqData[aiPos+1];
		}
		aiTimer--;
	}

	public final void applyActionWeight()
	{
		// lastResult 1 uses adjust bytes 0 and 1, 2 uses bytes 2 and 3.
		int row=lastResult-1<<1;
		byte gain=weightAdjust[row];
		byte spread=weightAdjust[row+1];
		int offset=weightBase+(chosenSlot<<2)+1;
		int weight;
		// Weight 20, gain 6, spread 2 stores 24, then every weight in the group gains 2, so the
		// chosen one ends at 26. Reaching 127 caps it and skips the spread.
		if((weight=aiWeights[offset]+gain-spread)>=127)
		{
			aiWeights[offset]=127;
			return;
		}
		aiWeights[offset]=(byte)weight;
		for(int i=0;i<8;i++)
			aiWeights[weightBase+(i<<2)+1]+=spread;
	}

	public final int getStance()
	{
		// An active state-7 effect stands in for this actor. Writing opponent.distance gives the
		// caller its distance.
		if(effect.currentAnim!=-1&&effect.stateType==7)
		{
			opponent.distance=abs(effect.x-opponent.x);
			return (effect.stance<<5)+(effect.stateType<<2);
		}
		opponent.distance=abs(x-opponent.x);
		return (stance<<5)+(stateType<<2);
	}

	public final int selectNextState()
	{
		int i=opponent.getStance();
		int range=1;
		// Distance above 60 gives column 0, 35..60 column 1, 20..34 column 2, under 20 column 3;
		// stance 1, state 2 at distance 25 reads entry 42.
		if(distance<35)
		{
			if(distance<20)
				range=3;
			else
				range=2;
		}
		else
		{
			if(distance>60)
				range=0;
		}
		return aiStateTable[i+range];
	}

	public final void rollAction()
	{
		weightBase=selectNextState()<<5;
		chosenSeq=-1;
		// Roll is 0..127. The first entry whose running weight total exceeds it wins: weights 30,
		// 50 with roll 70 pick the second. A total at or below the roll leaves chosenSeq -1 and
		// the position unchanged.
		int roll=nextRandom()&0x7F;
		int total=0;
		for(int offset=weightBase,i=0;i<8;i++)
		{
			if((total+=aiWeights[offset+1])>roll)
			{
				chosenSeq=aiWeights[offset];
				chosenSlot=i;
				lastResult=aiWeights[offset+2];
				break;
			}
			offset+=4;
		}
		if(chosenSeq!=-1)
		{
			aiPos=aiSeqHeader[chosenSeq<<1]&0xff;
			aiEnd=aiPos+aiSeqHeader[(chosenSeq<<1)+1];
			aiTimer=0;
		}
	}

	public final void drawSprite(Graphics g)
	{
		// Draws the current clip from this slot's image; the y constants add 23 pixels below y.
		drawRegion(g,images[imageIndex],((x+offsetX)-cameraX),((y+offsetY+28)+30+10-45),clipX,clipY,clipWidth,clipHeight,(flip<<13));
	}
}
