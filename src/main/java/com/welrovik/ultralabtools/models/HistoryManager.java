/*
 * Keeps one shared undo stack of states in a synchronized list. addToHistory pushes a state, last
 * peeks at the newest, revert steps back without ever dropping the first entry, and clearHistory
 * empties the stack.
 */
package com.welrovik.ultralabtools.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * History Manager class
 */
public class HistoryManager<T>
{
    public static final int EMPTY_HISTORY = -1;
    private static final String TAG = "logd";

    private static HistoryManager ourInstance = new HistoryManager();

    private List<T> managerList = Collections.synchronizedList(new ArrayList<T>());

    public static HistoryManager getInstance()
    {
        return ourInstance;
    }

    private HistoryManager()
    {

    }

    public void addToHistory(final T model)
    {
        managerList.add(model);
    }

    /**
     * Counts the steps that can still be reverted: empty gives -1, which equals EMPTY_HISTORY, and
     * one entry gives 0.
     */
    public int getHistoryCount()
    {
        return managerList.size() - 1;
    }

    public T last()
    {
        return managerList.isEmpty() ? null : managerList.get(managerList.size() - 1);
    }

    public void clearHistory()
    {
        managerList.clear();
    }

    /**
     * For [a, b, c] it drops c and returns b; for [a] it keeps a and returns it; when empty it
     * returns null.
     */
    public T revert()
    {
        T model = null;
        if (!managerList.isEmpty())
        {
            model = managerList.get(managerList.size() - 1);
            if (managerList.size() != 1)
            {
                managerList.remove(managerList.size() - 1);
                model = managerList.get(managerList.size() - 1);
            }
        }
        return model;
    }
}
