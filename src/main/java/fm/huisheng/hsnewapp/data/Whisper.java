/*
 * Jackson-mapped copy of a whisper as it appears in a topic, read through direct field access.
 * convertToW turns it into the app's W model.
 */
package fm.huisheng.hsnewapp.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/**
 * A whisper inside a topic's JSON. Jackson fills the fields directly; each is named as its JSON
 * key.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Whisper implements Serializable {

	private static final long serialVersionUID = -2911502734158213655L;
	private int id;
	private String whisper_url;
	private String content;
	private String nickname;
	private String did;
	private String mid;
	private int likeit;
	private int comment_count;
	/**
	 * Whole seconds as an int, passed to W.setTs unchanged.
	 */
	private int created_timestamp;
	private String location_str;
	private double lat, lng;
	/**
	 * Stays -1 when the key is absent, because Jackson leaves fields it does not find at their
	 * initial value.
	 */
	private int comment_to_id = -1;
	private String hs_created_time;
	private String source_url;
	private int category_id;
	private String category_name;

	/**
	 * Without the image query; the caller appends it.
	 */
	public String getWhisper_url() {
		return whisper_url;
	}

	/**
	 * The same fields HSHelper.convertToW reads from JSON. Content and did are never null in the
	 * result, since the detail screen reads both.
	 */
	public W convertToW() {
		// Copies field by field into a new W, so later setter calls on one object do not affect
		// the other.
		W w = new W();
		w.setId(id);
		w.setUrl(whisper_url);
		w.setContent(content != null ? content : "");
		w.setNickname(nickname);
		w.setDid(did != null ? did : "");
		w.setMid(mid);
		w.setLikeit(likeit);
		w.setCommentCount(comment_count);
		w.setTs(created_timestamp);
		w.setLocationStr(location_str);
		w.setLat(lat);
		w.setLng(lng);
		w.setCommentToId(comment_to_id);
		w.setHsCreatedTime(hs_created_time);
		w.setSourceUrl(source_url);
		w.setCategory_id(category_id);
		w.setCategory_name(category_name);
		return w;
	}
}
