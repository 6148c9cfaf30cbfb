/*
 * Builds and runs the server's messaging stack as a single shared instance. start() creates a
 * thread pool, a MINA-based message channel and a MessageDispatcher with a parser filter followed
 * by a route filter, then opens the channel. Bytes the channel accepts go to AcceptListener, which
 * hands each message to the pool, where the dispatcher runs it through the filters. Connection
 * exceptions reach ExceptionListener, which forwards them to the dispatcher. Handlers are created
 * on demand by name and registered with the dispatcher, so start() must run before
 * getMessageHandler, send or addConnectionStateListener.
 */
package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.acceptor.MinaServerMsgChannel;
import cn.com.torlario.fox.server.constant.ConnectionState;
import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.MessageType;
import cn.com.torlario.fox.server.filter.MessageParserFilter;
import cn.com.torlario.fox.server.filter.RouteFilter;
import cn.com.torlario.fox.server.thread.FXExecutorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通讯控制器类.
 *
 */
public class CommController {
    private static Logger logger = LoggerFactory.getLogger(CommController.class);
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares one controller
     * and its channel, dispatcher and pool.
     */
    private static CommController instance = new CommController();
    /**
     * Set to true only after every start step succeeds, and back to false by stop().
     */
    private boolean started;
    private IMessageChannel messageChannel;
    private MessageDispatcher messageDispatcher;
    private ExecutorService executorService;


    /**
     * 获取通讯控制器类的单一实例.
     *
     * @return 通讯控制器类的单一实例.
     */
    public static CommController getInstance() {
        return instance;
    }

    public Settings getSettings() {
        return Settings.getInstance();
    }

    /**
     * 启动消息通信控制器.
     */
    public void start() {
        // A second start() while running returns here, so no second channel or pool is created.
        if (this.isStarted()) {
            return;
        }
        try {
            // The pool must exist before loadMessageChannel, because AcceptListener captures it in
            // its constructor.
            executorService = FXExecutorFactory.getDefaultCachedThreadPool();
            // The channel is created before the dispatcher because the dispatcher's init takes the
            // channel. The channel is started only after both exist, since AcceptListener reads
            // the messageDispatcher field for each incoming message.
            loadMessageChannel();
            loadMessageDispatcher();
            messageChannel.start();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // On failure started stays false, so a later start() call tries the whole sequence
            // again.
            return;
        }
        this.started = true;
    }


    // 装载消息转发过滤器
    private List<IMessageDispatchFilter> loadMessageDispatcherFilters() {
        List<IMessageDispatchFilter> filters = new ArrayList<IMessageDispatchFilter>();
        // Received messages pass through the filters in list order (parser, then router). Sent
        // messages pass in reverse order (router, then parser).
        filters.add(new MessageParserFilter());//解析消息内容
        filters.add(new RouteFilter());//执行消息路由
        return filters;
    }

    // 装载消息转发器
    private void loadMessageDispatcher() throws Exception {
        messageDispatcher = new MessageDispatcher();
        //load filter
        List<IMessageDispatchFilter> filters = loadMessageDispatcherFilters();
        // The dispatcher calls init on each filter here, in list order.
        messageDispatcher.init(messageChannel, filters);
    }

    // 卸载消息转发器
    private void unLoadMessageDispatcher() {
        if (messageDispatcher != null) {
            messageDispatcher.destroy();
        }
    }

    // 装载消息服务端，接收客户端消息
    private void loadMessageChannel() throws Exception {
        messageChannel = new MinaServerMsgChannel();
        // Incoming messages are handed to the pool instead of being handled on the channel's own
        // thread.
        messageChannel.setAcceptListener(new AcceptListener(executorService));
        // Registered before the channel starts, so exceptions on the first connections are already
        // reported.
        messageChannel.addConnectionStateListener(new ExceptionListener());
    }

    /**
     * 新增消息通道监听.
     *
     * @param iConnectionStateListener 监听接口
     */
    public void addConnectionStateListener(IConnectionStateListener iConnectionStateListener) {
        // messageChannel is null before start() and after stop(); calling this then throws a
        // NullPointerException.
        messageChannel.addConnectionStateListener(iConnectionStateListener);
    }

    /**
     * 通过proxy消息处理器发送消息.
     *
     * @param requestType     消息请求类型
     * @param ip              ip地址
     * @param strMessage      消息
     * @param messageCallback 消息回调
     * @throws Exception 异常
     */
    public void send(MessageType requestType, String ip, String strMessage, IMessageCallback messageCallback) throws Exception {
        Message message = new Message();
        // getBytes() without arguments encodes with the platform's default charset, so the
        // receiving side must decode with the same charset.
        message.setData(strMessage.getBytes());
        message.setHeader("type", ContentType.Binary_Array.value());
        // Always goes through the handler named "proxy", which is created on first use, to module
        // "client" and service "message".
        getInstance().getMessageHandler("proxy").send(requestType, ip, "client", "message", message, messageCallback);
    }


    private void unLoadMessageChannel() {
        if (messageChannel != null) {
            messageChannel.stop();
            // Cleared so that a repeated stop() skips the channel.
            messageChannel = null;
        }
    }


