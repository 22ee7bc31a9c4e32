/*
 * Collects static helpers for packed 32-bit ARGB colors, integer bit tricks, length-prefixed
 * binary fields, and copying, deleting, zipping and unzipping files, plus small nested types for a
 * seeded linear congruential generator, weighted picks, rectangles, grid points and little-endian
 * reads. No static state is shared. LcgRandom and its subclasses keep only a seed, and
 * LittleEndianInputStream keeps only a scratch buffer. Each writeX has a matching readX, and
 * fields must be read back in the order and with the encodings used to write them. The methods
 * near the end forward unchanged to the helpers above them.
 */
package com.mimeno.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Abstract with only static members, so it is used as a namespace and never instantiated.
 */
public abstract class Util {

	public static boolean isOneOf2(int iValue, int iVal1, int iVal2) {
		return iValue == iVal1 || iValue == iVal2;
	}
	
	public static boolean isOneOf3(int iValue, int iVal1, int iVal2, int iVal3) {
		return iValue == iVal1 || iValue == iVal2 || iValue == iVal3;
	}
	
	public static boolean isOneOf4(int iValue, int iVal1, int iVal2, int iVal3, int iVal4) {
		return iValue == iVal1 || iValue == iVal2 || iValue == iVal3 || iValue == iVal4;
	}
	
	public static boolean isOneOf5(int iValue, int iVal1, int iVal2, int iVal3, int iVal4, int iVal5) {
		return iValue == iVal1 || iValue == iVal2 || iValue == iVal3 || iValue == iVal4 || iValue == iVal5;
	}
	
	public static boolean isOneOf6(int iValue, int iVal1, int iVal2, int iVal3, int iVal4, int iVal5, int iVal6) {
		return iValue == iVal1 || iValue == iVal2 || iValue == iVal3 || iValue == iVal4 || iValue == iVal5 || iValue == iVal6;
	}
	
	public static boolean isOneOf7(int iValue, int iVal1, int iVal2, int iVal3, int iVal4, int iVal5, int iVal6, int iVal7) {
		return iValue == iVal1 || iValue == iVal2 || iValue == iVal3 || iValue == iVal4 || iValue == iVal5 || iValue == iVal6 || iValue == iVal7;
	}
	
	public static boolean isOneOf8(int iValue, int iVal1, int iVal2, int iVal3, int iVal4, int iVal5, int iVal6, int iVal7, int iVal8) {
		return iValue == iVal1 || iValue == iVal2 || iValue == iVal3 || iValue == iVal4 || iValue == iVal5 || iValue == iVal6 || iValue == iVal7 || iValue == iVal8;
	}
	
	public static boolean isPowerOfTwo(int iVal) {
		// Clearing the lowest set bit leaves zero only for a single set bit, e.g. 8 & 7 == 0 but
		// 12 & 11 == 8; zero and Integer.MIN_VALUE also return true.
		return (iVal & (iVal - 1)) == 0; 
	}
	
	public static int scaleByte(int iVal, int iScale) {
		// Scales a 0..255 amount by a 0..255 factor with truncation, e.g. 200 at scale 128 gives
		// 25600 / 255 = 100.
		return (iVal * iScale) / 255;
	}
		
