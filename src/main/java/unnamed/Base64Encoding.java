/*
 * Converts bytes to text and back with a 64-character alphabet, six bits per character, so three
 * bytes become four characters. Encoding packs full three-byte groups itself and passes any one-
 * or two-byte remainder to the inherited tail encoder. Decoding strips padding, checks the length,
 * then unpacks up to four characters per step.
 */
package unnamed;

import com.google.common.io.BaseEncoding$DecodingException;

import java.io.IOException;

public final class Base64Encoding extends BaseEncodingBase {
    public Base64Encoding(String name, String alphabetChars) {
        this(new Alphabet(name, alphabetChars.toCharArray()), '=');
    }

    public Base64Encoding(Alphabet alphabet, Character ch) {
        super(alphabet, ch);
        // Six bits per character index exactly 64 entries, so an alphabet of any other size is
        // refused.
        CommonUtils.checkState(alphabet.encodeChars.length == 64);
    }

    @Override
    public final void encodeTo(StringBuilder sb, byte[] bArr, int i) throws IOException {
        int length = bArr.length;
        int index = 0;
        // Only the first i bytes, counted from index 0, are encoded, and i may not exceed the
        // array length.
        CommonUtils.checkPositionIndexes(0, i, length);
        for (int remaining = i; remaining >= 3; remaining -= 3) {
            // Masking with 255 keeps negative bytes from sign-extending. For example, bytes 0x4D
            // 0x61 0x6E pack to 0x4D616E, and its four 6-bit slices, highest first, pick the four
            // characters.
            int i3 = ((bArr[index] & 255) << 16) | ((bArr[index + 1] & 255) << 8) | (bArr[index + 2] & 255);
            index += 3;
            Alphabet alphabet = this.alphabet;
            char[] cArr = alphabet.encodeChars;
            char[] cArr2 = alphabet.encodeChars;
            sb.append(cArr[i3 >>> 18]);
            sb.append(cArr2[(i3 >>> 12) & 63]);
            sb.append(cArr2[(i3 >>> 6) & 63]);
            sb.append(cArr2[i3 & 63]);
        }
        // One or two bytes remain here; for example, i = 5 leaves index 3 and a tail of 2.
        if (index < i) {
            encodeTail(sb, bArr, index, i - index);
        }
    }

    @Override
    public final BaseEncodingBase withAlphabet(Alphabet alphabet, Character ch) {
        return new Base64Encoding(alphabet, ch);
    }

    @Override
    public final int decodeTo(byte[] bArr, CharSequence charSequence) throws BaseEncoding$DecodingException {
        CharSequence trimPadding = trimPadding(charSequence);
        int length = trimPadding.length();
        Alphabet alphabet = this.alphabet;
        // The loop reads at least two characters for every group it starts, so lengths the
        // alphabet marks invalid are rejected before any byte is written.
        if (!alphabet.validLengths[length % alphabet.blockSize]) {
            throw new BaseEncoding$DecodingException("Invalid input length " + trimPadding.length());
        }
        int charIndex = 0;
        int byteIndex = 0;
        // A full group of four characters yields three bytes, a trailing three yields two, and a
        // trailing two yields one. The returned count is the number of bytes written to bArr.
        while (charIndex < trimPadding.length()) {
            int first = alphabet.decodeChar(trimPadding.charAt(charIndex)) << 18;
            int thirdIndex = charIndex + 2;
            int chunk = alphabet.decodeChar(trimPadding.charAt(charIndex + 1)) << 12 | first;
            int secondByte = byteIndex + 1;
            bArr[byteIndex] = (byte) (chunk >>> 16);
            if (thirdIndex < trimPadding.length()) {
                int fourthIndex = charIndex + 3;
                chunk = chunk | alphabet.decodeChar(trimPadding.charAt(thirdIndex)) << 6;
                int thirdByte = byteIndex + 2;
                bArr[secondByte] = (byte) ((chunk >>> 8) & 255);
                if (fourthIndex < trimPadding.length()) {
                    charIndex += 4;
                    chunk = chunk | alphabet.decodeChar(trimPadding.charAt(fourthIndex));
                    byteIndex += 3;
                    bArr[thirdByte] = (byte) (chunk & 255);
                    continue;
                }
                byteIndex = thirdByte;
                charIndex = fourthIndex;
                continue;
            }
            byteIndex = secondByte;
            charIndex = thirdIndex;
        }
        return byteIndex;
    }
}
