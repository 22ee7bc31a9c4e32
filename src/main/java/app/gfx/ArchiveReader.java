/*
 * Reads a single-file archive. open parses a fixed header and an index block into a map from
 * normalized entry name to file offset, and readEntry later seeks to one of those offsets and
 * decodes that block into a byte array. Every block goes through BlockReader, which checks its
 * header, undoes the XOR scramble with the key, verifies the checksum and, when flagged, hands the
 * payload to Decompressor. The key must be set before open, because the index block itself is read
 * with it. Checked I/O errors leave the public methods unchecked through sneakyThrow.
 */
package app.gfx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;

public class ArchiveReader {	
	private File file;
	/** entry name (lower case, '/') to block offset; null until a file is opened */
	public HashMap names;
	/**
	 * Shared by open and every readEntry call, so a later setKey changes how all following blocks
	 * are unscrambled.
	 */
	private BlockReader blockReader = new BlockReader();

	/**
	 * Holds one compressed payload: the first packedSize bytes of data are the stream of literals
	 * and match tokens, and the bytes from startOffset on are 32-bit little-endian words of
	 * control bits.
	 */
	private static class Decompressor {
		int position;
		int bitMask;
		int bitBuffer;

		byte[] data;
		int startOffset;
		int unpackedSize;
		int packedSize;

		/**
		 * The sum is checked in long against the bytes left in the file, so negative or oversized
		 * sizes are rejected before the array is allocated.
		 */
		void read(RandomAccessFile reader, byte[] aux) throws IOException {			
			clear();
			packedSize = readIntFromFile(reader, aux);
			unpackedSize = readIntFromFile(reader, aux);
			if(packedSize < 0 || unpackedSize < 0 || (long)packedSize + unpackedSize > reader.length() - reader.getFilePointer())
				throw new IOException("invalid packed sizes: " + packedSize + ", " + unpackedSize);
			data = new byte[packedSize+unpackedSize];
			startOffset = packedSize;			
			reader.readFully(data, 0, packedSize+unpackedSize);			
		}
		private void clear(){
			data = null;
		}
		
		/**
		 * Returns the masked bit as a zero or nonzero int, not as 0 or 1. A new word is loaded
		 * whenever the mask has shifted out, and bits are taken from highest to lowest; for bit 31
		 * the result is negative, so callers only compare it with zero.
		 */
		int readBit() {
			if(bitMask == 0) {
				int i = position; 
				bitBuffer = (data[i + 0]&0xff) | ((data[i +1]&0xff) << 8)|((data[i +2]&0xff) << 16)|((data[i +3]&0xff) << 24);
				position += 4;
				bitMask = 0x80000000;
			}
			int out = bitBuffer & bitMask;			
			bitMask >>>=1;
			return out;			
		}

		/**
		 * Rebuilds size bytes into out from two cursors: enc walks the token stream and position
		 * walks the control words. A 0 bit copies one literal. Bits 1,0 read a two-byte token with
		 * a 12-bit distance and a 4-bit count. Bits 1,1,0 read one byte with a 4-bit distance and
		 * a 4-bit count. Bits 1,1,1 read one byte with a 7-bit distance and a 1-bit count. Every
		 * count gets 2 added, and a match starts distance+1 bytes back.
		 */
		boolean decompress(byte[] out, int size) {
			if(data == null)
				return false;
			bitBuffer = 0;
			bitMask = 0;
			byte[] compressed = this.data;
			int dec = 0;
			position = startOffset;
			int enc = 0;	

			while(dec < size) {
				int count, offset;				
				if((readBit()) == 0) {					
					out[dec++] = compressed[enc++];
					continue;
				}
				if((readBit()) == 0) {
					int lo = compressed[enc++]&0xff;
					int hi = compressed[enc++]&0xff;
					offset = (lo | (hi << 8))>>4;					
					count = ((lo | (hi << 8))&0xf)+2;
					// For token bytes 0x35, 0x01 the value is 0x135, so the distance is 0x13 = 19
					// and the count is 5+2 = 7; the copy takes 7 bytes starting 20 bytes before
					// dec.
					offset = dec - offset - 1;
				} else {
					if((readBit()) == 0) {
						int token = compressed[enc++]&0xff;
						count = (token&0xf)+2;
						offset = dec -(token>>4)-1;
					} else {
						int token = compressed[enc++]&0xff;
						count = (token&0x1)+2;
						offset = dec -(token>>1)-1;
					}
				}
				// A match that starts before the output or runs past size makes the call return
				// false instead of writing out of range.
				if(offset < 0 || count > size - dec)
					return false;
				// Copies byte by byte, so an overlapping match repeats recent output; with
				// distance 0 the previous byte is repeated count times.
				while(count != 0) {					
					out[dec++] = out[offset++];
					count--;
				}
			}			
			return true;
		}
	}

