package fm.huisheng.hsnewapp.data;

/**
 * Marker interface with no methods; Topic implements it.
 */
public interface ShowData {
}
