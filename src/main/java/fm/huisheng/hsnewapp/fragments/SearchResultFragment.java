/*
 * Declares an empty class with no members that extends only Object.
 */
package fm.huisheng.hsnewapp.fragments;

public class SearchResultFragment {
}
