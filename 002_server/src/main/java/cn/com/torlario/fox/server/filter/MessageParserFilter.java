/*
 * Converts between raw byte arrays and Message objects as one filter in a dispatch chain. Incoming
 * bytes are parsed as a text header block and a body. The header block is a start line, then
 * "key:value" lines each ending in CRLF, closed by an empty CRLF line. The body is decoded by a
 * content parser picked from the "type" header. Outgoing Messages are encoded the reverse way,
 * gzip-compressing bodies larger than compressThreshold. init fills the parser map and the
 * threshold, so it must run before any message passes through; a failed decode is answered on the
 * same session with a 400 response.
 */
package cn.com.torlario.fox.server.filter;

import cn.com.torlario.fox.server.FilterChain;
import cn.com.torlario.fox.server.IMessageDispatchFilter;
import cn.com.torlario.fox.server.IMsgContentParser;
import cn.com.torlario.fox.server.Message;
import cn.com.torlario.fox.server.MessageDispatcher;
import cn.com.torlario.fox.server.Session;
import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.MessageType;
import cn.com.torlario.fox.server.constant.ProtocolConstants;
import cn.com.torlario.fox.server.parser.BinaryArrayParser;
import cn.com.torlario.fox.server.parser.StringUTF8Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class ： MessageParserFilter
 * 
 * @Description : 消息解析过滤
 * 
 */

