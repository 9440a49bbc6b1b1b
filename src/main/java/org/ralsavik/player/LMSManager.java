/*
 * Records which parts of a track have been played as a 32-sector bitmap, and turns that bitmap
 * into a text code and a listened time. initLMS clears the state. setLMSValue then splits the
 * duration into 32 sectors of four quarters each, and each updateLMSData call sets the bit for the
 * quarter that holds the given position. getLearningTime adds one quarter's length per set bit,
 * and getLmsData maps each sector byte to one character. setLMSValue must come before updates,
 * because updateLMSData marks nothing while the sector length is zero.
 */
package org.ralsavik.player;

import org.ralsavik.log.DebugLogger;
import org.ralsavik.network.data.PlayItem;

public class LMSManager {
    public static final int LMS_STRING_LENGTH = 32;
    /**
     * One byte per sector, and each quarter of the sector is one of the byte's low four bits.
     */
    private byte[] LMSArr = new byte[LMS_STRING_LENGTH];
    private int videoDuration;
    private double durationPerSector;
    private double durationPerQuarter;
    private PlayItem playItem;
    private int currentPosition;

    public void setPlayItem(PlayItem playItem){
        this.playItem = playItem;
    }

    public void initLMS() {
        videoDuration = 0;

        durationPerSector = 0.0f;
        durationPerQuarter = 0.0f;

        // The stored play item is dropped here too, so setPlayItem has to come after initLMS.
        playItem = null;

        if(LMSArr != null){
            LMSArr= null;
        }
        LMSArr = new byte[LMS_STRING_LENGTH];
    }


    public void setLMSValue(int videoDuration){
        // A negative duration is ignored and the previous sizing stays in place.
        if(videoDuration < 0){
            return;
        }
        this.videoDuration = videoDuration;
        // one sector per character, each sector split into 4 bits
        durationPerSector = ((double) this.videoDuration/LMS_STRING_LENGTH);
        durationPerQuarter = durationPerSector/4;

        DebugLogger.e("song", "lms update: [videoDuration] : " + this.videoDuration);
        DebugLogger.e("song", "lms update: [durationPerSector] : " + durationPerSector);
        DebugLogger.e("song", "lms update: [durationPerQuarter] : " + durationPerQuarter);
    }

    public void updateLMSData(int currentPos){
        // The position is stored before the range check, so getCurrentPosition reports even a
        // position past the end.
        currentPosition = currentPos;
        if(currentPos > videoDuration){
            return;
        }
        if(durationPerSector > 0){
            // Example: with a 64000 ms duration each sector is 2000 ms and each quarter 500 ms.
            // Position 4700 gives idx 2 and quarterIdx 1, which sets bit 1 of LMSArr[2].
            int idx = (int)(currentPos/durationPerSector);
            // idx reaches 32 only when the position equals the duration exactly, and that position
            // is skipped.
            if(idx < LMS_STRING_LENGTH) {
                int quarterIdx = (int) (((double) currentPos - ((double) idx * durationPerSector)) / durationPerQuarter);
                DebugLogger.e("song", "lms update: [quarterIdx] : " + quarterIdx);
                LMSArr[idx] = (byte) (LMSArr[idx] | (1 << quarterIdx));
                DebugLogger.e("song", "lms update: [" + idx + "] : " + byteToBinaryString(LMSArr[idx]));
                DebugLogger.e("song", "lms update: [" + idx + "] : " + LMSArr[idx]);
            }
        }
    }

    /**
     * Renders the low four bits, highest first; for example 5 gives "0101".
     */
    public String byteToBinaryString(byte n){
        StringBuilder sb = new StringBuilder("0000");
        for(int i = 0 ; i < 4; i++){
            if((n >> i) % 2 != 0)
                sb.setCharAt(3 - i, '1');
        }
        return sb.toString();
    }


    public int getLearningTime(){
        // A zero or very large duration yields 0. Otherwise each set bit adds one quarter, so with
        // 500 ms quarters, three set bits give 1500, truncated to an int.
        if(durationPerQuarter != 0 && videoDuration < 10000000 && videoDuration != 0){
            double total = 0;
            DebugLogger.e("song", "lms update ------------------------------------- start");
            for (int i = 0; i < LMS_STRING_LENGTH; i++) {
                byte sectorBits = LMSArr[i];
                for(int j = 0 ; j < 4; j++){
                    DebugLogger.e("song", "lms update (sectorBits >> j): [" + i + "] : " + (sectorBits >> j));
                    int value = (sectorBits >> j) & 1;
                    DebugLogger.e("song", "lms update (sectorBits >> j): [" + i + "] : " + value);
                    if (value == 1) {
                        total = total + durationPerQuarter;
                        DebugLogger.e("song", "lms update result: " + total);
                    }
                }
            }
            DebugLogger.e("song", "lms update ------------------------------------- end");
            return (int) total;
        }
        return 0;

    }

    public String getLmsData(){
        // The result always has 32 characters, one per sector in order.
        StringBuilder sb = new StringBuilder("");
        for(int i = 0 ; i < LMS_STRING_LENGTH; i++){
            DebugLogger.e("song", "lms : " + LMSArr[i]);
            sb.append(byteToCh(LMSArr[i]));
        }
        return sb.toString();
    }

    public int getVideoDuration(){
        return videoDuration;
    }

    public int getCurrentPosition(){
        return currentPosition;
    }

    /**
     * 0 to 9 become '0' to '9', 10 to 15 become 'a' to 'f', and 16 or more gives 'f'; for example
     * 11 gives 'b'.
     */
    public char byteToCh(byte b){
        if(b >= 0 && b <= 9){
            return (char)(b + 48);
        } else if(b >= 16){
            return 'f';
        }
        return (char)(b + 97 -10);
    }
}
