/*
 * Writes outgoing frames in the layout the decoder reads: a 4-byte length, then the payload bytes.
 */
package cn.com.torlario.fox.server.acceptor;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MessageEncoder implements ProtocolEncoder {

    @Override
    public void encode(IoSession ioSession, Object buf, ProtocolEncoderOutput out) throws Exception {
        // Only byte arrays can be sent, and any other message type fails this cast.
        byte[] content = (byte[]) buf;
        IoBuffer buffer = IoBuffer.allocate(content.length + 4, false);
        buffer.putInt(content.length);
        buffer.put(content);
        // The flip moves the position back to zero, so the whole frame is sent.
        buffer.flip();
        out.write(buffer);
    }

    /**
     * The encoder holds no per-session state, so there is nothing to release.
     */
    @Override
    public void dispose(IoSession ioSession) throws Exception {

    }
}
