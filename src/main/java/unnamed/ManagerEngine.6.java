package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet {

   public static int[] prefixIds;
   public static int[] scratchInts;
   public static final int[] slotUses = new int[30];
   public static int[] itemCounts;
   public static int filledSlots;
   public static int maximumFilledSlots;
   public static int[] slotData2 = new int[70];
   public static int selectedMode;
   public static boolean dispatchActive;
   public static int selectedIndex;
   public static int baseX;
   public static boolean needsRedraw;
   public static int pendingIndex = -1;
   public static int[] gameHistory = new int[135];
   public static int scrollOffset;
   public static int phase;
   public static int[] genreStats = new int[70];
   public static int[] baseGenreStats;
   public static int[] extraRows;
   public static int[][] slotTable = new int[6][30];
   public static int[] activeIndices = new int[25];
   public static int itemCount = 0;
   public static int currentSet;
   public static boolean isLoaded = false;
   public static short[] glyphMetrics;
   public static boolean isBusy = false;
   public static int tickCounter = 0;
   public static int menuCursor;
   public static int menuTop;
   public static int menuCount;
   public static int menuSelection;
   public static int[] defaultRows;
   public static int[][] genreData = new int[130][30];
   public static short[][] buildingGrid;
   public static long[] timestamps;
   public static String[] filmNames;
   public static String[] headerLines = new String[5];
   public static String[] msgTypeFlags = new String[20];
   public static int[] msgIndex = new int[10];
   private static int[][] layoutTable;
   public static int gameTime;
   public static byte[] resourceData;
   public static String[][] textPages = (String[][]) null;
   public static boolean[] spriteVisible = new boolean[66];
   public static int x;
   public static int y;
   public static int width;
   public static int height;
   public static byte[] spriteFrames = new byte[66];
   public static short[] spriteX = new short[66];
   public static short[] spriteY = new short[66];
   public static Image spriteSheet;
   public static int[] primaryRow;
   public static boolean[] flagValues = new boolean[10];

   // === Slot system ===
   private static final int MAX_SLOTS = 5;
   private static final int SLOT_STRIDE = 9;
   public static int[] slotData = new int[MAX_SLOTS * SLOT_STRIDE];
   public static int conditionIndex; // index of the accepted contract slot, -1 = none
   public static int round; // number of contracts offered so far
   public static int nextSpawnTime; // earliest time for the next contract
   public static int deadlineTime; // time after which the next contract is offered without a random roll
   
   public static final String describeEntry(int entry) {
  	 int orderId, count;

       // Entry packs an index into itemCounts in the bits above 6 and a count in the low 6 bits,
       // so count is 0..63; 0x85 gives index 2, count 5.
       orderId = entry >>> 6;
       count = entry & 0x3f;

       // A count of 0 or 1 yields the bare name with no count suffix.
       if (count > 1) {
           return new StringBuffer().append(lookupStringId(itemCounts[orderId])).append(" ").append(lookupStringId(266)).append(" ").append(count).toString();
       }

       return lookupStringId(itemCounts[orderId]);
  }

  public static final int allocateCode() {
      // Code is the per-genre use count in the low 6 bits and the genre above them; after 64 uses
      // of one genre the count spills into the genre bits.
      int genre = randomBelow(30);
      slotUses[genre]++;
      return slotUses[genre] | genre << 6;
  }
  
  public static final String buildFullName(int index) {
		 // The index holds a prefix row in the bits above 5 and a name in the low 5 bits, so name
		 // is 0..31; 0x43 gives prefix 2, name 3.
		 int genre = index >>> 5;
      int name = index & 0x1f;

      String prefix = lookupStringId(prefixIds[genre]);
      String suffix = lookupStringId(scratchInts[name]);

      // A part of 2 characters or fewer counts as missing; with both missing the prefix is
      // returned as it is, possibly null or short.
      if (suffix != null && suffix.length() > 2) {
          if (prefix != null && prefix.length() > 2) {
              return new StringBuffer().append(prefix).append(" ").append(suffix).toString();
          }
          return suffix;
      }

      return prefix;
 }
	
	public static final int pickUniqueCode(int type) {
      int rowOffset, idx, i;

      boolean ok;
      int code;

      // Loops until the code is unused, so it never returns if all 100 codes in the chosen half
      // are taken.
      do {
          // Type 1 draws both parts from 10..19 and other types from 0..9, so the two ranges never
          // collide.
          if (type == 1) {
              rowOffset = randomBelow(10) + 10;
              idx = randomBelow(10) + 10;
          } else {
              rowOffset = randomBelow(10);
              idx = randomBelow(10);
          }

          // Same layout as buildFullName: row in the bits above 5, name in the low 5; row 12 and
          // index 15 give 399.
          code = rowOffset << 5 | idx;
          ok = true;

          // Entry 0 of activeIndices is skipped; negative entries are empty.
          for (i = 1; i < 25; i++) {
              // Stored codes live in bits 1..12 of column 9, above the flag in bit 0.
              if (activeIndices[i] >= 0 && (genreData[activeIndices[i]][9] >> 1 & 0xfff) == code) {
                  ok = false;
                  break;
              }
          }

          // Only the first itemCount rows of slotTable are live.
          for (i = 0; i < itemCount; i++) {
              if ((slotTable[i][9] >> 1 & 0xfff) == code) {
                  ok = false;
                  break;
              }
          }
      } while (!ok);

      return code;
  }
	
	public static final int[] selectRows(int index, int out) {
      switch (index) {
          case 0:
              return primaryRow;
          case 1:
              return getSlot(currentSet);
          case 2:
              return slotTable[currentSet];
          case 3:
              return getSlot(out);
          case 4:
              return defaultRows;
          default:
              return null;
      }
  }
	
	// Tiles the screen border sprites along the edges and draws the four corners
	public static final void drawBorders(Graphics g) {
    x = 0;
    y = 0;
    width = 176;
    height = 208;
    spriteFrames[62] = (byte)0;
    // Each edge starts after the leading corner's size and stops before the trailing corner, so
    // the corners drawn below are not overdrawn.
    for (int pos = glyphMetrics[612]; pos < 176 - glyphMetrics[632]; pos += glyphMetrics[622]) {
      spriteX[62] = (short) pos;
      spriteY[62] = 0;
      drawSprite(g, 62, 0, 0, 1, 1);
    }
    spriteFrames[59] = (byte)0;
    for (int pos = glyphMetrics[613]; pos < 208 - glyphMetrics[563]; pos += glyphMetrics[593]) {
      spriteX[59] = 0;
      spriteY[59] = (short) pos;
      drawSprite(g, 59, 0, 0, 1, 1);
    }
    spriteFrames[60] = (byte)0;
    for (int pos = glyphMetrics[633]; pos < 208 - glyphMetrics[583]; pos += glyphMetrics[603]) {
      spriteX[60] = (short) (176 - glyphMetrics[602]);
      spriteY[60] = (short) pos;
      drawSprite(g, 60, 0, 0, 1, 1);
    }
    spriteFrames[57] = (byte)0;
    for (int pos = glyphMetrics[562]; pos < 176 - glyphMetrics[582]; pos += glyphMetrics[572]) {
      spriteX[57] = (short) pos;
      spriteY[57] = (short) (208 - glyphMetrics[573]);
      drawSprite(g, 57, 0, 0, 1, 1);
    }
    // Corners go last so they sit above the edge tiles.
    spriteFrames[61] = (byte)0;
    spriteX[61] = 0;
    spriteY[61] = 0;
    drawSprite(g, 61, 0, 0, 1, 1);
    spriteFrames[63] = (byte)0;
    // Right corners are placed inset by their width from the 176-pixel screen width, bottom ones
    // by their height from 208.
    spriteX[63] = (short) (176 - glyphMetrics[632]);
    spriteY[63] = 0;
    drawSprite(g, 63, 0, 0, 1, 1);
    spriteFrames[56] = (byte)0;
    spriteX[56] = 0;
    spriteY[56] = (short) (208 - glyphMetrics[563]);
    drawSprite(g, 56, 0, 0, 1, 1);
    spriteFrames[58] = (byte)0;
    spriteX[58] = (short) (176 - glyphMetrics[582]);
    spriteY[58] = (short) (208 - glyphMetrics[583]);
    drawSprite(g, 58, 0, 0, 1, 1);
}
	                                                                             
	// Clears all contract slots and resets the contract state
 public static final void resetSlots() {
     // Slots are cleared through clearSlot so their queued messages are dropped too.
     for(int i=0;i<MAX_SLOTS;i++) { clearSlot(i); }
     round = 0;
     conditionIndex = -1;
     dispatchActive = false;
     nextSpawnTime = 0;
     deadlineTime = 0;
 }
 
 	public static final boolean beginSlot(int idx) {
     // Only one contract can be accepted at a time; its budget is charged once here, and a second
     // call returns false without charging.
     if(conditionIndex<0) { chargeBudget(slotData[idx*SLOT_STRIDE+1]); conditionIndex = idx; return true; }
     return false;
 }
   
    public static final void clearSlot(int idx) {
        for(int i=0;i<10;i++) {
            // Each of the 10 message entries owns two msgTypeFlags cells, 2i and 2i+1.
            if(msgIndex[i]==idx) { msgTypeFlags[i*2+0]=null; msgTypeFlags[i*2+1]=null; msgIndex[i]=-1; }
        }
        int base=idx*SLOT_STRIDE;
        // Only the remaining time is zeroed; a slot with time 0 or less counts as free, and the
        // other fields are left in place.
        slotData[base+2]=0;
    }

    // Posts the first contract if none has been offered yet
    public static final void startGame() {
        // Runs once: round stays 1 or more after the first contract.
        if(round>0) return;
        claimFlag(184);
        // Field layout per slot: 0 penalty, 1 budget, 2 remaining time, 3 genre, 4 quality %, 5
        // scenes, 6 offer lifetime, 7 film requirement, 8 famous %. A day is 300 ticks.
        slotData[3] = 0;
        slotData[6] = 9*2000;
        slotData[2] = 9*300;
        slotData[4] = 7;
        slotData[5] = 2;
        // Budget is 900 + 7*500*2 = 7900 and penalty 8000, so penalty stays above budget.
        slotData[1] = 900 + slotData[4]*500*slotData[5];
        slotData[0] = slotData[1]+100;
        slotData[8] = 0;
        slotData[7] = 7;
        // The next contract may come after 5 days and is forced after 10.
        nextSpawnTime = gameTime + 5*300;
        deadlineTime = gameTime + 10*300;
        round=1;
        addLogEntry(new StringBuffer().append(lookupStringId(283)).append(" ").append(round).toString(), describeSlot(0,true), 0);
    }

    // Fills the first free slot with a new random contract; returns the slot index or -1
    public static final int generateContract() {
        int i, base;
        // A slot whose time has run out but is the accepted one is not reused until finishSlot
        // clears it.
        for(i=0;i<MAX_SLOTS;i++) if(slotData[i*SLOT_STRIDE+2]<=0 && conditionIndex!=i) {
            base=i*SLOT_STRIDE;
            round++;
            clearSlot(i);
            nextSpawnTime = gameTime + 1500;
            deadlineTime = gameTime + 3000;
            int skill = randomBelow(10);
            
            // About 20 in 128 contracts set skill 10, which lies outside the 0..9 genre range and
            // so accepts any genre.
            if ((nextRandom() & 127) < 20) {
            	   skill = 10;
           	}
            
            slotData[base+3]=skill;
            slotData[base+6]=randomBelow(9000)+4500;

            // Scenes are min(round+1, 2..6), so round 1 asks for 2.
            int scenes = round + 1 < 2 + randomBelow(5) ? round + 1 : 2 + randomBelow(5);
            // Quality is max(8, random below 2*round plus 2*round) capped at 80; the random part
            // is drawn anew in each branch.
            int quality = 80 < (randomBelow(round * 2) + round * 2 > 8 ? randomBelow(round * 2) + round * 2 : 8) ? 80
                    : randomBelow(round * 2) + round * 2 > 8 ? randomBelow(round * 2) + round * 2 : 8;
            int time = randomBelow(1500) + 750 + scenes * (randomBelow(300) + 150);
            // Budget is at least 2000; with scenes 1 the product is 0, so it is 2000.
            int baseBudget = 2000 > (randomBelow(500) + quality * 500) * (scenes - 1) ? 2000
                    : (randomBelow(500) + quality * 500) * (scenes - 1);
            int filmNeeds = 9;
            // After round 5, about 57 in 128 contracts ask for a film value of 1..9 capped at
            // round-3; 9 means no requirement.
            if (round > 5 && (nextRandom() & 127) > 70) {
                filmNeeds = randomBelow(9) + 1 < 2 + round - 5 ? randomBelow(9) + 1 : 2 + round - 5;
            }

            int fr = randomBelow(75 < 5 * round ? 75 : 5 * round) + 5;
            // About 70 in 128 contracts need no famous level; early rounds lower it by 7, which
            // the clamp below can bring to 0.
            if ((nextRandom() & 127) < 70) {
                fr = 0;
            } else if (round < 5) {
                fr -= 7;
            }
            // Famous is clamped to 0..100 and each point adds 80 to the budget.
            int famous = 100 < (fr > 0 ? fr : 0) ? 100 : fr > 0 ? fr : 0;
            int budget = baseBudget + 80 * famous;
            // Penalty is the largest of budget, 2200, and budget plus twice the time beyond half
            // the standard duration.
            int penalty = budget > (2200 > budget + (time - (1500 + scenes * 300) / 2) * 2 ? 2200
                    : budget + (time - (1500 + scenes * 300) / 2) * 2) ? budget
                    : 2200 > budget + (time - (1500 + scenes * 300) / 2) * 2 ? 2200 : budget + (time - (1500 + scenes * 300) / 2) * 2;
            
            // Looser contracts pay 10% less and cost 10% more to fail.
            if (filmNeeds >= 9) {
	            budget = budget * 90 / 100;
	            penalty = penalty * 110 / 100;
            }

            if (skill >= 10) {
	            budget = budget * 90 / 100;
	            penalty = penalty * 110 / 100;
            }
            
            // early contracts are easier: fewer genres, more time
            if (round < 5) {
	            // Genre becomes 0..2; skill 10 becomes 1, so early rounds always ask for a fixed
	            // genre.
	            slotData[base+3] = slotData[base+3] % 3;
	            time += 600;
	            budget += 200;
	            // Penalty is lowered by 300 but kept at least 2200 and above the budget.
	            penalty = budget + 1 > (2200 > penalty - 300 ? 2200 : penalty - 300) ? budget + 1
	                    : 2200 > penalty - 300 ? 2200 : penalty - 300;
            }

            if (quality>80) quality = 80;
            slotData[base+2]=time;
            slotData[base+4]=quality;
            slotData[base+5]=scenes;
            slotData[base+1]=budget;
            // Keeps failing always costlier than the budget paid.
            if (penalty < budget) penalty = budget + 100;
            slotData[base+0]=penalty;
            slotData[base+8]=famous;
            slotData[base+7]=filmNeeds;
            return i;
        }
        return -1;
    }

    // Evaluates the accepted contract against the produced films and reports the outcome
    public static final void finishSlot() {
        if(conditionIndex<0) return;
        int base=conditionIndex*SLOT_STRIDE;
        int reqGenre=slotData[base+3];
        int maxSlots=slotData[base+5];
        int reqFamous=slotData[base+8];
        int i;
        int count=0;
        int allCardsCountCorrect=0;
        int allRoomsQuality=0;
        int reqFilmsCount=slotData[base+7];
        int famousOk=1;
        int famousMin=999;
        int famousMax=0;
        for(i=0;i<10;i++) {
            int nameId= slotData2[i*7+6];
            // Only scenes with a genre of 0..9 are counted; the others are empty.
            if(nameId>=0 && nameId<10) {
                count++;
                // A required genre outside 0..9 is met by every scene.
                if(nameId==reqGenre || reqGenre<0||reqGenre>=10) allRoomsQuality++;
                if (slotData2[i*7 + 0]==reqFilmsCount||reqFilmsCount<0||reqFilmsCount>=9)
                allCardsCountCorrect++;
                int famous=0;
                for (int j=0;j<4;j++) {
                    int[] row = getSlot(slotData2[i*7 + (2 + j)]);
                    // Bits 14..20 of column 11 hold a 0..127 famous value; the highest of the four
                    // entries counts for the scene.
                    if(row!=null) { int f=((row[11]>>14)&127); if(f>famous) famous=f; }
                }
                if(famous<reqFamous) famousOk=0;
                famousMin=famous<famousMin?famous:famousMin;
                famousMax=famous>famousMax?famous:famousMax;
            }
        }
        // Divides by maximumFilledSlots, so it must be nonzero here.
        int quality= (filledSlots*100)/(maximumFilledSlots);
        int reqQuality=slotData[base+4];
        // A film requirement outside 0..8 shows the generic text.
        String slotName = (reqFilmsCount<9 && reqFilmsCount>=0)? filmNames[reqFilmsCount]:lookupStringId(125);
        String genreName = (reqGenre>=0 && reqGenre<10)?genreName(reqGenre):lookupStringId(125);
        String extra = new StringBuffer().append("\n").append(lookupStringId(267)).append(": ").append(quality).append("% / ").append(reqQuality)
        .append("%\n").append(lookupStringId(370)).append(": ").append(count).append(" / ").append(maxSlots)
        .append("\n").append(lookupStringId(152)).append(": ").append(genreName).append(" (")
        .append(allRoomsQuality).append(" / ").append(maxSlots).append(")").append("\n").append(lookupStringId(142)).append(": ").append(famousMin).append("% / ").append(reqFamous).
        append("%\n").append(lookupStringId(353)).append(": ").append(slotName).append(" (").append(allCardsCountCorrect)
        .append(" / ").append(maxSlots).append(")").toString();
        
        String pn = new StringBuffer().append("\n").append(lookupStringId(331)).append(": ").append(slotData[base+0]).append("$").toString();
        String msg;
        // Checks are ordered: famous first, then quality or scene count, genre, film value; only
        // the first failure is reported, and any failure pays the penalty.
        if(famousOk==0) { msg = new StringBuffer().append(replacePlaceholder(lookupStringId(97), "<penalty>", Integer.toString(slotData[base+0]))).append(pn).append(extra).toString(); refundPenalty(slotData[base+0]); }
        else if(quality< reqQuality || count<maxSlots) {msg = new StringBuffer().append(replacePlaceholder(lookupStringId(96), "<penalty>", Integer.toString(slotData[base+0]))).append(pn).append(extra).toString(); refundPenalty(slotData[base+0]);}
        else if(allRoomsQuality<maxSlots){msg = new StringBuffer().append(replacePlaceholder(lookupStringId(99), "<penalty>", Integer.toString(slotData[base+0]))).append(pn).append(extra).toString(); refundPenalty(slotData[base+0]);}
        else if(allCardsCountCorrect<maxSlots&&reqFilmsCount<9&&reqFilmsCount>=0){msg = new StringBuffer().append(replacePlaceholder(lookupStringId(100), "<penalty>", Integer.toString(slotData[base+0]))).append(pn).append(extra).toString(); refundPenalty(slotData[base+0]);}
        else msg = new StringBuffer().append(lookupStringId(98)).append(extra).toString();
        
        pushMessage(msg);
        // Frees the slot and lets a new contract be accepted.
        clearSlot(conditionIndex);
        conditionIndex=-1;
        dispatchActive = false;
    }

    // Describes a contract slot; big selects the full text with its placeholders filled in
    public static final String describeSlot(int idx,boolean big) {
        int base=idx*SLOT_STRIDE;
        int timeLeft=slotData[base+2];
        int genre=slotData[base+3];
        int budget=slotData[base+1];
        int pen=slotData[base+0];
        int quality=slotData[base+4];
        int slots=slotData[base+5];
        int nameId=slotData[base+7];
        int reqFamous=slotData[base+8];
        // Only the upper bound is checked here, so a negative field 7 would fail the array lookup.
        String slotName= (nameId<9)?filmNames[nameId]:lookupStringId(125);
        String genreName = (genre<0 || genre>=10)?lookupStringId(125):genreName(genre);
        if(big){
            return 
         replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(    
             lookupStringId(284),
         "<days>", Integer.toString(timeLeft/300)), 
         "<quality>", new StringBuffer().append(Integer.toString(quality)).append("%").toString()), 
         "<genre>", genreName), 
         "<budget>", Integer.toString(budget)), 
         "<famous>", new StringBuffer().append(Integer.toString(reqFamous)).append("%").toString()), 
         "<scenes>", Integer.toString(slots)), 
         "<penalty>", Integer.toString(pen)), 
         "<room>", slotName);
        }else{
            return new StringBuffer().append(lookupStringId(411)).append(": ").append(Integer.toString(timeLeft/300)).append(" ").append(lookupStringId(120)).append("\n").append(lookupStringId(267)).append(": ").append(quality).append("%\n").append(lookupStringId(152)).append(": ").append(genreName).append("\n").append(lookupStringId(142)).append(": ").append(reqFamous).append("%\n").append(lookupStringId(353)).append(": ").append(slotName).append("\n").append(lookupStringId(370)).append(": ").append(slots).toString();
        }
        
    }

 public static final void updateTick(){
 int cc;
 int i, j;
 
 // every 8 ticks the genre stats drift toward the 30..70 range
 if((gameTime&7)==0) {
   // Each stat is clamped to 1..99, then above 70 may drop by 1 and below 30 may rise by 1.
   for(i=0;i<10;i++) { for(j=0;j<7;j++) { cc=(genreStats[i*7+j]>1?genreStats[i*7+j]:1); cc=cc>99?99:cc; if (cc>70) cc -= randomBelow(2); if (cc < 30) cc += randomBelow(2); genreStats[i*7+j]=cc; } }
 }
 // Every 15 days of 4500 ticks, stats are shown and baseX is reset to -1.
 if((gameTime % 4500)==0) 
 {
   showStats(baseX);
   baseX=-1;
 }
 // --- slot ticking ---
 if(conditionIndex>=0) {
     int base=conditionIndex*SLOT_STRIDE;
     // The accepted contract loses one tick each call; running out pays the penalty and frees
     // acceptance, but the slot stays filled.
     slotData[base+2]--;
     if(slotData[base+2]<=0) {
         int pn=slotData[base+0]; pushMessage(replacePlaceholder(lookupStringId(412),"<penalty>",Integer.toString(pn))); 
         refundPenalty(pn);
         conditionIndex=-1; 
         dispatchActive = false;
     }
 }

 if((gameTime % 300)==0) { // once per day
     // update slots availability deadlines
     for(i=0;i<MAX_SLOTS;i++) {
         int base=i*SLOT_STRIDE;
         // Unaccepted offers lose a day of lifetime and are withdrawn at 0.
         if(slotData[i*SLOT_STRIDE+2]>0 && conditionIndex!=i) {
             slotData[base+6]-=300;
             if(slotData[base+6]<=0) { slotData[base+6]=0; clearSlot(i); }
         }
     }
     // decide when to spawn next
     if(round>0 && gameTime>=(3000)) {
         // After nextSpawnTime, a contract comes with chance 12 in 128 each day, or surely once
         // deadlineTime has passed.
         if (((nextRandom() & 127)<=11) || (gameTime>=deadlineTime))
         if(gameTime>=nextSpawnTime) {
             int ns=generateContract();
             // A -1 return means all slots are busy and nothing is logged.
             if(ns>=0) addLogEntry(new StringBuffer().append(lookupStringId(283)).append(" ").append(round).toString(), describeSlot(ns,true), ns);
         }
     }
 }

}
	
 public static final String getStatusMessage(int i) {
    return buildStatusText(i,false);
 }
 
  // Returns why the films of the given scene cannot be used, or null if they can
  public static final String buildStatusText(int index,boolean brief) {
     int genre, room, roomOk, ok, sceneCount;
 
     genre = slotData2[index*7 + 6];
     room = slotData2[index*7 + 0];
     roomOk = 1;
     ok = 1;
     boolean canUse = true;
     sceneCount = 0;
     int plainCount = 0;
     int flaggedCount = 0;
     String s = lookupStringId(291);
 
     for(int slot = 0; slot < 4; slot++) {
         // Entries past the room's slot limit are cleared, but the first slot is always kept.
         if (slot < maxSlotsFor(room) || slot < 1) {
             int entry = slotData2[index*7 + (2 + slot)];
             if (entry >= 0) {
                 int[] genres = genreData[entry];
                 if (genres != null) {
                     int flags = genres[9] >> 0;
                     // One entry that cannot be used with this genre makes the whole scene
                     // unusable.
                     if (GameRenderer.stepCost(genres, genre) <= 0) { canUse = false; }
                     sceneCount++;
                     if ((flags & 1) != 1) {
                         plainCount++;
                     } else {
                         flaggedCount++;
                     }
                 }
             }
         } else
             slotData2[index*7 + (2 + slot)] = -1;
     }
     
     // Room 8 needs the genre's flag to be set.
     if(room==8 && (!flagValues[genre])) roomOk = 0;

     String prefix;
     if(brief) prefix="";
     else prefix = new StringBuffer().append("\n\n").append(lookupStringId(369)).append(" ").append(index+1).append(": ").
     toString();
     
     // Case -1 means no genre chosen; 0 and 6 have no film rule; 1 allows one film; 3 forbids
     // mixing flagged and plain films; 5 needs four; others need both kinds and at least two.
     switch (genre) {
         case -1:
             return lookupStringId(288);
         case 0:
         case 6:
             break;
         case 1:
             if (sceneCount > 1) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(297)).toString();
             }
             break;
         default:
             if(!brief) {
             if (plainCount <= 0 || flaggedCount <= 0) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(294)).toString();
             }
             
             if (sceneCount < 2 && ok != 0) {
                     ok = 0;
                     s = new StringBuffer().append(s).append(prefix).append(lookupStringId(292)).toString();
                 }
             
             }
             break;
         case 3:
             if (plainCount > 0 && flaggedCount > 0) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(295)).toString();
             }
             if (sceneCount < 2 && !brief) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(292)).toString();
             }
             break;
         case 5:
             if(sceneCount<4 && !brief) {
                 ok = 0;
                 s = new StringBuffer().append(s).append(prefix).append(lookupStringId(293)).toString();
             }
             break;
     }
 
     if(sceneCount<=0 && ok!=0 && !brief){
         ok = 0;
         s = new StringBuffer().append(s).append(prefix).append(lookupStringId(296)).toString();
     }
     
     // Room errors take precedence over film errors; in brief mode an invalid room is reported
     // only through a zero quality when room is above -1.
     if(room<0 && !brief || room>=9 && !brief || computeQuality(genre,room)<=0 && (!brief || room>-1)) return lookupStringId(298);
     if(!canUse) return lookupStringId(289);
     if(roomOk == 0) return lookupStringId(287);
 
     // Null means the scene is usable.
     return ok == 0 ? s : null;

 }
  
  public static final int computeQuality(int genre, int room) {
        int fullQuality, id;
        
        fullQuality = 0;
        if (room < 0) {
 					return 0;
 			}
 			
 			if(genre<0) {
      	return 0;
      }
  
        // Column 2 of a room row at 0 makes the room give 0 quality.
        if (buildingGrid[room][2] == 0)
            return 0;
        
        if(room==8) {
        	if(flagValues[genre]) fullQuality=100;
	      }else {
        	id = room - 1;
        	// Rooms 1..7 map to columns 0..6 of the genre's 7 values; room 0 would index column
        	// -1.
        	fullQuality = extraRows[genre*7+id];
        }
        // Column 5 scales quality by 30%, 65% or 100%; any other value leaves it at full value
        // before the divide below, which is not the 100% case: 80 becomes 0.
        switch (buildingGrid[room][5]) {
            case 1:
                fullQuality *= 30;
                break;

            case 2:
                fullQuality *= 65;
                break;

            case 3:
                fullQuality *= 100;
                break;
        }
        fullQuality = fullQuality / 100;
        // The result is capped at 100.
        if (fullQuality > 100)
            fullQuality = 100;

        return fullQuality;
    }

	
   public static final void resetGameState() 
   {
      int i;

      baseX = -1;
      phase = 0;
      for(int i2 = 0; i2 < 135; i2++) 
         gameHistory[i2] = 0;
      for(int i2 = 0; i2 < 5; i2++)
         gameHistory[2+i2*27] = 9;

      // start from the base genre stats with a random offset of -5..5 each
      System.arraycopy(baseGenreStats, 0, genreStats, 0, 70);
      for(i = 0; i < genreStats.length; i++)
         genreStats[i] += randomBelow(0xb) - 0x5;
   }
	
}
