package com.pritanor.android.contentpz2

// A table of the SDK database; ContentPzStore creates and upgrades each table through its DbWrapper.
internal open class DbTable(wrapper: DbWrapper) {
    open fun upgradeTable(oldVersion: Int, newVersion: Int) {}
}
