/*
 * Runs one fighter in a table-driven fighting game: it decodes per-character action, frame, box,
 * walk, move, hit, step and phase tables in stages, then plays actions frame by frame.
 * setCharacter and repeated loadTables calls (after loadSharedTables) must finish before setAction
 * or advance, because every later method indexes those arrays. Each tick advance applies any
 * queued action and steps the walk and move sequences. It also hands off to the leader actor at
 * the trigger tick. Player input flows pushInput, checkInputBuffer, matchHistory, canEnterStep and
 * setAction, while AI actors use stepSequence, chooseStep and the weighted phase table. The static
 * tables and the input buffer are shared by every actor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fighter driven by packed per-character tables. Roles 0 and 1 choose which extra tables loadTables
 * loads, and roles 2 and up take the other branch of handleEvent.
 */
public final class GameActor extends BaseEngine {
	public int characterId;
	public int speed;
	
	public int role;
	public int screenX;
	public int bottomY;
	
	public int worldX;
	public int worldY;
	
	public int health;
	public int facing;
	
	// ─── Current action state (loaded once per action) ───────
	public int actionId;
	/**
	 * Byte offset of the current action's 16-byte record in actionTable, that is actionId * 16.
	 */
	public int recordBase;
	public int stateKind;
	public int triggerFrame;
	/**
	 * Doubled indexes into moveStarts, walkStarts and hitStarts, which hold two bytes per
	 * sequence; a stored -1 becomes -2, which setAction and canEnterStep treat as "none".
	 */
	public int seqA;
	public int seqB;
	public int seqC;
	public int speedLevel;
	public int group;
	
	// ─── Pending action ──────────────────────────────────────
	public int nextAction;
	public int recordCount;
	
	// ─── Per-frame data ──────────────────────────────────────
	public int srcX;
	public int srcY;
	public int srcW;
	public int srcH;
	public int offsetX;
	public int offsetY;
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	/**
	 * Box reference times 4 (a boxTable offset) that frameBox was last filled from; updateFacing
	 * sets -1 so the next loadFrame rereads the box.
	 */
	public int frameOffset;
	/**
	 * Current body box as left, top, right, bottom, already mirrored; allocated when loadTables
	 * finishes.
	 */
	public byte[] frameBox;
	public int mirror;
	
	// ─── Walk interpolation ──────────────────────────────────
	public int walkIndex;
	public int walkEnd;
	public int walkTimer;
	public int walkDx;
	public int walkDy;
	
	// ─── Move timing ─────────────────────────────────────────
	public int moveIndex;
	public int moveEnd;
	public int moveTimer;
	
	// ─── Combat ──────────────────────────────────────────────
	public int tick;
	
	// ─── Input buffer ────────────────────────────────────────
	public static byte[] inputHistory;
	/**
	 * Ring position in inputHistory, kept in 0..31 by masking; static, so every actor writes the
	 * same buffer.
	 */
	public static int historyHead;
	public static int repeatCount;
	
	public GameActor opponent;
	public GameActor leader;
	
	// ─── Navigation state ────────────────────────────────────
	public byte[] frameTable;
	public byte[] actionTable;
	public byte[] boxTable;
	public byte[] moveStarts;
	public byte[] moveCodes;
	public byte[] walkStarts;
	public byte[] walkCodes;
	public byte[] hitStarts;
	public byte[] hitCodes;
	
	/**
	 * Four bytes per entry (two min/max range pairs), indexed by record byte 13 times 4 in
	 * queryAction.
	 */
	public static byte[] pairTable;
	/**
	 * Up to 8 slots of 4 bytes per first input (key, then up to three target actions), with 0xFF
	 * marking an empty key.
	 */
	public static byte[] routeTable;
	/**
	 * Indexed by getStateCode plus a distance tier; each value picks a 32-byte group in
	 * phaseTable.
	 */
	public static byte[] transitionTable;
	public byte[] stepStarts;
	public byte[] stepCodes;
	/**
	 * Four bytes per entry (step index, weight, step kind, unused here); chooseStep reads groups
	 * of 8 entries.
	 */
	public byte[] phaseTable;
	public int phaseBase;
	
	// ─── AI / step tracking ──────────────────────────────────
	public int phaseIndex;
	public int chosenIndex;
	
	public int stepDelay;
	public int stepPos;
	public int stepEnd;
	
	public int stepKind;
	public int targetDist;
	
	public byte[] deltaTable;
	/**
	 * Start offset handed to buildOffsets for the step tables; loadTables resets it to 0 after
	 * each stage.
	 */
	public static int stepCursor;
	/**
	 * Stage counter for the staged loaders; static, so only one load can run at a time.
	 */
	public static int stateIndex;
	public boolean debug=false;

	/**
	 * Resets the static stage counter so loadSharedTables or loadTables starts at its first stage.
	 * Only one actor can be mid-load at a time.
	 */
	public final void setCharacter(int characterId) {
		this.characterId = characterId;
		GameActor.stateIndex = 0;
		GameActor.stepCursor = 0;
	}

	public static boolean loadSharedTables() {
		// Each call decodes one table and moves on, so a caller loops until true; stage 2 returns
		// true without advancing, so further calls keep returning true.
		switch (stateIndex) {
			case 0: transitionTable = BaseEngine.decodeAll(57); break;
			case 1: pairTable = BaseEngine.decodeAll(56); break;
			case 2: return true;
		}
		stateIndex++;
		return false;
	}

	public static void releaseSharedTables() {
		transitionTable = null;
		pairTable = null;
		routeTable = null;
	}

