/*
 * Records items under three kinds of change, each held in its own collection. A caller reports
 * each add or withdrawal of an item under a kind through update, then reads the three collections
 * or asks whether all are empty. A tracker built with tracking off shares immutable empty lists,
 * so adds are dropped and it stays empty.
 */
package com.velmetia.codegen.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * A simple tracker of changed, added and removed items.
 */
public class ChangeTracker<T> {

  private final Collection<T> changedItems;
  private final Collection<T> addedItems;
  private final Collection<T> removedItems;

  /**
   * With track false all three fields share the JDK's single immutable empty list, which update
   * recognises by identity; with track true each kind gets its own insertion-ordered set that
   * ignores duplicates.
   */
  public ChangeTracker(boolean track) {
    this(track ? new LinkedHashSet<T>() : Collections.<T>emptyList(), track ? new LinkedHashSet<T>() : Collections.<T>emptyList(), track ? new LinkedHashSet<T>() : Collections.<T>emptyList());
  }

  public ChangeTracker(Collection<T> changedItems, Collection<T> addedItems, Collection<T> removedItems) {
    this.changedItems = changedItems;
    this.addedItems = addedItems;
    this.removedItems = removedItems;
  }

  /**
   * The added flag chooses between adding and removing the item in the collection picked by kind;
   * a null kind fails at the switch with a NullPointerException.
   */
  @SuppressWarnings("unchecked")
  public void update(Object affected, ChangeKind kind, boolean added) {
    Collection<T> collection;
    switch (kind) {
    case REMOVED_RESOURCES:
      collection = getRemovedItems();
      break;
    case ADDED_RESOURCES:
      collection = getAddedItems();
      break;
    case CHANGED_RESOURCES:
      collection = getChangedItems();
      break;
    default:
      throw new IllegalArgumentException();
    }
    if (added) {
      // The identity check skips adding only to the shared empty list; collections passed to the
      // second constructor are always written to.
      if (collection != Collections.<T>emptyList()) {
        collection.add((T) affected);
      }
    } else {
      collection.remove(affected);
    }
  }

  public enum ChangeKind {
    /**
     * Each label is what toString returns for its kind.
     */
    REMOVED_RESOURCES("Deleted files:"), ADDED_RESOURCES("Added files:"), CHANGED_RESOURCES("Modified files:");
    private ChangeKind(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }

    private final String label;
  }

  public boolean isEmpty() {
    if (changedItems.isEmpty() && removedItems.isEmpty() && addedItems.isEmpty()) {
      return true;
    }

    return false;
  }

  public Collection<T> getChangedItems() {
    return changedItems;
  }

  public Collection<T> getAddedItems() {
    return addedItems;
  }

  public Collection<T> getRemovedItems() {
    return removedItems;
  }

}
