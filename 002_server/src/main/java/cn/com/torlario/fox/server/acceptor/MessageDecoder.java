/*
 * Splits the incoming byte stream into frames, each a 4-byte length followed by that many bytes,
 * and emits each body as a byte array.
 */
package cn.com.torlario.fox.server.acceptor;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MessageDecoder extends CumulativeProtocolDecoder {
    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // This holds only once the prefix and the whole body are buffered. False makes the decoder
        // wait for more bytes, while true makes it decode again from the leftover data.
        if (in.prefixedDataAvailable(4)) {
            int size = in.getInt();
            byte[] message = new byte[size];
            in.get(message);
            out.write(message);
            return true;
        }
        return false;
    }
}