	public GameActor(int role, int x, int y) {
		this.role = role;
		// Role 0 starts 24 pixels left of centre plus x and role 1 starts 24 pixels right; (role*2
		// - 1) gives -1 or +1.
		screenX = x + (BaseEngine.screenWidth >> 1) + ((role << 1) - 1) * 24;
		bottomY = y - 16;
		// Yields 2 for even roles and 3 for odd ones; draw uses it as the image index.
		speed = 2 + (role & 1);
		stepPos = -1;
		// phaseBase stays -1 until chooseStep sets it; stepPos -1 makes the first stepSequence
		// call pass stepEnd and pick a step.
		phaseBase = -1;
	}

	public final boolean loadTables() {
		// Each call runs one stage. Stages 0 to 4 load common tables, then stage 5 jumps by role.
		// Role 0 runs 7 (hits), 8 (routes) and ends at 9. Role 1 runs 10 (hits), 11 (steps, or
		// straight to 6 when the bit is clear), 12 (phases) and ends at 13. Other roles end at 6.
		switch (stateIndex) {
			case 0: loadMoveTables(); break;
			case 1: loadWalkTables(); break;
			case 2: loadFrameTable(); break;
			case 3: loadActions(); break;
			case 4: loadBoxTable(); break;
			case 5:
				switch (role) {
					case 0: stateIndex = 7;  break;
					case 1: stateIndex = 10; break;
					default: stateIndex = 6;  break;
				}
				// Returns without incrementing so the next call runs the stage just selected.
				return false;
			case 6: case 9: case 13:
				frameBox = new byte[4];
				// Every end stage lands here; frameBox must exist before loadFrame calls readBox.
				return true;
			case 7: case 10:
				loadHitTables();
				break;
			case 8: loadRoutes(); break;
			case 11:
				if (BaseEngine.readBits(2, 1) == 0) {
					stateIndex = 6;
					return false;
				}
				loadStepTables();
				break;
			case 12: loadPhaseTable(); break;
		}
		stateIndex++;
		// Each loading stage owns the decoder only for its own call; releasing it here lets the
		// next stage load its own token.
		BaseEngine.releaseDecoder();
		stepCursor = 0;
		return false;
	}

	private void loadMoveTables() {
		// Token is an offset plus (id mod 9) * 13 plus id / 9; for characterId 10 this is 3 + 13 +
		// 1 = 17.
		int token = 3 + characterId % 9 * 13 + characterId / 9;
		BaseEngine.loadDecoder(token);
		int count = BaseEngine.getHeaderValue(4);
		int dataSize = BaseEngine.getHeaderValue(10);
		// Two bytes per sequence (start and length, as setAction reads them), followed by the raw
		// code bytes.
		moveStarts = new byte[count << 1];
		moveCodes = new byte[dataSize];
		BaseEngine.buildOffsets(0, moveStarts, moveCodes, count);
	}

	private void loadWalkTables() {
		int token = 11 + characterId % 9 * 13 + characterId / 9;
		BaseEngine.loadDecoder(token);
		int count = BaseEngine.getHeaderValue(4);
		int dataSize = BaseEngine.getHeaderValue(10);
		walkStarts = new byte[count << 1];
		walkCodes = new byte[dataSize];
		BaseEngine.buildOffsets(0, walkStarts, walkCodes, count);
	}

	private void loadActions() {
		int token = 1 + characterId % 9 * 13 + characterId / 9;
		BaseEngine.loadDecoder(token);
		recordCount = BaseEngine.getHeaderValue(4);
		// Sixteen bytes per action record, so record i starts at i << 4.
		actionTable = new byte[recordCount << 4];
		
		for (int i = 0; i < recordCount; i++) {
			int base = i << 4;
			int bytesRead = BaseEngine.decodeRow(actionTable, base);
			if (bytesRead == 0) {
				// Byte 15 links a record to a route group in loadRoutes; -1 matches no group
				// index, so empty rows get no routes.
				actionTable[base + 15] = -1;
			}
		}
	}

	private void loadHitTables() {
		// Unlike most tokens, hit, step and phase tokens ignore characterId / 9.
		int token = 0 + characterId % 9 * 13;
		BaseEngine.loadDecoder(token);
		int count = BaseEngine.getHeaderValue(4);
		int dataSize = BaseEngine.getHeaderValue(10);
		hitStarts = new byte[count << 1];
		hitCodes = new byte[dataSize];
		BaseEngine.buildOffsets(0, hitStarts, hitCodes, count);
	}

	private void loadBoxTable() {
		int token = 5 + characterId % 9 * 13 + characterId / 9;
		BaseEngine.loadDecoder(token);
		int count = BaseEngine.getHeaderValue(4);
		boxTable = new byte[count << 2];
		
		int bytesRead;
		byte[] buffer = new byte[4];
		int offset = 0;
		for (int i = 0; i < count; i++) {
			int base = i << 2;
			bytesRead = BaseEngine.decodeRow(buffer, offset);
			if (bytesRead > 0) {
				boxTable[base] = buffer[0];
				boxTable[base + 1] = buffer[1];
				// Width and height become right and bottom edges: a row of -8, -30, 16, 30 is
				// stored as -8, -30, 8, 0. Rows that decode to nothing stay all zero.
				boxTable[base + 2] = (byte) (buffer[0] + buffer[2]);
				boxTable[base + 3] = (byte) (buffer[1] + buffer[3]);
			}
		}
	}

