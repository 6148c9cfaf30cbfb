/*
 * Header names shared by the proxy; request and response extension headers carry the ExPrefix
 * prefix.
 */
package cn.com.torlario.fox.adapter.proxy;

public class Constants {
    public static String ExPrefix = "H-";
    public static String ClientId = ExPrefix + "ClientId";
    public static String OperationType = ExPrefix + "OperationType";   
    public static String FOX_SOCKET_REQUEST = "FOX_SOCKET_REQUEST";
}