	private static class BlockReader {
		private int key;		
		BlockReader(){			
		}
		void setKey(int key){
			this.key = key;
		}
		/**
		 * A block starts with three little-endian ints: id, output size and checksum. The low 16
		 * bits of id must equal a fixed value, bit 31 selects the compressed path, and bit 30
		 * requires unscrambling plus a checksum match. A size of zero returns an empty array
		 * without reading any further.
		 */
		byte[] readBlock(RandomAccessFile reader, byte[] aux) {		
			try {
				try {
					int packedSize;
					int id;
					id = readIntFromFile(reader, aux);
					packedSize = readIntFromFile(reader, aux);
					int blockCrc = readIntFromFile(reader, aux);				
					if((id&0xffff) != 0x27de)
						throw new IOException("dl block id error: " + id); 
					// Output is limited to 4 MiB, which is 4,194,304 bytes.
					if((packedSize < 0) || (packedSize > (1024*1024*4)))
						throw new IOException("invalid unpack size :" + packedSize);
					byte[] data = new byte[packedSize];
					if(packedSize != 0) {
						if((id & 0x80000000) != 0) {
							Decompressor unpacker = new Decompressor();
							unpacker.read(reader, aux);						
							if((id & 0x40000000) != 0) {
								// Only the first packedSize bytes, the literal and token stream,
								// are unscrambled and checked; the control words are used exactly
								// as read.
								if(ArchiveReader.unscramble(unpacker.data, unpacker.packedSize, key) != blockCrc)
									throw new IOException("crc error");
							}
							if(!unpacker.decompress(data, packedSize))
								throw new IOException("unpack error");						
						} else {
							reader.readFully(data, 0, packedSize);
							if((id & 0x40000000) != 0) {
								if(ArchiveReader.unscramble(data, packedSize, key) != blockCrc)
									throw new IOException("crc error");
							}						
						}					
					}
					return data;				
				} catch(IOException io) {
					// IOExceptions pass through unchanged, while any other exception is wrapped as
					// an IOException carrying its text.
					throw io;				
				} catch(Exception e) {
					throw new IOException("unpack exception: " + e.toString());
				}
			} catch(Throwable t) {
				throw sneakyThrow(t);
			}
		}		
	}		

	/**
	 * setKey must run before open, because open decodes the index block with that key.
	 */
	public ArchiveReader(File file, int key) {
		setKey(key);
		open(file);
	}

	/**
	 * XORs buf in place with a key stream and returns a checksum of the original bytes. For each
	 * whole 4-byte little-endian word the key becomes (key + 0x11111111) * 13, with int overflow,
	 * and the word is XORed with it. The 0 to 3 trailing bytes use the low byte of the last key,
	 * which shifts right 8 bits per byte; when len < 4 the key is never advanced. The checksum
	 * XORs the plain words, plus the trailing bytes placed at bit offsets 0, 8 and 16.
	 */
	public static int scramble(byte[] buf, int len, int key) {
		int h = 0;
		int i = 0;
		int move;
		for(move = len-(len&0x3); i < move; i+=4) {
			key = (key + 0x11111111)*0xd;
			int v = (buf[i]&0xff) | ((buf[i+1]&0xff) << 8)|((buf[i+2]&0xff) << 16)|((buf[i+3]&0xff) << 24);
			h ^= v;
			v ^= key;
			buf[i] = (byte)((v) & 0xff);
			buf[i+1] = (byte)((v >>> 8) & 0xff);
			buf[i+2] = (byte)((v >>> 16) & 0xff);
			buf[i+3] = (byte)((v >>> 24) & 0xff);			
		}
		move=0;
		while(i < len) {
			int v = buf[i];
			h ^= (v&0xff)<<(move*8);
			buf[i] = (byte)((key&0xff)^(v&0xff));
			key>>>=8;
			i++;
			move++;
		}
		return h;		
	}
	/**
	 * Undoes scramble for the same key and len, since the key sequence is identical. The checksum
	 * is taken over the restored bytes, so it equals what scramble returned; BlockReader compares
	 * it with the checksum in the block header.
	 */
	public static int unscramble(byte[] buf, int len, int key) {
		int h = 0;
		int i = 0;
		int move;
		for(move = len-(len&0x3); i < move; i+=4) {
			key = (key + 0x11111111)*0xd;
			int v = (buf[i]&0xff) | ((buf[i+1]&0xff) << 8)|((buf[i+2]&0xff) << 16)|((buf[i+3]&0xff) << 24);
			v ^= key;
			h ^= v;
			buf[i] = (byte)((v) & 0xff);
			buf[i+1] = (byte)((v >>> 8) & 0xff);
			buf[i+2] = (byte)((v >>> 16) & 0xff);
			buf[i+3] = (byte)((v >>> 24) & 0xff);
		}
		move=0;
		while(i < len) {
			int v = ((buf[i]&0xff)^((key)&0xff))&0xff;
			buf[i] = (byte)v;			
			h ^= v<<(move*8);
			key >>>=8;
			i++;
			move++;
		}
		return h;		
	}