	private void loadPhaseTable() {
		int token = 8 + characterId % 9 * 13;
		BaseEngine.loadDecoder(token);
		int count = BaseEngine.getHeaderValue(4);
		// Four bytes per entry; applyStageDeltas and the AI read byte 1 of each entry as its
		// weight.
		phaseTable = new byte[count * 4];
		for (int i = 0; i < count; i++) {
			BaseEngine.decodeRow(phaseTable, i << 2);
		}
	}

	private void loadStepTables() {
		int token = 7 + characterId % 9 * 13;
		BaseEngine.loadDecoder(token);
		int count = BaseEngine.getHeaderValue(4);
		int dataSize = BaseEngine.getHeaderValue(10);
		stepStarts = new byte[count << 1];
		stepCodes = new byte[dataSize];
		BaseEngine.buildOffsets(stepCursor, stepStarts, stepCodes, count);
	}

	private void loadFrameTable() {
		int token = 9 + characterId % 9 * 13 + characterId / 9;
		BaseEngine.loadDecoder(token);
		int count = BaseEngine.getHeaderValue(4);
		frameTable = new byte[count << 4];
		
		int bytesRead;
		byte[] buffer = new byte[10];
		// Each 10-byte row is rearranged into a 16-byte frame record whose layout loadFrame reads;
		// byte 5 is left zero.
		for (int i = 0; i < count; i++) {
			bytesRead = BaseEngine.decodeRow(buffer, 0); 
			if (bytesRead > 0) {
				int base = i << 4;
				frameTable[base + 0] = buffer[1];
				frameTable[base + 2] = buffer[2];
				frameTable[base + 3] = buffer[3];
				frameTable[base + 1] = buffer[5];
				frameTable[base + 4] = buffer[0];
				frameTable[base + 6] = buffer[4];
				// X offset for the mirrored frame, so the sprite flips around worldX: an offset of
				// -4 with width 20 becomes -16.
				frameTable[base + 7] = (byte) -(buffer[4] + buffer[2]);
				// Bytes 8 to 10 are box edges stored divided by 4, and byte 11 is the boxTable
				// reference read by loadFrame.
				frameTable[base + 8 + 0] = buffer[6];
				frameTable[base + 8 + 1] = buffer[7];
				frameTable[base + 8 + 2] = buffer[8];
				frameTable[base + 8 + 3] = buffer[9];
			}
		}
	}

	public final void loadRoutes() {
		BaseEngine.loadDecoder(59);
		int count = BaseEngine.getHeaderValue(4);
		
		// All bytes start at -1 so every key reads as 0xFF (empty) and every target slot as free.
		routeTable = new byte[490];
		for (int i = 0; i < routeTable.length; i++) {
			routeTable[i] = -1;
		}
		
		int bitPos = 0;
		// Clears flag bits 29 to 49 before the records below set one bit per category code they
		// use.
		for (int category = 0; category <= 20; category++) {
			bitPos = 29 + category;
			BaseEngine.writeBits(bitPos, 1, 0);
		}
		
		inputHistory = new byte[32];
		
		byte[] buffer = new byte[64];
		
		int bytesRead;
		int i,j;
		int count1=0;
		if(debug)
			System.out.println("characterId  "+characterId);
		// For each route group, every action whose record byte 15 names that group gets the
		// group's 4-byte entries (first input, second, third, category code) as routes, scanning
		// actions from highest index down.
		for (int record = 0; record < count; record++) {
			bytesRead = BaseEngine.decodeRow(buffer, 0);
	        for (i = recordCount-1; i >= 0; --i)
	            if (this.actionTable[(i << 4) + 15] == record) {
					for (j = 0; j < bytesRead; j += 4) { 
						int catCode = buffer[j + 3];
						if (catCode != -1) {
							// With debug on and the character's GameCanvas flag clear, one
							// categorized entry is skipped, neither added nor flagged: the 5th,
							// 4th or 3rd counted by count1 across all records, depending on the
							// character.
							if(debug){
								if((characterId ==0)&&(!GameCanvas.action1Unlocked)){
									count1++;
									if(count1 !=5) {
										addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
										bitPos = 29 + catCode;
										BaseEngine.writeBits(bitPos, 1, 1);
									}
								}else if((characterId ==1)&&(!GameCanvas.action2Unlocked)){
									count1++;
									if(count1 !=5) {
										addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
										bitPos = 29 + catCode;
										BaseEngine.writeBits(bitPos, 1, 1);
									}
								}else if((characterId ==2)&&(!GameCanvas.action3Unlocked)){
									count1++;
									if(count1 !=5) {
										addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
										bitPos = 29 + catCode;
										BaseEngine.writeBits(bitPos, 1, 1);
									}
								}else if((characterId ==3)&&(!GameCanvas.action4Unlocked)){
									count1++;
									if(count1 !=4) {
										addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
										bitPos = 29 + catCode;
										BaseEngine.writeBits(bitPos, 1, 1);
									}
								}else if((characterId ==4)&&(!GameCanvas.action5Unlocked)){
									count1++;
									if(count1 !=3) {
										addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
										bitPos = 29 + catCode;
										BaseEngine.writeBits(bitPos, 1, 1);
									}
								}else if((characterId ==5)&&(!GameCanvas.action6Unlocked)){
									count1++;
									if(count1 !=4) {
										addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
										bitPos = 29 + catCode;
										BaseEngine.writeBits(bitPos, 1, 1);
									}
								}else if((characterId ==6)&&(!GameCanvas.action7Unlocked)){
									count1++;
									if(count1 !=5) {
										addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
										bitPos = 29 + catCode;
										BaseEngine.writeBits(bitPos, 1, 1);
									}
								}else if((characterId ==7)&&(!GameCanvas.action8Unlocked)){
									count1++;
									if(count1 !=5) {
										addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
										bitPos = 29 + catCode;
										BaseEngine.writeBits(bitPos, 1, 1);
									}
								}else{
									addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
									bitPos = 29 + catCode;
									BaseEngine.writeBits(bitPos, 1, 1);
								}
								
							}else{
								addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
								bitPos = 29 + catCode;
								BaseEngine.writeBits(bitPos, 1, 1);
							}
						} else {
							addRoute(buffer[j], buffer[j + 1], buffer[j + 2], i);
						}
					}
	            }
	    }
	}
	private static void addRoute(int from, int dir, int chain, int target) {
		// The first input picks a 32-byte bucket and the next two form the key: from 2, dir 3,
		// chain 6 gives bucket offset 32 and key 54, as matchHistory computes from history 2, 3,
		// 6.
		int key = (dir << 4) + chain;
		
		int offset = from - 1 << 5;
		// Takes the first empty slot or fills a free target in a slot with the same key; if all 8
		// slots are full with other keys, the route is dropped.
		for (int probe = 0; probe < 8; probe++) {
			int stored = routeTable[offset];
			if ((stored &= 0xFF) == 255) {
				routeTable[offset] = (byte) key;
				routeTable[offset + 1] = (byte) target;
				break;
			}
			if (stored == key) {
				for (int k = 0; k < 3; k++) {
					byte existing = routeTable[offset + 1 + k];
					if (existing == -1) {
						routeTable[offset + 1 + k] = (byte) target;
						return;
					}
				}
			}
			offset += 4;
		}
	}