public class MessageParserFilter implements IMessageDispatchFilter,
        ProtocolConstants {
    /**
     * 日志
     */
    private static Logger logger = LoggerFactory.getLogger(MessageParserFilter.class);

    /**
     * 回车键标志
     */
    private static final char CR_MARK = '\r';

    /**
     * 换行键字符
     */
    private static final char LF_MARK = '\n';

    /**
     * 空格字符
     */
    private static final char SPACE_MARK = ' ';

    /**
     * ：字符
     */
    private static final char COLON_MARK = ':';

    /**
     * 消息头编码
     */
    private static final String HEADER_CHARSET_NAME = "UTF-8";

    /**
     * 消息内容解析器
     */
    protected Map<String, IMsgContentParser> msgContentParserMap = new HashMap<String, IMsgContentParser>();

    /**
     * 需要压缩消息的阀值,等于-1时不压缩.默认1000
     */
    protected int compressThreshold = 1000;

    /**
     * 压缩
     * 
     * @param content
     * @param pos
     * @param len
     * @return
     * @throws IOException
     */
    private byte[] zip(byte[] content, int pos, int len) throws IOException {
        // The buffer is presized to the uncompressed length and grows if the gzip output turns out
        // larger.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(len);
        GZIPOutputStream zipOut = new GZIPOutputStream(byteOut);
        zipOut.write(content, pos, len);
        // close finishes the gzip stream and writes its trailer, so byteOut must only be read
        // after it.
        zipOut.close();
        return byteOut.toByteArray();
    }

    /**
     * 解压缩
     * 
     * @param content
     * @param pos
     * @param len
     * @return
     * @throws IOException
     */
    private byte[] unzip(byte[] content, int pos, int len) throws IOException {
        // Only the len body bytes starting at pos are fed to gzip, so the header bytes before them
        // are not part of the compressed stream.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(content,
                pos, len);
        GZIPInputStream zipIn = new GZIPInputStream(byteIn);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(len);

        // Reads in 1024-byte chunks until gzip reports end of stream; the result can be far larger
        // than the len compressed bytes.
        byte[] buff = new byte[1024];
        int length = 0;
        while ((length = zipIn.read(buff)) != -1) {
            byteOut.write(buff, 0, length);
        }

        zipIn.close();
        return byteOut.toByteArray();
    }

    /**
     * @Description: 编码
     * @param message
     * @return:          byte[]
     * @throws
     */
    public byte[] encodeMessage(Message message) throws Exception {
        // 根据报文内容获取解析器
        Map<String, String> headers = message.getHeaders();
        // The "type" header picks the parser; with no match, encoding stops before any bytes are
        // built.
        String contentType = headers.get(CONTENT_TYPE);
        IMsgContentParser parser = getMessageContentParser(contentType);
        if (parser == null) {
            throw new Exception("不支持消息内容类型[" + contentType+ "]");
        }

        // 编码数据内容
        byte[] content = parser.encode(message.getData(), contentType);
        // With the default threshold of 1000, a 1000-byte body is sent as is and a 1001-byte body
        // is compressed; -1 turns compression off for every size.
        if (compressThreshold != -1 && content.length > compressThreshold) {
            // 消息压缩
            content = zip(content, 0, content.length);
            // Decoding checks for exactly the value "zip" to decide whether to unzip the body.
            headers.put(CONTENT_ENCODING, "zip");
        } else {
            // The length header below is taken after this step, so it counts the bytes actually
            // written, which decoding uses to slice the body.
            headers.put(CONTENT_ENCODING, "none");
        }
        // 设置报文长度
        headers.put(CONTENT_LENGTH, String.valueOf(content.length));

        StringBuilder sb = new StringBuilder();
        // 设置开头字段
        String messageType = headers.remove(MESSAGE_TYPE);
        // msgType, and statusCode for responses, are removed from the headers map so they go only
        // into the start line and are not written again by the loop below.
        if (MessageType.Response.value().equals(messageType)) {
            // 响应消息：类型 状态码 版本号
            String statusCode = headers.remove(STATUS_CODE);
            // A 200 response starts with "response 200 3.0" followed by CRLF.
            sb.append(MessageType.Response.value()).append(SPACE_MARK)
                    .append(statusCode).append(SPACE_MARK).append(PROTOCOL_VERSION).append(CR_MARK)
                    .append(LF_MARK);
        } else {
            // request
            sb.append(MessageType.Request.value()).append(SPACE_MARK).append(PROTOCOL_VERSION)
                    .append(CR_MARK).append(LF_MARK);
            // Any non-response type, such as notify or trace, gets a request start line and
            // carries its real type as a msgType header, e.g. "request 3.0" CRLF then
            // "msgType:notify" CRLF.
            sb.append(MESSAGE_TYPE).append(COLON_MARK).append(messageType)
                    .append(CR_MARK).append(LF_MARK);
        }

        // 设置非必须消息头
        for (String key : headers.keySet()) {
            // Values are written as they are; decoding ends a value at its first CR, so a value
            // holding a CR would be cut short there.
            String value = headers.get(key);
            sb.append(key).append(COLON_MARK).append(value).append(CR_MARK)
                    .append(LF_MARK);
        }

        // 记录发送时间
        sb.append(DATE).append(COLON_MARK)
                .append(String.valueOf(System.currentTimeMillis()))
                .append(CR_MARK).append(LF_MARK);
        // 添加结束标志
        sb.append(CR_MARK).append(LF_MARK);

        // Header text is UTF-8 encoded, matching how decodeMessage turns header bytes back into
        // strings.
        byte[] headerByteArray = sb.toString()
                .getBytes(HEADER_CHARSET_NAME);

        // 拼接消息头和消息根
        byte[] res = new byte[headerByteArray.length + content.length];
        // 新建缓冲，合并消息头和结构头
        System.arraycopy(headerByteArray, 0, res, 0, headerByteArray.length);
        // The body follows the closing empty CRLF line directly, which is where decodeMessage
        // starts reading it.
        System.arraycopy(content, 0, res, headerByteArray.length,
                content.length);

        return res;
    }

    /**
     * @Description: 解码
     * @param content
     * @return:          Message
     * @throws
     */
    public Message decodeMessage(byte[] content) throws Exception {
        // Parsing walks one index forward: sIndex and eIndex bound each token, and index marks
        // where the next token starts.
        Message message = new Message();
        int sIndex = 0;// 起始索引
        int eIndex = 0;// 结束索引
        int index = 0;// 作用指针

        // 读取消息类型标记
        eIndex = gotoSpace(content, index);
        // The first token runs from offset 0 to the first space; with no space gotoSpace gives -1,
        // the negative length makes this constructor throw, and the decode fails.
        String messageType = new String(content, sIndex, eIndex - sIndex,
                HEADER_CHARSET_NAME);
        // Only "request" and "response" are valid start lines; every other message type travels
        // inside a request as a msgType header.
        if (MessageType.Request.value().equals(messageType)) {
            index = skipSpace(content, eIndex + 1);
        } else if (MessageType.Response.value().equals(messageType)) {
            index = skipSpace(content, eIndex + 1);
            // 添加状态码
            sIndex = index;
            // The status code runs up to the next space, so "response 200 3.0" yields "200".
            eIndex = gotoSpace(content, index + 1);
            String statusCode = new String(content, sIndex, eIndex - sIndex,
                    HEADER_CHARSET_NAME);
            message.setHeader(STATUS_CODE, statusCode);

            index = skipSpace(content, eIndex + 1);
        } else {
            throw new Exception("请求消息格式错误");
        }

        // 读取协议版本号
        sIndex = index;
        // The version runs up to the CR, and index then steps over the CRLF pair to the first
        // header line.
        eIndex = gotoCR(content, index + 1);
        index = eIndex + 2;
        String version = new String(content, sIndex, eIndex - sIndex,
                HEADER_CHARSET_NAME);
        message.setHeader(VERSION, version);

        // 设置消息类型
        message.setHeader(MESSAGE_TYPE, messageType);
        // Each pass reads one "key:value" CRLF line; spaces after the colon are skipped, but
        // spaces before it stay part of the key.
        while (index < content.length) {
            sIndex = index;
            eIndex = gotoColon(content, index + 1);
            // 读入消息头字段
            String key = new String(content, sIndex, eIndex - sIndex,
                    HEADER_CHARSET_NAME);
            sIndex = skipSpace(content, eIndex + 1);

            eIndex = gotoCR(content, sIndex + 1);
            // 读入消息头内容
            String value = new String(content, sIndex, eIndex - sIndex,
                    HEADER_CHARSET_NAME);
            message.setHeader(key, value);

            index = eIndex + 2;
            // A CRLF right after a header line is the empty line ending the header block, leaving
            // index on the first body byte; if the bytes end before it, this array access throws
            // and the decode fails.
            if (CR_MARK == content[index] && LF_MARK == content[index + 1]) {
                index += 2;
                break;
            }
        }

        // 解析消息正文
        Object data = null;
        // A missing length header means no body; a non-numeric value makes parseInt throw and the
        // decode fails.
        Integer contentLen = 0;
        String s = message.getHeader(CONTENT_LENGTH);
        if (s != null) {
            contentLen = Integer.parseInt(s);
        }
        // A body of zero length leaves data null and skips the parser lookup, so no parser is
        // needed for a message without a body.
        if (contentLen > 0) {
            String contentType = message.getHeader(CONTENT_TYPE);
            IMsgContentParser parser = getMessageContentParser(contentType);
            if (parser == null) {
                throw new Exception("不支持消息内容类型[" + contentType+ "]");
            }

            // 检测内容是否进行了压缩
            String contentEncoding = message.getHeader(CONTENT_ENCODING);
            if ("zip".equals(contentEncoding)) {
                // 解压缩
                byte[] buffer = unzip(content, index, contentLen);
                data = parser.decode(buffer, 0, buffer.length, contentType);
            } else {
                // Uncompressed bodies are decoded in place, reading contentLen bytes from index.
                data = parser.decode(content, index, contentLen, contentType);
            }
        }
        message.setData(data);

        return message;
    }

    /**
     * 获取正式解析器
     * 
     * @param contentType
     * @return
     */
    private IMsgContentParser getMessageContentParser(String contentType) {
        // 先精确匹配contentType
        IMsgContentParser parser = msgContentParserMap.get(contentType);
        // With no exact entry, segments are tried from the second-last back to the first: "a/b/c"
        // tries "b" then "a", and "text/utf8" tries only "text"; the last segment is never tried
        // on its own.
        if (parser == null && contentType != null) {
            // 按照规则判断parser
            String[] types = contentType.split("/");
            for (int i = types.length - 2; i >= 0; i--) {
                parser = msgContentParserMap.get(types[i]);
                if (parser != null) {
                    break;
                }
            }
        }

        return parser;
    }

    /**
     * 空格
     * 
     * @param content
     * @param index
     * @return
     */
    private int skipSpace(byte[] content, int index) {
        // Returns content.length when only spaces remain, so callers can land just past the end of
        // the array.
        while (index < content.length) {
            char c = (char) content[index];
            if (c == ' ') {
                index++;
            } else {
                break;
            }
        }
        return index;
    }

    /**
     * 空格,未找到时返回-1
     * 
     * @param content
     * @param index
     * @return
     */
    private int gotoSpace(byte[] content, int index) {
        // Like gotoCR and gotoColon, this returns -1 when the byte is absent, and the caller's
        // String constructor then throws on the negative length.
        while (index < content.length) {
            char c = (char) content[index];
            if (c == ' ') {
                return index;
            } else {
                index++;
            }
        }
        return -1;
    }

    /**
     * 回车,未找到时返回-1
     * 
     * @param content
     * @param index
     * @return
     */
    private int gotoCR(byte[] content, int index) {
        while (index < content.length) {
            char c = (char) content[index];
            if (c == '\r') {
                return index;
            } else {
                index++;
            }
        }
        return -1;
    }

    /**
     * 冒号,未找到时返回-1
     * 
     * @param content
     * @param index
     * @return
     */
    private int gotoColon(byte[] content, int index) {
        while (index < content.length) {
            char c = (char) content[index];
            if (c == ':') {
                return index;
            } else {
                index++;
            }
        }
        return -1;
    }

    
    /** 
     * @Description: 初始化
     * @param messageDispatcher
     * @return:          void
     * @throws
     */
    @Override
    public void init(MessageDispatcher messageDispatcher) {
        // Config is loaded first, then parsers; both steps are protected, so subclasses can
        // replace either one.
        loadConfig();
        try {
            loadMsgContentParser();
        } catch (Exception e) {
            logger.error("加载消息内容解析器失败", e.getCause());
            // Any failure while registering parsers is rethrown unchecked, so init fails instead
            // of returning normally.
            throw new RuntimeException(e.getMessage(), e.getCause());
        }
    }

    /**
     * 加载配置参数
     */
    protected void loadConfig() {
        // Resets the threshold to 1000 on each init; a subclass can override this method to use
        // another value.
        compressThreshold = 1000;
    }

    /**
     * 加载消息内容解析器
     * 
     * @throws Exception
     */
    protected void loadMsgContentParser() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("init message content parser");
        }
        // 添加内容解析器
        msgContentParserMap.put(ContentType.String_UTF8.value(), new StringUTF8Parser());
        // The keys equal the ContentType wire strings, so those two types match on the exact
        // lookup.
        msgContentParserMap.put(ContentType.Binary_Array.value(), new BinaryArrayParser());
    }

    /** 
     * @Description: 销毁
     * @param messageDispatcher
     * @return:          void
     * @throws
     */
    @Override
    public void destroy(MessageDispatcher messageDispatcher) {

    }

    
    /** 
     * @Description: 消息接收
     * @param filterChain
     * @param session
     * @param message
     * @return:          void
     * @throws
     */
    @Override
    public void messageReceived(FilterChain filterChain, Session session,
            Object message) {

        // The address is read before decoding so the error reply can be sent back to it as the
        // destination.
        String source = session.getAddress();
        try {
            // 解码数据
            byte[] data = (byte[]) message;
            // A payload that is not a byte array throws ClassCastException on the cast above,
            // which is handled the same way as a decode error.
            Message msg = decodeMessage(data);
            // Only a decoded Message goes on down the chain; after a failure the chain stops at
            // this filter.
            filterChain.messageReceived(session, msg);
        } catch (Exception e) {
            String errorMsg = String.format("decode message error, source=%s", source);
            logger.error(errorMsg, e);
            handleException(filterChain, session, source, e);
        }
    }

    
    /** 
     * @Description: 消息发送
     * @param filterChain
     * @param session
     * @param message
     * @throws Exception
     * @return:          void
     * @throws
     */
    @Override
    public void messageSent(FilterChain filterChain, Session session,
            Object message) throws Exception {
        // 编码消息
        Message msg = (Message) message;
        // Encoding errors are not caught here and propagate to the caller of messageSent.
        byte[] content = encodeMessage(msg);
        filterChain.messageSent(session, content);
    }

    /**
     * 错误处理
     */
    private void handleException(FilterChain filterChain, Session session,
                                 String destination, Exception e) {

        Message exceptionMsg = new Message();
        exceptionMsg.setHeader(MESSAGE_TYPE, MessageType.Response.value());
        // A failed decode is reported as status 400 with a UTF-8 text body holding the exception
        // message.
        exceptionMsg.setHeader(STATUS_CODE, "400");
        exceptionMsg.setHeader(DESTINATION, destination);
        exceptionMsg.setHeader(CONTENT_TYPE, ContentType.String_UTF8.value());
        String errorMsg = e.getMessage();
        exceptionMsg.setData(errorMsg);

        try {
            // Sent through this filter's own messageSent, so the reply is encoded like any
            // outgoing message; a failure while sending is only logged, so messageReceived never
            // throws.
            messageSent(filterChain, session, exceptionMsg);
        } catch (Exception ex) {
            String exMsg = String.format(
                    "send message error, destination:%s", destination);
            logger.error(exMsg, ex);
        }
    }

}
