/*
 * Serializable value for one category, with an id, a name, a logo path and a selected flag,
 * exposed through getters only.
 */
package fm.huisheng.hsnewapp.data;

import java.io.Serializable;

/**
 * A category from /api/category/li. Jackson fills the fields through the getters' names.
 */
public class Category implements Serializable {

	/**
	 * Fixed, so serialized copies stay readable after fields change.
	 */
	private static final long serialVersionUID = 5213937720911367394L;
	private int id;
	private String name;
	/**
	 * Without extension; the client appends ".png".
	 */
	private String logo_url;
	/**
	 * True shows the cell as selected.
	 */
	private boolean state;

	public Category() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public boolean isState() {
		return state;
	}
}
