/*
 * Holds one chat message: its id, direction, type, text, timestamp, and the sent and error flags
 * that track its delivery. timeAgo formats the timestamp through HSHelper.
 */
package fm.huisheng.hsnewapp.data;

import fm.huisheng.hsnewapp.util.HSHelper;

import java.io.Serializable;

/**
 * One chat bubble. Serializable, since a list of them travels in a broadcast.
 */
public class M implements Serializable {

	/**
	 * Fixed, so a list serialized into a broadcast reads back into this class.
	 */
	private static final long serialVersionUID = -3358411036297581735L;
	/**
	 * Negative while sending (a temporary id), then the server's id.
	 */
	private long id;
	/**
	 * 0 sent by me, 1 received.
	 */
	private int direction;
	private int type;
	private String content;
	/**
	 * Unix seconds.
	 */
	private long ts;
	private boolean sent;
	private boolean error;

	public M() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	/**
	 * Passes the stored seconds straight to HSHelper.
	 */
	public String timeAgo() {
		return HSHelper.timeAgo(ts);
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
}
