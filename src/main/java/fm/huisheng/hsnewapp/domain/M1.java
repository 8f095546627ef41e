/*
 * Describes one row of the OrmLite table "m". The row has an integer primary key in column m_id
 * and string columns for users, a message, counts, read state, direction and several created and
 * updated times. Every column sets useGetSet, so OrmLite reads and writes values through the
 * get/set pairs below rather than touching the fields directly. The class is Serializable, and
 * toString dumps every field by reflection.
 */
package fm.huisheng.hsnewapp.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Queries against this table must use the column names. Each column name equals its field name
 * except id, which maps to m_id.
 */
@DatabaseTable(tableName = "m")
public class M1 implements Serializable {

    /**
     * With useGetSet = true, OrmLite finds the accessors by capitalizing the field name's first
     * letter, so source_user maps to getSource_user and setSource_user. Renaming a field without
     * its accessor, or the reverse, breaks the mapping.
     */
    @DatabaseField(columnName = "source_user",useGetSet = true)
    private String source_user;
    @DatabaseField(columnName = "source_user_id",useGetSet = true)
    private String source_user_id;
    @DatabaseField(columnName = "whisper_url",useGetSet = true)
    private String whisper_url;
    /**
     * Read state is a string column, not a boolean, so it holds whatever text callers stored.
     * Compare it as text.
     */
    @DatabaseField(columnName = "isread",useGetSet = true)
    private String isread;


	@DatabaseField(columnName = "direction",useGetSet = true)
	private String direction;
	@DatabaseField(columnName = "hs_created_time",useGetSet = true)
	private String hs_created_time;
	@DatabaseField(columnName = "updated_time",useGetSet = true)
	private String updated_time;
	@DatabaseField(columnName = "target_user_id",useGetSet = true)
	private String target_user_id;
	@DatabaseField(columnName = "message",useGetSet = true)
	private String message;
	/**
	 * The primary key uses id = true without generatedId, so the caller must set a unique m_id
	 * before create, and an unset id is 0. A second create with the same id fails, while
	 * createOrUpdate overwrites the existing row.
	 */
	@DatabaseField(columnName = "m_id",useGetSet = true,id = true)
	private int id;
	/**
	 * Counts are stored as strings: parse them before doing arithmetic, and expect null when a
	 * count was never set.
	 */
	@DatabaseField(columnName = "unread_message_count",useGetSet = true)
	private String unread_message_count;
	@DatabaseField(columnName = "to_did",useGetSet = true)
	private String to_did;
	@DatabaseField(columnName = "more",useGetSet = true)
	private String more;
	@DatabaseField(columnName = "related_user_id",useGetSet = true)
	private String related_user_id;
	@DatabaseField(columnName = "whisper_id",useGetSet = true)
	private String whisper_id;
	@DatabaseField(columnName = "target_user",useGetSet = true)
	private String target_user;
	@DatabaseField(columnName = "updated_timestamp",useGetSet = true)
	private String updated_timestamp;
	@DatabaseField(columnName = "created_timestamp",useGetSet = true)
	private String created_timestamp;
	@DatabaseField(columnName = "user_id",useGetSet = true)
	private String user_id;
	@DatabaseField(columnName = "hs_updated_time",useGetSet = true)
	private String hs_updated_time;
	@DatabaseField(columnName = "message_count",useGetSet = true)
	private String message_count;
	@DatabaseField(columnName = "created_time",useGetSet = true)
	private String created_time;
	/**
	 * Reflection walks every field, so the output includes the message text and user ids. Newly
	 * added fields appear in it automatically.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	public String getSource_user() {
		return source_user;
	}
	public void setSource_user(String source_user) {
		this.source_user = source_user;
	}
	public String getSource_user_id() {
		return source_user_id;
	}
	public void setSource_user_id(String source_user_id) {
		this.source_user_id = source_user_id;
	}
	public String getWhisper_url() {
		return whisper_url;
	}
	public void setWhisper_url(String whisper_url) {
		this.whisper_url = whisper_url;
	}
	public String getIsread() {
		return isread;
	}
	public void setIsread(String isread) {
		this.isread = isread;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public String getHs_created_time() {
		return hs_created_time;
	}
	public void setHs_created_time(String hs_created_time) {
		this.hs_created_time = hs_created_time;
	}
	public String getUpdated_time() {
		return updated_time;
	}
	public void setUpdated_time(String updated_time) {
		this.updated_time = updated_time;
	}
	public String getTarget_user_id() {
		return target_user_id;
	}
	public void setTarget_user_id(String target_user_id) {
		this.target_user_id = target_user_id;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUnread_message_count() {
		return unread_message_count;
	}
	public void setUnread_message_count(String unread_message_count) {
		this.unread_message_count = unread_message_count;
	}
	public String getTo_did() {
		return to_did;
	}
	public void setTo_did(String to_did) {
		this.to_did = to_did;
	}
	public String getMore() {
		return more;
	}
	public void setMore(String more) {
		this.more = more;
	}
	public String getRelated_user_id() {
		return related_user_id;
	}
	public void setRelated_user_id(String related_user_id) {
		this.related_user_id = related_user_id;
	}
	public String getWhisper_id() {
		return whisper_id;
	}
	public void setWhisper_id(String whisper_id) {
		this.whisper_id = whisper_id;
	}
	public String getTarget_user() {
		return target_user;
	}
	public void setTarget_user(String target_user) {
		this.target_user = target_user;
	}
	public String getUpdated_timestamp() {
		return updated_timestamp;
	}
	public void setUpdated_timestamp(String updated_timestamp) {
		this.updated_timestamp = updated_timestamp;
	}
	public String getCreated_timestamp() {
		return created_timestamp;
	}
	public void setCreated_timestamp(String created_timestamp) {
		this.created_timestamp = created_timestamp;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getHs_updated_time() {
		return hs_updated_time;
	}
	public void setHs_updated_time(String hs_updated_time) {
		this.hs_updated_time = hs_updated_time;
	}
	public String getMessage_count() {
		return message_count;
	}
	public void setMessage_count(String message_count) {
		this.message_count = message_count;
	}
	public String getCreated_time() {
		return created_time;
	}
	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}
	
	/**
	 * Keeps Java serialization compatible when fields change. Changing this value makes previously
	 * serialized instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 4427287724143556291L;


}
