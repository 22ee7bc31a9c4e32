package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The header of the guild progress as the cloud sync keeps it (CloudSyncManager reads it back): version 27
 * with the joined flag, countA the experience, countB the join time (another value is another guild),
 * timeA the last production update (seconds; the newer progress wins), timeB the last daily reward day,
 * sizeA..sizeD glory, valor, trophies and mosaics, the checksum of the state and the finished quests. The
 * cloud blob is this header and the saved state, scrambled with VariantHolder.mixBytes and followed by the
 * little-endian checksum of the plain bytes.
 */
public final class GameImprint extends GuildWorldInfo {
    public static final int KEY = 523260599;
    public static final int VERSION = 27;

    public boolean flag;
    public int countA, countB, timeA, timeB, sizeA, sizeB, sizeC, sizeD, bits;
    public long checksum;

    public static GameImprint of(BoardState state) {
        GameImprint imprint = new GameImprint();
        imprint.flag = state.joined;
        imprint.countA = state.exp;
        imprint.countB = state.joinTime;
        imprint.timeA = (int) (state.lastProdUpdate / 1000L);
        imprint.timeB = state.lastRewardDay;
        imprint.sizeA = state.glory;
        imprint.sizeB = state.getValor();
        imprint.sizeC = state.trophies;
        imprint.sizeD = state.mosaicsDone;
        imprint.world = state.mosaicsDone;
        imprint.depth = state.mosaicProgress;
        imprint.checksum = state.computeChecksum() & 0xFFFFFFFFL;
        int done = 0;
        for (Quest quest : state.quests) {
            if (quest.isCompleted()) {
                done++;
            }
        }
        imprint.bits = done & 0xFFFF;
        return imprint;
    }

    public boolean isValid() {
        return countA >= 0 && countB >= 0 && timeA >= 0;
    }

    /** The imprint as text (pref LAST_SYNC_IMPRINT keeps the one last synced). */
    public String imprintString() {
        return (flag ? 1 : 0) + ":" + countA + ":" + countB + ":" + timeA + ":" + timeB + ":" + sizeA + ":" + sizeB + ":"
                + sizeC + ":" + sizeD + ":" + checksum + ":" + bits;
    }

    /** The cloud blob of the guild progress: header, saved state, scrambled, then the checksum. */
    public static byte[] pack(BoardState state) {
        GameImprint imprint = of(state);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION << 16 | (imprint.flag ? 1 : 0));
            out.writeInt(imprint.countA);
            out.writeInt(imprint.countB);
            out.writeInt(0);
            out.writeInt(imprint.timeA);
            out.writeInt(imprint.timeB);
            out.writeInt(imprint.sizeA);
            out.writeInt(imprint.sizeB);
            out.writeInt(imprint.sizeC);
            out.writeInt(imprint.sizeD);
            out.writeInt((int) imprint.checksum);
            out.writeInt((int) (imprint.checksum >>> 16 & 0xFFFF0000L) | imprint.bits);
            out.write(state.saveToBytes());
            out.close();
            byte[] plain = bytes.toByteArray();
            byte[] blob = new byte[plain.length + 4];
            System.arraycopy(plain, 0, blob, 0, plain.length);
            VariantHolder.mixBytes(blob, plain.length, KEY);
            // the checksum is the one the reader gets while unscrambling: that of the plain words
            int check = VariantHolder.mixBytes(blob.clone(), plain.length, KEY);
            for (int i = 0; i < 4; i++) {
                blob[plain.length + i] = (byte) (check >>> 8 * i);
            }
            return blob;
        } catch (IOException e) {
            return null;
        }
    }

    /** The saved state inside a cloud blob, or null when it is no guild blob of a known version or is damaged. */
    public static byte[] unpack(byte[] blob) {
        if (blob == null || blob.length < 52) {
            return null;
        }
        byte[] plain = blob.clone();
        int size = plain.length - 4;
        int check = VariantHolder.mixBytes(plain, size, KEY);
        for (int i = 0; i < 4; i++) {
            if (plain[size + i] != (byte) (check >>> 8 * i)) {
                return null;
            }
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain, 0, size));
            int version = in.readInt() >>> 16;
            if (version < 1 || version > VERSION) {
                return null;
            }
            byte[] saved = new byte[size - 48];
            System.arraycopy(plain, 48, saved, 0, saved.length);
            return saved;
        } catch (IOException e) {
            return null;
        }
    }
}
