package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.MessageType;
import cn.com.torlario.fox.server.constant.ProtocolConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandler implements IMessageHandler, ProtocolConstants
{

	private static Logger logger = LoggerFactory.getLogger(MessageHandler.class);

	//separator between error message and stack trace
	public static final String SPLIT = "><";
	private static final int EXCEPTION_STACK_LEVEL = 15;//exception stack trace level

	private String name;//Handler name

	private Map<String, IMessageService> messageServiceMap = new ConcurrentHashMap<>();

	private MessageDispatcher messageDispatcher;

	private AtomicLong messageIdSeed = new AtomicLong(0);

	/**
	 * Plain HashMap, so every access must hold mutex().
	 */
	private Map<String, CallbackRecord> msgCallbackMap = new HashMap<>();//message id -> CallbackRecord, record callback

	/**
	 * Lock object for msgCallbackMap, created lazily with double-checked locking. volatile makes
	 * the published object visible to other threads.
	 */
	private volatile Object mutexDoNotUseDirectly;
	private Object mutex(){
		Object mutex = mutexDoNotUseDirectly;
		if(mutex==null){
			synchronized (this) {
				mutex=mutexDoNotUseDirectly;
				if(mutex==null){
					mutexDoNotUseDirectly = mutex =new Object();
				}
			}
		}
		return mutex;
	}

	/**
	 * construct
	 * @param name handler name
	 * @param messageDispatcher message dispatcher
	 */
	MessageHandler(String name, MessageDispatcher messageDispatcher){
		this.name = name;
		this.messageDispatcher = messageDispatcher;
	}

	/**
	 * get handler name
	 * @return handler name
	 */
	public String getName(){
		return this.name;
	}

	/**
	 * get message dispatcher
	 * @return message dispatcher
	 */
	public MessageDispatcher getMessageDispatcher(){
		return this.messageDispatcher;
	}

	/**
	 * generate message id
	 * @return message id
	 */
	private String generateMessageId(){
		// Ids start at "1" and are unique only within this handler instance.
		return String.valueOf(messageIdSeed.incrementAndGet());
	}

	/**
	 * whether need callback for request type
	 * @param requestType type
	 * @return true:need; false:not need;
	 */
	private boolean isNeedResponse(String requestType){
		return !MessageType.Notify.value().equals(requestType);
	}

	/**
	 * send a single message
	 * @param requestType message type: Notify, Request, Redirect
	 * @param destination address of destination server
	 * @param desModule destination module name
	 * @param desService destination service name
	 * @param message message sent
	 * @param callback callback
	 * @throws Exception
	 */
	@Override
	public void send(MessageType requestType, String destination, String desModule, String desService, Message message, IMessageCallback callback) throws Exception {
		//destination address
		String target = String.format("%s/%s/%s", destination, desModule, desService);
		message.setHeader("des", target);
		//src address
		String src = String.format("%s/%s", getLocalAddress(), getName());
		message.setHeader("src", src);
		//message type
		message.setHeader("msgType", requestType.value());
		//callback
		String messageId = null;
		// Only a non-Notify message with a callback gets an id. Without an id no response can be
		// matched, so Notify never registers anything.
		if(callback!=null&&isNeedResponse(requestType.value())){
			//message id
			messageId = generateMessageId();
			message.setHeader("id", messageId);
			//callback record
			CallbackRecord record = new CallbackRecord(callback);
			//callback record
			synchronized(mutex()){
				// The record is registered before sending, so a reply that arrives quickly still
				// finds it.
				msgCallbackMap.put(messageId, record);
			}
		}
		//send message
		try{
			messageDispatcher.sendMessage(target, message);
		}catch(Exception e){
			//send failure
			//delete callback
			if(messageId != null) {
				synchronized(mutex()){
					msgCallbackMap.remove(messageId);
				}
			}
			throw e;
		}
	}

	/**
	 * send a single message
	 * @param requestType message type: Notify, Request, Redirect
	 * @param destination address of destination server
	 * @param desModule destination module name
	 * @param desService destination service name
	 * @param headers message headers
	 * @param data data sent
	 * @param contentType data type
	 * @param callback callback
	 * @throws Exception
	 */
	@Override
	public void send(MessageType requestType, String destination, String desModule, String desService, Map<String, String> headers, Object data, ContentType contentType, IMessageCallback callback) throws Exception {
		//data
		Message message = new Message();
		if(headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				message.setHeader(entry.getKey(), entry.getValue());
			}
		}
		//head
		message.setHeader("type", contentType.value());
		message.setData(data);
		//send
		send(requestType, destination, desModule, desService, message, callback);
	}

	/**
	 * send a notification message
	 * @param destination address of destination server
	 * @param desModule destination module name
	 * @param desService destination service name
	 * @param headers message headers
	 * @param data data sent
	 * @param contentType data type
	 * @throws Exception
	 */
	@Override
	public void notify(String destination, String desModule, String desService, Map<String, String> headers, Object data, ContentType contentType) throws Exception {
		send(MessageType.Notify, destination, desModule, desService, headers, data, contentType, null);
	}

	/**
	 * process message
	 * @param address address of client
	 * @param message message
	 */
	void handleMessage(String address, Message message){
		String messageType = message.getHeader("msgType");
		//get src
		String src = message.getHeader("src");
		// The src header takes precedence over the transport address, so replies go to the
		// original sender.
		if(src == null) src = address;
		//process message
		if(MessageType.Request.value().equals(messageType)){
			handleRequest(src, message);
		}else if(MessageType.Redirect.value().equals(messageType)){
			// Redirect is dispatched exactly like Notify: no "connected" report is sent and no
			// error reply goes back.
			handleNotify(src, message);
		}else if(MessageType.Notify.value().equals(messageType)){
			handleNotify(src, message);
		}else if(MessageType.Response.value().equals(messageType)){
			String statusCode = message.getHeader("statusCode");
			// The first digit of statusCode picks the path. 1xx is a progress report that leaves
			// the callback pending. 2xx is the final reply. Anything else is treated as an error;
			// both of these remove the callback.
			if(statusCode.charAt(0)=='2') {
				handleResponse(src, statusCode, message);
			}else if(statusCode.charAt(0)=='1'){
				handleReport(src, statusCode, message);
			}else{
				handleException(src, statusCode, message);
			}
		}else{
			String errorMsg = String.format("illegal message type[%s] from %s", messageType, src);
			logger.error(errorMsg);
			//response exception
			responseException(src, null, "500", new Exception(errorMsg));
		}
	}

	/**
	 * notify all pending callbacks of an exception
	 * @param source
	 * @param exception exception
	 */
	void handleException(String source, Throwable exception){
		//all callback
		List<CallbackRecord> recList =new ArrayList<>();
		// Pending records are taken out under the lock, which empties the map. The callbacks are
		// then run outside the lock.
		synchronized(mutex()){
			recList.addAll(msgCallbackMap.values());
			msgCallbackMap.clear();
		}
		String statusCode = "400";
		String errMsg = exception.getMessage();
		if(errMsg == null) errMsg = exception.toString();
		int size = recList.size();
		// Every pending callback gets an onException call with "400" and the error text as UTF-8
		// data. A throwing callback is logged and does not stop the rest.
		for(int i=0;i<size;i++) {
			CallbackRecord rec = recList.get(i);
			try {
				Message message = new Message();
				message.setHeader("type", ContentType.String_UTF8.value());
				message.setData(errMsg);
				rec.callback.onException(source, statusCode, message);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * process request message
	 * @param source address of client
	 * @param message message
	 */
	private void handleRequest(String source, Message message) {
		String destination = message.getHeader("des");
		// des is expected as "destination/module/service", and the service name is the third
		// segment: "a/m/s" gives index 1, sIndex 4, eIndex 5, so "s". With no '/' at all, the
		// whole string is used.
		int index = destination.indexOf('/');
		int sIndex = destination.indexOf('/', index + 1) + 1;
		int eIndex = destination.indexOf('/', sIndex);
		if(eIndex==-1) eIndex = destination.length();
		String serviceName = destination.substring(sIndex, eIndex);
		IMessageService messageService = messageServiceMap.get(serviceName);
		if (messageService != null) {
			String messageId = message.getHeader("id");
			try {
				//callback context
				CallbackContext callbackContext = new CallbackContext(source, destination, messageId, messageDispatcher);
				//start process message
				callbackContext.report("connected", ContentType.String_UTF8);
				messageService.run(source, message, callbackContext);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				//response error
				responseException(source, messageId, "500", e);
				return;
			}
		} else {
			String errorMsg = String.format("message service[%s] is not exist", serviceName);
			logger.error(errorMsg);
			Exception e = new Exception(errorMsg);
			String messageId = message.getHeader("id");
			//response error
			responseException(source, messageId, "400", e);
		}
	}

	/**
	 * process notify message
	 * @param source address of client
	 * @param message message
	 */
	private void handleNotify(String source, Message message){
		String destination = message.getHeader("des");
		int index = destination.indexOf('/');
		int sIndex = destination.indexOf('/', index + 1) + 1;
		int eIndex = destination.indexOf('/', sIndex);
		if(eIndex==-1) eIndex = destination.length();
		String serviceName = destination.substring(sIndex, eIndex);
		IMessageService messageService = messageServiceMap.get(serviceName);
		if (messageService != null) {
			String messageId = message.getHeader("id");
			try {
				//callback context
				CallbackContext callbackContext = new CallbackContext(source, destination, messageId, messageDispatcher);
				//start process message
				messageService.run(source, message, callbackContext);
			} catch (Throwable e) {
				// For notifications, failures are only logged; nothing is sent back to the source.
				logger.error(e.getMessage(), e);
				return;
			}
		} else {
			String errorMsg = String.format("message service[%s] is not exist", serviceName);
			logger.error(errorMsg);
		}
	}

	/**
	 * report response message
	 * @param source
	 * @param message
	 */
	private void handleReport(String source, String statusCode, Message message){
		String messageId = message.getHeader("id");
		if(messageId == null) return;
		//callback
		CallbackRecord rec;
		synchronized(mutex()){
			// get rather than remove, so the record stays registered for later reports and for the
			// final response.
			rec = msgCallbackMap.get(messageId);
		}
		if(rec == null) return;
		try {
			rec.callback.onReport(source, statusCode, message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * handle response message
	 * @param source address of client
	 * @param message message
	 */
	private void handleResponse(String source, String statusCode, Message message) {
		String messageId = message.getHeader("id");
		if(messageId == null) return;
		//callback
		CallbackRecord rec;
		synchronized(mutex()){
			rec = msgCallbackMap.remove(messageId);
		}
		if(rec == null) return;
		try {
			rec.callback.onMessage(source, statusCode, message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * handle exception message
	 * @param source address of client
	 * @param message message
	 */
	private void handleException(String source, String statusCode, Message message) {
		String messageId = message.getHeader("id");

		if(messageId == null) return;
		//callback
		CallbackRecord rec;
		synchronized(mutex()){
			rec = msgCallbackMap.remove(messageId);
		}
		if(rec == null) return;
		try {
			rec.callback.onException(source, statusCode, message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * response exception
	 * @param destination destination address
	 * @param messageId message id
	 * @param statusCode status code
	 * @param e exception
	 */
	private void responseException(String destination, String messageId, String statusCode, Throwable e){
		Message message = new Message();
		message.setHeader("msgType", MessageType.Response.value());
		message.setHeader("des", destination);
		//src address
		String src = String.format("%s/%s", getLocalAddress(), getName());
		message.setHeader("src", src);
		message.setHeader("statusCode", statusCode);
		if(messageId != null) message.setHeader("id", messageId);
		message.setHeader("type", ContentType.String_UTF8.value());
		String errorMsg = e.getMessage();
		if(errorMsg == null) errorMsg = e.toString();
		// The reply data is the message text plus the output of getStackTrace, for example
		// "boom><frame1\n\tframe2\n\t".
		errorMsg = errorMsg + getStackTrace(e);
		message.setHeader("type", ContentType.String_UTF8.value());
		//set data
		message.setData(errorMsg);
		//send
		try {
			// Send failures are logged and swallowed so that an error reply never throws.
			messageDispatcher.sendMessage(destination, message);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * get error stack trace
	 * @param e throwable
	 * @return stack trace text
	 */
	private String getStackTrace(Throwable e){
		if(e == null) return "";
		if(e.getStackTrace() == null) return "";
		StackTraceElement[] stes = e.getStackTrace();
		StringBuilder sb = new StringBuilder();
		// SPLIT is always prepended, even when there are no frames. At most EXCEPTION_STACK_LEVEL
		// (15) frames are added, each followed by "\n\t".
		sb.append(SPLIT);
		int size = Math.min(EXCEPTION_STACK_LEVEL, stes.length);
		for(int i=0; i< size; i++){
			sb.append(stes[i].toString()).append("\n\t");
		}
		return sb.toString();
	}

	/**
	 * add a message service(replace existed service with the same name)
	 * @param serviceName service name
	 * @param messageService service
	 */
	@Override
	public void addMessageService(String serviceName, IMessageService messageService){
		// Replaces any service already registered under the same name.
		messageServiceMap.remove(serviceName);
		messageServiceMap.put(serviceName, messageService);
	}

	/**
	 * remove a message service
	 * @param serviceName service name
	 * @return service
	 */
	@Override
	public IMessageService removeMessageService(String serviceName){
		return messageServiceMap.remove(serviceName);
	}

	/**
	 * get message service
	 * @param serviceName service name
	 * @return service
	 */
	@Override
	public IMessageService getMessageService(String serviceName){
		return messageServiceMap.get(serviceName);
	}

	/**
	 * remove the first pending record of the callback
	 * @param callback callback
	 * @return true if a record was removed
	 */
	public boolean removeMessageCallback(IMessageCallback callback){
		synchronized(mutex()){
			String id = null;
			for(Map.Entry<String,CallbackRecord> en : msgCallbackMap.entrySet()){
				// The match is by identity. Only one record is removed, and HashMap order decides
				// which one when several records share the callback.
				if(en.getValue().callback == callback) {
					id = en.getKey();
					break;
				}
			}
			if(id != null){
				msgCallbackMap.remove(id);
				return true;
			}
		}
		return false;
	}

	/**
	 * get ip of local node
	 * @return ip
	 */
	@Override
	public String getLocalAddress(){
		return messageDispatcher.getLocalAddress();
	}

	/**
	 * get address of destination node connected
	 * @return address of destination node connected
	 */
	@Override
	public String[] getRemoteAddress() {
		return messageDispatcher.getRemoteAddress();
	}

	/**
	 * callback entity
	 *
	 */
	private class CallbackRecord{
		public IMessageCallback callback;

		/**
		 * construct
		 * @param callback callback
		 */
		public CallbackRecord(IMessageCallback callback){
			this.callback = callback;
		}
	}
}
