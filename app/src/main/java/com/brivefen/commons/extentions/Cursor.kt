/*
 * Reads the string in the named column of the cursor's current row.
 */
package com.brivefen.commons.extentions

import android.database.Cursor

fun Cursor.getStringValue(key: String): String = getString(getColumnIndex(key))
