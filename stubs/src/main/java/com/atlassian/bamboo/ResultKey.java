// Stand-in for the host's ResultKey type, with only the members the plug-in uses.
package com.atlassian.bamboo;

public interface ResultKey {
    String getKey();
}
