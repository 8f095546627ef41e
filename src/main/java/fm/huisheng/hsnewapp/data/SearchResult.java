/*
 * Value for one found picture: a thumbnail URL, a full URL, and a state number marking the list it
 * came from, all set through setters.
 */
package fm.huisheng.hsnewapp.data;

/**
 * One picture found by a search or a gallery tag.
 */
public class SearchResult {

	/**
	 * Which list it came from (search or gallery).
	 */
	private int state;
	private String thumbUrl;
	private String url;

	public SearchResult() {
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
