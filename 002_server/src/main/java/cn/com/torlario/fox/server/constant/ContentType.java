/*
 * Maps the two supported body content types to their wire strings and back; parse matches exactly
 * and case-sensitively, and rejects any other string with IllegalArgumentException.
 */
package cn.com.torlario.fox.server.constant;

/**
 * Class ： ContentType
 * 
 * @Description : 消息类型
 * 
 */

public enum ContentType {

        String_UTF8("text/utf8"),
        Binary_Array("binary/array");
        
        // value
        private final String val;
        
        private ContentType(String val){
                this.val = val;
        }
        
        /**
         * @Description: 获得值
         * @return:          String
         * @throws
         */
        public String value(){
                return val;
        }
        
        /**
         * @Description: 解析
         * @param val
         * @return:          ContentType
         * @throws
         */
        public static ContentType parse(String val){
                // Comparing from the constant's side means a null val fails both matches and
                // reaches the exception below instead of causing a NullPointerException.
                if(Binary_Array.val.equals(val)){
                        return Binary_Array;
                }else if(String_UTF8.val.equals(val)){
                        return String_UTF8;
                }else {
                    throw new IllegalArgumentException("illegal contentType["+val+"]");
                }
        }

}
