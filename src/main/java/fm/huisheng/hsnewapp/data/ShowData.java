package fm.huisheng.hsnewapp.data;

/**
 * Marker interface with no methods; W and Topic implement it.
 */
public interface ShowData {
}
