package crypto2;

import errors.CipherException;

/**
 * Implementations change the caller's array directly and return only a count.
 */
public interface CipherTransform {
    // Process data in-place. Returns number of bytes consumed.
    int process(byte[] data, int offset, int length) throws CipherException;
}
