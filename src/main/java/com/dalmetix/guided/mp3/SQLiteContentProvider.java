/*
 * Abstract content provider base holding a per-thread Boolean transaction slot.
 */
package com.dalmetix.guided.mp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
