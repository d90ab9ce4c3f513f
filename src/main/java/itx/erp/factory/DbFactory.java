/*
 * Builds and connects the application's database connection: MySQL when the container runs hosted,
 * otherwise an SQLite file in the data directory. The hosted branch reads its connection settings
 * from settings.ini in the data directory. Both branches return the connection already connected.
 */
package itx.erp.factory;

import itx.erp.ErpObjectContainer;

import java.sql.SQLException;

import belnorix.container.BeanFactory;
import belnorix.db.mysql.MysqlConnection;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;
import belnorix.exception.InvalidStateException;
import belnorix.setting.IniParser;

/**
 * Factory class for creating a database instance.
 * 
 */
public class DbFactory implements BeanFactory {

	@Override
	public Object createObject() throws InvalidStateException, SQLException, ClassNotFoundException, FileException, ContainerException {
		
		ErpObjectContainer oc = ErpObjectContainer.getInstance();
		
		if(ErpObjectContainer.HOSTED) {
			// Loads the MySQL JDBC driver class before the connection is opened.
			Class.forName("com.mysql.jdbc.Driver");
			MysqlConnection con = new MysqlConnection();
			con.setAutoReconnect( true );

			// Settings come from the "db" section; missing username, password and name default to
			// empty strings and hostname to 127.0.0.1.
			IniParser ip = new IniParser( oc.getDataDir() + "/settings.ini");
			ip.load();
			
			String username = ip.get("db", "username", "");
			String password = ip.get("db", "password", "");
			String dbname = ip.get("db", "name", "");
			String hostname = ip.get( "db", "hostname", "127.0.0.1");
			
			con.setUsername( username );
			con.setPassword( password );
			con.setDatabaseName( dbname );
			con.setHost( hostname );
			
			con.connect();
			return con;
		} else {
			String datadir = oc.getDataDir();
			SqlLiteConnection con = new SqlLiteConnection();
			// The SQLite database is the file data.db directly under the data directory.
			con.setPath( datadir +"/data.db");
			con.connect();
			return con;
		}
	}
}
