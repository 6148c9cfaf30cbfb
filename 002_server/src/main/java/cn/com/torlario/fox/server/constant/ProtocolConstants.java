package cn.com.torlario.fox.server.constant;

/**
 * Class ： ProtocolConstants
 * 
 * @Description : 协议常量
 * 
 */

public interface ProtocolConstants {
        /**
         * 接收地址
         */
        public static final String DESTINATION     = "des";

        /**
         * 源地址类型
         */
        public static final String SOURCE_TYPE     = "srcType";
        
        /**
         * 源地址
         */
        public static final String SOURCE          = "src";

        /**
         * 请求类型
         */
        public static final String REQUEST_TYPE    = "reqType";

        /**
         * 消息类型
         */
        public static final String MESSAGE_TYPE    = "msgType";

        /**
         * id
         */
        public static final String MESSAGE_ID      = "id";

        /**
         * 会话 SESSION_ID
         */
        public static final String SESSION_ID      = "seId";

        /**
         * 长度
         */
        public static final String CONTENT_LENGTH  = "length";

        /**
         * 类型
         */
        public static final String CONTENT_TYPE    = "type";

        /**
         * 内容编码
         */
        public static final String CONTENT_ENCODING = "encoding";

        /**
         * 日期
         */
        public static final String DATE            = "date";
        
        /**
         * 用户代理
         */
        public static final String USER_AGENT      = "userAgent";

        /**
         * 状态码
         */
        public static final String STATUS_CODE     = "statusCode";
        
        /**
         * 协议版本
         */
        public static final String VERSION         = "version";
                
        // 当前版本号
        public final static String PROTOCOL_VERSION = "3.0";

        // 全网广播图标
        public final static String BROADCAST_ADDRESS = "*";

        // 全网单次广播标识
        public final static String INNER_BROADCAST_ADDRESS = "+";

        // 同服务端广播标识
        public final static String SERVER_BROADCAST_ADDRESS = "-";

        // 本机接收标识
        public final static String CURRENT_ADDRESS = "~";
        
        // http全网广播图标
        public final static String HTTP_BROADCAST_ADDRESS = "H_*";

        // http全网单次广播标识
        public final static String HTTP_INNER_BROADCAST_ADDRESS = "H_+";

        // http同服务端广播标识
        public final static String HTTP_SERVER_BROADCAST_ADDRESS = "H_-";
}
