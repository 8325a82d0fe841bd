package com.welrovik.ultralabtools.models;

import com.jni.bitmap_operations.JniBitmapHolder;

/**
 * One undo state of the edit screen: a native copy of the photo as it was at that step.
 */
public class HistoryData
{
    private final JniBitmapHolder input;

    public HistoryData(final JniBitmapHolder input)
    {
        this.input = input;
    }

    public JniBitmapHolder getInput()
    {
        return input;
    }
}
