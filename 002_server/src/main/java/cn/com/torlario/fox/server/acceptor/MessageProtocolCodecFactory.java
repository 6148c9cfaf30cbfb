/*
 * Gives MINA one encoder and one decoder, both created with the factory. Every session that asks
 * receives the same two instances, so all sessions using this factory share them.
 */
package cn.com.torlario.fox.server.acceptor;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 消息编解码工厂：4字节长度前缀的帧.
 */
public class MessageProtocolCodecFactory implements ProtocolCodecFactory {
    private final MessageEncoder encoder = new MessageEncoder();
    private final MessageDecoder decoder = new MessageDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
