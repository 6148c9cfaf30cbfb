/*
 * Keeps one process-wide map from socket address strings to session ids. All callers share it
 * through static methods, and each method locks the map for its single operation.
 */
package cn.com.torlario.fox.server.acceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * socket地址和session id映射表
 */
public class AddressMapping {
    /**
     * A plain HashMap is not thread-safe, so any new access must also synchronize on this map.
     */
    private static Map<String, String> addressSessionMap = new HashMap<>();

    public static void put(String address, String sessionId) {
        synchronized (addressSessionMap) {
            addressSessionMap.put(address, sessionId);
        }

    }

    public static String get(String address) {
        String value;
        synchronized (addressSessionMap) {
            value = addressSessionMap.get(address);
        }
        return value;
    }

    public static String remove(String address) {
        String value;
        synchronized (addressSessionMap) {
            value = addressSessionMap.remove(address);
        }
        return value;
    }

}
