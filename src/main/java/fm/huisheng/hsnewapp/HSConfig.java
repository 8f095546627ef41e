package fm.huisheng.hsnewapp;

public final class HSConfig {

    /**
     * True shows every guide on every visit. Each guide otherwise shows while its stored version
     * is below the one here.
     */
    public static final boolean GUIDE_DEBUG = false;
    public static final int GUIDE_VERSION = 1;
    public static final int GUIDE_DETAIL_VERSION = 1;
    /**
     * The chat tooltip shows while the stored value is below GUIDE_REPLY_TOOLTIP and then stores
     * GUIDE_MESSAGE_BUTTON, so that one must not be smaller.
     */
    public static final int GUIDE_REPLY_TOOLTIP = 1;
    public static final int GUIDE_MESSAGE_BUTTON = 1;

    /**
     * Where the poster's picture came from.
     */
    public static final int PHOTO_TYPE_CAMERA = 1;
    public static final int PHOTO_TYPE_LOCAL_GALLERY = 2;
    public static final int PHOTO_TYPE_NETWORK = 3;

    /**
     * Gallery tags shown until the server's list is cached. Each label is the tag sent, so it must
     * be the server's tag string and hold no comma.
     */
    public static final String[] GALLERY_TAGLIST = {"风景", "城市", "校园", "星空", "动物", "美食", "情侣", "文艺"};
}
