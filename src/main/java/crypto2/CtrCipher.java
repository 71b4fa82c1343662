/*
 * Encrypts or decrypts data in place in counter mode. For each chunk of up to 16 bytes it copies
 * the input into the pending stream of a UiInstallTask, encrypts a counter block with inlined AES
 * rounds using the AesEngine's working key and tables, XORs the result into the chunk and
 * increments counter. The engine, block16, keystream and buffer fields must be set before process
 * is called. Counter carries over between calls, so a later call continues the keystream, and
 * running the same bytes through again from the same counter restores them.
 */
package crypto2;

import checksum.AesEngine;
import errors.CipherException;
import app.ui.install.UiInstallTask;

import java.io.ByteArrayOutputStream;

// CTR mode: every 16-byte block of data is XORed with the encrypted counter block.
// Counter block layout: [0..3] counter (little-endian), [4..15] zeros
public final class CtrCipher implements CipherTransform {

    /**
     * process throws CipherException if this engine's workingKey is null.
     */
    public AesEngine engine;
    /**
     * Advanced once per chunk, a short last chunk included: 40 bytes starting at counter n use n,
     * n+1 and n+2.
     */
    public int counter;
    /**
     * Scratch space for the counter block; it must hold at least 16 bytes.
     */
    public byte[] block16;
    /**
     * Receives each encrypted counter block; process throws if it is shorter than 16 bytes.
     */
    public byte[] keystream;
    /**
     * Its pending field is cast to ByteArrayOutputStream and collects each chunk before the XOR.
     */
    public UiInstallTask buffer;

