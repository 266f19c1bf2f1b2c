// Stand-in for the IDE's disposable interface: something that releases what it holds once.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
