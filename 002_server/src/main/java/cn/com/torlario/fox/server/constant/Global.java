package cn.com.torlario.fox.server.constant;

/**
 * Class ： Global
 * 
 * @Description : 全局变量
 * 
 */

public interface Global {
        /**
         * 默认编码
         */
        public final static String ENCODING = "UTF-8";

        /**
         * 报文标识
         */
        public static final String MARK = "server";
}
