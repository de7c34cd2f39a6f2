// Stand-in for org.kymjs.chat.bean.Emojicon (library not served by any reachable registry): an emoji's text.
package org.kymjs.chat.bean;

public class Emojicon {
    private final String value;

    public Emojicon(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
