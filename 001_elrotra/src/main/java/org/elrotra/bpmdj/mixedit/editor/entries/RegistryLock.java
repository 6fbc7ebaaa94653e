package org.elrotra.bpmdj.mixedit.editor.entries;

/**
 * Lock object of the entry registry.
 */
final class RegistryLock
  {
  }