	public final void applyStageDeltas(int rawStage, int rawSubStage) {
		// Substage overflow carries into the stage: rawStage 2 with rawSubStage 11 gives stage 3,
		// substage 3. Anything past stage 4 is pinned to 4 and 7.
		int stage = rawStage + (rawSubStage >> 3);
		int subStage = rawSubStage & 7;
		
		if (stage > 4) {
			stage = 4;
			subStage = 7;
		}
		
		// Stage must be at least 1, since the decoded tables are indexed by stage - 1.
		decodeTableInto(60, stage - 1);
		decodeTableInto(61, subStage);
		deltaTable = BaseEngine.decodeTable(58, stage - 1);
	}

	private void decodeTableInto(int tableId, int param) {
		byte[] deltas = BaseEngine.decodeTable(tableId, param);
		int offset = 1;
		// Adds to the weight byte of 112 phase entries (14 groups of 8); i % 8 gives each position
		// in a group the same delta, so phaseTable needs at least 448 bytes.
		for (int i = 0; i < 112; i++) {
			phaseTable[offset] += deltas[i % 8];
			offset += 4;
		}
	}

	public final void releaseArrays() {
		frameTable = null;
		actionTable = null;
		boxTable = null;
		// routeTable and inputHistory are static, so this also clears them for every other actor.
		routeTable = null;
		inputHistory = null;
		frameBox = null;
		moveStarts = null;
		moveCodes = null;
		walkStarts = null;
		walkCodes = null;
		opponent = null;
		leader = null;
		hitStarts = null;
		hitCodes = null;
		stepStarts = null;
		stepCodes = null;
		phaseTable = null;
		deltaTable = null;
	}
	private void loadActionRecord(int actionId) {
		this.recordBase = actionId << 4;
		this.stateKind = this.actionTable[this.recordBase];
		this.speedLevel = this.actionTable[this.recordBase+2];
		this.triggerFrame = this.actionTable[this.recordBase+7];
		this.group = this.actionTable[this.recordBase + 1];
		this.seqA = this.actionTable[this.recordBase+5] << 1;
		this.seqB = this.actionTable[this.recordBase + 6] << 1;
		this.seqC = this.actionTable[this.recordBase + 14] << 1;
		
	}
	private void loadFrame() {
		// Move codes come in pairs of duration and frame number; frame numbers of 64 or more mean
		// the opposite flip of the facing.
		this.moveTimer = this.moveCodes[this.moveIndex];
		int dir = this.moveCodes[this.moveIndex + 1];
		
		if (dir >= 64) {
			this.mirror = 1 - this.facing;
			dir -= 64;
		} else {
			this.mirror = this.facing;
		}
		
		int frameBase = dir << 4;
		this.srcY = this.frameTable[frameBase] & 0xff;
		this.srcX = this.frameTable[frameBase + 4];
		this.offsetY = this.frameTable[frameBase + 1];
		this.srcW = this.frameTable[frameBase + 2];
		this.srcH = this.frameTable[frameBase + 3];
		// Byte 6 holds the normal x offset and byte 7 the mirrored one, so mirror 0 or 1 selects
		// between them.
		this.offsetX = this.frameTable[frameBase + 6 + this.mirror];
		
		int boxRef = this.frameTable[frameBase + 11] << 2;
		// The box is reread only when the reference changes; a negative reference keeps the
		// previous frameBox.
		if (boxRef != this.frameOffset) {
			this.frameOffset = boxRef;
			if (this.frameOffset >= 0) {
				readBox(this.frameOffset, this.frameBox);
			}
		}
		
		// Box values are stored divided by 4; boxOffset returns them for positions 0, 4, 8 and
		// 12.
		this.boxLeft = this.frameTable[frameBase + 8] << 2;
		this.boxTop = this.frameTable[frameBase + 9] << 2;
		this.boxRight = this.frameTable[frameBase + 10] << 2;
	}

