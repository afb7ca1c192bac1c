/*
 * An abstract content provider base that holds only a per-thread flag.
 */
package com.pritafen.arabicmusic;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {


    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
