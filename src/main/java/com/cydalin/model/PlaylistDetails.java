package com.cydalin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The music played during a workout, as content URIs in playing order
 */
public class PlaylistDetails {
    private final List<String> uriContent = new ArrayList<>();

    public void addContent(String uri) {
        uriContent.add(uri);
    }

    public List<String> getUriContent() {
        return uriContent;
    }
}