	private void loadWalk() {
		// Walk codes are triples of duration, dx and dy; dx is negated when facing 1 so the data
		// is written for facing 0.
		this.walkTimer = this.walkCodes[this.walkIndex];
		
		if (this.facing == 0) {
			this.walkDx = this.walkCodes[this.walkIndex + 1];
		} else {
			this.walkDx = -this.walkCodes[this.walkIndex + 1];
		}
		
		this.walkDy = this.walkCodes[this.walkIndex + 2];
	}
	public final void clampToScreen() {
		// Keeps the box's x extent inside the camera window: with cameraX 100, worldX 95 and box
		// left -10, farLeft is -15 and worldX becomes 110.
		int farLeft = this.worldX + this.frameBox[0] - BaseEngine.cameraX;
		if (farLeft < 0) {
			this.worldX = BaseEngine.cameraX - this.frameBox[0];
		} else {
			int farRight = this.worldX + this.frameBox[2] - BaseEngine.cameraX;
			if (farRight > BaseEngine.screenWidth) {
				this.worldX = BaseEngine.cameraX - this.frameBox[2] + BaseEngine.screenWidth ;
			}
		}
	}
	public final int boxOffset(int position) {
		// Positions other than 0, 4, 8 and 12 return -1.
		int result = -1;
		switch (position) {
			case 0: result = this.boxLeft; break;
			case 4: result = this.boxRight; break;
			case 8: result = this.boxTop; break;
			case 12: result = this.frameOffset; break;
		}
		
		return result;
	}
	public final void readBox(int offset, byte[] dest) {
		int xStart, xEnd;
		// Mirroring negates and swaps the x edges: left -4, right 12 becomes left -12, right 4.
		// The y edges are copied unchanged.
		if (this.mirror == 0) {
			xStart = this.boxTable[offset];
			xEnd = this.boxTable[offset + 2];
		} else {
			xStart = -this.boxTable[offset + 2];
			xEnd = -this.boxTable[offset];
		}
		
		dest[0] = (byte) xStart;
		dest[2] = (byte) xEnd;
		dest[1] = this.boxTable[offset + 1];
		dest[3] = this.boxTable[offset + 3];

	}
	public final void resolveOverlap() {
		// Actions in group 5 on either side skip pushing apart.
		if (group == 5 || opponent.group == 5) {
			return;
		}
		
		// Measures how far this actor's right edge passes the opponent's left edge; zero or less
		// means no contact.
		int overlap = worldX + frameBox[2] - (opponent.worldX + opponent.frameBox[0]);
		if (overlap > 0) {
			int selfShift, otherShift;
			
			// otherShift is applied to this actor and selfShift to the opponent. A still actor
			// (walkDx 0) takes the whole overlap; when both move, overlap 5 splits into 2 and 3,
			// and the opponent gets the larger part when this actor is at least as fast.
			if (this.walkDx == 0) {
				selfShift = 0;
				otherShift = -overlap;
			} else {
				if (opponent.walkDx == 0) {
					otherShift = 0;
					selfShift = overlap;
				} else {
					int half = overlap >> 1;
					int remainder = overlap - half;
					if (BaseEngine.absValue(walkDx) >= BaseEngine.absValue(opponent.walkDx)) {
						otherShift = -half;
						selfShift = remainder;
					} else {
						otherShift = -remainder;
						selfShift = half;
					}
				}
			}
			
			// Both shifts move together to keep the pair inside x 0 to 176 without reopening the
			// overlap.
			int leftBound = this.worldX + this.frameBox[0] + otherShift;
			if (leftBound < 0) {
				otherShift -= leftBound;
				selfShift -= leftBound;
			} else {
				leftBound = opponent.worldX + opponent.frameBox[2] + selfShift - 176;
				if (leftBound > 0) {
					otherShift -= leftBound;
					selfShift -= leftBound;
				}
			}
			
			moveBy(otherShift);
			opponent.moveBy(selfShift);
		}
	}
	private void moveBy(int dx) {
		worldX += dx;
		
		// The leader is dragged along while its action is active, except in state kind 7.
		if (leader.actionId != -1) {
			if (leader.stateKind != 7) {
				leader.worldX += dx;
			}
		}
	}
	public final void advance() {
		// Actions queued by queryAction or handleEvent take effect here, before the sequences are
		// advanced.
		if (nextAction != -1) {
			setAction(nextAction);
			nextAction = -1;
		}
		
		// When a sequence runs out, applyTransition picks the next action. Both checks can trigger
		// in one call.
		if (walkTimer == 0) {
			walkIndex += 3;
			if (walkIndex != walkEnd) {
				loadWalk();
			} else {
				applyTransition();
			}
		}
		
		if (moveTimer == 0) {
			moveIndex += 2;
			if (moveIndex != moveEnd) {
				loadFrame();
			} else {
				applyTransition();
			}
		}
		
		
		worldX += walkDx;
		worldY += walkDy;
		// A larger worldY is lower on screen, so bottomY is the ground line.
		if (worldY > bottomY) {
			worldY = bottomY;
		}
		// Timers drop after the check, so an entry with duration d stays for d calls.
		moveTimer--;
		walkTimer--;
		
		// At the record's trigger tick the leader takes over this actor's position, facing and
		// opponent and starts the action in record byte 8.
		if (tick == triggerFrame) {
			leader.worldX = worldX;
			leader.worldY = worldY;
			leader.facing = facing;
			leader.opponent = opponent;
			leader.setAction(actionTable[recordBase + 8]);
		}
		tick++;
	}
	public final void pushInput(int dir) {
		byte current = inputHistory[historyHead];
		// When this actor is right of the opponent, left and right inputs are swapped (1 with 5, 2
		// with 4, 6 with 8), so history is stored relative to the opponent.
		if (worldX + frameBox[0] > opponent.worldX + opponent.frameBox[0]) {
			switch (dir) {
				case 1: dir = 5; break;
				case 2: dir = 4; break;
				case 4: dir = 2; break;
				case 5: dir = 1; break;
				case 6: dir = 8; break;
				case 8: dir = 6; break;
			}
		}
		// A new input moves to the next slot unless the current one is still 0; the same input
		// held past 2 + (speedLevel / 2) * 4 repeats (2 at levels 0 and 1, 6 at level 2) sends the
		// head back to 0.
		if (dir != current) {
			if (inputHistory[historyHead] != 0) {
				historyHead++;
				historyHead &= 31;
			}
			repeatCount = 0;
		} else {
			repeatCount++;
			if (repeatCount >= 2 + (speedLevel >> 1 << 2)) {
				historyHead = 0;
			}
		}
		inputHistory[historyHead] = (byte) dir;
	}
	public final void checkInputBuffer() {
		byte current = inputHistory[historyHead];
		
		// Tries the last three entries, then the last two, then the last one: with head 5 it
		// checks (3,3), (4,2) and (5,1), stopping at the first match.
		int start = 0;
		int count = historyHead + 1;
		if (historyHead > 2) {
			start = historyHead - 2;
			count = 3;
		}
		
		// A neutral current entry is skipped: the window moves back one (or shrinks when it starts
		// at 0); held neutral input matches nothing.
		if (current == 0) {
			if (repeatCount != 0) {
				return;
			}
			if (start > 0) {
				--start;
			} else {
				--count;
			}
		}
		
		while (count > 0) {
			if (matchHistory(start, count)) {
				return;
			}
			--count;
			start++;
		}
	}
	private boolean matchHistory(int start, int length) {
		// A length of 1 gives key 0 and a length of 2 gives second << 4, so shorter inputs need
		// routes stored with zero inputs.
		byte chain = inputHistory[start];
		int key = 0;
		
		if (length > 1) {
			key = inputHistory[start + 1];
			key <<= 4;
			if (length > 2) {
				key += inputHistory[start + 2];
			}
		}
		
		if(chain != 0){
			for (int offset = chain - 1 << 5, probe = 0; probe < 8; offset += 4, probe++) {
				int stored = routeTable[offset] & 0xFF;
				
				if (stored == 255) {
					return false;
				}
				if (stored == key) {
					// The first stored target that canEnterStep accepts starts; a free slot (-1)
					// ends the search.
					for (int slot = 0; slot < 3; slot++) {
						byte action;
						if ((action = routeTable[offset + 1 + slot]) == -1) {
							return false;
						} else if (canEnterStep(action)) {
							setAction(action);
							return true;
						}
					}
					return false;
				}
			}
		}
		return false;
	}
	public final void drawHistory(Graphics g) {
		int screenPos = BaseEngine.originX + 9;
		// Shows up to the last eight non-zero inputs, including the current slot once it holds an
		// input.
		int bufferStart = historyHead - 8;
		int bufferEnd = historyHead;
		
		if (inputHistory[historyHead] != 0) {
			bufferEnd++;
			bufferStart++;
		}
		
		if (bufferStart < 0) {
			bufferStart = 0;
		}
		
		for (int inputIdx = bufferStart; inputIdx < bufferEnd; inputIdx++) {
			int inputCode = inputHistory[inputIdx];
			if (inputCode > 0) {
				// Stored inputs are swapped back for facing 1 before drawing; icon index is the
				// code minus one.
				if (this.facing == 1) {
					switch (inputCode) {
						case 1: inputCode = 5; break;
						case 2: inputCode = 4; break;
						case 4: inputCode = 2; break;
						case 5: inputCode = 1; break;
						case 6: inputCode = 8; break;
						case 8: inputCode = 6; break;
					}
				}
				
				BaseEngine.drawIcon(g, 1, screenPos, 2, inputCode - 1);
				screenPos += 10;
			}
		}
	}
	private boolean checkCondition(int condition) {
		boolean result = false;
		switch (condition) {
			case 0:
				result = true;
				break;
			// Conditions 1 to 10 test the current input; 11 to 13 test speedLevel 0 to 2.
			case 1: case 2: case 3: case 4: case 5: case 6: case 7:
			case 8: case 9: case 10:
				if (inputHistory[historyHead] == condition) {
					result = true;
				}
				break;
			case 11: case 12: case 13:
				if (11 + speedLevel == condition) {
					result = true;
				}
				break;
			case 18:
				// without an active leader action, same test as 14
				if (leader.actionId != -1) {
					break;
				}
			case 14:
				if (this.worldY == bottomY) {
					result = true;
				}
				break;
			case 23:
				// without an active leader action, same test as 15
				if (leader.actionId != -1) {
					break;
				}
			case 15:
				if (this.worldY < bottomY) {
					result = true;
				}
				break;
			case 17:
				// Besides testing, conditions 17, 19 and 20 move the actor when they fail: 17 sets
				// worldY to screenHeight.
				if (this.worldX - BaseEngine.cameraX > 0 && this.worldX - BaseEngine.cameraX < BaseEngine.screenWidth) {
					result = true;
				} else {
					this.worldY = BaseEngine.screenHeight;
				}
				break;
			case 19: case 20:
				if (this.facing == 0) {
					if (this.worldX + 16 < opponent.worldX) {
						result = true;
					} else {
						// Facing 0 snaps to opponent x - 34 for 19 and opponent x + 30 for 20;
						// facing 1 mirrors that to + 34 and - 30.
						this.worldX = opponent.worldX - 34 + (condition - 19 << 6);
					}
				} else if (this.worldX - 16 > opponent.worldX) {
					result = true;
				} else {
					this.worldX = opponent.worldX + 34 - (condition - 19 << 6);
				}
				break;
			case 21:
				if (opponent.worldY < bottomY && 11 + speedLevel == 12) {
					result = true;
				}
				break;
			case 22:
				if (actionId == 23 && 11 + speedLevel == 13) {
					result = true;
				}
				break;
			case 24: case 25:
				// Matches action 40 for condition 24 and action 41 for 25.
				if (actionId - 40 + 24 == condition) {
					result = true;
				}
				break;
		}
		return result;
	}
	private void applyTransition() {
		// Byte 4 is a repeat condition: when it holds the action restarts; otherwise byte 9 names
		// the next action, and -1 leaves the actor without one (actionId -1).
		int key = this.actionTable[this.recordBase + 4];
		int nextAction = this.actionTable[this.recordBase + 9];
		
		if (checkCondition(key)) {
			nextAction = this.actionId;
		}
		
		if (nextAction != -1) {
			setAction(nextAction);
		} else {
			this.actionId = -1;
		}
	}
	public final boolean canEnterStep(int actionId) {
		boolean result = false;
		
		// Byte 3 of the target's record must hold first; then the current action's hit list
		// decides. seqC -4 (byte -2) blocks every target, and -2 (byte -1) allows any except
		// re-entering the same action for roles other than 1.
		int conditionKey = this.actionTable[(actionId << 4) + 3];
		if (checkCondition(conditionKey)) {
			int startIdx, count;
			switch (seqC) {
				case -4:
					break;
				case -2:
					if (this.role != 1 && actionId == this.actionId) {
						break;
					} else {
						result = true;
					}
					break;
				default:
					startIdx = hitStarts[seqC] & 0xff;
					count = hitStarts[seqC + 1] & 0xff;
					// Hit codes are triples of action, min and max tick; the first triple for the
					// action decides. A triple 7, 3, 6 allows action 7 on ticks 4 to 6.
					for (int i = 0; i < count; i += 3) {
						if (hitCodes[startIdx + i] == actionId) {
							byte minWindow = hitCodes[startIdx + i + 1];
							byte maxWindow = hitCodes[startIdx + i + 2];
							if (this.tick > minWindow && this.tick <= maxWindow) {
								result = true;
							}
							break;
						}
					}
					break;
			}
		}
		return result;
	}
	private void updateFacing() {
		// Compares left box edges; facing 1 means the opponent is on the left.
		if (this.worldX + this.frameBox[0] > opponent.worldX + opponent.frameBox[0]) {
			if (this.facing != 1) {
				this.facing = 1;
				this.frameOffset = -1;
			}
		} else if (this.facing != 0) {
			this.facing = 0;
			this.frameOffset = -1;
		}
	}
	public final int queryAction(int queryType, byte[] out) {
		// Type 2 uses record byte 11, range pair 2 and stepKind 0 with category 2; type 3 gives
		// category 1; other types use byte 10, range pair 0, stepKind 2 and category -1.
		this.stepKind = 2;
		
		int conditionSlot = 10;
		
		int rangeIdx = 0;
		
		int category = -1;
		
		switch (queryType) {
			case 2:
				category = 2;
				conditionSlot = 11;
				rangeIdx = 2;
				this.stepKind = 0;
				break;
			case 3:
				category = 1;
				break;
		}
		
		// Queued, not started: advance applies it on its next call.
		this.nextAction = this.actionTable[this.recordBase + conditionSlot];
		
		int rangeBase = this.actionTable[this.recordBase + 13] << 2;
		byte minRange = 0, maxRange = 0;
		
		// A negative byte 13 leaves both range bounds 0.
		if (rangeBase >= 0) {
			minRange = pairTable[rangeBase + rangeIdx];
			maxRange = pairTable[rangeBase + rangeIdx + 1];
		}
		
		// Fills out as category, group and minimum range, and returns the maximum range.
		out[2] = minRange;
		out[0] = (byte) category;
		
		if (category == 0) {
			out[1] = -1;
		} else {
			out[1] = (byte) group;
		}
		
		return maxRange;
	}
	public final int handleEvent(byte[] event) {
		int result = 0;
		// Roles 0 and 1 take damage from byte 2 and return 1 when hit or 2 when health reaches 0,
		// which starts action 12.
		if (role < 2) {
			byte damage = event[2];
			if (damage != 0) {
				health -= damage;
				result = 1;
			}
			if (health <= 0) {
				health = 0;
				result = 2;
				setAction(12);
			} else {
				byte kind = event[1];
				// Byte 0 picks the reaction: 1 queues 8 + speedLevel (or 11 when byte 1 is
				// non-zero), 2 queues 4 + speedLevel * 2.
				switch (event[0]) {
					case 1:
						if (kind == 0) {
							nextAction = 8 + speedLevel;
						} else {
							nextAction = 11;
						}
						break;
					case 2:
						nextAction = 4 + (speedLevel << 1);
						break;
				}
			}
			// A hit cancels the leader's action unless it is in state kind 7.
			if (leader.stateKind != 7) {
				leader.actionId = -1;
			}
			stepKind = 1;
		} else {
			// Other roles react to byte 1: 1 starts record byte 11's action if set; 4 reverses
			// facing, takes the opponent's own opponent and restarts at action 0.
			switch (event[1]) {
				case 1:
					byte newAction = this.actionTable[this.recordBase + 11];
					if (newAction != -1) {
						setAction(newAction);
					}
					break;
				case 4:
					this.facing = 1 - this.facing;
					opponent = opponent.opponent;
					setAction(0);
					break;
			}
		}
		return result;
	}
	public final void setAction(int actionId) {
		this.actionId = actionId;
		loadActionRecord(this.actionId);
		// Byte 12 of zero makes the action turn toward the opponent first; updateFacing may reset
		// frameOffset.
		if (this.actionTable[(actionId << 4) + 12] == 0) {
			updateFacing();
		}
		// Without a walk sequence the previous walk state keeps running; the move sequence is
		// always required.
		if (this.seqB >= 0) {
			this.walkIndex = this.walkStarts[this.seqB] & 0xff;
			this.walkEnd = this.walkIndex + this.walkStarts[this.seqB + 1];
			loadWalk();
		}
		this.moveIndex = this.moveStarts[this.seqA] & 0xff;
		this.moveEnd = this.moveIndex + this.moveStarts[this.seqA + 1];
		this.tick = 0;
		loadFrame();
	}
	public final void stepSequence() {
		// Each script entry is an action and a delay. When the script ends, the outcome of the
		// last choice first adjusts its weight, then a new script is picked.
		if (this.stepDelay == 0) {
			this.stepPos += 2;
			if (this.stepPos >= this.stepEnd) {
				if (this.stepKind != 0) {
					applyPhaseDelta();
				}
				chooseStep();
			}
			byte nextAction = this.stepCodes[this.stepPos];
			
			if (!canEnterStep(nextAction)) {
				// A refused action ends the script; because stepDelay is not decremented, the next
				// call picks a new one.
				this.stepPos = this.stepEnd;
				return;
			}
			
			setAction(nextAction);
			this.stepDelay = this.stepCodes[this.stepPos + 1];
		}
		this.stepDelay--;
	}

