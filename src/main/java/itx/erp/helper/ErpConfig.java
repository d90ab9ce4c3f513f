package itx.erp.helper;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;
import itx.erp.webmail.model.EmailTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;

import belnorix.app.DbAppConfig;
import belnorix.db.model.DatabaseModel;
import belnorix.event.LookupChain;
import belnorix.event.MessageBus;
import belnorix.model.BaseStringMap;
import belnorix.setting.IniParser;
import belnorix.util.NumberUtil;
import belnorix.util.PasswordUtil;
import belnorix.util.StringUtil;

/**
 * Config class for JTBERP.
 * <p>
 * In this class the database tables are initiated and there are functions to read application settings.
 * 
 */
public class ErpConfig extends DbAppConfig {

	/**
	 * Stays null until setServletRoot is called. While null, getInputStream skips the servlet
	 * lookup.
	 */
	protected String servletRoot = null;
	
	/** The ini parser responsible for reading/writing the settings.ini. */
	protected IniParser iniParser;
	
	/** When TRUE, the current JVM is running as a windows-service. */
	protected static Boolean isWinService = null;

	/**
	 * Constructor.
	 */
	public ErpConfig() {
		// Any failure is printed and swallowed, so construction always completes. iniParser may
		// then be unloaded, or null if creating it failed.
		try {
			// load the iniparser
			this.iniParser = new IniParser( ErpObjectContainer.getInstance().getDataDir() + "/settings.ini" );
			
			this.iniParser.load();
			
			// Load defaults:
			if(iniParser.get("main", "serverPort") == null)
				iniParser.set("main", "serverPort", 49365);
			// Defaults to 0 when running as a Windows service and 1 otherwise, so a service
			// accepts remote connections unless settings.ini says otherwise.
			if(iniParser.get("main", "localOnly") == null)
				iniParser.set("main", "localOnly", runsAsWinService() ? 0 : 1);
			if(iniParser.get("main", "desktopMode") == null)
				iniParser.set("main", "desktopMode", 1);
			if(iniParser.get("main", "startBrowser") == null)
				iniParser.set("main", "startBrowser", 1);
			
			this.iniParser.saveIfNew();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the application name.
	 * @return The application name.
	 */
	@Override
	public String getAppName() {
		
		// When a public app name is set, return that name.
		String appName = ErpObjectContainer.getInstance().getProperty("publicAppName");
		if (appName != null)
			return appName;
		
		return "Contractbeheer";
	}
	
	/**
	 * Check if the running JVM is running as a windows-service.
	 * @return TRUE if the JVM runs as service. Otherwise FALSE.
	 */
	public static boolean runsAsWinService() {
		
		// The result is cached in a static field. The early return below leaves the cache at
		// false, so later calls skip the checks.
		if(isWinService == null) {
			isWinService = false;
			
			// Running as win service starts the app with -Drunwinservice=1
			
			// If startup parameter "runwinservice" is not set, this JVM does not run as service.
			if(!"1".equals(System.getProperty("runwinservice")))
				return false;
			
			String osname = System.getProperty("os.name");
			// Any os.name containing "win", in any case, counts as Windows.
			isWinService = (osname != null && osname.toLowerCase().indexOf("win") != -1);
		}
		return isWinService;
	}
	
	/**
	 * Return the iniparser instance.
	 * @return The iniparser.
	 */
	public IniParser getIniParser() {
		return this.iniParser;
	}
	
	/**
	 * Returns the maximum limit of the number of rows in a search result.
	 * @return The limit.
	 */
	public Integer getLimit() {
		return 15; // NOTE: HardCoded
	}
	
	/**
	 * Return a setting from the database.
	 * @param settingCode The code of the setting.
	 * @return The setting value. Or null when nothing is found.
	 */
	public Integer getSettingInt( String settingCode ) throws SQLException {
		String text = getSetting(settingCode);
		// A missing or non-numeric value gives null.
		return NumberUtil.tryParseInt( text );
	}
	
	/**
	 * Return a setting from the database or default value.
	 * @param settingCode The code of the setting.
	 * @param defaultValue The default value to return when the setting is not found.
	 * @return The setting value. Or the default value.
	 */
	public Integer getSettingInt( String settingCode, Integer defaultValue ) throws SQLException {
		// A stored value that is not a number also falls back to the default.
		Integer value = getSettingInt( settingCode );
		if(value != null)
			return value;
		return defaultValue;
	}
	
	/**
	 * Return a setting from the database or default value.
	 * @param settingCode The code of the setting.
	 * @param defaultValue The default value to return when the setting is not found.
	 * @return The setting value. Or the default value.
	 */
	public String getSetting( String settingCode, String defaultValue ) throws SQLException {
		String value = getSetting( settingCode );
		if(value == null)
			return defaultValue;
		return value;
	}
	
	/**
	 * Return a setting from the database.
	 * @param settingCode The code of the setting.
	 * @return The setting value. Or null when nothing is found.
	 */
	public String getSetting( String settingCode) throws SQLException {

		// Null when no row has this setting code.
		return connection.queryValue("select text_value from base__setting where setting_code = ?", String.class, settingCode);
	}
	
	/**
	 * Save a setting to the database.
	 * @param settingCode The code of the setting.
	 * @param val The vale of the setting.
	 */
	public void setSetting( String settingCode, Integer val ) throws SQLException, IOException {
		// A null value is stored as a null text_value.
		setSetting(settingCode, val != null ? val.toString() : null);
	}
	
	/**
	 * Save a setting to the database.
	 * @param settingCode The code of the setting.
	 * @param val The vale of the setting.
	 */
	public void setSetting( String settingCode, String val ) throws SQLException, IOException {
		// When the code already exists, its setting_id is passed so the save targets that row
		// instead of adding a second one.
		Integer settingId = connection.queryValue("select setting_id from base__setting where setting_code = ?", Integer.class, settingCode );
		
		BaseStringMap bsm = new BaseStringMap();
		if(settingId != null)
			bsm.setProperty("setting_id", settingId);
		bsm.setProperty("setting_code", settingCode);
		bsm.setProperty("text_value", val);
		connection.save("base__setting", "setting_id", bsm);
	}
	
	/**
	 * Returns the web-root path which contains the static content and webapp WEB-INF.
	 * @return The web-root path.
	 */
	public String getServletRoot() {
		return servletRoot;
	}
	
	/**
	 * Sets the web-root path which contains the static content and webapp WEB-INF.
	 * @param servletRoot The web-root path.
	 */
	public void setServletRoot(String servletRoot) {
		this.servletRoot = servletRoot;
	}
	
	/**
	 * Returns the content of a resource as a string.
	 * @param path The path to the resource.
	 * @return The content of resource as a string. NULL when nothing was found.
	 */
	public String getResourceAsString( String path ) throws IOException {
		
		InputStream is = getInputStream( path );
		if(is == null)
			return null;
		String text = StringUtil.inputStream2String( is );
		is.close();
		return text;
	}
	
	/**
	 * Find an application resource, specified as the path.
	 * <p>
	 * First this method checks if a file is present in the local dir, by using the full {@code path}.
	 * If it is not present locally, it will check the JAR/Webserver.
	 * @param path The path of the resource to find.
	 * @return The InputStream to the resource.
	 */
	public InputStream getInputStream( String path ) throws FileNotFoundException {
		
		// check for file
		if(servletRoot != null) {
			// Maps resource paths into the webapp. For example, "src/itx/erp/resources/x.html"
			// becomes servletRoot + "/WEB-INF/classes/x.html".
			if(path.startsWith("src/itx/erp/resources")) {
				System.out.println("test1: " + servletRoot);
				System.out.println("test2: " + path);
				String relativePath = path.replace("src/itx/erp/resources/", "/WEB-INF/classes/");
				File servletFile = new File( servletRoot + relativePath );
				System.out.println("test3: " + servletFile.getAbsolutePath() );
					// Served from the servlet root only when the file exists and its absolute path
					// still begins with servletRoot.
					if(servletFile.exists() && servletFile.getAbsolutePath().startsWith(servletRoot)) {
						return new FileInputStream( servletFile );
					}
			}
		}

		// Next, the path as given, resolved against the working directory.
		File file = new File(path);
		if(file.exists() && file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// Then the classpath, retried with a "/src" prefix for development layouts.
		InputStream is = ErpConfig.class.getResourceAsStream( path );
		if(is == null) {
			if(path.startsWith("/"))
				is = ErpConfig.class.getResourceAsStream( "/src" + path );
			else
				is = ErpConfig.class.getResourceAsStream( "/src/" + path );
		}
		
		// substring(18) drops the first 18 characters, which is the length of
		// "src/main/resources". For example, "src/main/resources/a.txt" becomes "/a.txt".
		if(is == null && path.startsWith("src/main"))
			is = ErpConfig.class.getResourceAsStream( path.substring( 18 ) );
		
		// substring(8) drops "src/main", so "src/main/java/a" becomes "../../..//java/a", resolved
		// relative to ErpConfig's package.
		if(is == null && path.startsWith("src/main"))
			is = ErpConfig.class.getResourceAsStream( "../../../"+path.substring( 8 ) );
		
		// Static resources may be packaged under itx/erp/resources
		if(is == null && path.startsWith("/static/")) {
			is = ErpConfig.class.getResourceAsStream( "/itx/erp/resources"+path );
		}
		
		// The result is cast, so providers must return an InputStream or null.
		if(is == null) {
			// Let other components provide the resource
			is = (InputStream) LookupChain.getInstance().lookup("ErpConfig.getInputStream", path);
		}
		
		// Null when no source has the resource.
		return is;
		
	}
	
	/**
	 * Check if a resource exists (as classpath resource) or as file.
	 * @param path The path to the resource to check.
	 * @return true if the resource exists.
	 */
	public static Boolean resourceExists(String path) {
		
		URL url = ErpConfig.class.getResource(path);
		
		File file = new File(path);
		if(file.exists()) {
			return true;
		}
		
		// A miss is retried once under "/src". The retried path starts with "/src", which ends the
		// recursion.
		if(url == null) {
			
			// Try in "src" subdir? For development purpose
			if(!path.startsWith("/src")) {
				if(path.startsWith("/"))
					return resourceExists("/src" + path);
				return resourceExists("/src/" + path);
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Initialize.
	 */
	public void init() throws Exception {
		// Order matters: tables, then the base model and admin user, then the customer and email
		// models. Plugins are notified last so all tables exist for them.
		initTables();

		DatabaseModel dmBase = ErpObjectContainer.getInstance().getDmBase();
		connection.initModel(dmBase);

		Integer cnt = connection.queryValue("select count(*) from base__user", Integer.class);
		// Runs only when base__user is empty, so an existing admin account is never touched.
		if(cnt == 0) {
			BaseStringMap bsm = new BaseStringMap();
			bsm.setProperty("username", "admin");
			if(runsAsWinService()) {
				bsm.setProperty("password", User.hashPassword("admin123"));
			} else {
				// The generated password is hashed and not kept here, so nobody knows this
				// account's password afterwards.
				bsm.setProperty("password", User.hashPassword( PasswordUtil.generatePassword() ));
			}
			bsm.setProperty("user_type", "admin");
			bsm.setProperty("activated", true);
			bsm.setProperty("edited", new Date());
			bsm.setProperty("created", new Date());
			connection.insertRecord("base__user", bsm);
		}

		// Customer module       init customer
		DatabaseModel dmCustomer = ErpObjectContainer.getInstance().getDmCustomer();
		connection.initModel( dmCustomer );

		// Email module       init email
		DatabaseModel dbWebmail = ErpObjectContainer.getInstance().getDmEmail();
		connection.initModel( dbWebmail );

		// The password-reset mail of UserService.resetPasswordMail, seeded only when missing.
		Integer cntReset = connection.queryValue("select count(*) from webmail__email_template where template_code = ?", Integer.class, "RESET_PASSWORD");
		if(cntReset == 0) {
			EmailTemplate t = new EmailTemplate();
			t.setTemplateCode("RESET_PASSWORD");
			t.setName("Wachtwoord herstellen");
			t.setSubject("Wachtwoord herstellen");
			t.setFromName(getAppName());
			t.setFromEmail("noreply@portal.example");
			t.setContent("<div>\n\tBeste heer/mevrouw,\n\t<br/>\n\t<br/>Via onderstaande link kunt u een nieuw wachtwoord instellen:\n"
					+ "\t<br/>\n\t<br/><a href=\"[[link]]\">[[link]]</a>\n\t<br/>\n\t<br/>Met vriendelijke groet,\n\t<br/>Portal.example\n</div>\n");
			t.setActive(true);
			connection.save("webmail__email_template", "email_template_id", t);
		}

		// Allow plugins to do their job
		MessageBus.getInstance().sendMessage("ErpConfig.initTables", this);
	}
	
	/**
	 * Return the port of the server. Default: 49365.
	 * @return The port.
	 */
	public Integer getServerPort() {
		
		return iniParser.getInt("main", "serverPort", 49365);
	}
	
	/**
	 * Check if the HTTP server only allows on connections from localhost.
	 * @return TRUE when the server only accepts connections from localhost.
	 */
	public boolean isLocalOnly() {
		
		// A missing key counts as local only.
		return iniParser.getBool("main", "localOnly", true);
	}
	
	/**
	 * Check if the app runs in desktop mode.
	 * @return TRUE when the app runs in desktop mode.
	 */
	public boolean isDesktopMode() {
		
		// As a windows service this value is always false.
		if(runsAsWinService())
			return false;
		
		// when the startup property jtoolbox.desktopMode is set, the method returns true.
		return "1".equals( System.getProperty("jtoolbox.desktopMode") );
	}
	
	/**
	 * Check if the password check should be skipped.
	 * @return TRUE when the password check is skipped.
	 */
	public boolean skipPasswordCheck() {
		
		return iniParser.getBool("main", "skipPasswordCheck", false);
	}
	
	/**
	 * Check if the application should start the browser on startup.
	 * @return TRUE when the browser should be started.
	 */
	public boolean startBrowser() {
		
		// When not in desktop mode, there no browser must be started.
		if(!isDesktopMode() )
			return false;
		
		// In case of a windows service, there must be no browser be started.
		if(runsAsWinService())
			return false;
		
		return true;
	}

	/**
	 * Get the app version. When the "internalVersion" property holds a number, 0 is returned.
	 * @return The version number
	 */
	@Override
	public Integer getAppVersion() {
		
		// Obtain the current version
		
		String internalVersion = ErpObjectContainer.getInstance().getProperty("internalVersion");
		Integer parsedVersion = NumberUtil.tryParseInt(internalVersion);
		if(parsedVersion != null)
			return 0; // Internal version requested.
		
		return 20250327; // NOTE: format: YYYYMMDD
	}
	
	/**
	 * Build the adminUrl.
	 * @param path The sub-path which must be added to the url.
	 * @return The newly constructed url.
	 */
	public String buildAdminUrl( String path) throws SQLException {
		
		String adminUrl = (String) LookupChain.getInstance().lookup("adminUrl", null);
		if(StringUtil.isEmpty(adminUrl))
			adminUrl = getSetting("adminUrl"); // From database.
		if(adminUrl == null || adminUrl.trim().length() == 0)
			adminUrl = "http://localhost:" + getServerPort();
		
		// Ensures a leading slash, so "users" becomes "/users" before joining.
		if(!path.startsWith("/"))
			path = "/" + path;
		
		return StringUtil.normalizeUrl(adminUrl+path);
	}
}
