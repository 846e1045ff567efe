/*
 * Keeps an undo stack and a redo stack of actions, each held in an UndoGroup whose entries run
 * newest first. Callers record inverse actions through registerUndoWithTarget. undo() runs the
 * newest undo entry and collects whatever that entry registers into one new redo entry, and redo()
 * does the same in the other direction, so the two stacks feed each other. Nested groupings
 * collapse many registrations into one entry. Three observer lists are told when a non-empty group
 * is about to close, when the top-level stack changes, and after each undo, redo or registration
 * onto the undo stack.
 */
package com.bosch.floorplan.ui.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UndoManager {
    // //////////////////////////////////////////////////////////////////////////////////////
    // interface definitions
    // //////////////////////////////////////////////////////////////////////////////////////
    public interface IUndoEntry {
        public void execute();

        public String getActionName();
    }
    /**
     * A stack of entries that is itself an entry, so groups can nest; parent links a nested group
     * to the group it is pushed onto when it is closed.
     */
    public class UndoGroup extends ArrayList<IUndoEntry> implements IUndoEntry {
        private static final long serialVersionUID = 1L;
        private String actionName;

        private UndoGroup parent;

        @Override
        public void clear() {
            // Clearing a nested group also clears every ancestor through the parent chain and
            // detaches it, so a later endGrouping on it returns the group itself instead of its
            // parent.
            if (parent != null) {
                parent.clear();
                parent = null;
            }

            super.clear();
        }

        public UndoGroup(String name) {
            actionName = name;
        }

        public UndoGroup beginGrouping() {
            // The child inherits the action name, so a nested group carries the name of the group
            // that opened it unless it is renamed.
            final UndoGroup group = new UndoGroup(actionName);
            group.parent = this;
            return group;
        }

        public UndoGroup endGrouping() {
            UndoGroup group = this;
            if (parent != null) {
                // Empty nested groups are dropped rather than pushed, so an undo that registers
                // nothing leaves no empty redo entry; at top level, with no parent, the group is
                // returned unchanged.
                if (size() > 0) {
                    parent.add(this);
                }
                group = parent;
            }

            return group;
        }

        public void execute() {
            // Runs entries newest first, so the actions of a group are reversed in the order they
            // were recorded.
            while (size() > 0) {
                executeLast();
            }
        }

        public void executeLast() {
            if (size() > 0) {
                // The entry is removed before it runs, so the stack no longer holds it while its
                // action executes.
                IUndoEntry entry = remove(size() - 1);
                Log.d(TAG, "Execute: " + entry.getActionName());
                entry.execute();
            }
        }

        public String getActionName() {
            return actionName;
        }

        public void setActionName(String string) {
            actionName = string;
        }

    }
    // //////////////////////////////////////////////////////////////////////////////////////
    // interface definitions
    // //////////////////////////////////////////////////////////////////////////////////////
    public interface UndoManagerWillCloseUndoGroupNotification {
        public void undoManagerWillCloseUndoGroupNotification();
    }

    public interface UndoManagerUndoStackChangedNotification {
        public void undoStackChangedNotification();
    }

    public interface UndoManagerDidCloseUndoGroupNotification {
        public void didChangeUndoStack();
    }

    private static final String TAG = UndoManager.class.getSimpleName();

    /**
     * True only while undo() runs an entry; registrations made then go to the redo stack.
     */
    private boolean isUndoing;

    /**
     * True only while redo() runs an entry; registrations made then leave the redo stack intact.
     */
    private boolean isRedoing;

    /**
     * These are the innermost open groups: beginning a grouping replaces each with a child, and
     * ending one restores its parent.
     */
    UndoGroup undoGroup = new UndoGroup("undo");
    UndoGroup redoGroup = new UndoGroup("redo");
    UndoGroup lastGroup;

    /**
     * Registration is on while this is above zero, and it starts at 1. Each disable must be
     * matched by an enable: two disables and one enable leave 0, which is still off.
     */
    private int undoEnabledCounter = 1;

    private final List<UndoManagerWillCloseUndoGroupNotification> willCloseUndoGroupNotification = new ArrayList<UndoManager.UndoManagerWillCloseUndoGroupNotification>();

    private final List<UndoManagerDidCloseUndoGroupNotification> didCloseUndoGroupNotification = new ArrayList<UndoManager.UndoManagerDidCloseUndoGroupNotification>();

    private final List<UndoManagerUndoStackChangedNotification> undoStackChangedNotification = new ArrayList<UndoManager.UndoManagerUndoStackChangedNotification>();

    public void beginUndoGrouping() {
        // Both stacks nest together so that endUndoGrouping closes a matching pair.
        undoGroup = undoGroup.beginGrouping();
        redoGroup = redoGroup.beginGrouping();
    }

    public boolean canRedo() {
        synchronized (this) {
            return redoGroup.size() > 0;
        }
    }

    public boolean canUndo() {
        synchronized (this) {
            return undoGroup.size() > 0;
        }
    }

    public void disableUndoRegistration() {
        synchronized (this) {
            undoEnabledCounter--;
        }
    }

    public void enableUndoRegistration() {
        synchronized (this) {
            undoEnabledCounter++;
        }
    }

    public void endUndoGrouping() {
        // Observers hear of a closing group only when it holds entries, while the did-change
        // notice below fires regardless.
        if (this.undoGroup.size() > 0) {
            for (final UndoManagerWillCloseUndoGroupNotification h : willCloseUndoGroupNotification) {
                h.undoManagerWillCloseUndoGroupNotification();
            }
        }
        undoGroup = undoGroup.endGrouping();
        redoGroup = redoGroup.endGrouping();
        onDidChangeUndoStack();
    }

    public boolean isUndoRegistrationEnabled() {
        synchronized (this) {
            return undoEnabledCounter > 0;
        }
    }

    public void prepareWithInvocationTarget(IUndoEntry undoAction) {
        registerUndoWithTarget(undoAction);
    }

    public void redo() {
        synchronized (this) {
            isRedoing = true;
            // Actions registered while the redo entry runs land in this nested undo group and
            // become a single undo entry when it closes.
            undoGroup = undoGroup.beginGrouping();
            redoGroup.executeLast();
            undoGroup = undoGroup.endGrouping();
            isRedoing = false;
            onUndoStackChanged();
        }
    }

    public void registerDidCloseUndoGroupNotification(UndoManagerDidCloseUndoGroupNotification observer) {
        // An observer registered twice is still notified once.
        if (!didCloseUndoGroupNotification.contains(observer)) {
            didCloseUndoGroupNotification.add(observer);
        }
    }

    public void registerUndoStackChangedNotification(UndoManagerUndoStackChangedNotification observer) {
        if (!undoStackChangedNotification.contains(observer)) {
            undoStackChangedNotification.add(observer);
        }
    }

    public void registerUndoWithTarget(IUndoEntry undoAction) {
        synchronized (this) {
            if (isUndoRegistrationEnabled()) {
                if (!isUndoing) {
                    Log.d(TAG, "Add Undo: " + undoAction.getActionName());
                    // A fresh action invalidates the redo history, but inverse actions recorded
                    // during redo must not clear it.
                    if (!isRedoing) {
                        redoGroup.clear();
                    }
                    undoGroup.add(undoAction);
                    if (undoGroup.parent == null) { // only outside of nested groupings
                        onDidChangeUndoStack();
                    }
                    onUndoStackChanged();
                } else {
                    // While undoing, the recorded action is the redo counterpart and goes into the
                    // nested redo group opened by undo(); no observer is told.
                    Log.d(TAG, "Add Redo: " + undoAction.getActionName());
                    redoGroup.add(undoAction);
                }
            }
        }
    }

    public void registerWillCloseUndoGroupNotification(UndoManagerWillCloseUndoGroupNotification observer) {
        if (!willCloseUndoGroupNotification.contains(observer)) {
            willCloseUndoGroupNotification.add(observer);
        }
    }

    public void removeAllActions() {
        synchronized (this) {
            // UndoGroup.clear walks the parent chain, so this also empties any groupings still
            // open.
            undoGroup.clear();
            redoGroup.clear();
        }
    }

    public void removeDidCloseUndoGroupNotification(UndoManagerDidCloseUndoGroupNotification observer) {
        didCloseUndoGroupNotification.remove(observer);
    }

    public void removeUndoStackChangedNotification(UndoManagerUndoStackChangedNotification observer) {
        undoStackChangedNotification.remove(observer);
    }

    public void removeWillCloseUndoGroupNotification(UndoManagerWillCloseUndoGroupNotification observer) {
        willCloseUndoGroupNotification.remove(observer);
    }

    public void setActionName(String actionName) {
        // Renames the innermost open undo group; at top level this is the root group itself, not
        // an entry on the stack.
        if (undoGroup != null) {
            undoGroup.setActionName(actionName);
        }
    }

    public void undo() {
        synchronized (this) {
            isUndoing = true;
            Log.d(TAG, "Undo");
            // The nested redo group collects whatever the undone entry registers, and endGrouping
            // pushes it as one redo entry only if it is non-empty.
            redoGroup = redoGroup.beginGrouping();
            undoGroup.executeLast();
            redoGroup = redoGroup.endGrouping();

            isUndoing = false;
            onUndoStackChanged();
        }
    }

    private void onDidChangeUndoStack() {
        for (final UndoManagerDidCloseUndoGroupNotification h : didCloseUndoGroupNotification) {
            h.didChangeUndoStack();
        }
    }

    private void onUndoStackChanged() {
        for (final UndoManagerUndoStackChangedNotification h : undoStackChangedNotification) {
            h.undoStackChangedNotification();
        }
    }
}
