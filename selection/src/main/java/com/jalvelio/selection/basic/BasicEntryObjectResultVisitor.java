/*
 * Visitor returning a value, chosen by an entry's accept: file or folder.
 */
package com.jalvelio.selection.basic;

interface BasicEntryObjectResultVisitor<T> {
    T visit(BasicItem item);

    T visit(BasicNode node);
}
