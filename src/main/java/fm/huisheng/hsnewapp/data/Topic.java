/*
 * Serializable topic record, also tagged with the ShowData marker, holding ids, names, URLs,
 * timestamps as strings, flags as nullable Integers, the topic's whispers and whisper ids, and
 * latest/hot preview fields. Most accessors store and return fields unchanged. getDescription,
 * getLatest_content and getHot_content decode text by turning '+' into a space and the fullwidth
 * '＋' into '+'. Identity for equals and hashCode rests only on id and name, and toString is built
 * by reflection over every field.
 */
package fm.huisheng.hsnewapp.data;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Topic implements Serializable,ShowData {

	/**
	 * Fixed so serialized Topics stay readable; changing it breaks deserializing older instances.
	 */
	private static final long serialVersionUID = 8381038031528257272L;

	private int id;
	private String name;
	private String promo_url;
	private String description;
	private Integer status;
	private String cover_url;
	/**
	 * Kept apart from wids; nothing in this class keeps the two lists consistent.
	 */
	private List<Whisper> whispers;
	private List<Integer> wids;
	private String created_time;
	private String updated_time;
	private Integer ispromo;
	private Integer iseditor;
	private String position_updated_time;
	private int position;
	/**
	 * Starts as "" rather than null, so reading it never yields null unless null is set.
	 */
	private String headerName = "";
	private long headerID;

	private String latest_whisper_url;

	public String getLatest_whisper_url() {
		return latest_whisper_url;
	}

	public void setLatest_whisper_url(String latest_whisper_url) {
		this.latest_whisper_url = latest_whisper_url;
	}

	public String getHot_whisper_url() {
		return hot_whisper_url;
	}

	public void setHot_whisper_url(String hot_whisper_url) {
		this.hot_whisper_url = hot_whisper_url;
	}

	private String hot_whisper_url;

	public long getHeaderID() {
		return headerID;
	}

	public void setHeaderID(long headerID) {
		this.headerID = headerID;
	}

	public String getHeaderName() {
		return headerName;
	}

	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPromo_url() {
		return promo_url;
	}

	public void setPromo_url(String promo_url) {
		this.promo_url = promo_url;
	}

	/**
	 * Returns null when unset. The order of replacements matters: "a+b＋c" becomes "a b＋c" after
	 * the first step and then "a b+c"; reversing them would turn the converted plus into a space
	 * too.
	 */
	public String getDescription() {
		if (this.description != null)
			return description.replace("+", " ").replace("＋", "+");
		else
			return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getCreated_time() {
		return created_time;
	}

	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}

	public String getUpdated_time() {
		return updated_time;
	}

	public void setUpdated_time(String updated_time) {
		this.updated_time = updated_time;
	}

	public Integer getIspromo() {
		return ispromo;
	}

	public void setIspromo(Integer ispromo) {
		this.ispromo = ispromo;
	}

	public Integer getIseditor() {
		return iseditor;
	}

	public void setIseditor(Integer iseditor) {
		this.iseditor = iseditor;
	}

	public String getPosition_updated_time() {
		return position_updated_time;
	}

	public void setPosition_updated_time(String position_updated_time) {
		this.position_updated_time = position_updated_time;
	}

	public List<Integer> getWids() {
		return wids;
	}

	public void setWids(List<Integer> wids) {
		this.wids = wids;
	}

	public List<Whisper> getWhispers() {
		return whispers;
	}

	public void setWhispers(List<Whisper> whispers) {
		this.whispers = whispers;
	}

	/**
	 * Reflection covers every field, including the whispers list, so new fields appear in the
	 * output automatically.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Hashes the same two fields that equals compares, so equal Topics get equal hashes; adding a
	 * field to one method needs the same change in the other.
	 */
	public int hashCode() {
		return new HashCodeBuilder(17, 31).
				append(id).append(name).toHashCode();
	}

	/**
	 * Two Topics with the same id and name are equal even if all other fields differ; instanceof
	 * also lets a subclass instance compare equal.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (o == this) {
			return true;
		} else if (!(o instanceof Topic)) {
			return false;
		}
		
		Topic other = (Topic) o;

		return new EqualsBuilder().append(this.id, other.id)
				.append(this.name, other.name).isEquals();
	}

	/**
	 * Unlike getDescription, returns "" for both null and empty input, so callers never get null
	 * here.
	 */
	public String getLatest_content() {
		if (this.latest_content != null && !this.latest_content.equals(""))
			return this.latest_content.replace("+", " ").replace("＋", "+");
		else
			return "";
	}

	public void setLatest_content(String latest_content) {
		this.latest_content = latest_content;
	}

	private String latest_content;

	public String getLatest_source_url() {
		return latest_source_url;
	}

	public void setLatest_source_url(String latest_source_url) {
		this.latest_source_url = latest_source_url;
	}

	/**
	 * Same decoding and empty-string fallback as getLatest_content, applied to hot_content.
	 */
	public String getHot_content() {

		if (this.hot_content != null && !this.hot_content.equals(""))
			return this.hot_content.replace("+", " ").replace("＋", "+");
		else
			return "";
	}

	public void setHot_content(String hot_content) {
		this.hot_content = hot_content;
	}

	public String getHot_source_url() {
		return hot_source_url;
	}

	public void setHot_source_url(String hot_source_url) {
		this.hot_source_url = hot_source_url;
	}

	private String latest_source_url;
	private String hot_content;
	private String hot_source_url;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getCover_url() {
		return cover_url;
	}

	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}

}
