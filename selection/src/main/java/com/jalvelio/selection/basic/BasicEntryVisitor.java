/*
 * Visitor without a result, dispatched by BasicEntry.accept to the file or folder overload.
 */
package com.jalvelio.selection.basic;

interface BasicEntryVisitor {
    void visit(BasicItem item);

    void visit(BasicNode node);
}
