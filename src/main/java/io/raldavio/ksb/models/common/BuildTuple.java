/*
 * Pair of parent and child key strings, fixed once in the constructor.
 */
package io.raldavio.ksb.models.common;

public class BuildTuple {
    public final String parentKey;
    public final String childKey;

    public BuildTuple(String parentKey, String childKey) {
        this.parentKey = parentKey;
        this.childKey = childKey;
    }
}
