/*
 * Wraps an SQLiteStatement, keeping its own reference beside the superclass's, and exposes
 * executeUpdateDelete, which returns the number of rows an UPDATE or DELETE changed.
 */
package unnamed;

import android.database.sqlite.SQLiteStatement;

public final class SqliteStatementWrapper2 extends SqliteStatementWrapper implements SupportSqliteStatement {
    public final SQLiteStatement statement;
    public SqliteStatementWrapper2(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    public final int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
