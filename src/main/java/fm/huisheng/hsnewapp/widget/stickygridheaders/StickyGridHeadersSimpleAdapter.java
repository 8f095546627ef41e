package fm.huisheng.hsnewapp.widget.stickygridheaders;

/**
 * An adapter whose items are grouped under headers by getHeaderId: com.tonicartos'
 * StickyGridHeadersSimpleAdapter.
 */
public interface StickyGridHeadersSimpleAdapter extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter {
}
