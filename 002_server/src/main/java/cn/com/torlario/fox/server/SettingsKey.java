/*
 * Names the configuration keys that Settings reads and writes, all kept under the single MARK
 * group.
 */
package cn.com.torlario.fox.server;

public interface SettingsKey {
    /**
     * Group name that all Settings accessors use, so a config line reads "server/port=9100".
     */
    public static final String MARK="server";
    public static final String HOST="host";
    public static final String PORT="port";
    public static final String AutoDisconnectTimeout="autoDisconnectTimeout";
    public static final String PingTimeout="pingTimeout";
    public static final String SecurityPolicy="securityPolicy";
    public static final String ClusterAddress="clusterAddress";
    public static final String ProxyAddress="proxyAddress";
    public static final String CorePoolSize="corePoolSize";
    public static final String MaxPoolSize="maxPoolSize";
    public static final String KeepAliveTime = "keepAliveTime";
    public static final String QueueSize = "queueSize";

}
