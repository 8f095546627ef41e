/*
 * Holds an ad's image URL, title and web URL, filled through setters; only the title and web URL
 * can be read back.
 */
package fm.huisheng.hsnewapp.data;

/**
 * The ad shown in the left drawer.
 */
public class AdBlock {

	private String img_url;
	private String title;
	private String web_url;

	public AdBlock() {
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWeb_url() {
		return web_url;
	}

	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}
}
