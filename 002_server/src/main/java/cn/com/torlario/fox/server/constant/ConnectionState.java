package cn.com.torlario.fox.server.constant;

/**
 * Class ： ConnectionState
 * 
 * @Description : 连接状态
 * 
 */

public enum ConnectionState {
        /**
         * A connection is in exactly one of these three states.
         */
        CONNECTED,
        DISCONNECTED,
        EXCEPTION;
}
