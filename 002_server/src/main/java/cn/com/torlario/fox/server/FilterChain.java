/*
 * Walks one message through the dispatcher's filter list, using a cursor that each call moves by
 * one. For receiving, the cursor moves forward and the message ends in an IN dispatch; for
 * sending, it moves backward and ends in an OUT dispatch. The cursor is mutable, so each message
 * needs its own chain.
 */
package cn.com.torlario.fox.server;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息过滤器链. 职责：执行消息解析，消息路由
 */
public class FilterChain {
	private static Logger logger = LoggerFactory.getLogger(FilterChain.class);
	/**
	 * For receiving it starts at -1; for sending it starts at the list size.
	 */
	private int index = 0;
	private List<IMessageDispatchFilter> filterList;
	private MessageDispatcher dispatcher;

	/**
	 * 构造一个FilterChain实例.
	 *
	 * @param index      索引位置
	 * @param filterList 过滤器列表
	 * @param dispatcher 消息分发器
	 */
	public FilterChain(int index, List<IMessageDispatchFilter> filterList,
			MessageDispatcher dispatcher) {
		this.index = index;
		this.filterList = filterList;
		this.dispatcher = dispatcher;
	}

	/**
	 * 处理接收到的消息.
	 *
	 * @param session 消息会话
	 * @param message 消息内容
	 */
	public void messageReceived(Session session, Object message) {
		//将消息传给下一个过滤器
		if (this.index < this.filterList.size() - 1) {
			// With two filters: -1 selects filter 0, then 0 selects filter 1, and at 1 the else
			// branch dispatches.
			IMessageDispatchFilter filter = this.filterList.get(++index);
			filter.messageReceived(this, session, message);
		} else {
			try {
				// Errors in inbound dispatch are logged and not returned to the filter that called
				// this.
				dispatcher.dispatch(session.getAddress(), message, MessageDispatcher.IN);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 发送消息.
	 *
	 * @param session 消息会话
	 * @param message 消息内容
	 * @throws Exception 异常
	 */
	public void messageSent(Session session, Object message) throws Exception {
		//将消息传给上一个过滤器
		if (this.index > 0) {
			// Starting at 2 selects filter 1, then filter 0; at 0 the message goes to the channel.
			IMessageDispatchFilter filter = this.filterList.get(--index);
			filter.messageSent(this, session, message);
		} else {
			dispatcher.dispatch(session.getAddress(), message, MessageDispatcher.OUT);
		}
	}

	@Override
	public FilterChain clone() {
		// The copy starts at the current position but keeps its own cursor, so moving it leaves
		// this chain where it is.
		return new FilterChain(this.index, this.filterList, this.dispatcher);
	}
}
