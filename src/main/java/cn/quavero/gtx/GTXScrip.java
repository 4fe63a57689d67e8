/*
 * Groups one print job's elements under an id and a name; the print path reads the element list in
 * order.
 */
package cn.quavero.gtx;

import java.util.List;

/**
 * A print script: an id, a name and the elements printed in their order.
 */
public class GTXScrip {
    int id;
    String name;
    List<GTXScripElement> scripElements;

    /**
     * Keeps the caller's list itself, so later changes to that list show in the script.
     */
    public GTXScrip(int id, String name, List<GTXScripElement> scripElements) {
        this.id = id;
        this.name = name;
        this.scripElements = scripElements;
    }

    public List<GTXScripElement> getScripElements() {
        return scripElements;
    }
}
