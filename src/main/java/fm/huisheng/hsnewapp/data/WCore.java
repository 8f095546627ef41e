/*
 * Declares an empty public class in the data package.
 */
package fm.huisheng.hsnewapp.data;

public class WCore {
}
