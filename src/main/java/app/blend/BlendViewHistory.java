/*
 * Keeps an undo/redo list of sticker snapshots with bitmaps, where cursor counts the states up to
 * and including the current one, so the current state sits at cursor - 1. addState drops any redo
 * states at or beyond the cursor before appending, and the getters hand out new HistoryState
 * objects whose sticker lists are rebuilt with StickerData.copyOf.
 */
package app.blend;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class BlendViewHistory {
    private ArrayList states = new ArrayList();
    private int cursor = 0;

    public BlendViewHistory() {
    }

    private void removeRedoStates() {

        if (states.size() > 1) {
            for (int i = states.size() - 1; i >= cursor; i--) {
                states.remove(i);
            }
        }
        Log.i("BlendViewHistory", "removeRedoStates()");
    }

    public void addState(ArrayList stickers, Bitmap bitmap) {
        removeRedoStates();
        HistoryState newState = new HistoryState(stickers, bitmap);
        states.add(newState);
        cursor++;
        Log.i("BlendViewHistory", "addState()");
    }

    public boolean canRedo() {
        int redoState = cursor;
        if (redoState >= 0 && states.size() > redoState) {
            if (states.get(redoState) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Undo needs at least two states up to the cursor, because cursor - 2 is the state before the
     * current one.
     */
    public boolean canUndo() {
        int undoState = cursor - 2;
        if (undoState >= 0) {
            if (states.get(undoState) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * The list is set to null, so any later call on this object throws NullPointerException.
     */
    public void clear() {
        states.clear();
        states = null;
    }

    public HistoryState getNextState() {

        int redoState = cursor;
        if (redoState >= 0 && states.size() > redoState) {
            HistoryState oldState = (HistoryState) states.get(redoState);
            HistoryState nextState = new HistoryState(oldState.stickers, oldState.bitmap);
            cursor++;
            Log.i("BlendViewHistory", "getNextState return OK");
            return nextState;
        }

        Log.i("BlendViewHistory", "getNextState return null");
        return null;
    }

    /**
     * Example: with states A, B, C and cursor 3, this returns a copy of B and moves cursor to 2;
     * getNextState then returns a copy of C and moves it back to 3.
     */
    public HistoryState getPreviousState() {
        int undoState = cursor - 2;
        if (undoState >= 0) {
            HistoryState oldState = (HistoryState) states.get(undoState);
            HistoryState previousState = new HistoryState(oldState.stickers, oldState.bitmap);
            cursor--;
            if (cursor < 0) {
                cursor = 0;
            }
            Log.i("BlendViewHistory", "getPreviousState return OK");
            return previousState;
        }
        Log.i("BlendViewHistory", "getPreviousState return null");
        return null;
    }

    public int getStateCount() {
        return states.size();
    }
}
