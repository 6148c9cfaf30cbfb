/*
 * Runs a TCP message channel on Apache MINA that accepts inbound connections and opens outbound
 * ones, tracking both kinds in one map keyed by "ip:port" strings. start() loads settings and
 * binds an NIO acceptor. Each accepted session is registered under its address, sent a metadata
 * map, answered on heartbeats and closed when idle. send() reuses a mapped session or calls
 * createSession, which probes the target, connects, and waits for the peer's first (metadata)
 * message before registering the session. Connection state listeners are told of CONNECTED,
 * DISCONNECTED and EXCEPTION events, and start() must run before getLocalAddress() or stop(),
 * which read the acceptor.
 */
package cn.com.torlario.fox.server.acceptor;

import cn.com.torlario.fox.server.IAcceptListener;
import cn.com.torlario.fox.server.IConnectionStateListener;
import cn.com.torlario.fox.server.IMessageChannel;
import cn.com.torlario.fox.server.Settings;
import cn.com.torlario.fox.server.constant.ConnectionState;
import cn.com.torlario.fox.server.utils.ByteUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaServerMsgChannel implements IMessageChannel {

	/**
	 * 日志句柄.
	 */
	private static Logger logger = LoggerFactory
			.getLogger(MinaServerMsgChannel.class);

	/**
	 * attribute名称，connector.
	 */
	private static final String CONNECTOR = "connector";

	/**
	 * 事件监听器列表.
	 */
	private List<IConnectionStateListener> connectionStateListeners = new ArrayList<IConnectionStateListener>();

	/**
	 * 监听器并发锁.
	 */
	private ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();

	/**
	 * session创建锁.
	 */
	private Lock sessionCreateLock = new ReentrantLock();

	/**
	 * Session Map，根据远端IP地址缓存系统中的所有连接.
	 */
	private Map<String, IoSession> sessionMap = new ConcurrentHashMap<String, IoSession>();

	/**
	 * Socket SO_LINGER时间.
	 */
	private int soLingerTime = 0;

	/**
	 * 连接超时时间(毫秒).
	 */
	private long connectTimeout = 30000L;

	/**
	 * 连接空闲事件，默认1分钟.
	 */
	private int autoDisconnectTimeout = 60000;

	/**
	 * PING超时时间，默认300毫秒.
	 */
	private int pingTimeout = 300;

	/**
	 * 连接接收器.
	 */
	private SocketAcceptor acceptor;

	/**
	 * 监听的服务器地址.
	 */
	private String host;

	/**
	 * 监听端口.
	 */
	private int port;

	/**
	 * 缓存的本地绝对地址.
	 */
	private String localAddress = null;

	/**
	 * True表明该MessageChannel的服务已经启动.
	 */
	private boolean isStarted = false;

	/**
	 * 报文接收监听器.
	 */
	private IAcceptListener acceptListener;

	/**
	 * 安全策略,默认不做安全验证.
	 */
	private String securityPolicy = "none";

	/**
	 * 服务端接收连接的处理器.
	 */
	private IoHandler acceptHandler = new IoHandler() {

		/**
		 * attribute名称，最近一次收到心跳的时间.
		 */
		private String LAST_HEART_TIME = "lastHeartTime";

		// Runs for every accepted connection. The idle interval is passed to MINA in seconds:
		// autoDisconnectTimeout / 4000 gives 60000 / 4000 = 15, so idle events fire about four
		// times per timeout window, and timeouts under 4000 ms give 0 by integer division.
		@Override
		public void sessionCreated(IoSession session) throws Exception {
			SocketAddress socketAddress = session.getRemoteAddress();
			int checkInterval = autoDisconnectTimeout / 4000;
			SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
			cfg.setSoLinger(soLingerTime);
			cfg.setTcpNoDelay(true);
			cfg.setIdleTime(IdleStatus.BOTH_IDLE, checkInterval);

			String address = socketAddress2Str(socketAddress);
			int index = address.indexOf(':');
			String ip = address.substring(0, index);
			String port = address.substring(index + 1);
			// 本机回环地址替换为本地物理地址
			if (ip.equals("127.0.0.1")) {
				String localAddress = getLocalAddress();
				index = localAddress.indexOf(':');
				address = localAddress.substring(0, index) + ":" + port;
			}
			// The "address" attribute is the key that sessionClosed, sessionIdle, exceptionCaught
			// and messageReceived read back, so it must be set before any of them can run.
			session.setAttribute("address", address);

			// 向对端发送连接元数据
			Map<String, String> metadata = new HashMap<String, String>();
			metadata.put("toAddress", getLocalAddress());
			metadata.put("fromAddress", address);
			metadata.put("securityPolicy", securityPolicy);
			byte[] buffer = ByteUtil.map2Bytes(metadata);
			session.write(buffer);

			// A put under an address that is already mapped replaces the older session in the map
			// without closing it.
			sessionMap.put(address, session);
			fireConnectionStateListener(ConnectionState.CONNECTED, address, null);

			if(logger.isDebugEnabled()){
				logger.debug("接受连接["+address+"]，当前方式连接的连接数为："+sessionMap.size());
			}
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
		}

		// Sessions with no "address" attribute are not in the map, so nothing is removed and no
		// DISCONNECTED event is fired for them.
		@Override
		public void sessionClosed(IoSession session) throws Exception {
			String address = (String) session.getAttribute("address");
			if (address != null) {
				sessionMap.remove(address);

				if(logger.isDebugEnabled()){
					logger.debug("移除连接["+address+"]，当前方式连接的连接数为："+sessionMap.size());
				}

				fireConnectionStateListener(ConnectionState.DISCONNECTED,
						address, null);
			}
		}

		// Closes only when both the last I/O and the last heartbeat are older than
		// autoDisconnectTimeout. With no heartbeat ever received, lastHeartTime defaults to 0, so
		// heartIdleTime is huge and idleTime alone decides. For example, with a 60000 ms timeout
		// and the last I/O 70 s ago, the session is closed.
		@Override
		public void sessionIdle(IoSession session, IdleStatus status)
				throws Exception {
			long curTime = System.currentTimeMillis();
			long idleTime = curTime - session.getLastIoTime();
			long lastHeartTime = (Long) session.getAttribute(LAST_HEART_TIME, Long.valueOf(0L));
			long heartIdleTime = curTime - lastHeartTime;
			// 主动断开连接
			if (idleTime > autoDisconnectTimeout
					&& heartIdleTime > autoDisconnectTimeout) {
				String address = (String) session.getAttribute("address");
				// close(false) lets MINA flush queued writes before the session closes, and the
				// close then runs sessionClosed, which removes the map entry.
				session.close(false);

				if(logger.isDebugEnabled()){
					StringBuilder sb = new StringBuilder();
					sb.append("accept连接[");
					sb.append(address);
					sb.append("]空闲时间大于自动断开时间,服务器主动断开连接,idleTime[");
					sb.append(idleTime);
					sb.append("],heartIdleTime[");
					sb.append(heartIdleTime);
					sb.append("]");
					logger.debug(sb.toString());
				}
			}
		}

		// The EXCEPTION event goes out first; the immediate close then leads to sessionClosed and
		// a DISCONNECTED event for the same address.
		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			String address = (String) session.getAttribute("address");
			fireConnectionStateListener(ConnectionState.EXCEPTION,
					address, cause);

			session.close(true);
		}

		// The protocol codec installed in start() delivers each message as byte[]. A one-byte 0 is
		// a heartbeat request: it is answered with a one-byte 1 and its time is stored for
		// sessionIdle. A one-byte 2 is dropped. Every other message, including one-byte values
		// other than 0 and 2, goes to the listener set by setAcceptListener along with the
		// session's address key.
		@Override
		public void messageReceived(IoSession session, Object message)
				throws Exception {
			byte[] msg = (byte[]) message;

			if (msg.length == 1) {
				// 心跳请求，回复心跳响应
				if (msg[0] == 0) {
					session.write(new byte[] { 1 });
					long lastHeartTime = System.currentTimeMillis();
					session.setAttribute(LAST_HEART_TIME, lastHeartTime);

					if(logger.isDebugEnabled()){
						StringBuilder sb = new StringBuilder();
						sb.append("收到心跳来源:");
						sb.append(session.getAttribute("address"));
						logger.debug(sb.toString());
					}
					return;
				}
				else if (msg[0] == 2) {
					return;
				}
			}

			String address = (String) session.getAttribute("address");
			acceptListener.accept(address, msg);
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {}

		// A half-closed input stream ends the whole session, which then goes through sessionClosed
		// like any other close.
		public void inputClosed(IoSession ioSession) throws Exception { ioSession.close(true); }
	};

	/**
	 * 构造函数.
	 */
	public MinaServerMsgChannel() {

	}

	/**
	 * 获取TCP连接数，根据IP端口与目标连接，一个目标方式建立一个连接.
	 * 
	 * @return TCP连接数
	 */
	public int getConnectionCount() {
		// Counts inbound and outbound sessions together, since both are stored in sessionMap.
		return sessionMap.size();
	}

	/**
	 * 统计在指定时间段内建立的连接数.
	 * 
	 * @param nowTimestamp
	 *            当前时间
	 * @param periodMillis
	 *            统计时间段长度(毫秒)
	 * @return 时间段内建立的连接数
	 */
	public int getUnitTimeConnectedClientCount(long nowTimestamp,
			long periodMillis) {

		// Counts sessions whose creation time lies in the inclusive range [nowTimestamp -
		// periodMillis, nowTimestamp]. With now=10000 and period=1000, sessions created at 9000
		// and 10000 count, while sessions created at 8999 or 10001 do not.
		int unitTimeConnectionCount = 0;
		synchronized (sessionMap) {
			Iterator<IoSession> iter = sessionMap.values().iterator();

			while (iter.hasNext()) {
				IoSession session = iter.next();
				long sessionStamp = session.getCreationTime();

				if ((sessionStamp <= nowTimestamp)
						&& (sessionStamp >= nowTimestamp - periodMillis)) {
					unitTimeConnectionCount++;
				}
			}
		}
		return unitTimeConnectionCount;
	}

	/**
	 * 启动报文服务.
	 */
	@Override
	public void start() {

		// loadConfig overwrites the port, timeouts and security policy from Settings; host is not
		// loaded, and when it is null the acceptor binds on all interfaces.
		loadConfig();

		// The number of I/O processors is the CPU count capped at 5, plus one: 8 cores give 6
		// processors and 2 cores give 3.
		int numCpu = Runtime.getRuntime().availableProcessors();
		if (numCpu > 5) {
			numCpu = 5;
		}

		acceptor = new NioSocketAcceptor(numCpu + 1);
		acceptor.setReuseAddress(true);
		// The codec is put first in the chain so the handler always sees decoded byte[] messages
		// and writes byte[] directly.
		acceptor.getFilterChain().addFirst(
				"protocol",
				new ProtocolCodecFilter(new MessageProtocolCodecFactory()));

		acceptor.setHandler(acceptHandler);

		try {
			if (host != null) {
				acceptor.bind(new InetSocketAddress(host, port));
			}
			else {
				acceptor.bind(new InetSocketAddress(port));
			}
			// isStarted is set only after bind succeeds; a bind failure is logged and rethrown
			// unchecked, leaving the flag false.
			isStarted = true;
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException("MinaMessageChannel启动失败, cause by "
					+ e.getMessage(), e);
		}
	}

	/**
	 * 加载相关配置.
	 */
	private void loadConfig() {
		Settings settings = Settings.getInstance();
		port = settings.getPort();
		autoDisconnectTimeout = settings.getAutoDisconnectTimeout();
		pingTimeout = settings.getPingTimeout();
		securityPolicy = settings.getSecurityPolicy();
	}

	/**
	 * 查看MessageChannel服务是否启动.
	 * 
	 * @return True表示启动，否则未启动
	 */
	@Override
	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * 根据目标地址与本地进行强制断开连接 目标地址，IP地址和端口号的组合，使用":"进行分隔.
	 * 
	 * @param destination
	 *            目的地址
	 */
	@Override
	public void disconnect(String destination) {
		IoSession session = sessionMap.get(destination);
		if (session != null) {
			session.close(true);
		}

	}

	/**
	 * 停止服务.
	 */
	@Override
	public void stop() {
		// The keys are copied first because closing sessions removes entries from sessionMap, so a
		// key may already be gone by the time get runs; hence the null check. Only outbound
		// sessions carry a CONNECTOR attribute, and their connectors are disposed here as well.
		if (sessionMap.size() > 0) {

			String[] items = sessionMap.keySet().toArray(new String[] {});
			for (String key : items) {
				IoSession session = sessionMap.get(key);
				if (session == null) {
					continue;
				}
				session.close(true);

				NioSocketConnector connector = (NioSocketConnector) session
						.getAttribute(CONNECTOR);
				if (connector != null) {
					connector.dispose();
				}
			}
		}
		// Requires that start() has run, because acceptor is null until then.
		acceptor.dispose();
		isStarted = false;
	}

	/**
	 * 设置acceptListener.
	 * 
	 * @param acceptListener
	 */
	@Override
	public void setAcceptListener(IAcceptListener acceptListener) {

		if (acceptListener == null) {
			throw new IllegalArgumentException(
					"acceptListener can not be null");
		}
		this.acceptListener = acceptListener;
	}

	/**
	 * 添加状态监听器.
	 * 
	 * @param connectionStateListener
	 */
	@Override
	public void addConnectionStateListener(
			IConnectionStateListener connectionStateListener) {

		if (connectionStateListener == null) {
			return;
		}
		// Mutations take the write lock so that fireConnectionStateListener, which walks the list
		// by index under the read lock, never sees the list change mid-loop.
		listenerLock.writeLock().lock();
		try {
			connectionStateListeners.add(connectionStateListener);
		}
		finally {
			listenerLock.writeLock().unlock();
		}
	}

	/**
	 * 在指定的索引处，添加状态监听器.
	 * 
	 * @param index
	 * @param connectionStateListener
	 */
	@Override
	public void addConnectionStateListener(int index,
			IConnectionStateListener connectionStateListener) {

		if (connectionStateListener == null) {
			return;
		}
		listenerLock.writeLock().lock();
		try {
			// The index follows List.add(int, E) rules, so an index below 0 or above the current
			// size throws IndexOutOfBoundsException.
			connectionStateListeners.add(index, connectionStateListener);
		}
		finally {
			listenerLock.writeLock().unlock();
		}
	}

	/**
	 * 移除状态监听器.
	 * 
	 * @param connectionStateListener
	 */
	@Override
	public void removeConnectionStateListener(
			IConnectionStateListener connectionStateListener) {

		if (connectionStateListener == null) {
			return;
		}
		listenerLock.writeLock().lock();
		try {
			connectionStateListeners.remove(connectionStateListener);
		}
		finally {
			listenerLock.writeLock().unlock();
		}
	}

	/**
	 * 触发连接相关事件，供内部调用
	 * @param state
	 * @param remoteAddress
	 * @param data
	 */
	private void fireConnectionStateListener(ConnectionState state,
			String remoteAddress, Object data) {

		// Listeners run in list order on the calling I/O thread. An exception from one is logged
		// so the rest still run. A listener that adds or removes listeners inside onMessage would
		// block, because a ReentrantReadWriteLock read lock cannot be upgraded to the write lock.
		listenerLock.readLock().lock();
		try {
			int size = connectionStateListeners.size();
			for (int i = 0; i < size; i++) {
				IConnectionStateListener listener = connectionStateListeners
						.get(i);
				try {
					listener.onMessage(state, remoteAddress, data);
				}
				catch (Throwable cause) {
					logger.error(cause.getMessage(), cause);
				}
			}
		}
		finally {
			listenerLock.readLock().unlock();
		}
	}

	/**
	 * 获取本地物理地址.
	 * 
	 * @return
	 */
	@Override
	public String getLocalAddress() {
		if (localAddress == null) {

			int port = acceptor.getLocalAddress().getPort();
			try {
				String localip = null;// 本地IP，如果没有配置外网IP则返回它

				String netip = null;// 外网IP

				Enumeration<NetworkInterface> netInterfaces = NetworkInterface
						.getNetworkInterfaces();
				InetAddress ip = null;
				boolean found = false;// 是否找到外网IP

				while (netInterfaces.hasMoreElements() && !found) {
					NetworkInterface ni = netInterfaces.nextElement();
					Enumeration<InetAddress> address = ni.getInetAddresses();
					while (address.hasMoreElements()) {
						ip = address.nextElement();
						if (!ip.isSiteLocalAddress()
								&& !ip.isLoopbackAddress()
								&& ip.getHostAddress().indexOf(":") == -1) {// 外网IP
							netip = ip.getHostAddress();
							found = true;
							break;
						}
						else if (ip.isSiteLocalAddress()
								&& !ip.isLoopbackAddress()
								&& ip.getHostAddress().indexOf(":") == -1) {
							// 内网IP
							localip = ip.getHostAddress();
						}
					}
				}

				// If interface enumeration throws, localAddress stays null and null is returned,
				// so the next call retries the scan.
				if (netip != null && !"".equals(netip)) {

					localAddress = netip + ":" + port;
					return localAddress;
				}
				else {
					if (localip == null) {
						localip = "127.0.0.1";
					}
					localAddress = localip + ":" + port;
					return localAddress;
				}

			}
			catch (SocketException e) {
				logger.error("本地IP没有找到", e);
			}
		}
		return localAddress;
	}

	/**
	 * 获取当前所有的远程地址.
	 * 
	 * @return 当前连接的地址
	 */
	@Override
	public String[] getRemoteAddress() {
		// Returns a snapshot array of the map keys, so later connects or disconnects do not change
		// it.
		return sessionMap.keySet().toArray(new String[] {});
	}

	/**
	 * 测试服务器是否能够连通.
	 * 
	 * @param socketAddress
	 *            连接地址
	 * @param address
	 *            连接地址字符串，用于日志
	 * @return True表示可以连通
	 */
	private boolean isReachable(SocketAddress socketAddress, String address) {
		// Makes a plain socket connect with pingTimeout ms (300 by default) as a probe before the
		// MINA connect, closing the socket straight away. The remote acceptor therefore sees one
		// short extra connection per probe.
		Socket socket = new Socket();
		try {
			socket.setReuseAddress(true);
			socket.setSoLinger(true, soLingerTime);
			socket.connect(socketAddress, pingTimeout);
			return true;
		}
		catch (IOException e) {
			logger.warn("address [" + address + "] is not reachable");
			return false;
		}
		finally {
			// 关闭Socket，失败则显示异常信息
			try {
				socket.close();
			}
			catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 判断与目标地址是否已建立连接.
	 * 
	 * @param address
	 *            目标地址
	 * @return True表示已建立
	 */
	@Override
	public boolean isConnected(String address) {
		// Checks only for the key, so a session that is closing but not yet removed still counts
		// as connected.
		return sessionMap.containsKey(address);
	}
	
	/**
	 * Serialized by sessionCreateLock, with the map re-checked inside the lock, so concurrent
	 * sends to one address reuse one connection. Returns null when the target is unreachable, the
	 * connect does not complete within connectTimeout, or anything throws. Each outbound session
	 * gets its own NioSocketConnector.
	 */
	private IoSession createSession(final String address) throws Exception {
		
		if(logger.isDebugEnabled()){
			logger.debug("开始创建connect连接");
		}
		
		NioSocketConnector connector = null;
		sessionCreateLock.lock();
		try {
			
			IoSession session = sessionMap.get(address);
			if (session != null && !session.isClosing()) {
				if(logger.isDebugEnabled()){
					logger.debug("获取已有connect连接");
				}
				
				return session;
			}
			
			final SocketAddress socketAddress = str2SocketAddress(address);
			boolean isReachable = isReachable(socketAddress, address);
			if (!isReachable) {
				if(logger.isDebugEnabled()){
					logger.debug("目标地址无法连通");
				}
				
				return null;
			}
			connector = new NioSocketConnector();
			connector.getFilterChain().addFirst(
					"protocol",
					new ProtocolCodecFilter(new MessageProtocolCodecFactory()));
			
			// A one-element array lets the anonymous handler flip the handshake flag that this
			// method later waits on through initLock.
			final Boolean[] initialized = { false };
			final Object initLock = new Object();
			
			final int conAutoDisconnectTimeout = autoDisconnectTimeout;
			final int checkInterval = conAutoDisconnectTimeout / 4000;

			connector.setHandler(new IoHandler() {
				@Override
				public void sessionCreated(IoSession session) throws Exception {}
	
				@Override
				public void sessionOpened(IoSession session) throws Exception {
				}
	
				// Disposes the session's own connector. The two-argument remove deletes the entry
				// only if it still maps to this very session, so a newer session stored under the
				// same address is left in place.
				@Override
				public void sessionClosed(IoSession session) throws Exception {
					try {
						NioSocketConnector connector = (NioSocketConnector) session
								.getAttribute(CONNECTOR);
						if (connector != null) {
							connector.dispose();
						}
					}
					catch (Throwable e) {
						logger.error(e.getMessage(), e);
					}
					
					String s = (String) session.getAttribute("address");
					if (s != null) {
						sessionMap.remove(s, session);
						
						if(logger.isDebugEnabled()){
							logger.debug("移除connect连接["+address+"]，当前方式连接的连接数为："+sessionMap.size());
						}
						
						fireConnectionStateListener(ConnectionState.DISCONNECTED,
								address, null);
					}
				}

				// Does nothing until the peer's metadata has arrived or after the session has
				// disconnected. Past the timeout it closes the session; otherwise it sends a
				// one-byte 0 heartbeat request, which the accepting side answers with 1 and
				// records as its last heartbeat time.
				public void sessionIdle(IoSession session, IdleStatus status)
						throws Exception {
					if (!initialized[0]) {
						return;
					}
					
					if(!session.isConnected()){
						return;
					}
					
					long idleTime = System.currentTimeMillis()
							- session.getLastIoTime();
					// 主动断开连接
					if (idleTime > conAutoDisconnectTimeout) {
						if(logger.isDebugEnabled()){
							logger.debug("connect连接["+address+"]空闲时间大于自动断开时间,服务器主动断开连接");
						}

						session.close(true);
					}
					else if (idleTime > checkInterval) {
						// 发送心跳请求
						session.write(new byte[] { 0 });
					}
				}

				@Override
				public void exceptionCaught(IoSession session, Throwable cause)
						throws Exception {
					String address = socketAddress2Str(session.getRemoteAddress());
					fireConnectionStateListener(ConnectionState.EXCEPTION,
							address, cause);
					
					session.close(true);
				}
	
				// The first message is treated as the acceptor's metadata map; if parsing fails,
				// the policy stays "none". For "by-client" a one-byte 2 is written, which the
				// accepting handler drops. Setting the flag and calling notifyAll under initLock
				// releases createSession from its wait.
				@Override
				public void messageReceived(IoSession session, Object message)
						throws Exception {
					byte[] msg = (byte[]) message;
				
					if (!initialized[0]) {
						//如果支持安全策略
						String securityPolicy = "none";
						try {
							Map<String, String> metadata = ByteUtil.bytes2Map(msg);
							securityPolicy = metadata.get("securityPolicy");
						}
						catch (Exception e) {
							// 元数据无法解析时按无安全策略处理
						}
						if ("by-client".equals(securityPolicy)) {
							session.write(new byte[] { 2 });
						}
						else if ("by-server".equals(securityPolicy)) {
							
						}
						

						synchronized (initLock) {
							initialized[0] = true;
							initLock.notifyAll();
						}
						return;
					}
						
					// After the handshake, one-byte 1 (heartbeat reply) and 2 are dropped, and
					// nothing in this handler passes received data to acceptListener.
					if (msg.length == 1) {
						if (msg[0] == 1) {
							return;
						}
						else if (msg[0] == 2) {
							return;
						}

					}
				}
				
				@Override
				public void messageSent(IoSession session, Object message) throws Exception {}
				
				public void inputClosed(IoSession ioSession) throws Exception { ioSession.close(true); }
			});
			
			// Waits up to connectTimeout (30000 ms by default); if the connection is not up by
			// then, control falls through to the dispose below and null is returned.
			ConnectFuture cf = connector.connect(socketAddress);
			cf.await(connectTimeout);

			if (cf.isConnected()) {
				session = cf.getSession();
				
				SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
				cfg.setSoLinger(soLingerTime);
				cfg.setTcpNoDelay(true);
				cfg.setIdleTime(IdleStatus.BOTH_IDLE, checkInterval);

				// The flag is checked under the lock so that a notifyAll sent before the wait
				// begins is not missed. After 30 s the method continues and registers the session
				// even if no metadata has arrived.
				synchronized (initLock) {
					if (!initialized[0]) {
						initLock.wait(30000);
					}
				}

				// The attributes are set only here, so a session that closes before this point has
				// no address and is not removed or reported by sessionClosed.
				session.setAttribute(CONNECTOR, connector);
				session.setAttribute("address", address);
				sessionMap.put(address, session);
				
				if(logger.isDebugEnabled()){
					logger.debug("创建connect连接，当前方式连接的连接数为："+sessionMap.size());
				}
				
				return session;
			}
		}
		catch (Throwable cause) {
			logger.error(cause.getMessage(), cause);
		}
		finally{
			sessionCreateLock.unlock();
		}

		// Reached only on failure paths; on success the connector lives on until sessionClosed
		// disposes it.
		if (connector != null && !connector.isDisposed()) {
			connector.dispose();
		}
		return null;
	}

	/**
	 * destination must be an "ip:port" key. A missing or closing session triggers createSession.
	 * Any failure closes the session if there is one, fires EXCEPTION for destination, and
	 * rethrows the error wrapped in an Exception.
	 */
	@Override
	public void send(String destination, byte[] message) throws Exception {

		IoSession session = null;

			session = sessionMap.get(destination);
			try{
				if (session == null || session.isClosing()) {
					session = createSession(destination);
					if (session == null) {
						String  errorMsg = "试图连接目标地址[" + destination + "]失败";
			
						logger.error(errorMsg);
						throw new Exception(errorMsg);
					}
				}
		
				session.write(message);
			}catch(Throwable e) {
				if(session != null) {
					logger.error("目标地址[" + destination + "]异常");
					session.close(true);
				}else {
					logger.error("目标地址[" + destination + "]不存在");
				}
				
				fireConnectionStateListener(ConnectionState.EXCEPTION,
						destination, null);
				throw new Exception(e.getMessage(),e);
			}
	}
	
	private String socketAddress2Str(SocketAddress socketAddress){
		return socketAddress.toString().substring(1);
	}
	
	private SocketAddress str2SocketAddress(String address) {
		int index = address.indexOf(':');
		String addr = address.substring(0, index);
		int port = Integer.parseInt(address.substring(index + 1));
		return new InetSocketAddress(addr, port);
	}

	public String getLocalPhysicalAddress() {
		return getLocalAddress();
	}

	public String getLocalLogicalAddr() {
		return getLocalAddress();
	}

	public String[] getRemoteLogicalAddr() {
		String localAddr = getLocalLogicalAddr();
		String[] remoteAddr =  getRemoteAddress();
		for(int i=0;i<remoteAddr.length;i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(remoteAddr[i]).append("|").append(localAddr);
			remoteAddr[i] = sb.toString();
		}
		
		return remoteAddr;
	}

	@Override
	public void disconnect() {
		// Closes every session at once; sessionClosed removes the entries, which the weakly
		// consistent ConcurrentHashMap iterator tolerates while this loop is running.
		Iterator<Map.Entry<String, IoSession>> iter =  sessionMap.entrySet().iterator();
		while(iter.hasNext()) {
			IoSession session = iter.next().getValue();
			
			session.close(true);
		}
	}

}
