/*
 * Runs a short tour against a BOOK table: it creates and empties the table, inserts three rows
 * through one ParamSql fed from Hashtables and a fourth from a Book bean, then prints two named
 * queries whose SQL is read from an XML file.
 */
import com.zaldavan.sql.GeneralDB;
import com.zaldavan.sql.ParamSql;
import com.zaldavan.sql.SqlResult;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * A short tour of the library; the README shows how to run it.
 */
public class Example {

    /** A bean: each field fills the parameter of its column name (title fills TITLE). */
    public static class Book {
        private int id;
        private String title;
        private int pages;

        Book(int id, String title, int pages) {
            this.id = id;
            this.title = title;
            this.pages = pages;
        }
    }

    public static void main(String[] args) throws Exception {
        // example/conf/example.properties, found through -Dconf.directory
        GeneralDB gdb = GeneralDB.getGDB("example");
        gdb.accessDatabase("CREATE TABLE IF NOT EXISTS BOOK (ID INT PRIMARY KEY, TITLE VARCHAR(80), PAGES INT)");
        // ID is the primary key, so emptying the table lets the program run again without the
        // inserts of ids 1 to 4 colliding with earlier rows.
        gdb.accessDatabase("DELETE FROM BOOK");

        ParamSql insert = new ParamSql("INSERT INTO BOOK (ID, TITLE, PAGES) VALUES ({param type='INTEGER'}id{/param}, "
                + "{param type='VARCHAR'}title{/param}, {param type='INTEGER'}pages{/param})");
        String[] titles = { "Dune", "Emma", "Ulysses" };
        for (int i = 0; i < titles.length; i++) {
            Hashtable params = new Hashtable();
            params.put("id", Integer.valueOf(i + 1));
            params.put("title", titles[i]);
            // Pages are 300 + 100 * i, so Dune, Emma and Ulysses get 300, 400 and 500.
            params.put("pages", Integer.valueOf(300 + 100 * i));
            gdb.accessDatabase(insert, params);
        }
        gdb.accessDatabase(insert, new Book(4, "Walden", 350));

        // Book_longerThan is found in example/SQL_Book.xml, through -Dsql.directory
        Hashtable params = new Hashtable();
        params.put("pages", Integer.valueOf(320));
        print("Books of more than 320 pages", gdb.accessDatabase("Book_longerThan", params));
        // As the paging test shows, the last two arguments are a zero-based start row and a row
        // count, while getEffectedRowCount reports the total of all matching rows.
        print("Two books from row 1", gdb.accessDatabase("Book_all", new Hashtable(), 1, 2));
    }

    static void print(String title, SqlResult result) {
        System.out.println(title + ", total " + result.getEffectedRowCount() + ":");
        for (int i = 0; i < result.getRowCount(); i++)
            System.out.println("  " + Arrays.toString(result.getRow(i)));
    }
}
