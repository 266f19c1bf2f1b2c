// Stand-in for the IDE's tree component.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;

public class Tree extends JTree {
}