	private void applyPhaseDelta() {
		// stepKind 1 reads delta pair 0 and stepKind 2 reads pair 2.
		int deltaIdx = this.stepKind - 1 << 1;
		int baseDelta = this.deltaTable[deltaIdx];
		int extraDelta = this.deltaTable[deltaIdx + 1];
		
		int entry = this.phaseBase + (this.phaseIndex << 2) + 1;
		// The chosen entry gains base - extra, capped at 127; if uncapped, all 8 entries then gain
		// extra, so the chosen one nets base. With base 5, extra 1 and weight 20 it becomes 25 and
		// the others rise by 1.
		int newValue = this.phaseTable[entry] + baseDelta - extraDelta;
		
		if (newValue >= 127) {
			this.phaseTable[entry] = 127;
		} else {
			this.phaseTable[entry] = (byte) newValue;
			
			entry = this.phaseBase + 1;
			for (int i = 0; i < 8; i++) {
				this.phaseTable[entry] += extraDelta;
				entry += 4;
			}
		}
	}

	private int getStateCode() {
		int stateCode;
		// Runs on the AI's opponent and writes the AI's targetDist; a leader in state kind 7
		// stands in for its owner's position and state.
		if (leader.actionId != -1 && leader.stateKind == 7) {
			opponent.targetDist = BaseEngine.absValue(leader.worldX - opponent.worldX);
			// speedLevel * 32 + stateKind * 4 leaves the low two bits for the distance tier.
			stateCode = leader.speedLevel << 5;
			stateCode += leader.stateKind << 2;
		} else {
			opponent.targetDist = BaseEngine.absValue(this.worldX - opponent.worldX);
			stateCode = this.speedLevel << 5;
			stateCode += this.stateKind << 2;
		}
		return stateCode;
	}