    @Override
    public final int process(byte[] data, int offset, int length) throws CipherException {
        int pos = offset;
        int remaining = length;

        // A length of 0 or less skips the loop, so nothing is copied or changed and length is
        // returned as given.
        while (remaining > 0) {
            // Example: length 40 gives chunks of 16, 16 and 8; pos and remaining still step by 16,
            // so remaining ends at -8 and the loop stops.
            int chunk = remaining < 16 ? remaining : 16;

            // Hand the pending bytes on first if this chunk would take them past 4096
            UiInstallTask sink = buffer;
            ByteArrayOutputStream pending = (ByteArrayOutputStream) sink.pending;
            try {
                // Example: with 4090 bytes pending, a 16-byte chunk gives 4106 > 4096, so
                // updateMac(0) runs before the write; a total of exactly 4096 does not trigger it.
                if (pending.size() + chunk > 4096) {
                    sink.updateMac(0);
                }
                pending.write(data, pos, chunk);
            } catch (IllegalStateException e) {
                // The IllegalStateException is rethrown unchecked, because process declares only
                // CipherException.
                throw new RuntimeException(e);
            }

            // Build counter block: counter(4, LE) + zeros
            int ctr = counter;
            // Example: counter 258 (0x102) gives bytes 02 01 00 00, followed by twelve zero bytes.
            block16[0] = (byte) ctr;
            block16[1] = (byte) (ctr >> 8);
            block16[2] = (byte) (ctr >> 16);
            block16[3] = (byte) (ctr >> 24);
            for (int i = 4; i <= 15; i++) {
                block16[i] = 0;
            }

            // Generate keystream: encrypt counter block
            AesEngine aes = engine;
            int[][] workingKey = aes.workingKey;
            if (workingKey == null) {
                throw new CipherException("AES engine not initialised");
            }
            if (16 > block16.length) {
                throw new CipherException("input buffer too short");
            }
            byte[] out = keystream;
            if (16 > out.length) {
                throw new CipherException("output buffer too short");
            }

            // Loads the block as four little-endian words. The top byte needs no mask, because
            // shifting it left by 24 drops its sign-extended bits.
            aes.state0 = (block16[0] & 0xff) | (block16[1] & 0xff) << 8 | (block16[2] & 0xff) << 16
                    | block16[3] << 24;
            aes.state1 = (block16[4] & 0xff) | (block16[5] & 0xff) << 8 | (block16[6] & 0xff) << 16
                    | block16[7] << 24;
            aes.state2 = (block16[8] & 0xff) | (block16[9] & 0xff) << 8 | (block16[10] & 0xff) << 16
                    | block16[11] << 24;
            aes.state3 = (block16[12] & 0xff) | (block16[13] & 0xff) << 8 | (block16[14] & 0xff) << 16
                    | block16[15] << 24;

            // Initial AddRoundKey with round key 0.
            int[] firstKey = workingKey[0];
            aes.state0 ^= firstKey[0];
            aes.state1 ^= firstKey[1];
            aes.state2 ^= firstKey[2];
            aes.state3 ^= firstKey[3];

            // Full rounds, two per pass
            int round = 1;
            int[] table = AesEngine.table0;
            // Each pass does two full rounds, moving the state through t0..t3 and back into
            // state0..state3. With rounds = 10 it runs for round 1, 3, 5 and 7 (keys 1 to 8) and
            // leaves round at 9. The key schedule must hold rounds + 1 round keys.
            while (round < aes.rounds - 1) {
                int t0 = table[aes.state0 & 0xff] ^ AesEngine.shift(table[(aes.state1 >> 8) & 0xff], 24)
                        ^ AesEngine.shift(table[(aes.state2 >> 16) & 0xff], 16)
                        ^ AesEngine.shift(table[(aes.state3 >> 24) & 0xff], 8) ^ workingKey[round][0];
                int t1 = table[aes.state1 & 0xff] ^ AesEngine.shift(table[(aes.state2 >> 8) & 0xff], 24)
                        ^ AesEngine.shift(table[(aes.state3 >> 16) & 0xff], 16)
                        ^ AesEngine.shift(table[(aes.state0 >> 24) & 0xff], 8) ^ workingKey[round][1];
                int t2 = table[aes.state2 & 0xff] ^ AesEngine.shift(table[(aes.state3 >> 8) & 0xff], 24)
                        ^ AesEngine.shift(table[(aes.state0 >> 16) & 0xff], 16)
                        ^ AesEngine.shift(table[(aes.state1 >> 24) & 0xff], 8) ^ workingKey[round][2];
                int t3 = table[aes.state3 & 0xff] ^ AesEngine.shift(table[(aes.state0 >> 8) & 0xff], 24)
                        ^ AesEngine.shift(table[(aes.state1 >> 16) & 0xff], 16)
                        ^ AesEngine.shift(table[(aes.state2 >> 24) & 0xff], 8) ^ workingKey[round][3];
                round++;
                aes.state0 = table[t0 & 0xff] ^ AesEngine.shift(table[(t1 >> 8) & 0xff], 24)
                        ^ AesEngine.shift(table[(t2 >> 16) & 0xff], 16)
                        ^ AesEngine.shift(table[(t3 >> 24) & 0xff], 8) ^ workingKey[round][0];
                aes.state1 = table[t1 & 0xff] ^ AesEngine.shift(table[(t2 >> 8) & 0xff], 24)
                        ^ AesEngine.shift(table[(t3 >> 16) & 0xff], 16)
                        ^ AesEngine.shift(table[(t0 >> 24) & 0xff], 8) ^ workingKey[round][1];
                aes.state2 = table[t2 & 0xff] ^ AesEngine.shift(table[(t3 >> 8) & 0xff], 24)
                        ^ AesEngine.shift(table[(t0 >> 16) & 0xff], 16)
                        ^ AesEngine.shift(table[(t1 >> 24) & 0xff], 8) ^ workingKey[round][2];
                aes.state3 = table[t3 & 0xff] ^ AesEngine.shift(table[(t0 >> 8) & 0xff], 24)
                        ^ AesEngine.shift(table[(t1 >> 16) & 0xff], 16)
                        ^ AesEngine.shift(table[(t2 >> 24) & 0xff], 8) ^ workingKey[round][3];
                round++;
            }

            // The one remaining full round uses key round and leaves its output in t0..t3 for the
            // final round.
            int t0 = table[aes.state0 & 0xff] ^ AesEngine.shift(table[(aes.state1 >> 8) & 0xff], 24)
                    ^ AesEngine.shift(table[(aes.state2 >> 16) & 0xff], 16)
                    ^ AesEngine.shift(table[(aes.state3 >> 24) & 0xff], 8) ^ workingKey[round][0];
            int t1 = table[aes.state1 & 0xff] ^ AesEngine.shift(table[(aes.state2 >> 8) & 0xff], 24)
                    ^ AesEngine.shift(table[(aes.state3 >> 16) & 0xff], 16)
                    ^ AesEngine.shift(table[(aes.state0 >> 24) & 0xff], 8) ^ workingKey[round][1];
            int t2 = table[aes.state2 & 0xff] ^ AesEngine.shift(table[(aes.state3 >> 8) & 0xff], 24)
                    ^ AesEngine.shift(table[(aes.state0 >> 16) & 0xff], 16)
                    ^ AesEngine.shift(table[(aes.state1 >> 24) & 0xff], 8) ^ workingKey[round][2];
            int t3 = table[aes.state3 & 0xff] ^ AesEngine.shift(table[(aes.state0 >> 8) & 0xff], 24)
                    ^ AesEngine.shift(table[(aes.state1 >> 16) & 0xff], 16)
                    ^ AesEngine.shift(table[(aes.state2 >> 24) & 0xff], 8) ^ workingKey[round][3];

            // Final round: S-box substitution only
            byte[] sbox = AesEngine.sbox;
            // Example: with round = 9 here, lastKey is workingKey[10].
            int[] lastKey = workingKey[round + 1];
            int s0 = (sbox[t0 & 0xff] & 0xff) ^ (sbox[(t1 >> 8) & 0xff] & 0xff) << 8
                    ^ (sbox[(t2 >> 16) & 0xff] & 0xff) << 16 ^ sbox[(t3 >> 24) & 0xff] << 24 ^ lastKey[0];
            // The final words are also written back to the engine's state, so after the call it
            // holds the last keystream block.
            aes.state0 = s0;
            int s1 = (sbox[t1 & 0xff] & 0xff) ^ (sbox[(t2 >> 8) & 0xff] & 0xff) << 8
                    ^ (sbox[(t3 >> 16) & 0xff] & 0xff) << 16 ^ sbox[(t0 >> 24) & 0xff] << 24 ^ lastKey[1];
            aes.state1 = s1;
            int s2 = (sbox[t2 & 0xff] & 0xff) ^ (sbox[(t3 >> 8) & 0xff] & 0xff) << 8
                    ^ (sbox[(t0 >> 16) & 0xff] & 0xff) << 16 ^ sbox[(t1 >> 24) & 0xff] << 24 ^ lastKey[2];
            aes.state2 = s2;
            int s3 = (sbox[t3 & 0xff] & 0xff) ^ (sbox[(t0 >> 8) & 0xff] & 0xff) << 8
                    ^ (sbox[(t1 >> 16) & 0xff] & 0xff) << 16 ^ sbox[(t2 >> 24) & 0xff] << 24 ^ lastKey[3];
            aes.state3 = s3;

            // Stores the words little-endian, mirroring the load above, so out holds the 16
            // keystream bytes in block order.
            out[0] = (byte) s0;
            out[1] = (byte) (s0 >> 8);
            out[2] = (byte) (s0 >> 16);
            out[3] = (byte) (s0 >> 24);
            out[4] = (byte) s1;
            out[5] = (byte) (s1 >> 8);
            out[6] = (byte) (s1 >> 16);
            out[7] = (byte) (s1 >> 24);
            out[8] = (byte) s2;
            out[9] = (byte) (s2 >> 8);
            out[10] = (byte) (s2 >> 16);
            out[11] = (byte) (s2 >> 24);
            out[12] = (byte) s3;
            out[13] = (byte) (s3 >> 8);
            out[14] = (byte) (s3 >> 16);
            out[15] = (byte) (s3 >> 24);

            // XOR keystream with data
            for (int i = 0; i < chunk; i++) {
                data[pos + i] ^= out[i];
            }

            // Splitting data across calls matches one call only at multiples of 16 bytes, since a
            // short chunk still uses up a whole counter value.
            counter++;
            pos += 16;
            remaining -= 16;
        }

        // CTR is stream cipher; all input is consumed
        return length;
    }
}
