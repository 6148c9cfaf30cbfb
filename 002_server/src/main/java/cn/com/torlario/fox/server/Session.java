/*
 * Holds one mutable address; clone returns a new session with the same address, so later changes
 * stay separate.
 */
package cn.com.torlario.fox.server;

/**
 * 消息会话，记录消息的来源或目标地址.
 *
 */
public class Session {
	private String address;

	public Session(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public Session clone() {
		return new Session(this.address);
	}
}
