package bratania.android.simpleprovider.database;

import android.provider.BaseColumns;

/**
 * Base of the tables of a {@link bratania.android.simpleprovider.SimpleProvider}: every table has the column
 * {@link #_ID}, {@code INTEGER PRIMARY KEY AUTOINCREMENT}.
 */
public interface BaseTable extends BaseColumns {

}//BaseTable
