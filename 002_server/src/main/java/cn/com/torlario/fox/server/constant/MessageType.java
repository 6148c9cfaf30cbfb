package cn.com.torlario.fox.server.constant;

/**
 * Class ： MessageType
 * 
 * @Description : 消息类型
 * 
 */

public enum MessageType {
        
        // 响应
        Response("response"),
        
        // 请求
        Request("request"),
        
        // 调试报文
        Trace("trace"),
        
        // 通知
        Notify("notify"),
        
        // 重定向
        Redirect("redirect");
        
        // value
        private final String val;
        
        /**
         * The string is the wire token. Only response and request can open a header's first line;
         * the others travel in the msgType header.
         */
        private MessageType(String val){
                this.val = val;
        }
        
        /**
         * @Description: 获取值
         * @return:          String
         * @throws
         */
        public String value(){
                return val;
        }
}