	public static int multiplyColors(int iCol1, int iCol2) {
	    // a1r1g1b1 * a2r2g2b2 / 255
		int a = ((iCol1 >> 24) & 0xFF) * ((iCol2 >> 24) & 0xFF) / 255;
		// Each channel is masked after shifting, so the sign extension of >> on a negative color
		// does not leak in.
		int r = ((iCol1 >> 16) & 0xFF) * ((iCol2 >> 16) & 0xFF) / 255;
		int g = ((iCol1 >> 8) & 0xFF) * ((iCol2 >> 8) & 0xFF) / 255;
		int b = ((iCol1 & 0xFF) * (iCol2 & 0xFF)) / 255;
		
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Rounds up to a power of two by smearing the highest set bit into all lower bits and adding
	 * one. Example 5: 4 becomes 0b111 = 7, then 8; an exact power such as 8 returns 8 because of
	 * the initial decrement; 0 returns 0.
	 */
	public static int getNextPowerOfTwo(int iVal) {
		iVal--;
		iVal |= iVal >> 1;
		iVal |= iVal >> 2;
		iVal |= iVal >> 4;
		iVal |= iVal >> 8;
		iVal |= iVal >> 16;
		iVal++;
		
		return iVal;
	}

    /**
     * Copies a 0..255 value into all four bytes, e.g. 0x12 gives 0x12121212; higher bits in the
     * input overlap the neighbouring bytes.
     */
    public static int replicateByte(int iColor) {
        int iColor2 = iColor << 8;
        int iColor3 = iColor << 16;
        int iColor4 = iColor << 24;
        iColor |= iColor2;

        return iColor | iColor3 | iColor4;
    }
    
    /**
     * The unchecked cast to T is erased at runtime, so a checked exception is rethrown without
     * being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T {
        throw (T) t; // rely on vacuous cast
    }
    
	public static int copyFile(File srcFile, File destFile, boolean bOverwrite) throws IOException 
	{
	    // Returns 0 when the copy is skipped and 1 when it is done; copyRecursive adds these up as
	    // its count.
	    if (!bOverwrite && destFile.exists())
	            return 0;		    
	    
		// Missing parent directories are created first, since FileOutputStream cannot create them.
		if (!destFile.getParentFile().exists())
			destFile.getParentFile().mkdirs();
	    
		FileChannel in = null, out = null;
		try {
			in = new FileInputStream(srcFile).getChannel();
			out = new FileOutputStream(destFile).getChannel();

			// Copies the whole source length into the destination channel, starting at position 0.
			out.transferFrom(in, 0, in.size());
		}
		finally {
			// Both channels are closed even when opening or transferring fails; out is still null
			// if the source could not be opened.
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		
		return 1;
	}

	/**
	 * Takes ownership of both streams: reads in 64 KiB chunks until end of stream, then closes the
	 * input, and flushes and closes the output.
	 */
	public static void copyStream(InputStream in, OutputStream out) {
		final byte[] buf = new byte[0x10000];

		try {
			while (true) {
				int read = in.read(buf);
				if (-1 == read)
					break;

				out.write(buf, 0, read);
			}

			in.close();
			out.flush();
			out.close();

		} catch (Exception ex) {
			// Any failure is rethrown as its original type without being wrapped, even though the
			// method declares no checked exception.
			sneakyThrow(ex);
		}
	}

	
	// Returns -1 if error occurred, or # of files overwritten/created
	public static int copyRecursive(File src, File dest, String sSourceName,
            boolean bOverride) 
	{
		
        // The destination is dest joined with sSourceName, or with the source's own name when none
        // is given. Subdirectories are handled by recursive calls with a null name, so the tree
        // under src is rebuilt inside destOut.
        try {
                // Get relative path
                File destOut = new File(dest, sSourceName != null ? sSourceName : src.getName());

                if (src.isDirectory()) {
                        String children[] = src.list();
                        int nFilesCopied = 0;
                        for(int i = 0, len = children.length; i < len; i++)
                        {
                                // A -1 from any child stops the walk at once, and the files copied
                                // so far remain.
                                int nCopied = copyRecursive(new File(src, children[i]), destOut, null, bOverride);
                                if (nCopied == -1)
                                        return -1;
                                
                                nFilesCopied += nCopied;
                        }
                        // The sum counts only files actually written; files skipped because they
                        // exist and bOverride is false add 0.
                        return nFilesCopied;
                } else {
                        return copyFile(src, destOut, bOverride);
                }
        } catch (Exception e) {
                // Failure
                e.printStackTrace();
        }
        
        return -1;
} 

	/**
	 * Children are deleted before their directory, because File.delete fails on a directory that
	 * is not empty; any failed delete is ignored.
	 */
	public static void deleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	public static int readIntLE(byte []data, int iOffset)
	{
		// Byte iOffset is the least significant, e.g. 01 02 03 04 gives 0x04030201. The & 0xFF
		// stops sign extension of bytes 0x80 and above.
		return (data[iOffset + 3] & 0xFF) << 24 | 
			   (data[iOffset + 2] & 0xFF) << 16 |
			   (data[iOffset + 1] & 0xFF) << 8 | 
			   (data[iOffset + 0] & 0xFF);
	}
	
	public static int readIntBE(byte []data, int iOffset)
	{
		// Byte iOffset is the most significant, e.g. 01 02 03 04 gives 0x01020304.
		return (data[iOffset + 0] & 0xFF) << 24 | 
			   (data[iOffset + 1] & 0xFF) << 16 |
			   (data[iOffset + 2] & 0xFF) << 8 | 
			   (data[iOffset + 3] & 0xFF);
	}
	
	public static short readShortLE(byte []data, int iOffset)
	{
		// The cast keeps the low 16 bits as a signed short, e.g. FF FF gives -1.
		return (short)( ((data[iOffset + 1] & 0xFF) << 8) | (data[iOffset] & 0xFF) );
	}
	
	public static int premultiplyColor(int iColor, int iAlpha)
	{
		// At full alpha the color is unchanged and the alpha byte is forced to 0xFF. The incoming
		// alpha byte is ignored in both branches.
		if (iAlpha == 255)
			return iColor | 0xFF000000;
		
		// Each channel is scaled by alpha / 255, e.g. red 200 at alpha 128 becomes 100.
		final int r = ((iColor >> 16) & 0xFF) * iAlpha / 255;
		final int g = ((iColor >> 8) & 0xFF) * iAlpha / 255;
		final int b = (iColor & 0xFF) * iAlpha / 255;
		return ( (iAlpha << 24) | (r << 16) | (g << 8) | b );
	}
	
	// Compact integer serialization
	
	static public int readCompactInt(DataInputStream stream) throws IOException
	{
		final int a = (int)(stream.readByte() & 0xFF);
		// A first byte below 128 is the whole value. Otherwise its low 7 bits are the high bits of
		// a 15-bit value, e.g. 0x81 0x2C gives (1 << 8) | 0x2C = 300. Readable range is 0..32767.
		return (a < 128) ? a : (((a & 127) << 8) | (stream.readByte() & 0xFF));
	}
	
	static public int readLargeCompactInt(DataInputStream stream) throws IOException
	{
		final int a = (int)(stream.readShort() & 0xFFFF);
		// Same scheme as readCompactInt on 16-bit units: a short below 32768 is the value,
		// otherwise a second short adds 16 low bits, e.g. 0x8001 0x86A0 gives 100000. Range is
		// 0..0x7FFFFFFF.
		return (a < 32768) ? a : (((a & 32767) << 16) | (stream.readShort() & 0xFFFF));
	}
	
	static public String readString(DataInputStream stream) throws IOException
	{
		// The length is one unsigned byte, 0..255, as written by writeString; bytes are decoded
		// with the platform default charset.
		final int nLen = (stream.readByte() & 0xFF);
		if (nLen == 0)
			return new String();
		
		final byte []nameBytes = new byte[nLen];
		stream.readFully(nameBytes);
		return new String(nameBytes);
	}
	
	static public String readStringWithBuffer(DataInputStream stream, byte []buff) throws IOException
	{
		final int nLen = (stream.readByte() & 0xFF);
		if (nLen == 0)
			return new String();

		// buff must hold at least nLen bytes, up to 255. It is reused across calls so no array is
		// allocated per string.
		stream.readFully(buff, 0, nLen);
		return new String(buff, 0, nLen);
	}
	
	static public String readLongString(DataInputStream stream) throws IOException
	{
		final int a = (int)(stream.readByte() & 0xFF);
		if (a == 0)
			return new String();

		// The length uses the readCompactInt encoding, so up to 32767 bytes; the second length
		// byte is read only when the first has its high bit set.
		final byte[] nameBytes = new byte[a < 128 ? a : (((a & 127) << 8) | (stream.readByte() & 0xFF))];
		stream.readFully(nameBytes);
		
		return new String(nameBytes);
	}
	
	static public void writeCompactInt(DataOutputStream stream, int nVal) throws IOException
	{
		// Only 0..32767 round-trips through readCompactInt; 300 is written as 0x81 0x2C. Negative
		// values take this branch and keep only their low byte.
		if (nVal < 128) {
			stream.writeByte(nVal);
		}
		else {
			stream.writeByte((nVal >>> 8) & 127 | 128);
			stream.writeByte(nVal & 0xFF);
		}
	}

	static public void writeLargeCompactInt(DataOutputStream stream, int nVal) throws IOException
	{
		// Only 0..0x7FFFFFFF round-trips through readLargeCompactInt; 100000 is written as the
		// shorts 0x8001 and 0x86A0.
		if (nVal < 32768) {
			stream.writeShort(nVal);
		}
		else {
			stream.writeShort((nVal >>> 16) & 32767 | 32768);
			stream.writeShort(nVal & 0xFFFF);
		}
	}

	static public boolean isEmptyString(String s)
	{
		return null == s || 0 == s.length();
	}

	static public boolean equalsOrBothEmpty(String s1, String s2)
	{
		boolean bEmpty1 = isEmptyString(s1);
		boolean bEmpty2 = isEmptyString(s2);
		
		if (bEmpty1 != bEmpty2) {
			return false;
		}
		
		// Null and "" count as equal to each other; otherwise this is ordinary String.equals.
		return bEmpty1 || s1.equals(s2);
	}
	
	static public void writeString(DataOutputStream stream, String s) throws IOException
	{
		if (isEmptyString(s)) {
			// A null string is written as length 0, so readString returns "" for it, not null.
			stream.writeByte(0);
		}
		else {
			byte[] nameBytes = s.getBytes();
			// Only the first 255 encoded bytes are written, to fit the one-byte length that
			// readString expects.
			int nLen = Math.min(nameBytes.length, 255);
			stream.writeByte(nLen);
			stream.write(nameBytes, 0, nLen);
		}
	}
	
	public static boolean zipDirectory(File dirToZip, FileOutputStream stream)
	{
	    byte[] buffer = new byte[8192];
	    
	    try {
	        // Closing zipStream writes the zip directory and also closes the caller's stream
	        // through the BufferedOutputStream.
	        ZipOutputStream zipStream = new ZipOutputStream( new BufferedOutputStream( stream ) );
	        // The prefix is the length of the root path. zipFiles cuts it plus one separator from
	        // each file path, e.g. root /a/b and file /a/b/c/d.txt give entry c/d.txt.
	        zipFiles(zipStream, dirToZip, dirToZip.getPath().length(), buffer);
	        zipStream.close(); // basically, you are finishing with the outer shell here
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        // Any I/O error is printed and reported as false; the partly written output is left as
	        // it is.
	        return false;
	    }
	    
	    return true;
	}

	private static void zipFiles(ZipOutputStream zipStream,
	        File fileToZip, int prefix, byte buffer[]) throws IOException 
	{
	    // Only regular files become entries, so empty directories are not stored. Subdirectories
	    // recurse with the same prefix, so every name stays relative to the root.
	    File files[] = fileToZip.listFiles();
	    for (File file : files)
	    {
	        if (file.isDirectory()) 
	        {
	            zipFiles(zipStream, file, prefix, buffer);
	            continue;
	        }

	        String path = file.getPath();
	        String relPath = path.substring(prefix + 1);

	        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path) );
	        try {
	        ZipEntry curEntry = new ZipEntry(relPath);
	        // The entry keeps the file's modification time.
	        curEntry.setTime(file.lastModified());
	        
	        zipStream.putNextEntry(curEntry);
	        int count;
	        while ((count = bis.read(buffer)) != -1)
	        {
	            zipStream.write(buffer, 0, count);
	        }
	        }
	        finally {
	        // close the stream as usual (opposite order of creation)
	        bis.close();
	        }
	        // The entry is closed after the input file is closed. If reading fails, the exception
	        // propagates with the entry still open.
	        zipStream.closeEntry();
	    }
	}
	
	public static boolean unzipTo(File destDir, InputStream inStream)
	{
	    boolean bSuccess = false;
	    try {
	        destDir.mkdirs(); // in case dest dir doesn't exist
	        // The canonical root is compared with each entry's canonical target below to keep all
	        // output inside destDir.
	        String path = destDir.getCanonicalPath();

	        ZipInputStream zInputStream = new ZipInputStream( new BufferedInputStream(inStream) );
	        ZipEntry curEntry = null;
	        final int size = 8192;
	        byte[] buffer = new byte[size];

	        while((curEntry = zInputStream.getNextEntry()) != null) {
	            // Directory entries are skipped; the parent directories of each file are created
	            // when the file is written.
	            if(!curEntry.isDirectory()) 
	            {
	                File outFile = new File(destDir, curEntry.getName());
	                String sFilePath = outFile.getCanonicalPath();
	                // Adding File.separator makes a sibling such as /out2 fail the prefix test for
	                // root /out. Files extracted before a rejected entry remain.
	                if (!sFilePath.startsWith(path + File.separator)) {
	                    return false; /* ZIP entry is outside of destination dir: some zip entry names may contain .. 
	                    						which can escape from destDir */
	                }
	                
	                final File dirs = outFile.getParentFile();
	                dirs.mkdirs();

	                // An existing file at the target path is overwritten.
	                FileOutputStream outstream = new FileOutputStream(outFile);
	                try {
		                int iRead;
		                while ((iRead = zInputStream.read(buffer)) != -1)
		                    outstream.write(buffer, 0, iRead);
	                }
	                finally {
		                outstream.close();
	                }
	            }
	            zInputStream.closeEntry();
	        }
	        zInputStream.close();
	        // Success is set only after every entry has been read; an exception leaves it false.
	        bSuccess = true;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally {
	    	// The caller's stream is closed on every path, including the early return for a
	    	// rejected entry.
	    	try { inStream.close(); } catch (Exception e) {}
	    }
	    
	    return bSuccess;
	}

	public static byte[] readAllBytes(InputStream stream) {
	    final ByteArrayOutputStream out = new ByteArrayOutputStream();

	    // copyStream closes the input stream, so the caller must not use it afterwards.
	    copyStream(stream, out);

	    return out.toByteArray();
	}

	public static Object[] concatArrays(Object[] array1, Object[] array2) {
	    // Arrays.copyOf keeps the runtime type of array1, so copying elements of array2 that are
	    // not of that type throws ArrayStoreException.
	    Object []c = Arrays.copyOf(array1, array1.length + array2.length);
	    System.arraycopy(array2, 0, c, array1.length, array2.length);
	    
	    return c;
	}
	
	/**
	 * Reads 16- and 32-bit values with the least significant byte first, instead of the big-endian
	 * order used by DataInputStream.
	 */
	public static class LittleEndianInputStream extends FilterInputStream 
	{

		public LittleEndianInputStream(InputStream _in) {
			super(_in);
		}

		public final void readFully(byte b[], int off, int len) throws IOException {
			if (len < 0)
				throw new IndexOutOfBoundsException();
			int n = 0;
			// A single read may return fewer bytes than asked, so the loop repeats until len bytes
			// arrive or end of stream throws EOFException.
			while (n < len) {
				int count = in.read(b, off + n, len - n);
				if (count < 0)
					throw new EOFException();
				n += count;
			}
		} 

		public int readInt() throws IOException {
			// Shares the scratch buffer with readShort, so one instance must not be read from two
			// threads at once.
			readFully(buffer,0,4);
			return Util.readIntLE(buffer, 0);
		} 

		public short readShort() throws IOException {
			readFully(buffer,0, 2);
			return Util.readShortLE(buffer, 0);
		} 

		/**
		 * Scratch space for the fixed-size reads; readInt uses at most 4 of its bytes.
		 */
		private byte[] buffer = new byte[8];
	}
	
	static public float clampFloat(float f, float fMin, float fMax)
	{
		// A NaN f fails both comparisons and is returned unchanged.
		if (f < fMin)
			return fMin;

		if (f > fMax)
			return fMax;

		return f;
	}
	
	static public int clampInt(int v, int vmin, int vmax)
	{
		return v < vmin ? vmin : v > vmax ? vmax : v;
	}
	
	static public long clampLong(long v, long vmin, long vmax)
	{
		return v < vmin ? vmin : v > vmax ? vmax : v;
	}
	
	static public float square(float f) 
	{
		return f * f;
	}
	
	/**
	 * Holds a flat array of (weight, value) pairs and returns a value with probability weight /
	 * totalWeight.
	 */
	public static class WeightedPairs
	{
		public WeightedPairs(int... prbPairs)
		{
			// The array is stored as given, without a copy; it is laid out as weight at even
			// indexes and value at the following odd index.
			pairs = prbPairs;
			int nWeight, i = 0, nLimit = pairs.length;
			
			if ((nLimit & 1) != 0) {
				// odd number of elements
				throw new RuntimeException("PrbPairs: odd size");				
			}
			
			while (i < nLimit) {
				nWeight = pairs[i];
				if (nWeight <= 0)
					throw new RuntimeException("PrbPairs: bad prbW");
				i += 2;
				totalWeight += nWeight;
			}
		}
		
		public int pickWeighted(LcgRandom rnd)
		{
			if (pairs.length == 2)
				return pairs[1]; // use the first

			// Draws 0..totalWeight-1 and maps it to the pair whose weight range holds it.
			int nRandom = rnd.nextInt(totalWeight);
			return pairs[findWeightedValue(nRandom)];
		}
		
		// Index of the value whose weight range contains nVal; the last pair takes the rest
		private int findWeightedValue(int nVal)
		{
			// Example pairs (3,10, 1,20) with total 4: draws 0..2 return index 1, so value 10;
			// draw 3 becomes 0 after subtracting 3, the loop ends at i = 2, and index 3, value 20,
			// is returned.
			int nLimit = pairs.length - 2, i = 0;
			
			while (i < nLimit)
			{
				final int nWeight = pairs[i];
				if (nVal < nWeight)
					return i + 1;
			
				nVal -= nWeight;
				
				i += 2;
			}
			
			return i + 1;
		}
		
		private int [] pairs;
		private int totalWeight;
	}
	
	public static class LcgRandom
	{
		/**
		 * Seed 1 by default, so two generators built without a seed produce the same sequence.
		 */
		private int seed = 1;

		public LcgRandom()
		{
			
		}
		
		public LcgRandom(int initSeed)
		{
			setSeed(initSeed);
		}
		
		public int getSeed() { return seed; }
		
		public void setSeed(int seed) { this.seed = seed; }

		public int nextInt(int nTickRange)
		{
			// Simple Linear Congruential Generator
			int r = seed * 69069 + 1;
			seed = r;
			
			// Scales the low 15 bits into 0..nTickRange-1, e.g. low bits 16384 with range 10 give
			// 163840 >>> 15 = 5. The product stays within int range for ranges up to 65536.
			return (((r & 0x7FFF) * nTickRange) >>> 15);
		}
		
		/**
		 * Advances the state exactly as nextInt does but returns the raw 32-bit state.
		 */
		public int advance()
		{
			final int r = seed * 69069 + 1;
			seed = r;
			return r;
		}
		
		// [min,max]
		public int nextIntInRange(int nMin, int nMax)
		{
			// An empty or one-value range returns nMin without advancing the seed.
			if (nMin >= nMax)
				return nMin;
			
			// Both ends are inclusive, e.g. 3..5 calls nextInt(3) and yields 3, 4 or 5.
			return nMin + nextInt(nMax - nMin + 1);
		}

		public int nextByte()
		{
			// Simple Linear Congruential Generator
			int r = seed * 69069 + 1;
			seed = r;
			
			// Takes bits 7..14 of the new state as a value in 0..255.
			return ((r >>> 7) & 0xFF);
		}

	}
	
	public static class Rect2
	{
		public Rect2(int x1, int y1, int x2, int y2)
		{
			left = x1;
			top = y1;
			right = x2;
			bottom = y2;
		}
		
	    /**
	     * When l2t2r2b is set, the y arguments become left and right and the x arguments become
	     * top and bottom.
	     */
	    public Rect2(int x1, int y1, int x2, int y2, boolean l2t2r2b)
		{
	    	if (l2t2r2b) {
				left = y1;
				top = x1;
				right = y2;
				bottom = x2;
	    	}
	    	else {    		
				left = x1;
				top = y1;
				right = x2;
				bottom = y2;
	    	}
		}

	    public int left, top, right, bottom;
	}
	
	public static class Point
	{
		public int x, y;
		
		public Point()
		{
			x = y = 0;
		}
		
		public Point(int x_, int y_)
		{
			x = x_;
			y = y_;
		}
		
		public Point(Point org)
		{
			x = org.x;
			y = org.y;
		}
		
		public int packedKey()
		{
			// Packs y into the high half and x into the low half, e.g. (3, 2) gives 0x20003.
			// Distinct points get distinct keys only when x is in 0..65535, since a negative x
			// sets the high bits.
			return (y << 16) | x;
		}
		
		public void set(int x_, int y_)
		{
			x = x_;
			y = y_;
		}
		
		public void copyFrom(Point org)
		{
			x = org.x;
			y = org.y;
		}
		
		public boolean isSameAs(Point pt)
		{
			if (pt == null)
				return false;
			
			return (x  == pt.x && y == pt.y);
		}
		
		public void step(int direction)
		{
			// Dir = 0,1,2,3      : l,r,u,d
			switch (direction) {
			// Directions 0..3 move left, right, up and down, with y growing downward; any other
			// value leaves the point unchanged.
			case 0: x--; break;
			case 1: x++; break;
			case 2: y--; break;
			case 3: y++; break;
			}
		}
		
		public void stepBack(int direction)
		{
			// Dir = 0,1,2,3      : r,l,d,u
			switch (direction) {
			// Undoes step for the same direction value.
			case 0: x++; break;
			case 1: x--; break;
			case 2: y++; break;
			case 3: y--; break;
			}
		}

		public void setDirection(int direction)
		{
			// Dir = 0,1,2,3      : l,r,u,d
			switch (direction) {
			// Turns the point into the unit offset for a direction; unitDirectionIndex maps it
			// back.
			case 0: x = -1; y = 0; break;
			case 1: x = 1; y = 0; break;
			case 2: x = 0; y = -1; break;
			case 3: x = 0; y = 1; break;
			}
		}

		public static int unitDirectionIndex(int dx, int dy)
		{
			if (dy == 0) {
				if (dx == -1) return 0;
				if (dx == 1) return 1;
					
			} else if (dx == 0) {
				if (dy == -1) return 2;
				if (dy == 1) return 3;
			}
				
			// Diagonal, zero and longer offsets get -1.
			return -1;
		}

		// Dominant direction of an offset: 0/1 for dy == 0 by the sign of dx, else 2/3 by the sign of dy
		public static int quadrantOf(int dx, int dy)
		{
			// A (0, 0) offset gives 0, and diagonals are classed only by the sign of dy.
			return dy == 0 
				? (dx > 0 ? 1 : 0)
				: (dy < 0 ? 2 : 3);
		}
		
		public boolean isAdjacent(Point pt)
		{
			int nSum = Math.abs(x - pt.x) + Math.abs(y - pt.y);
			// The point itself counts as adjacent, with a sum of 0; diagonal neighbours have a sum
			// of 2 and do not.
			return nSum <= 1;
		}
		
		public int manhattanDistance(Point pt)
		{
			return Math.abs(pt.x - x) + Math.abs(pt.y - y);
		}
	}

	static public float lerp(float v0, float v1, float t)
	{
	    return v0 + t * (v1 - v0);
	}
	
	static public int scaleRgbByAlpha(int iColor, int iVal) {
		
		// The result is always opaque; the RGB channels are scaled toward black by iVal / 255.
		iColor |= 0xFF000000;
		if (iVal != 255) 
		{
			final int r = ((iColor >> 16) & 0xFF) * iVal / 255;
			final int g = ((iColor >> 8) & 0xFF) * iVal / 255;
			final int b = (iColor & 0xFF) * iVal / 255;
			return (r << 16) | (g << 8) | b | 0xFF000000;
		}
		
		return iColor;
	}
	
	static public int scaleAlpha(int iColor, int iVal) {
		
		// Only the alpha byte is scaled, e.g. alpha 200 at iVal 128 becomes 100; the RGB bits are
		// kept.
		final int a = (((iColor >> 24) & 0xFF) * iVal / 255) & 0xFF;
		
		return (a << 24) | (iColor & 0xFFFFFF); 
	}
	
	static public int screenBlend(int iColor, int iVal) {
		
		if (iVal != 255)
		{
			// Scales the distance from white instead of the value, e.g. red 55 at iVal 128 becomes
			// 255 - 200 * 128 / 255 = 155; iVal 0 gives white.
			final int r = 255 - ((255 - ((iColor >> 16) & 0xFF)) * iVal / 255);
			final int g = 255 - ((255 - ((iColor >> 8) & 0xFF)) * iVal / 255);
			final int b = 255 - ((255 - (iColor & 0xFF)) * iVal / 255);
			return (r << 16) | (g << 8) | b | 0xFF000000;
		}
		
		return iColor | 0xFF000000;
	}
	
	static public int lerpColor(int iColor0, int iColor1, float t)
	{
		// t is clamped, and the end colors are returned exactly, not rebuilt from channels.
		if (t <= 0)
			return iColor0;
		if (t >= 1)
			return iColor1;

		float omt = 1.0f - t;
		
		// >>> keeps the alpha byte non-negative; each channel is truncated toward zero by the int
		// cast.
		final int a = (int)(((iColor0 >>> 24) & 0xFF) * omt + ((iColor1 >>> 24) & 0xFF) * t);
		final int r = (int)(((iColor0 >>> 16) & 0xFF) * omt + ((iColor1 >>> 16) & 0xFF) * t);
		final int g = (int)(((iColor0 >>> 8) & 0xFF) * omt + ((iColor1 >>> 8) & 0xFF) * t);
		final int b = (int)((iColor0 & 0xFF) * omt + (iColor1 & 0xFF) * t);
		
		return  (a << 24) | (r << 16) | (g << 8) | b;
	}

	static public int mixHash(int hash)
	{
		int mm = 0x5bd1e995;

        // Repeated multiply and xor-shift steps spread each input bit over many output bits. >> is
        // arithmetic, so sign bits are shifted in.
        hash *= mm;
        hash = (hash ^ (hash >> 24)) * mm ^ 0x7babd91d;
        hash = (hash ^ (hash >> 13)) * mm;
        hash = hash ^ (hash >> 15);

        return hash;
	}

	// ---- the names the app's callers use for the helpers above ------------------------------------------------------
	public static int nextPowerOfTwo(int iVal) { return getNextPowerOfTwo(iVal); }
	/**
	 * These methods forward unchanged; callers may use either name.
	 */
	public static int mulColor(int iCol1, int iCol2) { return multiplyColors(iCol1, iCol2); }
	public static boolean isEmpty(String s) { return isEmptyString(s); }
	/**
	 * isBlank is the same test as isEmpty, so a string of spaces does not count as blank.
	 */
	public static boolean isBlank(String s) { return isEmptyString(s); }
	public static boolean isEqual(String s1, String s2) { return equalsOrBothEmpty(s1, s2); }
	public static boolean equal(String s1, String s2) { return equalsOrBothEmpty(s1, s2); }
	public static boolean sameText(String s1, String s2) { return equalsOrBothEmpty(s1, s2); }
	public static boolean strEquals(String s1, String s2) { return equalsOrBothEmpty(s1, s2); }
	public static void copy(InputStream in, OutputStream out) { copyStream(in, out); }
	public static float clamp(float f, float fMin, float fMax) { return clampFloat(f, fMin, fMax); }
	public static int clamp(int v, int vmin, int vmax) { return clampInt(v, vmin, vmax); }
	/**
	 * The char overload compares chars directly instead of going through the int helpers.
	 */
	public static boolean isAnyOf(char c, char c1, char c2) { return c == c1 || c == c2; }
	public static boolean isAnyOf(int v, int v1, int v2) { return isOneOf2(v, v1, v2); }
	public static boolean isAnyOf(int v, int v1, int v2, int v3, int v4, int v5) { return isOneOf5(v, v1, v2, v3, v4, v5); }
	public static boolean isAnyOf(int v, int v1, int v2, int v3, int v4, int v5, int v6) { return isOneOf6(v, v1, v2, v3, v4, v5, v6); }
	public static boolean isAnyOf3(int v, int v1, int v2, int v3) { return isOneOf3(v, v1, v2, v3); }
	public static boolean isAnyOf5(int v, int v1, int v2, int v3, int v4, int v5) { return isOneOf5(v, v1, v2, v3, v4, v5); }
	public static boolean isEither(int v, int v1, int v2) { return isOneOf2(v, v1, v2); }
	public static boolean oneOf2(int v, int v1, int v2) { return isOneOf2(v, v1, v2); }
	public static boolean equalsAny2(int v, int v1, int v2) { return isOneOf2(v, v1, v2); }
	public static boolean isOneOf(int v, int v1, int v2) { return isOneOf2(v, v1, v2); }
	public static boolean isOneOf(int v, int v1, int v2, int v3) { return isOneOf3(v, v1, v2, v3); }
	public static boolean oneOf3(int v, int v1, int v2, int v3) { return isOneOf3(v, v1, v2, v3); }
	public static boolean isOneOfThree(int v, int v1, int v2, int v3) { return isOneOf3(v, v1, v2, v3); }
	public static boolean equalsAny3(int v, int v1, int v2, int v3) { return isOneOf3(v, v1, v2, v3); }
	public static boolean isOneOf(int v, int v1, int v2, int v3, int v4) { return isOneOf4(v, v1, v2, v3, v4); }
	public static boolean oneOf5(int v, int v1, int v2, int v3, int v4, int v5) { return isOneOf5(v, v1, v2, v3, v4, v5); }
	public static boolean isOneOf(int v, int v1, int v2, int v3, int v4, int v5, int v6, int v7) { return isOneOf7(v, v1, v2, v3, v4, v5, v6, v7); }
	public static boolean isOneOf(int v, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8) { return isOneOf8(v, v1, v2, v3, v4, v5, v6, v7, v8); }
	/** min <= v <= max */
	public static boolean inRange(int v, int min, int max) { return v >= min && v <= max; }
	/** the color with the given alpha */
	public static int applyAlpha(int iColor, int iAlpha) { return (iAlpha << 24) | (iColor & 0xFFFFFF); }
	/** the opaque gray of the given level 0..255 */
	public static int grayColor(int level) { return 0xFF000000 | replicateByte(level & 0xFF) & 0xFFFFFF; }
	/** iCol1 at f = 0, iCol2 at f = 1, per channel */
	public static int blendColors(int iCol1, int iCol2, float f) {
		// Interpolates all four bytes, alpha included, e.g. 100 to 200 at f = 0.25 gives 125. f is
		// not clamped; & 0xFF keeps each result inside its own byte.
		int res = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int c1 = (iCol1 >>> shift) & 0xFF, c2 = (iCol2 >>> shift) & 0xFF;
			res |= ((int) (c1 + (c2 - c1) * f) & 0xFF) << shift;
		}
		return res;
	}
	/** x * x: 1 at both ends of -1..1, 0 in the middle (a jump arc) */
	public static float curve(float x) { return x * x; }
	/** 0 at 0, 1 at 1, flat at both ends */
	public static float smoothStep(float x) { return x * x * (3f - 2f * x); }

	/** LcgRandom under the names of the generators that use it */
	public static class Rand extends LcgRandom {
		/**
		 * Rand adds only other names for LcgRandom methods, so its sequence matches an LcgRandom
		 * given the same seed.
		 */
		public Rand() { }
		public Rand(int initSeed) { super(initSeed); }
		public int next(int nTickRange) { return nextInt(nTickRange); }
		public int nextRange(int nMin, int nMax) { return nextIntInRange(nMin, nMax); }
		public int nextInRange(int nMin, int nMax) { return nextIntInRange(nMin, nMax); }
		public int range(int nMin, int nMax) { return nextIntInRange(nMin, nMax); }
		public int between(int nMin, int nMax) { return nextIntInRange(nMin, nMax); }
		public int nextSeed() { return advance(); }
	}
	public static class Random2 extends Rand {
		/**
		 * Random2, Rnd and Rng add nothing to Rand beyond their constructors.
		 */
		public Random2() { }
		public Random2(int initSeed) { super(initSeed); }
	}
	public static class Rnd extends Rand {
		public Rnd() { }
		public Rnd(int initSeed) { super(initSeed); }
	}
	public static class Rng extends Rand {
		public Rng() { }
		public Rng(int initSeed) { super(initSeed); }
	}
	/** WeightedPairs under the names of the tables that use it */
	public static class WeightedPicker extends WeightedPairs {
		/**
		 * WeightedPicker and WeightedTable only pass their pairs to WeightedPairs and behave
		 * exactly like it.
		 */
		public WeightedPicker(int... prbPairs) { super(prbPairs); }
	}
	public static class WeightedTable extends WeightedPairs {
		public WeightedTable(int... prbPairs) { super(prbPairs); }
	}
}
