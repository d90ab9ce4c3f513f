package itx.erp;

import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserService;
import itx.erp.customer.service.CustomerService;
import itx.erp.helper.ErpConfig;
import itx.erp.helper.MyResourceLoader;

import java.io.File;
import java.io.InputStream;

import belnorix.container.ObjectContainer;
import belnorix.db.common.SqlConnection;
import belnorix.db.model.DatabaseModel;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;
import belnorix.util.AppLogger;

/**
 * The container of the ERP: the base beans, the modules' beans read on top of them, and the
 * program-wide flags.
 */
public class ErpObjectContainer extends ObjectContainer {

	/** Hosted in a servlet container, on MySQL. */
	public static boolean HOSTED = false;
	/** The context path the servlet container hosts the module under. */
	public static String CONTEXT_PATH = "";
	public static boolean RTOB_ENABLED = false;
	public static boolean CONTRACTS_ENABLED = false;

	protected String dataDir = null;

	/**
	 * The shared container; when there is none, one is made from the base beans file.
	 */
	public static ErpObjectContainer getInstance() {
		if (ObjectContainer.instance == null) {
			ObjectContainer.instance = new ErpObjectContainer();
			try (InputStream is = new MyResourceLoader().getResource("/itx/erp/base/conf/beans.xml")) {
				ObjectContainer.instance.parseXml(is);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return (ErpObjectContainer) ObjectContainer.instance;
	}

	/**
	 * The folder Documents/&lt;app name&gt; under the user's home, or that folder straight under the
	 * home when there is no Documents folder; made when missing. The app name is publicAppName,
	 * else Contractbeheer, as ErpConfig.getAppName has it.
	 */
	public String getDataDir() throws FileException {
		if (dataDir != null) {
			return dataDir;
		}
		String name = getProperty("publicAppName") != null ? getProperty("publicAppName") : "Contractbeheer";
		String userHome = System.getProperty("user.home");
		File docs = new File(userHome + "/Documents");
		File f = new File(docs.exists() ? docs : new File(userHome), name);
		if (!f.exists() && !f.mkdirs()) {
			throw new FileException("Unable to create data dir");
		}
		dataDir = f.getAbsolutePath();
		AppLogger.log("Datadir: " + dataDir);
		return dataDir;
	}

	protected String subDir(String name) throws FileException {
		File f = new File(getDataDir(), name);
		if (!f.exists() && !f.mkdirs()) {
			throw new FileException("Unable to create " + f.getAbsolutePath());
		}
		return f.getAbsolutePath();
	}

	public String getTempDir() throws FileException {
		return subDir("tempfile");
	}

	/** The full path of a file of this name in the temp dir. */
	public String getTempFile(String name) throws FileException {
		return getTempDir() + "/" + name;
	}

	public String getFilesDir() throws FileException {
		return subDir("files");
	}

	public ErpConfig getAppConfig() throws ContainerException {
		return (ErpConfig) getBean("appConfig");
	}

	public SqlConnection getSqlConnection() throws ContainerException {
		return (SqlConnection) getBean("connection");
	}

	public DatabaseModel getDmBase() throws ContainerException {
		return (DatabaseModel) getBean("dmBase");
	}

	public DatabaseModel getDmCustomer() throws ContainerException {
		return (DatabaseModel) getBean("dmCustomer");
	}

	public DatabaseModel getDmEmail() throws ContainerException {
		return (DatabaseModel) getBean("dmEmail");
	}

	public DatabaseModel getDmProdman() throws ContainerException {
		return (DatabaseModel) getBean("dmProdman");
	}

	public CustomerService getCustomerService() throws ContainerException {
		return (CustomerService) getBean("customerService");
	}

	public UserService getUserService() throws ContainerException {
		return (UserService) getBean("userService");
	}

	public GroupService getGroupService() throws ContainerException {
		return (GroupService) getBean("groupService");
	}
}
