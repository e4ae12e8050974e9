// Stand-in for the list holder of me.everything.providers (an Android content provider reader
// library that can't be had here): a small class written for this project, not the library.
package me.everything.providers.core;

import java.util.List;

/** The rows a provider query read. */
public class Data<T> {

    private final List<T> list;

    public Data(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }
}
