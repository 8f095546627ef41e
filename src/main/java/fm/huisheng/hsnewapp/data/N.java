/*
 * Public-field value for one activity entry on a post, with counts, type, image URL and time.
 * Helper methods format the time and derive thumbnail URLs through HSHelper.
 */
package fm.huisheng.hsnewapp.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fm.huisheng.hsnewapp.util.HSHelper;

import java.io.Serializable;

/**
 * Activity on one of my posts: hearts (activityType 1) or replies (any other type).
 */
public class N implements Serializable {

	private static final long serialVersionUID = 1697215343585302170L;
	public int totalCount, unreadCount, activityType;
	public String url;
	/**
	 * Unix seconds.
	 */
	public long createdTimeTs;
	/**
	 * The post this belongs to. Left out of JSON, where it would loop back through W.n.
	 */
	@JsonIgnore
	public W w;

	public String timeAgo() {
		return HSHelper.timeAgo(createdTimeTs);
	}

	public String thumburl() {
		return HSHelper.getThumb(url);
	}

	/**
	 * Same thumbnail lookup, with an explicit width and height.
	 */
	public String thumburl(int w, int h) {
		return HSHelper.getThumb(url, w, h);
	}
}
