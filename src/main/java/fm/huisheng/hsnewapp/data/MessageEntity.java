/*
 * Serializable holder for one message entry, with a sender nickname, text, unread count, whisper
 * link, ids and an int timestamp, exposed through plain accessors. Two getters derive their
 * results through HSHelper instead of returning stored fields: the whisper URL goes through
 * HSHelper.getThumb, and timeAgo formats ts.
 */
package fm.huisheng.hsnewapp.data;

import fm.huisheng.hsnewapp.util.HSHelper;

import java.io.Serializable;

public class MessageEntity implements Serializable {

	/**
	 * Fixed so instances serialized earlier still deserialize; changing it makes Java
	 * serialization reject them.
	 */
	private static final long serialVersionUID = -799668724393556433L;
	private String nickname;
	private String message;
	private int unreadMessageCount;
	private String whisperUrl;
	private String uid;
	private String toUid;
	private String toDid;
	private int ts;
	private Long whisperId;
	public int getTs(){
		return ts;
	}
	public void setTs(int ts){
		this.ts = ts;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}
	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}
	/**
	 * Returns HSHelper.getThumb of the stored value, not the raw string given to setWhisperUrl, so
	 * a set followed by a get need not return the same text.
	 */
	public String getWhisperUrl() {
		return HSHelper.getThumb(whisperUrl);
	}
	
	/**
	 * Same source URL as the no-argument getter, passed to HSHelper.getThumb with the requested
	 * width and height.
	 */
	public String getWhisperUrl(int w,int h) {
		return HSHelper.getThumb(whisperUrl,w,h);
	}
	
	public void setWhisperUrl(String whisperUrl) {
		this.whisperUrl = whisperUrl;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getToUid() {
		return toUid;
	}
	public void setToUid(String toUid) {
		this.toUid = toUid;
	}
	public String getToDid() {
		return toDid;
	}
	public void setToDid(String toDid) {
		this.toDid = toDid;
	}
	/**
	 * Computed on every call from ts, so the text changes as time passes.
	 */
	public String timeAgo(){
		return HSHelper.timeAgo(ts);
	}
	public Long getWhisperId() {
		return whisperId;
	}
	public void setWhisperId(Long whisperId) {
		this.whisperId = whisperId;
	}
}
