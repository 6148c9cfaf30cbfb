/*
 * Holds configuration as a two-level map (group mark → key → value) shared through one static
 * instance, and every access to that map locks the same lazily created object. from() loads
 * "mark/key=value" text lines as strings and to() writes entries back in that form. The typed
 * getters read through get() and convert with ObjectConvert, returning the caller's default when a
 * value is missing or won't convert. The server accessors further down all use the MARK group and
 * supply their own defaults.
 */
package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.utils.NetworkUtil;
import cn.com.torlario.fox.server.utils.ObjectConvert;
import cn.com.torlario.fox.server.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings implements SettingsKey {

	/**
	 * Put after every entry in to(), then trimmed off the end so the output has no trailing line
	 * break.
	 */
	private static final String LINE_SPLITOR="\r\n";
	private static final String ENCODING="UTF-8";


	private Map<String, Map<String,Object>> allMap = new HashMap<>();

	/**
	 * Created on first use by mutex(); volatile lets other threads see the published lock object,
	 * so they all lock the same one rather than this.
	 */
	private volatile Object mutexDoNotUseDirectly;
	private Object mutex(){
		Object mutex = mutexDoNotUseDirectly;
		if(mutex==null){
			synchronized (this) {
				mutex=mutexDoNotUseDirectly;
				if(mutex==null){
					mutexDoNotUseDirectly = mutex =new Object();
				}
			}
		}
		return mutex;
	}

	private static Settings instance = new Settings();

	public static Settings getInstance(){
		return instance;
	}

	/**
	 * Builds the text while holding the lock and writes after releasing it; the order follows
	 * HashMap iteration, so it can vary between runs.
	 */
	public void to(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		synchronized (mutex()) {
			for(String mark : allMap.keySet()) {
				Map<String, Object> map=allMap.get(mark);
				if(map==null) continue;
				for (String key : map.keySet()) {
					Object value = map.get(key);
					sb.append(mark);
					sb.append("/");
					sb.append(key);
					sb.append("=");
					try {
						// If conversion throws, the value's own string form is appended instead,
						// so one odd value doesn't abort the dump.
						sb.append(ObjectConvert.object2Str(value));
					} catch (Exception e) {
						sb.append(value);
					}
					sb.append(LINE_SPLITOR);
				}
			}
		}
		// For one entry "server/port=9100\r\n" (length 18), end is 16 and "server/port=9100" is
		// written; with no entries end is -2 and nothing is written or flushed.
		int end = sb.length()-LINE_SPLITOR.length();
		if(end > 0){
			String content = sb.substring(0, end);
			byte[] bytes = content.getBytes(ENCODING);
			out.write(bytes);
			out.flush();
		}
	}

	/**
	 * Splits at the first '=' and then at the first '/' of the left part, so "a/b/c=x=y" stores
	 * mark "a", key "b/c", value "x=y". Lines without both separators are skipped, values stay
	 * strings and replace earlier ones, and the whole read holds the lock.
	 */
	public void from(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODING));
		String line;
		synchronized(mutex()) {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if(line.length()==0) continue;
				char c = line.charAt(0);
				if(c=='#') continue;//注释
				int index = line.indexOf("=");
				if(index != -1){
					String prePart = line.substring(0, index).trim();
					String postPart = line.substring(index+1).trim();
					index = prePart.indexOf("/");
					if(index != -1) {
						String mark = prePart.substring(0, index).trim();
						String key = prePart.substring(index + 1).trim();
						String value = postPart.trim();
						//put data
						//mark/key=value
						System.out.println(String.format("%s,%s,%s",mark,key,value));
						// The group map is made on the first key seen for a new mark.
						Map<String, Object> map=allMap.get(mark);
						if(map==null){
							map=new HashMap<>();
							allMap.put(mark,map);
						}
						map.put(key, value);
					}
				}
			}
		}
	}


	public boolean containsKey(String mark){
		synchronized(mutex()){
			return allMap.containsKey(mark);
		}
	}
	public boolean containsKey(String mark, String key){
		synchronized(mutex()){
			Map<String, Object> appMap=allMap.get(mark);
			if(appMap==null) return false;
			return appMap.containsKey(key);
		}
	}

	public void put(String mark, String key, Object value){
		synchronized(mutex()){
			Map<String, Object> appMap=allMap.get(mark);
			if(appMap==null) {
				appMap=new HashMap<>();
				allMap.put(mark,appMap);
			}
			appMap.put(key,value);
		}
	}

	/**
	 * A key mapped to null counts as absent, so defaultValue is returned for it too.
	 */
	public Object get(String mark, String key, Object defaultValue){
		synchronized (mutex()) {
			Map<String, Object> appMap = allMap.get(mark);
			Object value = null;
			if (appMap != null) {
				value = appMap.get(key);
			}
			if (value == null) value = defaultValue;
			return value;
		}
	}
	/**
	 * The typed getters below follow this pattern, so a stored "abc" read through getInt returns
	 * defaultValue instead of throwing.
	 */
	public String getString(String mark, String key, String defaultValue){
		Object value = get(mark, key, null);
		if(value!=null){
			try {
				return ObjectConvert.convert(value, String.class);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
	public boolean getBoolean(String mark, String key, boolean defaultValue){
		Object value = get(mark, key, null);
		if(value!=null){
			try {
				return ObjectConvert.convert(value, Boolean.class);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
	public int getInt(String mark, String key, int defaultValue){
		Object value = get(mark, key, null);
		if(value!=null){
			try {
				return ObjectConvert.convert(value, Integer.class);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public long getLong(String mark, String key, long defaultValue){
		Object value = get(mark, key, null);
		if(value!=null){
			try {
				return ObjectConvert.convert(value, Long.class);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public float getFloat(String mark, String key, float defaultValue){
		Object value = get(mark, key, null);
		if(value!=null){
			try {
				return ObjectConvert.convert(value, Float.class);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public double getDouble(String mark, String key, double defaultValue){
		Object value = get(mark, key, null);
		if(value!=null){
			try {
				return ObjectConvert.convert(value, Double.class);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public void setHost(String host){
		put(MARK, HOST, host);
	}
	/**
	 * An empty or missing host is resolved to the local IP, or to loopback if that lookup throws,
	 * and saved so later calls return the same value.
	 */
	public String getHost(){
		String host = getString(MARK, HOST, "");
		if(StringUtil.isEmpty(host)){
			try {
				host = NetworkUtil.getLocalIP();
			} catch (Exception e) {
				host = "127.0.0.1";
			}
			put(MARK, HOST, host);
		}
		return host;
	}

	public void setPort(int port){
		put(MARK, PORT, port);
	}

	public int getPort(){
		return getInt(MARK, PORT, 9100);
	}

	public void setAutoDisconnectTimeout(int autoDisconnectTimeout) {
		put(MARK, AutoDisconnectTimeout, autoDisconnectTimeout);
	}

	public int getAutoDisconnectTimeout() {
		return getInt(MARK, AutoDisconnectTimeout, 60*1000);
	}

	public void setPingTimeout(int pingTimeout) {
		put(MARK, PingTimeout, pingTimeout);
	}

	public int getPingTimeout() {
		return getInt(MARK, PingTimeout, 300);
	}

	public void setSecurityPolicy(String securityPolicy) {
		put(MARK, SecurityPolicy, securityPolicy);
	}

	public String getSecurityPolicy() {
		return getString(MARK, SecurityPolicy, "none");
	}

	/**
	 * Joins with ", ", so ["a","b","c"] is stored as "a, b, c" and an empty list as ""; a null
	 * list throws when stream() is called.
	 */
	public void setClusterAddress(List<String> list) {
		String s = list.stream().reduce((acc,item)->{
			acc=String.format("%s, %s",acc, item);
			return acc;
		}).orElse("");
		put(MARK, ClusterAddress, s);
	}

	/**
	 * Splits the stored string on ","; an empty or missing value gives an empty list.
	 */
	public List<String> getClusterAddress() {
		List<String> list = new ArrayList<>();
		String s = getString(MARK, ClusterAddress, "");
		if(StringUtil.isEmpty(s)) {
			return list;
		}else{
			String[] ss = StringUtil.split(s,",");
			for(int i=0;i<ss.length;i++){
				list.add(ss[i]);
			}
			return list;
		}
	}

	/**
	 * Stored in the same joined form as the cluster list and read back by getProxyAddress the same
	 * way.
	 */
	public void setProxyAddress(List<String> list) {
		String s = list.stream().reduce((acc,item)->{
			acc=String.format("%s, %s",acc, item);
			return acc;
		}).orElse("");
		put(MARK, ProxyAddress, s);
	}

	public List<String> getProxyAddress() {
		List<String> list = new ArrayList<>();
		String s = getString(MARK, ProxyAddress, "");
		if(StringUtil.isEmpty(s)) {
			return list;
		}else{
			String[] ss = StringUtil.split(s,",");
			for(int i=0;i<ss.length;i++){
				list.add(ss[i]);
			}
			return list;
		}
	}

	public void setCorePoolSize(int corePoolSize) {
		put(MARK,CorePoolSize, corePoolSize);
	}

	/**
	 * If a key is absent or won't convert to int, the pool getters below return their fixed
	 * defaults.
	 */
	public int getCorePoolSize() {
		return getInt(MARK, CorePoolSize, 50);
	}

	public void setMaxPoolSize(int maxPoolSize) {
		put(MARK,MaxPoolSize, maxPoolSize);
	}

	public int getMaxPoolSize() {
		return getInt(MARK,MaxPoolSize, 100);
	}

	public int getKeepAliveTime() {
		return getInt(MARK, KeepAliveTime, 30);
	}

	public void setKeepAliveTime(int keepAliveTime) {
		put(MARK, KeepAliveTime, keepAliveTime);
	}

	public int getQueueSize(){
		return getInt(MARK, QueueSize, 100);
	}

	public void setQueueSize(int queueSize){
		put(MARK, QueueSize, queueSize);
	}

}