    /**
     * 停止消息通信控制器.
     */
    public void stop() {
        if (logger.isInfoEnabled()) {
            logger.info("stop communication controller");
        }
        try {
            // Filters are destroyed before the channel stops. shutdown() lets tasks already queued
            // in the pool finish; it does not interrupt them.
            unLoadMessageDispatcher();
            unLoadMessageChannel();
            executorService.shutdown();
            // Reached only if every step above succeeds; after an exception, started stays true.
            this.started = false;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        if (logger.isInfoEnabled()) {
            logger.info("stop communication controller finished");
        }
    }


    /**
     * 判断通信控制器是否已经启动.
     *
     * @return true 已经启动 ，false 尚未启动
     */
    public boolean isStarted() {
        return this.started;
    }


    /**
     * 根据消息处理器标识获取消息处理器.
     *
     * @param name 消息处理器标识
     * @return 消息处理器.
     */
    public synchronized IMessageHandler getMessageHandler(String name) {
        // The method is synchronized so the lookup and the create-and-register run as one step.
        // Two threads asking for the same new name therefore get the same handler. It needs the
        // dispatcher built by start().
        IMessageHandler messageHandler = messageDispatcher.getMessageHandler(name);
        if (messageHandler == null) {
            messageHandler = new MessageHandler(name, this.messageDispatcher);
            messageDispatcher.addMessageHandler(name, messageHandler);
        }
        return messageHandler;
    }

    /**
     * 销毁指定名称的消息处理器.
     *
     * @param name 消息处理器标识.
     */
    public void destroyMessageHandler(String name) {
        this.messageDispatcher.removeMessageHandler(name);
    }


    /**
     * Receives raw bytes from the channel and queues their dispatch on the controller's pool.
     */
    public class AcceptListener implements IAcceptListener {
        private ExecutorService executorService;
        /**
         * Counts accept calls; it is used only to throttle the pool-status log.
         */
        private long count = 0;

        public AcceptListener(ExecutorService executorService) {
            this.executorService = executorService;
        }

        private void printThreadPoolInfo() {
            count++;
            long n = count % 2000;
            // With n = count % 2000, the status is logged only on calls 2000, 4000 and so on; all
            // other calls return here.
            if (n != 0) {
                return;
            }
            if (executorService instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor threadPoolExec = (ThreadPoolExecutor) executorService;
                int corePoolSize = threadPoolExec.getCorePoolSize();
                int maxPoolSize = threadPoolExec.getMaximumPoolSize();
                int poolSize = threadPoolExec.getPoolSize();
                int queueSize = threadPoolExec.getQueue().size();
                StringBuilder sb = new StringBuilder();
                sb.append("线程池信息:\r\n");
                sb.append("corePoolSize:");
                sb.append(corePoolSize);
                sb.append("\r\n");
                sb.append("maxPoolSize:");
                sb.append(maxPoolSize);
                sb.append("\r\n");
                sb.append("poolSize:");
                sb.append(poolSize);
                sb.append("\r\n");
                sb.append("queueSize:");
                sb.append(queueSize);
                sb.append("\r\n");
                // Logged at error level, so the periodic status shows even when the log level is
                // set to errors only.
                logger.error(sb.toString());
            }
        }

        @Override
        public void accept(final String address, final byte[] message) throws Exception {
            printThreadPoolInfo();
            try {
                // address and message are final so the task can capture them; the channel's
                // calling thread returns as soon as the task is queued.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        messageDispatcher.handleMessage(address, message);
                    }
                });
            } catch (Throwable e) {
                // execute throws when the pool rejects the task, for example after shutdown. The
                // pool state is logged at that moment and the error is passed back to the channel
                // wrapped in an Exception.
                logger.error(e.getMessage(), e);
                if (executorService instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor threadPoolExec = (ThreadPoolExecutor) executorService;
                    int corePoolSize = threadPoolExec.getCorePoolSize();
                    int maxPoolSize = threadPoolExec.getMaximumPoolSize();
                    int poolSize = threadPoolExec.getPoolSize();
                    int queueSize = threadPoolExec.getQueue().size();
                    StringBuilder sb = new StringBuilder();
                    sb.append("线程池信息:\r\n");
                    sb.append("corePoolSize:");
                    sb.append(corePoolSize);
                    sb.append("\r\n");
                    sb.append("maxPoolSize:");
                    sb.append(maxPoolSize);
                    sb.append("\r\n");
                    sb.append("poolSize:");
                    sb.append(poolSize);
                    sb.append("\r\n");
                    sb.append("queueSize:");
                    sb.append(queueSize);
                    sb.append("\r\n");
                    logger.error(sb.toString());
                }
                throw new Exception(e);
            }
        }
    }

    /**
     * Only the EXCEPTION state is handled; every other state change is ignored.
     */
    public class ExceptionListener implements IConnectionStateListener {

        @Override
        public void onMessage(ConnectionState state, String remoteAddress, Object data) {
            if (ConnectionState.EXCEPTION.equals(state)) {
                if (data instanceof Throwable) {
                    Throwable cause = (Throwable) data;
                    StringBuilder sb = new StringBuilder();
                    sb.append("connection[");
                    sb.append(remoteAddress);
                    sb.append("]异常");
                    sb.append(",异常信息[");
                    sb.append(cause.getMessage());
                    sb.append("]");
                    logger.error(sb.toString(), cause);
                    // The dispatcher passes only IOException causes on to the handlers, so other
                    // exception types are logged here and go no further.
                    messageDispatcher.handleException(remoteAddress, cause);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("connection[");
                    sb.append(remoteAddress);
                    sb.append("]异常");
                    String errorMsg = sb.toString();
                    logger.error(errorMsg);
                    // A non-Throwable payload is wrapped in a plain Exception. handleException
                    // ignores it, because it is not an IOException.
                    messageDispatcher.handleException(remoteAddress, new Exception(errorMsg));
                }
            }
        }
    }
}
