package com.normezo.mdmedical.database;

import android.arch.b.b.e_2;

/**
 * Abstract base; the tables and schema checks are defined in StanfordDatabase_Impl.
 */
public abstract class StanfordDatabase extends e_2 {
}
