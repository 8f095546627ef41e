/*
 * An ImageView that adds only a W reference, stored by setW and read back by getW.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.widget.ImageView;

import fm.huisheng.hsnewapp.data.W;

public class WFullCell extends ImageView {

	W w;

	public WFullCell(Context context) {
		super(context);
	}

	public W getW() {
		return w;
	}

	public void setW(W w) {
		this.w = w;
	}
}
