/*
 * Holds a message with parallel start and end offset lists for spoiler ranges; count tracks how
 * many ranges addItem added.
 */
package library;

import java.util.ArrayList;

public class SpoilerObject {

    public String message;
    public ArrayList<Integer> start;
    public ArrayList<Integer> end;
    public int count;

    public SpoilerObject() {
        this.message = "";
        start = new ArrayList<>();
        end = new ArrayList<>();
        this.count = 0;
    }

    public void addItem(int _start, int _end) {
        this.count++;
        this.start.add(_start);
        this.end.add(_end);
    }

    /**
     * Rewrites range index mod; position 5 and length 3 give 5 to 8.
     */
    public void modifyStart(int position, int length, int mod) {
        this.start.set(mod,position);
        this.end.set(mod, position + length);
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
