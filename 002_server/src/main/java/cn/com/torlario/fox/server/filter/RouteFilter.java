/*
 * Routes every inbound and outbound message by its "des" header, which is split at the first '/'
 * into a node address and a module suffix. The special addresses are handled as follows: "*" fans
 * out to the dispatcher's remote addresses and then to the cluster, "+" fans out to the remote
 * addresses only, and "-" goes to each configured cluster address. A "ip:port" or "top|bottom"
 * address either goes to the next filter when it names this node or a proxy address, is sent
 * directly when that peer is connected, or is forwarded to other cluster nodes by retransmission,
 * which tags copies with srcType "clusterServer" so the receiver does not forward them again. init
 * must run first because every path reads the dispatcher and the lists it loads from Settings;
 * local IPs are cached lazily under a lock, and cluster nodes that failed during broadcast
 * forwarding are skipped for a retry interval.
 */
package cn.com.torlario.fox.server.filter;

import cn.com.torlario.fox.server.FilterChain;
import cn.com.torlario.fox.server.IMessageDispatchFilter;
import cn.com.torlario.fox.server.Message;
import cn.com.torlario.fox.server.MessageDispatcher;
import cn.com.torlario.fox.server.Session;
import cn.com.torlario.fox.server.Settings;
import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.MessageType;
import cn.com.torlario.fox.server.constant.ProtocolConstants;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RouteFilter 根据消息头信息中的目标地址路由消息：本机处理、发往已连接节点、广播或集群转发
 */
public class RouteFilter implements IMessageDispatchFilter, ProtocolConstants {

    /** 集群发送的地址 */
    private static final String CLUSTER_ADDRESS = "clusterAddress";

    /** 集群地址分隔符 */
    private static final String CLUSTER_ADDRESS_SPLITOR = ",";

    /** 集群类型为Server,即消息来源本机不转发消息 */
    private static final String CLUSTER_SERVER = "clusterServer";

    private static final String PROXY_ADDRESS = "proxyAddress";

    /** 通过Server直接下发的消息 */
    private static final String SERVER = "server";

    private static Logger logger = LoggerFactory.getLogger(RouteFilter.class);

    // 地址分隔符
    private static final char ADDRESS_SPLITOR = '/';

    // IP、PORT分隔符
    private static final char PORT_SPLITOR = ':';

    /** 消息分发器 */
    private MessageDispatcher dispatcher;

    /** 故障的集群地址列表 */
    private Map<String, Long> faultClusterAddressMap = new ConcurrentHashMap<String, Long>();

    /**
     * Milliseconds a failed cluster address is skipped by broadcast forwarding; init replaces this
     * with the "faultClusterRetryInterval" setting, so 10000 applies only before init runs.
     */
    private long faultClusterRetryInterval = 10000;

    /** ipList */
    private List<String> localIpList = null;

    /**
     * Guards only the one-time build of localIpList in getLocalIPList.
     */
    private Lock lock = new ReentrantLock();
    
    /**
     * Addresses treated as this node; isProxyAddress matches them by exact string equality. init
     * replaces this empty list with the configured one.
     */
    private List<String> proxyAddressList = new ArrayList<String>();

    /**
     * Cluster node addresses in "ip:port" form, loaded in init. Entries naming this node are
     * skipped when forwarding, and an empty list makes retransmission log a warning and drop the
     * message.
     */
    private List<String> clusterAddressList = new ArrayList<String>();

