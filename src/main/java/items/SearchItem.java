/*
 * Holds a search result type and its title followed by the count, such as "Videos (3)".
 */
package items;

public class SearchItem {
    public String title;
    public String type;

    public SearchItem() {
    }

    public SearchItem(String getType, String getTitle, int total) {
        type = getType;
        title = getTitle + " (" + total + ")";
    }
}
