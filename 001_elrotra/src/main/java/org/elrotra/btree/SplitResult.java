package org.elrotra.btree;

class SplitResult {
  /** node contains the upper elements 
   */
  BTreeNode node;
  /** pivot is the key that separates the new node from its left sibling in the parent */
  int pivot;
}
