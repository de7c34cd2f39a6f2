// Stand-in for org.kymjs.chat.bean.Faceicon (library not served by any reachable registry): a face image path.
package org.kymjs.chat.bean;

public class Faceicon {
    private final String path;

    public Faceicon(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
