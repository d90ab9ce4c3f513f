/*
 * Builds the single object container for the contracts application and finds its data folder.
 * getInstance creates the container once under a lock, loads the base bean file and then the
 * contracts bean file, and runs autostart. Typed getters fetch two beans by name. getDataDir
 * chooses and creates the folder on its first call and caches the path.
 */
package itx.contracts;

import itx.erp.ErpObjectContainer;
import itx.erp.contracts.service.ContractService;
import itx.erp.contracts.task.ContractTaskExecuter;
import itx.erp.helper.ErpConfig;
import itx.erp.helper.MyResourceLoader;

import java.io.File;
import java.io.InputStream;

import belnorix.container.ObjectContainer;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;
import belnorix.util.AppLogger;

public class ContractsObjectContainer extends ErpObjectContainer {

/**
 * The first result is cached in dataDir, so later calls return it without touching the file
 * system.
 */
public String getDataDir() throws FileException {
	if (this.dataDir!=null) {
		return this.dataDir;
	}
	// As a Windows service there is no user home to use, so the folder is placed under
	// C:\ProgramData and, failing that, directly under C:.
	if (ErpConfig.runsAsWinService()) {
		File f = new File("C:\\ProgramData\\");
		if (f.exists()) {
			f = new File("C:\\ProgramData\\Contractbeheer");
			if (!f.exists()) {
				try { f.mkdir(); } catch (Exception ex) { f=null; ex.printStackTrace(); }
			}
		}
		// f is null when creating the ProgramData folder threw, and does not exist when the
		// ProgramData root itself is missing.
		if (f==null || !f.exists()) {
			f = new File("C:\\Contractbeheer");
			if (!f.exists()) { f.mkdir(); }
		}
		this.dataDir = f.getAbsolutePath();
		AppLogger.log("Datadir: "+this.dataDir);
		return this.dataDir;
	}
	// Without a user.home property the current working directory is used as the home.
	String userHome = System.getProperty("user.home");
	if (userHome==null) { userHome=new File(".").getAbsolutePath(); }
	File docs = new File(userHome+"/Documents");
	if (docs.exists()) {
		String p = docs.getAbsolutePath()+"/Contractbeheer";
		File f = new File(p);
		if (!f.exists()) {
			// Unlike the service branch, a failed mkdir here stops the lookup with a
			// FileException.
			if (!f.mkdir()) { throw new FileException("Unable to create data dir"); }
		}
		this.dataDir = f.getAbsolutePath();
	} else {
		File f = new File(userHome+"/Contractbeheer");
		if (!f.exists()) {
			if (!f.mkdir()) { throw new FileException("Unable to create data dir"); }
		}
		this.dataDir = f.getAbsolutePath();
	}
	AppLogger.log("Datadir: "+this.dataDir);
	return this.dataDir;
}


	/**
	 * Synchronized so that concurrent first calls build and parse only one container.
	 */
	public static synchronized ContractsObjectContainer getInstance() {
		if (ObjectContainer.instance == null) {
			ObjectContainer.instance = new ContractsObjectContainer();
			MyResourceLoader mrl = new MyResourceLoader();

			// The base beans load before the contracts beans, so contract definitions can build on
			// them.
			try (InputStream is = mrl.getResource("/itx/erp/base/conf/beans.xml")) {
				ObjectContainer.instance.parseXml(is);
			} catch (Exception ex) {
				// The instance is cleared before rethrowing, so a half-loaded container is never
				// returned and the next call starts over.
				ObjectContainer.instance = null;
				throw new RuntimeException(ex);
			}

			try (InputStream is = ContractsObjectContainer.class.getResourceAsStream("/itx/erp/contracts/conf/beans.xml")) {
				ObjectContainer.instance.parseXml(is);
			} catch (Exception ex) {
				ObjectContainer.instance = null;
				throw new RuntimeException(ex);
			}

			
			// An autostart failure is only printed, and the parsed container is still kept and
			// returned.
			try {
				
				ObjectContainer.instance.doAutostart();
			} catch (ContainerException ex) {
				ex.printStackTrace();
			}
			
	
		}
		return (ContractsObjectContainer) ObjectContainer.instance;

	}

	public ContractService getContractService() throws ContainerException {
		return (ContractService) getBean("contractService");
	}
	
	public ContractTaskExecuter getContractTaskExecuter() throws ContainerException {
		return (ContractTaskExecuter) getBean("contractTaskExecuter");
		
	}
}
