package cn.com.torlario.fox.server.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Picks a local IPv4 address by walking the interfaces in the order the system lists them.
 */
public class NetworkUtil {

	/**
	 * 获取本机IP：第一个非回环的IPv4地址，没有时取本机名对应的地址.
	 *
	 * @return 本机IP
	 * @throws Exception 异常
	 */
	public static String getLocalIP() throws Exception {
		Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
		while (netInterfaces.hasMoreElements()) {
			Enumeration<InetAddress> addresses = netInterfaces.nextElement().getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress ip = addresses.nextElement();
				// A host address containing ':' is IPv6 and is skipped, as is any loopback address
				// such as 127.0.0.1.
				if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(':') == -1) {
					return ip.getHostAddress();
				}
			}
		}
		return InetAddress.getLocalHost().getHostAddress();
	}
}