	private int pickTransition() {
		int stateCode = opponent.getStateCode();
		
		int distTier;
		// Below 20 gives tier 3, 20 to 34 tier 2, 35 to 60 tier 1, above 60 tier 0; speedLevel 1,
		// stateKind 3 and distance 25 give index 46.
		if (targetDist < 35) {
			if (targetDist < 20) {
				distTier = 3;
			} else {
				distTier = 2;
			}
		} else if (targetDist > 60) {
			distTier = 0;
		} else {
			distTier = 1;
		}
		
		return transitionTable[stateCode + distTier];
	}

	private void chooseStep() {
		int transitionId = pickTransition();
		this.phaseBase = transitionId << 5;
		this.chosenIndex = -1;
		// A roll of 0 to 127 against cumulative weights: weights 30 and 50 with roll 40 pick the
		// second entry. If no entry's running total passes the roll, chosenIndex stays -1 and the
		// step range is unchanged.
		int roll = BaseEngine.nextRandom() & 127;
		int accumulator = 0;
		int entry = this.phaseBase;
		for (int i = 0; i < 8; i++) {
			accumulator += this.phaseTable[entry + 1];
			if (accumulator > roll) {
				this.chosenIndex = this.phaseTable[entry];
				this.phaseIndex = i;
				this.stepKind = this.phaseTable[entry + 2];
				break;
			}
			entry += 4;
		}
		
		if (this.chosenIndex != -1) {
			int base = this.chosenIndex << 1;
			this.stepPos = this.stepStarts[base] & 255;
			this.stepEnd = this.stepPos + this.stepStarts[base + 1];
			this.stepDelay = 0;
		}
	}

	public final void draw(Graphics g) {
		int screenX = this.worldX + this.offsetX - BaseEngine.cameraX;
		// The fixed 68-pixel vertical offset applies to every frame.
		int screenY = this.worldY + this.offsetY + 28 + 30 + 10;
		BaseEngine.drawImageClipped(g, BaseEngine.images[this.speed], screenX, screenY, this.srcX, this.srcY, this.srcW, this.srcH, this.mirror << 13);
	}

	
}
