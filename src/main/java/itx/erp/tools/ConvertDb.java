/*
 * Copies the data of an SQLite database file into a MySQL database. run opens both connections and
 * first brings the MySQL schema up to date from four XML database models. For each MySQL table it
 * then empties the table and inserts every row read from the SQLite table of the same name. SQLite
 * tables with no MySQL counterpart are only reported, not copied; main runs the copy and prints
 * any exception.
 */
package itx.erp.tools;

import itx.erp.helper.MyResourceLoader;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import belnorix.db.common.SqlConnection;
import belnorix.db.model.DatabaseModel;
import belnorix.db.model.TableModel;
import belnorix.db.mysql.MysqlConnection;
import belnorix.db.sql.SqlColumn;
import belnorix.db.sql.SqlDatabase;
import belnorix.db.sql.SqlTable;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;

import org.xml.sax.SAXException;

/**
 * Convert sqlite to mysql
 */
public class ConvertDb {
	
	public void run() throws Exception {
		// System properties convertdb.source, .username, .password and .database point the run
		// elsewhere; the values written here are the defaults.
		String db = System.getProperty("convertdb.source", "C:\\Users\\exampleuser\\Documents\\ProdMan\\data.db");
		SqlLiteConnection con1 = new SqlLiteConnection();
		con1.setPath( db);
		con1.connect();
		SqlDatabase sd1 = con1.getSqlDatabase();
		
		MysqlConnection con2 = new MysqlConnection();
		con2.setUsername( System.getProperty("convertdb.username", "root"));
		con2.setPassword( System.getProperty("convertdb.password", "<password>"));
		con2.setDatabaseName( System.getProperty("convertdb.database", "prodman001"));
		con2.connect();

		// The schema update runs before sd2 is taken, so the table list walked below reflects the
		// updated schema.
		updateTableModels( con2);

		List<String> migratedTables = new ArrayList<>();
		
		SqlDatabase sd2 = con2.getSqlDatabase();
		for (SqlTable t : sd2.getTables()) {
			migratedTables.add( t.getName());
			System.out.println( "Migrating " + t.getName());
			
			// Emptying the target first means a rerun replaces rows instead of adding them a
			// second time.
			con2.query( "truncate table " + t.getName());
			
			SqlColumn sc_pk = t.firstPrimaryKey();
			// Without a primary key the select has no order by, so rows are read in whatever order
			// SQLite returns them.
			String pk_name = sc_pk != null ? sc_pk.name : null;
			String str_orderBy = pk_name != null ? " order by " + pk_name : "";
			try (ResultSet rs = con1.queryResultSet( "select * from " + t.getName() + str_orderBy)) {
				int rowcount = 0;
				while (rs.next()) {
					BaseStringMap rec = SqlLiteConnection.resultSet2StringMap( rs);
					con2.insertRecord( t.getName(), rec);
					System.out.print( ".");
					rowcount++;
					// One dot per row, broken into lines of 80. With 170 rows this prints two full
					// lines and a line of 10 dots, which the println after the loop then ends.
					if ( rowcount % 80 == 0) {
						System.out.println( "");
					}
				}
			}
			System.out.println( "");
		}
		for (SqlTable st : sd1.getTables()) {
			// Lists source tables that the MySQL schema does not contain; their data is left
			// behind.
			if (migratedTables.indexOf( st.getName()) == -1) {
				System.err.println( "Warning, not migrated: " + st.getName());
			}
		}
		con2.close();
		con1.close();
	}
	
	/**
	 * updates table models to be in sync with tables in sql connection.
	 * 
	 * @param con
	 * @throws IOException
	 * @throws SQLException
	 * @throws InvalidStateException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	protected void updateTableModels(SqlConnection con) throws IOException, SQLException, InvalidStateException, ParserConfigurationException, SAXException {
		// Loads the base, customer, webmail and prodman models in that order and applies every
		// table of each to the connection. A table defined in more than one model is updated last
		// from the later model.
		MyResourceLoader mrl = new MyResourceLoader();
		
		DatabaseModel dm1 = new DatabaseModel();
		dm1.setResourceLoader( mrl);
		dm1.setPath( "/itx/erp/base/conf/dbmodel.xml");
		dm1.loadModel();
		
		DatabaseModel dm2 = new DatabaseModel();
		dm2.setResourceLoader( mrl);
		dm2.setPath( "/itx/erp/customer/conf/dbmodel.xml");
		dm2.loadModel();

		DatabaseModel dm3 = new DatabaseModel();
		dm3.setResourceLoader( mrl);
		dm3.setPath( "/itx/erp/webmail/conf/dbmodel.xml");
		dm3.loadModel();

		DatabaseModel dm4 = new DatabaseModel();
		dm4.setResourceLoader( mrl);
		dm4.setPath( "/itx/erp/prodman/conf/dbmodel.xml");
		dm4.loadModel();

		Map<String, TableModel> tms1 = dm1.getTables();
		for (TableModel tm : tms1.values()) {
			con.updateTable( tm);
		}

		Map<String, TableModel> tms2 = dm2.getTables();
		for (TableModel tm : tms2.values()) {
			con.updateTable( tm);
		}

		Map<String, TableModel> tms3 = dm3.getTables();
		for (TableModel tm : tms3.values()) {
			con.updateTable( tm);
		}

		Map<String, TableModel> tms4 = dm4.getTables();
		for (TableModel tm : tms4.values()) {
			con.updateTable( tm);
		}
	}
	
	public static void main( String[] args) {
		try {
			ConvertDb c = new ConvertDb();
			c.run();
			// Reached only when run finished without throwing; any failure skips this and is
			// printed instead.
			System.out.println( "Done!");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
