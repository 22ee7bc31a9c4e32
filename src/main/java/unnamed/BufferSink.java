/*
 * Byte sink that is also a writable channel; each write method returns a sink, so calls can be
 * chained.
 */
package unnamed;

import java.nio.channels.WritableByteChannel;

public interface BufferSink extends ByteSink, WritableByteChannel {
    @Override
    void flush();

    BufferSink write(byte[] bArr);

    BufferSink writeByte(int i);

    BufferSink writeByteString(ByteString byteString);

    BufferSink writeDecimalLong(long j);

    BufferSink writeInt(int i);

    BufferSink writeShort(int i);

    BufferSink writeUtf8(String str);
}
