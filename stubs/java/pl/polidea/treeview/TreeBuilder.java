/*
 * Stand-in for the tree view library's builder (no registry serves it). The reader only names it
 * as a return type; the table of contents itself comes from RMBook.getRootOfToc.
 */
package pl.polidea.treeview;

public class TreeBuilder<T> {
}