	/**
	 * Reads the first 4 bytes of buf little-endian, so buf needs at least 4 bytes. XORs them with
	 * (len + 0x11111111) * 13, then reverses the byte order of the result.
	 */
	public static int readKey(byte[] buf, int len) {
		int v;		 
		v = (buf[0]&0xff) | ((buf[1]&0xff) << 8)|((buf[2]&0xff) << 16)|((buf[3]&0xff) << 24);
		int key = (len + 0x11111111)*0xd;
		v = v ^ key;
		return (v << 24)|((v>>>24)|((v>>>8)&0xff00)|((v<<8)&0xff0000));		
	}

	private static int readIntFromStream(ByteArrayInputStream reader, byte[] tmp) {
		reader.read(tmp, 0, 4);
		return (tmp[0]&0xff) | ((tmp[1]&0xff) << 8)|((tmp[2]&0xff) << 16)|((tmp[3]&0xff) << 24);
	}
	/**
	 * Decodes four bytes little-endian through tmp, a caller-supplied buffer that is reused across
	 * reads.
	 */
	private static int readIntFromFile(RandomAccessFile reader, byte[] tmp) throws IOException {
		reader.readFully(tmp, 0, 4);
		return (tmp[0]&0xff) | ((tmp[1]&0xff) << 8)|((tmp[2]&0xff) << 16)|((tmp[3]&0xff) << 24);
	}

	/**
	 * The whole entry is read into memory before the stream is returned.
	 */
	public InputStream openStream(String path) throws FileNotFoundException {
		byte[] buf = readEntry(path);
		InputStream stream = new ByteArrayInputStream(buf);
		return stream;
	}
	/**
	 * Size of the archive file on disk, or 0 before a file has been set.
	 */
	public long length(){
		if(file == null)
			return 0;
		else
			return file.length();
	}
	/**
	 * Opens a fresh read-only handle on each call and closes it in finally. The path is only
	 * lower-cased with the US locale here, so callers must use '/' as the separator to match the
	 * names open stored. A missing name or an unopened reader throws an IOException, which is
	 * rethrown unchecked.
	 */
	public byte[] readEntry(String path) throws FileNotFoundException {
		try {
			if(names == null) 
				throw new IOException("uliba not opened: " + path); 
			Integer offset = (Integer)names.get(path.toLowerCase(Locale.US));
			if(offset == null)
				throw new IOException("file not found: " + path);
			RandomAccessFile reader = new RandomAccessFile(file, "r");

			try {
				reader.seek(offset);
				byte[] tmp = new byte[4];			
				return blockReader.readBlock(reader, tmp);			
			} finally {
				reader.close();
			}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}		
	public byte[] readBytes(String path) throws FileNotFoundException {
		return readEntry(path);
	}
	/**
	 * file and an empty names map are set before validation, so after a failed open lookups report
	 * "file not found" rather than "not opened". The header holds three little-endian ints: one
	 * that must equal 0x67de, then the entry count; the index block follows directly.
	 */
	public void open(File file) {		
		try {
			this.file = file;
			names = new HashMap();

			if(!file.isFile())
				throw new IOException("file not exist: " + file.getAbsolutePath());
			RandomAccessFile reader = new RandomAccessFile(file, "r");
			try {
				byte[] tmp = new byte[4];
				int key;
				key = readIntFromFile(reader, tmp);
				int filesCount = readIntFromFile(reader, tmp);
				// third header field is read but not used
				readIntFromFile(reader, tmp);
				if(key != 0x67de)
					throw new IOException("invalid format");

				// The index block is decoded with the key set earlier and then parsed from memory.
				ByteArrayInputStream stream = new ByteArrayInputStream(blockReader.readBlock(reader, tmp));			

				int i = 0;			
				while(i < filesCount) {
					int ch;				
					// Each byte becomes one char, so bytes above 127 map to the Latin-1 code
					// points with the same values.
					String path = new String();
					// entry names are zero-terminated, followed by the block offset
					do {
						ch = stream.read();
						if(ch < 0)
							throw new IOException("truncated index");
						if(ch != 0)
							path = path + (char)ch;
					} while(ch != 0);
					int offset = readIntFromStream(stream, tmp);
					// Names are stored with '/' separators in lower case; a name repeated in the
					// index keeps its last offset, because put overwrites.
					String key1 = path.replace('\\', '/').toLowerCase(Locale.US);
					names.put(key1, (Integer)offset);
					i++;			
				}

			} finally {
				reader.close();
			}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}	
	public void setKey(int key){
		blockReader.setKey(key);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


	/** Reads one block as the archive does, unscrambled with key (VariantHolder's archive). */
	public static byte[] readBlock(RandomAccessFile reader, byte[] aux, int key) {
		// Uses its own BlockReader, so the key of any ArchiveReader instance is left untouched.
		BlockReader blockReader = new BlockReader();
		blockReader.setKey(key);
		return blockReader.readBlock(reader, aux);
	}
}
