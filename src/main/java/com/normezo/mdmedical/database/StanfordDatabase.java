/*
 * Abstract Room database type; StanfordDatabase_Impl supplies its tables, open helper and tracker.
 */
package com.normezo.mdmedical.database;

import android.arch.persistence.room.RoomDatabase;

public abstract class StanfordDatabase extends RoomDatabase {
}