    /**
     * 处理器初始化
     * 
     * @see cn.com.torlario.fox.server.IMessageDispatchFilter#init(cn.com.torlario.fox.server.MessageDispatcher)
     */
    @Override
    public void init(MessageDispatcher messageDispatcher) {
        // Stored first because every routing path later asks the dispatcher for the local address,
        // the remote addresses or the message channel.
        this.dispatcher = messageDispatcher;

        Settings settings = Settings.getInstance();
        this.clusterAddressList = settings.getClusterAddress();
        // Read from the "server" section with a default of 600000 ms (ten minutes).
        this.faultClusterRetryInterval = settings.getLong(SERVER, "faultClusterRetryInterval", 600000L);
        this.proxyAddressList = settings.getProxyAddress();
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void destroy(MessageDispatcher messageDispatcher) {

    }

    /**
     * 处理接入的消息
     * 
     * @param filterChain Filter Chain
     * @param session 当前会话
     * @param message 接入消息
     */
    @Override
    public void messageReceived(FilterChain filterChain, Session session, Object message) {

        // The "des" header must be present; indexOf on a null destination would throw here, before
        // any of the catch blocks below.
        Message msg = (Message) message;
        String destination = msg.getHeader("des");

        int endIndex = destination.indexOf(ADDRESS_SPLITOR);
        String address = null;
        if (endIndex != -1) {
            address = destination.substring(0, endIndex);
        } else {
            address = destination;
        }

        // 本机所有地址集合广播
        if ("*".equals(address)) {
            String module = "";
            if (endIndex != -1) {
                module = destination.substring(endIndex);
            }
            try {
                this.broadcast(module, filterChain, session, msg, false);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                String source = dispatcher.getLocalAddress();
                handleException(filterChain, session, source, e, msg);
            }
            return;
        }

        // Inner broadcast: only the addresses this node holds, with no cluster forwarding.
        if ("+".equals(address)) {
            String module = "";
            if (endIndex != -1) {
                module = destination.substring(endIndex);
            }
            try {
                this.broadcast(module, filterChain, session, msg, true);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                String source = dispatcher.getLocalAddress();
                handleException(filterChain, session, source, e, msg);
            }
            return;
        }

        // Sends one copy to each configured cluster address with the module appended.
        if ("-".equals(address)) {
            String module = "";
            if (endIndex != -1) {
                module = destination.substring(endIndex);
            }
            try {
                this.broadcast2Server(module, filterChain, session, msg);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                String source = dispatcher.getLocalAddress();
                handleException(filterChain, session, source, e, msg);
            }
            return;
        }

        int splitIndex = address.indexOf('|');

        if (splitIndex == -1) {
            // 目标为本机Proxy
            if ("~".equals(address)) {
                filterChain.messageReceived(session, message);
                return;
            }
            
            // The address must contain ':'; without one, endIndex is -1 and substring throws
            // before the try block.
            endIndex = address.indexOf(PORT_SPLITOR);
            String ip = address.substring(0, endIndex);
            String port = address.substring(endIndex + 1);
            String localAddress = dispatcher.getLocalAddress();

            // 如果地址是回环地址,则又回来了
            if (ip.equals("127.0.0.1")) {
                endIndex = localAddress.indexOf(PORT_SPLITOR);
                ip = localAddress.substring(0, endIndex);
                address = ip + PORT_SPLITOR + port;
            }

            // 如果本机地址，本机端口相同，进入后续链
            String localPort = localAddress.substring(localAddress.indexOf(PORT_SPLITOR) + 1);
            // The address counts as this node on an exact match, on any local interface IP paired
            // with the local port, or when it is a listed proxy address; the next filter then
            // handles the message.
            if (localAddress.equals(address) || (isLocalIP(ip) && port.equals(localPort)) || isProxyAddress(address)) {
                filterChain.messageReceived(session, message);
                return;
            }
            
            // 如果客户端已经连接上，则发往当前机
            boolean isConnected = this.dispatcher.getMessageChannel().isConnected(address);
            try {
                if (isConnected) {
                    // 发往当前节点
                    session.setAddress(address);
                    this.send(filterChain, session, msg);
                } else {
                    // 客户端未连接，需要集群处理
                    String srcType = msg.getHeader("srcType");

                    // 集群消息转发过来的，无需再集群转发
                    if (!CLUSTER_SERVER.equals(srcType)) {
                        // With both targets null, isClusterAddress(null) is false, so the message
                        // is broadcast to every reachable cluster node.
                        this.retransmission(null, null, filterChain, session, msg);
                    }
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // The reply goes to whatever address the session holds when the failure occurs,
                // which is the peer address if it was set above.
                String source = session.getAddress();
                handleException(filterChain, session, source, e, msg);
            }

        } else {

            String topAddress = address.substring(0, splitIndex);
            String bottomAddress = address.substring(splitIndex + 1);

            // 目标为本机Proxy
            if ("~".equals(topAddress)) {
                try {
                    session.setAddress(bottomAddress);
                    filterChain.messageReceived(session, msg);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    String source = session.getAddress();
                    handleException(filterChain, session, source, e, msg);
                }
                return;
            }

            // 顶级目标地址需要路由转发
            endIndex = topAddress.indexOf(PORT_SPLITOR);
            String ip = topAddress.substring(0, endIndex);
            String port = topAddress.substring(endIndex + 1);
            String localAddress = dispatcher.getLocalAddress();

            // 如果地址是回环地址,则又回来了
            if (ip.equals("127.0.0.1")) {
                endIndex = localAddress.indexOf(PORT_SPLITOR);
                ip = localAddress.substring(0, endIndex);
                topAddress = ip + PORT_SPLITOR + port;
            }

            // 如果本机地址，本机端口相同，进入后续链
            String localPort = localAddress.substring(localAddress.indexOf(PORT_SPLITOR) + 1);
            try {
                // When the top address is this node, the session carries only the bottom part
                // downstream. Otherwise the message is forwarded exactly to the top node, which
                // throws if that node is not in the cluster list; the catch turns the exception
                // into an error reply.
                if (topAddress.equals(localAddress) || (isLocalIP(ip) && port.equals(localPort)) || isProxyAddress(address)) {
                    session.setAddress(bottomAddress);
                    filterChain.messageReceived(session, msg);
                } else {
                    this.retransmission(topAddress, address, filterChain, session, msg);
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                String source = session.getAddress();
                handleException(filterChain, session, source, e, msg);
            }
        }
    }

    /**
     * 处理发出的消息，按目标地址广播、本机发送或集群转发
     */
    @Override
    public void messageSent(FilterChain filterChain, Session session, Object message) throws Exception {
        
        // Mirrors messageReceived for outbound traffic, except that exceptions propagate to the
        // caller instead of becoming error replies.
        Message msg = (Message)message;
        String destination = msg.getHeader("des");
        int index = destination.indexOf(ADDRESS_SPLITOR);
        String address = null;
        if (index != -1) {
            address = destination.substring(0, index);
        } else {
            address = destination;
        }

        // 本机所有地址集合广播
        if ("*".equals(address)) {
            String module = "";
            if (index != -1) {
                module = destination.substring(index);
            }
            this.broadcast(module, filterChain, session, msg, false);
        } else if ("+".equals(address)) {
            String module = "";
            if (index != -1) {
                module = destination.substring(index);
            }
            this.broadcast(module, filterChain, session, msg, true);
        } else if ("-".equals(address)) {
            String module = "";
            if (index != -1) {
                module = destination.substring(index);
            }
            this.broadcast2Server(module, filterChain, session, msg);
        } else if (address.startsWith("H_")){
            // 以 H_ 开头的地址不做处理
            return;
        } else {
            // 消息由本机发出
            index = address.indexOf('|');
            if (index != -1) {
                String topAddress = address.substring(0, index);
                String bottomAddress = address.substring(index + 1);

                // The top address must be "ip:port"; loopback is rewritten to the local IP as on
                // the inbound path.
                int endIndex = topAddress.indexOf(PORT_SPLITOR);
                String ip = topAddress.substring(0, endIndex);
                String port = topAddress.substring(endIndex + 1);
                if (ip.equals("127.0.0.1")) {
                    String localAddress = dispatcher.getLocalAddress();
                    endIndex = localAddress.indexOf(PORT_SPLITOR);
                    ip = localAddress.substring(0, endIndex);
                    topAddress = ip + PORT_SPLITOR + port;
                }
                
                // 如果本机地址，本机端口相同，进入后续链
                String localAddress = dispatcher.getLocalAddress();
                // The port is taken after the last ':'; for a single-colon "ip:port" this equals
                // the indexOf form used elsewhere.
                String localPort = localAddress.substring(localAddress.lastIndexOf(PORT_SPLITOR) + 1);
                if (localAddress.equals(topAddress) || (isLocalIP(ip) && port.equals(localPort)) || isProxyAddress(topAddress)) {
                    session.setAddress(bottomAddress);
                    this.send(filterChain, session, msg);
                } else {
                    // Exact forwarding to the top node; retransmission throws if that node is not
                    // a listed cluster address other than this one.
                    this.retransmission(topAddress, address, filterChain, session, msg);
                }

            } else {
                // A plain address is sent directly when connected. Otherwise retransmission
                // forwards it exactly if the address is itself a cluster node, and broadcasts it
                // to all cluster nodes if not.
                boolean isConnected = this.dispatcher.getMessageChannel().isConnected(address);
                if (isConnected) {
                    this.send(filterChain, session, msg);
                } else {
                    this.retransmission(null, address, filterChain, session, msg);
                }
            }
        }
        
    }
    
    /**
     * All outbound paths go through here, handing the message to the next filter's messageSent.
     */
    private void send(FilterChain filterChain, Session session, Message message) throws Exception {

        filterChain.messageSent(session, message);

    }

    /**
     * 广播到所有集群节点
     * 
     * @param module
     * @param filterChain
     * @param session
     * @param message
     * @throws Exception
     */
    private void broadcast2Server(String module, FilterChain filterChain, Session session, Message message) throws Exception {
        int size = this.clusterAddressList.size();
        for (int i = 0; i < size; i++) {
            String address = this.clusterAddressList.get(i);
            FilterChain fc = filterChain.clone();
            String target = String.format("%s%s", address, module);
            Session s = session.clone();
            s.setAddress(target);
            Message msg = message.clone();
            msg.setHeader("des", target);
            // Marked "server", which is not the "clusterServer" value that stops re-forwarding on
            // the receiving side.
            msg.setHeader("srcType", SERVER);
            try {
                this.send(fc, s, msg);
            } catch (Exception e) {
                // One failed target is logged and the loop continues with the rest.
                logger.error("广播(for server)发送消息异常，目标地址[" + target + "],原因[" + e.getMessage() + "]", e);
            }
        }
    }

    /**
     * 广播消息到本机所有远端地址，非内部广播时再转发到集群节点
     * 
     * @param module
     * @param filterChain
     * @param session
     * @param message
     * @param innerBroadcast
     * @throws Exception
     */
    private void broadcast(String module, FilterChain filterChain, Session session, Message message, boolean innerBroadcast) throws Exception {
        // Each remote address receives its own clones, so the original message's headers stay
        // unchanged for the cluster step below.
        String remoteAddress[] = dispatcher.getRemoteAddress();
        for (String address : remoteAddress) {
            FilterChain fc = filterChain.clone();
            StringBuilder sb = new StringBuilder();
            sb.append(address).append(module);
            String target = sb.toString();
            Session s = session.clone();
            s.setAddress(target);
            Message msg = message.clone();
            msg.setHeader("des", target);
            msg.setHeader("srcType", SERVER);
            try {
                this.send(fc, s, msg);
            } catch (Exception e) {
                logger.error("广播发送消息异常，目标地址[" + target + "],原因[" + e.getMessage() + "]", e);
            }
        }

        // 广播到集群节点
        String sourceType = message.getHeader("srcType");
        if (!innerBroadcast && !CLUSTER_SERVER.equals(sourceType)) {
            this.retransmission(null, null, filterChain, session, message);
        }
    }

    /**
     * 集群转发消息
     * 
     * @param transmitTarget
     * @param targetAddress
     * @param filterChain
     * @param session
     * @param message
     * @throws Exception
     */
    private void retransmission(String transmitTarget, String targetAddress, FilterChain filterChain, Session session, Message message) throws Exception {
        // Works in two modes: exact, where one cluster node receives a copy and failures
        // propagate, and broadcast, where every other reachable node is tried and failures are
        // recorded.
        int size = this.clusterAddressList.size();
        if (size == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("集群转失败，集群地址为空，来源地址[");
            sb.append(message.getHeader("src"));
            sb.append("],目标地址[");
            sb.append(message.getHeader("des"));
            sb.append("]");

            logger.warn(sb.toString());
            return;
        }

        // 是否广播集群内所有节点
        boolean broadcast = false;

        // 精确方式进行集群转发
        if (transmitTarget == null) {
            boolean found = this.isClusterAddress(targetAddress);
            if (found) {
                transmitTarget = targetAddress;
            } else {
                broadcast = true;
            }
        } else {
            // An explicit target outside the cluster list is an error rather than a fallback to
            // broadcast.
            boolean found = this.isClusterAddress(transmitTarget);
            if (!found) {
                StringBuilder sb = new StringBuilder();
                sb.append("精确方式集群转失败，目标地址不在集群地址列表中，来源地址[");
                sb.append(message.getHeader("src"));
                sb.append("],目标地址[");
                sb.append(message.getHeader("des"));
                sb.append("]");

                throw new Exception(sb.toString());
            }
        }

        String localAddress = dispatcher.getLocalAddress();
        String localPort = localAddress.substring(localAddress.indexOf(PORT_SPLITOR) + 1);
        // A single timestamp serves the whole pass, both for the fault checks and for recording
        // new failures.
        long currentTime = System.currentTimeMillis();

        if (broadcast) {
            // 广播方式集群转发消息
            for (int i = 0; i < size; i++) {
                String target = this.clusterAddressList.get(i);
                Long time = this.faultClusterAddressMap.get(target);
                if (time != null) {
                    long interval = (currentTime - time);
                    // Skipped while the elapsed time is at most the interval; e.g. a failure at
                    // 1,000,000 with an interval of 600000 is skipped up to and including
                    // 1,600,000.
                    if (interval <= this.faultClusterRetryInterval) {
                        if (logger.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("广播方式集群转发消息，转换发址[");
                            sb.append(target);
                            sb.append("]故障，请在间隔时间超过[");
                            sb.append(this.faultClusterRetryInterval);
                            sb.append("]毫秒后重试");
                            logger.debug(sb.toString());
                        }
                        continue;
                    }
                }

                try {
                    // 如果是本机地址跳过
                    if (target.equals(localAddress)) {
                        continue;
                    }

                    // Each entry must contain ':'; a malformed one throws inside the try, so it is
                    // logged and recorded as faulty like a send failure.
                    int splitIndex = target.indexOf(PORT_SPLITOR);
                    String targetIp = target.substring(0, splitIndex);
                    String targetPort = target.substring(splitIndex + 1);

                    // 如果本机地址，本机端口相同，跳过
                    if (this.isLocalIP(targetIp) && localPort.equals(targetPort)) {
                        continue;
                    }

                    Session cloneSession = session.clone();
                    cloneSession.setAddress(target);
                    FilterChain cloneFilter = filterChain.clone();
                    Message cloneMsg = message.clone();
                    // 标示消息为集群转发过来的
                    cloneMsg.setHeader("srcType", CLUSTER_SERVER);
                    this.send(cloneFilter, cloneSession, cloneMsg);

                    // 地址恢复成功，从faultMap中移出
                    if (time != null) {
                        // Reaching this line means a retry after the interval succeeded, so the
                        // address is usable again.
                        faultClusterAddressMap.remove(target);
                    }

                    if (logger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("广播方式集群转发消息，来源地址[");
                        sb.append(message.getHeader("src"));
                        sb.append("],目标地址[");
                        sb.append(message.getHeader("des"));
                        sb.append("],转换发址[");
                        sb.append(target);
                        sb.append("]");

                        logger.debug(sb.toString());
                    }
                } catch (Throwable e) {
                    // 用于保存故障地址及故障时间
                    faultClusterAddressMap.put(target, currentTime);

                    logger.error(e.getMessage(), e);
                }
            }

        } else {
            // Exact mode ignores the fault map, and a send failure propagates to the caller.
            Session cloneSession = session.clone();
            cloneSession.setAddress(transmitTarget);
            FilterChain cloneFilter = filterChain.clone();
            Message cloneMsg = message.clone();
            // 标示消息为集群转发过来的
            cloneMsg.setHeader("srcType", CLUSTER_SERVER);
            this.send(cloneFilter, cloneSession, cloneMsg);

            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("精确方式集群转发消息，来源地址[");
                sb.append(message.getHeader("src"));
                sb.append("],目标地址[");
                sb.append(message.getHeader("des"));
                sb.append("],转换发址[");
                sb.append(transmitTarget);
                sb.append("]");
                logger.debug(sb.toString());
            }
        }
    }

    /**
     * 
     * 目标是否为集群地址：<br/>
     * 集群列表中的非本机地址等于目标地址时，验证成功
     * 
     * @param address
     * @return
     */
    private boolean isClusterAddress(String address) {
        // Null never matches, which is how retransmission(null, null, ...) ends up broadcasting.
        if (address == null) {
            return false;
        }

        String localAddress = dispatcher.getLocalAddress();
        String localPort = localAddress.substring(localAddress.indexOf(PORT_SPLITOR) + 1);
        boolean found = false;
        int size = clusterAddressList.size();
        for (int i = 0; i < size; i++) {
            String target = clusterAddressList.get(i);
            // Entries naming this node are skipped with the same rules as broadcast forwarding, so
            // this node is never chosen as an exact target.
            if (target.equals(localAddress)) {
                continue;
            }

            int splitIndex = target.indexOf(PORT_SPLITOR);
            String targetIp = target.substring(0, splitIndex);
            String targetPort = target.substring(splitIndex + 1);

            if (this.isLocalIP(targetIp) && localPort.equals(targetPort)) {
                continue;
            }

            if (target.equals(address)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * 获取本地IP地址
     *
     * @return
     */
    private List<String> getLocalIPList() {
        // The IP list is built once, on the first call, under the lock. The second null check
        // stops threads that waited on the lock from enumerating the interfaces again, and
        // interfaces added later are not seen.
        if (localIpList == null) {
            lock.lock();

            try {
                if (localIpList == null) {
                    Enumeration<NetworkInterface> netInterfaces = null;
                    try {
                        netInterfaces = NetworkInterface.getNetworkInterfaces();
                        localIpList = new ArrayList<String>();
                        while (netInterfaces.hasMoreElements()) {
                            NetworkInterface ni = netInterfaces.nextElement();
                            Enumeration<InetAddress> address = ni.getInetAddresses();
                            while (address.hasMoreElements()) {
                                InetAddress ia = address.nextElement();
                                // Loopback addresses and any address whose text contains ':' (the
                                // IPv6 forms) are left out, so only IPv4 text is compared.
                                if (ia.isLoopbackAddress() || (ia.getHostAddress().indexOf(":") != -1)) {
                                    continue;
                                }
                                localIpList.add(ia.getHostAddress());
                            }
                        }

                       logger.debug("Detect IP : ipList=" + localIpList);
                    } catch (SocketException e) {
                        // If enumeration fails before the list is created, the field stays null
                        // and the next call tries again.
                        logger.error(e.getMessage(), e);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        return localIpList;
    }

    /**
     * 是否是本地IP地址
     * 
     * @param ip
     * @return
     */
    private boolean isLocalIP(String ip) {
        List<String> localIpList = getLocalIPList();
        // A null list means no interface could be read, so no IP counts as local.
        if (localIpList == null) {
            return false;
        }
        logger.error("local IP="+ip);
        return localIpList.contains(ip);
    }

    /**
     * 处理异常，返回包含异常信息的消息给客户端
     * 
     * @param filterChain
     * @param session
     * @param destination
     * @param e
     * @param srcMsg
     */
    private void handleException(FilterChain filterChain, Session session, String destination, Exception e, Message srcMsg) {
        String messageId = srcMsg.getHeader("id");
        // A message without an "id" header expects no response, so nothing is sent.
        if (messageId == null) {
            return;
        }

        Message exceptionMsg = new Message();

        // Builds a Response with status "400" that goes back to the original sender and reuses its
        // "id"; the body is the exception text as a UTF-8 string, which may be null.
        exceptionMsg.setHeader("msgType", MessageType.Response.value());
        exceptionMsg.setHeader("statusCode", "400");
        exceptionMsg.setHeader("des", srcMsg.getHeader("src"));
        exceptionMsg.setHeader("id", messageId);
        exceptionMsg.setHeader("type", ContentType.String_UTF8.value());
        String errorMsg = e.getMessage();
        exceptionMsg.setData(errorMsg);
        // The destination parameter, not the original source, decides where the session sends the
        // reply; a failed reply is only logged.
        session.setAddress(destination);
        try {
            this.send(filterChain, session, exceptionMsg);
        } catch (Exception ex) {
            String exMsg = String.format("send message error, destination=%s", destination);
            logger.error(exMsg, e);
        }
    }

    private boolean isProxyAddress(String address) {
    	// Logs the address and every proxy entry at info level on each call, then tests exact
    	// membership.
    	logger.info("检查address:"+address+", proxyAddressList Size:"+this.proxyAddressList.size());
    	
    	int size = this.proxyAddressList.size();
    	for(int i=0 ; i<size; i++){
    		logger.info("proxyAddress:"+this.proxyAddressList.get(i).toString());
    	}
    	
    	return this.proxyAddressList.contains(address);
    }
}
