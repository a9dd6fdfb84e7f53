/*
 * QuerySystem defaults to ROOT; a system overrides getHierarchyScope to return ALL.
 */
package com.hypixel.hytale.component.system;

/**
 * Which entities a query system sees: only root entities (those without a parent), or every entity, children included.
 */
public enum HierarchyScope {
   ROOT,
   ALL;
}
