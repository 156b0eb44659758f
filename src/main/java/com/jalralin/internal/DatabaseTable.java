/*
 * Each constant's name is both the SQL table and the key passed to DatabaseHelper.insert. onCreate
 * makes tables only when the database file is first created.
 */
package com.jalralin.internal;

/**
 * The tables of the library's database.
 */
enum DatabaseTable {
    ST
}
