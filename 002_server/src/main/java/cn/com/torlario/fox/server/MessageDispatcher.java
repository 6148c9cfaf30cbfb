/*
 * Holds the filter list, the channel and the named handlers, and is the end point of every filter
 * chain. handleMessage runs incoming bytes forward through the filters, and sendMessage runs
 * outgoing messages backward; dispatch then either routes a decoded Message to the handler named
 * by the module segment of its des header, or writes the final bytes to the channel. A missing
 * module produces a 400 reply, except for incoming responses.
 */
package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.MessageType;
import cn.com.torlario.fox.server.constant.ProtocolConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通讯消息分发器类. 职责: 消息通道管理，消息过滤管理，消息请求处理
 *
 */
public class MessageDispatcher implements ProtocolConstants {
    private static Logger logger = LoggerFactory.getLogger(MessageDispatcher.class);

    /**
     * IN and OUT are the direction codes that FilterChain passes to dispatch.
     */
    static final int IN = 0;
    static final int OUT = 1;

    private List<IMessageDispatchFilter> messageDispatchFilters = new ArrayList<>();
    /**
     * Concurrent map, because handlers are added and looked up from the pool threads and the
     * caller threads at the same time.
     */
    private Map<String, IMessageHandler> messageHandlerMap = new ConcurrentHashMap<>();

    /**
     * 消息通道.
     */
    private IMessageChannel messageChannel;

    /**
     * 初始化分发器.
     *
     * @param messageChannel  消息通道
     * @param filters         过滤器
     */
    public void init(IMessageChannel messageChannel, List<IMessageDispatchFilter> filters) {
        this.messageChannel = messageChannel;
        this.messageDispatchFilters = filters;
        // Filters are initialised in list order, and destroy walks the same order.
        messageDispatchFilters.forEach(filter -> {
            filter.init(this);
        });
    }

    /**
     * 销毁分发器.
     */
    public void destroy() {
        messageDispatchFilters.forEach(filter -> {
            filter.destroy(this);
        });
    }

    /**
     * 取得消息通道.
     *
     * @return 消息通道.
     */
    public IMessageChannel getMessageChannel() {
        return this.messageChannel;
    }

    /**
     * 添加消息处理器.
     *
     * @param name           模块名称
     * @param messageHandler 消息处理器
     */
    public void addMessageHandler(String name, IMessageHandler messageHandler) {
        this.messageHandlerMap.put(name, messageHandler);
    }

    /**
     * 取得消息处理.
     *
     * @param name 模块名称
     * @return 消息处理器
     */
    public IMessageHandler getMessageHandler(String name) {
        return this.messageHandlerMap.get(name);
    }

    /**
     * 移除消息处理器.
     *
     * @param name 模块名称
     * @return 消息处理器
     */
    public IMessageHandler removeMessageHandler(String name) {
        return this.messageHandlerMap.remove(name);
    }

    /**
     * 消息发送,根据消息的目标地址发送消息.
     *
     * @param destination 消息目标地址
     * @param message     发送消息
     * @throws Exception 异常
     */
    public void sendMessage(String destination, Message message) throws Exception {
        //创建过滤器链，用于消息处理
        FilterChain chain = new FilterChain(messageDispatchFilters.size(), messageDispatchFilters, this);
        // Starting the chain at the list size makes messageSent begin with the last filter and
        // finish with the first one.
        Session session = new Session(destination);
        chain.messageSent(session, message);
    }

    /**
     * 处理接收到的消息.
     *
     * @param source  消息来源地址
     * @param message 消息内容
     */
    public void handleMessage(String source, byte[] message) {
        //创建过滤器链，用于消息处理
        FilterChain chain = new FilterChain(-1, messageDispatchFilters, this);
        // Starting at -1 makes the first messageReceived call take filter 0.
        Session session = new Session(source);
        chain.messageReceived(session, message);
    }

    /**
     * 处理异常.
     *
     * @param source    消息来源地址
     * @param exception 异常
     */
    public void handleException(String source, Throwable exception) {
        // Only IOException reaches the handlers. The cast below requires every registered handler
        // to be a MessageHandler.
        if (exception instanceof IOException) {
            for (String name : this.messageHandlerMap.keySet()) {
                MessageHandler messageHandler = (MessageHandler) this.messageHandlerMap.get(name);
                messageHandler.handleException(source, exception);
            }
        }
    }

    public String getLocalAddress() {
        return this.messageChannel.getLocalAddress();
    }

    public String[] getRemoteAddress() {
        return this.messageChannel.getRemoteAddress();
    }

    /**
     * 消息分发,接收消息时根据消息头des中的模块名查找消息处理器，发送消息时经消息通道发出.
     *
     * @param address   消息来源
     * @param message   消息内容
     * @param direction 消息方向（0-接收消息处理；1-发送消息处理)
     * @throws Exception 发生异常
     */
    void dispatch(String address, Object message, int direction) throws Exception {
        if (direction == IN) {
            MessageHandler messageHandler = null;
            Message msg = (Message) message;
            // At this point the filters must have turned the bytes into a Message.
            String target = msg.getHeader("des");
            String module = null;
            // For des "host:9100/http/proxy", sIndex points just after the first '/' and eIndex at
            // the second one, so the module is "http". With no '/', sIndex is 0, the module stays
            // null, and the map is never queried with a null key, which ConcurrentHashMap would
            // reject.
            int sIndex = target.indexOf('/') + 1;
            if (sIndex > 0) {
                int eIndex = target.indexOf('/', sIndex);
                if (eIndex == -1) {
                    eIndex = target.length();
                }
                module = target.substring(sIndex, eIndex);
                messageHandler = (MessageHandler) this.messageHandlerMap.get(module);
            }

            // The handler is null when no module segment was found or no handler is registered
            // under that name.
            if (messageHandler == null) {
                //应答消息不再回复错误应答，以免两端互相应答
                if (MessageType.Response.value().equals(msg.getHeader("msgType"))) {
                    // A response never gets an error reply, so two ends cannot keep answering each
                    // other.
                    return;
                }
                // With no '/' in des, the text reads "module[null] not exist".
                String errorMsg = String.format("module[%s] not exist", module);
                String messageId = msg.getHeader("id");
                //回调应答消息
                Message exceptionMsg = new Message();
                exceptionMsg.setHeader("msgType", MessageType.Response.value());
                exceptionMsg.setHeader("des", address);
                exceptionMsg.setHeader("src", this.getLocalAddress());
                exceptionMsg.setHeader("statusCode", "400");
                // The request's id is copied so the sender can match this 400 reply to its
                // request.
                exceptionMsg.setHeader("id", messageId);
                exceptionMsg.setHeader("type", ContentType.String_UTF8.value());
                exceptionMsg.setData(errorMsg);

                try {
                    // The reply goes back through the full outbound filter chain; if sending
                    // fails, the error is only logged.
                    sendMessage(address, exceptionMsg);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e.getCause());
                }
            } else {
                messageHandler.handleMessage(address, msg);
            }

        } else if (direction == OUT) {
            String target = address;
            // Everything from the first '/' on is dropped, so "host:9100/client" is sent to
            // "host:9100".
            int index = address.indexOf('/');
            if (index != -1) {
                target = address.substring(0, index);
            }
            // By now the filters must have encoded the message to byte[]; any other type fails
            // this cast.
            this.messageChannel.send(target, (byte[]) message);
        }
    }
}
